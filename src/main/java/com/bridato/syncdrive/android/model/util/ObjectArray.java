package com.bridato.syncdrive.android.model.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Wraps an array or a collection for a log line, so that it prints its items rather than its
 * identity; the items are read only when the line is formatted.
 */
public class ObjectArray<T> {

    private final Object items;

    public ObjectArray(T[] items) {
        this.items = items;
    }

    public ObjectArray(Collection<? extends T> items) {
        this.items = items;
    }

    public ObjectArray(long[] items) {
        this.items = items;
    }

    @Override
    public String toString() {
        if (items instanceof Object[]) {
            return Arrays.toString((Object[]) items);
        }
        if (items instanceof long[]) {
            return Arrays.toString((long[]) items);
        }
        return String.valueOf(items);
    }
}
