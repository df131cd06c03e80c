package com.minonia.mockable.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A receiver gets the notification wrappers from the application's Injector, as the app's receivers do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InjectedNotificationTest.App.class)
public class InjectedNotificationTest {

    public static class App extends Application implements Injector {
        @Override
        public void inject(Object object) {
            if (object instanceof Receiver) {
                NotificationBuilderFactory factory = new NotificationBuilderFactory();
                factory.build = new Build();
                factory.context = this;
                factory.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                ((Receiver) object).factory = factory;
                ((Receiver) object).manager = factory.notificationManager;
            }
        }
    }

    public static class Receiver extends InjectedBroadcastReceiver {
        NotificationBuilderFactory factory;
        NotificationManager manager;

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            Notification notification = factory.create()
                    .setContentTitle(intent.getStringExtra("title"))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setAutoCancel(true)
                    .setFlags(Notification.FLAG_ONGOING_EVENT)
                    .build();
            manager.notify(intent.getIntExtra("id", 0), notification);
        }
    }

    @Test
    public void injectedReceiverPostsNotificationsOnOneChannel() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new Receiver(), new IntentFilter("test.NOTIFY"));
        app.sendBroadcast(new Intent("test.NOTIFY").putExtra("id", 1).putExtra("title", "first"));
        app.sendBroadcast(new Intent("test.NOTIFY").putExtra("id", 2).putExtra("title", "second"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        assertEquals(1, manager.getNotificationChannels().size());
        Notification second = shadowOf(manager).getNotification(2);
        assertNotNull(second);
        assertEquals("cloud_channel_009", second.getChannelId());
        assertEquals("second", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT,
                second.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
    }
}
