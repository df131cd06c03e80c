/*
 * Keeps a size-limited local cache of media assets for playback segments and hands the ready
 * segments to a completion listener. Items without a linked item are fetched from their devices,
 * local videos whose shorter side exceeds 720 are transcoded to their cut range, and wide
 * panoramas are cropped. One reference-counted instance is shared through acquire, getInstance and
 * release. A preparation sorts segments into ready and pending, checks storage with ensureSpace
 * and launches work; the download, transcode and crop paths each finish their segment, and the
 * last one calls finishPrepare. Progress, the pending count and the ready list are shared between
 * threads under a private lock, while file lookups use the instance monitor.
 */
package com.altarel.IMP.realtimes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Base64;

import com.altarel.IMP.chromecast.NoConnectionException;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VisualExtractor;
import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.IMP.transfermanager.TransferListener2;
import com.altarel.IMP.transfermanager.TransferTask2;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The annotation only tells lint to accept API 16 calls such as MediaExtractor; it adds no runtime
 * check.
 */
@TargetApi(16)
public final class AssetCacheManager implements TranscodeTask.ProgressListener2, TransferListener2 {
    private final static String TAG = "RP-RealTimes";

    // Size limit of local cache store.
    private final static long CACHE_SIZE_LIMIT = 500 << 20;

    // Minimum amount of free storage that must be kept.
    private final static long MIN_SIZE_RESERVE = 100 << 20;

    /**
     * Segment cache files start with one of the first three prefixes, followed by key and version
     * parts added in buildSegmentFile. The ua_ prefix is prepended only to named assets from
     * assetFile, so both kinds share cacheDir and its size budget without colliding.
     */
    private final static String ASSET_NAME_PREFIX = "scene";
    private final static String ASSET_VIDEO_FOR_AUDIO_PREFIX = "video_for_audio_";
    private final static String ASSET_IMAGE_PREFIX = "photo_";
    private final static String ASSET_PREFIX = "ua_";

    // Singleton stuff.
    private static AssetCacheManager instance = null;
    /**
     * Counts acquire calls not yet matched by release; the instance is built when the count goes
     * from 0 to 1 and shut down when release brings it back to 0.
     */
    private static int refCount = 0;

    /**
     * Held while callbacks and finishPrepare read or change pendingCount, readySegments,
     * downloads, the download failure fields and progress. Methods marked synchronized use the
     * instance monitor instead, which is a separate lock.
     */
    private final Object lock;
    private final Context context;
    /**
     * When set, resolveCacheDir places the cache in its cached_assets subdirectory; otherwise the
     * directory comes from the app configuration.
     */
    private File parentDir;
    private File cacheDir;

    /**
     * Both listeners are set by startPrepare and cleared by finishPrepare; a non-null
     * completionListener marks a preparation in progress, and startPrepare refuses to begin a
     * second one.
     */
    private ProgressListener2 progressListener;
    private CompletionListener completionListener;
    /**
     * Segments whose asset is ready, handed to the completion listener; set to null when a
     * preparation ends so late callbacks do not add to a list already delivered.
     */
    private ArrayList<Segment> readySegments;
    private ArrayList<PendingSegment> pendingSegments;
    /**
     * Maps each running download back to its pending segment so transfer callbacks can find it;
     * entries leave the map as their downloads complete or fail.
     */
    private HashMap<RangeDownload, PendingSegment> downloads;
    /**
     * The segment whose transcode is running, so transcoder progress reports can be charged to its
     * progress share.
     */
    private PendingSegment transcodingSegment;
    /**
     * Created lazily by cropPanorama as a single-thread executor, so crops run one at a time off
     * the calling thread.
     */
    private Executor executor;
    /**
     * Number of pending segments not yet finished; finishSegment decrements it and the preparation
     * completes when it reaches zero.
     */
    private int pendingCount;
    /**
     * Last overall progress reported, from 0 to 1, used by notifyProgress to report only
     * increases.
     */
    private float progress;
    /**
     * True once any download is enqueued during this preparation; passed on to the completion
     * listener.
     */
    private boolean downloadStarted;
    /**
     * Records a property-fetch or download failure; finishPrepare turns it into an
     * ACMCloudException when no other error ends the preparation.
     */
    private boolean downloadFailed;
    private Exception downloadException;
    /**
     * Volatile because finishPrepare sets it from callback threads while the startPrepare loop
     * reads it to stop launching work.
     */
    private volatile boolean cancelled;

    // *** Public interface ***

    public static synchronized void acquire(Context context) {
        // Only the first acquire builds the manager; later calls just count. The application
        // context is stored, not the caller's, so an activity passed here is not kept alive by the
        // shared instance.
        if (refCount == 0) {
            instance = new AssetCacheManager(context.getApplicationContext());
        }

        ++refCount;
    }

    /**
     * Returns null before the first acquire and after the last release.
     */
    public static synchronized AssetCacheManager getInstance() {
        return instance;
    }


