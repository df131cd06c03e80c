/*
 * Implements the session store on a private SharedPreferences file named system_session, and every
 * instance built from a Context of the app opens that same file. Each write opens a fresh editor
 * and applies it, so changes are visible to reads at once but reach disk asynchronously. Reads
 * pass straight through to SharedPreferences with the caller's default.
 */
package com.torsavio.android.dsp.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SessionManagerImpl implements SessionManager {

    private SharedPreferences preferences;

    public SessionManagerImpl(Context context) {
        this.preferences = context.getSharedPreferences("system_session", Context.MODE_PRIVATE);
    }

    @Override
    public final void putString(String key, String value) {
        Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public final void putLong(String key, long value) {
        Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public final void putInt(String key, int value) {
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public final void putAll(Map<String, String> values) {
        Editor editor = preferences.edit();
        Set<Entry<String, String>> entrySet = values.entrySet();
        for (Entry<String, String> entry : entrySet) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    @Override
    public final Long getLong(String key, Long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public final Boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public final void remove(String key) {
        Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public final boolean contains(String key) {
        return preferences.contains(key);
    }
    
    @Override
    public final void clear() {
        Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
