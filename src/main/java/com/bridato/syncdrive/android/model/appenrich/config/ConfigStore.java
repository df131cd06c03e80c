package com.bridato.syncdrive.android.model.appenrich.config;

import java.util.Map;

public interface ConfigStore {

    /**
     * Set content values to the current Config
     *
     * @param config new value
     */
    void setConfig(Config config);

    /**
     * Map form of setConfig, taking raw key-value pairs instead of a Config.
     */
    void setConfig(Map<String, String> config);

    /**
     * Get current Config
     *
     * @return current Config
     */
    Config getConfig();

}
