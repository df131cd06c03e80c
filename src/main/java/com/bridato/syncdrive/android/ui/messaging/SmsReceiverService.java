/*
 * Background service that stores incoming SMS messages and sends queued outgoing ones.
 * onStartCommand logs the send result code and posts each intent, with its start id, to a handler
 * on a background HandlerThread. The handler either stores a delivered message and shows a
 * notification, or sends the oldest row in the queued SMS provider through
 * SmsSingleRecipientSender. After each intent the handler calls SmsReceiver.releaseWakeLock, which
 * also stops the service once the newest start id has been handled. Incoming PDUs become
 * SmsMessage objects whose bodies are joined and either written over a matching stored message or
 * inserted as a new inbox row.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.bridato.android.database.sqlite.SqliteWrapper;
import com.bridato.android.telephony.SmsMessage;
import com.bridato.com.android.internal.telephony.SmsMessageBase;
import com.bridato.com.google.android.mms.MmsException;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

@SuppressLint("InlinedApi")
public class SmsReceiverService extends InjectedService {

    /**
     * Created in onCreate and fed by onStartCommand, so intents are handled one at a time, in
     * arrival order, on the background thread.
     */
    private ServiceHandler handler;
    /**
     * Kept so that onDestroy can quit the background thread.
     */
    private Looper looper;

    /**
     * Checked before sending queued messages; the shown code only ever sets it to false.
     */
    private boolean sending;

    /**
     * sendFirstQueuedMessage reads these by index (0 id, 1 thread, 2 address, 3 body, 4 status),
     * so the order must stay.
     */
    private static final String[] messageColumns = {
            Telephony.Sms.Inbox._ID, Telephony.Sms.Inbox.THREAD_ID, Telephony.Sms.Inbox.ADDRESS,
            Telephony.Sms.Inbox.BODY, Telephony.Sms.Inbox.STATUS
    };
    /**
     * storeExistingOrInsert reads only index 0, the row id.
     */
    private static final String[] protocolColumns = {
            Telephony.Sms.Inbox._ID, Telephony.Sms.Inbox.ADDRESS, Telephony.Sms.Inbox.PROTOCOL
    };

    @Inject
    Log mLog;

    @Inject
    MessagingNotification mMessagingNotification;

    /**
     * Holds the "result" extra of the latest start; it is 0 when the intent is null or has no such
     * extra.
     */
    private int resultCode;

    public Handler uiHandler = new Handler();

    /**
     * Action of the activity intent started for class 0 messages.
     */
    String displayClassZeroAction
            = "com.bridato.syncdrive.intent.action.DISPLAY_CLASS_ZERO_MESSAGE";


    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            // arg1 carries the start id from onStartCommand, which releaseWakeLock needs in order
            // to stop the service.
            final int serviceId = msg.arg1;
            final Intent intent = (Intent) msg.obj;

            mLog.info("SmsReceiverService", "handleMessage serviceId: " + serviceId + " intent: "
                    + intent);
            if (intent != null) {
                final String action = intent.getAction();

                final int error = intent.getIntExtra("errorCode", 0);

                mLog.info("SmsReceiverService", "handleMessage action: " + action + " error: "
                        + error);
                if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                    handleSmsReceived(SmsReceiverService.this, intent, error);
                } else if ("com.android.mms.transaction.SEND_MESSAGE".endsWith(action)) {
                    if (!sending) {
                        sendFirstQueuedMessage();
                    }
                }
            }

            // Runs even for a null intent, so every posted start id gets its release and stop
            // check.
            SmsReceiver.releaseWakeLock(SmsReceiverService.this, serviceId);
        }
    }

    /**
     * For a class 0 message, an activity is started with the first part's PDU and format;
     * messageUri stays null, so nothing is stored or notified. Replace messages overwrite a stored
     * row with the same address and protocol, and all others are inserted. An empty pdus array
     * makes msgs[0] throw.
     */
    private static void handleSmsReceived(final SmsReceiverService mms, final Intent intent,
            final int error) {
        final SmsMessage[] msgs = getMessagesFromIntent(intent);
        final String format = intent.getStringExtra("format");
        Uri messageUri = null;

        final SmsMessage firstSms = msgs[0];
        if (SmsMessage.MessageClass.CLASS_0 == firstSms.getMessageClass()) {
            final Intent notIntent
                    = new Intent(mms.displayClassZeroAction).putExtra("pdu",
                            firstSms.mWrappedSmsMessage.getPdu()).putExtra("format", format)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            mms.startActivity(notIntent);
        } else if (firstSms.mWrappedSmsMessage.isReplace()) {
            // A replace short message overwrites the matching stored message.
            messageUri = mms.storeExistingOrInsert(mms, msgs, error);
        } else {
            messageUri = mms.insertNewMessage(mms, msgs, error);
        }

        final SmsMessage sms = msgs[0];
        mms.mLog.info("SmsReceiverService", "handleSmsReceived"
                + (sms.mWrappedSmsMessage.isReplace() ? "(replace)" : "")
                + " messageUri: " + messageUri + ", address: "
                + sms.mWrappedSmsMessage.getOriginatingAddress() + ", body: " + sms.mWrappedSmsMessage.getMessageBody());

        // A notification is shown only when a row uri was produced, using the first part's sender
        // and the joined body of all parts.
        if (null != messageUri) {
            // Called off of the UI thread so ok to block.
            mms.mMessagingNotification.showNotification(messageUri, sms.mWrappedSmsMessage.getOriginatingAddress(),
                    getMessageBody(msgs), "NEW_SMS_NOTIFICATION");
        }
    }

    /**
     * Extracts the pdus from the intent, creates SmsMessages from the pdus, and returns
     * the created messages.
     */
    public static SmsMessage[] getMessagesFromIntent(final Intent intent) {
        // All parts are decoded with the one format extra from the intent; each element of pdus is
        // cast to a byte array.
        final Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        final String format = intent.getStringExtra("format");
        final int pduCount = messages.length;
        final SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            final byte[] pdu = (byte[]) messages[i];
            msgs[i] = SmsMessage.createFromPdu(pdu, format);
        }
        return msgs;
    }

    public static String replaceFormFeeds(final String message) {
        // Convert form feeds to newlines; null becomes an empty string.
        return message == null ? "" : message.replace('\f', '\n');
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The work runs on a background-priority thread, so the database calls in handleMessage
        // stay off the main thread.
        final HandlerThread thread = new HandlerThread("SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // The "result" extra is the code that SmsReceiver copied from its broadcast.
        resultCode = intent != null ? intent.getIntExtra("result", 0) : 0;

        if (resultCode != 0) {
            String error;

            // The switch only picks a name for the log. Activity.RESULT_OK is -1, so a successful
            // result also passes the nonzero check and is logged. For example,
            // RESULT_ERROR_RADIO_OFF logs "SmsManager.RESULT_ERROR_RADIO_OFF".
            switch (resultCode) {
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    error = "SmsManager.RESULT_ERROR_GENERIC_FAILURE";
                    break;
                case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                    error = "SmsManager.RESULT_ERROR_LIMIT_EXCEEDED";
                    break;
                case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
                    error = "SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    error = "SmsManager.RESULT_ERROR_NO_SERVICE";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    error = "SmsManager.RESULT_ERROR_NULL_PDU";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    error = "SmsManager.RESULT_ERROR_RADIO_OFF";
                    break;
                case Activity.RESULT_OK:
                    error = "Activity.RESULT_OK";
                    break;
                default:
                    error = "Unknown error code";
            }

            mLog.info("SmsReceiverService", "onStart: #" + startId + " mResultCode: " + resultCode
                    + " = " + error);
        }

        // The intent and start id are handed to the handler thread so that onStartCommand returns
        // at once.
        final Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // START_NOT_STICKY means the system won't recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread and drops any messages still queued on
        // it.
        looper.quit();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Ignored
        return null;
    }

    /**
     * Handles only the oldest queued row per call; the failure path broadcasts again so the next
     * row is tried. synchronized keeps two calls from working on the same first row at once.
     */
    private synchronized void sendFirstQueuedMessage() {
        // Get all the queued messages from the database
        final Uri uri = Uri.parse("content://sms/queued");
        final ContentResolver resolver = getContentResolver();
        // date ASC so we send out in chronological order
        final Cursor c = SqliteWrapper.query(this, resolver, uri, SmsReceiverService.messageColumns,
                null, null, "date ASC");

        if (c != null) {
            try {
                // An empty queue does nothing.
                if (c.moveToFirst()) {
                    final String msgText = c.getString(3);
                    final String address = c.getString(2);
                    final int threadId = c.getInt(1);
                    final int status = c.getInt(4);

                    // The row id is combined with the SMS content uri to build the uri that
                    // updateMessage later uses on failure.
                    final int msgId = c.getInt(0);
                    final Uri msgUri = ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, msgId);

                    // The last two arguments pass whether the row's status equals STATUS_PENDING,
                    // and the row's uri.
                    final SmsMessageSender sender = new SmsSingleRecipientSender(this,
                            address, msgText, threadId, status
                            == Telephony.Sms.STATUS_PENDING, msgUri);

                    mLog.info("SmsReceiverService", "sendFirstQueuedMessage " + msgUri
                            + ", address: " + address + ", threadId: " + threadId);
                    try {
                        sender.sendMessage(-1L);
                        sending = false;
                    } catch (final MmsException e) {
                        mLog.verboseWithThrowable("SmsReceiverService",
                                "sendFirstQueuedMessage: failed to send message " + msgUri
                                        + ", caught ", e);
                        // On MmsException the row is marked failed with error code 1 and read 0,
                        // then the send action is broadcast again through SmsReceiver.
                        sending = false;
                        final int messageResult = 1;
                        mLog.info("SmsReceiverService", "messageFailedToSend msg failed uri: "
                                + msgUri + " error: " + messageResult);
                        SmsMessageSender.updateMessage(SmsReceiverService.this, msgUri,
                                Telephony.Sms.MESSAGE_TYPE_FAILED,
                                messageResult);
                        sendBroadcast(new Intent("com.android.mms.transaction.SEND_MESSAGE",
                                null, SmsReceiverService.this, SmsReceiver.class));
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Joins the display bodies of all parts and turns form feeds into newlines. For example, parts
     * "Hel" and "lo\fthere" give "Hello\nthere".
     */
    private static String getMessageBody(final SmsMessage[] sms) {

        String body;
        if (1 == sms.length) {
            // Message was not chunked.
            body = replaceFormFeeds(sms[0].mWrappedSmsMessage.getDisplayMessageBody());
        } else {
            // Build a message that has all the message fragments.
            final StringBuilder body2 = new StringBuilder();
            for (final SmsMessage sm : sms) {
                // Skip parts without a wrapped message.
                if (sm.mWrappedSmsMessage != null) {
                    body2.append(sm.mWrappedSmsMessage.getDisplayMessageBody());
                }
            }
            body = replaceFormFeeds(body2.toString());
        }

        return body;

    }

    /**
     * This method is used if this is a "replace short message" SMS. We find the
     * existing SMS with the same sender address and protocol identifier and
     * replace its content with the new message; if there is none, the message
     * is inserted as a new SMS.
     */
    private Uri storeExistingOrInsert(final Context context, final SmsMessage[] sms,
            final int error) {
        // Values come from the first part, but for a multipart message the loop below leaves _sms
        // on the last part, whose address and protocol are used for the lookup.
        SmsMessage _sms = sms[0];
        final ContentValues values = buildContentValues(_sms);
        Uri messageUri = null;

        // The delivery error code is stored along with the message.
        values.put(Telephony.Sms.ERROR_CODE, error);

        String body;
        if (1 == sms.length) {
            // Message was not chunked.
            body = replaceFormFeeds(_sms.mWrappedSmsMessage.getDisplayMessageBody());
        } else {
            // Build a message that has all the message fragments; the lookup
            // below then uses the last part.
            final StringBuilder body2 = new StringBuilder();
            for (final SmsMessage sm : sms) {
                _sms = sm;
                // Skip parts without a wrapped message.
                if (sm.mWrappedSmsMessage != null) {
                    body2.append(sm.mWrappedSmsMessage.getDisplayMessageBody());
                }
            }
            body = replaceFormFeeds(body2.toString());
        }

        // Store the message body in the values object.
        values.put(Telephony.Sms.BODY, body);

        // Match the existing row by address and protocol identifier.
        final ContentResolver resolver = context.getContentResolver();
        // Both values are bound as query arguments, so the address text isn't placed into the SQL
        // itself.
        final String where = Telephony.Sms.ADDRESS + " = ? AND "
                + Telephony.Sms.PROTOCOL + " = ?";
        final String[] whereArgs
                = new String[] {
                        _sms.mWrappedSmsMessage.getOriginatingAddress(),
                        Integer.toString(_sms.mWrappedSmsMessage.getProtocolIdentifier())
                };
        Cursor cursor = null;;
        try {
            cursor = SqliteWrapper.query(context, resolver,
                    Telephony.Sms.Inbox.CONTENT_URI,
                    protocolColumns, where, whereArgs, null);
            // Only the first matching inbox row is overwritten, and its uri is returned. With no
            // match, the message is inserted instead.
            if ((cursor != null) && cursor.moveToFirst()) {
                final long rowId = cursor.getLong(0);
                messageUri = ContentUris.withAppendedId(
                        Telephony.Sms.CONTENT_URI, rowId);
                SqliteWrapper.update(context, resolver,
                        messageUri, values, null, null);
                return messageUri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // insertNewMessage rebuilds the values from the parts, so nothing from this method carries
        // over.
        messageUri = insertNewMessage(context, sms, error);
        return messageUri;

    }

    private Uri insertNewMessage(final Context context, final SmsMessage[] sms,
            final int error) {
        Uri insertedUri = null;
        // Address, dates, protocol and flags come from the first part only; the body comes from
        // all parts.
        final SmsMessage _sms = sms[0];
        final ContentValues values = buildContentValues(_sms);

        // Add the error code to the values
        values.put(Telephony.Sms.ERROR_CODE, error);

        String body;
        if (1 == sms.length) {
            // Message was not chunked.
            body = replaceFormFeeds(_sms.mWrappedSmsMessage.getDisplayMessageBody());
        } else {
            // Build a message that has all the message fragments.
            final StringBuilder body2 = new StringBuilder();
            for (final SmsMessage sm : sms) {
                // Skip parts without a wrapped message.
                if (sm.mWrappedSmsMessage != null) {
                    body2.append(sm.mWrappedSmsMessage.getDisplayMessageBody());
                }
            }
            body = replaceFormFeeds(body2.toString());
        }
        // Store the message body in the values.
        values.put(Telephony.Sms.BODY, body);

        // buildContentValues sets no thread id, so this is null and the thread lookup below runs
        // on every insert.
        final Long threadId = values.getAsLong(Telephony.Sms.THREAD_ID);
        String address = values.getAsString(Telephony.Sms.ADDRESS);

        // Use a placeholder text when the sender address is missing.
        if (TextUtils.isEmpty(address)) {
            // An empty address is replaced with a string resource before the thread lookup, so the
            // lookup always gets a non-empty recipient.
            address = getString(R.string.qi);
            values.put(Telephony.Sms.ADDRESS, address);
        }

        if ((threadId == null) || (0 == threadId)) {
            // Look up or create the thread for this address when none is set.
            if (null != address) {
                final Set<String> recipients = new HashSet<String>();
                recipients.add(address);
                try {
                    values.put(Telephony.Mms.THREAD_ID,
                            SmsMessageBase.getOrCreateThreadId(context, recipients));
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        final ContentResolver resolver = context.getContentResolver();
        insertedUri = SqliteWrapper.insert(context, resolver,
                Telephony.Sms.Inbox.CONTENT_URI, values);

        return insertedUri;
    }

    /**
     * Builds the inbox row from one part: display address, receive date, sender timestamp,
     * protocol, unread and unseen flags, and subject only when the pseudo subject is non-empty. It
     * also stores the reply-path flag as 1 or 0 and the service center address.
     */
    private static ContentValues buildContentValues(final SmsMessage sms) {
        final ContentValues values = new ContentValues();

        values.put(Telephony.Sms.ADDRESS, sms.mWrappedSmsMessage.getDisplayOriginatingAddress());

        // Use now for the timestamp unless the system clock looks unset.
        final Calendar buildDate = new GregorianCalendar(2011, 8, 18); // 18 Sep 2011
        final Calendar nowDate = new GregorianCalendar();
        final long now = System.currentTimeMillis();
        nowDate.setTimeInMillis(now);

        // When the device clock reads earlier than the reference date, the date column takes the
        // sender's timestamp instead of the current time.
        if (nowDate.before(buildDate)) {
            // The clock is earlier than the reference date, so use the timestamp
            // of when the message was sent instead.
            values.put(Telephony.Sms.DATE, sms.mWrappedSmsMessage.getTimestampMillis());
        } else {
            values.put(Telephony.Sms.DATE, now);
        }
        // date_sent always holds the sender's timestamp, whichever value the date column got.
        values.put(Telephony.Sms.DATE_SENT, sms.mWrappedSmsMessage.getTimestampMillis());
        values.put(Telephony.Sms.PROTOCOL, sms.mWrappedSmsMessage.getProtocolIdentifier());
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        if (!sms.mWrappedSmsMessage.getPseudoSubject().isEmpty()) {
            values.put(Telephony.Sms.SUBJECT, sms.mWrappedSmsMessage.getPseudoSubject());
        }
        values.put(Telephony.Sms.REPLY_PATH_PRESENT, sms.mWrappedSmsMessage.isReplyPathPresent() ? 1 : 0);
        values.put(Telephony.Sms.SERVICE_CENTER, sms.mWrappedSmsMessage.getServiceCenterAddress());
        return values;
    }

}
