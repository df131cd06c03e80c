/*
 * Records failed thumbnail URLs as hashes paired with an error code. A RAM-only entry expires
 * after a timeout; a persisted entry gets an SQLite row plus a RAM copy. containsUrl checks RAM
 * first and falls back to a database query, caching a hit, while getErrCode reads only RAM-only
 * entries. Every public method holds one static lock, which also serializes the shared CRC32 and
 * the database handle. The database opens lazily and is closed 30 seconds after the last open
 * call, or at once by clear.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;

import com.minonia.android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Remembers URLs whose thumbnail request failed, keyed by a CRC32 hex string. Keeps a RAM cache of
 * the 30 latest entries plus an SQLite table. containsUrl only ever reports code 400.
 */
@Singleton
public class ThumbnailRetryHash {

    private static final String TAG = "ThumbnailRetryHash";
    private static final String DATABASE_NAME = "thumbnail.db";
    private static final int SCHEMA_VERSION = 1;
    private static final String TABLE_NAME = "retryHash";

    /**
     * Takes the lock so the database is never closed while a locked method is using it.
     */
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                closeDatabase();
            }
        }
    };

    private SQLiteDatabase database;
    /**
     * Static, so it is shared by every instance along with the static openHelper.
     */
    private static final Object lock = new Object();

    private final Context context;
    private final Log log;
    private final CRC32 crc;
    private final Handler handler;
    private final Map<String, RamHashData> ramCache;

    /**
     * Created once, with the context of the first instance that opens the database.
     */
    private static OpenHelper openHelper;

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the row key; the UNIQUE constraint allows at most one row per URL hash.
            String sql = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER)", TABLE_NAME,
                                                                                "id", "urlHash", "errCode");
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A schema version change discards all stored failures.
            log.error(TAG, "Upgrading database, this will drop tables and recreate.");
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
            onCreate(db);
        }
    }

    @Inject
    public ThumbnailRetryHash(Context context, Log log) {
        this.context = context;
        this.log = log;
        this.crc = new CRC32();
        // Binds to the Looper of the constructing thread, which must have one; the close runnable
        // runs there.
        this.handler = new Handler();
        this.ramCache = new LinkedHashMap<String, RamHashData>() {
            private static final long serialVersionUID = 1L;
            // The map keeps insertion order, so once a put pushes the size to 31 the earliest
            // inserted hash is evicted; re-putting an existing key does not move it.
            protected boolean removeEldestEntry(Map.Entry<String, RamHashData> eldest) {
                return 30 < size();
            }
        };
    }

    /**
     * Callers hold the lock. Every call pushes the 30-second close back, so steady use keeps the
     * database open. Returns true only when this call opened it.
     */
    private boolean openDatabase() {
        boolean openNow = false;
        if (database == null || !database.isOpen()) {
            if (openHelper == null) {
                openHelper = new OpenHelper(context);
            }
            database = openHelper.getWritableDatabase();
            openNow = true;
        }
        handler.removeCallbacks(closeRunnable);
        handler.postDelayed(closeRunnable, 30000); // 30 seconds timeout
        return openNow;
    }

    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            log.verboseFormat(TAG, "closeDatabase. close");
            database.close();
            database = null;
        }
    }

    private String hashUrl(String url) {
        // Reset before and after use because one CRC32 instance serves every call; the lock keeps
        // calls from interleaving.
        crc.reset();
        crc.update(url.getBytes());
        // Hex without leading zeros, so a checksum of 0x0000abcd yields "abcd".
        String hash = Long.toHexString(crc.getValue());
        crc.reset();
        return hash;
    }

    /**
     * Returns Long.MAX_VALUE for a RAM-only entry, the new row id for a persisted one, and -1 for
     * an empty URL or a failed write.
     */
    public final long insertUrlErrCode(String url, int errCode, boolean nonPersisted) {
        long id = -1;
        if (!TextUtils.isEmpty(url)) {
            log.verboseFormat(TAG, "insertUrlErrCode(%s): %d", url, errCode);

            synchronized (lock) {
                final String hash = hashUrl(url);
                if (nonPersisted) {
                    ramCache.put(hash, new RamHashData(errCode, System.currentTimeMillis(), true));
                    id = Long.MAX_VALUE;
                } else {
                    openDatabase();
                    ContentValues values = new ContentValues();
                    try {
                        values.put("urlHash", hashUrl(url));
                        values.put("errCode", errCode);
                        // A hash already in the table violates UNIQUE; insert then returns -1
                        // without throwing, and the RAM entry below is still stored.
                        id = database.insert(TABLE_NAME, null, values);
                        ramCache.put(hash, new RamHashData(errCode, System.currentTimeMillis(), nonPersisted));
                    } catch (Exception e) {
                        log.warn(TAG, "insertItemHash(%s): %s", url, e);
                    }
                }
            }
        }
        return id;
    }

    /**
     * Returns -1 for an empty URL, for a missing or persisted entry, or for an expired entry,
     * which is also removed.
     */
    public final int getErrCode(String url, long externalExpireTimeoutMillis) {
        int errCode = -1;

        if (TextUtils.isEmpty(url)) {
            return errCode;
        }

        synchronized (lock) {
            final String hash = hashUrl(url);
            // -1 selects the 15-minute default; for example, an entry 20 minutes old is then
            // removed and -1 returned.
            final long expireTimeoutMillis = (-1 != externalExpireTimeoutMillis)
                                                ? externalExpireTimeoutMillis
                                                : TimeUnit.MINUTES.toMillis(15); // Default, refresh after 15 mins
            RamHashData ramData = ramCache.get(hash);
            if (null != ramData && ramData.nonPersisted) {
                // Math.abs keeps the age positive if the clock moved backwards.
                if (Math.abs(System.currentTimeMillis() - ramData.timestamp) > expireTimeoutMillis) {
                    ramCache.remove(hash);
                } else {
                    errCode = ramData.errCode;
                }
            }
        }
        return errCode;
    }

    public final boolean containsUrl(String url, int errCode) {
        boolean res;
        if (TextUtils.isEmpty(url)) {
            res = false;
        } else {
            synchronized (lock) {
                final String hash = hashUrl(url);
                RamHashData ramData = ramCache.get(hash);
                // A RAM entry with any code other than 400 still falls through to the database
                // query.
                if (null != ramData && ramData.errCode == 400) {
                    if (ramData.nonPersisted) {
                        final long expireTimeoutMillis = TimeUnit.MINUTES.toMillis(15); // refresh after 15mins
                        if (expireTimeoutMillis >= Math.abs(System.currentTimeMillis() - ramData.timestamp)) {
                            // Returns directly from inside the synchronized block; the monitor is
                            // released on return.
                            return true;
                        } else {
                            // An expired RAM-only entry yields false without consulting the
                            // database.
                            ramCache.remove(hash);
                            res = false;
                        }
                    } else {
                        res = true;
                    }
                } else {
                    openDatabase();

                    Cursor cursor = null;
                    boolean contains = false;
                    try {
                        cursor = database.query(TABLE_NAME, new String[] { "urlHash", "errCode" }, "urlHash = ? AND errCode = ?",
                                           new String[] { hashUrl(url), "400" }, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            // A database hit is cached as a persisted RAM entry, so later calls
                            // answer without querying.
                            ramCache.put(hash, new RamHashData(400, System.currentTimeMillis(), false));
                            log.verboseFormat(TAG, "%s doesn't have a thumbnail", url);
                            contains = true;
                        }
                    } catch (Exception e) {
                        log.warn(TAG, "containsUrl(%s): %s", url, e);
                    } finally {
                        closeCursor(cursor);
                    }
                    res = contains;
                }
            }
        }
        return res;
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public final void clear() {
        synchronized (lock) {
            ramCache.clear();
            try {
                openDatabase();
                // A null where clause deletes every row; the database is then closed right away
                // instead of after the timeout.
                int deleted = database.delete(TABLE_NAME, null, null);
                log.verboseFormat(TAG, "deleted: %d", deleted);
            } catch (Exception e) {
                log.verboseWithThrowable(TAG, "clearDb, e: %s", e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * timestamp is the insertion time in milliseconds; only RAM-only entries are ever checked
     * against it.
     */
    private static class RamHashData {
        int errCode;
        long timestamp;
        boolean nonPersisted;
        public RamHashData(int errCode, long timestamp, boolean nonPersisted) {
            this.errCode = errCode;
            this.timestamp = timestamp;
            this.nonPersisted = nonPersisted;
        }
    }
}
