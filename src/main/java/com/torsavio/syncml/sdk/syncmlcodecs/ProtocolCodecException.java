/*
 * Thrown when a SyncML message cannot be encoded or decoded; the constructors take an optional
 * message and cause and pass them to F1Exception.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A SyncML message could not be encoded or decoded.
 */
public class ProtocolCodecException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public ProtocolCodecException() {
    }

    public ProtocolCodecException(String message) {
        super(message);
    }

    public ProtocolCodecException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * A literal, independent of the class name.
     */
    @Override
    protected String getName() {
        return "ProtocolCodecException";
    }
}
