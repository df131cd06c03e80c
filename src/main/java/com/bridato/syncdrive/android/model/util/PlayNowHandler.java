/*
 * Keeps a play queue of songs in a temporary SQLite table. Each row holds a serialized
 * SongDescriptionItem, the hash codes used to find it again, and separate positions for normal and
 * shuffled play. Every public operation takes the shared static lock, lets openDatabase open the
 * connection and create the table if needed, works on the static connection, and usually notifies
 * observers of the playnow content URI after a change. Appends take the next orderNumber,
 * reorderItems and shuffleOrder rewrite positions, and the previous/next lookups walk orderNumber
 * or shuffleNumber, drawing random rows without a shuffle number when a shuffled sequence runs
 * out. Because the table is temporary, closeDatabase empties the queue.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.minonia.android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayNowHandler implements Constants {

    /**
     * Static so that all instances and the static isEmpty serialize access to the one shared
     * connection. Java monitors are reentrant, so getPreviousItem can call getNextItemOrShuffle
     * while already holding this lock.
     */
    private static final Object lock = new Object();
    private final Log log;

    private final Context context;
    /**
     * Every song written to or read from a blob goes through these factories, wrapped around
     * in-memory byte streams.
     */
    private final ObjectOutputStreamFactory outputStreamFactory;
    private final ObjectInputStreamFactory inputStreamFactory;
    /**
     * Shared connection, null until the first openDatabase and again after closeDatabase. Queries
     * on it assume an earlier openDatabase call in the same locked operation.
     */
    private static SQLiteDatabase database = null;
    /**
     * Kept after closeDatabase, so reopening reuses the same helper.
     */
    private static OpenHelper openHelper = null;
    private static Uri baseUri = null;
    private static Uri playNowUri = null;

    /**
     * Opens content.db at schema version 2. onCreate makes no tables because PlayNowTable is
     * created as a temporary table on every fresh open instead.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, "content.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // On an upgrade from an older version, a persistent PlayNowTable is dropped if one
            // exists and the empty onCreate is called, so nothing is rebuilt here.
            log.error("PlayNowHandler", "Upgrading database, this will drop tables and recreate.");
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "PlayNowTable"));
            onCreate(db);
        }
    }

    /**
     * Only stores dependencies; nothing touches the database until an operation calls
     * openDatabase.
     */
    @Inject
    public PlayNowHandler(Context context, Log logger, ObjectOutputStreamFactory outputStreamFactory,
                          ObjectInputStreamFactory inputStreamFactory) {
        this.context = context;
        this.log = logger;
        this.outputStreamFactory = outputStreamFactory;
        this.inputStreamFactory = inputStreamFactory;
    }

    /**
     * Gets the uri for this content provider
     */
    public static Uri getPlayNowUri() {
        // Built once and cached in static fields; later calls return the same Uri.
        if (playNowUri == null) {
            if (baseUri == null) {
                baseUri = Uri.parse("content://com.minonia.cscontentprovider");
            }
            playNowUri = Uri.withAppendedPath(baseUri, "playnow");
        }
        return playNowUri;
    }

    /**
     * @return true if the database open was needed
     */
    @SuppressWarnings("PMD.EmptyCatchBlock")
    private boolean openDatabase() {
        log.verboseFormat("PlayNowHandler", "openDatabase");
        boolean needed_open = false;
        // A connection that is null or closed is (re)opened and an open one is reused, so each
        // operation can call this at its start.
        if (database == null || !database.isOpen()) {
            log.verboseFormat("PlayNowHandler", "openDatabase: Needed to open the database!");
            needed_open = true;
            if (openHelper == null) {
                openHelper = new OpenHelper(context);
            }
            database = openHelper.getWritableDatabase();
            try {
                // SQLite drops a TEMPORARY table when its connection closes, so the table is
                // created on each fresh open. The column order fixes the indexes readItem uses on
                // SELECT * rows: id 0, hashCode 1, songItemHashCode 2, songItem 3, orderNumber 4,
                // shuffleNumber 5. id, as INTEGER PRIMARY KEY, is assigned by SQLite. A failure
                // here is only printed, and the method still reports that it opened the database.
                database.execSQL(String.format(
                        "CREATE TEMPORARY TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s BLOB, %s INTEGER, %s INTEGER)",
                        "PlayNowTable",
                        "id",
                        "hashCode",
                        "songItemHashCode",
                        "songItem",
                        "orderNumber",
                        "shuffleNumber"
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log.verboseFormat("PlayNowHandler", "openDatabase: Database is still open");
        }
        return needed_open;
    }

    /**
     * Appends a song to the end of the playnow table.
     *
     * @param songItem
     * @return the added item, or null if it could not be stored
     */
    public final PlayNowDescriptionItem addSong(SongDescriptionItem songItem) {
        synchronized (lock) {
            // The song is serialized into the row's blob, so every later read rebuilds a separate
            // object from those bytes.
            openDatabase();
            try {
                PlayNowDescriptionItem playNowDescriptionItem = null;
                ObjectOutputStream objectOutputStream;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ContentValues values;
                objectOutputStream = outputStreamFactory.createObjectOutputStream(baos);
                objectOutputStream.writeObject(songItem);
                objectOutputStream.flush();
                objectOutputStream.close();

                playNowDescriptionItem = new PlayNowDescriptionItem(songItem);
                values = new ContentValues();
                values.put("hashCode", playNowDescriptionItem.hashCode());
                values.put("songItemHashCode", songItem.hashCode());
                values.put("songItem", baos.toByteArray());
                // Appends after the current last position: with orderNumbers 0 to 4 in the table,
                // the new row gets 5. shuffleNumber -1 marks the row as not yet placed in the
                // shuffle sequence, so getNextItemOrShuffle can later draw it at random.
                values.put("orderNumber",
                        getMaxOrderNumber() + 1);
                values.put("shuffleNumber", -1);
                baos.close();
                // insert returns -1 on failure; then no change is announced and null is returned.
                if (-1 == database.insert("PlayNowTable", null, values)) {
                    return null;
                }
                notifyChanged();
                return playNowDescriptionItem;
            } catch (Exception e) {
                log.warn("PlayNowHandler", "addToPlayNow(%s), %s", songItem, e);
            }
            return null;
        }
    }

    /**
     * Returns the highest orderNumber, or 0 when the query yields no row. It uses the static
     * connection without locking, so callers must hold the lock and have opened the database.
     */
    private static int getMaxOrderNumber() {
        Cursor cursor = database.rawQuery(
                String.format("SELECT MAX(%s) FROM %s", "orderNumber", "PlayNowTable"),
                null);
        int maxOrderNumber = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                maxOrderNumber = cursor.getInt(0);
            }
            cursor.close();
        }
        return maxOrderNumber;
    }

    /**
     * Gives every row a position from a fresh random permutation. For example, rows A, B and C
     * shuffled into C, A, B get C 0, A 1 and B 2. The updates run in one transaction, so an
     * exception leaves the earlier shuffle numbers unchanged: endTransaction without
     * setTransactionSuccessful rolls back. Observers are notified either way.
     */
    public final void shuffleOrder() {
        synchronized (lock) {
            openDatabase();
            Cursor cursor = database.rawQuery(
                    String.format("SELECT %s FROM %s", "hashCode", "PlayNowTable"),
                    null);
            List<String> hashCodes = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    hashCodes.add(cursor.getString(0));
                }
                cursor.close();
            }
            Collections.shuffle(hashCodes);
            database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                int i;
                for (i = 0; i < hashCodes.size(); i++) {
                    // The same ContentValues is reused, and put replaces its single shuffleNumber
                    // entry on each pass.
                    values.put("shuffleNumber", i);
                    String whereClause = String.format("%s = \"%s\"",
                            "hashCode", hashCodes.get(i));
                    database.update("PlayNowTable", values, whereClause, null);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                log.verboseWithThrowable("PlayNowHandler", "shuffleOrder()", e);
            } finally {
                database.endTransaction();
            }
            notifyChanged();
        }
    }

    /**
     * Reorders PlayNowDescriptionItems based on the order of the list and removes the given items.
     *
     * @param playNowDescriptionItems
     * @param toDelete
     * @return true if the reorder succeeded, false otherwise
     */
    public final boolean reorderItems(List<PlayNowDescriptionItem> playNowDescriptionItems,
                                      List<PlayNowDescriptionItem> toDelete) {
        // Sets each listed item's orderNumber to its index in the list, then deletes the rows of
        // toDelete, all in one transaction. Listed items that have no row are skipped, and rows
        // not in the list keep their old orderNumber. For example, a list [X, Y] gives X 0 and Y
        // 1.
        int i;
        synchronized (lock) {
            openDatabase();
            database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for (i = 0; i < playNowDescriptionItems.size(); i++) {
                    PlayNowDescriptionItem playNowDescriptionItem = playNowDescriptionItems.get(i);
                    values.put("orderNumber", i);
                    String whereClause = String.format("%s = %d",
                            "hashCode", playNowDescriptionItem.hashCode());
                    Cursor cursor = database.query("PlayNowTable",
                            new String[]{"hashCode"},
                            whereClause, null, null, null, null);
                    // The update runs only when the lookup finds a row; a hashCode held by several
                    // rows updates all of them.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            database.update("PlayNowTable", values, whereClause, null);
                        }
                        cursor.close();
                    }
                }
                // A null toDelete removes nothing. Deletes match on hashCode, the same key used
                // for the reorder.
                if (toDelete != null) {
                    for (PlayNowDescriptionItem deleteMe : toDelete) {
                        String whereClause = String.format("%s = ?",
                                "hashCode");
                        database.delete("PlayNowTable", whereClause,
                                new String[]{String.valueOf(deleteMe.hashCode())});
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                log.verboseWithThrowable("PlayNowHandler", "reorderPlayNowDescriptionItem()", e);
                // The finally block still runs after this return, ending the transaction without
                // success and so discarding every update and delete above. No change is announced.
                return false;

            } finally {
                database.endTransaction();
            }
            notifyChanged();
            return true;
        }
    }

    /**
     * Updates an item
     *
     * @param playNowDescriptionItem
     * @param songItem
     * @return the updated item, or null if it was not updated
     */
    public final PlayNowDescriptionItem updateItem(PlayNowDescriptionItem playNowDescriptionItem, SongDescriptionItem songItem) {
        // Replaces the stored song of an existing row while keeping its hashCode, orderNumber and
        // shuffleNumber, so the row keeps its place in both orders. The returned item is built
        // from the new song, with the old item's hash code as the constructor's second argument.
        synchronized (lock) {
            openDatabase();
            try {
                ObjectOutputStream objectOutputStream;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                objectOutputStream = outputStreamFactory.createObjectOutputStream(baos);
                objectOutputStream.writeObject(songItem);
                objectOutputStream.flush();
                objectOutputStream.close();

                PlayNowDescriptionItem newPlayNowItem = new PlayNowDescriptionItem(songItem,
                        playNowDescriptionItem.hashCode());
                ContentValues values = new ContentValues();
                values.put("hashCode", playNowDescriptionItem.hashCode());
                values.put("songItemHashCode", songItem.hashCode());
                values.put("songItem", baos.toByteArray());
                baos.close();

                String whereClause = String.format("%s = %d",
                        "hashCode", playNowDescriptionItem.hashCode());
                Cursor cursor = database.query("PlayNowTable",
                        new String[]{"hashCode"},
                        whereClause,
                        null,
                        null,
                        null,
                        null);
                if (cursor == null) {
                    return null;
                }
                // A result is returned only when the row exists and the update changed at least
                // one row. Otherwise the cursor is closed and null is returned without a
                // notification.
                if (cursor.getCount() > 0 && database.update("PlayNowTable", values, whereClause, null) > 0) {
                    cursor.close();
                    notifyChanged();
                    return newPlayNowItem;
                }
                cursor.close();
            } catch (Exception e) {
                log.warn("PlayNowHandler", "updatePlayNowDescriptionItem(%s, %s), %s", playNowDescriptionItem, songItem,
                        e);
            }
        }
        return null;
    }

    /**
     * Appends songs to the playnow table
     *
     * @param items
     * @param position
     * @return the item created for the song at the given position
     */
    public final PlayNowDescriptionItem addSongsAt(List<DescriptionItem> items, int position) {
        // Appends every SongDescriptionItem in items, in list order, after the current last
        // position. position does not change where songs go; it only picks which created item is
        // returned. Entries that are not songs are skipped but still count for position.
        synchronized (lock) {
            PlayNowDescriptionItem pnButFirstItem = null;
            // A negative position is treated as 0, the first entry in items.
            if (position < 0) {
                position = 0;
            }
            openDatabase();
            // Read once before the loop and advanced per song, so the batch gets consecutive
            // numbers. Example: with a maximum of 4, items [song A, a non-song entry, song C] and
            // position 2 store A at 5 and C at 6 and return C's item. With position 1 the skipped
            // entry makes the result null.
            int maxOrder = getMaxOrderNumber();
            database.beginTransaction();
            try {
                for (int i = 0; i < items.size(); i++) {
                    SongDescriptionItem songDescriptionItem = null;
                    try {
                        if (!(items.get(i) instanceof SongDescriptionItem)) {
                            continue;
                        }
                        songDescriptionItem = (SongDescriptionItem) items.get(i);
                        ContentValues values = new ContentValues();
                        ObjectOutputStream objectOutputStream;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        objectOutputStream = outputStreamFactory.createObjectOutputStream(baos);
                        objectOutputStream.writeObject(songDescriptionItem);
                        objectOutputStream.flush();
                        objectOutputStream.close();

                        PlayNowDescriptionItem playNowDescriptionItem =
                                new PlayNowDescriptionItem(songDescriptionItem);
                        if (i == position) {
                            pnButFirstItem = playNowDescriptionItem;
                        }
                        values.put("hashCode", playNowDescriptionItem.hashCode());
                        values.put("songItemHashCode", songDescriptionItem.hashCode());
                        values.put("songItem", baos.toByteArray());
                        values.put("orderNumber", maxOrder + 1);
                        values.put("shuffleNumber", -1);
                        baos.close();
                        database.insert("PlayNowTable", null, values);
                        maxOrder += 1;
                    } catch (Exception e) {
                        // A failure for one song is only logged. The loop goes on, and the songs
                        // already inserted stay in the transaction, which is still committed.
                        log.warn("PlayNowHandler", "addToPlayNow(%s) %s", songDescriptionItem, e);
                    }
                }
                // Reached whenever the loop finishes, since per-song exceptions are caught inside
                // it.
                database.setTransactionSuccessful();
                notifyChanged();
            } finally {
                database.endTransaction();
            }
            return pnButFirstItem;
        }
    }

    /**
     * @param playNowDescriptionItem
     * @return true if the item was removed
     */
    public final boolean removeItem(PlayNowDescriptionItem playNowDescriptionItem) {
        // Deletes every row whose hashCode equals the item's and announces a change only when at
        // least one row was removed; an exception gives false.
        synchronized (lock) {
            try {
                boolean removed = false;
                openDatabase();
                String where = String.format("%s = ?", "hashCode");
                removed = database.delete("PlayNowTable", where,
                        new String[]{String.valueOf(playNowDescriptionItem.hashCode())}) != 0;
                if (removed) {
                    notifyChanged();
                }
                return removed;
            } catch (Exception e) {
                log.warn("PlayNowHandler", "removeFromPlayNow(%s) %s", playNowDescriptionItem, e);
            }
            return false;
        }
    }

    /**
     * Finds a row by its stored hashCode, passed as text and bound as a query argument, and
     * rebuilds the first match with readItem. No row or an error gives null.
     */
    public final PlayNowDescriptionItem getItemByHashCode(String hashCode) {
        synchronized (lock) {
            try {
                openDatabase();
                String query = String.format("SELECT t1.* FROM %s t1 WHERE hashCode=?", "PlayNowTable");
                Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(hashCode)});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        PlayNowDescriptionItem returnItem = readItem(cursor);
                        cursor.close();
                        return returnItem;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                log.warn("PlayNowHandler", "getPlayNowDescriptionItem(%s) %s", hashCode, e);
            }
            return null;
        }
    }

    /**
     * Removes song items from the playnow table
     *
     * @param lastPlayIds
     * @return the number of removed rows
     */
    public final int removeBySongHashCodes(ArrayList<Integer> lastPlayIds) {
        // Deletes rows by songItemHashCode rather than by the queue key, so one id removes every
        // row holding that song hash. Example: ids [7, 7], where two rows carry 7, delete both on
        // the first pass and none on the second, returning 2. No transaction wraps the loop, so if
        // a delete throws, the rows removed before it stay removed and their count is returned.
        synchronized (lock) {
            int deleted = 0;
            try {
                openDatabase();
                for (Integer seedHashCode : lastPlayIds) {
                    String where = String.format("%s = ?",
                            "songItemHashCode");
                    deleted += database.delete("PlayNowTable", where, new String[]{String.valueOf(seedHashCode)});
                }
                if (deleted != 0) {
                    notifyChanged();
                }
                return deleted;
            } catch (Exception e) {
                log.warn("PlayNowHandler", "removeFromPlayNow(%s) %s", lastPlayIds, e);
            }
            return deleted;
        }
    }

    /**
     * Gets the item preceding the given one in play order, falling back to the first item
     *
     * @param playNowDescriptionItem
     * @param shuffle
     */
    public final PlayNowDescriptionItem getPreviousItem(PlayNowDescriptionItem playNowDescriptionItem, boolean shuffle) {
        // Uses shuffleNumber instead of orderNumber when shuffle is set. A failure or an empty
        // result falls back to getNextItemOrShuffle(null, shuffle), which reenters the same lock.
        synchronized (lock) {
            try {
                openDatabase();
                String column = "orderNumber";
                if (shuffle) {
                    column = "shuffleNumber";
                    //If the DB doesnt have a shuffle order number, put it in the order it was requested.
                    String useRandomValue = String.format(
                            "UPDATE %s SET %s = ((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                            "PlayNowTable",
                            column, column, "PlayNowTable", column, column,
                            "hashCode", playNowDescriptionItem.hashCode());
                    // The current item gets a number one above the highest present: with shuffle
                    // numbers up to 4 it gets 5. When every row is still -1, the subquery returns
                    // -1, so it gets 0. A row that already has a number is left as it is.
                    database.execSQL(useRandomValue);
                }
                String query;
                if (playNowDescriptionItem != null) {
                    // The self-join takes the given item's position from t2 and selects the
                    // greatest position below it, skipping rows still at -1. Example: positions 0,
                    // 1 and 2, with the given item at 1, return the row at 0. With the item at 0
                    // no row matches, and the fallback returns the lowest non-negative row, which
                    // is the item itself.
                    query = String.format(
                            "SELECT t1.* FROM %s t1 INNER JOIN (SELECT %s, %s FROM %s WHERE hashCode=\"%s\") t2 ON t1.%s < t2.%s WHERE t1.%s >= 0 order by %s DESC LIMIT 1",
                            "PlayNowTable", "id", column, "PlayNowTable",
                            playNowDescriptionItem.hashCode(), column, column, column,
                            column);
                } else {
                    // Without an item, the first row by position is returned. This query does not
                    // exclude -1, which sorts first.
                    query = String.format("SELECT * FROM %s order by %s LIMIT 1", "PlayNowTable", column);
                }
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        PlayNowDescriptionItem returnItem = readItem(cursor);
                        cursor.close();
                        return returnItem;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                log.warn("PlayNowHandler", "getNextSong(%s) %s", playNowDescriptionItem, e);
            }
            return getNextItemOrShuffle(null, shuffle);
        }
    }

    /**
     * Returns the row after the given item in orderNumber or, with shuffle, shuffleNumber order,
     * counting only rows whose number is 0 or more. A null item means the first such row. When
     * shuffle is on and nothing follows, the sequence is extended with a random row that has no
     * shuffle number yet.
     */
    public final PlayNowDescriptionItem getNextItemOrShuffle(PlayNowDescriptionItem playNowDescriptionItem,
                                                             boolean shuffle) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                openDatabase();
                String column;
                String query;
                if (shuffle) {
                    column = "shuffleNumber";
                } else {
                    column = "orderNumber";
                }
                if (playNowDescriptionItem != null) {
                    query = String.format(
                            "SELECT t1.* FROM %s t1 INNER JOIN (SELECT %s, %s FROM %s WHERE hashCode=\"%s\") t2 ON t1.%s > t2.%s WHERE t1.%s >= 0 order by %s LIMIT 1",
                            "PlayNowTable",
                            "id", column, "PlayNowTable",
                            playNowDescriptionItem.hashCode(), column, column, column, column);
                } else {
                    // In shuffle mode, when every row is still -1, this finds nothing and the
                    // random draw below chooses the first row.
                    query = String.format("SELECT * FROM %s WHERE %s >= 0 order by %s LIMIT 1", "PlayNowTable",
                            column, column);
                }
                cursor = database.rawQuery(query, null);
                if (cursor == null) {
                    return null;
                }
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // readItem runs while the cursor is open; the finally block closes it after
                    // the value has been computed.
                    return readItem(cursor);
                } else if (shuffle) {
                    // Closed here because the variable is reused for the second query; the finally
                    // block then closes only that second cursor.
                    cursor.close();
                    if (playNowDescriptionItem != null) {
                        //If the DB doesnt have a shuffle order number, put it in the order it was requested.
                        String nextRandomValue = String.format(
                                "UPDATE %s SET %s = ((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                                "PlayNowTable",
                                "shuffleNumber",
                                "shuffleNumber",
                                "PlayNowTable", "shuffleNumber",
                                "shuffleNumber",
                                "hashCode",
                                playNowDescriptionItem.hashCode());
                        // The current item takes max + 1 if it is still -1, so it cannot come back
                        // as the random draw below.
                        database.execSQL(nextRandomValue);
                    }
                    // Pick a random item that has no shuffle number yet.
                    query = String.format("SELECT * FROM %s WHERE %s = -1", "PlayNowTable",
                            "shuffleNumber");
                    cursor = database.rawQuery(query, null);
                    // Example: rows A at 0, B at 1, C and D at -1, with current item B. Nothing
                    // lies above 1, so C or D is drawn; say D, which is set to 2. The next call
                    // from D draws C and sets it to 3. After that every row has a number, and a
                    // call from C returns null.
                    if (cursor != null && cursor.getCount() > 0) {
                        Random random = new Random();
                        cursor.moveToPosition(random.nextInt(cursor.getCount()));
                        PlayNowDescriptionItem playNowDescriptionItem2 = readItem(cursor);
                        String nextRandomValue = String.format(
                                "UPDATE %s SET %s = ((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                                "PlayNowTable",
                                "shuffleNumber",
                                "shuffleNumber",
                                "PlayNowTable", "shuffleNumber",
                                "shuffleNumber",
                                "hashCode",
                                playNowDescriptionItem2.hashCode());
                        // The drawn row is numbered before it is returned, so the following call
                        // continues from it instead of drawing it again.
                        database.execSQL(nextRandomValue);
                        return playNowDescriptionItem2;
                    }
                }
            } catch (Exception e) {
                log.warn("PlayNowHandler", "getNextSong(%s) %s", playNowDescriptionItem, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached when no row follows in plain order, when shuffle finds no row still at -1,
            // or after an error.
            return null;
        }
    }

    /**
     * Reads an internal item
     *
     * @param cursor
     * @return the item at the cursor's position, or null if it could not be read
     */
    private PlayNowDescriptionItem readItem(Cursor cursor) {
        // Expects a row in table column order, as SELECT * gives: column 3 is the songItem blob.
        // Column 1 is hashCode, and its value goes in as the constructor's second argument under
        // the local name orderNumber. Returns null when the blob does not hold a
        // SongDescriptionItem or reading fails. The cursor stays open and positioned for the
        // caller.
        byte[] byteArray;
        ObjectInputStream objectInputStream;
        PlayNowDescriptionItem playNowDescriptionItem = null;
        SongDescriptionItem songDescriptionItem = null;
        try {
            // read from database
            byteArray = cursor.getBlob(3);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(byteArray)) {
                objectInputStream = inputStreamFactory.createObjectInputStream(bais);
                int orderNumber = cursor.getInt(1);
                // A null stream from the factory leaves the result null.
                if (objectInputStream != null) {
                    try {
                        Object object = objectInputStream.readObject();
                        if (object instanceof SongDescriptionItem) {
                            songDescriptionItem = (SongDescriptionItem) object;
                            playNowDescriptionItem = new PlayNowDescriptionItem(songDescriptionItem, orderNumber);
                        }
                    } catch (IllegalStateException e) {
                        log.verboseWithThrowable("PlayNowHandler", "deserialize()", e);
                    } finally {
                        objectInputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            log.verboseWithThrowable("PlayNowHandler", "getItemFromCursor()", e);
        }

        return playNowDescriptionItem;
    }

    /**
     * Gets all the items in the playnow table
     */
    public final List<PlayNowDescriptionItem> getAllItems() {
        List<PlayNowDescriptionItem> result = new ArrayList<>();
        Cursor cursor;
        byte[] byteArray;
        synchronized (lock) {
            ObjectInputStream objectInputStream;
            openDatabase();
            // Rows come in ascending orderNumber, ignoring shuffle positions. With this projection
            // the blob is column 2 and hashCode column 1, unlike the SELECT * layout readItem
            // expects.
            cursor = database.query("PlayNowTable", new String[]{"id", "hashCode", "songItem"}, null, null, null,
                    null, "orderNumber");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        PlayNowDescriptionItem playNowDescriptionItem = null;
                        SongDescriptionItem songDescriptionItem = null;
                        // read from database
                        byteArray = cursor.getBlob(2);
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(byteArray)) {
                            objectInputStream = inputStreamFactory.createObjectInputStream(bais);
                            int orderNumber = cursor.getInt(1);
                            if (objectInputStream != null) {
                                try {
                                    Object object = objectInputStream.readObject();
                                    if (object instanceof SongDescriptionItem) {
                                        songDescriptionItem = (SongDescriptionItem) object;
                                        playNowDescriptionItem = new PlayNowDescriptionItem(songDescriptionItem,
                                                orderNumber);
                                    }
                                } catch (IllegalStateException e) {
                                    log.verboseWithThrowable("PlayNowHandler", "deserialize()", e);
                                } finally {
                                    objectInputStream.close();
                                }
                            }
                        }
                        // Rows that do not decode are left out, so the list can be shorter than
                        // the table.
                        if (playNowDescriptionItem != null) {
                            result.add(playNowDescriptionItem);
                        }
                    } catch (Exception e) {
                        log.verboseWithThrowable("PlayNowHandler", "getPlayNowList()", e);
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gets the first or the last item in the playnow table
     */
    public final PlayNowDescriptionItem getEdgeItem(boolean getFirstItem) {
        synchronized (lock) {
            openDatabase();
            PlayNowDescriptionItem playNowDescriptionItem = null;
            // Sorted by orderNumber; only one end row is decoded, in the same way as getAllItems.
            Cursor cursor = database.query("PlayNowTable", new String[]{"id", "hashCode", "songItem"}, null, null,
                    null, null, "orderNumber");
            int orderNumber;
            if (cursor != null) {
                try {
                    byte[] byteArray;
                    ObjectInputStream objectInputStream;
                    SongDescriptionItem songDescriptionItem;
                    // moveToFirst picks the lowest orderNumber and moveToLast the highest. Both
                    // return false on an empty cursor, so nothing is decoded and null is returned.
                    if ((getFirstItem && cursor.moveToFirst()) || (!getFirstItem && cursor.moveToLast())) {
                        orderNumber = cursor.getInt(1);
                        try {
                            // read from database
                            byteArray = cursor.getBlob(2);
                            try (ByteArrayInputStream bais = new ByteArrayInputStream(byteArray)) {
                                objectInputStream = inputStreamFactory.createObjectInputStream(bais);
                                songDescriptionItem = null;
                                if (objectInputStream != null) {
                                    try {
                                        Object object = objectInputStream.readObject();
                                        if (object instanceof SongDescriptionItem) {
                                            songDescriptionItem = (SongDescriptionItem) object;
                                            playNowDescriptionItem =
                                                    new PlayNowDescriptionItem(songDescriptionItem, orderNumber);
                                        }
                                    } catch (IllegalStateException e) {
                                        log.verboseWithThrowable("PlayNowHandler", "deserialize()", e);
                                    } finally {
                                        objectInputStream.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.verboseWithThrowable("PlayNowHandler", "getPlayNowList()", e);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return playNowDescriptionItem;
        }
    }

    /**
     * Gets a page of items from the playnow listing.
     *
     * @param startPosition
     * @param count
     */
    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    public final DescriptionContainer<DescriptionItem> getPlayNowPage(int startPosition, int count) {
        ArrayList<DescriptionItem> playNowDescriptionItems = new ArrayList<>();
        DescriptionContainer<DescriptionItem> container = new DescriptionContainer<>();
        synchronized (lock) {
            openDatabase();
            Cursor cursor =
                    database.rawQuery(String.format("SELECT Count(*) FROM %s", "PlayNowTable"), null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    container.setTotalCount(cursor.getInt(0));
                }
                cursor.close();
            }
            // startPosition is 1-based and used as a row offset in orderNumber order.
            // Example: startPosition 10 and count 5 return up to five rows from the tenth on.
            // The total count set above covers all rows.
            String selectQuery = String.format("SELECT * FROM %s order by %s LIMIT ? OFFSET ?",
                    "PlayNowTable", "orderNumber");
            cursor = database.rawQuery(selectQuery,
                    new String[] {String.valueOf(count), String.valueOf(startPosition - 1)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        PlayNowDescriptionItem item = readItem(cursor);
                        // Rows that readItem cannot decode come back as null and are left out, so
                        // a page can hold fewer than count items.
                        if (item != null) {
                            playNowDescriptionItems.add(item);
                        }
                    } catch (Exception e) {
                        log.verboseWithThrowable("PlayNowHandler", "getPlayNowList()", e);
                    }
                }
                cursor.close();
            }
            container.setResultList(playNowDescriptionItems);
            // Records the 1-based startPosition as given, not the offset derived from it.
            container.setStartItem(startPosition);
        }

        return container;
    }

    /**
     * closeDatabase
     */
    public final void closeDatabase() {
        synchronized (lock) {
            final long start = System.currentTimeMillis();
            log.verboseFormat("PlayNowHandler", "closeDatabase");
            // Closing the connection drops the temporary PlayNowTable, so this empties the queue.
            // The next openDatabase creates an empty table, and isEmpty reports true until then.
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            } else {
                log.verboseFormat("PlayNowHandler", "closeDatabase: Database is already closed.");
            }
            final long time = System.currentTimeMillis() - start;
            log.verboseFormat("PlayNowHandler", "clearPlayNowList: %s ms", time);
        }
        // Observers are notified outside the lock, even when the database was already closed.
        notifyChanged();
    }

    /**
     * Announces a change on the playnow URI through the content resolver; with no context nothing
     * is sent.
     */
    private void notifyChanged() {
        if (context != null) {
            context.getContentResolver().notifyChange(getPlayNowUri(), null);
        }
    }

    /**
     * Static and never opens the database: a null or closed connection means the temporary table
     * is gone, so the result is true. Otherwise at most one row is fetched and its presence gives
     * false. A query error is printed and also leaves true.
     */
    public static boolean isEmpty() {
        synchronized (lock) {
            boolean returnFlag = true;
            if (database != null && database.isOpen()) {
                Cursor cursor = null;
                try {
                    cursor = database
                            .rawQuery(String.format("SELECT * FROM %s LIMIT 1", "PlayNowTable"), null);
                    if (cursor != null && 1 <= cursor.getCount()) {
                        returnFlag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return returnFlag;
        }
    }

}
