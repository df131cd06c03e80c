package com.bridato.syncdrive.android.model.util;

/**
 * Thrown by DataStorage when a write to the current storage fails, so that the caller can detect
 * the storage again and retry the write once on the other one.
 */
public class FallbackException extends Exception {

    private static final long serialVersionUID = 1L;

    public FallbackException() {
        super();
    }
}
