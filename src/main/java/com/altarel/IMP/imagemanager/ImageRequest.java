/*
 * Represents one image fetch and fulfils it. load() tries the memory cache, then possibly a
 * better-fitting disk-cache image, then a loader for the size bucket matching the target.
 * deliverImage orients and scales the result, may store it in memory, and hands it on. Every
 * outcome of load, onError and cancellation goes through complete(), which notifies the listener.
 * canceled, completed and loader are shared with cancel() on other threads and are guarded by the
 * request's own lock. shouldRetry decides whether a failure is retried and stretches the timeout
 * after timeouts. compareTo orders requests by priority value, then by creation order.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/*
 * Image request and fulfillment
 */
public final class ImageRequest implements Comparable {
    /**
     * Indexed by timeoutIndex. shouldRetry is the only place that raises it, and only while
     * retryCount is below 2, so the index stays within 0..2.
     */
    private static final int[] retryTimeouts = {2000, 4000, 8000};
    /**
     * Shared by all requests; the first full request gets 1. The context-only constructor uses 0.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger(1);

    private final Context context;
    private final URL url;
    private final int targetWidth;
    private final int targetHeight;
    private final int scaleMode;
    private final ImageOptions requestOptions;
    private ImageRequestListener callback;
    private byte retryCount;
    private byte timeoutIndex;
    private final int sequence;
    private final int priority;
    private final String cacheKey;
    private final ImageCache memoryCache;
    private final DiskImageCache diskCache;
    private final BitmapFactory.Options decodeOptions;
    private ImageLoader2 loader;
    private ImageWorker dispatcher;
    /**
     * Set once complete() runs; after that cancel() does nothing.
     */
    private boolean completed;
    private boolean canceled;
    /**
     * Records whether the previous retried failure was an OutOfMemoryError, so a second one in a
     * row stops retrying.
     */
    private boolean lastWasOutOfMemory;

    /**
     * Builds a request with no URL, options or caches; hasNoUrl() reports true for it.
     */
    ImageRequest(Context theContext) {
        context = theContext;
        url = null;
        targetWidth = -1;
        targetHeight = -1;
        scaleMode = 1;
        requestOptions = null;
        callback = null;
        retryCount = 0;
        timeoutIndex = 0;
        sequence = 0;
        priority = 0;
        cacheKey = null;
        memoryCache = null;
        diskCache = null;
        decodeOptions = null;
    }

