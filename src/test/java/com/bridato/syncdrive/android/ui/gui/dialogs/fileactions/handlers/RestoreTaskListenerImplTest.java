/*
 * Drives RestoreTaskListenerImpl directly with the calls a restore makes, in the order type,
 * started, total, progress, dates, complete. It then reads the notification posted under
 * MmNotificationHandler's id. The percentage and the count line are checked by rendering the
 * notification's content view through NotificationHandlerTest.text. One test follows the counts to
 * completion and a cancel; the other checks that date reports alone move the percentage.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

import java.util.Collections;
import java.util.Date;

/**
 * A message restore as the message manager reports it to RestoreTask's listener: the restore's
 * notification, held in the foreground by its service, counts the restored messages (held one
 * short of the total until the restore completes), and a cancel is remembered for the status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTaskListenerImplTest {

    @Test
    public void messagesRestoreCountsInItsNotification() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RestoreTaskListenerImpl listener = AppGraph.get(RestoreTaskListenerImpl.class);

        listener.onRestoreTypeStarted(RestoreTask.RestoreType.MSG, Collections.singletonList(RestoreTask.RestoreType.MSG));
        listener.onRestoreStarted();
        listener.onRestoreTotal(40);
        // With 12 restored out of a total of 40, the bar reads 12 / 40 = 30%, and the count line
        // is built from the same 12 and 40.
        listener.onRestoreProgress(28, 40, 12, 1);
        Notification progress = shadowOf(manager).getNotification(MmNotificationHandler.NOTIFICATION_ID);
        assertNotNull(progress);
        assertEquals("30%", NotificationHandlerTest.text(progress, R.id.ki));
        assertEquals(context.getString(R.string.restore_messages_progress, 12, 40), NotificationHandlerTest.text(progress, R.id.kf));
        // Drains every service start queued so far; the |= keeps the result true once any of them
        // is the foreground service, whatever order they came in.
        boolean foreground = false;
        for (Intent service = shadowOf(context).getNextStartedService(); service != null;
                service = shadowOf(context).getNextStartedService()) {
            foreground |= MmNotificationHandler.MmNotificationHandlerService.class.getName()
                    .equals(service.getComponent().getClassName());
        }
        assertTrue(foreground);

        // every message restored: one short while it runs, the full count once complete
        listener.onRestoreProgress(0, 40, 40, 1);
        // Reported as 40 of 40 while still running, the line shows 39 of 40, so the full count
        // waits for onRestoreComplete.
        assertEquals(context.getString(R.string.restore_messages_progress, 39, 40),
                NotificationHandlerTest.text(shadowOf(manager).getNotification(MmNotificationHandler.NOTIFICATION_ID), R.id.kf));
        listener.onRestoreDates(new Date(1000L), new Date(5000L), new Date(0L));
        listener.onRestoreComplete();
        // After onRestoreComplete the bar is expected at 100%, even though a dates call was made
        // just before it.
        assertEquals("100%", NotificationHandlerTest.text(shadowOf(manager).getNotification(MmNotificationHandler.NOTIFICATION_ID), R.id.ki));
        assertFalse(listener.isCancelled());

        // The cancel flag set by hand is read back by isCancelled, and after completion the
        // restore no longer counts as running.
        listener.setCancelled(true);
        assertTrue(listener.isCancelled());
        assertFalse(listener.isRestoreRunning());
    }

    @Test
    public void messagesRestoreDatesGrowTowardTheOldest() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RestoreTaskListenerImpl listener = AppGraph.get(RestoreTaskListenerImpl.class);
        // Milliseconds in one day, so the dates below fall whole days apart.
        final long day = 24L * 60 * 60 * 1000;

        listener.onRestoreTypeStarted(RestoreTask.RestoreType.MSG, Collections.singletonList(RestoreTask.RestoreType.MSG));
        listener.onRestoreStarted();
        // ten days of messages, restored from the newest back: 3 days done, then 6
        listener.onRestoreDates(new Date(107 * day), new Date(110 * day), new Date(100 * day));
        // Dates run from the oldest at day 100 to the newest at day 110, a span of 10 days. At day
        // 107 the restore has covered 110 − 107 = 3 days, which is 30%; at day 104 it has covered
        // 6 days, which is 60%.
        assertEquals("30%", NotificationHandlerTest.text(shadowOf(manager).getNotification(MmNotificationHandler.NOTIFICATION_ID), R.id.ki));
        listener.onRestoreDates(new Date(104 * day), new Date(110 * day), new Date(100 * day));
        assertEquals("60%", NotificationHandlerTest.text(shadowOf(manager).getNotification(MmNotificationHandler.NOTIFICATION_ID), R.id.ki));
    }
}
