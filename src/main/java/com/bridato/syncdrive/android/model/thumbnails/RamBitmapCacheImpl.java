/*
 * Caches thumbnail drawables in memory on top of a disk cache, and also keeps a separate
 * byte-bounded store of bitmaps keyed by int resource ids. Lookups go through an LRU of pooled
 * CacheEntry objects, each holding a reference-counted RecyclingBitmapDrawable. On a RAM miss,
 * get() falls back to FileBitmapCache and inserts what it loads into the LRU, while put() writes
 * new bitmaps to both layers. When the LRU evicts an entry, the entry's view reference is dropped
 * and the entry goes back to its pool. Resource bitmaps are evicted oldest-first, and clear() only
 * raises a flag that the next LRU eviction acts on, unless putBitmap cancels it first.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.LruCache;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class RamBitmapCacheImpl implements RamBitmapCache {

    /**
     * The LRU is bounded by entry count rather than bytes, because RamLruCache does not override
     * sizeOf. Its values are pooled entries that are recycled when evicted.
     */
    private LruCache<String, CacheEntry> lruCache;

    private FileBitmapCache fileCache;

    /**
     * Holds resource bitmaps keyed by int id. This map, resKeyOrder and cachedBytes are changed
     * together only while holding this map's monitor.
     */
    private final Hashtable<Integer, Bitmap> resBitmaps = new Hashtable<>();

    /**
     * Records the use order of resBitmaps keys, with the oldest at index 0 and the most recently
     * used last. putBitmap evicts from the front.
     */
    private final List<Integer> resKeyOrder = new ArrayList<>();

    private final BitmapRecyclar bitmapRecyclar;

    private final Resources resources;

    /**
     * Byte budget for resBitmaps, set in the constructor to half of cacheSize.
     */
    private int maxCachedResBitmapSize;

    /**
     * Running sum of getBitmapSize over the bitmaps in resBitmaps. putBitmap keeps it in step, and
     * every clear resets it to 0.
     */
    private final AtomicInteger cachedBytes = new AtomicInteger(0);

    private int cacheSize;

    /**
     * clear() sets this flag without any lock and other threads read it, hence volatile.
     * recycleEntry lowers it after performing the clear, and putBitmap lowers it to cancel the
     * clear.
     */
    private volatile boolean clearPending;

    private final Log log;

    /**
     * RamLruCache calls this on eviction. It drops the view reference taken in cacheEntry, which
     * may release the bitmap, then returns the entry to the pool. It also performs a clear
     * requested by clear(); the flag is checked again inside the resBitmaps lock because putBitmap
     * can reset it between the two checks.
     */
    public final void recycleEntry(CacheEntry entry) {
        synchronized (this) {
            if (entry != null) {
                entry.drawable.setViewed(false);
                entry.recycle();
            } else {
                log.error("RamBitmapCacheImpl", "cache entry is null!");
            }
        }

        if (clearPending) {
            synchronized (resBitmaps) {
                if (clearPending) {
                    clearPending = false;
                    resKeyOrder.clear();
                    resBitmaps.clear();
                    cachedBytes.set(0);
                }
            }
        }
    }

    /**
     * An LRU that hands evicted entries back to the owning cache for recycling.
     */
    static class RamLruCache extends LruCache<String, CacheEntry> {

        private final RamBitmapCacheImpl owner;

        // The capacity is always 18 entries, whatever maxSize is passed.
        public RamLruCache(final int maxSize, final RamBitmapCacheImpl owner) {
            super(18);
            this.owner = owner;
        }

        @Override
        protected void entryRemoved(final boolean evicted, final String key, final CacheEntry oldValue,
                final CacheEntry newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Only evictions are recycled here. A replacement through put reports evicted as
            // false, so cacheEntry recycles the replaced entry itself.
            if (evicted) {
                owner.recycleEntry(oldValue);
            }
        }
    }

    // 'size' tracks the bitmap size in bytes
    protected static class CacheEntry implements Poolable {

        /**
         * A single pool shared by all cache instances. obtain() takes its monitor, and
         * removeBitmap sets its maximum size.
         */
        private static final ObjectPoolFactory<CacheEntry> pool = new ObjectPoolFactory<>("CE");

        RecyclingBitmapDrawable drawable;

        long lastAccess;

        boolean recyclable = true;

        /**
         * -1 means the size has not been computed yet; cacheEntry fills it in, in bytes.
         */
        int size = -1;

        /**
         * Reuses a pooled entry when one is available and allocates a new one otherwise.
         */
        private static CacheEntry obtain() {
            synchronized (CacheEntry.pool) {
                CacheEntry res = CacheEntry.pool.acquire();
                if (res == null) {
                    res = new CacheEntry();
                }
                return res;
            }
        }

        @Override
        public final void recycle() {
            // A non-recyclable entry is left untouched and is not returned to the pool.
            if (recyclable) {
                this.drawable = null;
                this.recyclable = true;
                this.size = -1;
                this.lastAccess = 0;

                CacheEntry.pool.release(this);
            }
        }
    }

    /**
     * Creates a {@link RamBitmapCacheImpl} using the specified sizing values.
     *
     * @param resources
     *            The resources used to create {@link RecyclingBitmapDrawable} objects
     * @param maxCount
     *            The RAM cache size in bytes; half of it bounds the cached resource bitmaps
     */
    public RamBitmapCacheImpl(final Resources resources, final DeviceProperties deviceProperties,
            final int maxCount, final Log log,
            final File diskCacheDir, final File diskCacheBackupDir,
            final DiskLruCacheFactory diskLruCacheFactory) {
        super();

        cacheSize = maxCount;

        this.log = log;

        CacheEntry.pool.setLog(this.log);

        this.resources = resources;

        int itemSize = deviceProperties.getThumbnailWidth();
        bitmapRecyclar = new BitmapRecyclarImpl(this.log, itemSize);

        fileCache = new FileBitmapCache(resources, deviceProperties, this.log, diskLruCacheFactory,
                diskCacheDir, diskCacheBackupDir, bitmapRecyclar);

        // Half the byte budget goes to resource bitmaps, and the cast drops any fraction. For
        // example, a cacheSize of 16,777,216 gives 8,388,608.
        maxCachedResBitmapSize = (int) (cacheSize * 0.5f);

        this.log.verboseFormat("RamBitmapCacheImpl", "RaM cache size: %dbytes, mMaxCachedResBitmapSize: %dbytes",
                cacheSize, maxCachedResBitmapSize);

        // The LRU receives this object as owner so that its evictions reach recycleEntry.
        lruCache = new RamLruCache(18, this);
    }

    @Override
    public final void removeBitmap(final int coeffPool) {
        // Sets the entry pool's maximum to coeffPool and the bitmap recycler's pool to twice that,
        // so 10 gives 10 and 20.
        CacheEntry.pool.setMaxPoolSize(coeffPool);
        bitmapRecyclar.setMaxPoolSize(coeffPool * 2);
    }

    @Override
    public final boolean contains(final String key) {
        // snapshot() returns a copy, so this check does not change the LRU order, unlike getEntry.
        return lruCache.snapshot().containsKey(key);
    }

    @Override
    public final void configure(final boolean withDiskConfiguration, final boolean clearResCache) {
        synchronized (this) {
            // Every entry passes through entryRemoved with evicted set to true, so each one is
            // recycled. If any entry was present, a pending resource clear also runs.
            lruCache.evictAll();
        }
        if (clearResCache) {
            synchronized (resBitmaps) {
                resBitmaps.clear();
                resKeyOrder.clear();
                cachedBytes.set(0);
            }
        }

        // Delegates to the disk cache with both flags set and then closes it.
        if (withDiskConfiguration && (fileCache != null)) {
            fileCache.configure(true, true);
            fileCache.closeDiskCache();
        }
    }

    /**
     * Returns null on a miss and also when the entry's drawable is parked, because its bitmap was
     * already handed to the recycler. Otherwise it adds a cache reference. getEntry moves the key
     * to the most recent position.
     */
    private synchronized BitmapDrawable getCachedDrawable(final String key) {
        BitmapDrawable result = null;
        CacheEntry entry = getEntry(key);
        if (entry != null) {
            entry.lastAccess = System.currentTimeMillis();
            if (entry.drawable != null) {
                if (entry.drawable.isParked()) {
                    log.verboseFormat("RamBitmapCacheImpl", "already parked in pool.");
                    return result;
                } else {
                    entry.drawable.setCached(true);
                }
            }
            result = entry.drawable;
        }
        return result;
    }

    @Override
    public final BitmapDrawable getDrawable(final String key) {
        return getCachedDrawable(key);
    }

    @Override
    public final synchronized BitmapDrawable get(final String key, final boolean isRecyclable) {
        BitmapDrawable result = getCachedDrawable(key);
        if (result == null) {
            CacheEntry entry = CacheEntry.obtain();
            entry.recyclable = isRecyclable;
            result = fileCache.getCachedDrawable(key);

            if (result == null || (result.getBitmap() == null)) {
                return result;
            }
            result = putEntry(key, result, entry, System.currentTimeMillis());
            if (result instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable)result).setCached(true);
            }
        }
        return result;
    }

    /**
     * Adds the specified entry to the memory cache.
     *
     * @param key
     *            The key identifying the entry to be added to the cache.
     * @param entry
     *            The entry to be added to the cache.
     */
    private BitmapDrawable putEntry(final String key, final BitmapDrawable drawable, final CacheEntry entry,
            final long lastAccess) {
        // The drawable must be a RecyclingBitmapDrawable, or the cast throws ClassCastException.
        // The passed drawable is returned even when cacheEntry keeps an existing entry instead.
        entry.lastAccess = lastAccess;
        entry.drawable = (RecyclingBitmapDrawable)drawable;

        cacheEntry(key, entry);

        return entry.drawable;
    }

    /**
     * Returns the size (in bytes) of a bitmap.
     */
    @SuppressLint("NewApi")
    private int getBitmapSize(final Bitmap bitmap) {
        int size = 0;
        if (bitmap != null) {
            // Before KitKat the size is row bytes times height, so a 100x100 ARGB_8888 bitmap
            // gives 400 × 100 = 40,000. From KitKat on it is the allocation size, which can be
            // larger for a reused bitmap. A null bitmap yields 0.
            size =
                    (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) ? bitmap.getRowBytes() * bitmap.getHeight()
                            : bitmap.getAllocationByteCount();
        } else {
            log.error("RamBitmapCacheImpl", "get allocated bitmap size, bitmap is null");
        }
        return size;
    }

    private void cacheEntry(final String key, final CacheEntry entry) {
        entry.size = getBitmapSize(entry.drawable.getBitmap());

        // An existing entry is kept rather than replaced, because a replacement would bypass
        // recycling; an entry whose drawable is parked (its bitmap already released) is replaced
        // and only the entry goes back to the pool. The view
        // reference below is added in either case.
        CacheEntry existing = getEntry(key);
        if (existing == null || (existing.drawable != null && existing.drawable.isParked())) {
            lruCache.put(key, entry);
            if (existing != null) {
                existing.recycle();
            }
        }
        entry.drawable.setViewed(true);
    }

    /**
     * lruCache.get counts a hit and moves the key to the most recent position, unlike contains().
     */
    private CacheEntry getEntry(final String key) {
        return lruCache.get(key);
    }

    /**
     * Returns false for a missing key or a missing drawable.
     */
    private boolean isParked(final String key) {
        CacheEntry entry = getEntry(key);
        return entry != null && entry.drawable != null && entry.drawable.isParked();
    }

    @Override
    public final synchronized BitmapDrawable put(final String key, final Bitmap bitmap, final long lastAccess,
            final boolean isRecyclable) {
        BitmapDrawable cachedDrawable = null;
        // An existing key keeps its cached drawable unless it is parked, the passed bitmap is not
        // used, and only a cache reference is added, as in get().
        if (contains(key) && !isParked(key)) {
            cachedDrawable = getEntry(key).drawable;
            if (cachedDrawable != null) {
                // Increase the ref counter as it is done during get().
                ((RecyclingBitmapDrawable)cachedDrawable).setCached(true);
            }
        } else {
            CacheEntry entry = CacheEntry.obtain();
            entry.recyclable = isRecyclable;
            entry.drawable = new RecyclingBitmapDrawable(log, resources, bitmap, bitmapRecyclar);
            cachedDrawable = putEntry(key, entry.drawable, entry, lastAccess);
            // Cache bitmap on disk
            Bitmap cachedBitmap = entry.drawable.getBitmap();
            // The bitmap is also written to the disk cache under the same key and lastAccess.
            fileCache.put(key, cachedBitmap, lastAccess, isRecyclable);
            if (entry.drawable instanceof RecyclingBitmapDrawable) {
                entry.drawable.setCached(true);
            }
            cachedDrawable = entry.drawable;
        }
        return cachedDrawable;
    }

    @Override
    public final synchronized void removeBitmapByKey(final String key) {
        // Runs only when the recycler holds no square bitmaps and the key is not yet in RAM. It
        // preloads the disk copy into the LRU with a view reference but no cache reference, and
        // the disk result must be a RecyclingBitmapDrawable for the cast.
        if (!bitmapRecyclar.hasSquareBitmaps() && !lruCache.snapshot().containsKey(key)) {
            CacheEntry entry = CacheEntry.obtain();
            entry.lastAccess = System.currentTimeMillis();
            entry.recyclable = true;

            entry.drawable = (RecyclingBitmapDrawable)fileCache.getCachedDrawable(key);
            if (entry.drawable != null) {
                if (entry.drawable.getBitmap() != null) {
                    cacheEntry(key, entry);
                } else {
                    log.error("RamBitmapCacheImpl", "bitmap is null for: %s", entry.drawable);
                }
            }
        }
    }

    @Override
    public final void putBitmap(final int resKey, final Bitmap bitmap) {
        // Evicts the oldest resource bitmaps until the new one fits. For example, with a budget of
        // 8,388,608, 8,000,000 bytes cached and 1,000,000 incoming, entries leave from the front
        // until the cached total plus 1,000,000 is at most 8,388,608.
        int bitmapSize = getBitmapSize(bitmap);
        synchronized (resBitmaps) {
            // Storing a bitmap cancels any pending clear from clear().
            clearPending = false;
            while ((cachedBytes.get() + bitmapSize) > maxCachedResBitmapSize) {
                if (!resKeyOrder.isEmpty() && !resBitmaps.isEmpty()) {
                    Integer i = resKeyOrder.get(0);
                    // If the oldest key is the one being put, it moves to the back and the method
                    // returns without storing the new bitmap or changing cachedBytes.
                    if (i.intValue() == resKey) {
                        resKeyOrder.remove(0);
                        resKeyOrder.add(i);
                        // added bitmap already touched before
                        // no need to remove anything here
                        return;
                    }
                    Bitmap b2 = resBitmaps.remove(i);
                    resKeyOrder.remove(0);
                    if (b2 != null) {
                        cachedBytes.addAndGet(-getBitmapSize(b2));
                    } else {
                        log.error("RamBitmapCacheImpl", "no match for resKey: %d", i);
                    }
                    continue;
                }
                // Reached when the budget is exceeded while no keys are tracked, for example a
                // single bitmap larger than the whole budget with nothing cached. Everything is
                // dropped, and the bitmap is then stored regardless of its size.
                log.error("RamBitmapCacheImpl", "data out of sync,reset all");
                resKeyOrder.clear();
                resBitmaps.clear();
                cachedBytes.set(0);
                break;
            }
            // Replacing an existing key subtracts the old bitmap's size, so cachedBytes counts
            // each key once.
            Bitmap previous = resBitmaps.put(resKey, bitmap);
            if (previous != null) {
                cachedBytes.addAndGet(-getBitmapSize(previous));
            }
            touchResKey(resKey);
            cachedBytes.addAndGet(bitmapSize);

            if (resKeyOrder.size() != resBitmaps.size()) {
                log.error("RamBitmapCacheImpl", "data out of sync, size doens't match");
            }
        }
    }

    private void touchResKey(final int resKey) {
        // Moves resKey to the end unless it is already last. Integer.valueOf makes remove() match
        // by value instead of treating resKey as an index.
        if (resKeyOrder.isEmpty() || (resKeyOrder.get(resKeyOrder.size() - 1).intValue() != resKey)) {
            resKeyOrder.remove(Integer.valueOf(resKey));
            resKeyOrder.add(resKey);
        }
    }

    @Override
    public final Bitmap getBitmap(final int resKey) {
        synchronized (resBitmaps) {
            // A lookup marks the key as the most recently used.
            touchResKey(resKey);
            return resBitmaps.get(resKey);
        }
    }

    @Override
    public final void clear() {
        // Only sets the flag. The clear itself runs in recycleEntry on the next LRU eviction, and
        // a putBitmap before then cancels it.
        clearPending = true;
    }

    @Override
    public final BitmapRecyclar getBitmapRecyclar() {
        return bitmapRecyclar;
    }
}