    ImageRequest(Context theContext, URL theUrl, int theTargetWidth, int theTargetHeight, int theScaleMode,
            ImageOptions theOptions, ImageRequestListener theListener, ImageCache theMemoryCache,
            DiskImageCache theDiskCache) {
        // Priority is quality*3 plus the URL kind (resource 0, local 1, remote 2). A remote URL
        // with quality 1 gets 5, and compareOrder puts lower values first.
        int optionsPriority = theOptions.getQuality();
        int urlPriority = theUrl.isResource() ? 0 : (theUrl.isLocal() ? 1 : 2);

        context = theContext;
        url = theUrl;
        targetWidth = theTargetWidth;
        targetHeight = theTargetHeight;
        scaleMode = theScaleMode;
        requestOptions = theOptions;
        callback = theListener;
        retryCount = 0;
        timeoutIndex = 0;
        sequence = sequenceCounter.getAndIncrement();
        priority = urlPriority + optionsPriority * 3;
        cacheKey = theUrl.getSpec();
        memoryCache = theMemoryCache;
        diskCache = theDiskCache;
        // Shared by both disk-cache reads in load(); it decodes to dithered RGB_565.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Publishes canceled under the lock but calls release() outside it, so the loader runs without
     * holding the request lock. The load() thread sees the flag at its next check.
     */
    public final void cancel() {
        ImageLoader2 loader;

        synchronized (this) {
            if (completed) {
                return;
            }
            loader = this.loader;
            canceled = true;
        }

        if (loader != null) {
            loader.release();
        }
    }

    public final synchronized boolean isCanceled() {
        return canceled;
    }

    final URL getUrl() {
        return url;
    }

    final ImageOptions getRequestOptions() {
        return requestOptions;
    }

    final BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    final String getCacheKey() {
        return cacheKey;
    }

    final DiskImageCache getDiskCache() {
        return diskCache;
    }

    /**
     * Starts at 2000 ms and moves to 4000 and 8000 after timeout failures.
     */
    final int getTimeout() {
        return retryTimeouts[timeoutIndex];
    }

    final boolean hasNoUrl() {
        return url == null;
    }

    final void setDispatcher(ImageWorker theDispatcher) {
        dispatcher = theDispatcher;
    }

    /**
     * Most failures end in complete() rather than escaping. An unknown bucket, however, throws
     * FileNotFoundException to the caller, and so can any exception thrown by the caches or the
     * loader.
     */
    final void load() throws IOException {
        // set up
        int optionsPriority = requestOptions.getPriority();
        boolean optionsCacheOnDisk = requestOptions.isCacheOnDisk();
        boolean optionsFadeIn = requestOptions.isFadeIn();
        boolean wasCanceled;

        synchronized (this) {
            wasCanceled = canceled;
        }

        // 1. early check: canceled?
        if (wasCanceled) {
            completeCanceled();
            return;
        }

        // 2. check for image in memory cache
        Image memoryImage = fetchFromMemoryCache();
        // image holds the best candidate so far; memoryImage is kept so that deliverImage can tell
        // a memory hit apart.
        Image image = memoryImage;

        // 3. check for image in disk cache (maybe better than memory image?)
        Image diskImage = lookupDiskImage(image);
        if (diskImage != null) {
            image = diskImage;
        }

        // 4. determine the bucket for the requested size
        ImageLoader2 imageLoader = ImageLoader2.createLoader(url);
        // The bucket is chosen for the target size, and a cached image from a different bucket can
        // be rejected below.
        ImageBucket bucket = imageLoader.fetchBucket(url, targetWidth, targetHeight);

        if (bucket == null) {
            throw new FileNotFoundException(url.toString());
        }

        if (image != null) {
            // With priority option 1, a cached image is only accepted if it came from the same
            // bucket as the one requested now.
            if (optionsPriority == 1 && image.getBid() != bucket.getBid()) {
                image = null;
            }
        }

        // The disk image was only probed with mode 0; if it is still the choice, it is fetched
        // again with mode 1 for actual use.
        if (diskImage != null && image == diskImage) {
            image = diskCache.getImage(cacheKey, targetWidth, targetHeight, getDecodeOptions(), 1);
        }

        // 5. load the image unless canceled
        if (image == null) {
            synchronized (this) {
                wasCanceled = canceled;
                // Publishing the loader lets a concurrent cancel() release it while load() is
                // running.
                loader = imageLoader;
            }

            if (!wasCanceled) {
                // Equivalent to optionsFadeIn || !isCacheable(). With fade-in off and a cacheable
                // loader, nothing is loaded, so a cache miss completes with FileNotFoundException.
                if (optionsFadeIn || (!optionsFadeIn && !loader.isCacheable())) {
                    TagLogger.info("RP-Images", "Request(" + url + ").loadImage(" + bucket + ")");

                    image = loader.load(this, bucket, context);
                }
            }
        }

        synchronized (this) {
            wasCanceled = canceled;
            // Cleared under the lock so that a cancel() after this point has nothing to release.
            loader = null;
        }

        // 6. success/failure
        if (wasCanceled) {
            completeCanceled();
        } else if (image == null) {
            completeWithError(new FileNotFoundException(url.getSpec()));
        } else {
            // image == memoryImage tells deliverImage not to put an unchanged memory hit back into
            // the cache.
            deliverImage(image, image == memoryImage, optionsCacheOnDisk);
        }
    }

    private Image fetchFromMemoryCache() {
        return memoryCache.getImage(cacheKey, targetWidth, targetHeight, 3);
    }

    /**
     * When there is a memory hit, the disk is skipped if either target bound is negative or the
     * priority option is 0. Otherwise the disk image wins only when both insets are strictly
     * smaller. Example for 100x100 fit: a 50x50 memory image has scale 2, inset 0.5; an 80x80 disk
     * image has scale 1.25, inset 0.2, so the disk image is kept.
     */
    private Image lookupDiskImage(Image theMemoryImage) {
        Image image;

        if (theMemoryImage != null) {
            if (targetWidth < 0 || targetHeight < 0) {
                return null;
            }

            if (requestOptions.getPriority() == 0) {
                return null;
            }
        }

        image = diskCache.getImage(cacheKey, targetWidth, targetHeight, getDecodeOptions(), 0);

        if (image != null && theMemoryImage != null) {
            PointF memoryInset = theMemoryImage.computeScaleInset(targetWidth, targetHeight, scaleMode);
            PointF diskInset = image.computeScaleInset(targetWidth, targetHeight, scaleMode);
            // keep the disk image only if it fits the bounds better than the memory image
            if (!(diskInset.x < memoryInset.x) || !(diskInset.y < memoryInset.y)) {
                return null;
            }
        }

        return image;
    }

    /**
     * The orientation is baked into the pixels only when memory caching is on. Scale option 1 only
     * shrinks, option 2 scales both ways, and anything else leaves the size as is.
     */
    private void deliverImage(Image theImage, boolean theFromMemory, boolean theCacheOnDisk) {
        int optionsScale = requestOptions.getScale();
        boolean cacheInMemory = requestOptions.isCacheInMemory();
        Bitmap unpostedBitmap = theImage.getBitmap();
        int bmpOrientation = theImage.getOrientation();
        boolean natural = theImage.isNatural();
        int bid = theImage.getBid();
        Matrix transform;

        if (cacheInMemory) {
            transform = theImage.createOrientationMatrix();
        } else {
            transform = new Matrix();
        }

        float scaleX;
        float scaleY;

        switch (optionsScale) {
            case 1:
                PointF scale = theImage.computeScale(targetWidth, targetHeight, scaleMode);

                if (scale.x < 1.0F || scale.y < 1.0F) {
                    scaleX = scale.x;
                    scaleY = scale.y;
                } else {
                    scaleX = 1.0F;
                    scaleY = 1.0F;
                }
                break;
            case 2:
                PointF scale2 = theImage.computeScale(targetWidth, targetHeight, scaleMode);
                scaleX = scale2.x;
                scaleY = scale2.y;
                break;
            default:
                scaleX = 1.0F;
                scaleY = 1.0F;
                break;
        }

        // The sizes are in display orientation, so the 2048 cap below applies to the upright
        // picture.
        int scaledWidth = (int) ((float) theImage.getDisplayWidth() * scaleX);
        int scaledHeight = (int) ((float) theImage.getDisplayHeight() * scaleY);

        // clamp to 2048 pixels on either side
        if (scaledWidth > 2048 || scaledHeight > 2048) {
            // One factor keeps the aspect ratio. Display 3000x1000 at scale 1 gives min(0.683,
            // 2.048) = 0.683, so the result is about 2048x682.
            float dominantScale = Math.min(2048.0F / (float) scaledWidth,
                    2048.0F / (float) scaledHeight);
            scaleX *= dominantScale;
            scaleY *= dominantScale;
        }

        transform.postScale(scaleX, scaleY);

        // An identity transform means the original bitmap is delivered without being copied.
        if (!transform.isIdentity()) {
            int areaBefore = theImage.getWidth() * theImage.getHeight();

            // apply the transform to obtain the new image
            unpostedBitmap = dispatcher.scaleBitmap(theImage, transform);

            int areaAfter = unpostedBitmap.getWidth() * unpostedBitmap.getHeight();

            // adjust flags
            theFromMemory = false; // posted

            if (cacheInMemory) {
                // The orientation is now in the pixels, so it is reset to keep it from being
                // applied twice.
                bmpOrientation = ExifInterface.ORIENTATION_NORMAL;
            }
            if (areaBefore != areaAfter) {
                natural = false;
            }
        }

        // Option bit 1 marks natural pixels and bit 2 marks a uniform scale. The scale is
        // recomputed from the source image, so the 2048 clamp is not part of it.
        if (cacheInMemory && !theFromMemory && !isCanceled()) {
            PointF scale = theImage.computeScale(targetWidth, targetHeight, scaleMode);
            int options = 0;
            if (natural) {
                options |= 1;
            }
            if (Math.abs(scale.x - scale.y) < 0.001) {
                options |= 2;
            }
            memoryCache.put(cacheKey, unpostedBitmap, bmpOrientation, bid, 1, options);
        }

        complete(new Image(unpostedBitmap, bmpOrientation, natural, bid), null);
    }

    private void completeWithError(Throwable theThrowable) {
        complete(null, theThrowable);
    }

    private void completeCanceled() {
        complete(null, null);
    }

    /**
     * Setting completed under the lock orders this against cancel(). When canceled, both image and
     * error are dropped, so the listener receives (null, null). Exceptions thrown by the listener
     * are printed and not propagated.
     */
    private void complete(Image theImage, Throwable theThrowable) {
        boolean isCanceled;

        synchronized (this) {
            isCanceled = canceled;
            completed = true;
        }

        if (isCanceled) {
            theImage = null;
            theThrowable = null;
        }

        if (theThrowable == null) {
            TagLogger.info("RP-Images",
                    new StringBuilder("Request[").append((isCanceled) ? "CANCELED" : "DONE").append("]: ").append(this)
                            .append(" -> ").append(theImage).toString());
        } else {
            TagLogger.error("RP-Images",
                    new StringBuilder("Request[").append((isCanceled) ? "CANCELED" : "DONE").append("]: ").append(this)
                            .append(" -> ").append(theImage).append(", ").append(theThrowable).toString());
        }

        try {
            callback.imageRequestDidComplete(this, theImage, theThrowable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows at most two retries. The listed exception types, and a second OutOfMemoryError in a
     * row, end retrying by setting retryCount to 2. Connect, pool and socket timeouts also advance
     * timeoutIndex, so retries wait 4000 and then 8000 ms. Any other error is retried with the
     * same timeout.
     */
    final boolean shouldRetry(Throwable theThrowable) {
        boolean request = !isCanceled() && retryCount < 2;

        if (request) {
            if (lastWasOutOfMemory && theThrowable instanceof OutOfMemoryError) {
                retryCount = 2;
                request = false;
            } else if (theThrowable instanceof SocketException || theThrowable instanceof ImageLoadingException
                    || theThrowable instanceof NonRepeatableRequestException
                    || theThrowable instanceof NoHttpResponseException || theThrowable instanceof ProtocolException
                    || theThrowable instanceof UnknownHostException || theThrowable instanceof UnknownServiceException
                    || theThrowable instanceof UnsupportedEncodingException
                    || theThrowable instanceof ConnectException || theThrowable instanceof NoRouteToHostException
                    || theThrowable instanceof PortUnreachableException || theThrowable instanceof SSLException
                    || theThrowable instanceof FileNotFoundException || theThrowable instanceof NullPointerException
                    || theThrowable instanceof IllegalArgumentException || theThrowable instanceof IllegalStateException) {
                retryCount = 2;
                request = false;
            } else {
                lastWasOutOfMemory = theThrowable instanceof OutOfMemoryError;

                if (theThrowable instanceof ConnectTimeoutException
                        || theThrowable instanceof ConnectionPoolTimeoutException
                        || theThrowable instanceof SocketTimeoutException) {
                    ++timeoutIndex;
                }
            }
        }

        if (request) {
            ++retryCount;
        }

        return request;
    }

    /**
     * Reports a failure through complete(); a canceled request reports nothing instead.
     */
    final void onError(Throwable theThrowable) {
        boolean wasCanceled;

        synchronized (this) {
            wasCanceled = canceled;
        }

        if (wasCanceled) {
            completeCanceled();
        } else {
            completeWithError(theThrowable);
        }
    }

    /**
     * Lower priority values come first, and among equal priorities the earlier sequence comes
     * first. The empty branches keep the initial -1, and 0 results only when both priority and
     * sequence match.
     */
    public final int compareOrder(@NonNull ImageRequest theRequest) {
        int result = -1;

        if (priority < theRequest.priority) {
        } else if (priority > theRequest.priority) {
            result = 1;
        } else if (sequence < theRequest.sequence) {
        } else if (sequence > theRequest.sequence) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    public final int compareTo(@NonNull Object o) {
        return compareOrder((ImageRequest) o);
    }

    /**
     * Compares the URL, target size, scale mode and listener identity only; options and priority
     * do not take part.
     */
    public final boolean equals(Object theImageRequest) {
        boolean result = false;

        if (theImageRequest instanceof ImageRequest) {
            ImageRequest that = (ImageRequest) theImageRequest;
            result = url.equals(that.url) && targetWidth == that.targetWidth && targetHeight == that.targetHeight
                    && scaleMode == that.scaleMode && callback == that.callback;
        }

        return result;
    }

    /**
     * ORs in the same fields that equals() compares, so equal requests always hash alike.
     */
    public final int hashCode() {
        return ((url != null) ? url.hashCode() : 0) | targetWidth << 7 | targetHeight << 2 | scaleMode << 1
                | ((callback != null) ? callback.hashCode() : 0);
    }

    public final String toString() {
        String s0 = "\n seq: " + sequence;
        String s1 = ", pri: " + priority;
        String s2 = "\n " + url;
        String s3 = "\n (" + targetWidth + ", " + targetHeight + ")";
        String s4 = "\n " + ImageManager.scaleModeName(scaleMode);
        String s5 = "\n retry: " + retryCount;

        return "ImageRequest = {" + s0 + s1 + s2 + s3 + s4 + s5 + "\n}\n";
    }
}
