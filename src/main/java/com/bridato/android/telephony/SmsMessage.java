package com.bridato.android.telephony;

import com.bridato.com.android.internal.telephony.SmsMessageBase;

/**
 * One received SMS part, made from a PDU of the SMS_DELIVER broadcast; the decoding is the
 * framework's (android.telephony.SmsMessage), kept in {@link #mWrappedSmsMessage}.
 */
public class SmsMessage {

    /** The message class of the TP-DCS (3GPP TS 23.038). */
    public enum MessageClass {
        UNKNOWN, CLASS_0, CLASS_1, CLASS_2, CLASS_3
    }

    /** The wrapped message; null when the PDU could not be decoded. */
    public final SmsMessageBase mWrappedSmsMessage;

    private SmsMessage(final SmsMessageBase wrapped) {
        mWrappedSmsMessage = wrapped;
    }

    /** Decodes one PDU in the given format ("3gpp" or "3gpp2"); null when it can't be decoded. */
    public static SmsMessage createFromPdu(final byte[] pdu, final String format) {
        final android.telephony.SmsMessage message = null == format
                ? android.telephony.SmsMessage.createFromPdu(pdu)
                : android.telephony.SmsMessage.createFromPdu(pdu, format);
        return null == message ? null : new SmsMessage(new SmsMessageBase(message, pdu));
    }

    /** The message class. */
    public MessageClass getMessageClass() {
        if (null == mWrappedSmsMessage) {
            return MessageClass.UNKNOWN;
        }
        switch (mWrappedSmsMessage.getMessage().getMessageClass()) {
            case CLASS_0:
                return MessageClass.CLASS_0;
            case CLASS_1:
                return MessageClass.CLASS_1;
            case CLASS_2:
                return MessageClass.CLASS_2;
            case CLASS_3:
                return MessageClass.CLASS_3;
            default:
                return MessageClass.UNKNOWN;
        }
    }
}
