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
    public String a() {
        return message.getServiceCenterAddress();
    }

    /** The originating address. */
    public String b() {
        return message.getOriginatingAddress();
    }

    /** The originating address as shown (the email sender for an email gateway message). */
    public String c() {
        return message.getDisplayOriginatingAddress();
    }

    /** The message body. */
    public String d() {
        return message.getMessageBody();
    }

    /** The message body as shown (the email body for an email gateway message). */
    public String f() {
        return message.getDisplayMessageBody();
    }

    /** The subject, "" when there is none. */
    public String g() {
        final String subject = message.getPseudoSubject();
        return null == subject ? "" : subject;
    }

    /** The service centre's time stamp, in milliseconds. */
    public long h() {
        return message.getTimestampMillis();
    }

    /** The protocol identifier. */
    public int i() {
        return message.getProtocolIdentifier();
    }

    /** Whether this is a "replace short message". */
    public boolean j() {
        return message.isReplace();
    }

    /** The raw PDU. */
    public byte[] k() {
        return null != pdu ? pdu : message.getPdu();
    }

    /** Whether the reply path is present. */
    public boolean l() {
        return message.isReplyPathPresent();
    }

    /** The id of the conversation with these recipients, made when there is none. */
    public static long a(final Context context, final Set<String> recipients) {
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }
}
