/*
 * Implements StoryPreferences on Android SharedPreferences, opening the file given by name in
 * private mode on every call. Each write opens an editor, changes one key or clears the file, and
 * commits it with apply. Each read returns the stored value or a fallback: null for strings, false
 * for booleans, and the caller's default for ints and longs.
 */
package com.bridato.syncdrive.android.model.stories.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gets and sets type-safe values in named Android SharedPreferences files.
 */
@Singleton
public class StoryPreferencesImpl implements StoryPreferences {
    private final Context context;


    @Inject
    StoryPreferencesImpl(Context context) {
        this.context = context;
    }

    /**
     * Context.getSharedPreferences returns the same instance for a given name within the process,
     * so reopening the file on every call does not reload it.
     */
    private SharedPreferences getPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public final void putString(String name, String key, String value) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background. A read
        // right after sees the new value, but a process crash before the write may lose it.
        wEditor.apply();
    }

    @Override
    public final void putInt(String name, String key, int value) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.putInt(key, value);
        wEditor.apply();
    }

    @Override
    public final void putBoolean(String name, String key, boolean value) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.putBoolean(key, value);
        wEditor.apply();
    }

    @Override
    public final void putLong(String name, String key, long value) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.putLong(key, value);
        wEditor.apply();
    }

    @Override
    public final String getString(String name, String key) {
        SharedPreferences rPreferences = getPreferences(name);
        // Reading a key that was stored under another type makes SharedPreferences throw
        // ClassCastException.
        return rPreferences.getString(key, null);
    }

    @Override
    public final int getInt(String name, String key, int defaultValue) {
        SharedPreferences rPreferences = getPreferences(name);
        return rPreferences.getInt(key, defaultValue);
    }

    @Override
    public final long getLong(String name, String key, long defaultValue) {
        SharedPreferences rPreferences = getPreferences(name);
        return rPreferences.getLong(key, defaultValue);
    }

    @Override
    public final boolean getBoolean(String name, String key) {
        SharedPreferences rPreferences = getPreferences(name);
        return rPreferences.getBoolean(key, false);
    }

    @Override
    public final void remove(String name, String key) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.remove(key);
        wEditor.apply();
    }

    @Override
    public final Map<String, ?> getAll(String name) {
        // SharedPreferences documents that the returned map must not be modified.
        return getPreferences(name).getAll();
    }

    @Override
    public final void clearAll(String name) {
        SharedPreferences.Editor wEditor = getPreferences(name).edit();
        wEditor.clear();
        wEditor.apply();
    }
}
