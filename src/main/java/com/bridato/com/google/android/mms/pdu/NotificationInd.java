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

    public final byte[] getMessageClass() {
        return getTextHeader(MESSAGE_CLASS);
    }
}
