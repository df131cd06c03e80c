package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A download as DownloadFileAction shows it outside its screen (the handler its factory makes,
 * with the app's own notification factory): an ongoing notification with the file, its progress
 * and the remaining time; a finished file leaves a notice the user can clear; a failure takes the
 * notification away and opens the warning screen of its error code.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    /** The text of a view of the notification's layout. */
    static String text(Notification notification, int id) {
        Context context = RuntimeEnvironment.getApplication();
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadShowsProgressThenANoticeOrItsWarning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        NotificationHandlerFactory factory = AppGraph.get(NotificationHandlerFactory.class);

        ProgressHandler download = factory.create(null);
        download.start("beach.jpg", false);
        download.updateProgress(40, "1 of 2 files", "2 min left");
        Notification ongoing = notifications.getNotification(NotificationHandler.NOTIFICATION_ID);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("40%", text(ongoing, R.id.ki));
        assertEquals("1 of 2 files", text(ongoing, R.id.kf));
        assertEquals("2 min left", text(ongoing, R.id.kh));

        download.complete(new Path("/sdcard/Download/beach.jpg"));
        Notification notice = notifications.getNotification(NotificationHandler.NOTIFICATION_ID);
        assertTrue((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("beach.jpg", shadowOf(notice).getContentTitle().toString());

        ProgressHandler failing = factory.create(null);
        failing.start("song.mp3", false);
        failing.showError("err_filenotfound");
        assertNull(notifications.getNotification(NotificationHandler.NOTIFICATION_ID));
        Intent warning = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(R.string.fe, warning.getIntExtra("HEAD", 0));
    }
}
