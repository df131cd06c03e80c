package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

/**
 * Asynchronous image loader and resizer.
 * <p/>
 * It loads images through a pool of worker threads and keeps them in a memory cache and an on-disk cache.
 */
public final class ImageManager
{
    /**
     * Set by init and cleared by release. getInstance reads it without locking, so it returns null
     * before the first init and after the last release.
     */
    private static ImageManager instance;
    /**
     * Counts init calls not yet matched by release; the instance lives while this is above zero.
     */
    private static int refCount = 0;

    private final Context context;
    private ImageCache memoryCache;
    private DiskImageCache diskCache;
    private ImageOptions defaultOptions;
    private ImageWorker[] workers;
    private RequestDispatcherThread dispatcher;

    /**
     * Initialize the reference counted instance.
     * <p/>
     * <p>The class maintains one global singleton instance. Releasing might do nothing if other parties hold the instance
     * open.
     *
     * @param context the current Android context, cannot be <b>null</b>
     * @see #release()
     */
    public static synchronized void init(@NonNull Context context)
    {
        // Only the first init builds the instance. Later calls just add a reference, and their
        // context is not used.
        if (refCount == 0)
        {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity.
            instance = new ImageManager(context.getApplicationContext());
        }

        refCount++;
    }

    /**
     * Return the global instance of the class, call {@link #init(android.content.Context)} to create it.
     */
    public static ImageManager getInstance()
    {
        return instance;
    }

    /**
     * Drop one reference; the last one shuts down the global instance.
     */
    public static synchronized void release()
    {
        // Extra release calls are tolerated: the count is reset to zero below instead of going
        // negative.
        if (--refCount <= 0)
        {
            if (instance != null)
            {
                // Shutdown errors are swallowed so that the count and the instance are still
                // cleared.
                try
                {
                    instance.shutdown();
                }
                catch (Exception ignored)
                {
                }
            }

            refCount = 0;
            instance = null;
        }
    }

    /*===================================================== Object ======================================================*/

    private ImageManager(@NonNull Context context)
    {
        this.context = context;

        memoryCache = new ImageCache();
        memoryCache.setMaxSize(ImageCache.computeMaxSize(context, 0.17f, 0.3f, 4.0f));

        diskCache = new DiskImageCache(context);
        diskCache.open();

        defaultOptions = new ImageOptions();

        // Create fetching and decoding worker threads.
        workers = new ImageWorker[3];
        // Three workers are started. loadAsync spreads requests over index 1 and up, and keeps
        // index 0 as the spare for local sources.
        for (int idx = 0; idx < workers.length; idx++)
        {
            workers[idx] = new ImageWorker(context, memoryCache, diskCache, Integer.toString(idx));
            workers[idx].start();
        }

        // Create the request dispatcher thread.
        dispatcher = new RequestDispatcherThread();
        // The dispatcher's handler exists only once its looper is prepared, so submit relies on
        // the thread having got that far.
        dispatcher.start();

        // Debug info.
        int memorySize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The values below are only logged, in KB.
        int maxCacheSize = memoryCache.getMaxSize() / 1024;
        long maxDiskCacheSize = diskCache.getMaxSize() / 1024;
        long usedDiskCacheSize = diskCache.computeTotalSize() / 1024;

        TagLogger.debug("RP-Images", "----------------------");
        TagLogger.debug("RP-Images", String.format("Memory size: %,d KB", memorySize));
        TagLogger.debug("RP-Images", String.format("RAM max cache size: %,d KB", maxCacheSize));
        TagLogger.debug("RP-Images", String.format("Persistent max cache size: %,d KB", maxDiskCacheSize));
        TagLogger.debug("RP-Images", String.format("Persistent used cache size: %,d KB  (%.2f%%)", usedDiskCacheSize,
                ((double) usedDiskCacheSize) * 100.0 / maxDiskCacheSize));
        TagLogger.debug("RP-Images", "----------------------");
    }

    /**
     * Get the image from the memory cache, if it is already cached.
     *
     * @param url       the image source
     * @param width     the maximum width or -1
     * @param height    the maximum height or -1
     * @param fitMethod the scaling method, 0 to 3
     * @return the cached image, if any; <b>null</b> otherwise
     */
    public final Image getImage(URL url, int width, int height, int fitMethod)
    {
        if (fitMethod < 0 || fitMethod > 3)
        {
            throw new IllegalArgumentException();
        }
        // A null url is a cache miss, not an error. fitMethod is checked first, so a bad value
        // throws even then.
        return url == null ? null : memoryCache.getImage(url.getSpec(), width, height, fitMethod);
    }

