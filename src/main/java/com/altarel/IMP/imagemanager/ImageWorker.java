package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the queued image requests in a background thread.
 */
final class ImageWorker extends Thread
{
    private final Context context;
    private final PriorityBlockingQueue<ImageRequest> queue;
    private final ImageCache memoryCache;
    private final DiskImageCache diskCache;
    private final RectF bounds;
    private final AtomicBoolean cancelled;
    /**
     * The canvas and paint are created in run, so they exist only on this worker's thread once it
     * has started.
     */
    private Canvas canvas;
    private Paint paint;

    /*===================================================== Object ======================================================*/

    /**
     * Build a new loading and decoding worker based on the given Android context.
     *
     * @param context     the Android application context, cannot <b>null</b>
     * @param memoryCache the HEAP cache
     * @param diskCache   the on-disk cache
     * @param label       the worker thread label, cannot be <b>null</b>
     */
    public ImageWorker(@NonNull Context context, @NonNull ImageCache memoryCache, @NonNull DiskImageCache diskCache, @NonNull String label)
    {
        super("IRE[" + label + "]");

        this.context = context;
        // 5 is only the initial capacity. The queue is unbounded, so put never blocks, and with no
        // comparator the order follows ImageRequest's natural ordering.
        this.queue = new PriorityBlockingQueue<>(5);
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.bounds = new RectF();
        this.cancelled = new AtomicBoolean();

        // Force the thread priority to the lowest.
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Get the number of requests in the queue.
     *
     * @return zero if the queue is empty positive number otherwise
     */
    public final int queueSize()
    {
        return queue.size();
    }

    /**
     * Thread-safe as long as the thread has started.
     *
     * @param url        the request source
     * @param maxWidth   limits image size, -1 for source image size
     * @param maxHeight  limits image size, -1 for source image size
     * @param scaleMode  scale mode
     * @param options    request options
     * @param listener   completion listener
     */
    public final ImageRequest enqueue(URL url, int maxWidth, int maxHeight, int scaleMode, ImageOptions options, ImageRequestListener listener)
    {
        // After cancel, callers get a request built from the context alone, the same kind cancel()
        // queues to stop the thread.
        ImageRequest request = isCancelled()
                ? new ImageRequest(context)
                : new ImageRequest(context, url, maxWidth, maxHeight, scaleMode, options, listener, memoryCache, diskCache);
        queue.put(request);
        return request;
    }

    /**
     * Draw the image into a new bitmap through the given transform matrix.
     *
     * @param image  the loaded image
     * @param matrix the transform matrix
     * @return a new bitmap with the transform applied
     */
    public final Bitmap scaleBitmap(Image image, Matrix matrix)
    {
        // Compute target bitmap size.
        Bitmap src = image.getBitmap();
        // Example: a 100x50 image under a 2x scale matrix maps to 200x100 bounds and a 200x100
        // bitmap. Fractional sizes are truncated by the int cast.
        bounds.set(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(bounds);

        // Create the destination bitmap and associate it with the canvas.
        Bitmap dst = Bitmap.createBitmap(
                (int) bounds.width(), (int) bounds.height(),
                src.getConfig());
        // This uses the worker's shared canvas and bounds, so call it only from this worker's
        // thread after run has started.
        canvas.setBitmap(dst);

        // Draw the source through the transform.
        canvas.drawBitmap(src, matrix, paint);

        // Disassociate from the bitmap before returning.
        canvas.setBitmap(null);
        return dst;
    }

    /**
     * Check whether the cancellation sequence has been initiated.
     *
     * @return <b>true</b> if cancellation requested, <b>false</b> otherwise
     */
    public final boolean isCancelled()
    {
        return cancelled.get();
    }

    /**
     * Initiate cancellation sequence of the worker thread and wait for it to terminate.
     */
    public final void cancel()
    {
        // The flag is set first so that enqueue stops building real requests before the terminator
        // is queued.
        cancelled.set(true);

        try
        {
            queue.put(new ImageRequest(context));
            // An interrupt alone never stops the loop; the thread ends only when it reaches the
            // terminator.
            interrupt();
            // Blocks the caller until the thread ends. Calling cancel from this worker's own
            // thread would wait forever.
            join();
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /*================================================== Subclass stuff =================================================*/

    @Override
    public final void run()
    {
        canvas = new Canvas();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        while (true)
        {
            boolean retry = false;
            ImageRequest request;

            try
            {
                // Wait until we have something to do.
                request = queue.take();
                request.setDispatcher(this);
            }
            catch (InterruptedException ignored)
            {
                // An interrupt while waiting simply waits again.
                continue;
            }

            // A terminator request stops this thread.
            if (request.hasNoUrl())
            {
                break;
            }
            // Requests still queued after cancel are marked cancelled but are still passed to
            // execute.
            if (isCancelled())
            {
                request.cancel();
            }

            try
            {
                request.load();
            }
            catch (Throwable error)
            {
                error.printStackTrace();

                // Free the memory cache on an out-of-memory condition.
                if (error instanceof OutOfMemoryError)
                {
                    // Clearing the shared memory cache frees heap before the request is retried or
                    // failed.
                    memoryCache.clear();
                }

                // On failure see whether we allow re-trying.
                if (request.shouldRetry(error))
                {
                    retry = true;
                }
                else
                {
                    request.onError(error);
                    TagLogger.debug("RP-Images", "failedRequest(" + request.toString() + ") -> " + error);
                }
            }

            // Make sure the request does not reference the current worker thread.
            request.setDispatcher(null);

            if (retry)
            {
                // A retried request goes back into this worker's queue. How many times it comes
                // back depends only on shouldRetry.
                queue.put(request);
            }
        }

        try
        {
            // Every worker closes the shared disk cache when it ends, so close runs once per
            // worker. Errors are ignored so the thread still finishes.
            diskCache.close();
        }
        catch (Exception ignored)
        {
        }

        TagLogger.debug("RP-Images", "IM thread terminated");
    }
}
