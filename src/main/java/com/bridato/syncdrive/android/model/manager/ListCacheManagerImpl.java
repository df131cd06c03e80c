/*
 * Owns a disk LRU cache in the model cache directory and clears it, together with a RAM
 * description handler, on request. The constructor stores the thumbnail cache size in a static
 * field, which ModelCacheParams copies when it is built. It then opens the disk cache at once,
 * because autoInit defaults to true. A clear deletes the open disk cache and reopens an empty one
 * under the shared lock, then clears the RAM handler outside the lock. The conditional clears act
 * only while cacheClearPending is true, and every clear sets it false.
 */
package com.bridato.syncdrive.android.model.manager;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.thumbnails.DiskLruCache;
import com.bridato.syncdrive.android.model.thumbnails.DiskLruCacheFactory;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.minonia.android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ListCacheManagerImpl implements ListCacheManager {

    private final Object lock = new Object();

    private final ObjectOutputStreamFactory outputStreamFactory;

    private final ObjectInputStreamFactory inputStreamFactory;

    private final RamDescriptionContainerHandler ramDescriptionHandler;

    private final DiskLruCacheFactory diskLruCacheFactory;

    private final FileContentMapper fileContentMapper;

    private Log log;

    /**
     * Static, so it is shared across instances and must be set before a ModelCacheParams is
     * created, since its initializer copies it into size.
     */
    private static int diskCacheSize;

    /**
     * Stays true until the first clear of any kind, so the first clearCacheIfPending or resetCache
     * call empties the caches even if they were never used.
     */
    private boolean cacheClearPending = true;

    private DiskLruCache diskCache;

    private ModelCacheParams cacheParams;

    /**
     * Set false after every init attempt, including skipped or failed ones, with waiters on lock
     * notified; a clear sets it true.
     */
    private boolean diskCacheNeedsInit = true;

    @Inject
    public ListCacheManagerImpl(DeviceProperties deviceProperties, Log log,
            ObjectOutputStreamFactory outputStreamFactory,
            ObjectInputStreamFactory inputStreamFactory,
            DataStorage dataStorage,
            RamDescriptionContainerHandler ramDescriptionHandler,
            FileContentMapper fileContentMapper,
            DiskLruCacheFactory diskLruCacheFactory) {
        this.log = log;
        this.outputStreamFactory = outputStreamFactory;
        this.inputStreamFactory = inputStreamFactory;
        diskCacheSize = (int) deviceProperties.getThumbnailCacheSize();
        this.ramDescriptionHandler = ramDescriptionHandler;
        this.fileContentMapper = fileContentMapper;
        this.diskLruCacheFactory = diskLruCacheFactory;

        log.verboseFormat("ListCacheManagerImpl", "mDiskCacheSize: %d", diskCacheSize);

        this.cacheParams = new ModelCacheParams(new File(dataStorage.getModelCachePath()));
        if (cacheParams.autoInit) {
            initDiskCache();
        }
    }

    private void initDiskCache() {
        synchronized (lock) {
            // An open cache is kept as it is, so repeated calls do not reopen it.
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = cacheParams.directory;
                File diskCacheFile = cacheParams.directory;
                if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    // Only use disk cache if we have enough space
                    if (diskCacheDir.getUsableSpace() > cacheParams.size) {
                        try {
                            final long start = System.currentTimeMillis();
                            diskCache = diskLruCacheFactory
                                    .createCache(diskCacheFile, diskCacheDir, 4
                                            , 1, cacheParams.size);
                            log.verboseFormat("ListCacheManagerImpl",
                                    "Disk cache initialized, took: %dms, size: %dbytes",
                                    System.currentTimeMillis() - start, cacheParams.size);
                        } catch (IOException e) {
                            // Dropping the directory makes every later init attempt skip the disk
                            // cache.
                            cacheParams.directory = null;
                            log.verboseWithThrowable("ListCacheManagerImpl", "initDiskCache - %s", e);
                        }
                    }
                }
            }

            diskCacheNeedsInit = false;
            lock.notifyAll();
        }
    }

    private void clearDiskCache() {
        synchronized (lock) {
            // The pending flag is cleared first, so even a failed delete counts as the one pending
            // clear.
            cacheClearPending = false;
            diskCacheNeedsInit = true;
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                    log.verboseFormat("ListCacheManagerImpl", "Disk cache cleared");
                } catch (IOException e) {
                    log.verboseWithThrowable("ListCacheManagerImpl", "clearCache - %s", e);
                }
                // The reference is dropped and init runs again, which opens a fresh, empty cache
                // in the same directory when space allows.
                diskCache = null;
                initDiskCache();
            }
        }
        // The RAM handler is cleared outside the lock and on every call, including when no disk
        // cache was open.
        if (ramDescriptionHandler != null) {
            ramDescriptionHandler.clearAll();
        }
    }

    @Override
    public final void clearCache() throws ModelException {
        clearDiskCache();
    }

    @Override
    public final void clearCacheIfPending() throws ModelException {
        if (cacheClearPending) {
            clearDiskCache();
        }
    }

    /**
     * Behaves exactly like clearCacheIfPending.
     */
    @Override
    public final void resetCache() throws ModelException {
        if (cacheClearPending) {
            clearDiskCache();
        }
    }

    /**
     * This inner class will hold Model cache initialization parameters.
     */
    public static class ModelCacheParams {

        public File directory;

        {
            // These values are set before the constructor body runs, and the field declarations
            // below have no initializers, so the values stay. size copies the static diskCacheSize
            // as it is at that moment.
            diskCacheEnabled = true;
            autoInit = true;
            size = diskCacheSize;
        }

        public boolean diskCacheEnabled;

        public boolean autoInit;

        public int size;

        public ModelCacheParams(File directory) {
            this.directory = directory;
        }
    }

}
