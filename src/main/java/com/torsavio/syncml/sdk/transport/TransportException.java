package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A message could not be sent or its answer not received; the detail is the error code (HTTP status).
 */
public class TransportException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public TransportException() {
    }

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
    public TransportException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    public int getErrorCode() {
        return getExceptionDetail();
    }

    @Override
    protected String getName() {
        return "TransportException";
    }
}
