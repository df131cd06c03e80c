package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * Three calls on the phone (outgoing, incoming, missed), backed up from the home screen's Calls card
 * (Call Logs tab, Back up call logs, Back Up Now) by a user signed in from the launcher on Wi-Fi, then
 * deleted from the phone: Tools → Restore brings them back with their numbers, types, dates and
 * durations, and a second restore, with them on the phone, writes none twice.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RestoreDeletedCallsTest {

    private static final String[] CALLS = {"+15550131 2 1700000000000 65", "+15550132 1 1700000100000 30",
            "+15550133 3 1700000200000 0"};

    @Test
    public void backedUpCallsDeletedFromThePhoneComeBackOnce() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            for (String call : CALLS) {
                String[] f = call.split(" ");
                ContentValues values = new ContentValues();
                values.put("number", f[0]);
                values.put("type", Integer.parseInt(f[1]));
                values.put("date", Long.parseLong(f[2]));
                values.put("duration", Long.parseLong(f[3]));
                values.put("new", 0);
                app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
            Activity home = session.signIn();
            DrawerLogOutTest.settle(10);

            // home card Calls → Call Logs tab: Back up call logs, then Back Up Now
            View card = shown(home, "Calls");
            while (card.getId() != R.id.dZ) {
                card = (View) card.getParent();
            }
            card.performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(CloudContactsViewPager.class.getName(), opened.getComponent().getClassName());
            CloudContactsViewPager calls = Robolectric.buildActivity(CloudContactsViewPager.class, opened).setup().get();
            DrawerLogOutTest.settle(5);
            shown(calls, "Back up call logs").performClick();
            calls.findViewById(R.id.E).performClick();
            String lcid = AppGraph.get(AuthenticationStorage.class).getDvUserUid();
            String stored = "";
            for (int i = 0; i < 200 && !stored.contains("+15550133"); i++) {
                SyncHost.runStartedServices(calls);
                DrawerLogOutTest.settle(1);
                stored = CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + "/mm/user/" + lcid + "/messages",
                        null, null);
            }
            assertTrue(stored, stored.contains("+15550131") && stored.contains("+15550132") && stored.contains("+15550133"));

            // deleted from the phone; Tools → Restore, call logs ticked
            app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
            restored(home, app);
            assertEquals(Arrays.asList(CALLS), phoneCalls(app));

            // restored again with the calls on the phone: none twice
            restored(home, app);
            assertEquals(Arrays.asList(CALLS), phoneCalls(app));
        }
    }

    /** Tools → Restore, the call logs ticked, Restore; once its notification reads complete. */
    private static void restored(Activity home, Application app) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll(); // the user clears the last restore's notice
        RestoreActivity restore = RestoreMessagesDefaultSmsTest.restoreFromTools(home);
        View rows = DataViewFragmentTest.fragmentIn(restore, RestoreActionFragment.class).getView();
        TextView counted = rows.findViewById(R.id.jP);
        for (int i = 0; i < 200 && !"3 call logs".contentEquals(counted.getText()); i++) {
            DrawerLogOutTest.settle(1);
        }
        assertEquals("3 call logs", counted.getText().toString()); // the scan counted the cloud's calls
        ((CheckBox) rows.findViewById(R.id.ae)).performClick();
        shadowOf(restore).clickMenuItem(R.id.b);
        boolean done = false;
        for (int i = 0; i < 300 && !done; i++) {
            DrawerLogOutTest.settle(1);
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                done |= "Restore complete".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
            done &= !AppGraph.get(DownloadDescriptionItemHolder.class).getDownloading(); // Tools no longer says Restoring
        }
        assertTrue("no notice of the restore's end", done);
    }

    /** The view on the screen that reads, or is described as, the words. */
    static View shown(Activity screen, String words) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, words,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("nothing reads " + words, !found.isEmpty());
        return found.get(0);
    }

    /** The phone's calls by date: number, type, date, duration. */
    private static List<String> phoneCalls(Application app) {
        List<String> calls = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {"number", "type", "date", "duration"}, null, null, "date ASC")) {
            while (c.moveToNext()) {
                calls.add(c.getString(0) + " " + c.getInt(1) + " " + c.getLong(2) + " " + c.getLong(3));
            }
        }
        return calls;
    }
}
