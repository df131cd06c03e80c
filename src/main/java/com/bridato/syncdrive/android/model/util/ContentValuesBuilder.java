package com.bridato.syncdrive.android.model.util;

import android.content.ContentValues;

/**
 * Builds ContentValues in one expression: put(column, value)... then build(). A null value is
 * stored as SQL NULL.
 */
public class ContentValuesBuilder {

    private final ContentValues values = new ContentValues();

    public final ContentValuesBuilder put(String column, String value) {
        values.put(column, value);
        return this;
    }

    public final ContentValuesBuilder put(String column, Integer value) {
        values.put(column, value);
        return this;
    }

    public final ContentValuesBuilder put(String column, Long value) {
        values.put(column, value);
        return this;
    }

    public final ContentValuesBuilder put(String column, Boolean value) {
        values.put(column, value);
        return this;
    }

    public final ContentValues build() {
        return values;
    }
}
