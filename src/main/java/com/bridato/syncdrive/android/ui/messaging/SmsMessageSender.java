/*
 * Queues an SMS text for one or more destinations by inserting one row per destination into the
 * queued SMS provider. It then broadcasts the send action to SmsReceiver, which hands the work to
 * SmsReceiverService to send the queued rows. The constructor copies the destinations, stamps the
 * creation time and looks up a service center from the thread's newest inbox message. A static
 * helper rewrites the type, read flag and error code of a stored message after a send attempt.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;

import com.bridato.android.database.sqlite.SqliteWrapper;
import com.bridato.com.android.mms.ui.MessageSender;
import com.bridato.com.google.android.mms.MmsException;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;

@SuppressLint("NewApi")
public class SmsMessageSender implements MessageSender {

    /**
     * queryServiceCenter reads index 0 as the reply-path flag and index 1 as the service center,
     * so this order must match.
     */
    private static final String[] threadQueryColumns = new String[] {
        Telephony.Sms.Inbox.REPLY_PATH_PRESENT, Telephony.Sms.Inbox.SERVICE_CENTER
    };

    protected final Context context;
    protected final long threadId;
    protected final String body;
    protected final String serviceCenter;
    protected final int destCount;
    /**
     * A private copy of the caller's array, so later changes to that array don't alter which
     * addresses are queued; null, with destCount 0, when no destinations were given.
     */
    private final String[] dests;
    /**
     * Set once at construction, so every row queued by one sender gets the same date.
     */
    protected long timestamp;

    /**
     * SmsMessageSender constructor
     *
     * @param context
     *            The context used for database transactions
     * @param dests
     *            Array of destinations
     * @param body
     *            Text message body
     * @param threadId
     *            The thread id of the recipient in the database
     */
    public SmsMessageSender(final Context context, final String[] dests, final String body,
            final long threadId) {
        this.context = context;
        this.body = body;

        // A null array is treated like an empty one, which makes queueMessage throw instead of
        // queuing anything.
        if (dests != null) {
            destCount = dests.length;
            this.dests = new String[destCount];
            System.arraycopy(dests, 0, this.dests, 0, destCount);
        } else {
            destCount = 0;
            this.dests = null;
        }

        this.timestamp = System.currentTimeMillis();
        this.threadId = threadId;

        // The constructor runs a provider query, so building a sender reads the database even if
        // the sender is never used.
        serviceCenter = queryServiceCenter(this.threadId);
    }

    /**
     * Returns true only when exactly one row was updated. A null uri, or a type outside the six
     * listed cases, returns false without touching the database.
     */
    public static boolean updateMessage(final Context context, final Uri uri, final int messageType,
            final int errorCode) {
        boolean updated = false;
        if (uri != null) {
            // Failed and queued messages are marked unread, sent and outbox messages read.
            boolean updateBody = false;
            boolean seen = false;
            // Inbox and draft leave the read column unchanged, sent and outbox set it to 1, and
            // failed and queued set it to 0. For example, MESSAGE_TYPE_FAILED with errorCode 1
            // writes type FAILED, read 0 and error 1.
            switch (messageType) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                break;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                seen = true;
                break;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
            case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                updateBody = true;
                break;
            default:
                return updated;
            }

            final ContentValues values = new ContentValues(3);

            values.put(SmsClientMessageStore.typeDescription.columnName, messageType);
            if (updateBody) {
                values.put(SmsClientMessageStore.readDescription.columnName, 0);
            } else if (seen) {
                values.put(SmsClientMessageStore.readDescription.columnName, 1);
            }
            values.put(SmsClientMessageStore.errorCodeDescription.columnName, errorCode);

            final int rowsUpdated = SqliteWrapper.update(context,
                    context.getContentResolver(), uri, values,
                    null, null);
            updated = (1 == rowsUpdated);
        }
        return updated;
    }

    /**
     * messageId is ignored; the text is queued for the service rather than sent here.
     */
    public boolean sendMessage(final long messageId) throws MmsException {
        return queueMessage();
    }

    private boolean queueMessage() throws MmsException {

        // Checked before any insert, so a sender with no body or no destinations queues nothing.
        if ((body == null) || (destCount == 0)) {
            throw new MmsException("Null message body or dest.");
        }

        PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < destCount; i++) {
            Log.v("SmsMessageSender", "queueMessage mDests[i]: " + dests[i] + " mThreadId: "
                    + threadId);
            try {
                final ContentResolver r = context.getContentResolver();
                final Uri uri = Uri.parse("content://sms/queued");
                final String dest = dests[i];
                final String msgText = body;
                final Long timeStamp = timestamp;
                final long threadIdLong = threadId;
                final ContentValues values = new ContentValues(7);

                values.put("address", dest);
                if (timeStamp != null) {
                    values.put("date", timeStamp);
                }
                values.put(SmsClientMessageStore.readDescription.columnName, 1);
                values.put("subject", (String) null);
                values.put("body", msgText);
                // A thread id of -1 means none is known, and the row is inserted without a
                // thread_id column.
                if (-1L != threadIdLong) {
                    values.put("thread_id", threadIdLong);
                }
                r.insert(uri, values);
            } catch (final SQLiteException e) {
                Log.e("SmsMessageSender", "queueMessage SQLiteException", e);
                SqliteWrapper.checkSQLiteException(e);
            }
        }

        // A single broadcast after all the inserts makes SmsReceiver start the service, which
        // sends the oldest queued row.
        context.sendBroadcast(new Intent("com.android.mms.transaction.SEND_MESSAGE",
                null, context, SmsReceiver.class));

        // The result is false whether or not every row was queued.
        return false;
    }

    /**
     * Returns the service center of the thread's newest inbox message, but only when that message
     * has a reply-path flag of 1. No rows, a null cursor or any other flag value gives null, and
     * the cursor is closed in finally on every path.
     */
    private String queryServiceCenter(final long threadId) {
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context
                    .getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
                    threadQueryColumns, "thread_id = "
                            + threadId, null, "date DESC");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                final boolean replyPathPresent = (1 == cursor.getInt(0));
                return replyPathPresent ? cursor.getString(1) : null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
