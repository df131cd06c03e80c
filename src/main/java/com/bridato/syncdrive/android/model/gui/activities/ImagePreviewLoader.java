/*
 * Runs image preview loads on a cached pool of daemon, minimum-priority threads. Each request gets
 * a RequestImagePreviewCall built by the factory. The loader keeps request/future pairs in submit
 * order, prunes finished ones on each submit, and cancels the oldest when more than maxConcurrent
 * remain. The requests set is shared with every call as a lock and wait/notify monitor, so equal
 * requests load one at a time; release wakes waiters and empties it.
 */
package com.bridato.syncdrive.android.model.gui.activities;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

public class ImagePreviewLoader {

    /**
     * Acts as the claim set and the monitor for every call. Membership uses
     * ImagePreviewRequest.equals and hashCode, so equal requests block one another.
     */
    private final Set<ImagePreviewRequest> requests;

    private final PictureHelper pictureHelper;

    private ExecutorService executor;

    /**
     * This many tracked futures may remain after pruning before the oldest is cancelled; the
     * default is 2.
     */
    private int maxConcurrent;

    private PreviewLoaderListener listener;

    private final Log log;

    /**
     * Index 0 is always the oldest tracked submission, which is the one cancelled when the limit
     * is exceeded.
     */
    private ArrayList<RequestParams> requestParamsList;

    private RequestImagePreviewCallFactory requestFactory;

    @Inject
    public ImagePreviewLoader(PictureHelper pictureHelper, Log log, RequestImagePreviewCallFactory requestFactory) {
        requests = new HashSet<>();
        executor = Executors.newCachedThreadPool(new ImageThreadFactory());
        this.pictureHelper = pictureHelper;
        maxConcurrent = 2;
        this.log = log;
        this.requestFactory = requestFactory;
        requestParamsList = new ArrayList<>();
    }

