/*
 * Keeps the scan state static and guarded by one lock: whether a scan runs, whether another was
 * asked for meanwhile, and the last scanner built. This lets requestScan and waitForScan work
 * without a reference to a scanner. Each scan counts pictures, videos and songs into counts slots
 * 0, 1 and 2, then reports gallery and audio to the listener; the gallery figures are sums of
 * slots 0 and 1. Scans run on threads from the given factory, one at a time, and requests made
 * during a scan collapse into a single rerun.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFilterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Counts the media on the device, per kind, that are not backed up yet and in all (pictures,
 * videos, songs; the gallery is pictures and videos together), on a thread of its own. A scan
 * runs when asked (startScan, rescan, requestScan), when the configuration changes while the
 * scanner is started, and after each uploaded item. The listener hears each changed count; the
 * sync waits for a running scan before it reads the media (waitForScan).
 */
@Singleton
public class LocalMediaScanner implements UploadQueue.OnMediaUploadListener {

    /**
     * Called on the scan thread, not the main thread, with -1 for a count that could not be read.
     */
    public interface OnLocalMediaListener {
        void onMediaCountChanged(LatestMediaLoader.MediaType mediaType, int pendingCount, int totalCount);
    }

    private static final String TAG = "LocalMediaScanner";
    /** Longest wait of waitForScan for a running scan. */
    private static final long MAX_WAIT_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * Guards scanning, scanRequested, instance and the listener registration, and is the monitor
     * that waitForScan waits on. Being static, it is shared by every scanner built.
     */
    private static final Object scanLock = new Object();
    private static LocalMediaScanner instance;
    /**
     * True from the moment startScan claims the scan until the worker finds no further request.
     */
    private static boolean scanning;
    /**
     * Set when startScan is called during a scan; the worker reads and clears it to decide on one
     * more pass.
     */
    private static boolean scanRequested;
    /**
     * Created once and shared; it calls rescan on the scanner whose start created it.
     */
    static ApiConfigManager.ApiConfigManagerChangeListener syncConfigurationListener;

    final ApiConfigManager apiConfigManager;
    final Log log;
    private final Context context;
    private final ExcludePathsHelper excludePathsHelper;
    private final LocalFileCache localFileCache;
    private final LocalDescriptionFactory localDescriptionFactory;
    private final PermissionManager permissionManager;
    private final ThreadFactory threadFactory;
    /**
     * Bound to the main looper, so the work that stop posts runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once at the end of each scan; while it is null, counts are stored but not reported.
     */
    private OnLocalMediaListener listener;
    /** {pending, total} per kind, -1 until counted. */
    private final int[][] counts = {{-1, -1}, {-1, -1}, {-1, -1}};

