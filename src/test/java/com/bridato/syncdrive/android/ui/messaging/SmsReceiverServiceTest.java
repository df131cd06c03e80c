/*
 * Feeds SmsReceiverService an SMS_DELIVER intent built from a hex-encoded 3GPP PDU, then polls the
 * device's SMS provider until the inbox row appears and checks its address, body and thread id.
 * The second test checks that an alphanumeric sender is kept as the address and appears in a
 * notification title. Each test calls Host.phoneProviders() before starting the service. Both
 * tests share the hex, inbox and titles helpers. Both wait in bounded polling loops, because the
 * stored row or the notification may not be there yet when startCommand returns.
 */
package com.bridato.syncdrive.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import start.Host;

/**
 * A text message delivered to the app as default SMS app: SmsReceiverService decodes its PDU and
 * stores it in the SMS inbox with its sender, body and thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverServiceTest {

    /**
     * Turns a hex string into bytes, two characters per byte: "F0" parses with radix 16 to 240,
     * and the cast to byte wraps it to -16. An odd trailing character is ignored, because the
     * length is halved with integer division.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void aDeliveredTextIsStoredInTheInbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.phoneProviders();
        // a GSM SMS-DELIVER from +31641600986: "How are you?"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        // The PDU goes in as a one-element Object[] under "pdus" with the format "3gpp", the
        // extras the platform's SMS_DELIVER broadcast carries.
        Intent delivered = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");

        // Creates the service and hands it the intent with flags 0 and start id 1.
        Robolectric.buildService(SmsReceiverService.class, delivered).create().startCommand(0, 1);
        // Polls for up to 100 rounds of 25 ms, idling the main looper each time so posted work
        // runs. If no row arrives, the size assert below fails instead of the test hanging.
        for (int i = 0; i < 100 && inbox(app).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ContentValues> inbox = inbox(app);
        assertEquals(1, inbox.size());
        ContentValues row = inbox.get(0);
        assertEquals("+31641600986", row.getAsString(Telephony.Sms.ADDRESS));
        assertEquals("How are you?", row.getAsString(Telephony.Sms.BODY));
        // The thread id must equal the one the threads provider gives for the same address, so the
        // message lands in that sender's conversation.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+31641600986"), (long) row.getAsLong(Telephony.Sms.THREAD_ID));
    }

    @Test
    public void aTextFromANamedSenderIsNotifiedUnderItsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.phoneProviders();
        // a GSM SMS-DELIVER from the alphanumeric sender "MyBank": "How are you?"
        byte[] pdu = hex("07911326040000F0040BD0CDBC30EC5E030000208062917314080CC8F71D14969741F977FD07");
        Intent delivered = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.buildService(SmsReceiverService.class, delivered).create().startCommand(0, 1);
        // Waits on the notification title instead of the inbox, since the title is what this test
        // checks, with the same bound of 100 rounds.
        for (int i = 0; i < 100 && !titles(notifications).contains("Message from MyBank"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("MyBank", inbox(app).get(0).getAsString(Telephony.Sms.ADDRESS));
        // Passing the titles list as the assert message makes a failure show every title that was
        // shown.
        assertTrue(titles(notifications).toString(), titles(notifications).contains("Message from MyBank"));
    }

    /** The titles of the notifications shown. */
    private static List<String> titles(NotificationManager notifications) {
        List<String> titles = new ArrayList<>();
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing, so a
            // notification without a title still gets an entry.
            titles.add(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** The messages in the device's SMS inbox. */
    private static List<ContentValues> inbox(Application app) {
        List<ContentValues> rows = new ArrayList<>();
        // Selects only rows of the inbox type, so other SMS rows in the same provider are not
        // counted; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_INBOX, null, null)) {
            while (c.moveToNext()) {
                // A fresh ContentValues for each row, since cursorRowToContentValues adds the
                // columns into the object it is given.
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
