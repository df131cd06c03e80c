/*
 * Defines a key-value session store for strings, booleans, longs and ints, with bulk string
 * writes, removal, lookup and clearing.
 */
package com.torsavio.android.dsp.session;

import java.util.Map;

public interface SessionManager {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putLong(String key, long value);

    void putInt(String key, int value);
    
    void putAll(Map<String, String> value);

    String getString(String key, String defaultValue);

    Boolean getBoolean(String key, boolean defaultValue);

    Long getLong(String key, Long defaultValue);

    int getInt(String key, int defaultValue);

    void remove(String key);
    
    public boolean contains(String key);

    void clear();

    /**
     * The overloaded put defaults forward by argument type to the matching typed setter, so
     * implementations need only provide the put methods.
     */
    default void put(String key, String value) {
        putString(key, value);
    }

    default void put(String key, boolean value) {
        putBoolean(key, value);
    }

    default void put(String key, int value) {
        putInt(key, value);
    }
}
