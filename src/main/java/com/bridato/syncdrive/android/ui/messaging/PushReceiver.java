/*
 * Receives MMS WAP push deliveries and parses the push data on a background task. For a
 * notification indication not seen before, it stores the message in the MMS inbox and starts
 * TransactionService with the stored URI. onReceive only filters the broadcast and holds a timed
 * partial wake lock before handing the intent to ReceivePushTask. That task does the parsing,
 * duplicate check and storage off the main thread. The injected PowerManager is used only for the
 * wake lock.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Telephony;
import android.util.Log;

import com.bridato.android.database.sqlite.SqliteWrapper;
import com.bridato.com.google.android.mms.MmsException;
import com.bridato.com.google.android.mms.pdu.GenericPdu;
import com.bridato.com.google.android.mms.pdu.NotificationInd;
import com.bridato.com.google.android.mms.pdu.PduParser;
import com.bridato.com.google.android.mms.pdu.PduPersister;
import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

/**
 * Receives MMS WAP push notifications, stores new ones and starts the transaction service for them.
 */
@SuppressLint({
    "NewApi", "InlinedApi"
})
public class PushReceiver extends InjectedBroadcastReceiver {

    @Inject
    PowerManager mPowerManager;

    // Static, so it holds no reference to the receiver; it keeps only the context from onReceive,
    // which it uses for the persister, the query and the service start.
    private static class ReceivePushTask extends AsyncTask<Intent, Void, Void> {

        private Context context;

        public ReceivePushTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            Intent intent = intents[0];

            // Get raw PDU push-data from the message and parse it
            byte[] pushData = intent.getByteArrayExtra("data");
            PduParser parser = new PduParser(pushData);
            GenericPdu pdu = parser.parse();

            // A null parse result ends the task after one log line.
            if (null == pdu) {
                Log.e("PushReceiver", "Invalid PUSH data");
                return null;
            }

            PduPersister p = PduPersister.getInstance(context);
            context.getContentResolver();
            int type = pdu.getMessageType();

            try {
                switch (type) {
                    // notification indication
                    case 130: {
                        NotificationInd nInd = (NotificationInd) pdu;

                        byte[] contentLocation = nInd.getContentLocation();
                        // A content location ending in '=' gets the transaction id bytes appended;
                        // for example, a location ending in id= with transaction id abc becomes
                        // one ending in id=abc. An empty location throws here, and the
                        // RuntimeException handler logs it.
                        if ('=' == contentLocation[contentLocation.length - 1]) {
                            byte[] transactionId = nInd.getTransactionId();
                            byte[] contentLocationWithId = new byte[contentLocation.length
                                    + transactionId.length];
                            System.arraycopy(contentLocation, 0, contentLocationWithId, 0,
                                    contentLocation.length);
                            System.arraycopy(transactionId, 0, contentLocationWithId,
                                    contentLocation.length, transactionId.length);
                            nInd.setContentLocation(contentLocationWithId);
                        }

                        // The duplicate check runs after the rewrite above, so it matches on the
                        // same location that is then persisted.
                        if (!isDuplicateNotification(context, nInd)) {
                            Uri uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
                            // Start service to finish the notification transaction.
                            Intent serviceIntent = new Intent(context, TransactionService.class);
                            serviceIntent.putExtra("uri", uri.toString());
                            // The URI is passed as a string extra, together with a type value of
                            // 0, for TransactionService to read.
                            serviceIntent.putExtra("type", 0);
                            context.startService(serviceIntent);
                        }
                        break;
                    }
                    default:
                        Log.e("PushReceiver", "Received unrecognized PDU.");
                }
            } catch (MmsException e) {
                Log.e("PushReceiver", "Failed to save the data from PUSH: type=" + type, e);
            } catch (RuntimeException e) {
                Log.e("PushReceiver", "Unexpected RuntimeException.", e);
            }

            return null;
        }
    }

    /**
     * Returns whether a message with the same content location is already stored
     */
    private static boolean isDuplicateNotification(Context context, NotificationInd nInd) {
        // A null location means no query and no duplicate. The bytes become a String in the
        // platform default charset and are matched exactly against stored content locations. The
        // finally block closes the cursor even on the early true return.
        byte[] rawLocation = nInd.getContentLocation();
        if (rawLocation != null) {
            String location = new String(rawLocation);
            String selection = Telephony.Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[] {
                location
            };
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Telephony.Mms.CONTENT_URI, new String[] {
                        Telephony.Mms._ID
                    }, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // We already received the same message before.
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Check action's validity
        String action = intent.getAction();
        // Only WAP push deliveries with the MMS message MIME type are handled; any other broadcast
        // is ignored after super.onReceive.
        if (action.equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) &&
            "application/vnd.wap.mms-message".equals(intent.getType())) {

            // Hold a wake lock for 5 seconds.
            PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MMS PushReceiver");
            // The timed acquire releases the lock on its own after 5000 ms, and no release call is
            // made, so the task may still be running after the lock ends.
            wl.acquire(5000L);

            new ReceivePushTask(context).execute(intent);
        }
    }
}
