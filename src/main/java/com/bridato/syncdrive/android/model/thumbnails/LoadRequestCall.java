/*
 * Carries out one thumbnail or cache-value load request as a Callable and reports the outcome
 * through the request's listener. processRequest first blocks until no equal request is in
 * progress, using the shared activeRequests set as both registry and monitor. It then dispatches
 * on the request mode: gallery modes try the RAM bitmap cache, then local thumbnails or the
 * on-disk value cache, and finally hand off to the download manager; value, clone and contact
 * modes each have their own loader. The finally block unregisters the request, wakes waiting calls
 * and releases pooled requests.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.PREVIEW_PATH_ONLY;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE_FOR_VIDEO;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.local.LocalThumbnailsFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.ThumbnailRequestTag;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.CloneLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.CloudLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ContactLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ImageLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.LoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.LocalLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.PoolableLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.RequestMode;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailDownloadManager.ThumbnailDownloadParams;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

@AutoFactory
public class LoadRequestCall implements Callable {

    private static final String TAG = "ContentValues";
    /**
     * Value types whose files may already sit in the local disk cache for a cloud gallery request;
     * any other type skips the disk lookup and goes straight to download.
     */
    protected static final EnumSet<ValueLoadRequest.ValueType> supportedValueTypes = EnumSet
            .of(ValueLoadRequest.ValueType.IMAGE, ValueLoadRequest.ValueType.VIDEO);
    /**
     * Natural log of 2, used to turn a natural logarithm into a base-2 exponent when choosing a
     * decode sample size.
     */
    private static final double LOG_2 = Math.log(2);
    private final Log log;
    private final RamBitmapCache ramBitmapCache;
    private final String cacheDirectory;
    /**
     * Set shared between calls and also used as the lock and wait/notify monitor, so two equal
     * requests never run at the same time.
     */
    private final Set<LoadRequest> activeRequests;
    private final LoadRequest request;
    /**
     * Pool of 16384-byte scratch buffers reused by the local thumbnail loader; acquisition is
     * synchronized on the pool itself.
     */
    private final ObjectPoolFactory<byte[]> bufferPool;
    private final ThumbnailUtil thumbnailUtil;
    private final LocalFileCache localFileCache;
    private final LocalThumbnailsFactory localThumbnailsFactory;
    private final OfflineModeManager offlineModeManager;
    private final ThreadUtils threadUtils;
    private final Context context;
    private final Resources resources;
    private final ThumbnailDownloadManager thumbnailDownloadManager;

    @Inject
    public LoadRequestCall(@Provided ThreadUtils threadUtils,
                           @Provided LocalFileCache localFileCache,
                           @Provided LocalThumbnailsFactory localThumbnailsFactory,
                           @Provided OfflineModeManager offlineModeManager,
                           @Provided ThumbnailUtil thumbnailUtil,
                           @Provided Context context,
                           @Provided Resources resources,
                           @Provided Log log,
                           Set<LoadRequest> activeRequests,
                           LoadRequest request,
                           String cacheDirectory,
                           RamBitmapCache ramBitmapCache,
                           ObjectPoolFactory<byte[]> bufferPool,
                           ThumbnailDownloadManager thumbnailDownloadManager) {
        this.threadUtils = threadUtils;
        this.localFileCache = localFileCache;
        this.localThumbnailsFactory = localThumbnailsFactory;
        this.offlineModeManager = offlineModeManager;
        this.thumbnailUtil = thumbnailUtil;
        this.context = context;
        this.thumbnailDownloadManager = thumbnailDownloadManager;
        this.resources = resources;
        this.log = log;
        this.activeRequests = activeRequests;
        this.request = request;
        this.cacheDirectory = cacheDirectory;
        this.ramBitmapCache = ramBitmapCache;
        this.bufferPool = bufferPool;
    }


    @Override
    public Object call() throws Exception {
        // Returns the same request object it was built with on every path, including interruption
        // and failure.
        return processRequest();
    }

    /**
     * Request ref counts move through stages: 1 while waiting for the slot, 2 once registered, 3
     * when handled by the gallery or contact path or by the error handler, and 4 in finally if it
     * had reached 3.
     */
    private LoadRequest processRequest() {
        request.getRefCount().set(1);
        synchronized (activeRequests) {
            // Set membership depends on the request's equals, so a duplicate of an in-flight
            // request waits here until that one finishes.
            while (activeRequests.contains(request)) {
                try {
                    // wait releases the lock on activeRequests, and the notifyAll in the finally
                    // block below wakes this call to recheck membership.
                    activeRequests.wait();
                } catch (InterruptedException e) {
                    log.verboseFormat(TAG, "interrupted: %s, requestReference: %s", e, request);
                    // The request was never added to the set, so this early return skips the outer
                    // try and its finally; recycling is done here instead, and the interrupt flag
                    // is restored for the executor.
                    if (request instanceof Poolable) {
                        ((Poolable)request).recycle();
                    }
                    ThreadUtils.currentThread().interrupt();
                    return request;
                }
            }
            activeRequests.add(request);
        }
        request.getRefCount().set(2);
        try {
            try {
                // This pooled reference is matched by the decrement in finally, which runs just
                // before recycle.
                if (request instanceof Poolable) {
                    ((PoolableLoadRequest)request).incrementRefCount();
                }
                BitmapDrawable drawable;
                RequestMode rType = request.getRequestMode();
                if (RequestMode.CLOUD_GALLERY == rType || RequestMode.LOCAL_GALLERY == rType) {
                    if (RequestMode.CLOUD_GALLERY == rType) {
                        log.verboseFormat(TAG, "newRequestCall RequestMode.CLOUD_GALLERY");
                    } else {
                        log.verboseFormat(TAG, "newRequestCall RequestMode.LOCAL_GALLERY");
                    }
                    String cacheKey = request.getPath();
                    ImageLoadRequest requestReference = (ImageLoadRequest) request;
                    // A recycled bitmap is treated the same as a cache miss, so a drawable whose
                    // bitmap was reclaimed triggers a reload.
                    drawable = ramBitmapCache.get(cacheKey, requestReference.isFadeIn());
                    Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
                    // Default EXIF orientation (normal); only the disk-cached IMAGE branch below
                    // replaces it, so RAM cache hits and local thumbnails are rendered as normal.
                    int orientation = 1;
                    if (bitmap == null || bitmap.isRecycled()) {
                        log.verboseFormat(TAG, "not in cache, go for loading %s ", cacheKey);

                        if (RequestMode.LOCAL_GALLERY == request.getRequestMode()) {
                            log.verboseFormat(TAG, "loadThumbnail RequestMode.LOCAL_GALLERY");
                            // Loaded local items get a thumbnail through the media store path,
                            // with a pooled buffer; otherwise a square thumbnail is built directly
                            // from the request key.
                            if (((LocalLoadRequest)request).isLoaded()) {
                                log.verboseFormat(TAG, "loadThumbnail mForPicture==true");
                                byte[] buffer = obtainBuffer();
                                bitmap = localThumbnailsFactory.getThumbnail(Uri.parse(request.key), ((LocalLoadRequest)request).getMediaId(),
                                        ((LocalLoadRequest)request).loaded,
                                        ((LocalLoadRequest)request).parentId,
                                        buffer);
                                bufferPool.release(buffer);
                            }
                            else {
                                log.verboseFormat(TAG, "loadThumbnail mForPicture==false");
                                bitmap = localThumbnailsFactory.createSquareThumbnail(request.key);
                            }
                        }
                        else if (RequestMode.CLOUD_GALLERY == request.getRequestMode()) {
                            log.verboseFormat(TAG, "loadThumbnail RequestMode.CLOUD_GALLERY");

                            // this section is responsible to load cache image that is already present
                            ValueLoadRequest.ValueType type = ValueLoadRequest.ValueType.OTHER;
                            String valuePath = null;
                            String valueKey = requestReference.getSource();
                            if (valueKey != null) {

                                type = requestReference.getValueType();
                                if (type != null && supportedValueTypes.contains(type)) {
                                    valuePath = localFileCache.findValue(ValueLoadRequest.prefixFor(type), valueKey);
                                }
                            }
                            if (valuePath != null) {
                                // valuePath is non-null only when type is IMAGE or VIDEO, so the
                                // default case is not reachable from this lookup.
                                switch (type) {
                                    case IMAGE:
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        // First decode reads only the dimensions into opts without
                                        // allocating pixels, so the sample size can be picked
                                        // before the real decode.
                                        opts.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(valuePath, opts);
                                        ExifInterface exif = new ExifInterface(valuePath);
                                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
                                        int zoom = Math.max(requestReference.getWidth(), requestReference.getHeight());
                                        // Example: a 1024x768 file with a 128x96 request gives
                                        // zoom 128, 768/128 = 6 by integer division, log2(6) ≈
                                        // 2.58, ceil 3, so inSampleSize is 8 and the decode is
                                        // about 128x96; a 300x200 file gives 200/128 = 1, log 0,
                                        // size 1.
                                        opts.inSampleSize = 1 << (int)Math.ceil(Math.log(Math.min(opts.outWidth, opts.outHeight) / zoom)/ LOG_2);
                                        opts.inJustDecodeBounds = false;
                                        bitmap = BitmapFactory.decodeFile(valuePath, opts);
                                        break;
                                    case VIDEO:
                                        // Video frames come back as square thumbnails and are then
                                        // stretched to the exact requested width and height
                                        // without filtering.
                                        bitmap = localThumbnailsFactory.createSquareThumbnail(valuePath);
                                        bitmap = Bitmap.createScaledBitmap(bitmap, requestReference.width, requestReference.height, false);
                                        break;
                                    default:
                                        throw new IllegalStateException("only video and image value type supported");
                                }
                            }
                            // Nothing usable on disk, so the bitmap must be downloaded; every
                            // branch here returns early, and the RAM cache and listener are not
                            // touched by this call.
                            if (bitmap == null) {
                                if (((CloudLoadRequest) request).isShareable()) {
                                    if (offlineModeManager.isAppInOnlineMode()) {
                                        log.verboseFormat(TAG, "loadThumbnail hasValidDownloadParams() == true && isAppInOnlineMode() == true");
                                        // Adds a reference for the download manager, which
                                        // receives this request through params, before this call's
                                        // own finally block decrements and recycles it.
                                        requestReference.incrementRefCount();
                                        ThumbnailDownloadParams params = new ThumbnailDownloadParams(
                                                ((CloudLoadRequest)request).getThumbnailLink(),
                                                ((CloudLoadRequest)request).getSourceUrl(),
                                                requestReference.targetWidth, requestReference.targetHeight,
                                                requestReference.width, requestReference.height,
                                                request.timestamp);
                                        params.setCloudLoadRequest((CloudLoadRequest)request);
                                        thumbnailDownloadManager.download(params);
                                    } else {

                                        log.verboseFormat(TAG, "loadThumbnail isAppInOnlineMode() == false");
                                        notifyError(new ModelException ("not online mode, ignore thumbnail download"));
                                    }
                                } else {
                                    log.verboseFormat(TAG, "loadThumbnail hasValidDownloadParams() == false");
                                    notifyError(new ModelException ("No download uri detected"));
                                }
                                // The return still passes through the finally block, which
                                // unregisters the request and wakes any waiting duplicate.
                                return request;
                            }
                            // Only disk-cached bitmaps are rendered here, applying the EXIF
                            // orientation and the requested size before they enter the RAM cache.
                            bitmap = scaleBitmap(bitmap, orientation, requestReference);
                        }

                        if (bitmap == null) {
                            // Caught by the outer catch, which reports the failure through
                            // onLoadError and marks the request as handled.
                            throw new RuntimeException("data can't be decoded to bitmap");
                        }
                        // put wraps the bitmap in the cached drawable, so the listener below
                        // receives the cache's own instance.
                        drawable = ramBitmapCache.put(cacheKey, bitmap,
                                request.timestamp, requestReference.fadeIn);
                    } else {
                        log.verboseFormat(TAG, "key: %s already cached", cacheKey);
                    }
                    // If bitmap does not match to required size, try to scale
                    // it for cacheing
                    boolean scale = requestReference.isUseDiskCache() && (bitmap
                            .getWidth() != requestReference.getWidth() ||
                            bitmap.getHeight() != requestReference.getHeight());
                    if (scale) {
                        log.verboseFormat(TAG, "loadThumbnail to scale");
                        bitmap = scaleBitmap(bitmap, orientation, requestReference);
                        // A fresh drawable is built because the scaled bitmap differs from the one
                        // held by the RAM cache; it is flagged as cached so the recycler treats it
                        // that way.
                        drawable = new RecyclingBitmapDrawable(log, resources, bitmap,
                                ramBitmapCache.getBitmapRecyclar());
                        ((RecyclingBitmapDrawable)drawable).setCached(true);
                    }

                    // load thumbnail - end
                    if (drawable != null && bitmap != null) {
                        OnLoadResponseListener listener = request.getListener();
                        if (listener != null) {
                            // Each delivery to a listener takes an extra reference, since the
                            // listener may hold the pooled request beyond this call.
                            requestReference.incrementRefCount();
                            Drawable transformedDrawable = listener.transformDrawable(drawable, request);
                            listener.onLoaded(request, transformedDrawable);
                        } else {
                            log.error(TAG, "key: %s, listener: %s", cacheKey, request.getListener());
                        }
                    } else {
                        log.error(TAG, "key: %s, data: %s, bitmapDrawable: %s", cacheKey, bitmap, drawable);
                    }
                    // Only reached when a bitmap was cached or found, since the download path
                    // returned earlier.
                    requestReference.getRefCount().set(3);
                } else if (RequestMode.VALUE == rType) {
                    // loadValue and cloneThumbnail report to the listener themselves and never set
                    // the ref count to 3, so those requests stay at stage 2 after finally.
                    loadValue();

                } else if (RequestMode.CLONE == rType) {
                    cloneThumbnail();

                } else if (RequestMode.CONTACT_LOOKUP == rType) {
                    // A new loader is created per request; its drawable may be null when no
                    // contact photo exists.
                    ContactLookupLoader loader = new ContactLookupLoader(context.getContentResolver(), log);
                    ContactLoadRequest requestReference = (ContactLoadRequest) request;
                    loader.loadContact(requestReference);
                    drawable = loader.getBitmapDrawable();
                    OnLoadResponseListener listener = request.getListener();
                    if (listener != null) {
                        requestReference.incrementRefCount();
                        // A null drawable is passed to onLoaded untransformed, so listeners must
                        // accept null here.
                        Drawable transformedDrawable = drawable != null ? listener.transformDrawable(drawable, request) : drawable;
                        listener.onLoaded(request, transformedDrawable);
                    } else {
                        log.error(TAG, "key: %s, listener: %s", request.key, request.getListener());
                    }
                    request.getRefCount().set(3);
                }
            } catch (Throwable e) {
                OnLoadResponseListener listener = request.getListener();
                if (listener != null) {
                    listener.onLoadError(request, e);
                }
                log.verboseFormat(TAG, "error handling requestReference.key: %s, %s, e: %s", e, request.key, request);
                e.printStackTrace();
                request.getRefCount().set(3);
            }
        } finally {
            synchronized (activeRequests) {
                // A failed remove means the set no longer held this request; the log dumps what
                // remains to help trace that state.
                if (!activeRequests.remove(request)) {
                    log.error(TAG,
                            "requestReference is not remove! %s, mActiveRequests.size: %d, remains: %s",
                            request, activeRequests.size(),
                            new ObjectArray<>(activeRequests.toArray()));
                }
                // Wakes every call blocked in the wait loop; each rechecks whether its own request
                // is still present.
                activeRequests.notifyAll();
                // Stage 4 is set only after stage 3, so value, clone and download hand-off
                // requests keep 2.
                if (3 == request.getRefCount().get()) {
                    request.getRefCount().set(4);
                }
                // The decrement comes before recycle so the recycle sees the reference taken at
                // the start of the call released.
                if (request instanceof PoolableLoadRequest) {
                    ((PoolableLoadRequest)request).decrementRefCount();
                    ((PoolableLoadRequest)request).recycle();
                }
            }

        }

        return request;
    }

    /**
     * Performs SAVE, GET or, for any other mode, delete against the local file cache, then reports
     * the resulting path or an error. It is synchronized on this call object only.
     */
    private synchronized LoadRequest loadValue() {
        ValueLoadRequest tRequest = (ValueLoadRequest) request;
        String valueKey = tRequest.getValueKey();
        String cachePath = null;
        //Put value
        if (SAVE == tRequest.getMode()) {
            // For SAVE the path comes from the request; a missing file or empty path is recorded
            // with size 0 rather than rejected.
            cachePath = tRequest.getPath();
            long size = 0L;
            if (!TextUtils.isEmpty(cachePath)) {
                File value = new File(cachePath);
                if (value.exists()) {
                    size = value.length();
                }
            }
            localFileCache.putEntry(tRequest.getKeyPrefix(), valueKey, cachePath, size);
            //Get value
        } else if (GET == tRequest.getMode()) {
            //If value type is IMAGE or IMAGE_FOR_VIDEO then priority is given to ImageValueCheckType
            if (IMAGE == tRequest.getValueType() || IMAGE_FOR_VIDEO == tRequest.getValueType()) {
                //If ImageValueCheckType is PREVIEW_PATH_ONLY then switch to PREVIEW mode and attempt to fetch value
                //from cache using PREVIEW prefix otherwise switch to IMAGE mode and attempt to fetch value
                //from cache using IMAGE prefix. If ImageValueCheckType is LOCAL_PATH_ONLY then switch to
                //IMAGE mode and attempt to fetch value from cache using IMAGE prefix, otherwise switch
                //to PREVIEW mode first then if not found switch to IMAGE mode and attempt cache fetch
                if (PREVIEW_PATH_ONLY == tRequest.getCheckType()) {
                    // Preview lookups switch the request's key prefix, so the prefix left on
                    // tRequest after this block is the one later used for putEntry.
                    tRequest.usePreviewPrefix();
                    cachePath = localFileCache.findValue(tRequest.getKeyPrefix(), valueKey);
                } else if (LOCAL_PATH_ONLY == tRequest.getCheckType()) {
                    tRequest.useImagePrefix();
                    cachePath = localFileCache.findValue(tRequest.getKeyPrefix(), valueKey);
                } else {
                    tRequest.usePreviewPrefix();
                    cachePath = localFileCache.findValue(tRequest.getKeyPrefix(), valueKey);
                    // Only in this combined mode is the preview file checked on disk; a stale
                    // preview entry falls back to the image prefix.
                    if (cachePath == null || !new File(cachePath).exists()) {
                        tRequest.useImagePrefix();
                        cachePath = localFileCache.findValue(tRequest.getKeyPrefix(), valueKey);
                    }
                }
            } else {
                // Non-image types use whatever key prefix the request already carries.
                cachePath = localFileCache.findValue(tRequest.getKeyPrefix(), valueKey);
            }
            //If valuetype is IMAGE_FOR_VIDEO and not found then attempt look for cached VIDEO version
            if (cachePath == null && IMAGE_FOR_VIDEO == tRequest.getValueType()) {
                // An IMAGE_FOR_VIDEO value with no cached image falls back to the cached video
                // file, from which a frame thumbnail is generated.
                String prefix = ValueLoadRequest.prefixFor(ValueLoadRequest.ValueType.VIDEO);
                cachePath = localFileCache.findValue(prefix, valueKey);
                //If found then generate a thumbnail using the cached VIDEO version and store it in local
                //disk cache for future hits
                if (cachePath != null) {
                    Bitmap thumbnail = localThumbnailsFactory.createVideoThumbnail(cachePath);
                    if (thumbnail != null) {
                        // The path is built by plain concatenation, so cacheDirectory must already
                        // end with a separator for the file to land inside it.
                        File valueCacheFile = new File(cacheDirectory + tRequest.cacheKey + ".jpg");
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(valueCacheFile);
                            // JPEG at quality 100; only a successful compress closes the stream
                            // and records the new file under the prefix selected above.
                            if (thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                fos.close();
                                cachePath = valueCacheFile.getAbsolutePath();
                                localFileCache.putEntry(tRequest.getKeyPrefix(), tRequest.getValueKey(), cachePath, valueCacheFile.length());
                            } else {
                                // A failed compress is turned into an IOException so it shares the
                                // cleanup below: the partial file is deleted and cachePath
                                // cleared.
                                throw new IOException();
                            }
                        } catch (IOException e) {
                            IOUtils.closeQuietly(fos);
                            valueCacheFile.delete();
                            cachePath = null;
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                    } else {
                        // No frame could be extracted, so the video path is discarded and an error
                        // is reported instead of a video URL.
                        cachePath = null;
                    }
                }
            }
            //DELETE operation
        } else {
            localFileCache.deleteEntry(tRequest.getKeyPrefix(), valueKey);
        }
        // A delete never sets cachePath, so after deleting the entry the listener receives
        // onLoadError; a found path with no listener is logged rather than reported.
        if (cachePath != null && request.getListener() != null) {
            request.getListener().onLoadUrl(request, cachePath);
        }
        //Processing operation finished but the path is invalid notify with error
        else {
            if (request.getListener() != null) {
                request.getListener().onLoadError(request, new ModelException("operation failed"));
            }
            else {
                log.error(TAG, "load value, listener is null");
            }
        }
        return null;
    }

    /**
     * Copies a thumbnail into the RAM cache under the request's destination key, reusing the
     * cached bitmap for the source key when possible and otherwise reloading it locally from the
     * request's tag.
     */
    private synchronized LoadRequest cloneThumbnail() throws ReflectiveOperationException {
        String cacheKey = request.cacheKey;
        BitmapDrawable drawable = ramBitmapCache.get(cacheKey, false);
        Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
        CloneLoadRequest requestReference = (CloneLoadRequest) request;
        ThumbnailRequestTag tag = null;
        // A tag of any other type leaves tag null, so a RAM cache miss then ends in the clone
        // error below.
        if (requestReference.getTag() instanceof ThumbnailRequestTag) {
            tag = (ThumbnailRequestTag) requestReference.getTag();
        }
        if (bitmap == null || bitmap.isRecycled()) {
            log.verboseFormat(TAG, "can't find in cache, try to load in local.");
            if (tag != null) {
                if (tag.isFullSize) {
                    byte[] buffer = obtainBuffer();
                    // Full-size tags go through the media store path with a pooled buffer, the
                    // same way loaded local gallery items do.
                    bitmap = localThumbnailsFactory.getThumbnail(Uri.parse(tag.path), tag.lastModified, true, tag.parentId, buffer);
                    bufferPool.release(buffer);
                } else {
                    bitmap = localThumbnailsFactory.createSquareThumbnail(tag.path);
                }
            }
        }

        if (bitmap == null) {
            log.verboseFormat(TAG, "Can't clone thumbnail");
            notifyError(new ModelException("Can't clone thumbnail"));
        } else {
            log.verboseFormat(TAG, "clone thumbnail success!, descKey: %s",
                    requestReference.getDescCacheKey());
            // The same Bitmap instance is stored under the destination key with fade-in enabled,
            // and the listener gets the drawable returned by put.
            BitmapDrawable bitmapDrawable = ramBitmapCache.put(requestReference.getDescCacheKey(), bitmap,
                    request.getTimestamp(), true);
            if (request.getListener() != null) {
                request.getListener().onLoaded(request, bitmapDrawable);
            }
        }

        return null;
    }

    /**
     * Gets a temp buffer from the pool, allocating a new one if the pool is empty.
     */
    private byte[] obtainBuffer() {
        byte[] buffer;
        synchronized (bufferPool) {
            buffer = bufferPool.acquire();

            if (buffer == null) {
                log.verboseFormat(TAG, "getInTempStorage, allocate new buffer");
                buffer = new byte[16384];
            }
        }

        return buffer;
    }

    /**
     * With no listener the error is dropped without logging.
     */
    private void notifyError(ModelException e) {
        OnLoadResponseListener listener = request.getListener();
        if (listener != null) {
            listener.onLoadError(request,e);
        }
    }

    /**
     * The parameter shadows the request field; width and height come from the image request passed
     * in, and the output is always ARGB_8888 and uses the RAM cache's bitmap recycler.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int orientation, ImageLoadRequest request) {
        bitmap = thumbnailUtil.renderThumbnail(bitmap, request.width, request.height,
                orientation, Bitmap.Config.ARGB_8888, ramBitmapCache.getBitmapRecyclar());
        return bitmap;
    }

}