    /**
     * Start a new asynchronous image request and immediately return the new request object.
     *
     * @param url      the image source
     * @param options  image loading options, default options if <b>null</b>
     * @param listener the completion callback, cannot be <b>null</b>
     * @return a request token of the operation
     */
    public final ImageRequest loadAsync(URL url, ImageOptions options, ImageRequestListener listener)
    {
        // A size of -1 by -1 with fit method 1 (aspect-fit) asks for the source size.
        return loadAsync(url, -1, -1, 1, options, listener);
    }

    /**
     * Start a new asynchronous image request and immediately return the new request object.
     *
     * @param url       the image source
     * @param width     the maximum width or -1
     * @param height    the maximum height or -1
     * @param fitMethod the scaling method, one of:
     *                  <ul>
     *                  <li>0 (fill);
     *                  <li>1 (aspect-fit);
     *                  <li>2 (aspect-fill).
     *                  </ul>
     * @param options   image loading options, default options if <b>null</b>
     * @param listener  the completion callback, cannot be <b>null</b>
     * @return a request token of the operation
     */
    public final ImageRequest loadAsync(URL url, int width, int height, int fitMethod, ImageOptions options, ImageRequestListener listener)
    {
        if (listener == null || url == null)
        {
            throw new NullPointerException();
        }
        if (fitMethod < 0 || fitMethod > 2)
        {
            throw new IllegalArgumentException();
        }

        // Pick the worker thread with the smallest queue among the workers from index 1 on.
        ImageWorker worker = workers[1];
        // The search starts from worker 1, so worker 0 is never chosen here. Ties keep the lower
        // index: queue sizes 2 and 2 pick worker 1.
        int minQueueSize = worker.queueSize();
        for (int idx = 1; idx < workers.length; idx++)
        {
            int queueSize = workers[idx].queueSize();
            if (queueSize < minQueueSize)
            {
                worker = workers[idx];
                minQueueSize = queueSize;
            }
        }

        // Local sources go to the first worker when all the others are busy.
        if (url.isLocal() && minQueueSize != 0)
        {
            // minQueueSize is 0 only if some worker from index 1 on is idle, so a local source
            // goes to an idle worker when there is one.
            worker = workers[0];
        }

        // Null options fall back to the shared defaultOptions object, so all such requests see the
        // same instance.
        return worker.enqueue(url, width, height, fitMethod, options != null
                ? options
                : defaultOptions, listener);
    }

    /**
     * Synchronously fetch the image at the given URL, blocking until the request completes.
     *
     * @param url       the image source, cannot be <b>null</b>
     * @param width     the maximum width or -1
     * @param height    the maximum height or -1
     * @param fitMethod the scaling method, one of:
     *                  <ul>
     *                  <li>0 (fill);
     *                  <li>1 (aspect-fit);
     *                  <li>2 (aspect-fill).
     *                  </ul>
     * @param options   image loading options, default options if <b>null</b>
     * @return an {@link com.altarel.IMP.imagemanager.Image} representing the fetched image
     */
    public final Image fetchImage(URL url, int width, int height, int fitMethod, ImageOptions options) throws IOException
    {
        if (url == null)
        {
            throw new NullPointerException();
        }
        if (fitMethod < 0 || fitMethod > 2)
        {
            throw new IllegalArgumentException();
        }

        // Blocks the calling thread until a worker completes the request and calls this helper.
        SyncCallback sync = new SyncCallback();
        loadAsync(url, width, height, fitMethod, options, sync);

        // Wait for the image request to complete with either an error or an successfully fetched image.
        sync.await();

        // An interrupt while waiting arrives here as an InterruptedException and is wrapped below.
        if (sync.error != null)
        {
            if (sync.error instanceof IOException)
            {
                throw (IOException) sync.error;
            }

            // Any other Throwable is wrapped, so callers only have to handle IOException.
            throw new IOException(sync.error);
        }

        return sync.image;
    }

