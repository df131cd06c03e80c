package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Whether a message was received (IN) or sent (OUT); the name is the direction on the server.
 */
public enum MessageDirection {
    IN,
    OUT
}
