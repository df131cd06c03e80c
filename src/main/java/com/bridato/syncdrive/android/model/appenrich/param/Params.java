/*
 * Sorted string-to-string parameter map with chainable setters; int values are stored as decimal
 * strings, and reading an absent key returns "0" instead of null.
 */
package com.bridato.syncdrive.android.model.appenrich.param;

import java.util.TreeMap;

/**
 * App Enrichment parameters; a missing key reads as "0".
 * 
 */
public class Params extends TreeMap<String, String> {
    private static final long serialVersionUID = -7805434257483543300L;

    public Params set(String key, int value) {
        return set(key, Integer.toString(value));
    }

    public Params set(String key, String value) {
        put(key, value);
        return this;
    }

    public String get(String key) {
        return containsKey(key) ? super.get(key) : "0";
    }
}
