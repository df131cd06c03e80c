/*
 * Opens the local_file_cache SQLite database at schema version 6. On first use it creates the
 * cache table and its indexes, and imports hashes from an older upload database if that file
 * exists. onUpgrade does nothing, so a database created with an older version keeps the schema it
 * already has.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridato.syncdrive.android.model.R;

import java.io.File;

import javax.inject.Inject;

/* package */class LocalFileCacheDbHelper extends SQLiteOpenHelper {

    private final Context context;

    interface Tables {
        String CACHE = "cache";
    }

    interface Columns extends LocalFileCache.Columns {
        String SIZE = "size";
    }

    @Inject
    public LocalFileCacheDbHelper(final Context context) {
        super(context, "local_file_cache", null, 6);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // deleted entries are flagged in the deleted column instead of being removed
        database.execSQL("create table " + Tables.CACHE + "(" + Columns.KEY + " text, " + Columns.VALUE + " text, "
                + Columns.TIMESTAMP + " integer, " + Columns.TYPE
                + " text, " + Columns.SIZE + " integer default 0, " + Columns.HASH + " text, " + Columns.DELETED + " integer not null default 0, "
                + "primary key(" + Columns.TYPE + ", " + Columns.KEY + ", " + Columns.VALUE + "));");
        // The hash index serves the hash lookups in LocalFileCache.containsItem and
        // getUncachedItems.
        database.execSQL("create index size_path_index on cache(value, size);");
        database.execSQL("create index hash_index on cache(hash);");
        // import the hashes of a legacy upload database, if present, then remove it
        String databaseName = context.getResources().getString(R.string.l);
        File databasePath = context.getDatabasePath(databaseName);
        if (databasePath.exists()) {
            SQLiteDatabase uploadedDatabase = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, 0);
            // The same ContentValues is reused and only its hash is set, so each imported row has
            // null type, key and value. Such rows match hash lookups but never key lookups.
            ContentValues values = new ContentValues();
            Cursor cursor = uploadedDatabase.query("Uploaded", new String[] { "id", "hash" }, null, null, null, null, null);
            for (boolean hasentry = cursor != null && cursor.moveToFirst(); hasentry; hasentry = cursor.moveToNext()) {
                values.put(Columns.HASH, cursor.getString(1));
                database.insert(Tables.CACHE, null, values);
            }
            closeCursor(cursor);
            databasePath.delete();
            uploadedDatabase.close();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    }

    /**
     * Accepts null because query results are passed in without a prior null check.
     */
    static void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}
