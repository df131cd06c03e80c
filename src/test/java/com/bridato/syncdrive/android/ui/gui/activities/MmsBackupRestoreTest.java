/*
 * Tests backup and restore of phone messages on Wi-Fi, using helpers that write and read the
 * phone's MMS provider. mms inserts a message with its addresses and parts, and phoneMms turns
 * each stored MMS into one string; comparing these lists before and after is how each test proves
 * a restore. The first test drives the UI: it opens the Messages tab with messagesTab, polls the
 * cloud's per-user counts endpoint, deletes the messages from the phone and runs restored twice.
 * The second toggles the message-backup setting. The third calls MessageManager directly, running
 * each returned FutureTask on the test thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowNothingNewTest;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * Two MMS (one received with a picture, one sent) and an SMS that the phone's messaging app saved,
 * backed up from the Messages tab (Back up messages, Back Up Now) by a user signed in from the
 * launcher on Wi-Fi: the cloud holds each once, and Back Up Now again sends none again. The MMS
 * and the SMS deleted from the phone, Tools → Restore → Messages → Continue brings each MMS back with
 * its box, date, subject, addresses, text and picture, and the SMS in its address's thread; a second
 * restore doubles none.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MmsBackupRestoreTest {

    /**
     * The image part's bytes. phoneMms prints parts with Arrays.toString, so a restored picture
     * matches only if every byte matches.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F',
            0, 1, (byte) 0x80, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void mmsAreBackedUpOnceAndComeBackOnce() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            ContentResolver phone = app.getContentResolver();
            // MMS dates are kept in seconds, while the SMS date below is in milliseconds, hence
            // the multiplication by 1000 there.
            long now = System.currentTimeMillis() / 1000;
            // The inbox MMS is two hours old and the sent one one hour old. Because phoneMms
            // orders by date ascending, the inbox message is saved.get(0).
            mms(app, "inbox", now - 7200, "Lunch?", "+15550141", "+15550140", "at noon", PICTURE);
            mms(app, "sent", now - 3600, "Sure", "+15550140", "+15550141", "see you there", null);
            ContentValues sms = new ContentValues();
            sms.put("address", "+15550142");
            sms.put("body", "running late");
            sms.put("date", (now - 5400) * 1000);
            sms.put("read", 1);
            phone.insert(Uri.parse("content://sms/inbox"), sms);
            List<String> saved = phoneMms(app);
            // The "1 " prefix is msg_box 1, which mms assigns to "inbox". Parts are ordered by
            // content type descending, so "text/plain" comes before "image/jpeg", and the entry
            // ends with the picture's bytes.
            assertTrue(saved.get(0), saved.get(0).startsWith("1 ") && saved.get(0).endsWith(Arrays.toString(PICTURE)));
            Activity home = session.signIn();
            DrawerLogOutTest.settle(10);

            // home card Calls → the Messages tab: Back up messages, then Back Up Now
            CloudContactsViewPager screen = messagesTab(app, home);
            RestoreDeletedCallsTest.shown(screen, "Back up messages").performClick();
            screen.findViewById(R.id.E).performClick();
            // The counts endpoint is per user, so the path embeds the signed-in user's uid.
            String counts = "/mm/user/" + AppGraph.get(AuthenticationStorage.class).getDvUserUid() + "/messages/counts";
            JsonObject held = null;
            // Each round runs the services the screen started, settles, and reads the counts. The
            // loop stops once there are at least 2 MMS and 1 SMS, or after 200 rounds; the exact
            // checks that follow then fail on either a shortfall or an overshoot.
            for (int i = 0; i < 200 && (held == null || held.get("mms").getAsInt() < 2 || held.get("sms").getAsInt() < 1); i++) {
                SyncHost.runStartedServices(screen);
                DrawerLogOutTest.settle(1);
                held = JsonParser.parseString(CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + counts,
                        null, null)).getAsJsonObject();
            }
            assertEquals(2, held.get("mms").getAsInt());
            assertEquals(1, held.get("sms").getAsInt());

            // Back Up Now again (its messages part runs before the backup's end is told): nothing new to send
            assertTrue("no notice of the backup's end", BackUpNowNothingNewTest.backedUpNow(screen) != null);
            // Counts still at 2 and 1 after the second backup show that nothing was sent twice.
            held = JsonParser.parseString(CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + counts,
                    null, null)).getAsJsonObject();
            assertEquals(2, held.get("mms").getAsInt());
            assertEquals(1, held.get("sms").getAsInt());

            // the MMS and the SMS deleted from the phone; Tools → Restore → Messages, twice
            phone.delete(Uri.parse("content://mms"), null, null);
            phone.delete(Uri.parse("content://sms"), null, null);
            assertEquals(0, phoneMms(app).size());
            // Only the first restore passes through the default-SMS-app question, because after it
            // the app is already the default. The second restore checks that nothing is
            // duplicated.
            restored(home, app, true);
            assertEquals(saved, phoneMms(app));
            restored(home, app, false);
            assertEquals(saved, phoneMms(app));
            // the SMS back once, in the thread of its address
            try (Cursor back = phone.query(Uri.parse("content://sms"), new String[] {"body", "thread_id"}, null, null, null)) {
                assertEquals(1, back.getCount());
                back.moveToFirst();
                assertEquals("running late", back.getString(0));
                assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+15550142"), back.getLong(1));
            }
        }
    }

    /**
     * Back up messages of the Messages tab ticked and then unticked by a user signed in from the
     * launcher on Wi-Fi: message backup is off again.
     */
    @Test
    public void backUpMessagesUntickedTurnsMessageBackupOff() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            Activity home = session.signIn();
            DrawerLogOutTest.settle(10);

            // home card Calls → the Messages tab: Back up messages, twice
            CloudContactsViewPager screen = messagesTab(app, home);
            View backUpMessages = RestoreDeletedCallsTest.shown(screen, "Back up messages");
            SyncConfigurationPrefHelper settings = AppGraph.get(SyncConfigurationPrefHelper.class);
            backUpMessages.performClick();
            DrawerLogOutTest.settle(1);
            // The setting is read only after a settle step that follows the click.
            assertTrue(settings.isSettingEnabled("messages.sync"));
            backUpMessages.performClick();
            DrawerLogOutTest.settle(1);
            assertFalse(settings.isSettingEnabled("messages.sync"));
        }
    }

    /**
     * Two MMS the user sent in the same second with the same subject and text, one to a friend and one
     * to the friend and another, backed up; the one to the friend alone deleted from the phone, a
     * restore brings it back (the other, with more recipients, is not it).
     */
    @Test
    public void aSentMmsComesBackBesideOneToMoreRecipients() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            ContentResolver phone = app.getContentResolver();
            // Both messages share the same second, subject and text. They differ only in the extra
            // recipient added below.
            long sent = System.currentTimeMillis() / 1000 - 3600;
            mms(app, "sent", sent, "Sure", "+15550140", "+15550141", "see you there", null);
            mms(app, "sent", sent, "Sure", "+15550140", "+15550141", "see you there", null);
            long[] ids = new long[2];
            // Ordering by _id ascending makes ids[0] the first message inserted.
            try (Cursor m = phone.query(Uri.parse("content://mms"), new String[] {"_id"}, null, null, "_id ASC")) {
                for (int i = 0; m.moveToNext(); i++) {
                    ids[i] = m.getLong(0);
                }
            }
            ContentValues addr = new ContentValues();
            addr.put("address", "+15550143");
            addr.put("type", 151);
            addr.put("charset", 106);
            // The added address uses the same type as the "to" address that mms writes, so only
            // the second message gains a recipient.
            phone.insert(Uri.parse("content://mms/" + ids[1] + "/addr"), addr);
            // The snapshot is taken after the extra recipient is added, so it describes both
            // messages as they were backed up.
            List<String> saved = phoneMms(app);
            session.signIn();
            DrawerLogOutTest.settle(10);
            // backed up and restored by the app's message manager (its graph)
            MessageManager manager = AppGraph.get(MessageManager.class);
            FutureTask<Boolean> backup = manager.startBackup(new MessageManager.MessageBackupListener() {
                @Override public void onBackupStarted() { }
                @Override public void onBackupProgress(int calls, int messages) { }
                @Override public void onBackupComplete(int calls, int messages) { }
            }, true, Collections.singletonList(MessageType.MMS), "tx-1");
            // run executes the backup on the test thread, so get returns its result without
            // waiting.
            backup.run();
            assertTrue(backup.get());

            // Only the single-recipient message is deleted. A restore that matched it to the other
            // message would bring nothing back.
            phone.delete(Uri.parse("content://mms/" + ids[0]), null, null);
            FutureTask<Boolean> restore = manager.startRestore(new MessageManager.MessageRestoreListener() {
                @Override public void onRestoreStarted() { }
                @Override public void onRestoreTotal(int plannedTotal) { }
                @Override public void onRestoreProgress(int remaining, int total, int batchIndex, int batchSize) { }
                @Override public void onRestoreDates(Date first, Date last, Date since) { }
                @Override public void onRestorePaused() { }
                @Override public void onRestoreComplete() { }
            }, true, Collections.singletonList(MessageType.MMS), "tx-2", 0, 2, null);
            restore.run();
            assertTrue(restore.get());
            List<String> back = phoneMms(app);
            // Both messages have the same date, so the date order between them is not fixed.
            // Sorting makes the comparison independent of order.
            Collections.sort(saved);
            Collections.sort(back);
            assertEquals(saved, back);
        }
    }

    /** An MMS the messaging app saves in a box: from, to, a text part and, when given, a picture. */
    private static void mms(Application app, String box, long date, String subject, String from, String to, String text,
            byte[] picture) throws Exception {
        ContentResolver phone = app.getContentResolver();
        ContentValues message = new ContentValues();
        // "inbox" maps to box 1, and any other box name maps to 2.
        message.put("msg_box", "inbox".equals(box) ? 1 : 2);
        message.put("date", date);
        message.put("sub", subject);
        message.put("sub_cs", 106);
        message.put("m_type", "inbox".equals(box) ? 132 : 128);
        message.put("ct_t", "application/vnd.wap.multipart.related");
        message.put("read", 1);
        message.put("seen", 1);
        // The thread is keyed by the other party: the sender for an inbox message and the
        // recipient otherwise.
        message.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, "inbox".equals(box) ? from : to));
        // The new message's id comes from the URI insert returns. Addresses and parts are written
        // under that id.
        long id = ContentUris.parseId(phone.insert(Uri.parse("content://mms/" + box), message));
        // Each entry packs a number and its type separated by a space. The numbers hold no spaces,
        // so split(" ") yields exactly those two fields.
        for (String address : new String[] {from + " 137", to + " 151"}) {
            ContentValues addr = new ContentValues();
            addr.put("address", address.split(" ")[0]);
            addr.put("type", Integer.parseInt(address.split(" ")[1]));
            addr.put("charset", 106);
            phone.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        }
        ContentValues part = new ContentValues();
        part.put("seq", 0);
        part.put("ct", "text/plain");
        part.put("chset", 106);
        part.put("cl", "text_0.txt");
        part.put("text", text);
        phone.insert(Uri.parse("content://mms/" + id + "/part"), part);
        if (picture != null) {
            part = new ContentValues();
            part.put("seq", 0);
            part.put("ct", "image/jpeg");
            part.put("name", "lunch.jpg");
            part.put("fn", "lunch.jpg");
            part.put("cl", "lunch.jpg");
            // The picture's bytes are written through the URI returned for the new part, which
            // gives the part a data file. phoneMms uses that file to decide whether to read bytes.
            Uri file = phone.insert(Uri.parse("content://mms/" + id + "/part"), part);
            try (OutputStream out = phone.openOutputStream(file)) {
                out.write(picture);
            }
        }
    }

    /** The phone's MMS by date: box, date, subject, addresses with their types, parts' types, texts and bytes. */
    private static List<String> phoneMms(Application app) throws Exception {
        ContentResolver phone = app.getContentResolver();
        List<String> found = new ArrayList<>();
        // A null projection returns every column, so each column is looked up by name.
        try (Cursor m = phone.query(Uri.parse("content://mms"), null, null, null, "date ASC")) {
            while (m.moveToNext()) {
                long id = m.getLong(m.getColumnIndex("_id"));
                StringBuilder one = new StringBuilder().append(m.getInt(m.getColumnIndex("msg_box"))).append(' ')
                        .append(m.getLong(m.getColumnIndex("date"))).append(' ').append(m.getString(m.getColumnIndex("sub")));
                try (Cursor a = phone.query(Uri.parse("content://mms/" + id + "/addr"), new String[] {"address", "type"},
                        null, null, "type DESC")) {
                    while (a.moveToNext()) {
                        one.append(' ').append(a.getString(0)).append('/').append(a.getInt(1));
                    }
                }
                try (Cursor p = phone.query(Uri.parse("content://mms/" + id + "/part"), new String[] {"_id", "ct", "text", "_data"},
                        null, null, "ct DESC")) {
                    while (p.moveToNext()) {
                        one.append(' ').append(p.getString(1)).append(':').append(p.getString(2));
                        if (!p.isNull(3)) {
                            try (InputStream in = phone.openInputStream(Uri.parse("content://mms/part/" + p.getLong(0)))) {
                                one.append(':').append(Arrays.toString(in.readAllBytes()));
                            }
                        }
                    }
                }
                found.add(one.toString());
            }
        }
        return found;
    }

    /** Tools → Restore, Messages ticked, Restore (Continue the first time: made the default SMS app); once it is complete. */
    private static void restored(Activity home, Application app, boolean asked) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing notifications first stops a "Restore complete" notice from an earlier restore
        // from ending this wait early.
        notifications.cancelAll();
        RestoreActivity restore = RestoreMessagesDefaultSmsTest.restoreFromTools(home);
        View rows = DataViewFragmentTest.fragmentIn(restore, RestoreActionFragment.class).getView();
        TextView messages = rows.findViewById(R.id.af);
        // The row labels load asynchronously. The checkbox is ticked only once the row reads
        // "Messages", or after 200 settle steps.
        for (int i = 0; i < 200 && !"Messages".contentEquals(messages.getText()); i++) {
            DrawerLogOutTest.settle(1);
        }
        ((CheckBox) rows.findViewById(R.id.eZ)).performClick();
        shadowOf(restore).clickMenuItem(R.id.b);
        if (asked) {
            ShadowActivity.IntentForResult question = shadowOf(restore).getNextStartedActivityForResult();
            RestoreSetDefaultSmsAppQuestionActivity continued = Robolectric.buildActivity(
                    RestoreSetDefaultSmsAppQuestionActivity.class, question.intent).setup().get();
            continued.findViewById(R.id.cp).performClick();
            Intent change = shadowOf(continued).getNextStartedActivity();
            // The package named in the change-default intent is made the default SMS app, as if
            // the system dialog had been accepted, before the restore gets its OK result.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            shadowOf(restore).receiveResult(question.intent, Activity.RESULT_OK, null);
        }
        boolean done = false;
        // The wait ends only when a "Restore complete" notice has been seen and no download is in
        // progress. A notice seen while downloads continue is cleared by the &= and checked again
        // next round, for up to 300 rounds.
        for (int i = 0; i < 300 && !done; i++) {
            DrawerLogOutTest.settle(1);
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                done |= "Restore complete".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
            done &= !AppGraph.get(DownloadDescriptionItemHolder.class).getDownloading();
        }
        assertTrue("no notice of the restore's end", done);
    }

    /** The home screen's Calls card opened, and its screen turned to the Messages tab. */
    private static CloudContactsViewPager messagesTab(Application app, Activity home) throws InterruptedException {
        View card = RestoreDeletedCallsTest.shown(home, "Calls");
        // Walks up from the "Calls" text to the ancestor with the card's id, which is the view
        // that takes the click.
        while (card.getId() != R.id.dZ) {
            card = (View) card.getParent();
        }
        card.performClick();
        CloudContactsViewPager screen = Robolectric.buildActivity(CloudContactsViewPager.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        DrawerLogOutTest.settle(5);
        // Tab index 2 is the Messages tab, and it is selected only after the screen has settled.
        screen.tabLayout.getTabAt(2).select();
        DrawerLogOutTest.settle(2);
        return screen;
    }
}