    /**
     * Produces a weighted preparation-cost figure for a set of items without touching the network.
     * Items without a linked item are grouped as cloud videos or images and split by whether a
     * matching file already sits in the cache; items with a linked item count as cache images or
     * local videos, the latter split by whether they still need transcoding.
     */
    public long estimateSize(List<MediaItem> items, AudioSegment audioSegment, long sizeLimit, long photoSize,
                                    long videoSize, long videoSegmentSize, HelixVideoTranscoder.Profile quality) {
        long estimate = 0;
        float remotePenalty = 0;
        int cloudImageCount = 0;
        int cachedCloudImageCount = 0;
        int cacheImageCount = 0;
        int cloudVideoCount = 0;
        int cacheVideoCount = 0;
        long cloudVideosSize = 0;
        long cacheVideosSize = 0;
        long localVideosSize = 0;
        long localTranscodeSize = 0;
        int cloudImageToCrop = 0;
        int cacheImageToCrop = 0;
        long totalSize = 0;
        long audioSize = 0;

        // A null or empty list returns 0 at once, before the cache directory is listed.
        if (items == null || items.size() == 0) {
            TagLogger.error(TAG, "Estimation routine invoked for 0 items!");
            return estimate;
        }

        String[] cachedAssets = null;
        // The listing is taken once under the instance monitor and reused for every isItemCached
        // check below.
        synchronized (this) {
            cachedAssets = cacheDir.list();
        }

        for (MediaItem item : items) {
            long itemSize = 0;
            if (item.getLinkedItem() == null) {
                if (item.isVideo()) {
                    // Video size is playback duration times 1000, raised to at least
                    // videoSegmentSize: 4.2 with a segment size of 5000 gives 5000, while 8.0
                    // gives 8000.
                    itemSize = (long) (item.getPlaybackDuration() * 1000);
                    if (itemSize <= videoSegmentSize) {
                        itemSize = videoSegmentSize;
                    }

                    totalSize += itemSize;
                    if (!isItemCached(item, cachedAssets)) {
                        ++cloudVideoCount;
                        cloudVideosSize += itemSize;
                    } else {
                        cacheVideosSize += itemSize;
                        ++cacheVideoCount;
                    }
                } else {
                    boolean cached = isItemCached(item, cachedAssets);
                    if (!cached) {
                        // Cropping is tallied only for images not cached yet; cached ones go to
                        // cachedCloudImageCount.
                        if (needsPanoCrop(item)) {
                            ++cloudImageToCrop;
                        }
                        ++cloudImageCount;
                    } else {
                        ++cachedCloudImageCount;
                    }
                }
            } else {
                // Every photo with a linked item counts toward cacheImageCount; only panoramas
                // without a cached crop add to cacheImageToCrop.
                if (item.isPhoto()) {
                    ++cacheImageCount;
                    if (needsPanoCrop(item)) {
                        boolean cached = isItemCached(item, cachedAssets);
                        if (!cached) {
                            ++cacheImageToCrop;
                        }
                    }
                } else {
                    itemSize = (long) (item.getPlaybackDuration() * 1000);
                    if (itemSize <= videoSegmentSize) {
                        itemSize = videoSegmentSize;
                    }
                    totalSize += itemSize;

                    boolean cached = isItemCached(item, cachedAssets);
                    // A local video lands in localTranscodeSize only when no cached copy exists
                    // and needsTranscode holds; everything else counts as localVideosSize.
                    if (!cached && needsTranscode(item)) {
                        localTranscodeSize += itemSize;
                    } else {
                        localVideosSize += itemSize;
                    }
                }
            }
        }

        // Each ratio is the to-transcode or not-yet-cached share of its video total, defaulting to
        // 1 when that total is zero; for example 3000 to transcode against 7000 ready gives 0.3.
        float remoteToTotalCloudVideo = (localVideosSize + localTranscodeSize) == 0 ? 1: (float) localTranscodeSize / (localVideosSize + localTranscodeSize);
        float remoteToTotalCacheVideo = (cacheVideosSize + cloudVideosSize) == 0 ? 1: (float) cloudVideosSize / (cacheVideosSize + cloudVideosSize);

        // A sizeLimit of -1 takes the larger of videoSize and a tenth of totalSize, never above
        // totalSize, and lifts ratios under 0.5 by adding 0.5; any other limit caps at sizeLimit
        // and uses a 0.3 threshold. Example: a ratio of 0.2 gives a penalty of 0.7 without a limit
        // and 0.5 with one, while 0.6 stays 0.6 in both.
        if (sizeLimit == -1) {
            estimate = Math.min(Math.max(videoSize, (long) (totalSize * 0.1)), totalSize);
            remotePenalty = remoteToTotalCloudVideo >= 0.5 ? remoteToTotalCloudVideo : 0.5f + remoteToTotalCloudVideo;
        } else {
            estimate = Math.min(sizeLimit, totalSize);
            remotePenalty = remoteToTotalCloudVideo >= 0.3 ? remoteToTotalCloudVideo : 0.3f + remoteToTotalCloudVideo;
        }

        // Every video without a linked item is charged a flat videoSize, cached or not. The
        // cache-video part gets what remains of the estimate, and is zero when that remainder
        // would be negative or when the estimate equals the measured video total exactly.
        long estimatedCloudVideosSize = (cacheVideoCount + cloudVideoCount) * videoSize;
        long estimatedCacheVideosSize;
        if ((estimate - (cacheVideosSize + cloudVideosSize)) != 0 && estimatedCloudVideosSize <= estimate) {
            estimatedCacheVideosSize = estimate - estimatedCloudVideosSize;
        } else {
            estimatedCacheVideosSize = 0;
        }

        // Images are charged photoSize each. With a limit, cloud images are capped at 1.33 times
        // sizeLimit and cache images at whatever part of sizeLimit the cloud images leave.
        // Example: limit 1000, cloud images 600 and cache images 800 give a cache-image figure of
        // 400.
        long estimatedCacheImagesSize = cacheImageCount * photoSize;
        long estimatedCloudImagesSize = (cachedCloudImageCount + cloudImageCount) * photoSize;
        if (sizeLimit != -1) {
            estimatedCloudImagesSize = Math.min(estimatedCloudImagesSize, (long) (sizeLimit * 1.33));
            if (estimatedCloudImagesSize < sizeLimit) {
                estimatedCacheImagesSize = Math.min(sizeLimit - estimatedCloudImagesSize, estimatedCacheImagesSize);
            }
        }

        // Audio adds its duration only when its source has no linked item and its file is not in
        // the cache; a quarter of that is added at the end.
        if (audioSegment != null) {
            if (audioSegment.getMediaItem().getLinkedItem() == null && !findSegmentFile(audioSegment).exists()) {
                audioSize += audioSegment.getDuration();
            }
        }
        // The four category figures are summed first so each can be weighted by its share of this
        // total in the next step.
        estimate = estimatedCacheVideosSize + estimatedCloudVideosSize + estimatedCacheImagesSize + estimatedCloudImagesSize;
        TagLogger.debug(TAG, "Estimation LocalVideo=" + estimatedCacheVideosSize + " CloudVideo=" + estimatedCloudVideosSize + " LocalPhoto=" + estimatedCacheImagesSize + " CloudPhoto=" + estimatedCloudImagesSize + " Audio=" + audioSize + " Overall=" + estimate + " LocalPanosToCrop=" + cacheImageToCrop + " CloudPanosToCrop=" + cloudImageToCrop);
        // Each term multiplies a per-category cost by that category's share of the summed
        // estimate: cache videos cost their size times remotePenalty, cloud videos their size
        // times remoteToTotalCacheVideo halved, cache images 1000 per panorama to crop, and cloud
        // images 1000 per panorama to crop plus 500 per uncached image. With a single category its
        // share is 1, so the term is just its cost.
        estimate = ((estimatedCacheVideosSize * (long) (estimatedCacheVideosSize * remotePenalty)) / estimate + (estimatedCloudVideosSize * (long) ((estimatedCloudVideosSize * remoteToTotalCacheVideo / 2)) / estimate)
                + (cacheImageToCrop * 1000 * estimatedCacheImagesSize) / estimate + (cloudImageToCrop * 1000 + cloudImageCount * 500) * estimatedCloudImagesSize / estimate) + (audioSize / 4);
        TagLogger.debug(TAG, "Estimation LclNonCacheF=" + remotePenalty + " CloudNonCacheF=" + remoteToTotalCacheVideo + " Estimate=" + estimate);
        return estimate;
    }

    /**
     * Matches any cache file whose name ends with the item's key and version joined by an
     * underscore, so a range cut, a photo or a video-for-audio file all count. cachedAssets must
     * not be null, since it is iterated directly.
     */
    private boolean isItemCached(MediaItem item, String cachedAssets[]) {
        boolean match = false;
        String prefix = itemKey(item) + "_" + itemVersion(item);
        for (String name : cachedAssets) {
            if (name.endsWith(prefix)) {
                match = true;
                break;
            }
        }

        return match;
    }

    /**
     * When inPreparation is true the segments go straight back to the completion listener with no
     * error and a false flag, and nothing is cached; otherwise a real preparation starts.
     */
    public void prepareAssets(List<Segment> segments, HelixVideoTranscoder.Profile quality, ProgressListener2 progress, CompletionListener completion, boolean inPreparation) {
        if (inPreparation) {
            completion.onComplete(this, segments, false, null);
        } else {
            startPrepare(segments, quality, progress, completion);
        }
    }

