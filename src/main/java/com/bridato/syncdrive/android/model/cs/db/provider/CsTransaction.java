package com.bridato.syncdrive.android.model.cs.db.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

/**
 * One provider call, or one batch of calls, of {@link AbstractCsContentProvider} on the calling
 * thread: whether it changed rows, and the database transaction it runs in when the provider has
 * one. A batch (bulk insert, applyBatch) holds the calls it makes until it ends itself.
 */
public class CsTransaction {

    private final boolean batch;

    private SQLiteDatabase database;

    private boolean active = true;

    private boolean changed;

    public CsTransaction(boolean batch) {
        this.batch = batch;
    }

    public void begin(SQLiteDatabase database, String name, SQLiteTransactionListener listener) {
        this.database = database;
        if (listener != null) {
            database.beginTransactionWithListener(listener);
        } else {
            database.beginTransaction();
        }
    }

    public boolean isBatch() {
        return batch;
    }

    public boolean isActive() {
        return active;
    }

    public void markChanged() {
        changed = true;
    }

    public boolean hasChanges() {
        return changed;
    }

    /**
     * A call inside a batch does not finish the batch: only the batch's own call (isBulk) or a call
     * outside any batch marks the transaction successful.
     */
    public void markSuccessful(boolean isBulk) {
        if (!batch || isBulk) {
            if (database != null) {
                database.setTransactionSuccessful();
            }
        }
    }

    public void end(boolean isBulk) {
        if (!batch || isBulk) {
            active = false;
            if (database != null) {
                database.endTransaction();
                database = null;
            }
        }
    }
}