    /**
     * Hand an existing image request to the dispatcher thread.
     *
     * @param request the request
     */
    public final void submit(ImageRequest request)
    {
        // Requests handed over here reach the dispatcher thread as message 0, which cancels them.
        dispatcher.enqueue(request);
    }

    /**
     * Clear the memory cache.
     */
    public final void clearMemoryCache()
    {
        memoryCache.clear();
    }

    /**
     * Trim the memory cache, keeping the given sources.
     *
     * @param urls      the sources to keep cached, may be <b>null</b>
     * @param maxWidth  the maximum allowed width
     * @param maxHeight the maximum allowed height
     * @param fitMethod the scaling method
     */
    public final void prefetch(Collection<URL> urls, int maxWidth, int maxHeight, int fitMethod)
    {
        // A null collection passes null to trimOversized rather than an empty list.
        ArrayList<String> specs = null;
        if (urls != null)
        {
            specs = new ArrayList<>(urls.size());
            for (URL url : urls)
            {
                // Only the spec string is kept, which is the same key getImage looks up.
                specs.add(url.getSpec());
            }
        }
        memoryCache.trimOversized(specs, maxWidth, maxHeight, fitMethod);
    }

    /**
     * Create a resource URL for a local file.
     *
     * @param filePath  the file path to the image
     * @param maxWidth  the maximum allowed width
     * @param maxHeight the maximum allowed height
     * @param fitMethod the scaling method
     * @return the created URL object, ready to use with the other methods
     */
    public final URL createUrl(String filePath, int maxWidth, int maxHeight, int fitMethod) throws IOException
    {
        return LocalImageLoader.buildPathUrl(filePath, maxWidth, maxHeight, fitMethod);
    }

    /**
     * Create a Media Store resource URL.
     *
     * @param id      the Media Store content ID
     * @param cropped the thumbnail kind
     * @return the created URL object, ready to use with the other methods
     */
    public final URL createUrlForId(long id, int cropped) throws IOException
    {
        return LocalImageLoader.buildIdUrl(id, cropped);
    }

    /**
     * Create the special Thumbnail Token URL for a video.
     *
     * @param path     the video file path
     * @param duration the video length
     * @param variant  the thumbnail kind
     * @return the created URL object, ready to use with the other methods
     */
    public final URL createTthUrl(String path, long duration, int variant)
    {
        return VideoImageLoader.buildVideoUrl(path, duration, variant);
    }

    /**
     * Terminate the worker threads and the dispatcher thread.
     */
    private void shutdown()
    {
        TagLogger.debug("RP-Images", "onClose()");

        // Cancel all workers.
        for (int idx = 0; idx < workers.length; idx++)
        {
            // Each cancel blocks until that worker's thread has ended, so the workers stop one
            // after another before the dispatcher is told to quit.
            workers[idx].cancel();
        }

        // Tell the dispatcher to quit the thread.
        dispatcher.requestQuit();
    }

    /*================================================== Internal stuff =================================================*/

    /**
     * Synchronous request helper.
     */
    private class SyncCallback implements ImageRequestListener
    {
        /**
         * It starts with no permits, so await blocks until the completion callback releases one.
         */
        private Semaphore semaphore;
        public Image image;
        public Throwable error;

        /*================================== Lifecycle ===================================*/

        public SyncCallback()
        {
            semaphore = new Semaphore(0);
        }

        /*=================================== Events =====================================*/

        @Override
        public void imageRequestDidComplete(ImageRequest request, Image image, Throwable error)
        {
            // The fields are written before release, and the semaphore's release/acquire ordering
            // makes them visible to the thread returning from await.
            this.image = image;
            this.error = error;
            semaphore.release();
        }

        /*=============================== Public interface ===============================*/

        public void await()
        {
            try
            {
                semaphore.acquire();
            }
            catch (InterruptedException e)
            {
                // The request is not cancelled here; the interrupt is only reported as the error.
                this.error = e;
            }
        }
    }

    /**
     * Get a textual representation of the scale mode.
     */
    static String scaleModeName(int scaleMode)
    {
        String str;
        switch (scaleMode)
        {
            // Any value other than 0, 1 or 2 maps to "unknown". Placing default first does not
            // change matching.
            default:
                str = "unknown";
                break;

            case 0:
                str = "fill";
                break;

            case 1:
                str = "aspect-fit";
                break;

            case 2:
                str = "aspect-fill";
                break;
        }

        return str;
    }
}
