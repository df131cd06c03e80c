package com.altarel.IMP.medialibrary;

/**
 * Thrown when a library operation (a query, a reconciliation or a scan) is given up before it
 * finished, because its operation token was cancelled or the library closed.
 */
public class AbortedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbortedException() {
        super("operation aborted");
    }

    public AbortedException(String message) {
        super(message);
    }
}
