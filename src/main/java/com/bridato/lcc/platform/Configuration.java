package com.bridato.lcc.platform;

/**
 * The library's settings by name ("defaultServer", "sendAuthorizationHeader", "userAgent", ...);
 * null for a setting that is not there.
 */
public interface Configuration {
    String getStringValue(String key);

    default String getValue(String key) {
        return getStringValue(key);
    }

    default String getString(String key) {
        return getStringValue(key);
    }

    default String getProperty(String key) {
        return getStringValue(key);
    }
}
