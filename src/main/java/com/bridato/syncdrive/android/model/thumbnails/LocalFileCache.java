/*
 * Keeps a persistent SQLite table that maps a type and key to a value, which the lookups treat as
 * a local file path, along with a timestamp and a CRC32 hash of that path and a file size. Every
 * public operation wraps its database work in beginAccess and endAccess. These hold a read lock
 * and keep rescheduling a main-looper message that, after 30 seconds without access, closes the
 * database on a new thread under the write lock. Writers add or refresh rows and flag them
 * deleted. Readers find values by key, test whether items are already cached by checksum or hash,
 * and filter lists down to uncached items.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalFileCache {

    private final LocalFileCacheDbHelper dbHelper;
    private final Log log;
    private FileFactory fileFactory;
    private final Handler handler;
    /**
     * Only closeTask takes the write lock. Accessors take the read lock, so they run alongside
     * each other and only exclude the closing of the helper.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Shared CRC32 instance. computeHash synchronizes on it because reset, update and getValue
     * from different threads must not interleave.
     */
    private final CRC32 checksum = new CRC32();
    /**
     * Runs on its own thread, started from the handler, so the main looper never waits for readers
     * to release the lock before the helper is closed.
     */
    private final Runnable closeTask = new Runnable() {

        @Override
        public void run() {
            lock.writeLock().lock();
            dbHelper.close();
            lock.writeLock().unlock();
        }
        
    };

    /**
     * Column names shared with the helper, whose Columns interface extends this one and adds the
     * size column.
     */
    interface Columns {
        String KEY = "key";
        String VALUE = "value";
        String TIMESTAMP = "timestamp";
        String HASH = "hash";
        String TYPE = "type";
        String DELETED = "deleted";
    }

    @Inject
    public LocalFileCache(final Context context, final Log log, final LooperUtils looperProvider, FileFactory fileFactory) {
        dbHelper = new LocalFileCacheDbHelper(context);
        this.log = log;
        this.fileFactory = fileFactory;
        // Message 1 is the delayed close request; any other message is left unhandled by returning
        // false.
        handler = new Handler(LooperUtils.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                boolean result = false;
                switch (msg.what) {
                case 1:
                    new Thread(closeTask).start();
                    result = true;
                    break;
                }
                return result;
            }
        });
    }
    
    /**
     * Cancels a pending close before taking the read lock, so the helper is not closed between
     * this call and the matching endAccess. Each call must be paired with endAccess, normally in a
     * finally block.
     */
    private void beginAccess() {
        handler.removeMessages(1);
        lock.readLock().lock();
    }
    
    private void endAccess() {
        lock.readLock().unlock();
        // Each access restarts the 30-second idle timer, so the helper is closed only once 30
        // seconds pass with no further access.
        handler.sendEmptyMessageDelayed(1, 30 * 1000);
    }

    /**
     * Hashes the name bytes followed by the size in hex; for a size of 255 the bytes of "ff" are
     * appended. The result is the CRC32 value in lowercase hex without leading zeros.
     */
    private String computeHash(final String fileName, long fileSize) {
        synchronized (checksum) {
            checksum.reset();
            checksum.update(fileName.getBytes());
            checksum.update(Long.toHexString(fileSize).getBytes());
            return Long.toHexString(checksum.getValue());
        }
    }

    /**
     * Synchronized so that writes through this object run one at a time, since the read lock from
     * beginAccess does not exclude other accessors.
     */
    public final synchronized void putEntry(final String type, final String key, final String value, final long size) {
        if (key == null) {
            throw new IllegalArgumentException("null key not supported");
        }
        if (type == null) {
            throw new IllegalArgumentException("null type not supported");
        }
        if (value == null) {
            throw new IllegalArgumentException("null value not supported");
        }
        beginAccess();
        final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.KEY, key);
            values.put(Columns.VALUE, value);
            values.put(Columns.TIMESTAMP, System.currentTimeMillis());
            values.put(LocalFileCacheDbHelper.Columns.SIZE, size);
            // Writing deleted=0 revives a row that deleteEntry flagged when the same type, key and
            // value are stored again.
            values.put(Columns.DELETED, 0);
            // The hash covers the value and size, the same inputs that containsItem and
            // getUncachedItems take from an item's local path and file size, so entries stored
            // with a local path as value are found by those lookups.
            values.put(Columns.HASH, computeHash(value, size));
            values.put(Columns.TYPE, type);
            // CONFLICT_REPLACE overwrites an existing row with the same type, key and value,
            // refreshing its timestamp. insertWithOnConflict returns -1 on failure, which is only
            // logged.
            if (-1 == sqLiteDatabase.insertWithOnConflict(LocalFileCacheDbHelper.Tables.CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE)) {
                this.log.warn("LocalFileCache", "failed to save entry, key==%s, type==%s, value==%s", key, type, value);
            }
        } finally {
            endAccess();
        }
    }

    /**
     * Returns false for a null item without touching the database. An item counts as cached when a
     * row's key equals its checksum or, failing that, a row's hash matches its local path and
     * size.
     */
    public final boolean containsItem(final DescriptionItem item) {
        boolean result = false;
        if (item != null) {
            beginAccess();
            try {
            final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            // first, look the item up by its checksum
            if (!TextUtils.isEmpty(item.getChecksum())) {
                final Cursor cursor = sqLiteDatabase.query(LocalFileCacheDbHelper.Tables.CACHE, null, Columns.KEY + "=?", new String[] { item.getChecksum() }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = true;
                }
                LocalFileCacheDbHelper.closeCursor(cursor);
            }
            // if still not found, compute the hash
            if (!result) {
                final Cursor cursor = sqLiteDatabase.query(LocalFileCacheDbHelper.Tables.CACHE, null, Columns.HASH + "=?", new String[] {
                    computeHash(item.getLocalFilePath(), item.getFileSize()) }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = true;
                }
                LocalFileCacheDbHelper.closeCursor(cursor);
            }
            } finally {
                endAccess();
            }
        }
        return result;
    }

    /**
     * Returns the items with no cache row for their path-and-size hash, or whose row timestamp is
     * older than the item's creation date. Items with the same hash collapse into one entry
     * holding the last such item, in order of first appearance. An empty list yields an empty
     * result without any query.
     */
    public final List<DescriptionItem> getUncachedItems(final List<DescriptionItem> items) {
        LinkedHashMap<String, DescriptionItem> hashToItem = new LinkedHashMap<String, DescriptionItem>();
        Iterator<DescriptionItem> iterator = items.iterator();
        beginAccess();
        try {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        while (iterator.hasNext() && !items.isEmpty()) {
            final StringBuilder where = new StringBuilder(Columns.HASH + " IN (");
            String[] args = null;
            // split the query into chunks of at most 999 bound variables
            for (int i = 0; 999 > i && iterator.hasNext(); ++i) {
                if (i > 0) {
                    where.append(", ");
                }
                final DescriptionItem item = iterator.next();
                String hash = computeHash(item.getLocalFilePath(), item.getFileSize());
                hashToItem.put(hash, item);
                where.append("?");
                // args grows by one hash per item, so 2,500 items lead to three queries with 999,
                // 999 and 502 placeholders.
                args = DatabaseUtilsCompat.appendSelectionArgs(args, new String[] { hash });
            }
            where.append(")");
            final Cursor cursor = sqLiteDatabase.query(LocalFileCacheDbHelper.Tables.CACHE, new String[] { Columns.HASH, Columns.TIMESTAMP, Columns.VALUE },
                where.toString(), args, null, null, null, null);
            try {
            for (boolean hasentry = cursor != null && cursor.moveToFirst(); hasentry == true; hasentry = cursor.moveToNext()) {
                final String hash = cursor.getString(0);
                final long timestamp = cursor.getLong(1);
                final DescriptionItem item = hashToItem.get(hash);
                if (item != null) {
                    final Date creationDate = item.getCreationDate();
                    // A row older than the item's creation date does not count: with a creation
                    // time of 2000 and a row timestamp of 1500, the item stays uncached. A null
                    // creation date, or any other row for the same hash that is new enough,
                    // removes the item.
                    if (creationDate != null && creationDate.getTime() > timestamp) {
                        continue;
                    }
                    hashToItem.remove(hash);
                }
            }
            } finally {
                LocalFileCacheDbHelper.closeCursor(cursor);
            }
        }
        } finally {
            endAccess();
        }
        return new ArrayList<DescriptionItem>(hashToItem.values());
    }

    /**
     * Looks up a non-deleted row by key and type. It returns the value only if that file exists
     * and was not modified after the row's timestamp; otherwise it returns null.
     */
    public final String findValue(final String type, final String key) {
        String result = null;
        if (type == null) {
            throw new IllegalArgumentException("null type not supported");
        }
        if (key == null) {
            throw new IllegalArgumentException("null key not supported");
        }
        beginAccess();
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(LocalFileCacheDbHelper.Tables.CACHE, new String[] { Columns.VALUE, Columns.TIMESTAMP }, Columns.KEY + "=? AND " + Columns.TYPE + "=? AND " + Columns.DELETED + "=0", new String[] { key, type }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
                long timestamp = cursor.getLong(1);
                // When more than one row matches, the second row's value and timestamp are used
                // instead of the first.
                if (1 < cursor.getCount()) {
                    cursor.moveToNext();
                    result = cursor.getString(0);
                    timestamp = cursor.getLong(1);
                }
                if (result != null) {
                    File file = new File(result);
                    // With a row timestamp of 1000 and a file last modified at 1200, the value
                    // counts as stale and null is returned, while the log line below still reports
                    // the item as found.
                    if (!file.exists() || file.exists() && file.lastModified() > timestamp) {
                        result = null;
                    }
                }
                log.verboseFormat("LocalFileCache", "item found, key==%s, type==%s, value==%s", key, type, result);
            } else {
                log.verboseFormat("LocalFileCache", "item not found, key==%s, type==%s", key, type);
            }
        } finally {
            LocalFileCacheDbHelper.closeCursor(cursor);
            log.verboseFormat("LocalFileCache", "-getValue(%s, %s)", type, key);
            endAccess();
        }
        return result;
    }

    /**
     * Like findValue, but it ignores the type and the file's modification time: it returns the
     * first non-deleted value for the key if that file exists.
     */
    public final String getValueForKey(final String key) {
        String result = null;
        if (key == null) {
            throw new IllegalArgumentException("null key not supported");
        }
        beginAccess();
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(LocalFileCacheDbHelper.Tables.CACHE, new String[] { Columns.VALUE }, Columns.KEY + "=? AND " + Columns.DELETED + "=0", new String[] { key }, null, null, null);
            if (cursor == null) {
                // The early returns still run the finally block, which closes the cursor and calls
                // endAccess.
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            result = cursor.getString(0);
            if (result != null && !FileFactory.createFile(result).exists()) {
                result = null;
            }
            log.verboseFormat("LocalFileCache", "item found, key==%s, value==%s", key, result);
        } finally {
            LocalFileCacheDbHelper.closeCursor(cursor);
            endAccess();
        }
        return result;
    }

    /**
     * Soft delete: flags every row with this type and key, whatever its value, so findValue and
     * getValueForKey skip them. putEntry with the same type, key and value clears the flag again.
     */
    public final void deleteEntry(final String type, final String key) {
        if (type == null) {
            throw new IllegalArgumentException("null type not supported");
        }
        if (key == null) {
            throw new IllegalArgumentException("null key not supported");
        }
        beginAccess();
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.DELETED, 1);
            if (0 < database.update(LocalFileCacheDbHelper.Tables.CACHE, values, Columns.KEY + "=? AND " + Columns.TYPE + "=?", new String[] { key, type })) {
                log.verboseFormat("LocalFileCache", "item deleted, key==%s, type==%s", key, type);
            } else {
                log.verboseFormat("LocalFileCache", "item not found, key==%s, type==%s", key, type);
            }
        } finally {
            endAccess();
        }
    }

    /**
     * Removes every row, including those flagged as deleted.
     */
    public final void clearCache() {
        beginAccess();
        dbHelper.getWritableDatabase().delete(LocalFileCacheDbHelper.Tables.CACHE, null, null);
        endAccess();
    }
    
}
