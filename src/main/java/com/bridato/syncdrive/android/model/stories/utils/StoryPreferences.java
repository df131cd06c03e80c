/*
 * Declares typed reads and writes on named key-value stores. Every call takes the store name first
 * and the key second, so one implementation can serve several separate stores.
 */
package com.bridato.syncdrive.android.model.stories.utils;

import java.util.Map;

public interface StoryPreferences {
    void putString(String name, String key, String value);

    void putInt(String name, String key, int value);

    void putBoolean(String name, String key, boolean value);

    void putLong(String name, String key, long value);

    String getString(String name, String key);

    int getInt(String name, String key, int defaultValue);

    long getLong(String name, String key, long defaultValue);

    boolean getBoolean(String name, String key) ;

    void remove(String name, String key);

    Map<String, ?> getAll(String name);

    void clearAll(String name);
}
