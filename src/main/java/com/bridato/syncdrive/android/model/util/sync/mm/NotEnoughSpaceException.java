package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The cloud has no room for more messages.
 */
public class NotEnoughSpaceException extends MessageException {

    private static final long serialVersionUID = 1L;

    public NotEnoughSpaceException() {
        super();
    }

    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
