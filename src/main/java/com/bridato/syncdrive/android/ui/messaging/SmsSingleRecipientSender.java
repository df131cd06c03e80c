/*
 * Sends an SMS to one destination through the platform SmsManager's multipart send, after moving
 * the message's stored row to the outbox. The body, context, serviceCenter and updateMessage come
 * from the superclass; this class adds the destination, the delivery-report choice and the uri
 * that every report intent carries. Failures surface as MmsException: thrown before sending for
 * missing input or a failed outbox move, or wrapping whatever the SmsManager throws.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.bridato.com.google.android.mms.MmsException;

import java.util.ArrayList;

/**
 * Sends one queued message to its one recipient: the row moves to the outbox and the text goes
 * out through the SmsManager, in as many parts as it needs. Each part's sent report (and, when
 * asked for, its delivery report) comes back to SmsReceiver with the message's uri.
 */
public class SmsSingleRecipientSender extends SmsMessageSender {

    private final String dest;
    private final boolean requestDeliveryReport;
    private final Uri uri;

    public SmsSingleRecipientSender(final Context context, final String dest, final String msgText,
            final long threadId, final boolean requestDeliveryReport, final Uri uri) {
        // The superclass receives null as its second argument; the single destination is kept in
        // dest instead.
        super(context, null, msgText, threadId);
        this.dest = dest;
        this.requestDeliveryReport = requestDeliveryReport;
        this.uri = uri;
    }

    @Override
    public boolean sendMessage(final long messageId) throws MmsException {
        if (null == body || null == dest) {
            throw new MmsException("Null message body or dest.");
        }
        final SmsManager smsManager = SmsManager.getDefault();
        final ArrayList<String> parts = smsManager.divideMessage(body);
        // With no parts there is nothing to send, so this fails before the row is moved to the
        // outbox.
        if (parts.isEmpty()) {
            throw new MmsException("SmsMessageSender.sendMessage: divideMessage returned empty messages.");
        }
        // Runs before any part is sent; if the row cannot be moved, the method throws and nothing
        // goes out.
        if (!updateMessage(context, uri, Telephony.Sms.MESSAGE_TYPE_OUTBOX, 0)) {
            throw new MmsException("SmsMessageSender.sendMessage: couldn't move message to outbox: " + uri);
        }
        final int count = parts.size();
        final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
        final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(count);
        for (int i = 0; i < count; i++) {
            // Only the final part gets a delivery intent. With 3 parts and a report requested,
            // deliveryIntents is [null, null, intent]; without a request, every entry is null.
            if (requestDeliveryReport && i == count - 1) {
                deliveryIntents.add(PendingIntent.getBroadcast(context, 0,
                        new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                                uri, context, SmsReceiver.class), PendingIntent.FLAG_IMMUTABLE));
            } else {
                deliveryIntents.add(null);
            }
            final Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", uri, context,
                    SmsReceiver.class);
            // Only the last part's report says the whole message went.
            sent.putExtra("SendNextMsg", i == count - 1);
            // Request code i keeps each part's PendingIntent distinct, since the intents share
            // action, data and component and differ only in extras.
            sentIntents.add(PendingIntent.getBroadcast(context, i, sent,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            smsManager.sendMultipartTextMessage(dest, serviceCenter, parts, sentIntents,
                    deliveryIntents);
        } catch (final Exception e) {
            throw new MmsException("SmsMessageSender.sendMessage: caught " + e + " from SmsManager.sendMultipartTextMessage()");
        }
        // Reaching this line means the send was handed to the SmsManager; its outcome arrives
        // later through the SmsReceiver broadcasts.
        return false;
    }
}
