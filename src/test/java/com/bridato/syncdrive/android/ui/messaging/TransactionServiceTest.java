package com.bridato.syncdrive.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import start.Host;
import torsavio.MmsProviderStandIn;

/**
 * TransactionService on a stored MMS notification: it fetches the message from the notification's
 * content location (an MMS centre on this machine), stores it in the inbox with its text parts,
 * drops the notification and broadcasts success; a message the centre doesn't have is a failure
 * and the notification stays.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionServiceTest {

    private Application app;
    private MmsProviderStandIn store;
    private HttpServer mmsc;

    /** An M-Retrieve.conf: type, id, version, sender, date, subject, multipart body of two texts. */
    static byte[] message() throws Exception {
        // Reuses the PDU start from PushReceiverTest, so this message carries the same transaction
        // id and sender as the notification tests; MmsPushTest also serves this method's bytes.
        ByteArrayOutputStream pdu = PushReceiverTest.pduStart(0x84);
        pdu.write(new byte[] {(byte) 0x85, 0x04, 0x5F, 0x00, 0x00, 0x00, (byte) 0x96});
        pdu.write("Hi\0".getBytes());
        pdu.write(new byte[] {(byte) 0x84, (byte) 0xA3, 0x02});
        for (String text : new String[] {"hello", "see you"}) {
            pdu.write(new byte[] {0x01, (byte) text.length(), (byte) 0x83});
            pdu.write(text.getBytes());
        }
        return pdu.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.phoneProviders();
        store = (MmsProviderStandIn) ShadowContentResolver.getProvider(Telephony.Mms.CONTENT_URI);
        // Built once, before the handler, so every request for the known id gets the same bytes.
        byte[] message = message();
        // Port 0 lets the system pick a free port; notification() reads it back through
        // getAddress().
        mmsc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mmsc.createContext("/", exchange -> {
            // Only the exact request URI /mms?id=T1 is known. Any other id, such as T2, gets a
            // 404, and the length -1 tells HttpServer that no body follows.
            boolean known = exchange.getRequestURI().toString().equals("/mms?id=T1");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? message.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(message);
                }
            }
        });
        mmsc.start();
    }

    @After
    public void tearDown() {
        mmsc.stop(0);
    }

    /**
     * Inserts a type-130 notification row into the inbox, with a content location on this server
     * ending in the given id, and returns the row's URI.
     */
    private Uri notification(String id) {
        ContentValues values = new ContentValues();
        values.put(Telephony.BaseMmsColumns.MESSAGE_TYPE, 130);
        values.put(Telephony.BaseMmsColumns.CONTENT_LOCATION,
                "http://127.0.0.1:" + mmsc.getAddress().getPort() + "/mms?id=" + id);
        return app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
    }

    /** Runs the service on the notification; the state it broadcast (bounded wait). */
    private int fetch(Uri notification, int startId) throws Exception {
        // Counts the broadcasts already sent, so that only those from this run are searched and a
        // second fetch in a test never sees the first one's result.
        int before = shadowOf(app).getBroadcastIntents().size();
        Intent start = new Intent(app, TransactionService.class).putExtra("uri", notification.toString()).putExtra("type", 0);
        Robolectric.buildService(TransactionService.class, start).create().startCommand(0, startId);
        // Up to 100 rounds of 50 ms (about 5 s). Returns the state extra of the first completion
        // broadcast, or -1 if it carries none, and throws if none arrives.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
                if ("android.intent.action.TRANSACTION_COMPLETED_ACTION".equals(sent.getAction())) {
                    return sent.getIntExtra("state", -1);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no transaction result");
    }

    @Test
    public void theNotifiedMessageIsFetchedIntoTheInbox() throws Exception {
        Uri known = notification("T1");
        // State 1 means success: the notification row gives way to the fetched message, so there
        // is still exactly one message.
        assertEquals(1, fetch(known, 1));

        assertEquals(1, store.messages().size());
        ContentValues message = store.messages().get(0);
        assertEquals(132, (int) message.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_TYPE));
        assertEquals("Hi", message.getAsString(Telephony.BaseMmsColumns.SUBJECT));
        assertEquals("/inbox", message.getAsString("box"));
        assertEquals(2, store.parts().size());
        assertEquals("hello", store.parts().get(0).getAsString(Telephony.Mms.Part.TEXT));
        assertEquals("see you", store.parts().get(1).getAsString(Telephony.Mms.Part.TEXT));
        assertEquals("+15550100", store.addresses().get(0).getAsString(Telephony.Mms.Addr.ADDRESS));

        // the centre doesn't have it: failed, the notification stays for a later try
        Uri unknown = notification("T2");
        // State 2 means failure: the T2 notification stays beside the T1 message, giving two rows.
        assertEquals(2, fetch(unknown, 2));
        assertEquals(2, store.messages().size());
        assertTrue(store.messages().get(1).getAsString(Telephony.BaseMmsColumns.CONTENT_LOCATION).endsWith("id=T2"));
    }

    @Test
    public void aMessageCutShortIsNotStoredPadded() throws Exception {
        // the centre holds the message with the end of its last text cut off
        byte[] message = message();
        // Drops the last three bytes, all inside the last text, so "see you" arrives as "see "
        // while its part header still gives 7 as the length.
        byte[] cut = Arrays.copyOf(message, message.length - 3);
        // A second context on the same server; HttpServer picks the longest matching prefix, so
        // /cut requests come here and not to "/".
        mmsc.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, cut.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cut);
            }
        });
        ContentValues values = new ContentValues();
        values.put(Telephony.BaseMmsColumns.MESSAGE_TYPE, 130);
        values.put(Telephony.BaseMmsColumns.CONTENT_LOCATION,
                "http://127.0.0.1:" + mmsc.getAddress().getPort() + "/cut?id=T3");
        Uri notification = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);

        // failed, no message with a padded text, and the notification stays for a later try
        assertEquals(2, fetch(notification, 1));
        // Only the notification remains (type 130) and no part rows exist, so the truncated body
        // was not stored with its missing bytes filled in.
        assertEquals(1, store.messages().size());
        assertEquals(130, (int) store.messages().get(0).getAsInteger(Telephony.BaseMmsColumns.MESSAGE_TYPE));
        assertEquals(0, store.parts().size());
    }
}
