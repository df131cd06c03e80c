package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * "Back Up Now" in the home screen's drawer on Wi-Fi, for a user signed in from the launcher whose phone has no photo
 * to send: the backup's notification says there was no new content to back up.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackUpNowNothingNewTest {

    @Test
    public void backUpNowWithNothingNewSaysSo() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            Host.mediaStore(); // the phone's media store, no photo in it

            String shown = backedUpNow(home);
            assertEquals("No new content to back up", shown);
        }
    }

    /** Back Up Now tapped on {@code screen}: the words of the notice that the backup finished (null when none came). */
    public static String backedUpNow(Activity screen) throws Exception {
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        screen.findViewById(R.id.E).performClick();
        String shown = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && shown == null; ) {
            SyncHost.runStartedServices(screen);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            for (Notification notice : shadowOf(notifications).getAllNotifications()) {
                if ("Backup finished".equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    shown = String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
        return shown;
    }
}