    public final void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public final void setListener(PreviewLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the listener affects only calls submitted afterward. Calls already built keep the
     * listener they were given, and the executor stays open, so submitRequest still works.
     */
    public final void release() {
        listener = null;
        if (pictureHelper != null) {
            PictureHelper.clearCache();
        }
        synchronized (requests) {
            // Wakes calls blocked in requests.wait. Emptying the set means their contains check
            // now fails, so they claim the request and load.
            requests.notifyAll();
            requests.clear();
        }

        requestParamsList.clear();

        System.gc();
    }

    public final void submitRequest(ImagePreviewRequest request) {
        if (!executor.isShutdown()) {
            synchronized (requestParamsList) {
                // The listener is captured at this moment and passed into the new call.
                requestParamsList.add(new RequestParams(request,
                        executor.submit(requestFactory.create(request, requests, listener))));
            }

            // The prune pass removes done or cancelled futures. Stepping i back after each removal
            // keeps the next element from being skipped.
            for (int i = 0; i < requestParamsList.size(); i++) {
                RequestParams holder = requestParamsList.get(i);
                if (holder.future != null) {
                    Future<ImagePreviewRequest> future = holder.future;
                    if (future.isDone() || future.isCancelled()) {
                        requestParamsList.remove(i);
                        i--;
                    }
                }
            }
            // Example: with maxConcurrent 2 and three unfinished entries, the entry at index 0 is
            // removed and cancelled with interruption. Only one entry is removed per submit, and
            // it leaves the list even when cancel fails.
            if (requestParamsList.size() > maxConcurrent) {
                RequestParams holder = requestParamsList.remove(0);
                if (holder != null) {
                    Future<ImagePreviewRequest> future = holder.future;
                    if (future != null) {
                        boolean mayInterruptIfRunning = true;
                        if (future.cancel(mayInterruptIfRunning)) {
                            if (holder.request != null) {
                                // A call that keeps running after a successful cancel reads this
                                // flag and reports onLoadCanceled instead of onLoadSuccess.
                                holder.request.cancelled = true;
                            }
                            log.verboseFormat(TAG, "task: %s canceled.", future);
                        } else {
                            log.verboseFormat(TAG, "task: %s can't get canceled.", future);
                        }
                    }
                }
            }
        } else {
            log.verboseFormat(TAG, "mExecutor is shutdown!");
        }
    }

    private static class RequestParams {

        ImagePreviewRequest request;

        Future<ImagePreviewRequest> future;

        public RequestParams(ImagePreviewRequest request, Future<ImagePreviewRequest> future) {
            this.request = request;
            this.future = future;
        }

        @Override
        public boolean equals(Object o) {
            // Two holders count as equal when their requests are equal, regardless of the future.
            return o instanceof RequestParams && request.equals(((RequestParams) o).request);
        }

    }


    /**
     * Daemon threads do not keep the process alive, and minimum priority lets preview work yield
     * to other threads.
     */
    private static class ImageThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }

    }

    /**
     * The call rewrites width and height while loading, and the bitmap is cleared again before the
     * call returns.
     */
    public static class ImagePreviewRequest {

        private int fvIndex;

        private String path;

        private Bitmap bitmap;

        private int width;

        private int height;

        private boolean flagF;

        private boolean flagG;

        private int rotation;

        private int origWidth;

        private int origHeight;

        /**
         * Set by the thread that submits requests and read by the worker thread, which is why it
         * is volatile.
         */
        private volatile boolean cancelled;

        public ImagePreviewRequest(int fvIndex, String path, Bitmap bitmap, int width, int height, int origWidth,
                int origHeight, int rotation, boolean flagG, boolean flagF) {
            this.fvIndex = -1;
            this.fvIndex = fvIndex;
            this.bitmap = bitmap;
            this.path = path;
            this.width = width;
            this.height = height;
            this.flagF = flagF;
            this.flagG = flagG;
            this.rotation = rotation;
            this.origWidth = origWidth;
            this.origHeight = origHeight;
        }

        public final String getPath() {
            return this.path;
        }

        public final int getFvIndex() {
            return this.fvIndex;
        }

        public final Bitmap getBitmap() {
            return this.bitmap;
        }

        public final void setBitmap(Bitmap e) {
            this.bitmap = e;
        }

        public final boolean isFlagF() {
            return this.flagF;
        }

        public final boolean isFlagG() {
            return this.flagG;
        }

        /**
         * Rotation, bitmap and cancelled are not compared, so requests that differ only in
         * rotation count as equal and are serialized. For other types the Object identity check
         * applies, which returns false.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ImagePreviewRequest) {
                ImagePreviewRequest other = (ImagePreviewRequest) o;
                return fvIndex == other.fvIndex && TextUtils.equals(path, other.path) && width == other.width
                        && height == other.height && flagF == other.flagF && flagG == other.flagG
                        && origHeight == other.origHeight && origWidth == other.origWidth;
            }

            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // The hash uses the same fields as equals, joined with "&&". Example: index 3, 100x80,
            // both flags false, original 800x600 and path "/a.jpg" give
            // "3&&100&&80&&false&&false&&600&&800&&/a.jpg".
            StringBuilder builder = new StringBuilder();
            builder.append(fvIndex).append("&&");
            builder.append(width).append("&&");
            builder.append(height).append("&&");
            builder.append(flagG).append("&&");
            builder.append(flagF).append("&&");
            builder.append(origHeight).append("&&");
            builder.append(origWidth).append("&&");
            if (!TextUtils.isEmpty(path)) {
                builder.append(path);
            }
            return builder.toString().hashCode();
        }

        @Override
        public String toString() {
            return "[" + path + "]" + ", {sw, sh}: {" + width + ", " + height + "}, fVIndex:" + fvIndex;
        }

        public final void releaseBitmap() {
            bitmap = null;
        }

        public final int getWidth() {
            return width;
        }

        public final void setWidth(int i) {
            width = i;
        }

        public final int getHeight() {
            return height;
        }

        public final void setHeight(int i) {
            height = i;
        }

        public final int getOrigWidth() {
            return origWidth;
        }

        public final int getOrigHeight() {
            return origHeight;
        }

        public final boolean isFlagFSet() {
            return flagF;
        }

        public final boolean isFlagGSet() {
            return flagG;
        }

        public final int getRotation() {
            return rotation;
        }

        public final boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Finished futures are pruned only on submit, so this count can include loads that have
     * already completed.
     */
    public int getPendingCount() {
        return requestParamsList.size();
    }

    /**
     * RequestImagePreviewCall invokes these callbacks on the pool thread that ran the load.
     */
    public interface PreviewLoaderListener {

        void onLoadSuccess(ImagePreviewRequest request);

        void onLoadCanceled(ImagePreviewRequest request);

        void onLoadError(ImagePreviewRequest request);

        void onException(ImagePreviewRequest request, Throwable th);

    }

    private static final String TAG = "ImagePreviewLoader";

}
