package com.torsavio.android.dsp.SimpleDb;

import java.lang.reflect.Type;

/**
 * Key-value store that keeps objects as serialized documents under string keys. The
 * shared-preferences implementation stores JSON text, so getObject must be given a type compatible
 * with what putObject wrote, or reading fails.
 */
public interface DocumentStore {
    /**
     * Reads a object from documentStore.
     *
     * @param key    : name of the property to be read.
     * @param objectClass : class of the object to be read.
     * @return the read object.
     */
    public <T> T getObject(String key, Class<T> objectClass);

    /**
     * Reads a object from documentStore.
     *
     * @param key    : name of the property to be read.
     * @param objectClass : type of the object to be read.
     * @return the read object.
     */
    public <T> T getObject(String key, Type objectClass);

    /**
     * Clear the document store
     */
    public void clear();

    /**
     * Saves an object into document store.
     *
     * @param key   : name of the property key.
     * @param value : object to be saved.
     */
    public void putObject(String key, Object value);

    /**
     * Saves an string into document store.
     *
     * @param key   : name of the property key.
     * @param value : string to be saved.
     */
    public void putString(String key, String value);

    /**
     * Reads a string from documentStore.
     *
     * @param key    : name of the property to be read.
     * @param defaultValue : default value to return when property is missing.
     * @return the read string.
     */
    public String getString(String key, String defaultValue);
}
