/*
 * Keeps a SQLite database of media entities (items, groups, share participants, share events and
 * notifications), creating and upgrading its schema and turning MediaQuery objects into SQL.
 * DatabaseSchema supplies table definitions, relations and migration statements, and SqlMapper
 * converts between entity values and columns. Reads go through readEntity: it reuses an instance
 * already held in the LRU cache or a weak storage array, or else builds one by reflection and
 * caches it. Writes update those caches so later reads see the same instance. getDatabase must
 * have set writableDatabase before any other instance method runs, because they use that field
 * without a null check.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.LruCache;

import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.ItemNotification;
import com.altarel.IMP.medialibrary.LibraryNotification;
import com.altarel.IMP.medialibrary.MediaChangeNotification;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareGroupFromEvent;
import com.altarel.IMP.medialibrary.ShareGroupToEvent;
import com.altarel.IMP.medialibrary.ShareItemFromEvent;
import com.altarel.IMP.medialibrary.ShareItemToEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * !!!Warning!!! For schema changes to work correctly
 * you need to update the version number and then write
 * a migration step that will take place on the update cycle.
 *
 */
public final class MediaLibraryHelper extends SQLiteOpenHelper {

    /**
     * Log tag for every TagLogger call here; onUpgrade raises its level to 3 for the length of
     * each migration step and then restores it.
     */
    static final String LTAG = "RP-MediaLibrary";

    /**
     * Passed to SQLiteOpenHelper. A stored version below this runs onUpgrade from the stored
     * version, and a stored version above it runs onDowngrade, which throws.
     */
    static final int SCHEMA_VERSION = 14;
    /**
     * Tri-state cache for the multi-row insert probe: null means not yet probed. Because the field
     * is static, checkSqliteVersion runs at most once per process, as long as the result is not
     * cleared.
     */
    private static Boolean USE_MULTIPLE_ROWS_INSERT = null;

    /**
     * Read in the constructor to decide whether MediaItems get an LRU cache. Because it is static,
     * disableLruCache turning it off also affects helpers constructed afterwards.
     */
    public static boolean USE_LRU_CACHE = true; // enabled by default

    /**
     * Set only by getDatabase and never reset to null, so after close it still refers to the
     * closed handle.
     */
    private SQLiteDatabase writableDatabase;
    /**
     * Maps a class name to the (Map, boolean) constructor that findConstructor found for it, so
     * reflection runs once per concrete entity class.
     */
    private HashMap<String, Constructor<?>> constructorCache = new HashMap<String, Constructor<?>>();

    /**
     * Counts only beginNestedTransaction calls minus endNestedTransaction calls; close waits while
     * it is positive. The private begin/end pairs inside the CRUD methods do not change it.
     */
    private int transactionDepth = 0;

    /**
     * LRU map from object ID to MediaItem, capped at 30000 entries, since LruCache counts each
     * entry as 1 unless sizeOf is overridden. It is null when the LRU cache is disabled, and then
     * mediaItemStorage holds items instead.
     */
    private LruCache<Long, MediaItem> itemCache;
    /**
     * Counts queryRows calls between sweeps of the weak storage arrays; see advanceCacheCycle.
     */
    private int cacheCycleCounter = 0;

    /**
     * Weak store for MediaItems, used only when there is no LRU cache; otherwise it stays null.
     */
    WeakSparseArray<MediaEntity2> mediaItemStorage;
    /**
     * Set to null in the constructor, so storageFor returns null for every group class and group
     * entities are never stored or looked up; each read builds a new group instance.
     */
    WeakSparseArray<MediaEntity2> groupStorage;
    /**
     * Weak store for ShareParticipant entities, looked up by object ID.
     */
    WeakSparseArray<MediaEntity2> participantStorage;

    /**
     * Source of table definitions, relation info, triggers, indexes and the per-version upgrade
     * statements used by onCreate and onUpgrade.
     */
    private DatabaseSchema schema = new DatabaseSchema();

    /**
     * Parameter type names, compared against Class.getName(), that an entity constructor must have
     * to be chosen by findConstructor: a java.util.Map followed by a primitive boolean.
     */
    private String[] constructorParamTypes = new String[2];

    /**
     * The superclass only records the file name and version here; the database is opened later by
     * getDatabase. Exactly one of itemCache and mediaItemStorage ends up non-null, chosen by
     * USE_LRU_CACHE at this moment.
     */
    public MediaLibraryHelper(Context context) {
        super(context, "medialibrary.db", null, SCHEMA_VERSION);
        constructorParamTypes[0]= Map.class.getName();
        constructorParamTypes[1]= "boolean";
        transactionDepth = 0;

        if(USE_LRU_CACHE) {
            itemCache = new LruCache<Long, MediaItem>(30000);
        }
        // Covers both a disabled LRU flag and the cache not being created, so MediaItems always
        // have somewhere to be stored.
        if(!USE_LRU_CACHE || itemCache==null) {
            mediaItemStorage = new WeakSparseArray<MediaEntity2>();
        }
        groupStorage = null;
        participantStorage = new WeakSparseArray<MediaEntity2>();
    }

    /**
     * Opens the database lazily, making up to four attempts (i = 0 to 3) spaced 250 ms apart, and
     * enables write-ahead logging on the handle that opens. Once the field is set, the loop is
     * skipped and the same handle is returned on every call. If the fourth attempt fails, the
     * SQLiteException propagates to the caller. An InterruptedException during the wait is
     * swallowed and the retry goes ahead.
     */
    public final SQLiteDatabase getDatabase() {
        for (int i=0; (i<=3) && (writableDatabase== null); i++) {
            try {
                writableDatabase = getWritableDatabase();
                // The WAL result is only logged; both outcomes are logged at error level, and the
                // handle is kept either way.
                final boolean success = writableDatabase.enableWriteAheadLogging();
                if (!success) {
                    TagLogger.error(LTAG, "enableWriteAheadLogging failed");
                } else {
                    TagLogger.error(LTAG, "enableWriteAheadLogging executed");
                }
            } catch (SQLiteException e){
                // i has reached 3 only on the final pass, so earlier failures fall through to the
                // wait and retry.
                if (i >= 3) {
                    throw e;
                }
                // If opening fails we wait for the db to become accessible and retry.
                TagLogger.error(LTAG, "waiting for db to become accessible");
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
            }
        }

        if(writableDatabase != null) {
            // The version is logged only when the tag's level is at least 3.
            if(TagLogger.getLevel(LTAG) >= 3) {
                TagLogger.debug(LTAG, "The db version is + " + writableDatabase.getVersion());
            }
        }
        return writableDatabase;
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet. All table statements are
     * collected first, then the relation trigger statements, then the indexes, so those later
     * statements run after the tables exist. Everything runs in a single transaction through
     * executeSqlCommands, so a failure leaves no partial schema.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        TagLogger.debug(LTAG, "createTables");
        List<String> commands = new ArrayList<String>();

        //create tables
        Collection<Table> tables = schema.getTables();
        for(Table t : tables){
            commands.add(buildCreateTableSql(t));
        }
        Collection<String> indexTables = schema.createRelationTriggers();
        for (String addTempTable : indexTables) {
            commands.add(addTempTable);
        }
        Collection<String> indexes = schema.createIndexes();
        for(String addIndex : indexes){
            commands.add(addIndex);
        }
        executeSqlCommands(commands,db);
    }

