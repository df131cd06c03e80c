package com.bridato.syncdrive.android.model.datalayer.store.exceptions;

/**
 * A downloaded file could not be written to the handset's storage; the message starts with the
 * error code.
 */
public class LocalFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalFileException(String code, String message) {
        super(code + ": " + message);
    }
}
