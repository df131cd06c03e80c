/*
 * Exposes three SQLite tables (dataclasses, per-dataclass settings and per-dataclass statistics)
 * as a content provider, routing each call by URI pattern to a table and, for single-row URIs, to
 * one row. Every public entry point first runs a lazy, synchronized setup that injects
 * dependencies, registers the URI patterns and builds the shared database helper, since onCreate
 * does nothing. Writes go through the singleton helper's writable database and end with a change
 * notification, which reaches cursors from query because each is registered on its query URI.
 * Updates also adjust values by caller identity: other callers cannot change dataclass_name and
 * always mark settings dirty, and statistics rows always get a fresh timestamp.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.minonia.android.di.InjectedContentProvider;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * Provider that stores dataclass information: the dataclasses, their settings and their statistics.
 */

public class CHDataclassesProvider extends InjectedContentProvider implements Params {

    /**
     * Static and shared by every instance; it stays empty until initUriMatcher registers the
     * patterns, which each operation ensures by calling initIfNecessary before matching.
     */
    private final static UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each collection code is followed by its single-row code; dataclasses rows are addressed by
     * name, settings and stats rows by numeric _id.
     */
    private final static int DATACLASSES = 1;
    private final static int DATACLASSES_NAME = 2;
    private final static int DATACLASS_SETTINGS = 3;
    private final static int DATACLASS_SETTINGS_ID = 4;
    private final static int DATACLASS_STATS = 5;
    private final static int DATACLASS_STATS_ID = 6;
    private static final String LOG_TAG = CHDataclassesProvider.class.getSimpleName();
    /**
     * Guarded by the synchronized initIfNecessary and set even when building the helper fails, so
     * setup runs at most once per instance.
     */
    private boolean mInitialized;

    /**
     * Both injected fields stay null until inject() runs inside initIfNecessary, so nothing may
     * use them before that call.
     */
    @Inject
    Log log;

    @Inject
    ISyncManager syncManager;

    /**
     * '*' matches any single path segment and carries the dataclass name, while '#' matches digits
     * only, so settings or stats URIs with a non-numeric id fall to NO_MATCH and are rejected.
     */
    private void initUriMatcher(String authority) {
        URIMATCHER.addURI(authority, "dataclasses", DATACLASSES);
        URIMATCHER.addURI(authority, "dataclasses/*", DATACLASSES_NAME);
        URIMATCHER.addURI(authority, "settings", DATACLASS_SETTINGS);
        URIMATCHER.addURI(authority, "settings/#", DATACLASS_SETTINGS_ID);
        URIMATCHER.addURI(authority, "stats", DATACLASS_STATS);
        URIMATCHER.addURI(authority, "stats/#", DATACLASS_STATS_ID);
    }

    @Override
    public boolean onCreate() {
        // Deliberately does no work; injection, URI registration and the database helper are all
        // set up on the first real call through initIfNecessary.
        return true;
    }

    /**
     * inject() must run first because the helper setup logs through the injected Log. A
     * RuntimeException while building the helper is only logged and the flag is still set; later
     * calls reach the helper through getDatabaseHelper and try to build it again.
     */
    private synchronized void initIfNecessary() {
        if (!mInitialized) {
            inject();
            String dataclassesProviderAuthority = "com.torsavio.android.sync.provider.chdataclasses";
            initUriMatcher(dataclassesProviderAuthority);
            try {
                initializeDataclassesDatabaseHelper();
            } catch (RuntimeException e) {
                log.verboseFormat(LOG_TAG, "Cannot initializeDataclassesDatabaseHelper");
            }
            mInitialized = true;
        }
    }

    private void initializeDataclassesDatabaseHelper() {
        log.verboseFormat(LOG_TAG, "initializingDataclassesDatabaseHelper");
        // The returned helper is discarded; the call only forces the process-wide singleton to be
        // built early.
        getDatabaseHelper(getContext());
    }

