package com.bridato.lcc.platform;

/**
 * One name and value: an HTTP header or a request parameter.
 */
public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
