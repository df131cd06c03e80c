package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The app is not the default SMS app, so it may not write messages back.
 */
public class NotDefaultSmsAppException extends MessageException {

    private static final long serialVersionUID = 1L;

    public NotDefaultSmsAppException() {
        super();
    }

    public NotDefaultSmsAppException(String message) {
        super(message);
    }
}
