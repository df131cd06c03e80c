/*
 * Wraps one SharedPreferences file, named by the injected "applicationLabel" string and opened in
 * private mode, behind typed getters and setters. Each call reopens the file through
 * getPreferences. Each setter, remove and clear uses its own editor finished with apply, so one
 * call's change is never batched with another's. apply updates the in-memory values at once and
 * writes to disk in the background. Getters without a default return false, 0 or an empty string
 * for a missing key.
 */
package com.bridato.syncdrive.android.model.datalayer.store.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class PreferencesEndPointImpl implements PreferencesEndPoint {

    private final Context context;
    /**
     * Selects which preferences file every method reads and writes; instances built with different
     * names see separate stores.
     */
    private final String preferencesName;

    @Inject
    public PreferencesEndPointImpl(final Context context,
                                   @Named("applicationLabel")
                                   final String preferencesName) {
        this.context = context;
        this.preferencesName = preferencesName;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void setBoolean(final String aKey, final boolean aData) {
        // The new value is visible to a following getBoolean as soon as apply returns, even before
        // it reaches disk.
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean(aKey, aData);
        prefsEditor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void setInt(final String key, final int data) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt(key, data);
        prefsEditor.apply();
    }

    @Override
    public final void setStringValue(final String key, final String value) {
        // Same effect as setString: both store the value with putString under the given key.
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void setLong(final String aKey, final long dVal) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putLong(aKey, dVal);
        prefsEditor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void setString(String aKey, String valueString) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(aKey, valueString);
        prefsEditor.apply();

    }

    @Override
    public final SharedPreferences getPreferences() {
        // MODE_PRIVATE limits the file to this application.
        return context.getSharedPreferences(preferencesName,
                        Context.MODE_PRIVATE);
    }

    @Override
    public final boolean getBoolean(final String key) {
        // A stored false and an absent key both read as false here.
        return getPreferences().getBoolean(key, false);
    }

    @Override
    public final int getInt(final String key) {
        // A missing key reads as 0. Use getInt(key, defaultVal) when 0 is a meaningful stored value.
        return getPreferences().getInt(key, 0);
    }

    @Override
    public final int getInt(final String key, final int defaultVal) {
        return getPreferences().getInt(key, defaultVal);
    }

    @Override
    public final long getLong(final String key, final long defaultVal) {
        return getPreferences().getLong(key, defaultVal);
    }

    @Override
    public final String getString(final String anInkey) {
        // A missing key reads as an empty string, so an absent key and a stored empty string look
        // the same to callers.
        return getPreferences().getString(anInkey, "");
    }

    @Override
    public final String getString(final String key, final String defaultVal) {
        return getPreferences().getString(key, defaultVal);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void remove(final String key) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        // Removing a key that is not present leaves the file unchanged.
        prefsEditor.remove(key);
        prefsEditor.apply();
    }

    @Override
    public final void clear() {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        // Empties only the file named by preferencesName; other preference files of the app are
        // untouched.
        prefsEditor.clear();
        prefsEditor.apply();
    }
}
