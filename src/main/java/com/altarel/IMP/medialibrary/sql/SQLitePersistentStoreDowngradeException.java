package com.altarel.IMP.medialibrary.sql;

import android.database.sqlite.SQLiteException;

/**
 * An exception indicating that the persistent media library store is at a version that is higher than
 * the version the current media library runs at.
 */
public class SQLitePersistentStoreDowngradeException extends SQLiteException {

    // ======================================================================================================================
    public SQLitePersistentStoreDowngradeException() {
    }


    // ======================================================================================================================
    public SQLitePersistentStoreDowngradeException(String detailMessage) {
        // Because this extends SQLiteException, a catch for SQLiteException also catches it, so
        // catch this type first to tell a downgrade apart.
        super(detailMessage);
    }
}
