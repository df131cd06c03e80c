package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The kinds of message the message backup keeps; the name is the message's type on the server.
 */
public enum MessageType {
    SMS,
    MMS,
    CALL
}
