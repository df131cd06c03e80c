/*
 * Signals that the device's database cannot hold another item; as a DatabaseException subtype, any
 * catch of DatabaseException also catches it.
 */
package com.torsavio.syncml.sdk.database;

/**
 * The device's database has no room for another item.
 */
public class DatabaseFullException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public DatabaseFullException() {
    }

    public DatabaseFullException(String message) {
        super(message);
    }

    public DatabaseFullException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * A fixed literal, so the reported name stays the same if the class is renamed.
     */
    @Override
    protected String getName() {
        return "DatabaseFullException";
    }
}
