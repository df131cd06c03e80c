/*
 * Base for SQLite-backed providers that wraps insert, delete and update in a per-thread
 * CsTransaction and calls onTransactionEnd when the outermost transaction ends with changes.
 * Subclasses implement the *Internal methods and onTransactionEnd, and set the database helper.
 * bulkInsert and applyBatch open a batch transaction, so the single-row calls they make join it
 * instead of ending it. In applyBatch, a first operation on the SYNCHRONOUS URI switches off
 * SQLite's synchronous writes for the rest of the batch.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.minonia.android.di.InjectedContentProvider;
import com.minonia.android.util.Log;

import java.util.ArrayList;

import javax.inject.Inject;

public abstract class AbstractCsContentProvider extends InjectedContentProvider implements SQLiteTransactionListener {

    /**
     * Per thread, so nested calls on one thread share one transaction while other threads get
     * their own.
     */
    private final ThreadLocal<CsTransaction> transactions = new ThreadLocal<>();

    private SQLiteOpenHelper databaseHelper;

    private SQLiteTransactionListener transactionListener;

    private String transactionName;

    private SQLiteOpenHelper transactionDatabaseHelper;

    @Inject
    Log mLog;

    @Inject
    UriMatcher mUriMatcher;

    private boolean injected;

    /**
     * applyBatch's synchronous detection relies on code 6000 being registered here; an override
     * that drops this call disables it.
     */
    protected void addUriMatches() {
        mUriMatcher.addURI("com.minonia.cscontentprovider", "SYNCHRONOUS", 6000);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * addUriMatches must follow inject, because mUriMatcher is only populated by injection.
     */
    protected final void ensureInjected() {
        synchronized (this) {
            if (!injected) {
                inject();
                addUriMatches();
                injected = true;
            }
        }
    }

    protected final void setDatabaseHelper(SQLiteOpenHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public final CsTransaction getCurrentTransaction() {
        return transactions.get();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureInjected();
        // Joins the thread's current transaction if one exists, for example when called from
        // bulkInsert.
        final CsTransaction tx = beginTransaction(false);
        try {
            final Uri result = insertInternal(uri, values);
            if (result != null) {
                // Only a non-null result marks a change, so an insert that returns null does not
                // by itself trigger onTransactionEnd.
                tx.markChanged();
            }
            tx.markSuccessful(false);
            return result;
        } finally {
            // Ends the transaction only if it is not a batch; inside bulkInsert it leaves the
            // batch open.
            endTransaction(false);
        }
    }

    protected abstract Uri insertInternal(Uri uri, ContentValues values);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureInjected();
        final CsTransaction tx = beginTransaction(false);
        try {
            final int count = deleteInternal(uri, selection, selectionArgs);
            if (count > 0) {
                tx.markChanged();
            }
            tx.markSuccessful(false);
            return count;
        } finally {
            endTransaction(false);
        }
    }

    protected abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureInjected();
        final CsTransaction tx = beginTransaction(false);
        try {
            final int count = updateInternal(uri, values, selection, selectionArgs);
            if (count > 0) {
                tx.markChanged();
            }
            tx.markSuccessful(false);
            return count;
        } finally {
            endTransaction(false);
        }
    }

    protected abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        ensureInjected();
        final CsTransaction tx = beginTransaction(true);
        // Returned as is, even when some inserts return null; three values always report 3.
        int bulkInsertCount = values.length;
        try {
            for (ContentValues contentValues : values) {
                // Each insert joins this batch transaction, so onTransactionEnd runs at most once
                // for the whole call.
                insert(uri, contentValues);
            }
            tx.markSuccessful(true);
            return bulkInsertCount;
        } finally {
            endTransaction(true);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ensureInjected();
        final CsTransaction tx = beginTransaction(true);
        try {
            // An empty list is not synchronous and yields an empty result array.
            final ContentProviderOperation firstElement = operations.isEmpty() ? null : operations.get(0);
            final boolean synchronous = firstElement != null && 6000 == mUriMatcher
                    .match(firstElement.getUri());
            // The marker operation is removed from the caller's own list, so it is not applied and
            // gets no result slot.
            if (synchronous) {
                // Remove the first operation which signals synchronous mode
                operations.remove(0);
            }
            // Taken after the removal, so results line up one to one with the remaining
            // operations.
            int count = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[count];
            if (synchronous) {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                db.execSQL("PRAGMA synchronous=OFF");
            }
            for (int i = 0; i < count; i++) {
                // Passing results and the index lets an operation refer back to results of earlier
                // ones.
                results[i] = operations.get(i).apply(this, results, i);
            }
            if (synchronous) {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                db.execSQL("PRAGMA synchronous=ON");
            }
            tx.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    protected abstract void onTransactionEnd();

    /**
     * An existing transaction is reused unchanged, so isBulk only matters for the first call on a
     * thread. The database transaction is begun only when transactionDatabaseHelper is set.
     */
    private CsTransaction beginTransaction(boolean isBulk) {
        CsTransaction tx = transactions.get();
        if (tx == null) {
            tx = new CsTransaction(isBulk);
            if (transactionDatabaseHelper != null) {
                tx.begin(transactionDatabaseHelper.getWritableDatabase(), transactionName, transactionListener);
            }
            transactions.set(tx);
        }
        return tx;
    }

    private void endTransaction(boolean isBulk) {
        CsTransaction tx = transactions.get();
        if (tx != null) {
            // A single-row transaction always ends here; a batch one ends only on the bulk call.
            // E.g. bulkInsert then insert then endTransaction(false): isBatch true, isBulk false,
            // so the batch stays open.
            boolean isOuter = !tx.isBatch() || isBulk;
            if (isOuter) {
                try {
                    boolean changed = tx.hasChanges();
                    if (changed) {
                        // Called before tx.end, and only if some operation marked a change.
                        onTransactionEnd();
                    }
                    tx.end(isBulk);
                } finally {
                    // Cleared even if onTransactionEnd or end throws, so the next call on this
                    // thread starts a fresh transaction.
                    transactions.set(null);
                }
            }
        }
    }
}
