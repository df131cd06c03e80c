/*
 * Reports that the local data snapshot could not be read or written; the constructors take an
 * optional message and cause and pass them to F1Exception.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The local data snapshot could not be read or written.
 */
public class DataSnapshotException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public DataSnapshotException() {
    }

    public DataSnapshotException(String message) {
        super(message);
    }

    public DataSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * Returns a literal rather than the class name, so renaming the class leaves it unchanged.
     */
    @Override
    protected String getName() {
        return "DataSnapshotException";
    }
}
