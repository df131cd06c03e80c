package com.bridato.com.android.internal.telephony;

import android.content.Context;
import android.provider.Telephony;

import java.util.Set;

/**
 * The fields of one decoded SMS part, read from the framework's android.telephony.SmsMessage.
 */
public class SmsMessageBase {

    private final android.telephony.SmsMessage message;
    private final byte[] pdu;

    public SmsMessageBase(final android.telephony.SmsMessage message, final byte[] pdu) {
        this.message = message;
        this.pdu = pdu;
    }

    public android.telephony.SmsMessage getMessage() {
        return message;
    }

    /** The service centre address. */
    public String getServiceCenterAddress() {
        return message.getServiceCenterAddress();
    }

    /** The originating address. */
    public String getOriginatingAddress() {
        return message.getOriginatingAddress();
    }

    /** The originating address as shown (the email sender for an email gateway message). */
    public String getDisplayOriginatingAddress() {
        return message.getDisplayOriginatingAddress();
    }

    /** The message body. */
    public String getMessageBody() {
        return message.getMessageBody();
    }

    /** The message body as shown (the email body for an email gateway message). */
    public String getDisplayMessageBody() {
        return message.getDisplayMessageBody();
    }

    /** The subject, "" when there is none. */
    public String getPseudoSubject() {
        final String subject = message.getPseudoSubject();
        return null == subject ? "" : subject;
    }

    /** The service centre's time stamp, in milliseconds. */
    public long getTimestampMillis() {
        return message.getTimestampMillis();
    }

    /** The protocol identifier. */
    public int getProtocolIdentifier() {
        return message.getProtocolIdentifier();
    }

    /** Whether this is a "replace short message". */
    public boolean isReplace() {
        return message.isReplace();
    }

    /** The raw PDU. */
    public byte[] getPdu() {
        return null != pdu ? pdu : message.getPdu();
    }

    /** Whether the reply path is present. */
    public boolean isReplyPathPresent() {
        return message.isReplyPathPresent();
    }

    /** The id of the conversation with these recipients, made when there is none. */
    public static long getOrCreateThreadId(final Context context, final Set<String> recipients) {
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }
}
