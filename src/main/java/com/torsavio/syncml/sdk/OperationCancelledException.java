/*
 * Checked exception for a cancelled operation. Its detail code is always 0, because none of its
 * constructors passes one to the base class.
 */
package com.torsavio.syncml.sdk;

/**
 * Thrown when a running operation sees that it was cancelled.
 */
public class OperationCancelledException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public OperationCancelledException() {
    }

    public OperationCancelledException(String message) {
        super(message);
    }

    public OperationCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * Puts this type's name into toString output.
     */
    @Override
    protected String getName() {
        return "OperationCancelledException";
    }
}