    // Prepare assets of given segments and invoke completion handler on finish.
    private synchronized void startPrepare(List<Segment> segments, HelixVideoTranscoder.Profile profile,
                                               ProgressListener2 progressListener, CompletionListener completionListener) {
        // The completionListener check allows a single preparation at a time: a second call before
        // finishPrepare runs gets IllegalStateException. The failure flag from a previous run is
        // reset here.
        synchronized (lock) {
            if (this.completionListener != null) {
                throw new IllegalStateException();
            }
            downloadFailed = false;
        }

        TagLogger.info(TAG, "Asset cache manager starting to cache items. Item count=" + segments.size());
        // Leftover entries mean downloads from an earlier run are still registered; they are only
        // logged here, not cancelled.
        if (downloads != null && downloads.size() > 0) {
            TagLogger.error(TAG, "Size of download queue at start of ACM (stalled items in progress)=" + downloads.size());
        }
        this.completionListener = completionListener;
        this.progressListener = progressListener;
        this.readySegments = new ArrayList<Segment>();
        // Cleared so a previous cancel does not stop this run's launch loop.
        this.cancelled = false;

        // Check if any of segments need pending media asset request.
        boolean needsDownload = false;
        ArrayList<PendingSegment> pendingSegments = null;
        for (Segment segment : segments) {
            boolean pano = false;
            PendingSegment pendingSegment = null;
            // Segments with no media item need no asset and join the ready list without a URL.
            if (segment.getMediaItem() == null) {
                readySegments.add(segment);
                continue;
            }

            MediaItem mediaItem = segment.getMediaItem();
            // Only type 1 segments are checked for panorama shape, using the segment's own width
            // and height rather than the item's.
            if (segment.getType() == 1 && segmentNeedsPanoCrop(segment)) {
                pano = true;
            }

            // Items without a linked item are fetched into the cache unless a matching file is
            // already there; on a hit, photo dimensions are read from the file if the item lacks
            // them.
            if (mediaItem.getLinkedItem() == null) {
                File localFile = findSegmentFile(segment);
                if (!localFile.exists()) {
                    needsDownload = true;
                    pendingSegment = new PendingSegment(segment, false, pano);
                } else {
                    readImageDimensions(mediaItem, localFile.getAbsolutePath());

                    TagLogger.debug(TAG, "Cache hit: Cached file size: " + localFile.length() + " MediaItem size: " + mediaItem.getFileSize() + "Cache file name= " + localFile.getName());
                }
            } else {
                // Items with a linked item become pending only when a type 0 video needs
                // transcoding or a panorama needs cropping and no cached result exists yet; such
                // entries get remote set to true.
                if ((segment.getType() == 0 && needsTranscode(mediaItem.getLinkedItem())) || pano) {
                    File cloudFile = buildSegmentFile(segment, true);
                    if (!cloudFile.exists()) {
                        pendingSegment = new PendingSegment(segment, true, pano);
                    } else if (segment.getType() == 0) {
                        // Use translocated cached file.
                        ((VideoSegment) segment).setSourceStartTime(0);
                    }
                }
            }

            if (pendingSegment != null) {
                if (pendingSegments == null) {
                    pendingSegments = new ArrayList<PendingSegment>();
                }
                pendingSegments.add(pendingSegment);
            } else {
                // A segment needing no work gets its URL resolved now; it can be null when no file
                // exists for it.
                segment.setUrl(getAssetUrl(segment, false));
                readySegments.add(segment);
            }
        }

        // With nothing pending the preparation ends at once with success. The network is checked
        // only when at least one fetch is needed, so transcodes and crops alone proceed offline.
        if (pendingSegments == null) {
            finishPrepare(null);
            return;
        } else if (needsDownload) {
            if (!NetworkMonitor2.getInstance().isConnected()) {
                finishPrepare(new NoConnectionException());
                return;
            }
        }

        // Space budget: fetched segments use estimateSegmentBytes, transcodes use
        // estimateFixedBytes, and crops use the item's file size.
        long totalEstimatedSize = 0;
        for (PendingSegment pending : pendingSegments) {
            totalEstimatedSize += !pending.remote ? estimateSegmentBytes(pending.segment, profile) : (pending.segment.getType() == 0 ? estimateFixedBytes(pending.segment, profile) : pending.segment.getMediaItem().getFileSize());
        }

        // Segments already ready are passed to ensureSpace so eviction spares their files; if room
        // cannot be made the ready list is emptied before reporting NotEnoughStorageException.
        if (!ensureSpace(totalEstimatedSize, readySegments)) {
            readySegments.clear();
            finishPrepare(new NotEnoughStorageException(totalEstimatedSize));
            return;
        }

        // Weights set each pending segment's share of overall progress: fetched photos 0.5, or 1.5
        // when they also need cropping; fetched video duration over 2000; transcoded video
        // duration over 1000; crops 1.0. Example: a plain photo, a fetched 6000 video and a 6000
        // transcode weigh 0.5, 3 and 6, giving shares of about 0.05, 0.32 and 0.63.
        double totalWeight = 0.0f;
        for (PendingSegment pending : pendingSegments) {
            MediaItem mediaItem = pending.segment.getMediaItem();

            double weight;
            if (!pending.remote) {
                if (mediaItem.isPhoto()) {
                    weight = pending.pano ? 1.5 : 0.5;
                } else {
                    weight = pending.segment.getDuration() / 2000;
                }
            } else if (mediaItem.isVideo()) {
                weight = pending.segment.getDuration() / 1000;
            } else {
                weight = pending.pano ? 1.0 : 0.0;
            }

            pending.weight = weight;
            totalWeight += weight;
        }

        for (PendingSegment pending : pendingSegments) {
            pending.progressShare = (float) (pending.weight / totalWeight);
        }

        // Start processing of pending segments. Invoke progress callback with zero progress.
        this.pendingSegments = pendingSegments;
        // The full count is set before any work starts, so a callback finishing early cannot drive
        // it to zero while later segments are still unlaunched.
        pendingCount = pendingSegments.size();
        notifyProgress(null, 0.0f);

        // Work is launched in list order on this thread. Fetches return at once and finish in
        // callbacks and crops go to the executor, but transcodes block here until done, so later
        // segments wait behind each transcode. A cancel or failure sets cancelled and stops
        // further launches.
        for (PendingSegment pending : pendingSegments) {
            if (cancelled) {
                TagLogger.warn(TAG, "ACM preparation cancelled!");
                return;
            } else if (!pending.remote) {
                requestDownload(pending, profile);
            } else if (pending.segment.getType() == 0) {
                transcodeSegment(pending, profile);
            } else {
                cropPanorama(pending, profile);
            }
        }
    }

