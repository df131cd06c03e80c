/*
 * Checked exception for configuration problems, which ClientCoreImpl reports as result code 5. Its
 * detail code is always 0, because no constructor passes one on.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The sync configuration is missing or not usable.
 */
public class ConfigurationException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException() {
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * Gives toString this type's name instead of the base class's name.
     */
    @Override
    protected String getName() {
        return "ConfigurationException";
    }
}
