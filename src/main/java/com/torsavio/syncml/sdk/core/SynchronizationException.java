package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The synchronization session failed; the detail is the SDK error code the server status maps to.
 */
public class SynchronizationException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public SynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SynchronizationException(String message, int errorCode) {
        super(message, errorCode);
    }

    public int getErrorCode() {
        return getExceptionDetail();
    }

    @Override
    protected String getName() {
        return "SynchronizationException";
    }
}
