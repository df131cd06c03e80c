/*
 * Reports that the settings storage could not be read or written; StorableInt throws it when a
 * stream call fails or stored text is not a number.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The settings storage could not be read or written.
 */
public class SettingsStorageException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public SettingsStorageException() {
    }

    public SettingsStorageException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, as StorableInt does with the IOException from
     * readUTF or the NumberFormatException from parseInt.
     */
    public SettingsStorageException(String message, Throwable cause) {
        super(message, cause);
    }
    @Override
    protected String getName() {
        return "SettingsStorageException";
    }
}
