/*
 * The test sets two of the data change timestamps in the app's preferences, then broadcasts a
 * clock change and afterwards a time zone change. It idles the main looper after each broadcast so
 * the receiver has run before the asserts. Timestamps that held a value move to the current time,
 * both to the same value, and keys that were never set still read as the default 0.
 */
package com.bridato.syncdrive.android.model.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.AppGraph;

/**
 * A clock or time zone change, as the application registers the receiver for it, moves the data
 * change timestamps that are set to the new now and leaves the unset ones unset.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {

    @Test
    public void clockChangesMoveTheSetTimestampsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesEndPoint preferences = AppGraph.get(PreferencesEndPoint.class);
        preferences.setLong("data_change_type_share_timestamp", 1_000L);
        preferences.setLong("data_change_type_upload_timestamp", 2_000L);

        // This is taken before the broadcast, so any "now" the receiver writes must be at least
        // this value.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The broadcast is delivered on the main looper, so without idling it the receiver would
        // not have run yet.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        long share = preferences.getLong("data_change_type_share_timestamp", 0L);
        assertTrue(share >= before);
        // Both set keys get the same new time, so upload equals share.
        assertEquals(share, preferences.getLong("data_change_type_upload_timestamp", 0L));
        assertEquals(0L, preferences.getLong("data_change_type_all_timestamp", 0L));
        assertEquals(0L, preferences.getLong("data_change_type_favorite_timestamp", 0L));

        // 5 is a set but old value. Since share is at least before, the check below fails if the
        // second broadcast leaves it at 5.
        preferences.setLong("data_change_type_share_timestamp", 5L);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getLong("data_change_type_share_timestamp", 0L) >= share);
        // The delete key was never set, so it must still read as the default.
        assertEquals(0L, preferences.getLong("data_change_type_delete_timestamp", 0L));
    }
}
