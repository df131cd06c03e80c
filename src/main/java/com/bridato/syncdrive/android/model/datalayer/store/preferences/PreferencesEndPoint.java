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

    boolean getBoolean(String key);

    int getInt(String key);

    int getInt(String key, int defaultVal);

    long getLong(String key, long defaultVal);

    String getString(String key);

    String getString(String key, String defaultVal);

    void remove(String key);

    void clear();
}
