/*
 * Drives AlarmReceiver through real broadcasts under Robolectric and reads what it posted from the
 * shadow NotificationManager. setUp fetches the application and its notification service before
 * each test. alarm sends an explicit broadcast and drains the main looper, so the receiver has
 * finished before anything is checked. Sign-in state lives in the shared preferences named after
 * the app label, so the second test seeds authenticated_once there before the alarm.
 */
package com.brinotix.mediamanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.norritix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm for a user who never signed in: one notification, the first time only, opening the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Context context;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void alarm() {
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        // Idling the main looper delivers the broadcast; without it the receiver would not have
        // run by the time the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstAlarmBeforeSignInNotifiesOnceAndOpensTheStart() {
        alarm();

        Notification notification = shadowOf(notifications).getNotification(65280);
        assertNotNull(notification);
        assertEquals(context.getText(R.string.notification_backups_continue).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NabSplashLogoActivity.class.getName(), opens.getComponent().getClassName());

        // Cancelling first means a notification found after the second alarm would have to be a
        // new post, so the null check shows the receiver notifies only once.
        notifications.cancelAll();
        alarm();
        assertNull(shadowOf(notifications).getNotification(65280));
    }

    @Test
    public void userWhoSignedInGetsNoNotification() {
        context.getSharedPreferences(context.getString(R.string.application_label), Context.MODE_PRIVATE)
                .edit().putBoolean("authenticated_once", true).commit();

        alarm();

        assertNull(shadowOf(notifications).getNotification(65280));
    }
}
