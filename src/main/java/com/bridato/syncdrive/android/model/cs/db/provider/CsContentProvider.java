/*
 * Serves a set of SQLite tables through Android's ContentProvider interface, routing each URI to a
 * table by the integer code registered in addUriMatches. Codes follow a pattern: a multiple of
 * 1000 selects a whole table, and the same value plus 1 selects one row by the numeric last path
 * segment. Only shares has per-row handling in query and delete; the other "/#" codes are
 * registered but fall to each switch's default. Deletes notify observers of the changed URI right
 * away when no transaction is active, onTransactionEnd notifies the root authority URI, and query
 * cursors watch their own request URI.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.cs.db.helper.CsDatabaseHelper;
import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;

/**
 * Content provider for the "com.minonia.cscontentprovider" authority. Each matched URI maps to
 * one SQLite table from csDatabaseHelper. Two paths differ from their table names:
 * "resourceSummaryGroups" uses table "resourceSummaryGroup", and "recipients" uses
 * "recipientFields".
 */
@SuppressLint("Registered")
public class CsContentProvider extends AbstractCsContentProvider {

    @Inject
    CsDbSchema mCsDbSchema;

    /**
     * Supplies both the readable and the writable database for every operation here, and is also
     * handed to the base class in inject(), so both sides work on the same helper.
     */
    @Inject
    CsDatabaseHelper csDatabaseHelper;

    @Override
    public void onBegin() {

    }

    /**
     * Commit needs no work of its own here; transaction-wide change notification goes out from
     * onTransactionEnd instead.
     */
    @Override
    public void onCommit() {

    }

    @Override
    public void inject() {
        super.inject();
        // Runs after super.inject(), so the base class receives whatever csDatabaseHelper holds
        // once the base injection step has finished.
        setDatabaseHelper(csDatabaseHelper);
    }

    @Override
    protected final void addUriMatches() {
        // The base registrations are kept first. UriMatcher's "#" matches only a numeric segment,
        // so "shares/42" yields 1001 while "shares/abc" matches nothing.
        super.addUriMatches();
        mUriMatcher.addURI("com.minonia.cscontentprovider", "shares", 1000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "shares/#", 1001);

        mUriMatcher.addURI("com.minonia.cscontentprovider", "members", 2000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "members/#", 2001);

        mUriMatcher.addURI("com.minonia.cscontentprovider", "resources", 3000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "resources/#", 3001);

        mUriMatcher.addURI("com.minonia.cscontentprovider", "owners", 4000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "owners/#", 4001);

        // links has no "/#" item path, so a URI such as "links/5" gives no match.
        mUriMatcher.addURI("com.minonia.cscontentprovider", "links", 5000);

        mUriMatcher.addURI("com.minonia.cscontentprovider", "resourceSummaryGroups",
                6000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "recipients",
                7000);
        mUriMatcher.addURI("com.minonia.cscontentprovider", "recipients/#",
                7001);
    }

