/*
 * Creates, upgrades and empties the SQLite database vault.db, which holds a repository table and a
 * file table of synced item metadata. onCreate builds the schema at the current version in one go,
 * while onUpgrade reaches the same file columns by adding them step by step. The two must be kept
 * in step when a column is added. clearData wipes both tables inside one transaction and only logs
 * any failure.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * SQLite helper for the vault database.
 */
@Singleton
public class VaultDatabase extends SQLiteOpenHelper
{
	/**
     * Database version, must be incremented if an incompatible change is made.
     */
    static final int DATABASE_VERSION = 4;
    /** Names of indexed fields. */
    private static final String[] INDEXED_FIELDS = {"timelineDate", "favorite", "versionCreated",
            "mediaType", "name", "extension", "size"};
    /**
     * Filled once in the static block below, with one statement per indexed field; for example
     * "size" gives CREATE INDEX sizeIndex ON file(size);.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    static final String[] INDEX_STATEMENTS = new String[INDEXED_FIELDS.length];

    static {
        for (int i = 0, INDEXED_FIELDS_length = INDEXED_FIELDS.length; i < INDEXED_FIELDS_length; i++) {
            String fieldName = INDEXED_FIELDS[i];
            INDEX_STATEMENTS[i] = "CREATE INDEX " + fieldName + "Index ON file(" + fieldName + ");";
        }
    }

    private final Log log;

    @Inject
    public VaultDatabase(Context context, Log log) {
        // The null factory selects the default cursor factory, and the helper compares the stored
        // version with DATABASE_VERSION to decide whether onCreate or onUpgrade runs.
        super(context, "vault.db", null, DATABASE_VERSION);
        this.log = log;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE repository ("
                + "_id  INTEGER PRIMARY KEY,"
                + "name INTEGER,"
                + "version TEXT,"
                + "UNIQUE (name))");

        // The UNIQUE key spans repository, parentPath and name. Since parentPath may be NULL and
        // SQLite treats NULLs as distinct in unique constraints, two rows with a null parentPath
        // and the same name do not collide.
        db.execSQL("CREATE TABLE file ("
                + "_id  INTEGER PRIMARY KEY,"
                
                + "repository TEXT NOT NULL,"
                + "parentPath TEXT," 
                + "name TEXT NOT NULL," 
                + "extension TEXT," 
                + "file INTEGER NOT NULL,"
                + "contentToken TEXT," 
                + "checksum TEXT," 
                + "size INTEGER,"
                + "width INTEGER,"
                + "height INTEGER,"
                + "mimeType TEXT,"
                + "versionCreated INTEGER,"
                + "timelineDate INTEGER,"
                + "favorite INTEGER,"
                + "album TEXT," 
                + "artist TEXT,"
                + "title TEXT," 
                + "track INTEGER,"
                + "genre TEXT," 
                + "duration TEXT,"
                + "mediaType INTEGER,"
                + "contentPermissions INTEGER,"
                + "contentPermissionsDetail INTEGER,"
                + "databaseVersion INTEGER NOT NULL,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "imageInfo BLOB,"
                + "reverseGeo BLOB,"
                + "said TEXT,"
                + "orientation INTEGER,"

                + "UNIQUE (repository,parentPath,name))");
        // Only onCreate runs these, so an index added to INDEXED_FIELDS reaches new databases but
        // not ones upgraded in place.
        for (String indexStatement : INDEX_STATEMENTS) {
            db.execSQL(indexStatement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, @SuppressWarnings("UnusedParameters") int newVersion) {
        /*
         * Upgrades in place if possible.
         */
        if (oldVersion < 2) {
            // The checks are separate ifs, not else-if, so a version 1 database runs all three
            // steps in order and a version 3 one runs only the last. SQLite needs a default to add
            // a NOT NULL column, so existing rows get databaseVersion 1.
            db.execSQL("ALTER TABLE file ADD COLUMN databaseVersion INTEGER NOT NULL DEFAULT 1;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE file ADD COLUMN latitude REAL;");
            db.execSQL("ALTER TABLE file ADD COLUMN longitude REAL;");
            db.execSQL("ALTER TABLE file ADD COLUMN imageInfo BLOB;");
            db.execSQL("ALTER TABLE file ADD COLUMN reverseGeo BLOB;");
            db.execSQL("ALTER TABLE file ADD COLUMN said TEXT;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE file ADD COLUMN orientation INTEGER;");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade; write-ahead logging lets readers
        // proceed while a write is in progress.
        db.enableWriteAheadLogging();
    }

    public final void clearData() {
    	SQLiteDatabase db;
        try {
            log.verboseFormat("VaultDatabase","clear db started");
            db = getWritableDatabase();
            try {
                db.beginTransaction();
                // Rows in file are removed before repository, and both deletes commit together or
                // not at all, because endTransaction rolls back unless setTransactionSuccessful
                // was reached.
                db.execSQL("DELETE FROM file");
                db.execSQL("DELETE FROM repository");
                db.setTransactionSuccessful();
                log.verboseFormat("VaultDatabase","clear db succeed");
            } catch (Exception e) {
                log.verboseFormat("VaultDatabase", "clearData, 1,  exc: %s ", e);
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
        	// The outer catch covers failure to open the database; like the inner one it only
        	// logs, so callers get no signal that clearing failed.
        	log.verboseFormat("VaultDatabase", "clearData, 2, exc: %s", e);
        }
    }
}