    /**
     * Takes what the app's module hands it; the scan reads the media store through the local
     * description factory, leaves out the excluded folders and counts as pending what the local
     * file cache does not hold.
     */
    public LocalMediaScanner(Context context, ApiConfigManager apiConfigManager,
            FilePathHashtableHandler filePathHashtableHandler, ExcludePathsHelper excludePathsHelper,
            LocalFileCache localFileCache, Storage storage, LocalDescriptionFactory localDescriptionFactory,
            LocalDescriptionHelper localDescriptionHelper, Log log, TypeRecognizationUtils typeRecognizationUtils,
            PreferenceManager preferenceManager, Provider<UploadQueue> uploadQueueProvider,
            LocalDocumentsHandler localDocumentsHandler, PermissionManager permissionManager,
            IntentFilterFactory intentFilterFactory, SyncConfigurationPrefHelper syncConfigurationPrefHelper,
            ThreadFactory threadFactory) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.excludePathsHelper = excludePathsHelper;
        this.localFileCache = localFileCache;
        this.localDescriptionFactory = localDescriptionFactory;
        this.log = log;
        this.permissionManager = permissionManager;
        this.threadFactory = threadFactory;
        // The newest scanner replaces any earlier one as the target of requestScan.
        synchronized (scanLock) {
            instance = this;
        }
    }

    public final void setListener(OnLocalMediaListener listener) {
        this.listener = listener;
    }

    /** Rescans whenever the configuration changes, until stop. */
    public final void start() {
        synchronized (scanLock) {
            if (syncConfigurationListener == null) {
                syncConfigurationListener = new ApiConfigManager.ApiConfigManagerChangeListener() {
                    @Override
                    public void onConfigChanged(ConfigChangedType configChangedType) {
                        rescan();
                    }
                };
            }
            // added once (the manager ignores a listener it has), again after a stop
            apiConfigManager.addChangeListener(syncConfigurationListener);
        }
        // A first scan runs right away rather than waiting for a configuration change.
        startScan();
    }

    public final void stop() {
        // Only queues the work on the main looper, so it runs later, not before stop returns.
        handler.post(new SyncConfigurationListenerRemover(this));
    }

    public final void rescan() {
        startScan();
    }

    /** Starts a scan unless one runs; one asked for while a scan runs follows it. */
    public final void startScan() {
        // Checking and setting scanning under the lock means two callers can never both start a
        // worker: the second only marks a rerun.
        synchronized (scanLock) {
            if (scanning) {
                scanRequested = true;
                return;
            }
            scanning = true;
        }
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                boolean again;
                // Loops while requests arrived during the last pass; three requests during one
                // scan still cause just one more pass.
                do {
                    try {
                        scan();
                    } catch (RuntimeException e) {
                        log.warnWithThrowable(TAG, "scan failed: %s", e);
                    }
                    // Reading and clearing the request and clearing scanning happen in one locked
                    // step. A startScan racing with the end of a pass is therefore either seen
                    // here or starts a new worker.
                    synchronized (scanLock) {
                        again = scanRequested;
                        scanRequested = false;
                        if (!again) {
                            scanning = false;
                            // Wakes every thread blocked in waitForScan.
                            scanLock.notifyAll();
                        }
                    }
                } while (again);
            }
        }).start();
    }

    /** A scan by the scanner the app made, if there is one. */
    public static void requestScan() {
        // The instance is read under the lock but startScan is called outside it, since startScan
        // takes the lock itself.
        LocalMediaScanner scanner;
        synchronized (scanLock) {
            scanner = instance;
        }
        if (scanner != null) {
            scanner.startScan();
        }
    }

    /** Returns once no scan runs (or after a bounded wait). */
    public static void waitForScan() {
        // The deadline is fixed once, so a wakeup before the scan ends only shortens the next wait
        // instead of restarting the two minutes.
        final long end = System.currentTimeMillis() + MAX_WAIT_MS;
        synchronized (scanLock) {
            long left;
            // Returns at once when no scan runs; the loop also covers wakeups while a rerun keeps
            // scanning true.
            while (scanning && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    scanLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and gives up waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void scan() {
        log.verboseFormat(TAG, "> scan");
        // The slot indexes and item types here must match those used in countMedia and
        // getMediaCounts.
        count(LatestMediaLoader.MediaType.PICTURE, 0, "PICTURE");
        count(LatestMediaLoader.MediaType.VIDEO, 1, "MOVIE");
        count(LatestMediaLoader.MediaType.AUDIO, 2, "SONG");
        OnLocalMediaListener l = listener;
        if (l != null) {
            // Only gallery and audio are reported; the separate picture and video counts are
            // stored but not sent.
            int[] gallery = getMediaCounts(LatestMediaLoader.MediaType.GALLERY);
            l.onMediaCountChanged(LatestMediaLoader.MediaType.GALLERY, gallery[0], gallery[1]);
            int[] audio = getMediaCounts(LatestMediaLoader.MediaType.AUDIO);
            l.onMediaCountChanged(LatestMediaLoader.MediaType.AUDIO, audio[0], audio[1]);
        }
        log.verboseFormat(TAG, "< scan");
    }

    private void count(LatestMediaLoader.MediaType mediaType, int index, String typeOfItem) {
        int[] value = {-1, -1};
        // Without storage permission the slot is reset to {-1, -1}, so an earlier count is not
        // kept.
        if (permissionManager.hasPermissions(context, PermissionConstant.storagePermissions)) {
            List<DescriptionItem> items = collect(typeOfItem, contentTypeOf(mediaType));
            if (items != null) {
                List<DescriptionItem> uncached = localFileCache.getUncachedItems(items);
                // A total can be known while pending is -1, when the cache returns no list; 10
                // items with 7 uncached give {7, 10}.
                value = new int[] {uncached == null ? -1 : uncached.size(), items.size()};
            }
        }
        // Locks the array itself, apart from scanLock, because countMedia may write from another
        // thread while a scan runs.
        synchronized (counts) {
            counts[index] = value;
        }
        log.verboseFormat(TAG, "%s: pending %d of %d", mediaType, value[0], value[1]);
    }

    /**
     * The device's media of the type, one item a file name, without the excluded folders; null
     * when the media store can't be read.
     */
    private List<DescriptionItem> collect(String typeOfItem, ExcludePathsHelper.ContentType contentType) {
        ListQueryDto query = new ListQueryDto();
        query.setTypeOfItem(typeOfItem);
        query.setQueryDensity(ListQueryDto.QueryDensity.SLIM_QUERY);
        Cursor cursor;
        try {
            cursor = localDescriptionFactory.queryCursor(context, query);
        } catch (ModelException e) {
            log.verboseFormat(TAG, "no media of %s: %s", typeOfItem, e.getMessage());
            return null;
        }
        // A null cursor is treated like a failed query: this kind gets no counts.
        if (cursor == null) {
            return null;
        }
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        Set<String> names = new HashSet<String>();
        try {
            while (cursor.moveToNext()) {
                DescriptionItem item = localDescriptionFactory.createItem(cursor, query, context, false);
                // Items without a local path, or in a folder excluded for this content type, are
                // not counted.
                if (item == null || TextUtils.isEmpty(item.getLocalFilePath())
                        || excludePathsHelper.isExcluded(item.getLocalFilePath(), contentType)) {
                    continue;
                }
                File file = new File(item.getLocalFilePath());
                // Only a file that exists and has a non-zero length overwrites the item's size.
                if (file.exists() && file.length() > 0) {
                    item.getContentType().setSize(file.length());
                }
                // Duplicates are dropped by file name alone, so two files named a.jpg in different
                // folders count as one.
                if (names.add(item.getFileName())) {
                    items.add(item);
                }
            }
        } finally {
            // Closed in finally so an exception from createItem does not leave the cursor open.
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return items;
    }

    /**
     * GALLERY and any other type fall to PICTURES.
     */
    private static ExcludePathsHelper.ContentType contentTypeOf(LatestMediaLoader.MediaType mediaType) {
        if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
            return ExcludePathsHelper.ContentType.VIDEOS;
        } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
            return ExcludePathsHelper.ContentType.MUSIC;
        }
        return ExcludePathsHelper.ContentType.PICTURES;
    }

    /**
     * Counts the media of a kind now: {not backed up, in all}; -1 each when they can't be read.
     */
    public final int[] countMedia(LatestMediaLoader.MediaType mediaType) {
        // Runs the media store queries on the caller's thread and updates the shared slots as a
        // scan would, but does not notify the listener.
        if (LatestMediaLoader.MediaType.PICTURE == mediaType) {
            count(mediaType, 0, "PICTURE");
        } else if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
            count(mediaType, 1, "MOVIE");
        } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
            count(mediaType, 2, "SONG");
        } else if (LatestMediaLoader.MediaType.GALLERY == mediaType) {
            // Gallery refreshes both the picture and video slots, whose sums getMediaCounts then
            // returns.
            count(LatestMediaLoader.MediaType.PICTURE, 0, "PICTURE");
            count(LatestMediaLoader.MediaType.VIDEO, 1, "MOVIE");
        }
        return getMediaCounts(mediaType);
    }

    /** The counts of the last scan: {not backed up, in all}; -1 each before one. */
    public final int[] getMediaCounts(LatestMediaLoader.MediaType mediaType) {
        synchronized (counts) {
            if (LatestMediaLoader.MediaType.PICTURE == mediaType) {
                // Copies are returned, so callers cannot alter the stored counts.
                return counts[0].clone();
            } else if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
                return counts[1].clone();
            } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
                return counts[2].clone();
            } else if (LatestMediaLoader.MediaType.GALLERY == mediaType) {
                // Only the pending values are checked: if either kind is unread the gallery is
                // {-1, -1}; otherwise {3, 10} and {1, 4} give {4, 14}.
                if (counts[0][0] < 0 || counts[1][0] < 0) {
                    return new int[] {-1, -1};
                }
                return new int[] {counts[0][0] + counts[1][0], counts[0][1] + counts[1][1]};
            }
            // Any other type gets {-1, -1}.
            return new int[] {-1, -1};
        }
    }

    @Override
    public void onItemUploaded(DescriptionItem itemUploaded, boolean removedFromCurrentSyncCache) {
        // Each upload asks for a scan, but uploads finishing during a scan add only one rerun.
        startScan();
    }
}
