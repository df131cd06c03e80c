package com.bridato.syncdrive.android.model.gui.description.local;

import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.minonia.android.util.Log;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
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

    public interface OnLocalMediaListener {
        void onMediaCountChanged(LatestMediaLoader.MediaType mediaType, int pendingCount, int totalCount);
    }

    private static final String TAG = "LocalMediaScanner";
    /** Longest wait of waitForScan for a running scan. */
    private static final long MAX_WAIT_MS = TimeUnit.MINUTES.toMillis(2);

    private static final Object scanLock = new Object();
    private static LocalMediaScanner instance;
    private static boolean scanning;
    private static boolean scanRequested;
    static ApiConfigManager.ApiConfigManagerChangeListener syncConfigurationListener;

    final ApiConfigManager apiConfigManager;
    final Log log;
    private final LocalDescriptionChecker descriptionChecker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnLocalMediaListener listener;
    /** {pending, total} per kind, -1 until counted. */
    private final int[][] counts = {{-1, -1}, {-1, -1}, {-1, -1}};

    @Inject
    public LocalMediaScanner(ApiConfigManager apiConfigManager, LocalDescriptionChecker descriptionChecker, Log log) {
        this.apiConfigManager = apiConfigManager;
        this.descriptionChecker = descriptionChecker;
        this.log = log;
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
                apiConfigManager.addChangeListener(syncConfigurationListener);
            }
        }
        startScan();
    }

    public final void stop() {
        handler.post(new LocalMediaScanner$3(this));
    }

    public final void rescan() {
        startScan();
    }

    /** Starts a scan unless one runs; one asked for while a scan runs follows it. */
    public final void startScan() {
        synchronized (scanLock) {
            if (scanning) {
                scanRequested = true;
                return;
            }
            scanning = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean again;
                do {
                    try {
                        scan();
                    } catch (RuntimeException e) {
                        log.warnWithThrowable(TAG, "scan failed: %s", e);
                    }
                    synchronized (scanLock) {
                        again = scanRequested;
                        scanRequested = false;
                        if (!again) {
                            scanning = false;
                            scanLock.notifyAll();
                        }
                    }
                } while (again);
            }
        }, TAG).start();
    }

    /** A scan by the scanner the app made, if there is one. */
    public static void requestScan() {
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
        final long end = System.currentTimeMillis() + MAX_WAIT_MS;
        synchronized (scanLock) {
            long left;
            while (scanning && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    scanLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void scan() {
        log.verboseFormat(TAG, "> scan");
        count(LatestMediaLoader.MediaType.PICTURE, 0, "PICTURE");
        count(LatestMediaLoader.MediaType.VIDEO, 1, "MOVIE");
        count(LatestMediaLoader.MediaType.AUDIO, 2, "SONG");
        OnLocalMediaListener l = listener;
        if (l != null) {
            int[] gallery = getMediaCounts(LatestMediaLoader.MediaType.GALLERY);
            l.onMediaCountChanged(LatestMediaLoader.MediaType.GALLERY, gallery[0], gallery[1]);
            int[] audio = getMediaCounts(LatestMediaLoader.MediaType.AUDIO);
            l.onMediaCountChanged(LatestMediaLoader.MediaType.AUDIO, audio[0], audio[1]);
        }
        log.verboseFormat(TAG, "< scan");
    }

    private void count(LatestMediaLoader.MediaType mediaType, int index, String typeOfItem) {
        LocalContentsInfo info = descriptionChecker.getLocalContentsInfo(typeOfItem);
        int[] value = info == null ? new int[] {-1, -1} : new int[] {info.getPendingCount(), info.getTotalCount()};
        synchronized (counts) {
            counts[index] = value;
        }
        log.verboseFormat(TAG, "%s: %s", mediaType, info);
    }

    /**
     * Counts the media of a kind now: {not backed up, in all}; -1 each when they can't be read.
     */
    public final int[] countMedia(LatestMediaLoader.MediaType mediaType) {
        if (LatestMediaLoader.MediaType.PICTURE == mediaType) {
            count(mediaType, 0, "PICTURE");
        } else if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
            count(mediaType, 1, "MOVIE");
        } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
            count(mediaType, 2, "SONG");
        } else if (LatestMediaLoader.MediaType.GALLERY == mediaType) {
            count(LatestMediaLoader.MediaType.PICTURE, 0, "PICTURE");
            count(LatestMediaLoader.MediaType.VIDEO, 1, "MOVIE");
        }
        return getMediaCounts(mediaType);
    }

    /** The counts of the last scan: {not backed up, in all}; -1 each before one. */
    public final int[] getMediaCounts(LatestMediaLoader.MediaType mediaType) {
        synchronized (counts) {
            if (LatestMediaLoader.MediaType.PICTURE == mediaType) {
                return counts[0].clone();
            } else if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
                return counts[1].clone();
            } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
                return counts[2].clone();
            } else if (LatestMediaLoader.MediaType.GALLERY == mediaType) {
                if (counts[0][0] < 0 || counts[1][0] < 0) {
                    return new int[] {-1, -1};
                }
                return new int[] {counts[0][0] + counts[1][0], counts[0][1] + counts[1][1]};
            }
            return new int[] {-1, -1};
        }
    }

    @Override
    public void onItemUploaded(DescriptionItem itemUploaded, boolean removedFromCurrentSyncCache) {
        startScan();
    }
}
