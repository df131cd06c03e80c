/*
 * Stores strings, longs and Gson-serialized objects in one Android SharedPreferences file, and
 * reads them back with defaults or as typed objects. Objects go through a shared static Gson that
 * has an adapter for Guava HashBiMap, which converts it to and from a plain HashMap. Each put and
 * remove goes through the single editor created in the constructor and commits synchronously
 * before returning, while clear uses a fresh editor and applies asynchronously. Empty keys are
 * rejected on writes, string and long reads and remove, but object reads do not check the key.
 */
package com.torsavio.android.dsp.SimpleDb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.collect.HashBiMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class SharedPreferenceDocumentStore implements DocumentStore {

	private SharedPreferences preferences;
	/**
	 * One editor is kept for the store's lifetime and reused by every put and remove, each of
	 * which commits its change before returning.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * The registered adapter lets HashBiMap values round-trip through JSON as ordinary objects.
	 */
	private static Gson gson = new GsonBuilder()
	        .registerTypeAdapter(HashBiMap.class, new HashBiMapAdapter())
	        .create();

	/**
	 * The lint warning is suppressed because the editor is opened here and committed later by each
	 * write method.
	 */
	@SuppressLint("CommitPrefEdits")
	public SharedPreferenceDocumentStore(SharedPreferences preferences) {
		this.preferences = preferences;
		this.editor = preferences.edit();
	}

    /**
     * Same as create2.
     */
    public static SharedPreferenceDocumentStore create(Context context, String storeName) {
        return create2(context, storeName);
    }

    public static SharedPreferenceDocumentStore create2(Context context, String storeName) {

        // TextUtils.isEmpty treats both null and "" as missing, so either aborts with
        // IllegalStateException before any preferences file is opened.
        if (TextUtils.isEmpty(storeName)) {
            throw new IllegalStateException("The preference Name cannot be null or empty");
        }
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return new SharedPreferenceDocumentStore(sharedPreferences);

    }

    @Override
    public final void putObject(String key, Object value) {
        checkKey(key);
        // The value is kept as its JSON text under the key, so getObject must be given a matching
        // class or Type to rebuild it.
        String result = gson.toJson(value);
        editor.putString(key, result);
        editor.commit();
    }
    
    /**
     * Rejects an empty key with IllegalArgumentException; isEmpty is called directly on the key,
     * so the key must not be null.
     */
    private static void checkKey(String key) {
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be empty or null. Please check the data");
        }
    }

    @Override
    public final void putString(String key, String value) {
        checkKey(key);
        editor.putString(key, value);
        editor.commit();
    }

    public final void putLong(String key, long value ) {
		checkKey(key);
		editor.putLong(key, value);
		editor.commit();
	}

    @Override
    public final String getString(String key, String defaultValue) {
        checkKey(key);
        return preferences.getString(key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        checkKey(key);
        return preferences.getLong(key, defaultValue);
    }

	public final void remove(String key) {
		if (key.isEmpty()) {
			throw new IllegalArgumentException("Key cannot be empty or null. Please check the data");
		}

		editor.remove(key);
		editor.commit();
	}

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getObject(String key, Class<T> objectClass){
		T targetObject = null;
        // A missing key yields null rather than an exception; stored text that Gson cannot map to
        // the requested class is rethrown as IllegalArgumentException naming the key.
        String result = preferences.getString(key, null);
        if (result != null) {
            try {
				targetObject = gson.fromJson(result, objectClass);

            } catch (Exception e) {
                throw new IllegalArgumentException("Object storaged with key " + key
                        + " is instanceof other class");
            }
        }

		return targetObject;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getObject(String key, Type objectClass){
        T targetObject = null;
        String result = preferences.getString(key, null);
        if (result != null) {
            try {
                targetObject = gson.fromJson(result, objectClass);

            } catch (Exception e) {
                throw new IllegalArgumentException("Object storaged with key " + key
                        + " is instanceof other class");
            }
        }

        return targetObject;
    }

    @Override
    public final void clear() {
		// Uses a new editor and apply, so the clear is written asynchronously and does not pass
		// through the shared editor used by the put methods.
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.apply();
    }

    /**
     * Converts HashBiMap to and from JSON through a plain HashMap, using its own default Gson so
     * it does not recurse into the registered adapter.
     */
    static class HashBiMapAdapter implements JsonDeserializer<HashBiMap>, JsonSerializer<HashBiMap> {

        private final Gson gson = new Gson();

        @Override
        public HashBiMap deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Decoded as a raw HashMap, so values come back as Gson defaults, with numbers as
            // Double and nested objects as maps; HashBiMap.create throws if two keys share a
            // value.
            HashMap biMap = gson.fromJson(jsonElement, HashMap.class);
            return HashBiMap.create(biMap);
        }

        @Override
        public JsonElement serialize(HashBiMap hashBiMap, Type type, JsonSerializationContext context) {
            // Copying into a HashMap lets the default Gson write the entries as a plain JSON
            // object.
            Map wrapped = new HashMap(hashBiMap);
            return gson.toJsonTree(wrapped);
        }
    }

}
