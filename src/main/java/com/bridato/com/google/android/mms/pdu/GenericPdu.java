package com.bridato.com.google.android.mms.pdu;

import java.util.HashMap;
import java.util.Map;

/**
 * An MMS PDU (OMA MMS encapsulation) as PduParser reads it: its header fields by their
 * well-known field number, each a byte[] (text), a Long (integers and dates) or an Integer
 * (tokens, such as the message type).
 */
public class GenericPdu {

    /** X-Mms-Message-Type values. */
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;

    /** Header field numbers (the field name's short integer). */
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;

    protected final Map<Integer, Object> headers = new HashMap<>();

    public final int getMessageType() {
        Object type = headers.get(MESSAGE_TYPE);
        return type instanceof Integer ? (Integer) type : -1;
    }

    public final Object getHeader(int field) {
        return headers.get(field);
    }

    public final void setHeader(int field, Object value) {
        headers.put(field, value);
    }

    /** A text header, or null. */
    public final byte[] getTextHeader(int field) {
        Object value = headers.get(field);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /** An integer or date header, or -1. */
    public final long getLongHeader(int field) {
        Object value = headers.get(field);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    public final byte[] getFrom() {
        return getTextHeader(FROM);
    }

    public final byte[] getSubject() {
        return getTextHeader(SUBJECT);
    }

    public final byte[] getTransactionId() {
        return getTextHeader(TRANSACTION_ID);
    }
}
