package com.bridato.syncdrive.android.model.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.minonia.android.di.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * A clock or time zone change, as the application registers the receiver for it, moves the data
 * change timestamps that are set to the new now and leaves the unset ones unset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TimeChangeReceiverTest.App.class)
public class TimeChangeReceiverTest {

    public static class App extends Application implements Injector {
        PreferencesEndPoint preferences;

        @Override
        public void inject(Object object) {
            if (object instanceof TimeChangeReceiver) {
                ((TimeChangeReceiver) object).timeChange = new TimeChange(preferences);
            }
        }
    }

    @Test
    public void clockChangesMoveTheSetTimestampsOnly() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.preferences = new PreferencesEndPointImpl(app, "syncdrive");
        app.preferences.setLong("data_change_type_share_timestamp", 1_000L);
        app.preferences.setLong("data_change_type_upload_timestamp", 2_000L);

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        app.registerReceiver(new TimeChangeReceiver(), filter);

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        long share = app.preferences.getLong2("data_change_type_share_timestamp", 0L);
        assertTrue(share >= before);
        assertEquals(share, app.preferences.getLong2("data_change_type_upload_timestamp", 0L));
        assertEquals(0L, app.preferences.getLong2("data_change_type_all_timestamp", 0L));
        assertEquals(0L, app.preferences.getLong2("data_change_type_favorite_timestamp", 0L));

        app.preferences.setLong("data_change_type_share_timestamp", 5L);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.preferences.getLong2("data_change_type_share_timestamp", 0L) >= share);
        assertEquals(0L, app.preferences.getLong2("data_change_type_delete_timestamp", 0L));
    }
}
