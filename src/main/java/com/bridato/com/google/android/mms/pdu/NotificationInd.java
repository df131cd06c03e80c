package com.bridato.com.google.android.mms.pdu;

/**
 * M-Notification.ind: the MMS centre tells of a message waiting at its content location.
 */
public class NotificationInd extends GenericPdu {

    public final byte[] getContentLocation() {
        return getTextHeader(CONTENT_LOCATION);
    }

    public final void setContentLocation(byte[] location) {
        setHeader(CONTENT_LOCATION, location);
    }

    /** Size of the message in bytes, or -1. */
    public final long getMessageSize() {
        return getLongHeader(MESSAGE_SIZE);
    }

    /** Expiry in seconds (absolute, or relative to now as the sender gave it), or -1. */
    public final long getExpiry() {
        return getLongHeader(EXPIRY);
    }

    public final byte[] getMessageClass() {
        return getTextHeader(MESSAGE_CLASS);
    }
}
