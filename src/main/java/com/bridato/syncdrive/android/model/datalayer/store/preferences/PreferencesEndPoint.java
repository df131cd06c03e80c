package com.bridato.syncdrive.android.model.datalayer.store.preferences;

import android.content.SharedPreferences;

/**
 * The app's own shared preferences: typed reads with or without a default, writes applied at once.
 */
public interface PreferencesEndPoint {

    void setBoolean(String key, boolean data);

    void setInt(String key, int data);

    void setStringValue(String key, String value);

    void setLong(String key, long value);

    void setString(String key, String value);

    SharedPreferences getPreferences();

    boolean getBoolean2(String key);

    int getInt2(String key);

    int getInt3(String key, int defaultVal);

    long getLong2(String key, long defaultVal);

    String getString3(String key);

    String getString2(String key, String defaultVal);

    void remove(String key);

    void clear();
}
