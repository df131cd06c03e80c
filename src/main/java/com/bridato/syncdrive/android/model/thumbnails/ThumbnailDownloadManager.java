/*
 * Throttles thumbnail downloads by scroll speed. download() either submits a request to a fixed
 * pool of five threads at once, tracking its future in highPriorityTasks, or puts it in the
 * bounded lowPriorityParams list. It then calls demoteOldestTask, which cancels the oldest running
 * task and re-queues its params whenever the number of tracked tasks exceeds highPriorityLimit.
 * The counters, lists, velocity, cache and executor are shared with every call built by
 * DownloadRequestCallFactory. After each finished task, a main-thread handler reschedules a pool
 * cleanup for 60 seconds later. Once shutdown has run, download only logs an error.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLink;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@AutoFactory class ThumbnailDownloadManager {

    private static final String TAG = "ThumbnailDownloadManager";

    /**
     * Static, yet assigned by every constructor; the static pruneFinishedTasks logs through it, so
     * it is null until a manager has been built.
     */
    private static Log log;
    private final ExecutorService executor;
    private final CleanerRunnable cleaner;

    /**
     * Handed to every download call; shutdown wakes any thread waiting on this set's monitor
     * before clearing it.
     */
    private final Set<ThumbnailDownloadParams> pendingParams = new HashSet<ThumbnailDownloadParams>();

    /**
     * Wrappers of submitted futures. submitHighPriority, pruneFinishedTasks and demoteOldestTask
     * touch it while holding its own monitor.
     */
    private final ArrayList<TaskAndParamWrapper> highPriorityTasks = new ArrayList<TaskAndParamWrapper>();
    /**
     * Queued requests, capped at lowPriorityLimit by queueLowPriority, which also locks on this
     * list.
     */
    private final ArrayList<ThumbnailDownloadParams> lowPriorityParams = new ArrayList<ThumbnailDownloadParams>();
    /**
     * Handed to each call; download compares it with 2 or 1 to decide whether to submit at once.
     */
    private AtomicInteger runningCount = new AtomicInteger(0);
    /**
     * A single shared instance, so worker calls read the latest value set by download or
     * updateVelocity.
     */
    private Velocity velocity = new Velocity(0);

    private final Handler handler;

    private final BitmapCache bitmapCache;
    private final ApiConfigManager apiConfigManager;
    private final DownloadRequestCallFactory downloadRequestCallFactory;
    private final BitmapRecyclar bitmapRecyclar;

    private ThumbnailCachingConfig cachingConfig;
    private int lowPriorityLimit;
    private int highPriorityLimit;

    public ThumbnailDownloadManager(@Provided Log log, @Provided final ApiConfigManager apiConfigManager,
                                    @Provided ThumbnailCachingConfig thumbnailCachingConfig, @Provided LooperUtils looperUtils,
                                    @Provided DownloadRequestCallFactory downloadRequestCallFactory,
                                    BitmapCache bitmapCache, BitmapRecyclar bitmapRecyclar) {
        this.bitmapCache = bitmapCache;
        // Bound to the main looper so the cleaner, posted from worker threads in afterExecute,
        // runs on the main thread.
        this.handler = new Handler(LooperUtils.getMainLooper());

        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.downloadRequestCallFactory = downloadRequestCallFactory;
        this.bitmapRecyclar = bitmapRecyclar;

        // Five core threads and an unbounded queue, so submit only rejects work after shutdown.
        executor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                                                                        new DownloadThreadFactory()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);

                // schedule a pool cleanup one minute after the last finished task
                handler.removeCallbacks(cleaner);
                handler.postDelayed(cleaner, 60000);
            }
        };
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        // Assigned after the executor exists; afterExecute only reads it once a submitted task
        // finishes, which happens after construction.
        cleaner = new CleanerRunnable();

        this.cachingConfig = thumbnailCachingConfig;
        // Tracked running tasks above this count trigger demotion; the low-priority list may hold
        // at most the entry count.
        highPriorityLimit = cachingConfig.getMaxBitmapCount();
        lowPriorityLimit = cachingConfig.getMaxEntryCount();
    }

    public final void setCacheLimit(int size) {
        // After shutdown cachingConfig is null, so this does nothing.
        if (cachingConfig != null) {
            cachingConfig.setMaxCacheSize(size);
            this.highPriorityLimit = cachingConfig.getMaxBitmapCount();
            this.lowPriorityLimit = cachingConfig.getMaxEntryCount();
        }
    }

    public final void shutdown() {
        // The set is cleared under its own lock, and waiters are notified first so none stays
        // blocked on it.
        synchronized (pendingParams) {
            pendingParams.notifyAll();
            pendingParams.clear();
        }

        for (TaskAndParamWrapper wrap : highPriorityTasks) {
            if (null != wrap.future) {
                wrap.future.cancel(true);
            }
        }
        highPriorityTasks.clear();
        lowPriorityParams.clear();
        // shutdown() lets queued work finish; only the tracked futures above were cancelled with
        // interruption.
        executor.shutdown();
        cachingConfig = null;
    }

    public final void updateVelocity(float newVelocity) {
        // Zero and negative values are ignored; download also overwrites the value with each
        // request's scale.
        if (0 < newVelocity) {
            velocity.setValue(newVelocity);
        }
    }

    protected static class Velocity {
        /**
         * Volatile so worker threads see writes without locking; the value starts at 0 whatever is
         * passed to the constructor.
         */
        private volatile float value = 0;

        public Velocity(float initialValue) {
        }

        public final float getValue() {
            return value;
        }

        public final void setValue(float newValue) {
            value = newValue;
        }
    }

    protected static class TaskAndParamWrapper {
        Future<ThumbnailDownloadParams> future;
        ThumbnailDownloadParams params;
        /**
         * Set by demoteOldestTask when it picks this wrapper, so a wrapper is never chosen twice.
         */
        boolean demoted;
    }

    private static class DownloadThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r, "DownloadingThread #" + threadCounter.getAndIncrement());
            // Daemon threads do not keep the process alive; minimum priority keeps downloads
            // behind UI work. Names count up from #1.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    // Submits the task to the executor right away
    private void submitHighPriority(ThumbnailDownloadParams params) {
        // Submit and append happen under the list's lock, so prune and demote never see a wrapper
        // whose future or params are still unset.
        synchronized (highPriorityTasks) {
            TaskAndParamWrapper wrapper = new TaskAndParamWrapper();
            Future<ThumbnailDownloadParams> future = executor.submit(downloadRequestCallFactory.create(params,
                                                                                                       runningCount,
                                                                                                       pendingParams,
                                                                                                       highPriorityLimit,
                                                                                                       velocity,
                                                                                                       highPriorityTasks,
                                                                                                       lowPriorityParams,
                                                                                                       bitmapCache,
                                                                                                       executor,
                                                                                                       bitmapRecyclar));
            wrapper.future = future;
            wrapper.params = params;
            highPriorityTasks.add(wrapper);
        }
    }

    public final void download(ThumbnailDownloadParams param) {

        if (!executor.isShutdown()) {
            // The request's scale becomes the current velocity before classification.
            velocity.setValue(param.cloudLoadRequest.scale);

            // Bands: below 1800 is slow, 1800 to 8000 inclusive is normal, above 8000 is fast. For
            // example, 1200 submits at once, 5000 submits only while fewer than 2 are running and
            // fewer than 2 are tracked, and 9000 submits only while at most 1 is running and at
            // most 1 is tracked.
            final boolean MOVING_SLOW = 1800 > velocity.getValue();
            final boolean MOVING_NORMAL = !MOVING_SLOW && 8000 >= velocity.getValue();

            if (MOVING_SLOW) {
                // moving slowly, submit all tasks directly
                submitHighPriority(param);
            } else if (MOVING_NORMAL) {
                // user is browsing, submit 2 immediately (one can be demoted), queue what's left
                if (2 > runningCount.get() && 2 > pruneFinishedTasks(highPriorityTasks, lowPriorityParams)) {
                    submitHighPriority(param);
                } else {
                    queueLowPriority(param);
                }
            } else {
                // moving fast, keep at most one task running
                if (1 >= runningCount.get() && 1 >= pruneFinishedTasks(highPriorityTasks, lowPriorityParams)) {
                    submitHighPriority(param);
                } else {
                    queueLowPriority(param);
                }
            }
        } else {
            log.error(TAG, "download already been shut down");
        }
        // Runs on every call, whichever branch was taken, including after shutdown.
        demoteOldestTask();

    }

    /**
     * Below the limit, a request equal by link replaces the earlier one in place, taking its new
     * timestamp. At the limit, the entry with the smallest timestamp is evicted and the new one
     * appended; with limit 3 and timestamps 10, 20 and 30, adding 40 leaves 20, 30, 40.
     */
    private void queueLowPriority(ThumbnailDownloadParams params) {

        synchronized (lowPriorityParams) {
            if (lowPriorityParams.size() < lowPriorityLimit) {

                int index = lowPriorityParams.indexOf(params);
                if (-1 == index) {
                    lowPriorityParams.add(params);
                } else {
                    // set keeps the list size unchanged, so the limit check still holds.
                    ThumbnailDownloadParams replaced = lowPriorityParams.set(index, params);
                    log.verboseFormat(TAG, "lPR {max: %d, curr: %d}, replacing same, prev: %d, new: %d", lowPriorityLimit,
                            lowPriorityParams.size(), replaced.timestamp, params.timestamp);
                }
            } else {
                //replace existing oldest entry
                ThumbnailDownloadParams oldestEntry = null;
                long oldestTimestamp = Long.MAX_VALUE;

                for (ThumbnailDownloadParams param : lowPriorityParams) {
                    if (oldestTimestamp > param.timestamp) {
                        oldestTimestamp = param.timestamp;
                        oldestEntry = param;
                    }
                }
                if (null != oldestEntry) {
                    boolean removed = lowPriorityParams.remove(oldestEntry);
                    lowPriorityParams.add(params);
                    log.verboseFormat(TAG, "lPR {max: %d, curr: %d}, replacing oldest, oldest: %d, new: %d, removed: %b",
                                      lowPriorityLimit, lowPriorityParams.size(), oldestEntry.timestamp, params.timestamp, removed);
                } else {
                    String path = params.link.resolvePath(apiConfigManager, false);
                    if (null != path) {
                        // Extracts the value of the path= parameter up to the next '&' for the
                        // log, so "...?path=/a/b.jpg&s=2" logs "/a/b.jpg". With no '&' after it,
                        // or an empty value, null is logged.
                        String pathStartMarker = "path=";
                        int pathStart = path.indexOf(pathStartMarker);
                        if (0 <= pathStart) {
                            int pathEnd = path.indexOf('&', pathStart);
                            if (pathEnd > pathStart + pathStartMarker.length()) {
                                path = path.substring(pathStart + pathStartMarker.length(), pathEnd);
                            } else {
                                path = null;
                            }
                        } else {
                            path = null;
                        }
                    }
                    log.error(TAG, "discarded, lPR {max: %d, curr: %d}, task: %s", lowPriorityLimit, lowPriorityParams.size(), path);
                }
            }
        }
    }

    private boolean demoteOldestTask() {
        boolean result = false;
        // Acts only when, after pruning finished tasks, more tasks are tracked than
        // highPriorityLimit allows.
        if (pruneFinishedTasks(highPriorityTasks, lowPriorityParams) > highPriorityLimit) {

            TaskAndParamWrapper oldestTaskWrapper = null;
            // Choosing and marking happen under one lock, so two callers demoting at once pick
            // different wrappers.
            synchronized (highPriorityTasks) {
                long oldestTimestamp = Long.MAX_VALUE;
                for (TaskAndParamWrapper wrapper : highPriorityTasks) {
                    if (oldestTimestamp > wrapper.params.timestamp && !wrapper.demoted) {
                        oldestTimestamp = wrapper.params.timestamp;
                        oldestTaskWrapper = wrapper;
                    }
                }
                if (null != oldestTaskWrapper) {
                    oldestTaskWrapper.demoted = true;
                }
            }

            if (null != oldestTaskWrapper && null != oldestTaskWrapper.future && null != oldestTaskWrapper.params) {
                final boolean mayInterruptIfRunning = true;
                // cancel returns false when the task has already completed; only a task that was
                // really cancelled is moved to the low-priority list. A cancelled future reports
                // done, so the next prune drops its wrapper.
                result = oldestTaskWrapper.future.cancel(mayInterruptIfRunning);
                if (result) {
                    queueLowPriority(oldestTaskWrapper.params);
                    log.verboseFormat(TAG, "task: %s, canceled: %b, add to low P queue.", oldestTaskWrapper.future, result);
                } else {
                    log.error(TAG, "task: %s, can't canceled, done: %b", oldestTaskWrapper.future, oldestTaskWrapper.future.isDone());
                }

            } else {
                log.error(TAG, "Can't find oldest submitted task");
            }
        }
        return result;
    }

    /**
     * Drops finished futures and returns how many are still tracked; wrappers that are null or
     * have a null future stay and are counted. params is only used for the log line.
     */
    protected static int pruneFinishedTasks(ArrayList<TaskAndParamWrapper> tasks, ArrayList<ThumbnailDownloadParams> params) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                TaskAndParamWrapper wrapper = tasks.get(i);
                if (null != wrapper && null != wrapper.future) {
                    if (wrapper.future.isDone() || wrapper.future.isCancelled()) {
                        // i-- keeps the index on the element that shifted into the removed slot.
                        tasks.remove(i--);
                    }
                }
            }
            tasks.trimToSize();
            log.verboseFormat(TAG, "remaining high P task: %d, low P task: %d", tasks.size(), params.size());
            return tasks.size();
        }
    }

    /**
     * Orders by descending timestamp, newest first: timestamps 5 and 9 compare as 1, so 9 sorts
     * before 5.
     */
    static class ThumbnailDownloadParamsComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return (((ThumbnailDownloadParams) o1).timestamp < ((ThumbnailDownloadParams) o2).timestamp) ? 1 : (
                    (((ThumbnailDownloadParams) o1).timestamp > ((ThumbnailDownloadParams) o2).timestamp) ? -1 : 0);
        }
    }

    /**
     * Equality and hashing use only the link, so two requests for the same thumbnail at different
     * sizes count as the same entry in pendingParams and in the low-priority list.
     */
    static class ThumbnailDownloadParams {
        public ThumbnailLinkImpl link;
        public int width;
        public int height;
        public int rotation;
        public int quality;
        public long timestamp;
        private ThumbnailCacheManagerImpl.CloudLoadRequest cloudLoadRequest;

        public ThumbnailDownloadParams(ThumbnailLink link, String path, int width, int height, int rotation, int quality, long timestamp) {
            this.link = new ThumbnailLinkImpl(link, path);
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.quality = quality;
            this.timestamp = timestamp;
        }

        public final ThumbnailCacheManagerImpl.CloudLoadRequest getCloudLoadRequest() {
            return cloudLoadRequest;
        }

        public final void setCloudLoadRequest(ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest) {
            this.cloudLoadRequest = loadRequest;
        }

        @Override
        public int hashCode() {
            return link.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return ((o instanceof ThumbnailDownloadParams) && link.equals(((ThumbnailDownloadParams) o).link));
        }
    }

    /**
     * Delegates to the wrapped link when there is one; otherwise the local path alone decides
     * validity, equality and hashing.
     */
    static class ThumbnailLinkImpl implements ThumbnailLink {
        private final ThumbnailLink wrappedLink;

        private String path;

        public ThumbnailLinkImpl(ThumbnailLink linkReal, String localPath) {
            this.wrappedLink = linkReal;
            this.path = localPath;
        }

        @Override
        public Link getThumbnailLink(ApiConfigManager apiConfig, boolean isVideo) {
            return wrappedLink != null ? wrappedLink.getThumbnailLink(apiConfig, isVideo) : null;
        }

        /**
         * On the first call with an empty path, the wrapped link's path is stored in the field and
         * reused afterwards.
         */
        final String resolvePath(ApiConfigManager apiConfig, boolean isVideo) {
            if (TextUtils.isEmpty(path) && null != wrappedLink) {
                path = wrappedLink.getThumbnailLink(apiConfig,isVideo).getPath();
            }
            return path;
        }

        @Override
        public boolean isValid() {
            return wrappedLink != null ? wrappedLink.isValid() : !TextUtils.isEmpty(path);
        }

        @Override
        public boolean equals(Object o) {
            return (wrappedLink != null)
                    ? ((o instanceof ThumbnailLinkImpl) && wrappedLink.equals(((ThumbnailLinkImpl) o).wrappedLink))
                    : TextUtils.equals(path, (((ThumbnailLinkImpl) o).path));
        }

        @Override
        public int hashCode() {
            // Follows the same precedence as equals: wrapped link, then path, then identity.
            return (wrappedLink != null) ? wrappedLink.hashCode() : (path != null) ? path.hashCode() : super.hashCode();
        }
    }

    private static class CleanerRunnable implements Runnable {

        @Override
        public void run() {
            PoolableOutputStream.clearPool();
        }
    }

}
