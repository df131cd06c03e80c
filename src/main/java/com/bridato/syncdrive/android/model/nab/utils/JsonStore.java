package com.bridato.syncdrive.android.model.nab.utils;

/**
 * Objects kept as JSON under a key (JsonStoreImpl keeps them in the "jsonStore" preferences).
 */
public interface JsonStore {

    void putObject(String key, Object object);

    <T> T getObject(String key, Class<T> aClass);
}
