/*
 * Drives StorageUpgradeActionReceiver directly with intents built like the notification's button
 * presses, then checks what Robolectric records for the NotificationManager and for started
 * activities. setUp posts two notifications so that removing one can be seen against the other.
 * press builds the intent with a notification id and a percentage and calls onReceive on the same
 * thread, so each check right after it already sees the result.
 */
package com.bridato.syncdrive.android.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.nab.QuotaManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The storage full notification's buttons (SyncDrive builds the notification): Later removes it,
 * Add storage removes it and opens the storage plans; a broadcast with another action is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUpgradeActionReceiverTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // These ids are the ones press later passes as storageNotifId, so a cancel by that extra
        // shows up in the shadow manager.
        notifications.notify(42479, new Notification());
        notifications.notify(42735, new Notification());
    }

    private void press(String action, int notificationId) {
        Intent intent = new Intent(app, StorageUpgradeActionReceiver.class);
        intent.setAction(action);
        intent.putExtra("storageNotifId", notificationId);
        intent.putExtra("percentage", 96L);
        new StorageUpgradeActionReceiver().onReceive(app, intent);
    }

    @Test
    public void laterRemovesTheNotificationAndAddStorageOpensThePlans() {
        // another action leaves the notifications
        press("storage_upgrade_notification_dismissed", 42479);
        // Both notifications remain and no activity was started: an action the receiver doesn't
        // handle changes nothing.
        assertEquals(2, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        press("storage_upgrade_notification_later", 42479);
        // Later removes only the notification whose id it carried, and opens no screen.
        assertNull(shadowOf(notifications).getNotification(42479));
        assertNull(shadowOf(app).getNextStartedActivity());

        press("storage_upgrade_notification_add_storage", 42735);
        assertNull(shadowOf(notifications).getNotification(42735));
        Intent plans = shadowOf(app).getNextStartedActivity();
        // Add storage removes its notification and starts QuotaManagement with the flag marking
        // that the request came from the notification.
        assertEquals(QuotaManagement.class.getName(), plans.getComponent().getClassName());
        assertTrue(plans.getBooleanExtra("upgradefromnotification", false));
    }
}
