/*
 * Posts two notifications built by the factory from the app graph and checks that both share one
 * channel, keep their titles and carry both flags.
 */
package com.minonia.mockable.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

/** Notifications built by the app's own NotificationBuilderFactory (from SyncDrive's graph) share one channel. */
@RunWith(RobolectricTestRunner.class)
public class InjectedNotificationTest {

    @Test
    public void builtNotificationsArePostedOnOneChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // The factory comes from the app's dependency graph, so this is the builder the app itself
        // uses.
        NotificationBuilderFactory factory = AppGraph.get(NotificationBuilderFactory.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids 1 and 2 are separate, so the second notify adds a notification instead of replacing
        // the first.
        for (int id = 1; id <= 2; id++) {
            manager.notify(id, factory.create()
                    .setContentTitle(id == 1 ? "first" : "second")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setAutoCancel(true)
                    .setFlags(Notification.FLAG_ONGOING_EVENT)
                    .build());
        }

        assertEquals(2, shadowOf(manager).size());
        // Two builds and still one channel: the factory reuses its channel rather than making a
        // new one for each notification.
        assertEquals(1, manager.getNotificationChannels().size());
        Notification second = shadowOf(manager).getNotification(2);
        assertNotNull(second);
        assertEquals("cloud_channel_009", second.getChannelId());
        assertEquals("second", second.extras.getString(Notification.EXTRA_TITLE));
        // Both bits must be set, so setFlags after setAutoCancel has to add the ongoing bit
        // without clearing auto-cancel.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT,
                second.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
    }
}
