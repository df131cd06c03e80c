/*
 * Calls the real SyncDrive's sync listener methods one after another and reads what each leaves
 * behind. For a full storage that is the next started activity; for the others it is the
 * notification posted under id 1, 3 or 5. The looper is drained and all notifications are
 * cancelled first, so notifications left over from start-up do not mix with the ones checked.
 */
package com.bridato.syncdrive.android.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The application hears the syncs (it is their SyncListener): a full storage opens the
 * not-enough-space warning, a temporary contacts sync failure, the messages' backup and an expired
 * offer post their notifications; a message backup of no known kinds posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDriveTest {

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theSyncsReportsBecomeWarningsAndNotifications() {
        SyncDrive app = (SyncDrive) RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();
        notifications.cancelAll();

        app.onStorageFull();
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningButtonsActivity.class.getName(), warning.getComponent().getClassName());
        // The warning activity receives its title resource as the TITLE int extra.
        assertEquals(R.string.not_enough_space_title, warning.getIntExtra("TITLE", 0));

        app.onCountUpdated(5);
        // onCountUpdated(5) posts the temporary contacts failure under notification id 1.
        assertEquals(app.getString(R.string.contact_sync_failed_temporary), text(shadowOf(notifications).getNotification(1)));

        app.onMessagesBackupFinished(Collections.<MessageType>emptyList());
        // An empty kinds list posts nothing under id 3, while the first two MessageType values
        // produce the two-kinds text.
        assertNull(shadowOf(notifications).getNotification(3));
        app.onMessagesBackupFinished(Arrays.asList(MessageType.values()).subList(0, 2));
        assertEquals(app.getString(R.string.message_backup_two_types), text(shadowOf(notifications).getNotification(3)));

        // onUploadProgress(4548) posts the expired-offer notification under id 5, which is checked
        // by its title rather than its text.
        app.onUploadProgress(4548);
        assertEquals(app.getString(R.string.eligibility_expired_title),
                String.valueOf(shadowOf(notifications).getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }
}
