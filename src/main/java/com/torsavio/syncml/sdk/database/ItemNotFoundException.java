package com.torsavio.syncml.sdk.database;

/**
 * No item of the given id is in the database.
 */
public class ItemNotFoundException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException() {
    }

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
    @Override
    protected String getName() {
        return "ItemNotFoundException";
    }
}
