/*
 * Static helpers that read a named column from the cursor's current row, returning a fallback when
 * the column is absent (getColumnIndex gives -1) or holds NULL.
 */
package com.bridato.syncdrive.android.model.util;

import android.database.Cursor;

public final class CursorUtils {

    private CursorUtils() {
        // do nothing
    }

    /**
     * A missing column, NULL or 0 gives false; any other integer gives true.
     */
    public static boolean getBoolean(Cursor cursor, String colName, boolean defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        return colIndex >= 0 && !cursor.isNull(colIndex) && cursor.getInt(colIndex) != 0;
    }

    public static String getString(Cursor cursor, String colName, String defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        // A missing column or NULL gives the default.
        return colIndex < 0 || cursor.isNull(colIndex) ? defValue : cursor.getString(colIndex);
    }

    public static long getLong(Cursor cursor, String colName, long defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        // A missing column or NULL gives the default.
        return colIndex < 0 || cursor.isNull(colIndex) ? defValue : cursor.getLong(colIndex);
    }
}
