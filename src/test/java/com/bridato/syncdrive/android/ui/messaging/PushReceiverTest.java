package com.bridato.syncdrive.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import start.Host;
import torsavio.MmsProviderStandIn;

/**
 * An MMS WAP push (the MMS centre's M-Notification.ind) reaching the app as default SMS app:
 * PushReceiver parses it, stores the notification in the MMS store with the transaction id put
 * after a content location ending in '=', and starts TransactionService to fetch the message; the
 * same push again is a duplicate and data that is no PDU is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;
    private MmsProviderStandIn store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.phoneProviders();
        store = (MmsProviderStandIn) ShadowContentResolver.getProvider(Telephony.Mms.CONTENT_URI);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A PDU's start: its message type, transaction id T1, version 1.2 and the sender +15550100. */
    static ByteArrayOutputStream pduStart(int messageType) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {(byte) 0x8C, (byte) messageType, (byte) 0x98});
        pdu.write("T1\0".getBytes());
        pdu.write(new byte[] {(byte) 0x8D, (byte) 0x92, (byte) 0x89});
        byte[] from = "+15550100/TYPE=PLMN\0".getBytes();
        pdu.write(from.length + 1);
        pdu.write(0x80);
        pdu.write(from);
        return pdu;
    }

    /** An M-Notification.ind: type, transaction id, version, sender, class, size, expiry, location. */
    static byte[] notification(String location) throws Exception {
        ByteArrayOutputStream pdu = pduStart(0x82);
        pdu.write(new byte[] {(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 0x02, 0x01, (byte) 0xF4,
                (byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x09, 0x3A, (byte) 0x80, (byte) 0x83});
        pdu.write((location + "\0").getBytes());
        return pdu.toByteArray();
    }

    /** The starts of TransactionService since the last call (the app starts other services too). */
    private List<Intent> transactionsStarted() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (TransactionService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }

    private void push(byte[] data) {
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", data);
        new PushReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNotificationIsStoredOnceAndItsMessageFetched() throws Exception {
        push(notification("http://127.0.0.1/mms?id="));

        assertEquals(1, store.messages().size());
        ContentValues row = store.messages().get(0);
        assertEquals("http://127.0.0.1/mms?id=T1", row.getAsString(Telephony.BaseMmsColumns.CONTENT_LOCATION));
        assertEquals(130, (int) row.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_TYPE));
        assertEquals(500L, (long) row.getAsLong(Telephony.BaseMmsColumns.MESSAGE_SIZE));
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+15550100"), (long) row.getAsLong(Telephony.BaseMmsColumns.THREAD_ID));
        assertEquals("+15550100", store.addresses().get(0).getAsString(Telephony.Mms.Addr.ADDRESS));
        List<Intent> transactions = transactionsStarted();
        assertEquals(1, transactions.size());
        Intent started = transactions.get(0);
        assertEquals("content://mms/1", started.getStringExtra("uri"));
        assertEquals(0, started.getIntExtra("type", -1));

        // the same push again: already stored, nothing more to fetch
        push(notification("http://127.0.0.1/mms?id="));
        assertEquals(1, store.messages().size());
        assertEquals(0, transactionsStarted().size());

        // data that is no PDU is dropped
        push(new byte[] {1, 2, 3});
        assertEquals(1, store.messages().size());
        assertEquals(0, transactionsStarted().size());
    }
}
