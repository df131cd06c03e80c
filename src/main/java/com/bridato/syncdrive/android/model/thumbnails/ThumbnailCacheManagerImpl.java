/*
 * Schedules image, thumbnail, value and contact loads and caches their bitmaps. Callers build
 * request objects: pooled cloud, local and contact requests, plus unpooled value and clone
 * requests. The manager validates each one, submits a task built by LoadRequestCallFactory to a
 * five-thread pool, and records the task's Future in activeRequests under the request's cache key
 * so later calls can find, cancel or purge it. Every task shares the RAM bitmap cache, a
 * byte-buffer pool, the download manager and the pendingRequests set. An optional swap thread
 * evicts bitmaps for image keys pushed onto swapStack. The constructor must run before any request
 * computes a cache key, and setMemoryCacheEnabled tears everything down.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLink;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.java.io.FileFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class ThumbnailCacheManagerImpl implements ThumbnailCacheManager {

    private static final String logTag;
    /**
     * Assigned in the constructor from storage.getPreviewPath() and shared by every request;
     * ValueLoadRequest compares paths against it to choose the preview prefix, so it is null until
     * a manager has been built.
     */
    private static String previewDir;

    static {
        // Uses the interface's simple name, so log lines carry "ThumbnailCacheManager" and not the
        // implementation's name.
        logTag = ThumbnailCacheManager.class.getSimpleName();
    }
    
    /**
     * Pooled request for a contact, keyed by phone number or email; loadDrawable accepts only this
     * request type.
     */
    public static class ContactLoadRequest extends PoolableLoadRequest {

        /**
         * One pool shared by all contact requests, capped at 10 entries; obtain and returnToPool
         * touch it only while holding its lock.
         */
        protected static final ObjectPoolFactory<ContactLoadRequest> pool = new ObjectPoolFactory<>("ContactLR");

        static {
            pool.setMaxPoolSize(10);
        }
        BitmapDrawable photo;
        boolean resolved;
        String displayName;
        String lookupKey;        
        /** The contact's photo as the address book names it, while ContactLookupLoader loads it. */
        String photoUri;

        /**
         * Reuses a pooled instance when one is free, otherwise allocates. A reused one is marked
         * not pooled so recycle can release it again, and its refCount is set from the 5 that
         * resetFields left back to 0.
         */
        public static ContactLoadRequest obtain() {
            synchronized (pool) {
                ContactLoadRequest r = pool.acquire();
                if (r == null) {
                    r = new ContactLoadRequest();
                } else {
                    r.pooled = false;
                    r.refCount.set(0);
                }
                return r;
            }
        }

        @Override
        protected final RequestMode getRequestMode() {
            return RequestMode.CONTACT_LOOKUP;
        }

        /**
         * The key is the phone number, or the email when the phone number is null or empty; the
         * cache key is that raw string, not a hash as in the other request types. If both are
         * empty, validateRequest rejects the request when it is submitted. The listener is held
         * only weakly.
         */
        public final void bindUser(User info, OnLoadResponseListener listener) {
            key = info.getPhoneNumber();
            if (TextUtils.isEmpty(key)) {
                key = info.getEmail();
            }
            cacheKey = key;
            this.listener = new WeakReference<ThumbnailCacheManager.OnLoadResponseListener>(listener);
        }

        protected ContactLoadRequest() {
            super();
        }

        @Override
        protected final void returnToPool() {
            synchronized (pool) {
                resetFields();
                pool.release(this);
            }
        }

        @Override
        protected final void resetFields() {
            super.resetFields();
            displayName = null;
            lookupKey = null;
            photo = null;
            photoUri = null;
            resolved = false;
        }

        public final String getContactKey() {
            return key;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public final boolean isResolved() {
            return resolved;
        }
    }    

    /**
     * Pool threads are daemons at minimum priority, so image work yields to the UI and does not
     * keep the VM alive; names run "CachingThread #1", "#2" and so on from the shared counter.
     */
    private static class ImageThreadFactory implements ThreadFactory {

        private final AtomicInteger counter = new AtomicInteger(1);

        private ImageThreadFactory() {}

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r, "CachingThread #" + counter.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Unpooled request that pairs a source key with a destination key, each hashed separately.
     */
    public static class CloneLoadRequest extends LoadRequest {

        private String thumbnailKey;
        private String cloneKey;

        private String descCacheKey;

        public CloneLoadRequest(String keyRx, String keyDest, String cloneKey,
                OnLoadResponseListener listener) {
            if (keyRx == null || keyDest == null) {
                throw new NullPointerException("scrKey & descKey must not be null");
            }
            key = keyRx;
            thumbnailKey = cloneKey;
            this.cloneKey = thumbnailKey;
            cacheKey = contentMapper.getHash(key);
            descCacheKey = contentMapper.getHash(keyDest);
            this.listener = new WeakReference<>(listener);
        }

        public final String getCloneKey() {
            return cloneKey;
        }

        public final String getThumbnailKey() {
            return thumbnailKey;
        }
        
        @Override
        protected final RequestMode getRequestMode() {
            return RequestMode.CLONE;
        }

        public final String getDescCacheKey() {
            return descCacheKey;
        }
    }

    /**
     * Pooled request for a cloud image; initialize fills it after obtain, and the source URL's
     * scheme decides the playlist, gallery and media flags.
     */
    public static class CloudLoadRequest extends ImageLoadRequest {

        protected static final ObjectPoolFactory<CloudLoadRequest> pool = new ObjectPoolFactory<>("CloudLR");
        private boolean playlistPicture;
        private boolean playlistVideo;
        private boolean galleryPicture;
        private boolean media;
        private String sourceUrl;
        private ThumbnailLink thumbnailLink;        
        public boolean forceDownload;
        private String fileName;
        private boolean shareable;

        private CloudLoadRequest() {

        }

        @Override
        protected final RequestMode getRequestMode() {
            return RequestMode.CLOUD_GALLERY;
        }

        public final ThumbnailLink getThumbnailLink() {
            return thumbnailLink;
        }

        /**
         * Besides reviving the instance, clears valueType and source, which
         * ImageLoadRequest.resetFields leaves alone, so a reused request starts without the
         * previous image's values.
         */
        public static CloudLoadRequest obtain() {
            synchronized (pool) {
                CloudLoadRequest r = pool.acquire();
                if (r == null) {
                    r = new CloudLoadRequest();
                } else {
                    r.pooled = false;
                    r.refCount.set(0);
                }
                r.setValueType((ValueLoadRequest.ValueType) null);
                r.setSource(null);
                return r;
            }
        }

        public final void initialize(String imageKey, String sourceUrl, ThumbnailLink thumbnailLink,
                                     int wh, int hgh, OnLoadResponseListener listener, String downloaderKey) {            
            if (imageKey == null || TextUtils.isEmpty(downloaderKey)) {
                throw new NullPointerException("key/keyOfDownloader must not be null");
            }
            this.sourceUrl = sourceUrl;
            this.thumbnailLink = thumbnailLink;
            key = imageKey;
            this.downloaderKey = downloaderKey;
            cacheKey = contentMapper.getHash(key);
            // Allocates a new WeakReference only when the listener changed, so re-initializing a
            // request for the same listener keeps the existing reference.
            if (this.listener == null || this.listener.get() != listener) {
                this.listener = new WeakReference<>(listener);
            }
            width = wh;
            height = hgh;
            // The flags are recomputed only for a non-empty URL; otherwise they keep the values
            // resetFields or an earlier initialize left.
            if (!TextUtils.isEmpty(sourceUrl)) {                
                playlistPicture = sourceUrl.startsWith("playlist://picture/");
                playlistVideo = sourceUrl.startsWith("playlist://video/");
                galleryPicture = sourceUrl.startsWith("gallery://picture/");
                media = playlistPicture || playlistVideo || galleryPicture;                
                if (media) {
                    Uri uri = Uri.parse(sourceUrl);
                    fileName = uri.getLastPathSegment();
                }
            }            
        }

        /**
         * True if the shareable flag is set, if the "share_collection_item_key" extra is present,
         * or, failing both, if the thumbnail link is valid; without a link, a non-empty source URL
         * is enough.
         */
        final boolean isShareable() {
            return shareable || getExtra("share_collection_item_key") != null
                    || (thumbnailLink != null ? thumbnailLink.isValid() : !TextUtils.isEmpty(sourceUrl));
        }

        final boolean isPlaylistPicture() {
            return playlistPicture;
        }

        final boolean isPlaylistVideo() {
            return playlistVideo;
        }        

        final boolean isMedia() {
            return media;
        }

        public final String getFileName() {
            return fileName;
        }

        /**
         * The name of the file the request loads (the list's file, for a cloud item).
         */
        public final void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Marks the request as one of an item that may be shared, whatever its link says.
         */
        public final void setShareable(boolean shareable) {
            this.shareable = shareable;
        }

        @Override
        public final void returnToPool() {
            synchronized (pool) {
                resetFields();
                pool.release(this);
            }
        }

        @Override
        protected final void resetFields() {
            super.resetFields();
            sourceUrl = null;            
            thumbnailLink = null;            
            playlistPicture = false;
            media = false;
            playlistVideo = false;            
            galleryPicture = false;
            fileName = null;
            shareable = false;
            forceDownload = false;
        }        

        public final String getSourceUrl() {
            return sourceUrl;
        }
    }

    /**
     * Pooled request for a local image; mediaId stays -1 until it is set.
     */
    public static class LocalLoadRequest extends ImageLoadRequest {

        protected static final ObjectPoolFactory<LocalLoadRequest> pool = new ObjectPoolFactory<>("LocalLR");
        /**
         * optional media Id, -1 when not set
         */
        private long mediaId = -1;
        protected boolean loaded;
        /** The orientation the local thumbnail is drawn in, handed to LocalThumbnailsFactory.getThumbnail. */
        protected String parentId;

        protected LocalLoadRequest() {

        }

        @Override
        protected final RequestMode getRequestMode() {
            return RequestMode.LOCAL_GALLERY;
        }

        @Override
        protected final void resetFields() {
            super.resetFields();
            mediaId = -1;
            loaded = false;
            parentId = null;
        }

        @Override
        protected final void returnToPool() {
            synchronized (pool) {
                resetFields();
                pool.release(this);
            }
        }

        public final long getMediaId() {
            return mediaId;
        }

        public final boolean isLoaded() {
            return loaded;
        }
    }

    /**
     * Runs a rejected task on the thread that submitted it, logging any exception as a warning.
     * The work queue is unbounded, so rejections in practice come only from an executor that is
     * shutting down or shut down.
     */
    protected class LoadRequestRejectedExecutedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            try {
                task.run();
                log.verboseFormat(logTag, "RejectedTask is Restarted");
            } catch (Exception e) {
                log.warn(logTag, "Failure to Restart the RejectedTask Error: " + e.getMessage());
            }        
        }
    }

    /**
     * Pairs a request's cache key with its task's Future; getDrawable matches on the key to skip
     * or cancel duplicate work.
     */
    protected static class RequestParams {

        public final String key;
        public final Future<LoadRequest> future;

        public RequestParams(String key, Future<LoadRequest> future) {
            this.key = key;
            this.future = future;
        }
    }

    /**
     * Evicts from the RAM cache the bitmap of every image key pushed onto swapStack, then sleeps
     * until more keys arrive or shutdown is signalled.
     */
    protected class ThumbnailSwapThread extends Thread {

        @Override
        public void run() {
            while (!swapShutdown) {
                try {
                    // Keys are popped newest first. If another thread empties the stack between
                    // the isEmpty check and pop, the resulting exception is caught below, logged,
                    // and the outer loop goes on.
                    while (!swapStack.isEmpty()) {
                        String imageKeyToSwap = swapStack.pop();
                        // Keys are hashed the same way the request constructors hash their keys,
                        // so the eviction hits the same cache entry.
                        final String
                                bitmapKey = contentMapper.getHash(imageKeyToSwap);
                        ramCache.removeBitmapByKey(bitmapKey);                        
                    }
                    synchronized (swapStack) {
                        try {
                            // The emptiness check is repeated under the lock because
                            // countCachedKeys pushes and notifies under the same lock; without it,
                            // a notify sent before the wait would be lost. An interrupt is
                            // swallowed, and the loop rechecks swapShutdown.
                            if (swapStack.isEmpty() && !swapShutdown) {
                                swapStack.wait(); // sleep until new keys are pushed or shutdown
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e) {
                    log.error(logTag, "run.exc: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Read from device properties once; when false, no swap thread exists and the swap count
     * methods return -1.
     */
    boolean swapEnabled;
    private boolean destroyed;
    /**
     * Handed to every task by createTask; setMemoryCacheEnabled wakes any threads waiting on it
     * and empties it under its lock.
     */
    private final Set<LoadRequest> pendingRequests = new HashSet<>();
    private final Context context;
    private final DiskLruCacheFactory diskCacheFactory;
    private final FileFactory fileFactory;
    private final LoadRequestCallFactory callFactory;
    private final Log log;
    private final ExecutorService executor;
    private final Resources resources;
    RamBitmapCache ramCache;
    private ThumbnailDownloadManager downloadManager;
    private final PictureHelper pictureHelper;
    /**
     * Temporary byte buffers shared by all tasks, kept at most six; clearCache empties it.
     */
    private final ObjectPoolFactory<byte[]> bufferPool;
    /**
     * Stack extends Vector, so single calls are synchronized; index 0 holds the oldest pushed key
     * and pop takes the newest. The instance is also the monitor for the swap thread's wait and
     * notify.
     */
    protected final Stack<String> swapStack = new Stack<>();    
    private final ThumbnailSwapThread swapThread;
    /**
     * No lock in this class guards the list; entries are added on submit and removed by
     * purgeFinishedTasks, getDrawable and setMemoryCacheEnabled.
     */
    protected final ArrayList<RequestParams> activeRequests = new ArrayList<>();
    /**
     * Static so the nested request classes can hash keys without a manager reference; it is
     * replaced by each manager constructed.
     */
    private static FileContentMapper contentMapper;

    /**
     * Last level passed to trimMemory, starting at 0; countCachedKeys caps swapStack at this many
     * entries.
     */
    private int swapLimit;
    private boolean swapShutdown;

    @Inject
    public ThumbnailCacheManagerImpl(Context context, Log log, DeviceProperties deviceProperties,
                                     Resources resources, ThumbnailCachingConfig cfg, DataStorage storage,
                                     PictureHelper pictureHelper, FileContentMapper contentMapper,
                                     DiskLruCacheFactory diskCacheFactory,
                                     ThumbnailDownloadManagerFactory downloadManagerFactory, LooperUtils looperUtils,
                                     FileFactory fileFactory, LoadRequestCallFactory callFactory) {
        this.context = context;
        this.diskCacheFactory = diskCacheFactory;
        this.fileFactory = fileFactory;
        this.callFactory = callFactory;
        this.log = log;
        // Five core and five maximum threads over an unbounded queue, so at most five loads run at
        // once and the rest wait in order; idle threads die after 60 seconds.
        ThreadPoolExecutor tempExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
                                                               new LinkedBlockingQueue<>(),
                                                               new ImageThreadFactory());
        tempExecutor.setRejectedExecutionHandler(new LoadRequestRejectedExecutedHandler());
        executor = tempExecutor;
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        this.resources = resources;
        // Contact lookups post their results through a handler on the main looper and share this
        // manager's RAM cache; both settings are static, so the last manager built wins.
        ContactLookupLoader.setHandler(new Handler(LooperUtils.getMainLooper()));
        int cacheSize = ThumbnailCachingConfig.getDefaultCacheSize();
        // The RAM cache gets the default size from the caching config, and both of its directory
        // arguments are the same storage cache path.
        ramCache = new RamBitmapCacheImpl(this.resources, deviceProperties, cacheSize, log,
                                          FileFactory.createFile(storage.getCachePath()),
                                          FileFactory.createFile(storage.getCachePath()),
                                          this.diskCacheFactory);
        ContactLookupLoader.setBitmapCache(ramCache);
        // The download manager writes into the RAM cache and reuses bitmaps through that cache's
        // recycler.
        this.downloadManager = downloadManagerFactory.create(
                ramCache, ramCache.getBitmapRecyclar());
        this.log.verboseFormat(logTag,"cacheSize: %d", cacheSize);
        // Assigning these statics is what makes the request constructors' key hashing and preview
        // detection work.
        ThumbnailCacheManagerImpl.contentMapper = contentMapper;
        ThumbnailCacheManagerImpl.previewDir = storage.getPreviewPath();
        this.pictureHelper = pictureHelper;
        bufferPool = new ObjectPoolFactory<>("BmpTemp");
        bufferPool.setLog(this.log);
        ContactLoadRequest.pool.setLog(this.log);
        CloudLoadRequest.pool.setLog(this.log);
        LocalLoadRequest.pool.setLog(this.log);
        bufferPool.setMaxPoolSize(6);
        // The swap thread starts only when the device enables thumbnail swap; priority 2 is below
        // the normal 5, so eviction yields to other work.
        swapEnabled = deviceProperties.isThumbnailSwapEnabled();
        if (swapEnabled) {
            swapThread = new ThumbnailSwapThread();
            swapThread.setPriority(2);
            swapThread.setName("TST");
            swapThread.start();
        } else {
            this.log.verboseFormat(logTag, "no thumbnail swap");
            swapThread = null;
        }
    }

    @Override
    public final void cancelLoad(ThumbnailCacheManager.LoadRequest loadRequest) {
        LoadRequest request = (LoadRequest) loadRequest;
        validateRequest(request);
        request.timestamp = System.currentTimeMillis();
        purgeFinishedTasks();
        if (!executor.isShutdown()) {
            activeRequests.add(new RequestParams(request.cacheKey, executor.submit(createTask(request))));
        } else {
            log.error(logTag, "service already shutdown");
        }
    }       

    /**
     * Rejects a null request and a null or empty key with IllegalArgumentException;
     * TextUtils.isEmpty already covers null.
     */
    private static void validateRequest(LoadRequest request) {
        if (request == null || request.getKey() == null || TextUtils.isEmpty(request.getKey())) {
            throw new IllegalArgumentException("null or empty request");
        }
    }

    @Override
    public final void preload(ThumbnailCacheManager.LoadRequest loadRequest) {
        LoadRequest request = (LoadRequest) loadRequest;
        validateRequest(request);
        request.timestamp = System.currentTimeMillis();
        purgeFinishedTasks();
        if (!executor.isShutdown()) {
            activeRequests.add(new RequestParams(request.cacheKey, executor.submit(createTask(request))));
        } else {
            log.error(logTag, "service already shutdown");
        }
    }

    @Override
    public final Drawable getDrawable(ThumbnailCacheManager.LoadRequest loadRequest) {
        ImageLoadRequest request = (ImageLoadRequest) loadRequest;
        validateRequest(request);

        // A cloud request's scale is passed to the download manager as the current velocity, while
        // the manager still exists.
        if (request instanceof CloudLoadRequest && downloadManager != null) {
            downloadManager.updateVelocity(((CloudLoadRequest) request).scale);
        }
        if (request.circleCrop) {
            String bitmapKey = request.cacheKey;
            Drawable drawable = null;
            if (ramCache.contains(bitmapKey)) {
                drawable = ramCache.getDrawable(bitmapKey);
                Bitmap bitmap = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
                // A cached drawable whose bitmap is missing or recycled is discarded, and the
                // request falls through to a normal load.
                if (bitmap == null || bitmap.isRecycled()) {
                    log.error(logTag, "loadImage, bitmap: %s is recycled", bitmap);
                    bitmap = null;
                    drawable = null;
                }
                if (bitmap != null) {
                    final OnLoadResponseListener listener = request.getListener();
                    if (listener != null) {
                        // The listener may replace the cached drawable, for example with a
                        // transformed one; its result is what gets returned.
                        drawable = listener.transformDrawable(drawable, request);
                    }
                    // A cloud request is recycled once served from cache, so it may go back to its
                    // pool before getDrawable returns.
                    if (request instanceof CloudLoadRequest) {
                        request.recycle();
                    }                    
                }
            }
            if (drawable != null) {
                return drawable;
            }
        }

        // With cancelExisting set, any active entry with the same cache key means a load is
        // already queued, so this request is recycled and nothing new is submitted.
        if (request.cancelExisting) { // already queued: just bail out
            boolean found = false;
            for (RequestParams p : activeRequests) {
                if (p == null) {
                    continue;
                }                
                if (TextUtils.equals(p.key, request.getCacheKey())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                request.recycle();
                return null;
            }
        }

        // When swap is off or a reload is forced, the newest active entry for this key is removed
        // and its Future cancelled, and the search stops at the first match.
        if (!swapEnabled || request.forceReload) {
            String key = request.getCacheKey();
            for (int i = activeRequests.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(activeRequests.get(i).key, key)) {
                    RequestParams p = activeRequests.remove(i);
                    if (p != null) {
                        // cancel(false) does not interrupt a task that is already running; it only
                        // stops one that has not started.
                        p.future.cancel(false);
                        log.verboseFormat(logTag, "purge task (%s)", key);
                        break;
                    }
                }
            }
        }
        // Finished entries are purged only after the duplicate checks, so a completed task with
        // the same key still counts as found above.
        purgeFinishedTasks();
        request.timestamp = System.currentTimeMillis();
        if (!executor.isShutdown()) {
            activeRequests.add(new RequestParams(request.cacheKey, executor.submit(createTask(request))));
        } else {
            log.error(logTag, "service already shutdown");
        }        
        return null;
    }

    @Override
    public final Drawable loadDrawable(ThumbnailCacheManager.LoadRequest loadRequest) {
        LoadRequest request = (LoadRequest) loadRequest;
        validateRequest(request);
        if (!(request instanceof ContactLoadRequest)) {
            throw new IllegalArgumentException("only ContactLoadRequest is allowed");
        }
        request.timestamp = System.currentTimeMillis();
        Drawable result = null;
        if (ContactLookupLoader.isCachedContactValid((ContactLoadRequest) request)) {
            ((ContactLoadRequest) request).resolved = true;
            result = ((ContactLoadRequest) request).photo;
        } else {
            purgeFinishedTasks();
            if (!executor.isShutdown()) {
                activeRequests.add(new RequestParams(request.cacheKey, executor.submit(createTask(request))));
            } else {
                log.error(logTag, "service already shutdown");
            }
        }
        return result;
    }

    @Override
    public final void setMemoryCacheEnabled(boolean destroy) {
        // The flag is set before notifying, so the swap thread wakes, finds swapShutdown true and
        // leaves its loop instead of waiting again.
        swapShutdown = true;
        if (swapThread != null) {
            synchronized (swapStack) {
                swapStack.notifyAll();
            }
        }
        destroyed = true;
        // Waiters on pendingRequests are woken before the set is cleared, so any thread blocked on
        // it can observe destroyed as true.
        synchronized (pendingRequests) {
            pendingRequests.notifyAll();
            pendingRequests.clear();
        }
        ramCache.configure(destroy, destroyed);
        // Running tasks are interrupted with cancel(true); queued ones are cancelled before
        // shutdown, so they never run.
        for (RequestParams p : activeRequests) {
            if (p != null && p.future != null) {
                p.future.cancel(true);
            }
        }
        activeRequests.clear();
        // After shutdown, every submit path logs "service already shutdown" instead of queueing.
        executor.shutdown();
        if (downloadManager != null) {
            downloadManager.shutdown();
            // With the download manager set to null, getDrawable skips velocity updates, and
            // createTask hands null to any later task.
            downloadManager = null;
        }
        if (contentMapper != null) {
            contentMapper.clearCache();
        }

    }

    @Override
    public final void clearCache() {
        bufferPool.clear();
        if (pictureHelper != null) {
            PictureHelper.clearCache();
        }
    }

    /**
     * Removes every entry whose Future is done or cancelled, stepping the index back after each
     * removal so the shifted next entry is still checked. For [A done, B done, C running], A is
     * removed at index 0, B moves to index 0 and is removed, and only C remains. Null entries and
     * entries with no Future are kept.
     */
    private void purgeFinishedTasks() {
        for (int i = 0; i < activeRequests.size(); i++) {
            RequestParams p = activeRequests.get(i);
            if (p == null || p.future == null) {
                continue;
            }
            if (p.future.isDone() || p.future.isCancelled()) {
                activeRequests.remove(i);
                i--;
            }
        }
    }

    /**
     * Each task receives the shared pending set, the preview directory, the RAM cache, the buffer
     * pool and the current download manager.
     */
    private Callable<LoadRequest> createTask(LoadRequest request) {
        return callFactory.create(pendingRequests, request, previewDir, ramCache, bufferPool, downloadManager);
    }

    @Override
    public final void trimMemory(int trimMemorySystemLevel) {
        swapLimit = trimMemorySystemLevel;
        if (downloadManager != null) {
            downloadManager.setCacheLimit(trimMemorySystemLevel);
        }
        if (swapLimit > 0) {
            CloudLoadRequest.pool.setMaxPoolSize(swapLimit);
            ramCache.removeBitmap(swapLimit);
        }
    }

    @Override
    public final int countCachedKeys(List<String> imageKeys) {
        if (swapThread == null) { // not using swap thread
            return -1;
        }
        // Read before the lock is taken, so the value can already be stale when returned.
        int before = swapStack.size();
        synchronized (swapStack) {
            for (String key : imageKeys) {
                swapStack.push(key);
            }
            // Only the bottom swapLimit entries are kept, so the newest pushes are dropped first.
            // With swapLimit 3 and 5 entries, indexes 3 and 4 go; while swapLimit is still 0, the
            // stack is emptied completely.
            if (swapStack.size() > swapLimit * 1) {
                int start = swapLimit * 1;
                while (start < swapStack.size()) {
                    swapStack.remove(start);
                }
            }
            // Wakes the swap thread, which sleeps on this monitor while the stack is empty.
            swapStack.notifyAll();
            if (before > 0) {
                log.verboseFormat(logTag, "swapOldestCachedThumbnailsWidth, remaining: %d, before: %d",
                        swapStack.size(), before);
            }
        }
        return before;
    }

    @Override
    public final int getCachedCount() {
        if (swapThread == null) { // not using swap thread
            return -1;
        }
        int before = swapStack.size();
        if (before > 0) {
            synchronized (swapStack) {
                swapStack.clear();
                swapStack.notifyAll();
            }
            log.verboseFormat(logTag, "removeOlds, remaining: %d, before: %d", swapStack.size(), before);
        }
        return before;
    }

    @Override
    public final void putBitmap(int key, Bitmap bmp) {
        ramCache.putBitmap(key, bmp);
    }

    @Override
    public final Bitmap getBitmap(int key) {
        return ramCache.getBitmap(key);
    }

    @Override
    public final void clearAll() {
        ramCache.clear();
    }

    /**
     * Unpooled request whose key is a type prefix plus the caller's value key; the cache key is
     * that string's hash.
     */
    public static class ValueLoadRequest extends LoadRequest {

        /**
         * By default the preview path is checked first and the local path after it.
         */
        private ImageValueCheckType checkType = ImageValueCheckType.PREVIEW_THEN_LOCAL;
        private boolean isPreview;
        private String prefix;
        private String valueKey;
        private ValueType valueType;
        private ValueRequestMode requestMode;
        private String path;

        public ValueLoadRequest(String valueKey, ValueType valueType, ValueRequestMode requestMode, String path,
                OnLoadResponseListener listener) {
            if (valueKey == null) {
                throw new NullPointerException("key must not be null");
            }
            // A null valueType makes the switch throw NullPointerException before any field is
            // set.
            switch (valueType) {
                case IMAGE:
                case IMAGE_FOR_VIDEO:
                    // paths inside the preview directory get the preview prefix
                    if (!TextUtils.isEmpty(path)) {
                        // A non-empty path requires previewDir to be set, so the manager must have
                        // been constructed first. Paths under the preview directory get the
                        // preview image prefix; other paths, and empty ones, get the plain image
                        // prefix.
                        isPreview = path.startsWith(previewDir);
                        if (!isPreview) {
                            prefix = "value_index_prefix:image:";
                            break;
                        }
                        prefix = "value_index_prefix:image:preview:";
                        break;
                    }
                    prefix = "value_index_prefix:image:";
                    break;
                case VIDEO:
                    prefix = "value_index_prefix:video:";
                    break;
                case SONG:
                    prefix = "value_index_prefix:song:";
                    break;
                case DOCS:
                    prefix = "value_index_prefix:docs:";
                    break;
                case OTHER:
                    prefix = "value_index_prefix:other:";
                    break;
                default:
                    throw new IllegalArgumentException("invalid valueType: " + valueType);
            }
            this.valueKey = valueKey;
            // For valueKey "abc" and type VIDEO the key becomes "value_index_prefix:video:abc",
            // and cacheKey is its hash.
            String prefixedKey = prefix + this.valueKey;
            this.valueType = valueType;
            this.requestMode = requestMode;
            key = prefixedKey;
            this.path = path;
            cacheKey = contentMapper.getHash(key);
            this.listener = new WeakReference<>(listener);
        }

        /**
         * Builds the prefix from the type's lowercase string; IMAGE and IMAGE_FOR_VIDEO both give
         * "value_index_prefix:image:", the same string the constructor uses.
         */
        public static String prefixFor(ValueType type) {
            return "value_index_prefix:" + type + ":";
        }

        /**
         * Switching the prefix rebuilds both key and cacheKey, which changes equals and hashCode;
         * the request should not sit in a hash-based set when this is called.
         */
        final void usePreviewPrefix() {
            prefix = "value_index_prefix:image:preview:";
            key = prefix + valueKey;
            cacheKey = contentMapper.getHash(key);
        }

        final void useImagePrefix() {
            prefix = "value_index_prefix:image:";
            key = prefix + valueKey;
            cacheKey = contentMapper.getHash(key);
        }

        public final void setCheckType(ImageValueCheckType checkType) {
            this.checkType = checkType;
        }

        public final ValueRequestMode getMode() {
            return requestMode;
        }

        /**
         * Strips the current prefix; a key of "value_index_prefix:song:x" yields "x". It returns
         * null when the key is null or does not start with the current prefix.
         */
        public final String getUnprefixedKey() {
            if (this.key != null) {
                String prefixedKey = this.key;
                if (prefixedKey.startsWith(prefix)) {
                    return prefixedKey.substring(prefix.length());
                }
            }
            return null;
        }

        final String getKeyPrefix() {
            return prefix;
        }

        @Override
        protected final RequestMode getRequestMode() {
            return RequestMode.VALUE;
        }

        public final ValueRequestMode getValueRequestMode() {
            return requestMode;
        }

        public final String getValueKey() {
            return valueKey;
        }

        public final String getPath() {
            return path;
        }

        public final ValueType getValueType() {
            return valueType;
        }

        public final ImageValueCheckType getCheckType() {
            return checkType;
        }

        public enum ImageValueCheckType {
            LOCAL_PATH_ONLY,
            PREVIEW_PATH_ONLY,
            PREVIEW_THEN_LOCAL
        }

        public enum ValueRequestMode {
            SAVE,
            GET,
            IGNORE
        }

        /**
         * IMAGE_FOR_VIDEO shares the string "image" with IMAGE, so their key prefixes and cached
         * values coincide.
         */
        public enum ValueType {
            IMAGE("image"),
            SONG("song"),
            VIDEO("video"),
            DOCS("docs"),
            IMAGE_FOR_VIDEO("image"),
            OTHER("other");

            private final String mStringValue;

            ValueType(String mStringValue) {
                this.mStringValue = mStringValue;
            }

            /**
             * The first matching instanceof wins; anything else, null included, maps to OTHER.
             */
            public static ValueType from(DescriptionItem item) {
                return item instanceof DocumentDescriptionItem ? DOCS
                        : item instanceof SongDescriptionItem ? SONG
                        : item instanceof MovieDescriptionItem ? VIDEO
                        : item instanceof PictureDescriptionItem ? IMAGE : OTHER;
            }

            /**
             * prefixFor relies on this returning the lowercase name, not the constant's name.
             */
            @Override
            public final String toString() {
                return mStringValue;
            }
        }
    }

    /**
     * Base for pooled image requests; it holds sizing, caching and display options that tasks read
     * after submission.
     */
    public abstract static class ImageLoadRequest extends PoolableLoadRequest
            implements ThumbnailCacheManager.ImageLoadRequest {

        private ValueLoadRequest.ValueType valueType;
        private String source;
        protected String filePath;
        protected int width;
        protected int height;
        protected int targetWidth;
        protected int targetHeight;
        protected boolean circleCrop;
        protected boolean cancelExisting;
        protected float scale;
        protected boolean forceReload;
        /**
         * Both options default to true and are restored to true by resetFields.
         */
        protected boolean useDiskCache = true;
        protected boolean keepAspectRatio = true;
        /** Whether the loaded image fades in when shown (the list's setting). */
        protected boolean fadeIn;

        protected ImageLoadRequest() {}

        public final ValueLoadRequest.ValueType getValueType() {
            return valueType;
        }

        public final void setValueType(ValueLoadRequest.ValueType valueType) {
            this.valueType = valueType;
        }

        public final String getSource() {
            return source;
        }

        public final void setSource(String source) {
            this.source = source;
        }

        public final void setCancelExisting(boolean cancelExisting) {
            this.cancelExisting = cancelExisting;
        }

        public final void setUseDiskCache(boolean value) {
            useDiskCache = value;
        }

        public final void setCircleCrop(boolean value) {
            circleCrop = value;
        }

        public final void setKeepAspectRatio(boolean keepAspectRatio) {
            this.keepAspectRatio = keepAspectRatio;
        }

        public final void setScale(float scale) {
            this.scale = scale;
        }

        /**
         * A row's scroll speed (its holder's scale), which the download's priority reads; the tag of
         * the request (the row's view) stays.
         */
        public final void setTag(float scale) {
            this.scale = scale;
        }

        public final void setForceReload(boolean value) {
            forceReload = value;
        }

        public final void setTargetSize(int targetWidth, int targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        public final void setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
        }

        public final boolean isFadeIn() {
            return fadeIn;
        }

        @Override
        protected void resetFields() {
            super.resetFields();
            filePath = null;
            width = 0;
            height = 0;
            targetWidth = 0;
            targetHeight = 0;
            circleCrop = false;
            useDiskCache = true;
            cancelExisting = false;
            keepAspectRatio = true;
            scale = 0.0F;
            forceReload = false;
            fadeIn = false;
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        public final boolean isUseDiskCache() {
            return useDiskCache;
        }

        public final float getScale() {
            return scale;
        }

        public final boolean isKeepAspectRatio() {
            return keepAspectRatio;
        }

        public final int getTargetWidth() {
            return targetWidth;
        }

        public final int getTargetHeight() {
            return targetHeight;
        }
    }

    /**
     * Adds two counters: explicitRefCount, moved by callers, decides whether recycle may return
     * the instance to its pool, while refCount is set to 5 on reset and back to 0 when obtain
     * revives an instance.
     */
    public abstract static class PoolableLoadRequest extends LoadRequest implements Poolable {

        protected AtomicInteger explicitRefCount = new AtomicInteger(0);
        protected volatile boolean pooled = false;

        protected PoolableLoadRequest() {}

        /**
         * Marks the instance as pooled last, after every shared field has been cleared, so recycle
         * refuses a second release.
         */
        protected void resetFields() {
            key = null;
            cacheKey = null;
            timestamp = 0L;
            tag = null;
            extras.clear();
            explicitRefCount.set(0);
            refCount.set(5);
            downloaderKey = null;
            pooled = true;
        }

        public final synchronized void decrementRefCount() {
            explicitRefCount.decrementAndGet();
        }

        public final void incrementRefCount() {
            explicitRefCount.incrementAndGet();
        }

        @Override
        public final synchronized void recycle() {
            if (explicitRefCount.get() <= 0 && !pooled) {
                returnToPool();
            }
        }

        @Override
        public String toString() {
            return "mIsPooled: " + pooled + ", mExplicitRefCount: " + explicitRefCount.get() + ", "
                    + super.toString();
        }

        /**
         * Implementations must reset fields and release under their pool's lock, as the three
         * pooled classes do.
         */
        protected abstract void returnToPool();
    }

    /**
     * Common request state; key drives equality, and cacheKey is what the RAM cache and the
     * active-request list match on.
     */
    public abstract static class LoadRequest implements ThumbnailCacheManager.LoadRequest {

        protected String key;
        protected String cacheKey;
        protected long timestamp;
        protected Object tag;
        protected WeakReference<ThumbnailCacheManager.OnLoadResponseListener> listener;
        protected String downloaderKey;
        /**
         * Not read in this class; the pooled subclasses set it to 0 when handing an instance out
         * and to 5 when taking it back.
         */
        protected final AtomicInteger refCount = new AtomicInteger(0);
        /**
         * Free-form values read by getExtra; for example, isShareable looks for
         * "share_collection_item_key". Pooled requests clear them on reset.
         */
        protected HashMap<String, Object> extras = new HashMap<>();

        @Override
        public final String getKey() {
            return key;
        }

        @Override
        public final String getCacheKey() {
            return cacheKey;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : super.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return getClass().isInstance(other) && key != null
                    ? key.equals(((LoadRequest) other).key) : super.equals(other);
        }

        @Override
        public final Object getTag() {
            return tag;
        }

        @Override
        public final void setTag(Object tag) {
            this.tag = tag;
        }

        public final void putExtra(String name, Object value) {
            extras.put(name, value);
        }

        @Override
        public final Object getExtra(String name) {
            return extras.get(name);
        }

        public final ThumbnailCacheManager.OnLoadResponseListener getListener() {
            // Null when no listener was set or the listener has been garbage collected.
            return listener != null ? listener.get() : null;
        }

        public final AtomicInteger getRefCount() {
            return refCount;
        }

        /** The request's cache key; null once the request is recycled. */
        @Override
        public String getPath() {
            return cacheKey;
        }

        protected abstract RequestMode getRequestMode();
    }

    /**
     * Each concrete request reports exactly one mode; the tasks from LoadRequestCallFactory
     * receive the request itself.
     */
    public enum RequestMode {
        LOCAL_GALLERY,
        CLOUD_GALLERY,
        VALUE,
        CLONE,
        CONTACT_LOOKUP
    }
}
