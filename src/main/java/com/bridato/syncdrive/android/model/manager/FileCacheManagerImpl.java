/*
 * Keeps an in-memory LRU index of preview files on disk, keyed by file name and weighed by file
 * size. It deletes a file from disk when its entry is dropped or replaced by a different file.
 * buildPreviewCache fills the index once from the preview directory, or skips the scan when the
 * stored data version is older. insert and remove block on the shared lock until that build has
 * finished, so buildPreviewCache must run on some thread before they can return; getCacheInfo and
 * clearCache do not wait.
 */
package com.bridato.syncdrive.android.model.manager;

import android.support.v4.util.LruCache;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.io.FileFactory;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileCacheManagerImpl extends LruCache<String, FileCacheInfo> implements FileCacheManager {

    private final Log log;

    private final TextUtils textUtils;

    private final ThreadUtils threadUtils;

    private final PreferenceManager preferenceManager;

    /**
     * NEW until buildPreviewCache starts, INITIALIZING during the scan, and INITIALIZED once
     * waiters may proceed; guarded by lock.
     */
    private enum InitState {
        NEW, INITIALIZING, INITIALIZED;
    }

    private final String cacheDirPath;

    private final FileFactory fileFactory;

    private final Object lock = new Object();

    private final DataStorage dataStorage;

    private InitState initState = InitState.NEW;

    @Override
    public final FileCacheInfo getCacheInfo(String fileName) {
        return get(fileName);
    }

    /**
     * LruCache calls this on eviction, on explicit removal and when put replaces a value. The
     * backing file is deleted only for entries whose folder name equals the preview directory. It
     * is deleted only when the entry is gone (new value null) or replaced by an object with a
     * different cache file name or size. Putting the same object again, or one with an equal name
     * and size, keeps the file.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, FileCacheInfo oldFileCacheInfo,
            FileCacheInfo newFileCacheInfo) {
        log.verboseFormat("FileCacheManagerImpl", "+entryRemoved(%s)", oldFileCacheInfo);

        if (TextUtils.equals(oldFileCacheInfo.getFolderName(), this.cacheDirPath)) {
            boolean entryRemoved = false;
            if (newFileCacheInfo == null) {
                // the element is being removed
                entryRemoved = true;
            } else if (oldFileCacheInfo == newFileCacheInfo) {
                // the same element is put again, its file is kept
                entryRemoved = false;
            } else if (oldFileCacheInfo != null && newFileCacheInfo != null
                    && (!TextUtils.equals(oldFileCacheInfo
                    .getCacheFileName(), newFileCacheInfo.getCacheFileName()) || oldFileCacheInfo
                    .getFileSize() != newFileCacheInfo.getFileSize())) {
                // the element is being replaced with a new version
                entryRemoved = true;
            }
            if (entryRemoved) {
                File toDelete = FileFactory.createFile(oldFileCacheInfo.getCacheFileName());
                toDelete.delete();
                log.verboseFormat("FileCacheManagerImpl", "entryRemoved(%s) file delete", oldFileCacheInfo);
            }
        }

        log.verboseFormat("FileCacheManagerImpl", "-entryRemoved(%s)", oldFileCacheInfo);
    }

    /**
     * Each entry is weighed by its file size, so the capacity is a byte budget. With a 10,000,000
     * limit, three 4,000,000-byte files cannot all fit, and putting the third evicts the least
     * recently used one.
     */
    @Override
    protected int sizeOf(String key, FileCacheInfo value) {
        return (int) value.getFileSize();
    }

    @Inject
    public FileCacheManagerImpl(Log log, FileFactory fileFactory,
            DataStorage dataStorage,
            DeviceProperties deviceProperties, PreferenceManager preferenceManager,
            TextUtils textUtils, ThreadUtils threadUtils) {

        // The capacity is fixed here from the device's maximum file cache size, narrowed to int.
        super(Long.valueOf(deviceProperties.getMaxFileCacheSize()).intValue());

        this.log = log;
        this.fileFactory = fileFactory;
        this.preferenceManager = preferenceManager;
        this.textUtils = textUtils;
        this.threadUtils = threadUtils;
        this.dataStorage = dataStorage;

        cacheDirPath = dataStorage.getPreviewPath();
    }

    /**
     * Only the first call does any work; later calls find initState past NEW and return.
     */
    public final void buildPreviewCache() {
        synchronized (lock) {
            if (InitState.NEW == initState) {
                initState = InitState.INITIALIZING;

                synchronized (lock) {
                    int cachedValidVersion = Integer.valueOf(preferenceManager.getString(
                            "preview_image_version", "0"));

                    // The version defaults to "0" when it was never stored. A stored version below
                    // 4, such as 0 or 3, skips the directory scan and writes "4", so this run
                    // starts with an empty index and a later build that reads "4" scans the
                    // directory.
                    if (4 > cachedValidVersion) {
                        // cached data is no longer valid, clear it
                        dataStorage.getPreviewFile(false);
                        preferenceManager.putString("preview_image_version", "4");

                        log.verboseFormat("FileCacheManagerImpl",
                                "buildPreviewCache, data is no longer valid, clear, current: %d, valid: %d"
                                , cachedValidVersion, 4);
                    } else {
                        try {

                            File cacheDir = FileFactory.createFile(cacheDirPath);
                            if (cacheDir.exists() && cacheDir.isDirectory()) {
                                File[] files = cacheDir.listFiles();
                                log.verboseFormat("FileCacheManagerImpl", "buildPreviewCache, files.size: %d",
                                        files.length);

                                // Only regular files are indexed, keyed by bare name, with the
                                // absolute path as the cache file name and the length as the size;
                                // subfolders are only logged. Each put may evict older entries
                                // once the budget is exceeded.
                                for (File file : files) {
                                    if (file.isFile()) {
                                        FileCacheInfo fileCacheInfo = new FileCacheInfo();
                                        fileCacheInfo.setFileName(file.getName());
                                        fileCacheInfo
                                                .setCacheFileName(textUtils, file.getAbsolutePath());
                                        fileCacheInfo.setFileSize(file.length());
                                        put(fileCacheInfo.getFileName(), fileCacheInfo);
                                    } else {
                                        log.verboseFormat("FileCacheManagerImpl", "folder: %s", file);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.verboseFormat("FileCacheManagerImpl", "buildPreviewCache, exc: %s", e);
                        }
                    }

                    // This is reached in both branches and after a caught scan failure, and
                    // notifyAll wakes the threads blocked in waitForInit.
                    initState = InitState.INITIALIZED;
                    lock.notifyAll();
                }
            }
        }
    }

    @Override
    public final void clearCache() {
        evictAll();
    }

    @Override
    public final void insert(FileCacheInfo cacheInfo) {

        log.verboseFormat("FileCacheManagerImpl", "+insert(%s)", cacheInfo);

        // Blocks until buildPreviewCache has set INITIALIZED; if no build ever runs, this call
        // never returns.
        waitForInit();

        put(cacheInfo.getFileName(), cacheInfo);

        log.verboseFormat("FileCacheManagerImpl", "-insert(%s)", cacheInfo);
    }

    @Override
    public final FileCacheInfo remove(FileCacheInfo cacheInfo) {

        log.verboseFormat("FileCacheManagerImpl", "+remove(%s)", cacheInfo);

        waitForInit();

        // LruCache.remove by file name triggers entryRemoved with a null new value, which deletes
        // the backing file when its folder is the preview directory.
        FileCacheInfo removed = remove(cacheInfo.getFileName());

        log.verboseFormat("FileCacheManagerImpl", "-remove(%s), removed=%s", cacheInfo, removed);

        return cacheInfo;
    }

    /**
     * Waits on lock in a loop, so a wakeup re-checks the state before leaving. If the thread is
     * interrupted, the wait stops and the caller continues even though the build may not have
     * finished.
     */
    private void waitForInit() {

        try {
            synchronized (lock) {
                for (; ; ) {
                    // check whether we are initialized
                    if (InitState.INITIALIZED == initState) {
                        break;
                    }
                    // wait for initialization to complete
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            ThreadUtils.currentThread().interrupt();
        }

    }

}
