package com.bridato.syncdrive.android.model.util;

import android.database.Cursor;

public final class CursorUtils {

    private CursorUtils() {
        // do nothing
    }

    /**
     * A missing column or SQL NULL gives false, and any non-zero int gives true.
     */
    public static boolean getBoolean(Cursor cursor, String colName, boolean defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        return colIndex >= 0 && !cursor.isNull(colIndex) && cursor.getInt(colIndex) != 0;
    }

    public static String getString(Cursor cursor, String colName, String defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        // A missing column or NULL gives null.
        return colIndex < 0 || cursor.isNull(colIndex) ? null : cursor.getString(colIndex);
    }

    public static long getLong(Cursor cursor, String colName, long defValue) {
        int colIndex = cursor.getColumnIndex(colName);
        // A missing column or NULL gives -1, which can't be told apart from a stored -1.
        return colIndex < 0 || cursor.isNull(colIndex) ? -1 : cursor.getLong(colIndex);
    }
}