    /**
     * Every operation reaches the database through this method, so a subclass can override it to
     * supply a different helper.
     */
    protected DataclassesDatabaseHelper getDatabaseHelper(Context context) {
        return DataclassesDatabaseHelper.getInstance(context, log);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        initIfNecessary();
        // Delete and insert check the cloud permission before opening the database for writing.
        Permissions.checkPermission(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION");
        SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
        int match = URIMATCHER.match(uri);
        int ret = 0;
        switch (match) {
            case DATACLASSES:
                ret = db.delete("dataclasses", where, whereArgs);
                break;
            case DATACLASSES_NAME:
                // Segment 0 is the table word and segment 1 the name. The caller's where clause is
                // narrowed rather than replaced: name contacts with where account_name=? becomes
                // name='contacts' AND(account_name=?), and whereArgs still bind to the caller's
                // placeholders.
                String name = uri.getPathSegments().get(1);
                where = "name" + "=" + DatabaseUtils.sqlEscapeString(name)
                        + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.delete("dataclasses", where, whereArgs);
                break;
            case DATACLASS_SETTINGS:
                ret = db.delete("dataclass_settings", where, whereArgs);
                break;
            case DATACLASS_SETTINGS_ID:
                // Same composition keyed on the numeric _id, which the '#' pattern guarantees is
                // digits: settings/7 with a null where gives _id=7.
                String id = uri.getPathSegments().get(1);
                where = "_id" + "=" + id + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.delete("dataclass_settings", where, whereArgs);
                break;
            case DATACLASS_STATS:
                ret = db.delete("dataclass_stats", where, whereArgs);
                break;
            case DATACLASS_STATS_ID:
                id = uri.getPathSegments().get(1);
                where = "_id" + "=" + id + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.delete("dataclass_stats", where, whereArgs);
                break;
            // Unmatched URIs, including ones with extra path segments, throw before any
            // notification is sent.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent even when ret is 0, so observers of this URI hear about every delete whose URI
        // matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        initIfNecessary();
        String ret;
        int match = URIMATCHER.match(uri);
        switch (match) {
            case DATACLASSES:
                ret = "vnd.torsavio.cursor.dir/dataclasses";
                break;
            case DATACLASSES_NAME:
                ret = "vnd.torsavio.cursor.item/dataclasses";
                break;
            case DATACLASS_SETTINGS:
                ret = "vnd.torsavio.cursor.dir/dataclass_settings";
                break;
            case DATACLASS_SETTINGS_ID:
                ret = "vnd.torsavio.cursor.item/dataclass_settings";
                break;
            case DATACLASS_STATS:
                ret = "vnd.torsavio.cursor.dir/dataclass_stats";
                break;
            case DATACLASS_STATS_ID:
                ret = "vnd.torsavio.cursor.item/dataclass_stats";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        initIfNecessary();
        Permissions.checkPermission(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION");
        SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
        int match = URIMATCHER.match(uri);
        // Only the three collection URIs accept inserts; the name and id URIs fall to default and
        // throw.
        switch (match) {
            case DATACLASSES: {
                long rowId = db.insert("dataclasses", "", initialValues);
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert sends no
                // notification and the method returns null. On success the new row's URI is the
                // contract's CONTENT_URI plus the row id, and the notification goes to that new
                // URI rather than the one passed in.
                if (0 < rowId) {
                    Uri ret = ContentUris.withAppendedId(Dataclasses.Dataclass.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ret, null);
                    return ret;
                }
                break;
            }
            case DATACLASS_SETTINGS: {
                long rowId = db.insert("dataclass_settings", "", initialValues);
                if (0 < rowId) {
                    Uri ret = ContentUris.withAppendedId(Dataclasses.DataclassSettings.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ret, null);
                    return ret;
                }
                break;
            }
            case DATACLASS_STATS: {
                long rowId = db.insert("dataclass_stats", "", initialValues);
                if (0 < rowId) {
                    Uri ret = ContentUris.withAppendedId(Dataclasses.DataclassStatistics.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ret, null);
                    return ret;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        initIfNecessary();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSort;
        SQLiteDatabase db = getDatabaseHelper(getContext()).getReadableDatabase();
        int match = URIMATCHER.match(uri);
        switch (match) {
            case DATACLASSES:
                qb.setTables("dataclasses");
                defaultSort = "_id";
                // A null projection selects the contract's default column list for the table.
                if (null == projection) {
                    projection = Dataclasses.Dataclass.PROJECTION;
                }
                break;
            case DATACLASSES_NAME:
                qb.setTables("dataclasses");
                // appendWhere fills the builder's own WHERE part, which SQLiteQueryBuilder
                // combines with the caller's selection using AND; appendWhereEscapeString quotes
                // and escapes the name.
                qb.appendWhere("name" + "=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                defaultSort = "_id";
                if (null == projection) {
                    projection = Dataclasses.Dataclass.PROJECTION;
                }
                break;
            case DATACLASS_SETTINGS:
                qb.setTables("dataclass_settings");
                defaultSort = "_id";
                if (null == projection) {
                    projection = Dataclasses.DataclassSettings.PROJECTION;
                }
                break;
            case DATACLASS_SETTINGS_ID:
                qb.setTables("dataclass_settings");
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                defaultSort = "_id";
                if (null == projection) {
                    projection = Dataclasses.DataclassSettings.PROJECTION;
                }
                break;
            case DATACLASS_STATS:
                qb.setTables("dataclass_stats");
                defaultSort = "_id";
                if (null == projection) {
                    projection = Dataclasses.DataclassStatistics.PROJECTION;
                }
                // Only the stats collection URI honours refresh_data; Boolean.parseBoolean treats
                // anything other than "true", ignoring case, as false. When set, a statistics
                // update event goes to the sync manager before the rows are read.
                boolean refreshData = Boolean.parseBoolean(uri.getQueryParameter("refresh_data"));
                if (refreshData) {
                    HashMap<String, Object> extraEventParams = new HashMap<>();
                    // The single selection argument is forwarded as accountName; with no arguments
                    // or several, the event carries an empty map.
                    if (selectionArgs != null && 1 == selectionArgs.length) {
                        extraEventParams.put("accountName", selectionArgs[0]);
                    }
                    syncManager.processEvent("sp/action/updateItemsCountDataclassStatistics", extraEventParams);
                }
                break;
            case DATACLASS_STATS_ID:
                qb.setTables("dataclass_stats");
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                defaultSort = "_id";
                if (null == projection) {
                    projection = Dataclasses.DataclassStatistics.PROJECTION;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        // An empty sort string is treated like null, so both fall back to ordering by _id.
        if (sortOrder != null && !sortOrder.isEmpty()) {
            orderBy = sortOrder;
        } else {
            orderBy = defaultSort;
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registering the query URI lets the notifications sent by insert, update and delete reach
        // this cursor's observers.
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        initIfNecessary();
        SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
        int ret;

        // If the call is from an unsigned (or not the self) application, then the dataclass_name field must be removed from values
        ContentValues contentValues = Permissions.checkSignedAndSelfCall(getContext(),
                "com.brinotix.mediamanager.CLOUD_PERMISSION") ? values : ContentProviderUtils.excludeCertainContentValue(values,
                "dataclass_name");
        String id;
        int match = URIMATCHER.match(uri);
        switch (match) {
            case DATACLASSES:
                ret = db.update("dataclasses", contentValues, where, whereArgs);
                break;
            case DATACLASSES_NAME:
                String name = uri.getPathSegments().get(1);
                where = "name" + "=" + DatabaseUtils.sqlEscapeString(name)
                        + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.update("dataclasses", contentValues, where, whereArgs);
                break;
            case DATACLASS_SETTINGS:
                // Net effect: other callers always store dirty as 1, while a signed self call may
                // set dirty itself, for example to 0, and defaults to 1 when it leaves the column
                // out.
                if (!Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")) {
                    contentValues.put("dirty", 1);
                } else if (!contentValues.containsKey("dirty")) {
                    contentValues.put("dirty", 1);
                }
                ret = db.update("dataclass_settings", contentValues, where, whereArgs);
                break;
            case DATACLASS_SETTINGS_ID:
                if (!Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")) {
                    contentValues.put("dirty", 1);
                } else if (!contentValues.containsKey("dirty")) {
                    contentValues.put("dirty", 1);
                }
                id = uri.getPathSegments().get(1);
                where = "_id" + "=" + id + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.update("dataclass_settings", contentValues, where, whereArgs);
                break;
            case DATACLASS_STATS:
                // Statistics updates always stamp last_update_time with the current wall-clock
                // milliseconds, overriding any value the caller supplied.
                contentValues = updateLastUpdateTime(contentValues);
                ret = db.update("dataclass_stats", contentValues, where, whereArgs);
                break;
            case DATACLASS_STATS_ID:
                contentValues = updateLastUpdateTime(contentValues);
                id = uri.getPathSegments().get(1);
                where = "_id" + "=" + id + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : "");
                ret = db.update("dataclass_stats", contentValues, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies on the URI as given, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    // Always update the time this record was modified: the content values will store the time the update of the
    // record was actually performed
    private ContentValues updateLastUpdateTime(ContentValues cv) {
        // Mutates and returns the same object; when values were passed through unchanged, the
        // caller's ContentValues also gains the column.
        cv.put("last_update_time", System.currentTimeMillis());
        return cv;
    }
}
