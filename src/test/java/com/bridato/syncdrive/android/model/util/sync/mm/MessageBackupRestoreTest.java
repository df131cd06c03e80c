/*
 * Drives SMS backup and restore through the MessageManager taken from the app's graph, after a
 * sign-in. handsetHas writes rows into the handset's SMS provider. backUp runs the manager's
 * backup future on the test thread and returns what its completion listener heard. handsetBodies
 * reads the provider back in date order. The restore test deletes only the provider's rows,
 * leaving the manager's other stores as they are, so it can check that a restore writes each
 * message back once and that a second restore adds none. The deletion test works on the server
 * store directly.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * The message backup of the handset's SMS to the cloud's message store (stand-in) and their
 * restore onto the handset they were deleted from, for a user signed in from the launcher, through
 * the app's MessageManager (SyncDrive's graph), the SMS store over the handset's provider, the
 * id-pair store and the server store.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageBackupRestoreTest {

    /**
     * The signed-in session: setUp starts a new one for every test and tearDown closes it.
     */
    private CloudSignIn session;
    private ContentResolver sms;
    private MessageManager manager;

    @Before
    public void setUp() throws Exception {
        // The sign-in starts on mobile data, and this class never changes the network afterwards.
        session = CloudSignIn.start(Host.Network.MOBILE);
        session.signIn();
        sms = session.app().getContentResolver(); // the handset's SMS provider (stubs/torsavio/SmsProviderStandIn)
        // the handset's battery, charging at 80%
        session.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Drains the main looper so the tasks queued by the sign-in and the sticky battery
        // broadcast have run before the tests start.
        shadowOf(Looper.getMainLooper()).idle();
        manager = AppGraph.get(MessageManager.class);
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Inserts one SMS row. Address, body, date and type are passed through as given (the tests use
     * types 1 and 2), while protocol, status and read are fixed, so rows differ only in those four
     * columns.
     */
    private void handsetHas(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("protocol", 0);
        values.put("status", -1);
        values.put("read", 1);
        sms.insert(Uri.parse("content://sms"), values);
    }

    private List<String> handsetBodies() {
        List<String> bodies = new java.util.ArrayList<>();
        // Sorting by date ascending makes the rows come back in insertion order here, because each
        // test inserts them at increasing dates.
        try (Cursor cursor = sms.query(Uri.parse("content://sms"), new String[] {"body"}, null, null, "date ASC")) {
            while (cursor.moveToNext()) {
                bodies.add(cursor.getString(0));
            }
        }
        return bodies;
    }

    @Test
    public void theHandsetsMessagesAreBackedUpAndRestoredOnce() throws Exception {
        handsetHas("+15550111", "see you at 6", 1700000000000L, 1);
        handsetHas("+15550112", "on my way", 1700000100000L, 2);
        handsetHas("+15550111", "thanks", 1700000200000L, 1);
        // All three inserted rows count as pending before any backup has run.
        assertEquals(3, manager.getPendingCount(MessageType.SMS));
        assertFalse(manager.isBackedUp(MessageType.SMS));

        // heard[0] is the calls count and heard[1] the messages count that onBackupComplete
        // received: no calls and three messages.
        int[] heard = backUp(manager);
        assertEquals(0, heard[0]);
        assertEquals(3, heard[1]);
        assertEquals(0, manager.getPendingCount(MessageType.SMS));
        assertTrue(manager.isBackedUp(MessageType.SMS));

        // the three deleted from the handset, their pairs kept: the restore writes the three back
        sms.delete(Uri.parse("content://sms"), null, null);
        // range receives the first and last dates the restore reports. The other callbacks stay
        // empty because only these dates are checked.
        final Date[] range = new Date[2];
        MessageManager.MessageRestoreListener listener = new MessageManager.MessageRestoreListener() {
            @Override
            public void onRestoreStarted() {
            }

            @Override
            public void onRestoreTotal(int plannedTotal) {
            }

            @Override
            public void onRestoreProgress(int remaining, int total, int batchIndex, int batchSize) {
            }

            @Override
            public void onRestoreDates(Date first, Date last, Date since) {
                range[0] = first;
                range[1] = last;
            }

            @Override
            public void onRestorePaused() {
            }

            @Override
            public void onRestoreComplete() {
            }
        };
        // startRestore only builds the future; run() below executes it on this thread, so get()
        // returns without waiting.
        java.util.concurrent.FutureTask<Boolean> restore = manager.startRestore(listener, true,
                Collections.singletonList(MessageType.SMS), "tx-2", 0, 3, null);
        restore.run();
        assertTrue(restore.get());
        assertEquals(java.util.Arrays.asList("see you at 6", "on my way", "thanks"), handsetBodies());
        // The reported range matches the oldest and newest inserted dates, 1700000000000 and
        // 1700000200000 ms, so the middle message sets neither bound.
        assertEquals(new Date(1700000000000L), range[0]);
        assertEquals(new Date(1700000200000L), range[1]);
        // Restored rows do not count as pending.
        assertEquals(0, manager.getPendingCount(MessageType.SMS));

        // restoring again writes nothing twice
        restore = manager.startRestore(listener, true, Collections.singletonList(MessageType.SMS), "tx-3", 0, 3, null);
        restore.run();
        assertTrue(restore.get());
        // A second restore under a new transaction id still leaves three rows, so messages already
        // on the handset are not written again.
        assertEquals(3, handsetBodies().size());
    }

    @Test
    public void deletedMessagesLeaveTheServer() throws Exception {
        handsetHas("+15550111", "see you at 6", 1700000000000L, 1);
        handsetHas("+15550112", "on my way", 1700000100000L, 2);
        backUp(manager);
        ServerMessageStore store = AppGraph.get(ServerMessageStore.class);
        // Opens an oldest-first iterator over the server's SMS and takes the id of the first
        // message it yields.
        ServerMessageStore.MessageIterator backedUp = store.openIterator(null, true, null,
                Collections.singletonList(MessageType.SMS), "tx-2", null, RestoreOrder.OLDEST_FIRST);
        String first = backedUp.next(null).getId();

        store.deleteMessages(Collections.singletonList(first), null, true, "tx-3");
        // Deleting that single id leaves one of the two backed-up SMS counted on the server.
        assertEquals(Integer.valueOf(1), store.getMessagesCounts().getSms());
    }

    /** The SMS backup as the app runs it; what its listener heard when it completed (calls, messages). */
    public static int[] backUp(MessageManager manager) throws Exception {
        // Only onBackupComplete writes these two slots; if that callback never runs, both stay 0.
        final int[] heard = new int[2];
        java.util.concurrent.FutureTask<Boolean> backup = manager.startBackup(new MessageManager.MessageBackupListener() {
            @Override
            public void onBackupStarted() {
            }

            @Override
            public void onBackupProgress(int calls, int messages) {
            }

            @Override
            public void onBackupComplete(int calls, int messages) {
                heard[0] = calls;
                heard[1] = messages;
            }
        }, true, Collections.singletonList(MessageType.SMS), "tx-1");
        // run() executes the backup on the calling thread; the assertion then requires the
        // future's result to be true.
        backup.run();
        assertTrue(backup.get());
        return heard;
    }
}
