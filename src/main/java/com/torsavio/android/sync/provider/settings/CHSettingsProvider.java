/*
 * A content provider serving one SQLite "settings" table through two URI shapes: the whole table,
 * and a single row picked by its numeric _id. Every entry point first calls initIfNecessary, which
 * registers those URIs on the static matcher and fetches the shared database helper; the writable
 * database is then opened on demand and cached. delete and insert only act when
 * Permissions.checkSignedAndSelfCall accepts the caller, and query makes no such check. update
 * serves both kinds of caller, but for callers the check rejects it strips the name column and
 * forces dirty to 1. Writes notify observers of the request URI, and query cursors watch that same
 * URI.
 */
package com.torsavio.android.sync.provider.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;

public class CHSettingsProvider extends ContentProvider {

    private static final String LOG_TAG = CHSettingsProvider.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of this provider; it also serves as the lock in
     * initIfNecessary.
     */
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;
    /**
     * Set to true even when creating the helper throws, so initialization is attempted at most
     * once per instance.
     */
    private boolean mInitialized;

    private SettingsDatabaseHelper fDbHelper;
    /**
     * Cached writable handle, reused by every operation until it is found null or closed.
     */
    private SQLiteDatabase readWriteDB;
    Log log;

    /**
     * "#" matches one numeric segment, so .../settings/7 maps to SETTINGS_ID and path segment 1 is
     * "7"; .../settings alone maps to SETTINGS.
     */
    private void initUriMatcher(String authority) {
        URIMATCHER.addURI(authority, "settings", SETTINGS);
        URIMATCHER.addURI(authority, "settings/#", SETTINGS_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        initIfNecessary();
        int count = 0;

        // When the check fails nothing is deleted and the method returns 0.
        if(Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")){
            SQLiteDatabase db = getReadWriteDatabase();

            switch (URIMATCHER.match(uri)) {
                case SETTINGS:
                    count = db.delete("settings", selection, selectionArgs);
                    break;

                case SETTINGS_ID:
                    // The id from the path is ANDed with any caller selection. For example,
                    // .../settings/7 with selection "type=?" gives "_id=7 AND(type=?)", and
                    // selectionArgs still fill the placeholders.
                    String finalWhere = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                            + (!LangUtils.isNullOrEmpty(selection) ? " AND(" + selection + ")"
                                    : "");
                    count = db.delete("settings", finalWhere, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // re-insert the default settings when the whole table was deleted
            if ((URIMATCHER.match(uri) == SETTINGS) && LangUtils.isNullOrEmpty(selection)) {
                fDbHelper.insertDefaultSettings(db);
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // This runs whether or not the permission check passed, so on the permitted path observers
        // are notified twice.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        initIfNecessary();
        String type;

        // Returns a directory type for the table URI and an item type for the single-row URI; any
        // other URI throws.
        switch (URIMATCHER.match(uri)) {
            case SETTINGS:
                type = "vnd.torsavio.cursor.dir/settings";
                break;

            case SETTINGS_ID:
                type = "vnd.torsavio.cursor.item/settings";
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);

        }
        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        initIfNecessary();

        if(Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")){
            SQLiteDatabase db = getReadWriteDatabase();

            switch (URIMATCHER.match(url)) {
                case SETTINGS:
                    String nullColumnHack = "";
                    Uri uri;

                    // db.insert returns the new row id, or -1 on failure. Because name is UNIQUE
                    // ON CONFLICT REPLACE, inserting an existing name replaces that row, and the
                    // replacement receives a new _id.
                    long newID = db.insert("settings", nullColumnHack,
                            initialValues);

                    // A failed insert falls through to break and returns null, as does a caller
                    // the permission check rejects.
                    if (0 < newID) {
                        // The returned URI is built from Settings.SettingsTable.CONTENT_URI, not
                        // from the URI the caller passed.
                        uri = ContentUris.withAppendedId(Settings.SettingsTable.CONTENT_URI,
                                newID);
                        getContext().getContentResolver().notifyChange(uri, null);
                        return uri;
                    }
                    break;

                // Inserting at a single-row URI is rejected, the same as for an unknown URI.
                case SETTINGS_ID:
                    // fall through
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + url);
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // No work happens here; setup is deferred to the first operation through initIfNecessary.
        return true;
    }

    private void initIfNecessary() {
        synchronized (URIMATCHER) {
            if (!mInitialized) {
                initUriMatcher("com.torsavio.android.sync.provider.chsettings");

                // A failure to obtain the helper is only logged. fDbHelper is then left unset, but
                // the flag below is still set.
                try {
                    initializeSettingsDatabaseHelper();
                } catch (RuntimeException e) {
                    Log.d(LOG_TAG, "Cannot initializeSettingsDatabaseHelper");
                }
                mInitialized = true;
            }
        }
    }

    private boolean initializeSettingsDatabaseHelper() {

        Log.d(LOG_TAG,"initializeSettingsDatabaseHelper");
        fDbHelper = getDatabaseHelper(getContext());

        return true;
    }

    /**
     * Overridable; both initialization and getReadWriteDatabase obtain the helper through this
     * method, and the default returns the process-wide singleton.
     */
    protected SettingsDatabaseHelper getDatabaseHelper(Context context) {
        return SettingsDatabaseHelper.getInstance(context, log);
    }


    private SQLiteDatabase getReadWriteDatabase() {
        // Reopens the database when it has never been opened or has since been closed.
        if (readWriteDB == null || !readWriteDB.isOpen())
            readWriteDB = getDatabaseHelper(getContext())
                    .getWritableDatabase();
        return readWriteDB;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
            String sortOrderIn) {
        initIfNecessary();
        String[] projection = projectionIn;

        String orderBy;

        // A null projection means the fixed column list from Settings.SettingsTable.
        if (projectionIn == null) {
            projection = Settings.SettingsTable.PROJECTION;
        }

        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = getReadWriteDatabase();
        switch (URIMATCHER.match(url)) {
            case SETTINGS:
                qBuilder.setTables("settings");
                // An empty or null sort order falls back to ordering by name.
                if (sortOrderIn == null || sortOrderIn.isEmpty())
                {
                    orderBy = "name";
                } else {
                    orderBy = sortOrderIn;
                }
                break;

            case SETTINGS_ID:
                qBuilder.setTables("settings");
                // appendWhere restricts to the id in the path; the builder ANDs this with the
                // caller's selection when it runs the query.
                qBuilder.appendWhere(BaseColumns._ID + "=" + url.getPathSegments().get(1));
                if (sortOrderIn == null || sortOrderIn.isEmpty())
                {
                    orderBy = "name";
                } else {
                    orderBy = sortOrderIn;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        Cursor c = qBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        if (c != null) {
            // Tell the cursor what URI to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), url);
        }
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        initIfNecessary();

        // Null input returns 0 and sends no change notification.
        if (uri == null || values == null) {
            return count;
        }

        try {
            SQLiteDatabase db = getReadWriteDatabase();

            // Permitted callers keep any dirty value they supply. For other callers, name is
            // removed and dirty is forced to 1: {name:"x", value:"y"} becomes {value:"y",
            // dirty:"1"}.
            if(Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")){
                if (!values.containsKey("dirty")) {
                    values.put("dirty", "1");
                }
            }
            else{
                // callers without the permission may not change the setting name
                values = ContentProviderUtils.excludeCertainContentValue(values, "name");
                values.put("dirty", "1");
            }

            // if there is content to be updated
            if (values.size() != 0) {
                switch (URIMATCHER.match(uri)) {
                    case SETTINGS:
                        // This repeats the adjustment made above. Because dirty is already present
                        // and name already removed, the second pass leaves the values unchanged.
                        if(!Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")){
                            // callers without the permission may not change the setting name
                            values = ContentProviderUtils.excludeCertainContentValue(values, "name");
                            values.put("dirty", "1");
                        }
                        else if (!values.containsKey("dirty")) {
                            values.put("dirty", "1");
                        }
                       
                        if(values.size() != 0){
                            // With the table URI, the caller's selection alone decides which rows
                            // change; a null selection updates every row.
                            count = db.update("settings", values, selection,
                                    selectionArgs);
                            break;
                        }
                        return count;

                    case SETTINGS_ID:
                        if(!Permissions.checkSignedAndSelfCall(getContext(), "com.brinotix.mediamanager.CLOUD_PERMISSION")){
                            // callers without the permission may not change the setting name
                            values = ContentProviderUtils.excludeCertainContentValue(values, "name");
                            values.put("dirty", "1");
                        }
                        else if (!values.containsKey("dirty")) {
                            values.put("dirty", "1");
                        }
                        if(values.size() != 0){
                            // Combines the path id with the caller selection in the same way as
                            // delete, for example "_id=7 AND(name=?)".
                            String finalWhere = BaseColumns._ID + "="
                                    + uri.getPathSegments().get(1)
                                    + (!LangUtils.isNullOrEmpty(selection) ? " AND(" + selection + ")"
                                            : "");

                            count = db.update("settings", values,
                                    finalWhere, selectionArgs);
                            break;
                        }
                        return count;

                    default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }

            } else {
                return count;
            }

        } catch (RuntimeException e) {
            // Any runtime failure from the database is logged and reported as 0 rows, and the
            // notification below is still sent.
            Log.d(LOG_TAG, "Exception while writing into settings.db...");
            count = 0;
        }

        // Sent after a completed update or a caught failure, but not on the early returns above.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
