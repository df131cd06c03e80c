package com.bridato.android.database.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls that log a database error instead of throwing it: a query or an
 * insert then answers null, an update 0.
 */
public final class SqliteWrapper {

    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {
    }

    /** Logs a database error; the caller goes on. */
    public static void checkSQLiteException(final SQLiteException e) {
        Log.e(TAG, "Catch a SQLiteException", e);
    }

    /** Query; null on a database error. */
    public static Cursor query(final Context context, final ContentResolver resolver, final Uri uri,
            final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (final SQLiteException e) {
            checkSQLiteException(e);
            return null;
        }
    }

    /** Update; the rows changed, 0 on a database error. */
    public static int update(final Context context, final ContentResolver resolver, final Uri uri,
            final ContentValues values, final String where, final String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (final SQLiteException e) {
            checkSQLiteException(e);
            return 0;
        }
    }

    /** Insert; the new row's uri, null on a database error. */
    public static Uri insert(final Context context, final ContentResolver resolver, final Uri uri,
            final ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (final SQLiteException e) {
            checkSQLiteException(e);
            return null;
        }
    }
}
