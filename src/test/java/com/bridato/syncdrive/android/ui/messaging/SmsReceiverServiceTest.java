package com.bridato.syncdrive.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message delivered to the app as default SMS app: SmsReceiverService decodes its PDU and
 * stores it in the SMS inbox with its sender, body and thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverServiceTest {

    /** The device's SMS store ("sms"), as far as a received message goes into it. */
    public static class SmsStore extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return Uri.parse("content://sms/" + rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void aDeliveredTextIsStoredInTheInbox() throws Exception {
        SmsStore.rows.clear();
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Robolectric.buildContentProvider(MmsStore.class).create("mms-sms");
        // a GSM SMS-DELIVER from +31641600986: "How are you?"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        Intent delivered = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");

        Robolectric.buildService(SmsReceiverService.class, delivered).create().startCommand(0, 1);
        for (int i = 0; i < 100 && SmsStore.rows.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, SmsStore.rows.size());
        ContentValues row = SmsStore.rows.get(0);
        assertEquals("+31641600986", row.getAsString(Telephony.Sms.ADDRESS));
        assertEquals("How are you?", row.getAsString(Telephony.Sms.BODY));
        assertEquals(7L, (long) row.getAsLong(Telephony.Sms.THREAD_ID));
    }
}