    /**
     * Decoding with inJustDecodeBounds reads only the image header sizes, so no bitmap memory is
     * allocated; only photos whose width is still 0 are read.
     */
    private void readImageDimensions(MediaItem mediaItem, String localFile) {
        if (mediaItem != null && mediaItem.isPhoto() && mediaItem.getVideoWidth() == 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile, options);
                mediaItem.setVideoWidth(options.outWidth);
                mediaItem.setVideoHeight(options.outHeight);
            } catch (Exception e) {
                TagLogger.warn(TAG, "Failed to retrieve image dimensions", e);
            }
        }
    }

    // Cancel all in progress operations.
    // Will cause error on completion handler.
    public void cancel() {
        // Runs finishPrepare with an error, which sets cancelled, cancels transcodes and
        // registered downloads, and passes the CancellationException to the completion listener if
        // a preparation is running.
        finishPrepare(new CancellationException());
    }

    public synchronized void deleteAsset(Segment segment) {
        // Deletes whatever file resolveSegmentFile resolves with forUrl true; nothing happens when
        // none exists.
        File file = resolveSegmentFile(segment, true);
        if (file != null) {
            TagLogger.debug(TAG, "Deleting ACM file: " + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * The lookup runs under the instance monitor because resolveSegmentFile is synchronized;
     * returns null when the segment has no existing file.
     */
    public URL getAssetUrl(Segment segment, boolean required) {
        File file = resolveSegmentFile(segment, required);
        return file != null ? URL.fromFile(file) : null;
    }

    public synchronized File getAssetFile(Segment segment) {
        return resolveSegmentFile(segment, false);
    }

    /**
     * Makes room for requestedSize bytes before handing out the ua_ file for name, returning null
     * if room cannot be made; a size of zero or less skips the space check. Any existing file
     * under that name is deleted so the caller starts fresh. Eviction can delete other cached
     * assets, older ua_ files included.
     */
    public synchronized File reserveFile(String name, long requestedSize) {
        File file = null;
        if (requestedSize > 0) {
            if (!ensureSpace(requestedSize, null)) {
                return null;
            }
        }

        file = assetFile(name);
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }

        return file;
    }

    /**
     * Missing files raise FileNotFoundException, and if the cache cannot hold the file it is
     * deleted and NotEnoughStorageException is thrown. When keep is false the file is deleted
     * first, so its length reads 0 and only the free-space reserve and the current cache total are
     * tested.
     */
    public synchronized void verifyAsset(String name, boolean keep) throws FileNotFoundException, NotEnoughStorageException {
        File file = getExistingFile(name);
        if (file == null) {
            throw new FileNotFoundException("Cached asset under name: " + name + " could not be found");
        }

        if (!keep) {
            file.delete();
        }

        long fileSize = file.length();
        if (!ensureSpace(fileSize, null)) {
            file.delete();
            throw new NotEnoughStorageException(fileSize);
        }
    }

    public synchronized void deleteAssetByName(String name) {
        File file = getExistingFile(name);
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * A null or empty name throws IllegalArgumentException through assetFile; a name with no file
     * yields null rather than a path.
     */
    public synchronized File getExistingFile(String name) {
        File file = assetFile(name);
        return !file.exists() ? null : file;
    }

    // Delete all assets.
    public synchronized void purge() {
        TagLogger.warn(TAG, "ACM purging all cached assets!");
        // Deletes every file in cacheDir, both segment files and ua_ named assets.
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * The counter changes under the class lock, but shutdown runs after that lock is let go, so
     * cancellation callbacks do not run while holding it. Extra release calls leave the count at 0
     * instead of going negative, and exceptions from shutdown are swallowed.
     */
    public static void release() {
        AssetCacheManager instance = null;
        synchronized (AssetCacheManager.class) {
            if (--refCount <= 0) {
                if (AssetCacheManager.instance != null) {
                    instance = AssetCacheManager.instance;
                }
                refCount = 0;
                AssetCacheManager.instance = null;
            }
        }

        if (instance != null) {
            try {
                instance.shutdown();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancels any running preparation first, then shuts down the crop executor; tasks already
     * submitted may still run, and a later crop would create a new executor.
     */
    private void shutdown() {
        cancel();

        if (executor != null) {
            if (executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdown();
            }
            executor = null;
        }
    }

    // *** PRIVATE implementation ***

    private boolean ensureSpace(long requestSize, ArrayList<Segment> validAssets) {
            // Returns whether requestSize more bytes fit: the cache must stay under 500 MiB
            // (524,288,000 bytes) and the volume must keep 100 MiB free after the request. When
            // existing files plus the request exceed the limit, the oldest files by modification
            // time are deleted first.
            boolean success = false;
            long totalLength = 0;

            File[] files = cacheDir.listFiles();
            // A null listing, for example when the directory cannot be read, counts as no space.
            if (files == null) {
                return false;
            }

            for (File file : files) {
                totalLength += file.length();
            }

            // Example: 450 MiB cached plus an 80 MiB request is 530 MiB, over the limit, so the
            // oldest unprotected files are deleted until at least 80 MiB has been freed.
            if (totalLength + requestSize > CACHE_SIZE_LIMIT) {
                ArrayList<File> cacheFiles = new ArrayList<File>(files.length);
                for (File file : files) {
                    cacheFiles.add(file);
                }

                Collections.sort(cacheFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file2) {
                        return compareByModified(file, file2);
                    }

                    int compareByModified(File a, File b) {
                        long diff = a.lastModified() - b.lastModified();
                        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                    }
                });

                // Each deleted asset also takes a companion jpg in the private media directory,
                // named from the asset name with dots turned into underscores; this local cacheDir
                // shadows the field only inside this block.
                File cacheDir = StorageLocator.getInstance().getPrivateMediaDir();
                for (File file : cacheFiles) {
                    boolean valid = false;
                    // A file is spared when its absolute path equals, ignoring case, the path of a
                    // ready segment's URL.
                    if (validAssets != null) {
                        for (Segment segment : validAssets) {
                            URL url = segment.getUrl();
                            if (url != null && file.getAbsolutePath().equalsIgnoreCase(url.getPath())) {
                                valid = true;
                                break;
                            }
                        }
                    }

                    if (valid) {
                        continue;
                    }

                    long fileSize = file.length();
                    if (file.delete()) {
                        File jpgFile = new File(cacheDir,
                                PathUtils.withExtension(file.getName().replace('.', '_'), "jpg"));
                        if (jpgFile.exists()) {
                            jpgFile.delete();
                        }

                        // Only successful deletions count. requestSize shrinks by each freed size,
                        // so once enough is freed the later free-space test sees a request of zero
                        // or less.
                        requestSize -= fileSize;
                        totalLength -= fileSize;
                        if (requestSize <= 0) {
                            break;
                        }
                    }
                }
            }

            // The do-while(false) block allows early exit with break; success is set only if both
            // checks pass, and only the cache total, not the request, is compared with the limit
            // here.
            do {
                if (totalLength > CACHE_SIZE_LIMIT) {
                    // Cache could not be trimmed below the limit, drop all of it.
                    purge();
                    break;
                }

                // Usable space is checked after any eviction; for example 150 MiB usable with a 60
                // MiB request leaves 90 MiB, under the 100 MiB reserve, so the answer is false.
                long capacity = cacheDir.getUsableSpace();
                if ((capacity - requestSize) < MIN_SIZE_RESERVE) {
                    break;
                }

                success = true;
            } while (false);

            return success;
        }

        /**
         * Named assets live beside segment files in cacheDir under a ua_ prefix; a null or empty
         * name is rejected.
         */
        private File assetFile (String name){
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("asset name");
            }

            return new File(cacheDir, ASSET_PREFIX + name);
        }

        /**
         * mkdir returning false is accepted when the directory already exists; any other failure
         * leaves the result null.
         */
        private File resolveCacheDir () {
            File cacheDir = null;
            if (parentDir != null) {
                cacheDir = new File(parentDir, "cached_assets");
                if (!cacheDir.mkdir() && !cacheDir.isDirectory()) {
                    cacheDir = null;
                }
            } else {
                cacheDir = ConfigManager2.getConfig().getAssetCacheDirectory(context.getApplicationContext(), true);
            }

            return cacheDir;
        }

        /**
         * For items without a linked item, forUrl picks the exact name from buildSegmentFile,
         * otherwise findSegmentFile, which may reuse a stored video-for-audio file not longer than
         * the segment. For linked items the transcoded or cropped copy is preferred, falling back
         * to the linked item's own file. A candidate that does not exist yields null.
         */
        private synchronized File resolveSegmentFile (Segment segment,boolean forUrl){
            MediaItem mediaItem = segment.getMediaItem().getLinkedItem();
            boolean fromCloud = (mediaItem != null);

            File segmentFile = null;
            if (!fromCloud) {
                if (forUrl) {
                    segmentFile = buildSegmentFile(segment, false);
                } else {
                    segmentFile = findSegmentFile(segment);
                }
            } else {
                segmentFile = buildSegmentFile(segment, true);
                if (!segmentFile.exists()) {
                    segmentFile = mediaItem.getAssetUrl().getFile();
                }
            }

            if (segmentFile != null && !segmentFile.exists()) {
                segmentFile = null;
            }

            return segmentFile;
        }

        /**
         * Names encode what was cut: video-for-audio files carry the source duration, photos only
         * key and version, other videos start time and duration, so a 5000 cut from 2000 becomes
         * scene2000_5000_ plus key and version. With fromCloud the linked item supplies key and
         * version, and a null version appears as the text null.
         */
        private File buildSegmentFile(Segment segment,boolean fromCloud){
            MediaItem mediaItem = segment.getMediaItem();
            if (fromCloud) {
                mediaItem = mediaItem.getLinkedItem();
            }

            String filePrefix = itemKey(mediaItem);
            String fileSuffix = itemVersion(mediaItem);
            String fileName = null;

            if (segment.getType() == 2) {
                fileName = ASSET_VIDEO_FOR_AUDIO_PREFIX + segment.getSourceDuration() + "_" + filePrefix + "_" + fileSuffix;
            } else if (mediaItem.isPhoto()) {
                fileName = ASSET_IMAGE_PREFIX + filePrefix + "_" + fileSuffix;
            } else {
                fileName = ASSET_NAME_PREFIX + segment.getSourceStartTime() + "_" + segment.getSourceDuration() + "_" + filePrefix + "_" + fileSuffix;
            }

            return new File(cacheDir, fileName);
        }

        /**
         * For type 2 segments any stored video-for-audio file of the same item whose recorded
         * length is not above the segment's duration is reused; the first match in listing order
         * wins, and that order is unspecified. Otherwise, or if none fits, the exact built name is
         * returned whether or not it exists.
         */
        private File findSegmentFile(Segment segment) {
            File segmentFile = null;

            if (segment.getType() == 2) {
                MediaItem mediaItem = segment.getMediaItem();
                final String prefix = "_" + itemKey(mediaItem) + "_" + itemVersion(mediaItem);
                File[] files = cacheDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.startsWith(ASSET_VIDEO_FOR_AUDIO_PREFIX) && s.endsWith(prefix);
                    }
                });

                for (File file : files) {
                    String fileName = file.getName();
                    int suffixPos = fileName.indexOf(prefix);
                    // 16 is the length of the video-for-audio prefix.
                    if (suffixPos > 16) {
                        // Example: video_for_audio_30000_123_456 with prefix _123_456 found at
                        // index 21 yields 30000 from characters 16 to 21.
                        String val = fileName.substring(16, suffixPos);
                        long targetLen = Long.parseLong(val);
                        if (targetLen > segment.getDuration()) {
                            continue;
                        }
                        segmentFile = file;
                        break;
                    }
                }
            }

            if (segmentFile == null) {
                segmentFile = buildSegmentFile(segment, false);
            }

            return segmentFile;
        }

        /**
         * The key is the item's file size in decimal when nonzero. Otherwise the last 16
         * characters of the persistent ID are Base64-encoded in URL-safe form without line breaks,
         * so the key can sit in a file name; getBytes uses the platform default charset.
         */
        private String itemKey(MediaItem mediaItem) {
            long rpPersistenceId = mediaItem.getFileSize();
            String assetKey;
            if (rpPersistenceId != 0) {
                assetKey = "" + rpPersistenceId;
            } else {
                assetKey = mediaItem.getPersistentID();
                if (assetKey.length() > 16)
                {
                    assetKey = assetKey.substring(assetKey.length() - 16);
                }

                assetKey = Base64.encodeToString(assetKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            }

            return assetKey;
        }

        /**
         * Prefers the item's version string, then its modification time in milliseconds; returns
         * null if neither is set.
         */
        private String itemVersion(MediaItem mediaItem) {
            String version = mediaItem.getVersion();
            if (version == null) {
                Date lastModified = mediaItem.getLastModificationDate();
                if (lastModified != null) {
                    version = "" + lastModified.getTime();
                }
            }
            return version;
        }

        private boolean needsPanoCrop(MediaItem mediaItem) {
            int width = mediaItem.getVideoWidth();
            int height = mediaItem.getVideoHeight();

            return isPanoramaAspect(width, height);
        }

        private boolean segmentNeedsPanoCrop(Segment segment) {
            int width = segment.getWidth();
            int height = segment.getHeight();

            return isPanoramaAspect(width, height);
        }

        /**
         * True when one side is more than 2.5 times the other: 5000 by 1900 qualifies since
         * 5000/2.5 is 2000, while 4000 by 3000 does not. Zero sizes give false.
         */
        private boolean isPanoramaAspect(int width, int height) {
            return ((width / 2.5f) > height || (height / 2.5f) > width);
        }

        /**
         * On the crop thread, loads the image at the segment's current URL, crops it to a 2.4
         * aspect and saves it under the name buildSegmentFile gives with fromCloud false. The
         * segment is finished on every path, so pendingCount still reaches zero and the
         * preparation can complete.
         */
        private void cropPanorama(final PendingSegment pending,final HelixVideoTranscoder.Profile profile){
            try {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Segment segment = pending.segment;
                            TagLogger.debug(TAG, "Cropping panorama starting: " + segment.getUrl());

                            PhotoExtractor extractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), null);
                            extractor.load(null, segment.getUrl().getPath());

                            String path = buildSegmentFile(segment, false).getAbsolutePath();
                            extractor.cropAndSave(path, 2.4f);
                            extractor.releaseBitmap();
                            TagLogger.debug(TAG, "Cropping panorama complete: " + segment.getUrl());
                            finishSegment(pending, true);
                        } catch (Throwable t) {
                            TagLogger.error(TAG, "Error preparing cropped panorama: " + t.getMessage());
                            t.printStackTrace();
                            finishSegment(pending, true);
                        }
                    }
                };

                executor.execute(task);
            } catch (Throwable t) {
                TagLogger.error(TAG, "Error preparing cropped panorama: " + t.getMessage());
                t.printStackTrace();
                finishSegment(pending, true);
            }
        }

        // Crop the panorama of a fetched segment, or finish the segment successfully.
        private void processPendingSegment(PendingSegment pending) {
            // After a fetch, a panoramic type 1 segment points its URL at the downloaded file so
            // the crop reads it; the crop then writes to the same built name, replacing the
            // download.
            if (pending.segment.getType() == 1 && segmentNeedsPanoCrop(pending.segment)) {
                URL segmentUrl = getAssetUrl(pending.segment, true);
                pending.segment.setUrl(segmentUrl);
                TagLogger.debug(TAG, "New item URL: " + segmentUrl);
                cropPanorama(pending, HelixVideoTranscoder.Profile.ENHANCED);
            } else {
                finishSegment(pending, true);
            }
        }

        // Finish processing of pending segment with given status.
        private void finishSegment(PendingSegment pending,boolean success){
            // The segment is marked done before counting it, so notifyProgress includes its full
            // share. On failure the partial file is deleted and a placeholder URL matching the
            // segment type is kept; on success the URL comes from getAssetUrl and can be null if
            // no file exists.
            try {
                pending.done = true;

                URL segmentUrl = Segment.imagePlaceholder;
                if (pending.segment.getType() != 1) {
                    segmentUrl = Segment.videoPlaceholder;
                }

                if (success) {
                    segmentUrl = getAssetUrl(pending.segment, true);
                } else {
                    deleteAsset(pending.segment);
                }

                pending.segment.setUrl(segmentUrl);
                TagLogger.debug(TAG, "New item URL: " + segmentUrl);

                boolean complete = false;
                // Counting and adding to readySegments happen under the lock so concurrent
                // callbacks decrement one at a time. readySegments is null once a preparation has
                // ended, so late results are dropped.
                synchronized (lock) {
                    --pendingCount;
                    complete = (pendingCount <= 0);

                    if (success && readySegments != null) {
                        readySegments.add(pending.segment);
                    }
                }

                if (complete) {
                    // Finish processing.
                    finishPrepare(null);
                }
            } catch (Exception e) {
            }
        }

        // Finish processing of pending segments.
        private void finishPrepare(Throwable error){
            // State is copied into locals and reset under the lock before the listener runs, so
            // the completion listener may start a new preparation from inside onComplete.
            ArrayList<Segment> readySegments;
            CompletionListener completionListener;
            boolean downloadStarted;

            // Cancel in progress operations in case of error.
            synchronized (lock) {
                readySegments = this.readySegments;
                completionListener = this.completionListener;
                downloadStarted = this.downloadStarted;

                // Any error, cancellation included, sets cancelled and asks TranscodeTask and the
                // registered downloads to cancel.
                if (error != null) {
                    cancelled = true;
                    TranscodeTask.cancelAll();
                    cancelDownloads();
                }

                this.readySegments = null;
                pendingSegments = null;
                this.completionListener = null;
                progressListener = null;
                transcodingSegment = null;
                this.downloadStarted = false;
                pendingCount = 0;
                progress = 0.0f;
            }

            // Invoke progress callback with 1.0 value.
            notifyProgress(null, 1.0f);

            // Create download error if there was download failure.
            synchronized (lock) {
                if (downloadFailed && error == null) {
                    error = new ACMCloudException(downloadException);
                }
            }

            try {
                if (completionListener != null) {
                    // The third argument carries downloadStarted. Afterwards completionListener is
                    // cleared only if the listener did not start a new preparation, which would
                    // have set readySegments again.
                    completionListener.onComplete(this, readySegments, downloadStarted, error);
                    synchronized (lock) {
                        if (this.readySegments == null) {
                            this.completionListener = null;
                        }
                    }
                } else {
                    TagLogger.warn(TAG, "FinishCurrentPrepareAssets() finishing without invoking completion handler!");
                }
            } catch (Exception e) {
            }
        }

        // Notify about preparation progress.
        private void notifyProgress(PendingSegment pending, float segmentProgress){
            // With a pending segment, overall progress is the shares of finished segments plus
            // this segment's share scaled by its own progress, reported only if it rises by more
            // than 0.001. Example: finished shares 0.3 and a 0.4 share at 0.5 give 0.5; a later
            // 0.5004 is not reported. Without a segment the value passed in is reported directly.
            try {
                boolean progressUpdated = true;

                // Compute effective progress when current segment update is supplied.
                if (pending != null) {
                    synchronized (lock) {
                        // Find weight of already completed segments.
                        float completed = 0;
                        for (PendingSegment current : pendingSegments) {
                            completed = current.done ? completed + current.progressShare : completed;
                        }

                        // Update progress if weight has changed.
                        float updatedProgress = completed + pending.progressShare * segmentProgress;
                        progressUpdated = Math.max(progress, updatedProgress) - progress > 0.001;
                        if (progressUpdated) {
                            progress = updatedProgress;
                            segmentProgress = updatedProgress;
                        } else {
                            segmentProgress = progress;
                        }
                    }
                }

                if (progressListener != null && progressUpdated) {
                    progressListener.onProgress(this, segmentProgress);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Estimates the bytes a fetch will write. For type 2, summed video and audio bitrates
         * times whole seconds, capped by 800 times 1024 per second, which is also used when the
         * product is zero: a 10000 duration at rates summing 1500 gives 15000, under the cap of
         * 8,192,000.
         */
        private long estimateSegmentBytes(Segment pendingSegment, HelixVideoTranscoder.Profile profile) {
            MediaItem mediaItem = pendingSegment.getMediaItem();
            long estimate = 0;

            if (pendingSegment.getType() == 2) {
                long duration = pendingSegment.getDuration() / 1000;
                int bitrate = mediaItem.getVideoBitrate();
                int audioBitrate = mediaItem.getAudioBitrate();
                int octectRate = (bitrate + audioBitrate);

                estimate = octectRate * duration;
                long backupEstimate = 800 * (pendingSegment.getDuration() / 1000) * 1024;
                estimate = Math.min(estimate != 0 ? Math.min(estimate, backupEstimate) : backupEstimate, backupEstimate);
            } else {
                // Example: a 1280 by 720 profile gives 3,686,400 bytes.
                if (mediaItem.isPhoto()) {
                    // Use ARGB pixel buffer.
                    estimate = profile.getWidth() * profile.getHeight() * 4;
                } else {
                    // Grab video bitrate and cap it in respect to device max bitrate.
                    long bitrate = profile.getBitrate();
                    // The device cap is scaled by 1024 before comparing with the profile bitrate;
                    // a profile bitrate of 4,000,000 under a higher cap gives 3,000,000 after the
                    // 6/8 step, below the 10,485,760 ceiling.
                    long maxBitrate = (long) (mediaItem.getDevice().getMaxBitrate() * 1024);
                    bitrate = Math.min(bitrate, maxBitrate);

                    estimate = bitrate;

                    // Convert bitrate to size estimate.
                    // Average estimate is 6/8 of bitrate value.
                    estimate = (estimate * 6) / 8;

                    // Apply fixed size limit for video segment.
                    estimate = Math.min(estimate, 10 << 20);
                }
            }

            return estimate;
        }

        // Request remote asset file download for given pending segment.
        // Download will start automatically when url is received.
        private void requestDownload(PendingSegment pending, final HelixVideoTranscoder.Profile profile){
            // Asks the item's device for properties describing a downsized copy and continues in
            // handleProperties when the device answers; photos use fetchMediaProperties and videos
            // refreshMediaProperties, with the same request code.
            MediaItem mediaItem = pending.segment.getMediaItem();
            Device device = mediaItem.getDevice();

            if (mediaItem.isPhoto()) {
                HashMap<MediaProperty, Object> properties = new HashMap<MediaProperty, Object>();

                int inputWidth = pending.segment.getMediaItem().getVideoWidth();
                int inputHeight = pending.segment.getMediaItem().getVideoHeight();

                // The target is 1.55 times the profile size, 1984 by 1116 for a 1280 by 720
                // profile; the source is scaled to fit it, truncated to int, and the shorter
                // scaled side is requested as both width and height.
                int outputWidth = (int) (profile.getWidth() * 1.55f);
                int outputHeight = (int) (profile.getHeight() * 1.55f);
                double byScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,
                        inputWidth, inputHeight, outputWidth, outputHeight);

                inputWidth *= byScale;
                inputHeight *= byScale;
                int box = Math.min(inputWidth, inputHeight);
                TagLogger.debug(TAG, "Requesting image box of size: " + box);
                properties.put(MediaItem.videoWidth, box);
                properties.put(MediaItem.videoHeight, box);

                device.fetchMediaProperties(mediaItem, 32771, properties, false, new Device.PropertiesCallback() {
                    @Override
                    public void onPropertiesResult(Device device, HashMap<MediaProperty, Object> properties, boolean pendingAction, Exception error) {
                        handleProperties(device, pending, profile, properties, pendingAction, error);
                    }
                });
            } else {
                int baseBitrate = pending.segment.getMediaItem().getVideoBitrate();
                HashMap<MediaProperty, Object> properties = new HashMap<MediaProperty, Object>();
                // Video-for-audio requests cap the bitrate at 800 and ask for a 1 by 1 frame.
                if (pending.segment.getType() == 2) {
                    baseBitrate = Math.min(800, baseBitrate);
                    properties.put(MediaItem.videoBitrate, baseBitrate);
                    properties.put(MediaItem.videoWidth, 1);
                    properties.put(MediaItem.videoHeight, 1);
                } else {
                    // Other videos ask for 97% of the item's bitrate, or 1900 when it is unknown,
                    // never above 1900, at the profile size: 1500 becomes 1455 and 3000 becomes
                    // 1900.
                    if (baseBitrate > 0) {
                        baseBitrate *= 0.97f;
                    } else {
                        baseBitrate = 1900;
                    }
                    int budget = Math.min(1900, baseBitrate);
                    properties.put(MediaItem.videoBitrate, budget);
                    properties.put(MediaItem.videoWidth, profile.getWidth());
                    properties.put(MediaItem.videoHeight, profile.getHeight());
                    baseBitrate = budget;
                }
                TagLogger.debug(TAG, "Requesting cloud video of profile size, with bitrate=" + baseBitrate);
                device.refreshMediaProperties(mediaItem, 32771, properties, false, new Device.PropertiesCallback() {
                    @Override
                    public void onPropertiesResult(Device device, HashMap<MediaProperty, Object> properties, boolean pendingAction, Exception error) {
                        handleProperties(device, pending, profile, properties, pendingAction, error);
                    }
                });
            }
        }

        /**
         * On success an asset URL returned in the properties is preferred over the item's stored
         * one. On error the failure is recorded for finishPrepare and the segment finishes as
         * failed, so the other segments carry on.
         */
        private void handleProperties(Device device, PendingSegment pending, HelixVideoTranscoder.Profile profile, HashMap<MediaProperty, Object> properties, boolean pendingAction, Exception error) {
            MediaItem mediaItem = pending.segment.getMediaItem();
            if (error == null) {
                URL downloadUrl = null;
                if (properties != null && properties.containsKey(MediaItem.assetUrl)) {
                    downloadUrl = (URL) properties.get(MediaItem.assetUrl);
                } else {
                    downloadUrl = mediaItem.getAssetUrl();
                }
                startDownload(pending, downloadUrl, profile);
            } else {
                synchronized (lock) {
                    downloadFailed = true;
                    downloadException = error;
                }

                finishSegment(pending, false);
            }
        }

        /**
         * The download writes to the segment's built file name and is told the estimated size. It
         * is registered in the map before enqueue, so callbacks arriving right away can find their
         * segment.
         */
        private void startDownload(PendingSegment pending, URL downloadUrl, HelixVideoTranscoder.Profile profile){
            MediaItem mediaItem = pending.segment.getMediaItem();
            URL targetUrl = URL.fromFile(buildSegmentFile(pending.segment, false));
            RangeDownload download = DownloadFactory.createDownload(mediaItem, downloadUrl, targetUrl, estimateSegmentBytes(pending.segment, profile));

            synchronized (lock) {
                if (downloads == null) {
                    downloads = new HashMap<RangeDownload, PendingSegment>();
                }

                downloads.put(download, pending);
                downloadStarted = true;
            }

            download.setListener(this);
            download.setPriority(2);
            download.enqueue();
        }

        // TransferListener2 implementation

        @Override
        public final void onComplete(TransferTask2 transferTask) {
            // Downloads not found in the map, such as ones from an ended run, are ignored after
            // logging.
            if (transferTask == null) {
                TagLogger.warn(TAG, "ACM Download Complete - cannot determine load (probably cancelled!)");
                return;
            }

            TagLogger.debug(TAG, "ACM Download Complete Load: " + transferTask + ", size: " + transferTask.getBaseOffset());

            PendingSegment pending = null;
            synchronized (lock) {
                pending = downloads.get(transferTask);
                if (pending != null) {
                    downloads.remove(transferTask);
                }
            }

            if (pending != null) {
                // Photo items lacking dimensions get them from the downloaded file.
                readImageDimensions(pending.segment.getMediaItem(), buildSegmentFile(pending.segment, false).getAbsolutePath());

                // Finish processing of pending segment with success status.
                processPendingSegment(pending);
            }
        }

        @Override
        public final void onError(TransferTask2 transferTask, Exception error) {
            // Also runs for cancellations. The failure is recorded even for downloads not in the
            // map, and a missing error is replaced by one naming the response code.
            String response = "No response -- load is null!";
            if (transferTask != null) {
                response = "code: " + transferTask.getResponseCode();
            }

            if (error == null) {
                error = new RuntimeException("Download failed but error not set. Response: " + response);
            }

            TagLogger.warn(TAG, "ACM Download Error for load: " + transferTask + ", e: " + error);

            PendingSegment pending = null;
            synchronized (lock) {
                pending = downloads.get(transferTask);
                if (pending != null) {
                    downloads.remove(transferTask);
                }

                downloadFailed = true;
                downloadException = error;
            }

            finishSegment(pending, false);
        }

        /** A cancelled download leaves its segment without a file, as a failed one does. */
        @Override
        public final void onCancelled(TransferTask2 transferTask) {
            onError(transferTask, new Exception("canceled"));
        }

        @Override
        public final void onProgress(TransferTask2 transferTask) {
            // The segment is looked up under the lock; a download not in the map passes null,
            // which notifyProgress reports as the raw download progress.
            final float segmentProgress = transferTask.getProgress();
            PendingSegment segment;
            synchronized (lock) {
                segment = downloads.get(transferTask);
            }

            notifyProgress(segment, segmentProgress);
        }

        /**
         * Called from finishPrepare with the lock already held; Java monitors are reentrant, so
         * taking it again here is allowed. Entries stay in the map until each download's callback
         * removes them.
         */
        private void cancelDownloads() {
            synchronized (lock) {
                if (downloads != null) {
                    for (FileDownload download : downloads.keySet()) {
                        download.cancel();
                    }
                }
            }
        }

        /**
         * Only videos are judged, by their shorter side: 1920 by 1080 needs transcoding since 1080
         * exceeds 720, while 1280 by 720 does not. When the size is unknown the file is probed,
         * and a probe result of 0 also counts as needing transcoding.
         */
        private boolean needsTranscode(MediaItem item) {
            int width = 0;

            if (item.getVideoWidth() < item.getVideoHeight()) {
                width = item.getVideoWidth();
            } else {
                width = item.getVideoHeight();
            }

            boolean needTranscode = false;
            if (item.isVideo()) {
                int minDimension = Integer.valueOf(720);
                if (width <= 0) {
                    width = probeVideoHeight(item);
                    needTranscode = (width > minDimension || width == 0);
                } else {
                    needTranscode = width > minDimension;
                }
            }

            return needTranscode;
        }

        /**
         * Reads the format of the track VisualExtractor.findVideoTrack reports, only for local
         * items, and returns its smaller side; any failure or a non-local item returns 0. The
         * extractor is released on every path.
         */
        private int probeVideoHeight(MediaItem item) {
            int videoHeight = 0;
            MediaExtractor extractor = null;
            TagLogger.warn(TAG, "Trying to use fallback method to determine videoWidth/Height in ACM as mediaItem does not report it");
            try {
                extractor = new MediaExtractor();
                if (item.isLocal()) {
                    extractor.setDataSource(item.getAssetUrl().getPath());
                    int videoTrackIndex = VisualExtractor.findVideoTrack(extractor, "ACM");
                    if (videoTrackIndex >= 0) {
                        extractor.selectTrack(videoTrackIndex);
                        MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
                        videoHeight = format.getInteger("height");
                        int videoWidth = format.getInteger("width");
                        TagLogger.warn(TAG, "Fallback method to determine videoWidth/Height in ACM got item width=" + videoWidth + " height=" + videoHeight);
                        if (videoHeight >= videoWidth) {
                            // Use the smaller dimension.
                            videoHeight = videoWidth;
                        }
                    }
                }
            } catch (Throwable t) {
                TagLogger.error(TAG, "Failed to use fallback method to determine videoHeight in ACM.");
                videoHeight = 0;
            } finally {
                if (extractor != null) {
                    try {
                        extractor.release();
                    } catch (Throwable t) {
                    }
                }
            }
            return videoHeight;
        }

        private long estimateFixedBytes(Segment pendingSegment, HelixVideoTranscoder.Profile profile) {
            // A flat 2048 bytes per unit of duration, whatever the profile: a 5000 duration gives
            // 10,240,000.
            return pendingSegment.getDuration() * 2048L;
        }

        // Start transcoding of given segment.
        private void transcodeSegment(PendingSegment pending, HelixVideoTranscoder.Profile profile){
            // Blocks the calling thread until the segment item's source range is transcoded into
            // the cached name built from its linked item.
            Exception error = null;
            MediaItem mediaItem = pending.segment.getMediaItem();
            long start = pending.segment.getSourceStartTime();
            long duration = pending.segment.getSourceDuration();
            HelixVideoTranscoder.TimeRange range = new HelixVideoTranscoder.TimeRange(start, start + duration);
            File file = mediaItem.getAssetUrl().getFile();

            File cacheFile = buildSegmentFile(pending.segment, true);
            TagLogger.debug(TAG, "Starting to transcode: " + file.getAbsolutePath() + " " + range.toString());

            // transcodingSegment lets transcoder progress callbacks charge their progress to this
            // segment; it is cleared in finally whatever the outcome.
            transcodingSegment = pending;
            TranscodeTask task = new TranscodeTask(file, cacheFile, profile, range, null, this);
            try {
                task.waitForCompletion();
                TagLogger.debug(TAG, "Transcode complete: " + file.getAbsolutePath() + " " + range.toString());
                error = task.getError();
            } catch (InterruptedException e) {
                error = e;
            } finally {
                transcodingSegment = null;
            }

            TagLogger.debug(TAG, "Transcoding done: " + file.getAbsolutePath() + ", to: " + cacheFile.getAbsolutePath() + " error: " + error);
            // A transcode failure deletes the partial output and ends the whole preparation, not
            // just this segment.
            if (error != null) {
                cacheFile.delete();
                TagLogger.error(TAG, "Transcoding failed with error=" + error);
                finishPrepare(new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
            } else {
                // The cached file holds only the cut range, so the start time becomes 0 to read it
                // from its beginning. When the transcoder reports no transcoding was needed, its
                // output is removed and the range stays as is, so the URL falls back to the linked
                // item's own file.
                if (task.getState() != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
                    ((VideoSegment) pending.segment).setSourceStartTime(0);
                    TagLogger.debug(TAG, "Setting source start time to: " + pending.segment.getSourceStartTime());
                } else {
                    cacheFile.delete();
                    TagLogger.warn(TAG, "Warning! ACM sent item to transcode but it was not transcoded.");
                }
                processPendingSegment(pending);
            }
        }

        @Override
        public final void onProgress(TranscodeTask sender, float progress) {
            PendingSegment segment;
            synchronized (lock) {
                segment = transcodingSegment;
            }

            notifyProgress(segment, progress);
        }

        /**
         * Reads the stored profile ordinal, defaulting to the ordinal of ENHANCED, and narrows the
         * long to int.
         */
        public static int getSaveQuality() {
            return (int) AppConfig.getLong("pref_save_quality_for_rt_profile", HelixVideoTranscoder.Profile.ENHANCED.ordinal());
        }

        // Listener that is invoked when asset preparation finishes.
        public static interface CompletionListener
        {
            /**
             * The boolean parameter named error receives downloadStarted from finishPrepare and
             * false from prepareAssets; the Throwable is null on success.
             */
            void onComplete(AssetCacheManager manager, List<Segment> readySegments, boolean error, Throwable e);
        }

        // Listener that is invoked on asset preparation progress change.
        public static interface ProgressListener2
        {
            /**
             * Receives overall progress from 0 to 1, for per-segment updates only after a rise of
             * more than 0.001, on whichever thread reported the update.
             */
            void onProgress(AssetCacheManager manager,float progress);
        }

        // Segment waiting for download, transcoding or panorama cropping.
        private class PendingSegment {
            Segment segment;
            /**
             * True for items with a linked item that need local transcoding or cropping; false for
             * items fetched from their device.
             */
            boolean remote;
            boolean pano;
            double weight;
            /**
             * The weight divided by the total of all pending weights, so the shares of one run sum
             * to 1.
             */
            float progressShare;
            /**
             * Set by finishSegment; finished segments count their whole share in notifyProgress.
             */
            boolean done;

            PendingSegment(Segment segment, boolean remote, boolean pano) {
                this.segment = segment;
                this.remote = remote;
                this.pano = pano;
            }
        }

        /**
         * cacheDir is resolved first because purge lists it. The purge runs only while the stored
         * AssetCacheManagerVersion is below 1, and storing 1 afterwards keeps it from running
         * again.
         */
        private AssetCacheManager(Context context) {
            this.context = context;
            this.cacheDir = resolveCacheDir();
            this.lock = new Object();

            // Purge assets cached under an older cache version.
            if (1L > AppConfig.getLong("AssetCacheManagerVersion", 0)) {
                purge();
                AppConfig.putLong("AssetCacheManagerVersion", 1L);
            }
        }

    }
