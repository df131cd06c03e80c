/*
 * Signals that the server did not answer in time; as a TransportException it is caught wherever
 * that is caught, and getName reports this class's own name.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * The server did not answer in time.
 */
public class ConnectionTimeoutException extends TransportException {

    private static final long serialVersionUID = 1L;

    public ConnectionTimeoutException() {
    }

    public ConnectionTimeoutException(String message) {
        super(message);
    }

    public ConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
    @Override
    protected String getName() {
        return "ConnectionTimeoutException";
    }
}
