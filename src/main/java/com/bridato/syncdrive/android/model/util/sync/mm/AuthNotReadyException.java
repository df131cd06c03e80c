package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The cloud's authentication is not ready (the user may be asked to sign in).
 */
public class AuthNotReadyException extends MessageException {

    private static final long serialVersionUID = 1L;

    public AuthNotReadyException() {
        super();
    }

    public AuthNotReadyException(String message) {
        super(message);
    }
}