    /**
     * The switch has no break statements, so execution enters at the stored version and falls
     * through every later case in order. For example, oldVersion 9 runs the steps for 9 (including
     * migrateFromVersion9), 10, 11, 12 and 13, while oldVersion 13 runs only the last step. Each
     * step runs its schema statements in their own transaction and then any data migration in
     * another. Adding a SCHEMA_VERSION needs a new case placed after 13 so that existing
     * fall-through chains reach it.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                int defaultLoggingLevel1 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                // The schema statements for this step run before migrateFromVersion1, so the data
                // migration works against the altered tables.
                List<String> commandsAt1 = schema.upgradeFromVersion1(db);
                executeSqlCommands(commandsAt1, db);
                migrateFromVersion1(db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel1);
            case 2:
                int defaultLoggingLevel2 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt2 = schema.upgradeFromVersion2(db);
                executeSqlCommands(commandsAt2,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel2);
            case 3:
                int defaultLoggingLevel3 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt3 = schema.upgradeFromVersion3(db);
                executeSqlCommands(commandsAt3,db);
                // Unlike the other steps, this one is called on the schema object with no database
                // argument.
                schema.updateFromVersion3To4();
                TagLogger.setLevel(LTAG, defaultLoggingLevel3);
            case 4:
                int defaultLoggingLevel4 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt4 = schema.upgradeFromVersion4(db);
                executeSqlCommands(commandsAt4,db);
                // Runs after the version 4 schema statements and before the version 5 step
                // continues the fall-through.
                migrateFromVersion4(db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel4);
            case 5:
                int defaultLoggingLevel5 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt5 = schema.upgradeFromVersion5(db);
                executeSqlCommands(commandsAt5,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel5);
            case 6:
                int defaultLoggingLevel6 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt6 = schema.upgradeFromVersion6(db);
                executeSqlCommands(commandsAt6,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel6);
            case 7:
                int defaultLoggingLevel7 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt7 = schema.upgradeFromVersion7(db);
                executeSqlCommands(commandsAt7,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel7);
            case 8:
                int defaultLoggingLevel8 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt8 = schema.upgradeFromVersion8(db);
                executeSqlCommands(commandsAt8,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel8);
            case 9:
                int defaultLoggingLevel9 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt9 = schema.upgradeFromVersion9(db);
                executeSqlCommands(commandsAt9,db);
                // Recounts item counts only after the version 9 schema statements have been
                // applied.
                migrateFromVersion9(db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel9);
            case 10:
                int defaultLoggingLevel10 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt10 = schema.upgradeFromVersion10(db);
                executeSqlCommands(commandsAt10,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel10);
            case 11:
                int defaultLoggingLevel11 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt11 = schema.upgradeFromVersion11(db);
                executeSqlCommands(commandsAt11,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel11);
            case 12:
                int defaultLoggingLevel12 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt12 = schema.upgradeFromVersion12(db);
                executeSqlCommands(commandsAt12,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel12);
            case 13:
                int defaultLoggingLevel13 = TagLogger.getLevel(LTAG);
                TagLogger.setLevel(LTAG, 3);
                List<String> commandsAt13 = schema.upgradeFromVersion13(db);
                executeSqlCommands(commandsAt13,db);
                TagLogger.setLevel(LTAG, defaultLoggingLevel13);
            default:
        }
    }

    /**
     * Reached when the stored version is higher than SCHEMA_VERSION, which makes opening an older
     * build against a newer file fail with this exception.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Not possible to rollback from an SQLite migration, so we have to throw.
        throw new SQLitePersistentStoreDowngradeException("Not possible to downgrade database from version " + oldVersion + " to " + newVersion + ".");
    }

    /**
     * Closes the db once no nested transactions are pending, retrying a few times
     * before closing anyway.
     */
    @Override
    public final synchronized void close() {
        // Makes at most four passes, 250 ms apart, while writableDatabase is non-null. With no
        // nested transactions, the first pass closes the database and the next pass sees isOpen()
        // false and stops. With a positive transactionDepth, passes 0 to 2 only warn and wait, and
        // pass 3 closes regardless. Exceptions are logged and the loop moves on to the next pass.
        TagLogger.debug(LTAG, "close");

        for (int i = 0; (i <= 3) && (writableDatabase != null); i++) {
            try {
                //closing the db
                if(i >= 3){
                    TagLogger.error(LTAG, "Closing even though we might have pending transactions!");
                    super.close();
                    break;
                }

                // Only beginNestedTransaction affects this count, so transactions opened by other
                // methods do not delay closing.
                if (transactionDepth > 0) {
                    TagLogger.warn(LTAG, "Still pending transactions...while closing so going to wait and retry!");
                } else {
                    if (writableDatabase.isOpen()) {
                        TagLogger.error(LTAG, "Closing since we do not have any transactions pending.");
                        super.close();
                    } else {
                        break;
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            } catch (Exception ex) {
                TagLogger.error(LTAG, "exception in close");
            }
        }
    }

    /**
     * Adds only a debug log around the default open callback.
     */
    @Override
    public final void onOpen(SQLiteDatabase db) {
        TagLogger.debug(LTAG, "onOpen");
        super.onOpen(db);
    }

    /**
     * Builds the CREATE statement from the table's columns and optional constraint, with "IF NOT
     * EXISTS" so running it against an existing table does nothing. For example, a table ZX with
     * columns A INTEGER and B TEXT and the constraint UNIQUE(A) gives " CREATE TABLE IF NOT EXISTS
     * ZX(A INTEGER,B TEXT, UNIQUE(A))".
     */
    public static String buildCreateTableSql(Table t){
        Column[] columns = t.columns;
        StringBuffer buffer = new StringBuffer();
        buffer.append(" CREATE TABLE IF NOT EXISTS " + t.tableName+"(");
        for(int i = 0; i < columns.length; i++){
            buffer.append(columns[i].name);
            buffer.append(" ");
            buffer.append(columns[i].type);
            // A comma goes only between columns, never after the last one, because the constraint
            // adds its own ", " separator.
            if(i < columns.length - 1)
            {
                buffer.append(",");
            }
        }
        if (t.constraint != null && t.constraint.length()>0) {
            buffer.append(", ");
            buffer.append(t.constraint);
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Starts a non-exclusive (immediate) transaction, which Android nests inside any outer one,
     * and increments the depth counter that close checks. Each call must be paired with
     * endNestedTransaction to keep the counter accurate.
     */
    public final void beginNestedTransaction() {
        writableDatabase.beginTransactionNonExclusive();
        ++transactionDepth;
        TagLogger.verbose(LTAG, "beginTransaction count = " + transactionDepth);
    }

    /**
     * Marks the innermost open transaction as successful. Android commits a nested block only if
     * this is called before endNestedTransaction; an inner block ended without it makes the whole
     * outer transaction roll back.
     */
    public final void markTransactionSuccessful() {
        writableDatabase.setTransactionSuccessful();
    }

    /**
     * Any exception from endTransaction is swallowed, so the depth counter is always decremented
     * and stays balanced with the begin calls.
     */
    public final void endNestedTransaction() {
        try {
            writableDatabase.endTransaction();
        } catch (Exception ex) {

        }
        --transactionDepth;
        TagLogger.verbose(LTAG, "endTransaction count = " + transactionDepth);
    }

    //basic crud operations on entities
    public final long insertEntity(MediaEntity2 mediaEntity, boolean failOnConflict){
        // Converts the entity's values, together with its object ID, into column values through
        // SqlMapper and inserts one row. failOnConflict chooses CONFLICT_FAIL, which raises on a
        // constraint clash, or CONFLICT_REPLACE, which deletes the clashing row and inserts the
        // new one. Returns the row ID reported by insertWithOnConflict. The entity caches are not
        // touched here.
        long itemID = 0;
        ClassTable classTable = schema.getClassTable(mediaEntity);
        int conflictAlgorithm = failOnConflict ? SQLiteDatabase.CONFLICT_FAIL : SQLiteDatabase.CONFLICT_REPLACE;
        //translating to contentValues
        ContentValues contentValues = SqlMapper.toContentValues(mediaEntity.getValues(), mediaEntity.getObjectID(), classTable);
        try{
            // Runs in its own transaction, which becomes a nested block when a caller has already
            // opened one with beginNestedTransaction.
            writableDatabase.beginTransaction();
            itemID = writableDatabase.insertWithOnConflict(classTable.tableName, null,
                    contentValues, conflictAlgorithm);

            writableDatabase.setTransactionSuccessful();

        }catch(SQLiteException e){
            TagLogger.error(LTAG, "insert failed sql" + e.getMessage(), e);
            throw e;
        }finally{
            writableDatabase.endTransaction();
        }
        return itemID;
    }

    /**
     * Rewrites the row whose ID column equals the entity's object ID with all of the entity's
     * mapped values, and returns the number of rows changed (0 when no row has that ID). SQLite
     * errors are logged and rethrown after the transaction is ended.
     */
    public final long updateEntity(MediaEntity2 mediaEntity){
        int numberOfRowsAffected = -1;
        ClassTable classTable = schema.getClassTable(mediaEntity);

        long  entityID =    mediaEntity.getObjectID();
        //translating to contentValues
        ContentValues contentValues = SqlMapper.toContentValues(mediaEntity.getValues(), entityID, classTable);

        String whereClause = DatabaseSchema.idProperty + " = ?";
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(entityID)};

        try{
            writableDatabase.beginTransaction();
            numberOfRowsAffected = writableDatabase.update(classTable.tableName, contentValues, whereClause, whereArgs);
            // Despite its name, removeEntity puts a cacheable MediaItem into the LRU cache, so
            // later reads return this updated instance; other kinds are dropped from weak storage
            // and re-read from the table.
            removeEntity(mediaEntity);
            writableDatabase.setTransactionSuccessful();

        }catch(SQLiteException e){
            TagLogger.error(LTAG, "update failed sql" + e.getMessage(), e);
            throw e;
        }finally{
            writableDatabase.endTransaction();
        }

        return numberOfRowsAffected;
    }

    /**
     * Deletes the row whose ID column equals the entity's object ID, evicts that ID from the
     * cache, and returns the number of rows deleted.
     */
    public final long deleteEntity(MediaEntity2 entity){
        long entityID =    entity.getObjectID();
        ClassTable classTable = schema.getClassTable(entity);
        String whereClause = DatabaseSchema.idProperty + " = ?";
        String[] whereArgs;

        whereArgs = new String[]{String.valueOf(entityID)};
        int numberOfRowsDeleted = 0;
        try{
            writableDatabase.beginTransaction();
            numberOfRowsDeleted = writableDatabase.delete(classTable.tableName , whereClause, whereArgs);
            // The eviction uses the entity's runtime class. storageFor and the LRU helpers compare
            // classes exactly, so only the listed classes are found.
            evictEntity(entityID, entity.getClass());
            writableDatabase.setTransactionSuccessful();
        }catch(SQLiteException e){
            TagLogger.error(LTAG, "delete failed sql" + e.getMessage(), e);
            throw e;
        }finally{
            writableDatabase.endTransaction();
        }
        return numberOfRowsDeleted;
    }

    //MEDIAGROUPENTRY

    public final void insertMediaGroupEntry(long groupId, long itemId, int index) {
        // Adds a single group-item link. CONFLICT_REPLACE in insertJoinEntry overwrites any row
        // that clashes on a constraint instead of failing.
        insertJoinEntry("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId, "ZINDEX", index);
    }

    /**
     * values is a flat list of pairs: group ID, item ID, group ID, item ID, and so on. The bulk
     * path is chosen once per process according to the SQLite version.
     */
    public final void insertMediaGroupEntries(List<Long> values) {
        if (supportsMultiRowInsert()) {
            insertMediaGroupEntriesMultiRow(values);
        } else {
            insertMediaGroupEntriesSingleRow(values);
        }
    }

    /**
     * Probes lazily on first use, so the in-memory test database is opened at most once while the
     * static stays set.
     */
    public static boolean supportsMultiRowInsert() {
        if (USE_MULTIPLE_ROWS_INSERT == null) {
            USE_MULTIPLE_ROWS_INSERT = checkSqliteVersion();
            Log.d("MediaLibraryDebug", "USE_MULTIPLE_ROWS_INSERT null " + USE_MULTIPLE_ROWS_INSERT);
        }
        return USE_MULTIPLE_ROWS_INSERT;
    }

    /**
     * Opens a throwaway in-memory database, reads sqlite_version(), and compares it with the
     * minimum through IMPUtil.compareVersions. The query yields one row, so the loop normally
     * appends a single string. Exceptions from the query are swallowed, and the comparison then
     * runs on whatever string was collected.
     */
    public static boolean checkSqliteVersion() {
        String currentSQLiteversion = "";
        SQLiteDatabase testDatabase = null;
        Cursor cursor = null;
        try {
            testDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = testDatabase.rawQuery("select sqlite_version() AS sqlite_version", null);
            currentSQLiteversion = "";

            while(cursor.moveToNext()){
                currentSQLiteversion += cursor.getString(0);
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
            testDatabase.close();
        }
        // multi-row inserts need SQLite 3.7.11 or newer
        return IMPUtil.compareVersions(currentSQLiteversion, "3.7.11") >= 0;
    }

    /**
     * Builds INSERT statements with many value tuples, one tuple "(group,item,0)" per pair, so
     * ZINDEX is always 0. Pairs whose group ID is 0 are skipped, and values must have even length
     * because the item is read at i+1. A statement is flushed each time i+2 is a multiple of 1000,
     * i.e. every 500 pair positions. For example, 600 pairs give one statement after pair position
     * 499 and a final one holding the last 100. Each flush runs in its own transaction, so batches
     * already flushed stay committed if a later one fails.
     */
    public final void insertMediaGroupEntriesMultiRow(List<Long> values) {
        int length = values.size();
        StringBuilder createSampleTableQryBuilder = new StringBuilder();

        createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPENTRY")
                .append(" (ZGROUP")
                .append(", ZITEM")
                .append(", ZINDEX").append(")  VALUES ");
        boolean atLeast1Row = false;
        if (length >= 2) {
            int i = 0;
            for ( i = 0; i < length; i += 2) {
                // Skipped pairs also skip the flush check below. If the pair at a flush position
                // is skipped, that batch simply carries on into the next 500.
                if(values.get(i) == 0) {
                    continue;
                }
                // The first tuple in a statement has no leading comma. For example, the pairs
                // (5,7) and (5,9) give "VALUES (5,7,0),(5,9,0)".
                createSampleTableQryBuilder.append((atLeast1Row? ",(": "(") + values.get(i)+"," +values.get(i+1)+",0)");
                atLeast1Row = true;
                // flush every 500 rows
                if( (i+2) % 1000 == 0) {
                    execSqlInTransaction(createSampleTableQryBuilder.toString());
                    createSampleTableQryBuilder.setLength(0);
                    createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPENTRY")
                            .append(" (ZGROUP")
                            .append(", ZITEM")
                            .append(", ZINDEX").append(")  VALUES ");
                    atLeast1Row = false;
                }
            }
            // Flushes the remaining partial batch; when nothing was appended since the last flush,
            // no empty INSERT is sent.
            if (atLeast1Row) {
                execSqlInTransaction(createSampleTableQryBuilder.toString());
            }
        }
    }

    /**
     * Fallback for SQLite versions without multi-row VALUES: one INSERT per pair, all inside a
     * single transaction, so either every pair is stored or none is. The same pairing and
     * group-ID-0 skip rules apply as in the multi-row path.
     */
    public final void insertMediaGroupEntriesSingleRow(List<Long> values) {
        int length = values.size();
        StringBuilder createSampleTableQryBuilder = new StringBuilder();
        createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPENTRY")
                .append(" (ZGROUP")
                .append(", ZITEM")
                .append(", ZINDEX").append(")  VALUES ");
        int lengthBuilder = createSampleTableQryBuilder.length();
        if (length >= 2) {
            try {
                writableDatabase.beginTransaction();
                int i;
                for (i = 0; i < length; i += 2) {
                    if (values.get(i) == 0) {
                        continue;
                    }
                    createSampleTableQryBuilder.append("(" + values.get(i) + "," + values.get(i + 1) + ",0)");
                    TagLogger.verbose(LTAG, "insertMediaGroupEntriesWithSingleRow " + createSampleTableQryBuilder.toString());

                    writableDatabase.execSQL(createSampleTableQryBuilder.toString());

                    // Truncates the builder back to the shared INSERT prefix so the next pair's
                    // tuple replaces the previous one.
                    createSampleTableQryBuilder.setLength(lengthBuilder);
                }
                writableDatabase.setTransactionSuccessful();
            } catch (SQLiteException e) {
                throw e;
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * An ID of 0 acts as a wildcard in deleteJoinEntry. For example, itemId 0 removes every item
     * from the group, and both IDs 0 throw IllegalArgumentException.
     */
    public final void removeMediaGroupEntry(long groupId, long itemId) {
        deleteJoinEntry("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId);
    }

    /**
     * Unlike the insert methods, values here is a plain list of group IDs, and every entry of each
     * listed group is deleted. The conditions are ORed together, up to 1000 per statement, and
     * each statement runs in its own transaction. For example, the IDs 3 and 4 give "DELETE FROM
     * ZMEDIAGROUPENTRY WHERE (ZGROUP=3)OR(ZGROUP=4)". An empty list sends nothing.
     */
    public final void deleteMediaGroupEntries(List<Long> values) {
        int length = values.size();
        StringBuilder createSampleTableQryBuilder = new StringBuilder();
        createSampleTableQryBuilder.append("DELETE FROM ZMEDIAGROUPENTRY").append(" WHERE ");
        boolean atLeast1Row = false;
        if (length >= 1) {
            int i = 0;
            for ( i = 0; i < length; i += 1) {
                createSampleTableQryBuilder.append((atLeast1Row? "OR" : "") + "(" + "ZGROUP" + "=" + values.get(i) + ")");
                atLeast1Row = true;

                // Flushes after every 1000th ID, so no single statement ORs more than 1000
                // conditions.
                if( (i+1) % 1000 == 0) {
                    execSqlInTransaction(createSampleTableQryBuilder.toString());
                    createSampleTableQryBuilder.setLength(0);
                    createSampleTableQryBuilder.append("DELETE FROM ZMEDIAGROUPENTRY").append(" WHERE ");

                    atLeast1Row = false;
                }
            }
            if(atLeast1Row) {
                execSqlInTransaction(createSampleTableQryBuilder.toString());
            }
        }
    }

    /**
     * Wraps one statement in a transaction so it commits on its own, or nests inside a caller's
     * transaction. The SQLiteException is rethrown after the transaction is ended, which rolls it
     * back.
     */
    public final void execSqlInTransaction(String sql) {
        try{
            writableDatabase.beginTransaction();
            writableDatabase.execSQL(sql);
            writableDatabase.setTransactionSuccessful();
        }catch(SQLiteException e){
            throw e;
        }finally{
            writableDatabase.endTransaction();
        }
    }

    /**
     * Collects the ZITEM IDs of rows where ZGROUP equals groupId, then loads them as MediaItem
     * entities. The sort is taken from the query for sort type 0 and the limit for limit type 32.
     */
    public final List<MediaEntity2> queryMediaItemsInGroup(long groupId, MediaQuery query) {
        return queryEntitiesByColumn("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", MediaItem.class,
                buildDefaultSortClause(query, 0), buildLimitClauseForType(query, 32));
    }

    /**
     * Reverse of queryMediaItemsInGroup: collects the ZGROUP IDs linked to one item and loads them
     * as groups, with sort type 1 and limit type 16.
     */
    public final List<MediaEntity2> queryMediaItemGroupsOfItem(long mediaItemIdColumn, MediaQuery query) {
        return queryEntitiesByColumn("ZMEDIAGROUPENTRY", "ZITEM", mediaItemIdColumn, "ZGROUP", MediaItemGroup.class,
                buildDefaultSortClause(query, 1), buildLimitClauseForType(query, 16));
    }

    //MEDIAGROUPTOGROUP

    public final void insertMediaGroupToGroupEntry(long parentGroupId, long groupId, int index) {
        // Adds a single parent-child group link with replace-on-conflict semantics, storing ord in
        // ZINDEX.
        insertJoinEntry("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", parentGroupId, "ZGROUP", groupId, "ZINDEX", index);
    }

    /**
     * values is a flat list of pairs: parent group ID, child group ID. The insert path is chosen
     * by the same SQLite version probe as for group entries.
     */
    public final void insertMediaGroupToGroupEntries(List<Long> values) {
        if (supportsMultiRowInsert()) {
            insertMediaGroupToGroupEntriesMultiRow(values);
        } else {
            insertMediaGroupToGroupEntriesSingleRow(values);
        }
    }

    /**
     * Same batching as insertMediaGroupEntriesMultiRow: pairs with a parent ID of 0 are skipped,
     * ZINDEX is always 0, and a statement is flushed every 500 pair positions in its own
     * transaction.
     */
    public final void insertMediaGroupToGroupEntriesMultiRow(List<Long> values) {
        int length = values.size();
        StringBuilder createSampleTableQryBuilder = new StringBuilder();

        createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPTOGROUP")
                .append(" (ZPARENTGROUP, ZGROUP, ZINDEX)  VALUES ");
        boolean atLeast1Row = false;
        if (length >= 2) {
            int i = 0;
            for ( i = 0; i < length; i += 2) {
                if(values.get(i) == 0) {
                    continue;
                }
                createSampleTableQryBuilder.append((atLeast1Row? ", (": " (") + values.get(i)+", " +values.get(i+1)+", 0)");
                atLeast1Row = true;
                // flush every 500 rows
                if( (i+2) % 1000 == 0) {
                    execSqlInTransaction(createSampleTableQryBuilder.toString());
                    createSampleTableQryBuilder.setLength(0);
                    createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPTOGROUP")
                            .append(" (ZPARENTGROUP, ZGROUP, ZINDEX)  VALUES ");
                    atLeast1Row = false;
                }
            }
            if (atLeast1Row) {
                execSqlInTransaction(createSampleTableQryBuilder.toString());
            }
        }
    }

    /**
     * One INSERT per (parent, child) pair inside a single transaction, so the whole list commits
     * or rolls back together.
     */
    public final void insertMediaGroupToGroupEntriesSingleRow(List<Long> values) {
        int length = values.size();
        StringBuilder createSampleTableQryBuilder = new StringBuilder();
        createSampleTableQryBuilder.append("INSERT INTO ZMEDIAGROUPTOGROUP")
                .append(" (ZPARENTGROUP, ZGROUP, ZINDEX)  VALUES ");
        int lengthBuilder = createSampleTableQryBuilder.length();
        if (length >= 2) {

            try {
                writableDatabase.beginTransaction();
                int i;
                for (i = 0; i < length; i += 2) {
                    if (values.get(i) == 0) {
                        continue;
                    }
                    createSampleTableQryBuilder.append("(" + values.get(i) + ", " + values.get(i + 1) + ", 0)");
                    TagLogger.verbose(LTAG, "insertMediaGroupToGroupEntriesWithSingleRow sql " + createSampleTableQryBuilder);

                    writableDatabase.execSQL(createSampleTableQryBuilder.toString());

                    createSampleTableQryBuilder.setLength(lengthBuilder);
                }

                writableDatabase.setTransactionSuccessful();
            } catch (SQLiteException e) {
                throw e;
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Collects the child ZGROUP IDs of one parent and loads them as groups, with sort type 1 and
     * limit type 16.
     */
    public final List<MediaEntity2> queryChildGroups(long parentGroupId, MediaQuery query) {
        return queryEntitiesByColumn("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", parentGroupId,
                "ZGROUP", MediaItemGroup.class,
                buildDefaultSortClause(query, 1), buildLimitClauseForType(query, 16));
    }

    //SHARES

    /**
     * Removes the share-from rows matching the ids and the predicate.
     */
    public final void insertShareFromEvent(long eventID, long mediaItemID, MediaPropertyPredicate pred) {
        // eventID is matched against the share-from item column and mediaItemID against the host
        // column; either may be 0 to mean "any". The predicate must be an equality (comparison 0)
        // and is added as a third condition.
        deleteJoinEntryMatching("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromItemColumn, eventID, DatabaseSchema.shareFromHostColumn, mediaItemID, pred);
    }
    /**
     * Runs the same host lookup twice: once loading the item-column IDs as MediaItems and once as
     * MediaItemGroups. The results are concatenated with items first, and each table returns only
     * the IDs it actually holds. The same limit clause is passed to both lookups.
     */
    public final List<MediaEntity2> queryShareFromEvents(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 0);
        String sortClauseGroup = buildDefaultSortClause(query, 1);
        String limitClause = buildLimitClauseForType(query, 2);
        List<MediaEntity2> mediaEntities = queryEntitiesByColumn("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromHostColumn, hostObjectID, DatabaseSchema.shareFromItemColumn, MediaItem.class, sortClause, limitClause);
        mediaEntities.addAll(queryEntitiesByColumn("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromHostColumn, hostObjectID, DatabaseSchema.shareFromItemColumn, MediaItemGroup.class, sortClauseGroup, limitClause));
        return mediaEntities;
    }
    /**
     * Selects share-from rows whose item column equals hostObjectID and whose eventType is 1, and
     * loads the host-column IDs as ShareParticipants.
     */
    public final List<MediaEntity2> queryShareFromParticipantsType1(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 2);
        String limitClause = buildLimitClauseForType(query, 4);
        return queryEntitiesByColumnAndProperty("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromItemColumn, hostObjectID,
                DatabaseSchema.shareFromHostColumn, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(1), sortClause, limitClause);
    }
    /**
     * Same lookup as queryShareFromParticipantsType1, but it keeps rows whose eventType is 2.
     */
    public final List<MediaEntity2> queryShareFromParticipantsType(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 2);
        String limitClause = buildLimitClauseForType(query, 4);
        return queryEntitiesByColumnAndProperty("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromItemColumn, hostObjectID,
                DatabaseSchema.shareFromHostColumn, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(2), sortClause, limitClause);
    }

    /**
     * Removes the share-to rows matching the ids and the predicate.
     */
    public final void insertShareToEvent(long eventID, long mediaItemID, MediaPropertyPredicate pred) {
        // eventID is matched against the share-to item column and mediaItemID against the host
        // column, with 0 meaning "any"; the predicate must be an equality.
        deleteJoinEntryMatching("ZSHARETOEVENTSV3", DatabaseSchema.shareToItemColumn, eventID, DatabaseSchema.shareToHostColumn, mediaItemID, pred);
    }
    /**
     * Share-to counterpart of queryShareFromEvents: item IDs are loaded first as MediaItems, then
     * as MediaItemGroups, and the two lists are combined.
     */
    public final List<MediaEntity2> queryShareToEvents(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 0);
        String sortClauseGroup = buildDefaultSortClause(query, 1);
        String limitClause = buildLimitClauseForType(query, 2);
        List<MediaEntity2> mediaEntities = queryEntitiesByColumn("ZSHARETOEVENTSV3", DatabaseSchema.shareToHostColumn, hostObjectID, DatabaseSchema.shareToItemColumn, MediaItem.class, sortClause, limitClause);
        mediaEntities.addAll(queryEntitiesByColumn("ZSHARETOEVENTSV3", DatabaseSchema.shareToHostColumn, hostObjectID, DatabaseSchema.shareToItemColumn, MediaItemGroup.class, sortClauseGroup, limitClause));
        return mediaEntities;
    }
    /**
     * Share-to rows with eventType 1 whose item column equals hostObjectID, loaded through the
     * host column as ShareParticipants.
     */
    public final List<MediaEntity2> queryShareToParticipantsType1(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 2);
        String limitClause = buildLimitClauseForType(query, 8);
        return queryEntitiesByColumnAndProperty("ZSHARETOEVENTSV3", DatabaseSchema.shareToItemColumn, hostObjectID,
                DatabaseSchema.shareToHostColumn, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(1), sortClause, limitClause);
    }
    /**
     * Same lookup as queryShareToParticipantsType1, but it keeps rows whose eventType is 2.
     */
    public final List<MediaEntity2> queryShareToParticipantsType(long hostObjectID, MediaQuery query) {
        String sortClause = buildDefaultSortClause(query, 2);
        String limitClause = buildLimitClauseForType(query, 8);
        return queryEntitiesByColumnAndProperty("ZSHARETOEVENTSV3", DatabaseSchema.shareToItemColumn, hostObjectID,
                DatabaseSchema.shareToHostColumn, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(2), sortClause, limitClause);
    }

    //CURSOR
    private void insertJoinEntry(String table, String keyColA, long valueA, String keyColB, long valueB, String sortParam, int ord) {
        // Writes one link row with CONFLICT_REPLACE, so a row clashing on a constraint is replaced
        // rather than causing a failure. A null sortParam leaves the ordering column out of the
        // insert.
        try{
            ContentValues contentValues = new ContentValues(3);
            contentValues.put(keyColA, valueA);
            contentValues.put(keyColB, valueB);
            if (sortParam != null) {
                contentValues.put(sortParam, Integer.valueOf(ord));
            }

            writableDatabase.beginTransaction();
            writableDatabase.insertWithOnConflict(table, null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            writableDatabase.setTransactionSuccessful();

        } catch(SQLiteException e) {
            throw e;
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Treats a 0 ID as a wildcard for its column. For example, valueA 0 and valueB 12 give
     * "keyColB = ?" bound to "12", and both non-zero give "keyColB = ? AND keyColA = ?". Both 0
     * throws IllegalArgumentException before any SQL runs.
     */
    private void deleteJoinEntry(String table, String keyColA, long valueA, String keyColB, long valueB) {
        String whereClause ;
        String[] whereArgs;

        if (valueA == 0 && valueB != 0) {
            whereClause = keyColB + " = ?";
            whereArgs = new String[]{String.valueOf(valueB)};
        } else if (valueA != 0 && valueB != 0) {
            whereClause = keyColB + " = ? AND " + keyColA + " = ?";
            whereArgs = new String[]{String.valueOf(valueB), String.valueOf(valueA)};
        } else if (valueA != 0 && valueB == 0) {
            whereClause = keyColA + " = ?";
            whereArgs = new String[]{String.valueOf(valueA)};
        } else {
            throw new IllegalArgumentException();
        }

        try {
            writableDatabase.beginTransaction();
            writableDatabase.delete(table, whereClause, whereArgs);
            writableDatabase.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            TagLogger.warn(LTAG, "delete failed sql" + ex.getMessage());
            throw ex;
        } finally {
            writableDatabase.endTransaction();
        }
    }


    /**
     * Same wildcard rules as deleteJoinEntry, plus an extra "property = ?" condition taken from
     * the predicate. Only equality predicates are accepted; a null predicate or any other
     * comparison throws IllegalArgumentException. The predicate's property name is placed into the
     * SQL as a column name, and its value is bound as a string.
     */
    private void deleteJoinEntryMatching(String table, String keyColA, long valueA, String keyColB, long valueB, MediaPropertyPredicate pred) {
        String whereClause ;
        String[] whereArgs;

        boolean isPredicatesValid = (pred != null && pred.getComparison() == 0);
        if (!isPredicatesValid) {
            throw new IllegalArgumentException();
        }
        if (valueA == 0 && valueB != 0) {
            whereClause = keyColB + " = ? AND " + pred.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(valueB), String.valueOf(pred.getValue())};
        } else if (valueA != 0 && valueB != 0) {
            whereClause = keyColB + " = ? AND " + keyColA + " = ? AND " + pred.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(valueB), String.valueOf(valueA), String.valueOf(pred.getValue())};
        } else if (valueA != 0 && valueB == 0) {
            whereClause = keyColA + " = ? AND " + pred.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(valueA), String.valueOf(pred.getValue())};
        } else {
            throw new IllegalArgumentException();
        }

        try {
            writableDatabase.beginTransaction();
            writableDatabase.delete(table, whereClause, whereArgs);
            writableDatabase.setTransactionSuccessful();

        } catch (SQLiteException ex) {
            TagLogger.warn(LTAG, "delete failed sql" + ex.getMessage());
            throw ex;
        } finally {
            writableDatabase.endTransaction();
        }
    }


    /**
     * Convenience form with no extra property filter.
     */
    private List<MediaEntity2> queryEntitiesByColumn(String table, String columnValueA, long valueA, String columnKeyB,
                                                     Class<?> entityClass, String orderByClause, String limitClause) {

        return queryEntitiesByColumnAndProperty(table, columnValueA, valueA, columnKeyB, entityClass, null,null, orderByClause, limitClause);
    }

    /**
     * Reads the columnValueB IDs from link rows matching columnValueA, and columnValueC when that
     * is given, then loads those IDs as entityClass. The limit is applied while collecting IDs, so
     * with limitClause "16" and 40 matching rows only the first 16 IDs are kept. A non-numeric
     * limit is ignored. Ordering is not applied here; it happens in fetchEntitiesByIds.
     */
    private List<MediaEntity2> queryEntitiesByColumnAndProperty(String table, String columnValueA, long valueA, String columnValueB,
                                                     Class<?> entityClass, MediaProperty columnValueC, Object valueC,
                                                     String orderByClause, String limitClause) {
        String selection = columnValueA + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(valueA)};

        if(columnValueC != null) {
            selection += " AND " + columnValueC.getName() + " = ?";
            // Rebuilt with both values so the two placeholders line up with selectionArgs.
            selectionArgs = new String[]{String.valueOf(valueA), String.valueOf(valueC)};
        }

        Cursor cursor = writableDatabase.query(table, null, selection, selectionArgs, null, null, null);

        final ArrayList<Long> keys = new ArrayList<Long>();
        try {
            cursor.moveToFirst();
            int limit = Integer.MAX_VALUE;
            int count = 0;
            if (limitClause != null) {
                try {
                    limit = Integer.valueOf(limitClause);
                } catch (Exception ex) {}
            }
            while (!cursor.isAfterLast() && count < limit) {
                long objID = cursor.getLong(cursor.getColumnIndex(columnValueB));
                keys.add(objID);
                ++count;
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return fetchEntitiesByIds(keys, entityClass, orderByClause, limitClause);
    }

    /**
     * Runs the schema's delete statement for the given object.
     * @param objectID
     */
    public final void deleteRowsForObject(long objectID){
        // Runs whatever delete statement the schema builds for this ID, outside any transaction
        // started here. No cache entry is evicted.
        String objectIDStr = String.valueOf(objectID);
        String executeSQL = schema.buildDeleteRowsSql(objectIDStr);
        writableDatabase.execSQL(executeSQL);
    }

    /**
     * Returns artwork URLs of the group's items ordered by release date, oldest first, leaving out
     * rows without a URL. The caller owns the returned cursor and must close it.
     */
    public final Cursor queryGroupArtworkUrls(long groupId) {
        String rpTestQueryArtwork = "SELECT ZMEDIAITEM.ARTWORKURL FROM ZMEDIAITEM JOIN ZMEDIAGROUPENTRY ON ZMEDIAITEM._id = ZMEDIAGROUPENTRY.ZITEM WHERE  ZMEDIAGROUPENTRY.ZGROUP = "
                                        + groupId + "  AND  ZMEDIAITEM.ARTWORKURL IS NOT NULL ORDER BY ZMEDIAITEM.RELEASEDATE ASC ";


        return writableDatabase.rawQuery(rpTestQueryArtwork, null);
    }

    /**
     *
     * Runs the select statement built for the query
     *
     * @param query  Query criteria to execute
     * @return Returns cursor from executing query
     */
    public final Cursor queryRows(MediaQuery query){
        // Each call also advances the weak-storage sweep counter. The returned cursor belongs to
        // the caller, who must close it; the class table is looked up only for the log line.
        advanceCacheCycle();
        ClassTable classTable = schema.getClassTable(query.getType());
        String sql = buildSelectSql(query);
        TagLogger.verbose(LTAG, "query -- table " + classTable.tableName + " SQL: " + sql);
        return writableDatabase.rawQuery(sql, null);
    }

    /**
     *
     * Runs the count statement built for the query
     *
     * @param query  Query criteria to execute
     * @return Returns count of query
     */
    public final int countRows(MediaQuery query){
        // Builds the same SQL as queryRows in count mode and reads the first column of the first
        // row. Returns -1 only when rawQuery yields no cursor.
        int count = -1;
        ClassTable classTable = schema.getClassTable(query.getType());

        String sql = buildQuerySql(query, true);
        TagLogger.verbose(LTAG, "query -- table " + classTable.tableName + " SQL: " + sql);

        Cursor cursor = writableDatabase.rawQuery(sql , null);
        try {
            if(cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     *
     * Delete & Evaluate Counts
     *
     * @param query  Query criteria to delete from
     * @return Returns count of row deletion
     */
    public final int deleteRows(MediaQuery query) {
        // The WHERE text comes from the query's predicates with unqualified column names. With no
        // predicates it is empty, and SQLiteDatabase.delete then removes every row of the table.
        // Because the individual deleted IDs are not known, the whole cache for the query type is
        // dropped afterwards.
        ClassTable classTable = schema.getClassTable(query.getType());
        String whereClause = buildWhereClause(query,null);
        TagLogger.verbose(LTAG, "delete query -- table " + classTable.tableName + " SQL where: " + whereClause);
        int nbDeleted = writableDatabase.delete(classTable.tableName, whereClause , null);
        dumpStorage(query.getType());
        return nbDeleted;
    }

    /**
     *
     * Update specific values in entities in the database
     *
     * @param query  Query criteria to update
     */
    public final void updateRows(MediaQuery query, List<UpdateOperation> updateOperations){

        // Applies every operation to the rows matching the query's predicates, or to every row
        // when there are none, in one transaction. An ID of 0 is passed to buildUpdateAssignments
        // so the ID column is never assigned. Entity instances already in the caches are not
        // changed here.
        ClassTable classTable = schema.getClassTable(query.getType());
        String setValues = buildUpdateAssignments(updateOperations,0,classTable,false);
        String whereClause = buildWhereClause(query,null);
        StringBuilder sql = new StringBuilder();
        if(whereClause == null || whereClause.isEmpty()){
            sql.append("UPDATE ").append(classTable.tableName).append(" SET ").append(setValues);
        }else{
            sql.append("UPDATE ").append(classTable.tableName).append(" SET ").append(setValues).append(" WHERE ").append(whereClause);
        }

        TagLogger.verbose(LTAG, "update query -- " + sql);
        try{
            writableDatabase.beginTransaction();
            writableDatabase.execSQL(sql.toString());
            writableDatabase.setTransactionSuccessful();
        }finally{
            writableDatabase.endTransaction();
        }
    }

    /**
     * For each operation, scans the table's columns for the one whose property equals the
     * operation's property and builds its assignment; the assignments are joined with ", ". For
     * BIT_SET on an integer column FLAGS (typeCode 1) with value 4, the result is "FLAGS =
     * ((SELECT CASE WHEN FLAGS IS NULL THEN 0 ELSE FLAGS END) | 4)", so a NULL column counts as 0.
     * BIT_CLEAR has no such guard, and in SQL a NULL column stays NULL. Bit operations on any
     * other column type throw IllegalArgumentException.
     */
    public final String buildUpdateAssignments(List<UpdateOperation> updates, long id, Table table, boolean includeNullKeys){
        Column[] columns = table.columns;
        StringBuilder buffer = new StringBuilder();
        String update = null;
        boolean firstCol = true;

        //Apply each operation to the columns
        for(UpdateOperation operation : updates) {
            update = null;
            for(int i = 0; i < columns.length; i++){
                Column col = columns[i];
                String propertyName = col.name;
                MediaProperty mediaProperty = col.property;
                Object value = operation.getValue();
                if(operation.getProperty().equals(mediaProperty)==false) {
                    continue;
                }
                switch(operation.getOperationType()) {
                    case SET:
                        {
                            update = propertyName + " = " + SqlMapper.toSqlLiteral(value, col);
                        }
                        break;
                    case CLEAR:
                        update = propertyName + " = NULL";
                        break;
                    case BIT_SET:
                        {
                            switch(col.typeCode) {
                                case 1:
                                    update = propertyName + " = ((SELECT CASE WHEN " + propertyName + " IS NULL THEN 0 ELSE " + propertyName + " END) | " + value + ")";
                                    break;
                                default:
                                    throw new IllegalArgumentException("P -> SQL failed: <" + propertyName + ", " + mediaProperty + ", " + value.getClass().getName());
                            }
                        }
                        break;
                    case BIT_CLEAR:
                        {
                            switch(col.typeCode) {
                                case 1:
                                    update = propertyName + " = (" + propertyName + " & ~" + value + ")";
                                    break;
                                default:
                                    throw new IllegalArgumentException("P -> SQL failed: <" + propertyName + ", " + mediaProperty + ", " + value.getClass().getName());
                            }
                        }
                        break;
                }//end switch
            }//end for

            if(firstCol) {
                buffer.append(update);
                firstCol = false;
            }else{
                buffer.append(", ").append(update);
            }
        }//end for

        //Handle this seperately since its not part of the columns
        if(id != 0){//Make sure we don't set ID to NULL
            // The ID assignment is appended after the operations, separated by a bare comma, and
            // only when id is non-zero.
            buffer.append(firstCol ? "" : ",").append(DatabaseSchema.idProperty.getName()).append(" = ").append(id);
        }

        return buffer.toString();
    }

    /**
     *
     * Returns entities based on list of ids
     *
     * @param ids List of object ids to return
     * @param entityClass Entity class to return
     * @param sortClause The sort clause to order entities by
     * @param limitClause The limit on the number of entities to return
     * @return Returns list of entites
     */
    public final List<MediaEntity2> fetchEntitiesByIds(List<Long> ids, Class<?> entityClass, String sortClause, String limitClause) {
        // Loads rows whose ID is in ids, in chunks of at most 999 placeholders, which is SQLite's
        // long-standing default cap on bound parameters. For example, 2500 IDs with no limit run
        // three queries of 999, 999 and 502 IDs. The sort clause orders rows only within each
        // chunk. A single ID takes a plain equality query without sorting. Rows are turned into
        // entities through readEntity, so cached instances are reused.
        List<MediaEntity2> entities = new ArrayList<MediaEntity2>();
        ClassTable classTable = schema.getClassTable(entityClass);

        int maxLimitClause = 999;
        int removedCount = 0;
        int size = ids.size();

        if(limitClause != null) {
            try {
                int value = Integer.valueOf(limitClause);
                // A numeric limit below 999 shrinks the chunk size to that limit.
                maxLimitClause = value >= 999 ? 999 : value;
                size = value < size ? 999 : size;
            } catch (Exception ex) {
            }
        }

        if(size > 0) {
            while((size - removedCount) > 0) {
                Cursor cursor = null;
                if(size == 1) { //faster path for single result
                    String selection = DatabaseSchema.idProperty + " = ?";
                    String[] selectionArgs = new String[]{String.valueOf(ids.get(0))};
                    cursor = writableDatabase.query(classTable.tableName, null, selection, selectionArgs, null, null, null);
                } else {
                    StringBuilder selectionBuilder = new StringBuilder();
                    // The last chunk takes only what is left: with size 2500 and removedCount
                    // 1998, 999 + 1998 exceeds 2500, so idSize becomes 502.
                    int idSize = (maxLimitClause+removedCount) > size ?  (size - removedCount) : maxLimitClause;
                    String[] selectionArgs = new String[idSize];

                    selectionBuilder.append(DatabaseSchema.idProperty);
                    selectionBuilder.append(" IN (");
                    for (int i = 0; i < idSize; i++) {
                        if (i == 0) {
                            selectionBuilder.append("?");
                        } else {
                            selectionBuilder.append(",?");
                        }
                        selectionArgs[i] = String.valueOf(ids.get(i + removedCount));
                    }
                    selectionBuilder.append(" )");
                    String selection = selectionBuilder.toString();
                    cursor = writableDatabase.query(classTable.tableName, null, selection, selectionArgs, null, null, sortClause);
                }
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaEntity2 entity = readEntity(cursor, entityClass);
                        entities.add(entity);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
                // Advances by the full chunk size, so the loop ends once removedCount reaches or
                // passes size.
                removedCount += maxLimitClause;
            }
        }

        return entities;
    }

    /**
     * Returns the cached instance for the row's ID when one exists. Otherwise it reads all columns
     * into a property map, picks the concrete class from a stored type column, builds the entity
     * through its (Map, boolean) constructor, sets its object ID and caches it. A missing class
     * table throws NullPointerException. Any failure after that is logged, and null is returned.
     */
    public final MediaEntity2 readEntity(Cursor cursor, Class<?> entityClass) {
        long objVal = SqlMapper.getRowId(cursor);
        MediaEntity2 entity = getEntity(objVal, entityClass);

        Map<MediaProperty, Object> properties;

        if(entity == null) {
            ClassTable table = schema.getClassTable(entityClass);
            if (table == null) {
                throw new NullPointerException("For entityClass = " + entityClass + " table " + table);
            }
            properties = SqlMapper.newPropertyMap(cursor, table);
            SqlMapper.readValues(cursor, properties, table);
            try {
                Class<?> logicalClass= entityClass;

                // Resolve the concrete class from the stored type value
                if(MediaItemGroup.class.equals(entityClass)){
                    Object typeObj = properties.get(MediaItemGroup.PROPERTY_GROUP_TYPE);
                    if(typeObj instanceof Integer) {
                        int typeAsInt=((Integer)typeObj).intValue();
                        if(typeAsInt==2) {
                            logicalClass=AlbumGroup.class;
                        } else if(typeAsInt==4) {
                            logicalClass=EventGroup.class;
                        } else if(typeAsInt==8) {
                            logicalClass=RealTimesGroup.class;
                        }
                        else{
                            logicalClass=AlbumGroup.class;
                        }
                    }
                    else{
                        logicalClass=AlbumGroup.class;
                    }
                }
                else if(ShareFromEvent.class.equals(entityClass)) {
                    Object typeObj = properties.get(ShareEvent.eventType);
                    if(typeObj instanceof Integer) {
                        int typeAsInt=((Integer)typeObj).intValue();
                        if(typeAsInt==2) {
                            logicalClass=ShareGroupFromEvent.class;
                        }
                        else {
                            logicalClass=ShareItemFromEvent.class;
                        }
                    }else{
                        logicalClass=ShareItemFromEvent.class;
                    }
                }
                else if(ShareToEvent.class.equals(entityClass)) {
                    Object typeObj = properties.get(ShareEvent.eventType);
                    if(typeObj instanceof Integer) {
                        int typeAsInt=((Integer)typeObj).intValue();
                        if(typeAsInt==2) {
                            logicalClass=ShareGroupToEvent.class;
                        }
                        else {
                            logicalClass=ShareItemToEvent.class;
                        }
                    }else{
                        logicalClass=ShareItemToEvent.class;
                    }
                }
                else if(Notification.class.equals(entityClass)) {
                    logicalClass=LibraryNotification.class;

                    Object typeObj = properties.get(Notification.notificationType);
                    if(typeObj instanceof Integer) {
                        int typeAsInt=((Integer)typeObj).intValue();
                        switch(typeAsInt) {
                            case 1:
                                logicalClass=LibraryNotification.class;
                                break;
                            case 2:
                                logicalClass=ItemNotification.class;
                                break;
                            case 4:
                            case 8:
                            case 16:
                                logicalClass=MediaChangeNotification.class;
                                break;
                            default:
                                TagLogger.warn(LTAG,"Unhandle Notification type, defaulting to like, notficationType=  " + typeAsInt);
                                break;
                        }
                    }
                }

                // The concrete class is resolved before the constructor lookup, so each subclass
                // gets its own cached constructor.
                Constructor ctor = findConstructor(logicalClass);

                if(ctor == null) {
                    throw new NullPointerException("For entityClass = " + logicalClass + " the ctor= " + ctor + " table " + table);
                }
                entity = (MediaEntity2) ctor.newInstance(properties, false);
                entity.setObjectID(objVal);
                try {
                    // The entity is cached under its concrete class. A caching failure is only
                    // logged, and the entity is still returned.
                    cacheEntity(objVal, logicalClass, entity);
                } catch (Exception e) {
                    TagLogger.error(LTAG, "Failed to addNewMediaEntityToUniquingStorage for ." + logicalClass + entity, e);
                }
            } catch (Exception ex) {
                TagLogger.error(LTAG, "createMediaEntityFromCursor failed.", ex);
            }
        }
        return entity;
    }

    //CACHE & OBJECT CACHE
    /**
     * Retrieves entity from the cahce based on class type and object ID
     *
     * @param objectID The object ID of the entity
     * @param entityClass The entity class to find against
     * @return Returns entity based on class type and obejct ID
     */
    public final MediaEntity2 getEntity(long objectID, Class<?> entityClass) {

        // Uses the LRU cache when it is active and the class is exactly MediaItem; otherwise it
        // uses the weak storage for the class. Returns null when the class has no storage or the
        // ID is not held.
        MediaEntity2 entity = null;

        if(isCacheable(entityClass, null)) {
            entity = getMediaItemFromCache(objectID, entityClass);
        } else {
            WeakSparseArray<MediaEntity2> arr = storageFor(entityClass);
            if (arr != null) {
                entity = arr.get(objectID);
            }
        }
        return entity;
    }

    /**
     * Add entity stored to the cache
     *
     * @param objectID The object ID of the entity
     * @param entityClass The entity class to store the entity
     * @param entity
     */
    private void cacheEntity(long objectID, Class<?> entityClass, MediaEntity2 entity) {
        // Entities with object ID 0 are not cached, so rows that have no ID never enter either
        // cache.
        if(entity == null || objectID == 0 || entity == null) {
            return;
        }

        if(isCacheable(entityClass, entity)) {
            putMediaItemInCache(objectID, entityClass, entity);
        } else {

            WeakSparseArray<MediaEntity2> arr = storageFor(entityClass);

            if (arr != null) {
                arr.put(objectID, entity);
            }
        }
    }

    /**
     * Removes the ID from whichever cache getEntity would read for this class; classes without
     * storage are ignored.
     */
    private void evictEntity(long objectID, Class<?> entityClass) {
        if(isCacheable(entityClass, null)) {
            removeMediaItemFromCache(objectID, entityClass);
        } else {
            WeakSparseArray<MediaEntity2> arr = storageFor(entityClass);
            if (arr != null) {
                arr.remove(objectID);
            }
        }
    }

    /**
     * Removes list of entities from the cache
     *
     * @param entities A list of entities to be removed from the cache
     */
    public final <T extends MediaEntity2> void evictEntities(List<T> entities) {
        // Null elements are skipped, and each entity is evicted using its own runtime class and
        // object ID.
        for (T entity : entities) {
            if(entity != null) {
                long objectID = entity.getObjectID();
                Class entityClass = entity.getClass();
                if(isCacheable(entityClass, entity)) {
                    removeMediaItemFromCache(objectID, entityClass);
                } else {
                    WeakSparseArray<MediaEntity2> arr = storageFor(entityClass);
                    if (arr != null) {
                        arr.remove(objectID);
                    }
                }
            }
        }
    }

    /**
     * Stores the entity in the LRU cache when it is cacheable, otherwise drops it
     * from the weak storage.
     *
     * @return 1 if the entity has an object ID, else 0
     */
    public final int removeEntity(MediaEntity2 entity) {
        // An object ID of 0 means nothing could be cached under it, so the method returns 0
        // without touching any cache.
        if(entity != null) {
            long objectID = entity.getObjectID();
            if(objectID != 0) {
                Class entityClass = entity.getClass();
                if(isCacheable(entityClass, entity)) {
                    putMediaItemInCache(objectID, entityClass, entity);
                } else {
                    WeakSparseArray<MediaEntity2> arr = storageFor(entityClass);
                    if (arr != null) {
                        arr.remove(objectID);
                    }
                }

                return 1;
            }
        }

        return 0;
    }

    /**
     * Disable the LRU cache, replacing it with a weak sparse array
     */
    public final void disableLruCache() {
        // Drops the LRU cache and its contents and clears the static flag, so this helper and any
        // created later use weak storage for MediaItems. The new weak array starts empty, so items
        // are rebuilt from rows on their next read. A repeated call replaces mediaItemStorage with
        // another empty array.
        if(USE_LRU_CACHE) {
            itemCache = null;
            USE_LRU_CACHE = false;
        }

        if(itemCache==null) {
            mediaItemStorage = new WeakSparseArray<MediaEntity2>();
        }
    }

    /**
     * Matches classes exactly with ==, so a class not listed here, including an unlisted subclass,
     * gets null and is not cached. All group classes map to groupStorage, which the constructor
     * leaves null.
     */
    private WeakSparseArray<MediaEntity2> storageFor(Class<?> clazz) {
        WeakSparseArray<MediaEntity2> arr = null;

        if (clazz == MediaItem.class) {
            arr = mediaItemStorage;
        } else if (clazz == MediaItemGroup.class) {
            arr = groupStorage;
        } else if (clazz == AlbumGroup.class) {
            arr = groupStorage;
        } else if (clazz == EventGroup.class) {
            arr = groupStorage;
        } else if (clazz == RealTimesGroup.class) {
            arr = groupStorage;
        } else if (clazz == ShareParticipant.class) {
            arr = participantStorage;
        }

        return arr;
    }

    /**
     * idx is a query type: 0 clears item caches, 1 group storage and 2 participant storage. Any
     * other value only logs.
     */
    public final void dumpStorage(int idx) {
        switch (idx) {
            case 0:
                dumpStorageFor(MediaItem.class);
                break;
            case 1:
                dumpStorageFor(MediaItemGroup.class);
                break;
            case 2:
                dumpStorageFor(ShareParticipant.class);
                break;
            default:
                TagLogger.debug(LTAG, "Unhanled queryType in dumpUniquingStorage: " + idx);
                break;
        }
    }

    /**
     * For MediaItem, both the weak storage and the LRU cache are cleared. A null class clears
     * every weak store but leaves the LRU cache intact.
     */
    private void dumpStorageFor(Class<?> clazz) {


        if (clazz == MediaItem.class) {
            if (mediaItemStorage != null) {
                mediaItemStorage.clear();
            }
            if(itemCache != null) {
                TagLogger.info(LTAG, "Dumping cache");
                itemCache.evictAll();
            }
        } else if (clazz == MediaItemGroup.class) {
            if (groupStorage != null) {
                groupStorage.clear();
            }
        } else if (clazz == AlbumGroup.class) {
            if (groupStorage != null) {
                groupStorage.clear();
            }
        } else if (clazz == EventGroup.class) {
            if (groupStorage != null) {
                groupStorage.clear();
            }
        } else if (clazz == RealTimesGroup.class) {
            if (groupStorage != null) {
                groupStorage.clear();
            }
        } else if (clazz == ShareParticipant.class) {
            if (participantStorage != null) {
                participantStorage.clear();
            }
        }

        else if(clazz == null) {
            if (mediaItemStorage != null) {
                mediaItemStorage.clear();
            }
            if (groupStorage != null) {
                groupStorage.clear();
            }
            if (participantStorage != null) {
                participantStorage.clear();
            }
        } else {
            TagLogger.debug(LTAG, "Unhanled entityClass in dumpUniquingStorage: " + clazz);
        }
    }

    /**
     * The counter goes from 0 to 10 over ten calls, and the eleventh call resets it and calls gc()
     * on each non-null weak store. A sweep therefore happens once every 11 queryRows calls.
     */
    private void advanceCacheCycle() {
        if (cacheCycleCounter < 10) {
            cacheCycleCounter++;
        } else {
            cacheCycleCounter = 0;
            if(mediaItemStorage != null) {
                mediaItemStorage.gc();
            }
            if (groupStorage != null) {
                groupStorage.gc();
            }
            if (participantStorage != null) {
                participantStorage.gc();
            }
        }
    }

    /**
     * Ignores every class except exactly MediaItem and does nothing when the LRU cache is absent.
     */
    private void putMediaItemInCache(long objectID, Class<?> entityClass, MediaEntity2 entity) {
        if(itemCache != null && entityClass == MediaItem.class) {
            itemCache.put(objectID, (MediaItem)entity);
        }
    }

    /**
     * Same exact-class and null-cache checks as putMediaItemInCache.
     */
    private void removeMediaItemFromCache(long objectID, Class<?> entityClass) {
        if(itemCache != null && entityClass == MediaItem.class) {
            itemCache.remove(objectID);
        }
    }

    /**
     * Returns null for classes other than MediaItem, or when the LRU cache is absent.
     */
    private MediaEntity2 getMediaItemFromCache(long objectID, Class<?> entityClass) {
        if(itemCache != null && entityClass == MediaItem.class) {
            return itemCache.get(objectID);
        }
        return null;
    }
    /**
     * True only when the static flag is on, this helper has an LRU cache and the class is exactly
     * MediaItem. The entity argument does not affect the result.
     */
    private boolean isCacheable(Class<?> entityClass, MediaEntity2 entity) {
        return (USE_LRU_CACHE && itemCache != null && entityClass == MediaItem.class);
    }

    /**
     * Finds the constructor for a given class
     *
     * @param entityClass The class to retieve the constructor for
     * @return Returns the constructor for the entityClass
     */
    private Constructor<?> findConstructor(Class<?> entityClass) {
        // Searches only public constructors for one taking exactly a java.util.Map and a primitive
        // boolean, comparing type names in order, and caches the first match by class name. When
        // none matches, it returns null and caches nothing, so the search repeats on the next
        // call.
        Constructor<?> ctor = null;
        String name = entityClass.getName();
        ctor = constructorCache.get(name);
        if(ctor == null) {
            Constructor<?>[] ctorArr = entityClass.getConstructors();
            for (int i = 0; i < ctorArr.length; i++) {
                boolean paramsMatched = true;
                if (ctorArr[i].getParameterTypes().length != constructorParamTypes.length) {
                    continue;
                }

                Class<?>[] paramTypes = ctorArr[i].getParameterTypes();
                for (int j = 0; paramsMatched && j < (constructorParamTypes != null ?  constructorParamTypes.length : 0); j++) {
                    paramsMatched = paramTypes[j].getName().equals(constructorParamTypes[j]);
                }
                if (paramsMatched) {
                    ctor = ctorArr[i];
                    constructorCache.put(name, ctor);
                    break;
                }
            }
        }

        return ctor;
    }

    /**
     * Qualifies a column name with its table, or with PARENT for a self relation
     *
     * @param queryType
     * @param columnName
     * @param tablePlace
     * @return
     */
    private String qualifyColumn(String columnName, int queryType, String tablePlace) {
        // A null tablePlace returns the column name unchanged. A relation column becomes the
        // secondary table's name plus the relation label, or "PARENT." plus the label for a self
        // relation, matching the alias that buildQuerySql uses. Any other column is prefixed with
        // tablePlace; for example, "ZMEDIAITEM" and "TITLE" give "ZMEDIAITEM.TITLE".
        String qualifiedName = columnName;

        if(tablePlace != null) {
            RelationInfo relation = schema.getRelation(queryType, columnName);
            if (relation != null) {
                if (relation.secondary.tableName.equals(relation.primary.tableName) == false) {
                    qualifiedName = relation.secondary.tableName + "." + relation.label;
                } else {
                    qualifiedName = "PARENT." + relation.label;
                }
            } else {
                qualifiedName = tablePlace + "." + qualifiedName;
            }
        }
        return qualifiedName;
    }

    /**
     * Builds the SQL condition for a single predicate
     *
     * @param pred
     * @param queryType
     * @param tablePlace
     * @return
     */
    private String buildPredicateSql(MediaPropertyPredicate pred, int queryType, String tablePlace) {
        // Turns one predicate into an SQL condition chosen by its comparison code, always ending
        // with a space. An unrecognised code yields just that space. Values go through sqlLiteral
        // or sqlEscapeString, except in the bit codes 8 to 10, where the value is appended as is.
        String aString = pred.getProperty().getName();
        Object aValue = pred.getValue();
        int aType = pred.getComparison();

        String qualifiedPropName = qualifyColumn(aString, queryType, tablePlace);
        StringBuilder buffer = new StringBuilder();

        switch(aType) {
            // Equality. A null value becomes "IS NULL", because "= NULL" would never match in SQL.
            case 0:
                buffer.append(qualifiedPropName);
                if (aValue != null) {
                    buffer.append(" = ");
                    buffer.append(sqlLiteral(aValue));
                }else {
                    buffer.append(" IS NULL");
                }
                break;
            // Equal or NULL. For example, column X and value 5 give "(X = 5 OR X IS NULL)".
            case 1:
                if(aValue != null) {
                    buffer.append('(');
                    buffer.append(qualifiedPropName);
                    buffer.append(" = ");
                    buffer.append(sqlLiteral(aValue));
                    buffer.append(" OR ");
                    buffer.append(qualifiedPropName);
                    buffer.append(" IS NULL)");
                } else {
                    buffer.append(qualifiedPropName);
                    buffer.append(" IS NULL");
                }
                break;
            // Not equal, but a NULL column still matches; a null value instead means "IS NOT
            // NULL".
            case 2:
                if(aValue != null) {
                    buffer.append('(');
                    buffer.append(qualifiedPropName);
                    buffer.append(" != ");
                    buffer.append(sqlLiteral(aValue));
                    buffer.append(" OR ");
                    buffer.append(qualifiedPropName);
                    buffer.append(" IS NULL)");
                } else {
                    buffer.append(qualifiedPropName);
                    buffer.append(" IS NOT NULL");
                }
                break;
            // Contains match: the value is wrapped in % and escaped as a quoted string. Any % or _
            // inside the value still acts as a LIKE wildcard.
            case 3:
                buffer.append(qualifiedPropName);
                buffer.append(" LIKE ");
                buffer.append(DatabaseUtils.sqlEscapeString("%" + aValue + "%"));
                break;
            // Prefix match using a trailing % only.
            case 4:
                buffer.append(qualifiedPropName);
                buffer.append(" LIKE ");
                buffer.append(DatabaseUtils.sqlEscapeString(aValue + "%"));
                break;
            case 5:
            case 6:
            case 7:
                // 6 negates the IN, 7 also accepts NULL
                boolean insertNullValue = aType == 7;
                if(insertNullValue) {
                    buffer.append("((");
                    buffer.append(qualifiedPropName);
                }
                else {
                    buffer.append(qualifiedPropName);
                }

                if(aType == 6) {
                    buffer.append(" NOT ");
                }
                buffer.append(" IN (");

                Iterator<?> iter = ((Iterable<?>)aValue).iterator();
                if(iter.hasNext() == false) {
                    throw new InvalidParameterException("ML: the in statement needs to to contain values");
                }
                boolean firstVal = true;
                while(iter.hasNext()) {
                    if(firstVal == false){
                        buffer.append(',');
                    }else{
                        firstVal = false;
                    }

                    Object obj = iter.next();
                    // Strings are quoted and escaped, numbers are written as is, and a null
                    // element becomes the SQL null literal.
                    if(obj instanceof String) {
                        buffer.append(DatabaseUtils.sqlEscapeString((String)obj));
                    } else if(obj instanceof Number) {
                        buffer.append(obj.toString());
                    } else {
                        if(obj == null ) {
                            buffer.append("null");
                            TagLogger.warn(LTAG, "null object passed in to the IN selection, using null!");
                        }else{
                            // fallback for unsupported types
                            buffer.append(obj.toString());
                            TagLogger.warn(LTAG, "Unsupported type: " + obj.getClass().getName() + " that needs to be implemented, just using to String for now");
                        }
                    }
                }
                buffer.append(')');
                if(insertNullValue) {
                    buffer.append(")");
                    buffer.append(" OR (");
                    buffer.append(qualifiedPropName);
                    buffer.append(" IS NULL ))");
                }
                break;
            // Any of the given bits set. SQLite binds & tighter than !=, so "X & 4 !=0" tests the
            // bit.
            case 8:
                buffer.append(qualifiedPropName);
                buffer.append(" & ");
                buffer.append(aValue);
                buffer.append(" !=0");
                break;
            // Any of the given bits set, or the column is NULL.
            case 9:
                buffer.append("((");
                buffer.append(qualifiedPropName);
                buffer.append(" & ");
                buffer.append(aValue);
                buffer.append(" !=0)");
                buffer.append(" OR (");
                buffer.append(qualifiedPropName);
                buffer.append(" IS NULL ))");
                break;
            // None of the given bits set, or the column is NULL.
            case 10:
                buffer.append("( ");
                buffer.append(qualifiedPropName);
                buffer.append(" & ");
                buffer.append(aValue);
                buffer.append(" ==0 ");
                buffer.append(" OR ");
                buffer.append(qualifiedPropName);
                buffer.append(" IS NULL )");
                break;
            // The literal is written first, so code 11 keeps rows whose column is less than the
            // value; for example, "5 > X". Codes 12 to 14 reverse the comparison the same way.
            case 11:
                buffer.append(sqlLiteral(aValue));
                buffer.append(" > ");
                buffer.append(qualifiedPropName);
                break;
            case 12:
                buffer.append(sqlLiteral(aValue));
                buffer.append(" >= ");
                buffer.append(qualifiedPropName);
                break;
            case 13:
                buffer.append(sqlLiteral(aValue));
                buffer.append(" < ");
                buffer.append(qualifiedPropName);
                break;
            case 14:
                buffer.append(sqlLiteral(aValue));
                buffer.append(" <= ");
                buffer.append(qualifiedPropName);
                break;
        }

        return buffer.append(' ').toString();
    }

    /**
     * Convert a Java object into an SQL literal.
     */
    private String sqlLiteral(Object value) {
        // Dates become epoch milliseconds, numbers their decimal text, and anything else a quoted,
        // escaped string; a Boolean, for example, becomes 'true'.
        if(value instanceof Date) {
            return Long.toString(((Date)value).getTime());
        } else if(value instanceof Number) {
            return String.valueOf(value);
        } else {
            return DatabaseUtils.sqlEscapeString(String.valueOf(value));
        }
    }

    /**
     * Builds the where clause by joining the query's predicates with AND.
     *
     * @param query  Queries to extract predicates from
     * @param joinDoubleTableName Table name used to qualify the columns, or null
     * @return
     */
    private String buildWhereClause(MediaQuery query, String joinDoubleTableName){

        // Joins every predicate with AND. Columns are qualified only when a table name is given,
        // which buildQuerySql does when a join is present. No predicates give an empty string.
        StringBuilder builder = new StringBuilder();
        boolean hasFollowingValue = false;
        int queryType = query.getType();

        for(MediaPropertyPredicate pred : query.getPredicates()) {
            if(hasFollowingValue) {
                builder.append(" AND ");
            }
            builder.append(buildPredicateSql(pred, queryType, joinDoubleTableName));
            hasFollowingValue = true;
        }
        return builder.toString();
    }

    /**
     * Returns " AND PARENT.<id> IS NULL " when some predicate asks for a null
     * PROPERTY_PARENT_GROUP_PERSISTENT_IDS, so that after the left joins only groups with no
     * parent row match. Otherwise it returns an empty string. It is appended only for
     * self-relation queries.
     */
    private String buildParentNullClause(MediaQuery query) {
        StringBuilder builder = new StringBuilder();
        boolean hasColumn = false;
        for(MediaPropertyPredicate pred : query.getPredicates()) {
            if (pred.getValue() == null && pred.getProperty().equals(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS)) {
                hasColumn = true;
                break;
            }
        }
        if (hasColumn) {
            builder.append(" AND ").append("PARENT.").append(DatabaseSchema.idProperty).append("  IS NULL ");
        }

        return builder.toString();
    }

    /**
     * Takes the sort orders for the query's own type.
     */
    private String buildOrderBy(MediaQuery query,String joinDoubleTableName){
        return buildSortClause(query, joinDoubleTableName, query != null ? query.getType() : 0);
    }

    /**
     * Looks up sort orders for an explicit type, with unqualified column names, for the link-table
     * fetches.
     */
    private String buildDefaultSortClause(MediaQuery query, int queryType) {
        return buildSortClause(query, null, queryType);
    }

    /**
     * Returns null when the query has no sort list for the type. Each descriptor becomes
     * "[table.]key COLLATE LOCALIZED ASC" or "DESC", joined with " , ". LOCALIZED is Android's
     * locale-aware collation. A descriptor with a value class has its key prefixed by that class's
     * table name, and null descriptors are skipped.
     */
    private String buildSortClause(MediaQuery query, String joinDoubleTableName, int queryType) {
        String sortClause = null;

        List<SortDescriptor> sorts = null;

        if(query != null) {
            sorts = query.getSortOrders(queryType);
        }
        StringBuilder orderByClause = null;
        if(sorts != null) {
            orderByClause = new StringBuilder();

            for(SortDescriptor curSort : sorts){
                if(curSort != null) {
                    MediaProperty pName = curSort.getKey();
                    String key = null;
                    if(pName != null) {
                        key = pName.getName();
                    }
                    boolean isAsc = curSort.isAscending();
                    if(orderByClause.length() > 1){
                        orderByClause.append(" , ");
                    }
                    Class clazz = curSort.getValueClass();
                    if(clazz != null) {
                        //translate class type into a table name
                        ClassTable classStuff = schema.getClassTable(clazz);
                        String classTableName = classStuff.tableName;
                        orderByClause.append(classTableName).append('.').append(key);
                    } else {
                        orderByClause.append(key);
                    }
                    if(isAsc) {
                        orderByClause.append(" COLLATE LOCALIZED ASC ");
                    } else {
                        orderByClause.append(" COLLATE LOCALIZED DESC ");
                    }
                }
            }
        }
        if (orderByClause != null) {
            sortClause = orderByClause.toString();
        }
        return sortClause;
    }

    /**
     * Always reads the query limit for type 1. Zero, negative values and Integer.MAX_VALUE all
     * mean no LIMIT.
     */
    private String buildLimitClause(MediaQuery query){
        int limit = query.getQueryLimit(1);
        return (limit > 0 && limit != Integer.MAX_VALUE) ? Integer.toString(limit) : null;
    }

    /**
     * Accepts only the single-bit types 2 through 128; any other type logs a warning and yields no
     * limit. A null query also yields no limit.
     */
    private String buildLimitClauseForType(MediaQuery query, int queryType) {
        String limitClause = null;

        if(query != null) {
            boolean validArgs = (queryType == 2) ||
                    (queryType == 4) ||
                    (queryType == 8) ||
                    (queryType == 16) ||
                    (queryType == 32) ||
                    (queryType == 64) ||
                    (queryType == 128);
            if(validArgs) {
                int limit = query.getQueryLimit(queryType);
                if (limit > 0 && limit != Integer.MAX_VALUE) {
                    limitClause = Integer.toString(limit);
                }
            } else {
                TagLogger.warn(LTAG, "getLimitClause invalid argument passed");
            }
        }
        return limitClause;
    }

    /**
     * Builds an select SQL query string
     * @param query
     * @return
     */
    public final String buildSelectSql(MediaQuery query) {
        // Row-returning form of buildQuerySql.
        return buildQuerySql(query, false);
    }

    /**
     * Builds an query SQL query string
     * @param query
     * @return
     */
    public final String buildQuerySql(MediaQuery query, boolean qryCount){

        // Builds a SELECT, or a count when qryCount is true, for the query's table. When the query
        // lists items already stored in this table, their rows are UNIONed in by ID. When a
        // predicate refers to a relation, the linked tables are joined. The WHERE, ORDER BY and
        // LIMIT clauses follow. For example, a count on ZMEDIAITEM with one equality predicate X =
        // 3 gives "SELECT count(*) FROM ZMEDIAITEM WHERE X = 3 ".
        StringBuilder sqlString = new StringBuilder();
        int queryType = query.getType();
        Table table = schema.getClassTable(queryType);
        String name = table.tableName;

        boolean buildUnionHiddenObjectStmt = (query.getItems() != null);
        List<MediaEntity2> obj = null;
        if(buildUnionHiddenObjectStmt) {
            obj = query.getItems();
            if(obj==null || obj.size() <= 0 ) {
                buildUnionHiddenObjectStmt = false;
            }
        }

        if(buildUnionHiddenObjectStmt) {
            ArrayList<Long> objectIDs = new ArrayList<Long>();

            for(Object ob : obj) {
                MediaEntity2 me = (MediaEntity2)ob;
                long objectID = me.getObjectID();
                if(objectID != 0) {
                    Table tbl = schema.getClassTable(me);
                    String n = tbl.tableName;
                    // Only listed items with a non-zero ID that map to the same table as the query
                    // take part in the UNION.
                    if(name.compareTo(n) == 0) {
                        objectIDs.add(objectID);
                    }
                }
            }

            if(objectIDs.size() == 0) {
                buildUnionHiddenObjectStmt = false;
            }

            if(buildUnionHiddenObjectStmt) {
                sqlString.append("SELECT ");
                if(qryCount == false) {
                    sqlString.append("* FROM ");
                } else {
                    // In count mode the UNION is wrapped in a subquery so count(*) covers both
                    // halves. UNION also drops duplicates, so a listed item that matches the
                    // predicates is counted once.
                    sqlString.append("count(*) FROM (SELECT * FROM ");
                }
                sqlString.append(name);
                // Comparison code 5 produces an "_id IN (...)" condition over the collected object
                // IDs.
                MediaPropertyPredicate idDoubleEqualPred = new MediaPropertyPredicate(objectIDs, DatabaseSchema.idProperty, 5);
                sqlString.append(" WHERE ");
                sqlString.append(buildPredicateSql(idDoubleEqualPred, queryType, null));
                sqlString.append(" UNION ");
            }
        }

        // With a UNION, the second half must also select whole rows so both halves have the same
        // columns, even in count mode.
        boolean selectRows = qryCount == false || buildUnionHiddenObjectStmt;
        RelationInfo relationInfo = null;
        boolean isFound = false, isSelfRelation = false;
        // The first predicate that names a relation decides the join; relations named by later
        // predicates are not joined.
        for(MediaPropertyPredicate pred : query.getPredicates()) {
            String predicateTag = pred.getProperty().getName();
            relationInfo = schema.getRelation(queryType , predicateTag);
            if(relationInfo != null) {
                isFound = true;
                if(relationInfo.secondary.tableName.equals(relationInfo.primary.tableName)) {
                    isSelfRelation = true;
                }
                break;
            }
        }
        if(isFound && isSelfRelation) {
            sqlString.append("SELECT DISTINCT ");
        } else {
            sqlString.append("SELECT ");
        }
        // With a join, only the main table's columns are selected, so columns of the joined tables
        // stay out of the rows.
        if(isFound && selectRows) {
            sqlString.append(name);
            sqlString.append('.');
        }
        if(selectRows) {
            sqlString.append("* FROM ");
        }
        else {
            sqlString.append("count(*) FROM ");
        }
        sqlString.append(name);

        // Add join tables if needed
        if(isFound) {
            // Inner joins from the main table through the link table to the secondary table, so
            // rows with no link are excluded.
            if(isSelfRelation == false) {
                sqlString.append(" JOIN ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append(" ON ");
                sqlString.append(name);
                sqlString.append('.');
                sqlString.append(DatabaseSchema.idProperty);
                sqlString.append(" = ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append('.');
                String leftColName = relationInfo.join.columnFor(table);
                sqlString.append(leftColName);
                sqlString.append(" JOIN ");
                sqlString.append(relationInfo.secondary.tableName);
                sqlString.append(" ON ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append('.');
                String rightColName = relationInfo.join.columnFor(relationInfo.secondary);
                sqlString.append(rightColName);
                sqlString.append(" = ");
                sqlString.append(relationInfo.secondary.tableName);
                sqlString.append('.');
                sqlString.append(DatabaseSchema.idProperty);
            }
            else {
                sqlString.append(" LEFT OUTER JOIN ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append(" ON ");
                sqlString.append(name);
                sqlString.append('.');
                sqlString.append(DatabaseSchema.idProperty);
                sqlString.append(" = ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append('.');
                String rightColName = relationInfo.join.getRightColumn();
                sqlString.append(rightColName);
                sqlString.append(" LEFT OUTER JOIN ");
                sqlString.append(relationInfo.secondary.tableName);
                sqlString.append(" AS PARENT ON ");
                sqlString.append(relationInfo.join.tableName);
                sqlString.append('.');
                String leftColName = relationInfo.join.getLeftColumn();
                sqlString.append(leftColName);
                sqlString.append(" = PARENT.");
                sqlString.append(DatabaseSchema.idProperty);

            }
        }

        //Build query
        String where = buildWhereClause(query, isFound ? name : null);
        if(where != null && where.length() > 0) {
            sqlString.append(" WHERE ");
            sqlString.append(where);
            if (isSelfRelation) {
                sqlString.append(buildParentNullClause(query));
            }
        }
        // Closes the subquery opened for a UNION count.
        if(qryCount && buildUnionHiddenObjectStmt) {
            sqlString.append(")");
        }

        //Append join tablename
        String orderBy = buildOrderBy(query, isFound ? name : null);
        // ORDER BY is skipped in count mode because the single count row needs no ordering.
        if(orderBy != null && orderBy.length() > 0 && qryCount == false) {
            sqlString.append(" ORDER BY ");
            sqlString.append(orderBy);
        }

        //Build limit
        String limit = buildLimitClause(query);
        if(limit != null && limit.length() > 0) {
            sqlString.append(" LIMIT ");
            sqlString.append(limit);
        }

        return sqlString.toString();
    }

    /**
     * Runs every statement in one transaction, so any failure rolls back the whole batch. The
     * exception is logged by its subtype and rethrown. A null list does nothing.
     */
    private void executeSqlCommands(List<String> commands,SQLiteDatabase db){
        if(commands == null){
            return;
        }
        TagLogger.debug(LTAG, "executeSQLCommands");

        try{
            db.beginTransaction();
            for(String com : commands){
                db.execSQL(com);
            }
            db.setTransactionSuccessful();

        }catch(SQLiteDiskIOException e) {
            TagLogger.error(LTAG, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }catch(SQLiteFullException e) {
            TagLogger.error(LTAG, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }catch(SQLiteException e){
            TagLogger.error(LTAG, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }finally{
            db.endTransaction();
        }
    }

    //utility functions

    /**
     * Returns the given column names that the table does not have yet
     * @param tableToCheck
     * @param propertiesNamesToCheck
     * @param db
     * @return
     */
    static List<String> findMissingColumns(String tableToCheck, List<String> propertiesNamesToCheck, SQLiteDatabase db) {
        Cursor cursor = null;
        List<String> missingColumns = new ArrayList<String>(propertiesNamesToCheck);
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableToCheck + ")", null);
            if(cursor != null) {
                int propIndx = cursor.getColumnIndex("name");
                String aPropertyName = null;
                while(propIndx != -1 && cursor.moveToNext()) {
                    aPropertyName = cursor.getString(propIndx);
                    //key from cursor is the column name
                    if(aPropertyName != null) {
                        int i = missingColumns.indexOf(aPropertyName);
                        if(i >= 0) {
                            TagLogger.debug(LTAG, "checkSchemaForColumnsPresence found column: " + aPropertyName);
                            missingColumns.remove(i);
                        }
                    }
                }
            }
        } catch(SQLiteDiskIOException e) {
            TagLogger.error(LTAG, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }catch(SQLiteFullException e) {
            TagLogger.error(LTAG, "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch(SQLiteException e) {
            TagLogger.error(LTAG, "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return missingColumns;
    }

    /**
     * For each group, sets the item count to the number of ZMEDIAGROUPENTRY rows for its ID plus
     * the number of groups whose parent persistent ID equals its own. The persistent ID is a bound
     * parameter. The whole pass runs in one transaction.
     */
    private void migrateFromVersion1(SQLiteDatabase db) {
        Cursor cursor = null;
        TagLogger.warn(LTAG, "migrateDataFromVersion1To2");

        try {
            db.beginTransaction();

            cursor = db.rawQuery("select " + DatabaseSchema.idProperty.getName() + ", " + MediaItemGroup.PROPERTY_PERSISTENT_ID.getName() + " from ZMEDIAGROUP", null);
            while (cursor.moveToNext()) {
                long id = cursor.getInt(0);
                String persId = cursor.getString(1);
                String itemCount = "(Select( (Select count(*) from ZMEDIAGROUPENTRY WHERE ZGROUP=" + id + ") + (Select count(*) from ZMEDIAGROUP WHERE " + MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID + "=?)))";

                db.execSQL("UPDATE ZMEDIAGROUP SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getName() + " = " + itemCount + " WHERE " + DatabaseSchema.idProperty.getName() + "=" + id,
                        new Object[]{persId});
            }
            db.setTransactionSuccessful();

        } catch(SQLiteDiskIOException e) {
            TagLogger.error(LTAG, "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch(SQLiteFullException e) {
            TagLogger.error(LTAG, "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch(SQLiteException e) {
            TagLogger.error(LTAG, "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        TagLogger.warn(LTAG, "migrateDataFromVersion1To2 Completed");

    }

    /**
     * Deletes every row of ZMEDIAGROUP in one transaction; the link tables are not touched here.
     */
    private void migrateFromVersion4(SQLiteDatabase db) {
        TagLogger.warn(LTAG, "migrateDataFromVersion4To5");
        try {
            db.beginTransaction();
            db.execSQL("DELETE FROM " + "ZMEDIAGROUP");
            db.setTransactionSuccessful();
        } catch(SQLiteDiskIOException e) {
            TagLogger.error(LTAG, "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch(SQLiteFullException e) {
            TagLogger.error(LTAG, "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch(SQLiteException e) {
            TagLogger.error(LTAG, "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
        TagLogger.warn(LTAG, "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Recomputes every group's item count in one UPDATE, as its item links plus its child-group
     * links. For example, a group with 3 ZMEDIAGROUPENTRY rows and 2 ZMEDIAGROUPTOGROUP child rows
     * gets 5.
     */
    private void migrateFromVersion9(SQLiteDatabase db) {
        TagLogger.warn(LTAG, "migrateDataFromVersion4To5");
        try {
            db.beginTransaction();
            db.execSQL("UPDATE ZMEDIAGROUP  SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getName() +
                    " = (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ZMEDIAGROUP." +
                    MediaItemGroup.COLUMN_PRIMARY_KEY.getName() + " )  +  " +
                    "(SELECT COUNT(*)FROM ZMEDIAGROUPTOGROUP WHERE " +
                    " ZMEDIAGROUPTOGROUP.ZPARENTGROUP = ZMEDIAGROUP." +
                    MediaItemGroup.COLUMN_PRIMARY_KEY.getName() + " )");
            db.setTransactionSuccessful();
        } catch(SQLiteDiskIOException e) {
            TagLogger.error(LTAG, "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch(SQLiteFullException e) {
            TagLogger.error(LTAG, "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch(SQLiteException e) {
            TagLogger.error(LTAG, "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
        TagLogger.warn(LTAG, "migrateDataFromVersion4To5 Completed");
    }
}