    /**
     * Inserts into the table for a list URI and returns the new row's URI (the list URI with the
     * row id appended), or null when nothing was stored. Unmatched URIs are skipped without an
     * error.
     */
    @Override
    protected final Uri insertInternal(Uri uri, ContentValues initialValues) {
        // rowId starts at -1, so several cases reach the return at the end as null: an unmatched
        // code, a null database, null or empty values, or a failed insert (SQLiteDatabase.insert
        // returns -1).
        String tableName = null;
        long rowId = -1;
        switch (mUriMatcher.match(uri)) {
            case 1000: {
                SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    // Empty values are never passed to insert, which is called with a null
                    // nullColumnHack; rowId stays -1 and the caller gets null.
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert("shares", null, initialValues);
                    }
                }
                break;
            }
            case 3000: {
                SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "resources";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
            }
            case 2000: {
                SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "members";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
            }
            case 4000:
                // This case has no braces, so db is declared in the switch block's scope; cases
                // 5000 to 7000 reuse that variable and assign it before use. Adding braces here
                // would leave those cases without a declaration.
                SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "owners";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
            case 5000:
                db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "links";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
            case 6000:
                db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "resourceSummaryGroup";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
            case 7000:
                db = csDatabaseHelper.getWritableDatabase();
                if (db != null) {
                    if (tableName == null) {
                        tableName = "recipientFields";
                    }
                    if (initialValues != null && initialValues.size() > 0) {
                        rowId = db.insert(tableName, null, initialValues);
                    }
                }
                break;
        }
        // For example, a shares insert that SQLite gives row id 17 returns the list URI with "/17"
        // appended, which matches code 1001.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    protected final int deleteInternal(Uri uri, String selection,
                                 String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int rowsAffected = 0;

        // The database is fetched before the URI is checked, so with a null database even an
        // unsupported URI returns 0 instead of throwing.
        SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
        if (db != null) {
            String tableName = null;
            // List URIs use the caller's selection unchanged; only the shares item case rewrites
            // it.
            String where = selection;
            switch (match) {
                case 1000: {
                    if (tableName == null) {
                        tableName = "shares";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                }
                case 1001: {
                    if (tableName == null) {
                        tableName = "shares";
                        where = "share_uid = " + uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(selection)) {
                            where += " AND (" + selection + ")";
                        }
                    }
                    rowsAffected = db.delete(tableName, where,
                            selectionArgs);
                    break;
                }
                case 3000: {
                    if (tableName == null) {
                        tableName = "resources";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                }
                case 2000: {
                    if (tableName == null) {
                        tableName = "members";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                }
                case 4000:
                    if (tableName == null) {
                        tableName = "owners";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                case 5000:
                    if (tableName == null) {
                        tableName = "links";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                case 6000:
                    if (tableName == null) {
                        tableName = "resourceSummaryGroup";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                case 7000:
                    if (tableName == null) {
                        tableName = "recipientFields";
                    }
                    rowsAffected = db.delete(tableName, selection,
                            selectionArgs);
                    break;
                // Besides unknown URIs, the registered item codes 2001, 3001, 4001 and 7001 also
                // land here and throw.
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

            // Notification is skipped when nothing was deleted. Inside an active transaction the
            // per-URI notification is also left out, and onTransactionEnd covers the change later
            // with one notification on the root URI.
            if (rowsAffected > 0) {
                if (getCurrentTransaction().isActive()) {
                    // nothing to do
                } else {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return rowsAffected;
    }

    @Override
    protected final void onTransactionEnd() {
        // Sends one notification on the root authority URI at each transaction end, whether or not
        // any rows changed.
        getContext().getContentResolver().notifyChange(UriUtils.parseUri("content://com.minonia.cscontentprovider"), null);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor csCursor = null;
        // Unlike the *Internal methods, query is a public override, so it runs the injection check
        // itself before csDatabaseHelper is read.
        ensureInjected();
        int match = mUriMatcher.match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = csDatabaseHelper.getReadableDatabase();
        if (db != null) {
            String tableName = null;
            switch (match) {
                case 1000: {
                    tableName = "shares";
                    qb.setTables(tableName);
                    String orderBy = sortOrder;
                    if (TextUtils.isEmpty(sortOrder)) {
                        // Only the shares list gets a default order, most recently modified first.
                        // Every other case passes sortOrder through, and null leaves the row order
                        // to SQLite.
                        orderBy = "last_modified_date DESC";
                    }
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
                    break;
                }
                case 1001: {
                    tableName = "shares";
                    qb.setTables(tableName);
                    // SQLiteQueryBuilder ANDs this clause with the caller's selection. "shares/42"
                    // with selection "x = ?" gives WHERE (share_uid = 42) AND (x = ?). The default
                    // shares sort order is not applied to this item case.
                    qb.appendWhere("share_uid = " + uri.getLastPathSegment());
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 2000: {
                    tableName = "members";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 3000: {
                    tableName = "resources";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 4000:
                    tableName = "owners";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 5000:
                    tableName = "links";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 6000:
                    tableName = "resourceSummaryGroup";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 7000:
                    tableName = "recipientFields";
                    qb.setTables(tableName);
                    csCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

            if (csCursor != null) {
                // The cursor is registered on the exact request URI, so a delete on that same URI
                // outside a transaction, or a notification on the root URI, can make it reload.
                csCursor.setNotificationUri(getContext().getContentResolver(), uri);
            }

        }
        return csCursor;
    }

    /**
     * Only whole-table URIs are supported, and the caller's selection picks the rows; with a null
     * selection every row in the table is updated.
     */
    @Override
    protected final int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int rowsAffected = 0;
        SQLiteDatabase db = csDatabaseHelper.getWritableDatabase();
        if (db != null) {
            String tableName = null;
            switch (match) {
                case 1000:
                    tableName = "shares";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 2000:
                    tableName = "members";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 3000:
                    tableName = "resources";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 4000:
                    tableName = "owners";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 5000:
                    tableName = "links";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 6000:
                    tableName = "resourceSummaryGroup";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                case 7000:
                    tableName = "recipientFields";
                    rowsAffected = db.update(tableName, values, selection, selectionArgs);
                    break;
                default:
                    // Unlike query and delete, an unsupported URI here, including any "/#" item
                    // URI, is only logged and returns 0 without throwing.
                    mLog.error("CsContentProvider", "updateInTransaction, not supported uri: %s and match: %d", uri,
                            match);
                    break;
            }
        }
        return rowsAffected;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI, including the matched ones.
        return null;
    }

    @Override
    public void onRollback() {

    }
}
