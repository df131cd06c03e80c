package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * A message could not be read, stored or sent during the message backup or restore.
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException() {
        super();
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(Throwable cause) {
        super(cause);
    }
}
