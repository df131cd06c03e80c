/*
 * Captures an action name plus the contents of a Bundle in a form Java serialization can store,
 * and later rebuilds a Bundle from it. The constructor copies the Bundle into a HashMap, turning
 * each nested Bundle into a nested HashMap. getBundle walks that map and uses the Bundle put
 * method matching each value's runtime type, turning nested maps back into Bundles. Each getBundle
 * call builds a new Bundle from the stored map.
 */
package com.bridato.syncdrive.android.ui.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ActivityState implements Serializable {

    /**
     * Fixed so serialized states stay readable across builds whose fields remain compatible.
     */
    private static final long serialVersionUID = -8664767704541857538L;
    protected String mActionName;
    /**
     * Holds whatever values the Bundle held; serializing this object succeeds only if every value
     * is itself serializable.
     */
    protected HashMap<String, Object> mKeyValues = new HashMap<>();

    public ActivityState(String actionName, Bundle values) {
        mActionName = actionName;
        // A null Bundle leaves the map empty.
        bundleToMap(values, mKeyValues);
    }

    public String getActionName() {
        return mActionName;
    }

    /**
     * Recursive, so nested Bundles at any depth become nested maps; same-named keys already in
     * extrasMap are overwritten, and the filled map is also returned.
     */
    private HashMap<String, Object> bundleToMap(Bundle extras, HashMap<String, Object> extrasMap) {
        if (extras != null) {
            Set<String> ks = extras.keySet();
            Iterator<String> iterator = ks.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object val = extras.get(key);
                if (val instanceof Bundle) {
                    HashMap<String, Object> map = new HashMap<>();
                    bundleToMap((Bundle) val, map);
                    extrasMap.put(key, map);
                } else {
                    extrasMap.put(key, val);
                }
            }
        }
        return extrasMap;
    }

    /**
     * Each call returns a fresh Bundle and leaves the stored map unchanged.
     */
    public Bundle getBundle() {
        return mapToBundle(mKeyValues);
    }

    /**
     * Types are tested top to bottom and the first match wins: a nested HashMap matches the first
     * test and becomes a nested Bundle, and a String, being a CharSequence, is stored with
     * putCharSequence.
     */
    private Bundle mapToBundle(HashMap<String, Object> map) {
        // Null values, and values matching none of the tests, are left out of the result.
        Bundle b = new Bundle();
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = map.get(key);
            if (value instanceof HashMap) {
                // The cast assumes String keys, which holds for maps built by bundleToMap.
                HashMap<String, Object> imap = (HashMap<String, Object>) value;
                Bundle bundle = mapToBundle(imap);
                b.putBundle(key, bundle);
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof boolean[]) {
                b.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof Byte) {
                b.putByte(key, (Byte) value);
            } else if (value instanceof byte[]) {
                b.putByteArray(key, (byte[]) value);
            } else if (value instanceof Character) {
                b.putChar(key, (Character) value);
            } else if (value instanceof char[]) {
                b.putCharArray(key, (char[]) value);
            } else if (value instanceof CharSequence) {
                b.putCharSequence(key, (CharSequence) value);
            } else if (value instanceof CharSequence[]) {
                b.putCharSequenceArray(key, (CharSequence[]) value);
            } else if (value instanceof Double) {
                b.putDouble(key, (Double) value);
            } else if (value instanceof double[]) {
                b.putDoubleArray(key, (double[]) value);
            } else if (value instanceof Float) {
                b.putFloat(key, (Float) value);
            } else if (value instanceof float[]) {
                b.putFloatArray(key, (float[]) value);
            } else if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof int[]) {
                b.putIntArray(key, (int[]) value);
            } else if (value instanceof Long) {
                b.putLong(key, (Long) value);
            } else if (value instanceof long[]) {
                b.putLongArray(key, (long[]) value);
            } else if (value instanceof Parcelable) {
                b.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Parcelable[]) {
                b.putParcelableArray(key, (Parcelable[]) value);
            } else if (value instanceof Serializable) {
                b.putSerializable(key, (Serializable) value);
            } else if (value instanceof Short) {
                b.putShort(key, (Short) value);
            } else if (value instanceof short[]) {
                b.putShortArray(key, (short[]) value);
            } else if (value instanceof String) {
                b.putString(key, (String) value);
            } else if (value instanceof String[]) {
                b.putStringArray(key, (String[]) value);
            } else if (value instanceof ArrayList) {
                @SuppressWarnings({"unchecked"})
                ArrayList<Object> alist = (ArrayList<Object>) value;
                if (!alist.isEmpty()) {
                    if (alist.get(0) instanceof CharSequence) {
                        b.putCharSequenceArrayList(key, (ArrayList<CharSequence>) value);
                    } else if (alist.get(0) instanceof Integer) {
                        b.putIntegerArrayList(key, (ArrayList<Integer>) value);
                    } else if (alist.get(0) instanceof Parcelable) {
                        b.putParcelableArrayList(key, (ArrayList<Parcelable>) value);
                    } else if (alist.get(0) instanceof String) {
                        b.putStringArrayList(key, (ArrayList<String>) value);
                    }
                }
            }
        }
        return b;
    }
}
