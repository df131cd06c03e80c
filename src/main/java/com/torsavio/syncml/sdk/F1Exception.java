package com.torsavio.syncml.sdk;

/**
 * Base of the sync SDK's checked exceptions. The detail is a status or error code (an HTTP
 * status, a SyncML status or an error code of the SDK), 0 when none is known.
 */
public class F1Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int exceptionDetail;

    public F1Exception() {
        this(null, null, 0);
    }

    public F1Exception(String message) {
        this(message, null, 0);
    }

    public F1Exception(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public F1Exception(String message, int exceptionDetail) {
        this(message, null, exceptionDetail);
    }

    public F1Exception(String message, Throwable cause, int exceptionDetail) {
        super(message, cause);
        this.exceptionDetail = exceptionDetail;
    }

    public int getExceptionDetail() {
        return exceptionDetail;
    }

    protected String getName() {
        return "F1Exception";
    }

    @Override
    public String toString() {
        String message = getMessage();
        return message != null ? getName() + ": " + message : getName();
    }
}
