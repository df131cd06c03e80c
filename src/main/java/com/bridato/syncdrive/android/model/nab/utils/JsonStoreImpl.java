/*
 * Persists arbitrary objects as JSON strings in a named SharedPreferences file, using Gson to
 * serialize on put and deserialize on get. A single Editor is created in the constructor and
 * reused for every write.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class JsonStoreImpl implements JsonStore {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Gson gson;

    @Inject
    public JsonStoreImpl(@Named("jsonStore") final SharedPreferences preferences,
                         @Named("jsonStore") final Gson gson) {
        this.gson = gson;
        this.preferences = preferences;
        this.editor = preferences.edit();
    }

    @Override
    public void putObject(String key, Object object) {
        // The object is checked before the key, so a null object with an empty key reports the
        // object error.
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key is empty or null");
        }
        editor.putString(key, gson.toJson(object));
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate getObject already sees the value.
        editor.apply();
    }

    @Override
    public <T> T getObject(String key, Class<T> aClass) {
        // A missing key yields null rather than an exception.
        T clazz = null;
        String value = preferences.getString(key, null);
        if (value != null) {
            try {
                clazz = gson.fromJson(value, aClass);
            } catch (Exception e) {
                // Any Gson failure is rethrown as IllegalArgumentException, and the original
                // exception is not attached as its cause.
                throw new IllegalArgumentException("Object storaged with key " + key + " is instanceof other class");
            }
        }
        return clazz;
    }
}
