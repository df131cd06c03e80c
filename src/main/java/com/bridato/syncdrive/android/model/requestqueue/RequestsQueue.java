/*
 * Keeps a bounded list of ModelRequest entries and decides which one to hand to an OnTaskListener.
 * It enforces a concurrency cap, an optional cap on externally running work, and optional handling
 * of lowest-priority requests. addRequest merges duplicates, refreshes or evicts entries, then
 * calls dispatchNext. dispatchNext either starts a request through onTaskExecute or, when full and
 * allowed, asks the listener to cancel a running one. onRequestSuccess and onRequestCanceled
 * remove the finished request and dispatch again. Every change to the list happens under one lock
 * object, and each dispatch recounts running entries from their states.
 */
package com.bridato.syncdrive.android.model.requestqueue;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.Callback;
import com.minonia.android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestsQueue<T, V> implements OnRequestDoneListener<T, V> {

    /**
     * The running count that onRequestSuccess refills up to after a completion. It is
     * maxConcurrentTasks minus 3, never below 1.
     */
    private int lowWatermark;
    /**
     * Cap on entries in RUNNING state; dispatchNext may replace it with a request's own
     * mMaxAllowedConcurrentTask.
     */
    private volatile int maxConcurrentTasks;
    private Log logger;
    private ArrayList<ModelRequest<T, V>> requests;
    /**
     * Soft limit: once it is reached, addRequest tries to evict an idle entry, but it adds the new
     * request either way.
     */
    private int maxQueueSize;
    private boolean prioritizeLowest;// prefer requests not marked as lowest priority
    private volatile boolean allowCancelRunning;// cancel the oldest running request if still no place left
    /**
     * How long a RUNNING entry may last before a duplicate addRequest drops it and queues the new
     * copy instead; 20 seconds by default.
     */
    private int runningTimeoutMs;
    private OnTaskListener<T, V> taskListener;
    /**
     * Upper bound on the listener's getExternalRunningCount; at or above it, nothing new starts.
     * Unbounded by default.
     */
    private int maxExtTaskAllowance;
    private String tag;
    private volatile int runningCount; // number of requests currently in RUNNING state
    private final Object lock = new Object();

    public interface OnTaskListener<T, V> {
        /**
         * it will be assumed as start executing task here
         *
         * @param r the request to be handled
         */
        void onTaskExecute(ModelRequest<T, V> r);

        /**
         * invoked to cancel a running request when the queue is full
         *
         * @param r the request to be handled
         */
        boolean cancelTask(ModelRequest<T, V> r);

        /**
         * call back here while request finished successfully
         *
         * @param r the request to be handled
         */
        void onTaskFinished(ModelRequest<T, V> r);

        /**
         * get running tasks handled outside of this queue
         * @return -1 if you don't need to cap, otherwise return your actual running tasks count
         */
        int getExternalRunningCount();

    }

    /**
     * The queue only reads these states, except that it resets a canceled, updated request to
     * IDLE. It counts RUNNING entries to measure load.
     */
    public enum RequestState {
        IDLE, READY, RUNNING, CANCELING, FINISHED, CANCELED;
    }


    public RequestsQueue(Log modelLog, int maxConcurrentTasks,
                         int maxQueueSize, boolean prioritizeLowest, boolean allowCancelRunning,
                         OnTaskListener<T, V> taskListener) {
        tag = "RequestsQueue";
        requests = new ArrayList<>();
        runningTimeoutMs = 20 * 1000;
        maxExtTaskAllowance = Integer.MAX_VALUE;
        logger = modelLog;
        setMaxConcurrentTasks(maxConcurrentTasks);
        this.maxQueueSize = maxQueueSize;
        this.prioritizeLowest = prioritizeLowest;
        this.taskListener = taskListener;
        this.allowCancelRunning = allowCancelRunning;
    }

    /**
     * Also recomputes lowWatermark: 8 gives 5, while 3 or less gives 0 or a negative value, which
     * is clamped to 1.
     */
    public final void setMaxConcurrentTasks(int maxConcurrentTasks) {
        this.maxConcurrentTasks = maxConcurrentTasks;
        this.lowWatermark = this.maxConcurrentTasks - 3;
        if (lowWatermark <= 0) {
            lowWatermark = 1;
        }
    }

    public final void setMaxExtTaskAllowance(int maxExtTaskAllowance) {
        this.maxExtTaskAllowance = maxExtTaskAllowance;
    }

    public final void setLogTag(String tag) {
        if (tag != null) {
            this.tag = "RequestsQueue." + tag;
        } else {
            this.tag = "RequestsQueue";
        }
    }

    public final void setRunningTimeout(int runningTimeoutMs) {
        this.runningTimeoutMs = runningTimeoutMs;
    }

    /**
     * TIMESTAMP is the only value, and the int argument is not stored. dispatchNext starts a
     * request of this type directly instead of picking one from the list.
     */
    public enum RequestPriorityType {
        TIMESTAMP(0);

        RequestPriorityType(int value) {
        }
    }

    /**
     * @return true if an idle request was removed
     */
    private boolean removeNewestIdle() {
        // Picks the IDLE entry with the smallest timestamp, the one added or refreshed earliest:
        // with idle entries at 100 and 200 it removes 100. The sentinel starts at Long.MAX_VALUE
        // so that any real timestamp is smaller. Its FINISHED state lets the final check tell that
        // nothing matched.
        ModelRequest<T, V> zeroRequest;
        zeroRequest = new ModelRequest<>(Long.MAX_VALUE);
        for (ModelRequest<T, V> r : requests) {
            if (r.mTimeStamp < zeroRequest.mTimeStamp && RequestState.IDLE == r.mRequestState) {
                zeroRequest = r;
            }
        }
        if (RequestState.IDLE == zeroRequest.getRequestState()
                && requests.remove(zeroRequest)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the IDLE entry with the largest timestamp, the most recently added or refreshed one:
     * with idle entries at 100 and 200 it returns 200. The sentinel starts at 0 in FINISHED state,
     * so if no IDLE entry replaces it the result becomes null.
     */
    private ModelRequest<T, V> findOldestIdleRequest() {
        ModelRequest<T, V> zeroRequest;
        zeroRequest = new ModelRequest<>(0);
        for (ModelRequest<T, V> r : requests) {
            if (r.mTimeStamp > zeroRequest.mTimeStamp && RequestState.IDLE == r.mRequestState) {
                zeroRequest = r;
            }
        }
        if (RequestState.IDLE != zeroRequest.getRequestState()) {
            zeroRequest = null;
        }
        return zeroRequest;
    }

    /**
     * An existing entry equal to the new one (same params, same callback instance) blocks a second
     * copy unless that entry is dropped first. Otherwise the new request is added, possibly after
     * evicting an idle entry, and then offered to dispatchNext.
     */
    public final void addRequest(ModelRequest<T, V> model) {
        synchronized (lock) {
            int index = requests.indexOf(model);
            if (-1 != index) {
                ModelRequest<T, V> r = requests.get(index);
                // An existing entry whose callback is already cancelled is discarded, and control
                // falls through to add the new request in its place.
                if (r.getCallback() != null
                        && r.getCallback().isCancelled()) {
                    logger.error(tag, "request already gets canceled by other reason, just remove, state: %s", r.mRequestState);
                    requests.remove(index);
                    // Recounted because the removed entry may have been RUNNING.
                    runningCount = countRunning();
                } else {
                    boolean newRequestEnter = false;
                    // A fresh timestamp makes the entry look newest to the timestamp-based picks
                    // in dispatchNext and in eviction.
                    r.mTimeStamp = System.currentTimeMillis();
                    r.mUpdated = true;//indicate request get updated, request will be re-executed after canceled.
                    // Priority can only be raised here: a non-lowest duplicate clears the flag,
                    // and a lowest one never sets it.
                    if (!model.mIsLowestPriority) {
                        r.mIsLowestPriority = false;
                    }
                    // An idle duplicate is offered for dispatch at once, and the method then
                    // returns without adding the new object.
                    if (RequestState.IDLE == r.mRequestState) {
                        logger.verboseFormat(tag, "existing R is idle, need to execute");
                        dispatchNext(r);
                    } else {
                        logger.verboseFormat(tag, "request already exist, state: %s", r.mRequestState);
                        // With the 20000 ms default, an entry that has been RUNNING for 25 seconds
                        // is removed and the new request goes in. The absolute difference counts a
                        // clock jump in either direction as elapsed time.
                        if (RequestState.RUNNING == r.mRequestState
                                && Math.abs(System.currentTimeMillis() - r.mRunningTimeStamp) > runningTimeoutMs) {
                            logger.error(tag, "task already-running takes too long, remove it, and re-run later!, max: %d",
                                    runningTimeoutMs);
                            requests.remove(index);
                            runningCount = countRunning();
                            newRequestEnter = true;
                        }
                    }
                    // Any other existing entry stays as it is. mUpdated makes onRequestCanceled
                    // re-queue it if it is later canceled.
                    if (!newRequestEnter) {
                        return;
                    }
                }
            }
        }
        // Below the limit the request is appended directly; otherwise one idle entry is evicted
        // first.
        if (requests.size() < maxQueueSize) {
            synchronized (lock) {
                requests.add(model);
            }
        } else {// remove the oldest and execute the new comer
            logger.verboseFormat(tag, "exceed maximum allowed, try to remove");
            synchronized (lock) {
                boolean removed = false;
                if (!requests.isEmpty()) {
                    // Evicts the IDLE entry flagged lowest priority that has the earliest
                    // timestamp, and falls back to removeNewestIdle when there is none.
                    if (prioritizeLowest) {
                        ModelRequest<T, V> zeroRequest;
                        zeroRequest = new ModelRequest<>(Long.MAX_VALUE);
                        for (ModelRequest<T, V> r : requests) {
                            if (r.mTimeStamp < zeroRequest.mTimeStamp
                                    && RequestState.IDLE == r.mRequestState
                                    && r.mIsLowestPriority) {
                                zeroRequest = r;
                            }
                        }
                        if (RequestState.IDLE == zeroRequest.getRequestState()) {
                            removed = requests.remove(zeroRequest);
                        } else {
                            removed = removeNewestIdle();
                        }
                    } else {
                        removed = removeNewestIdle();
                    }
                }
                // Only IDLE entries are ever evicted, so when none is idle the list grows past
                // maxQueueSize.
                if (!removed) {
                    logger.verboseFormat(tag, "can't remove the oldest");
                }
                requests.add(model);
            }
        }
        logger.verboseFormat(tag, "total requests: %d  running: %d", requests.size(), runningCount);
        dispatchNext(model);
    }

    /**
     * Counts RUNNING entries from the list itself rather than tracking starts and ends, so the
     * count stays right after any removal.
     */
    private int countRunning() {
        int count = 0;
        if (requests != null) {
            for (ModelRequest<T, V> r : requests) {
                count = RequestState.RUNNING == r.mRequestState ? count + 1 : count;
            }
        }
        return count;
    }


    /**
     * Returns true only when a request was handed to onTaskExecute, or would have been if no
     * listener were set. Returns false when a cap blocks, nothing is idle, or a running request
     * was asked to cancel instead.
     */
    private boolean dispatchNext(ModelRequest<T, V> currentRequest) {
        ModelRequest<T, V> newZeroRP = null;
        synchronized (lock) {
            runningCount = countRunning();
            // A request's own cap replaces the queue cap only when the two differ and the running
            // count already fits under it. The default -1 never qualifies, since runningCount is
            // at least 0. Example: with cap 4 and 2 running, a request cap of 3 sets the cap to 3
            // and lowWatermark to 1.
            if (currentRequest != null
                    && currentRequest.mMaxAllowedConcurrentTask != maxConcurrentTasks
                    && runningCount <= currentRequest.mMaxAllowedConcurrentTask) {
                logger.verboseFormat(tag, "update max allowed concurrent {cM, tM}: {%d, %d}",
                        maxConcurrentTasks, currentRequest.mMaxAllowedConcurrentTask);
                setMaxConcurrentTasks(currentRequest.mMaxAllowedConcurrentTask);
            }
            if (runningCount < maxConcurrentTasks) {
                int externalRunningCount = -1;
                if (taskListener != null) {
                    externalRunningCount = taskListener.getExternalRunningCount();
                }
                // A listener result of -1 means no external cap.
                if (-1 != externalRunningCount
                        && externalRunningCount >= maxExtTaskAllowance) {
                    logger.verboseFormat(tag, "exceed max ext task allowance {cR: %d, mA: %d}",
                            externalRunningCount, maxExtTaskAllowance);
                } else {
                    // A TIMESTAMP request passed in is started directly, bypassing the selection
                    // below.
                    if (currentRequest != null
                            && RequestPriorityType.TIMESTAMP == currentRequest.getRequestPriorityType()) {
                        if (taskListener != null) {
                            taskListener.onTaskExecute(currentRequest);
                        }
                        return true;
                    }
                    if (!requests.isEmpty()) {
                        // Prefers the IDLE non-lowest entry with the largest timestamp, and falls
                        // back to findOldestIdleRequest, which ignores the flag.
                        if (prioritizeLowest) {
                            newZeroRP = new ModelRequest<>(0);
                            for (ModelRequest<T, V> r : requests) {
                                if (r.mTimeStamp > newZeroRP.mTimeStamp
                                        && RequestState.IDLE == r.mRequestState
                                        && !r.mIsLowestPriority) {
                                    newZeroRP = r;
                                }
                            }
                            if (RequestState.IDLE != newZeroRP.getRequestState()) {
                                newZeroRP = findOldestIdleRequest();
                            }
                        } else {
                            newZeroRP = findOldestIdleRequest();
                        }
                    }
                    if (newZeroRP != null) {
                        if (taskListener != null) {
                            taskListener.onTaskExecute(newZeroRP);
                        }
                        return true;
                    } else {
                        logger.verboseFormat(tag, "no more pending request, {cR, mS}: {%d, %d}",
                                runningCount, requests.size());
                    }
                }
            } else {
                // reached maximum capacity; cancel the oldest running request if allowed
                if (allowCancelRunning) {
                    logger.verboseFormat(tag, "reach maximum capacity! & allowed remove running task {cR, mA}: {%d, %d}",
                            runningCount, maxConcurrentTasks);
                    int requestsSize = requests.size();
                    if (requestsSize >= runningCount) {
                        if (!requests.isEmpty()) {
                            // Takes the RUNNING entry flagged lowest priority that has the
                            // earliest timestamp. If there is none, it takes the
                            // earliest-timestamped RUNNING entry of any priority.
                            newZeroRP = new ModelRequest<>(Long.MAX_VALUE);
                            for (ModelRequest<T, V> r : requests) {
                                if (r.mTimeStamp < newZeroRP.mTimeStamp
                                        && RequestState.RUNNING == r.mRequestState
                                        && r.mIsLowestPriority) {
                                    newZeroRP = r;
                                }
                            }
                            if (RequestState.RUNNING != newZeroRP.getRequestState()) {
                                newZeroRP = new ModelRequest<>(Long.MAX_VALUE);
                                for (ModelRequest<T, V> r : requests) {
                                    if (r.mTimeStamp < newZeroRP.mTimeStamp
                                            && RequestState.RUNNING == r.mRequestState) {
                                        newZeroRP = r;
                                    }
                                }
                                if (RequestState.RUNNING != newZeroRP.getRequestState()) {
                                    newZeroRP = null;
                                }
                            }
                        }
                    } else {
                        logger.error(tag, "Something went wrong! {mS: %d, cR: %d}",
                                requestsSize, runningCount);
                    }
                    // The queue only asks: the entry stays in the list until onRequestCanceled
                    // removes it and dispatches again.
                    if (newZeroRP != null) {
                        if (taskListener != null) {
                            boolean canceled = taskListener.cancelTask(newZeroRP);
                            logger.verboseFormat(tag, "try to cancel oldest running task, canceled: %s", canceled);
                        }
                    } else if (!prioritizeLowest) {
                        logger.error(tag, "All running tasks not in RUNNING state!");
                    } else {
                        logger.error(tag, "Something went wrong!");
                    }
                } else {
                    logger.verboseFormat(tag, "not allowed remove running task, just wait");
                }

            }
            return false;
        }
    }

    /**
     * List removal uses equals, so it removes the first entry with equal params and the same
     * callback.
     */
    private void removeRequest(ModelRequest<T, V> model) {
        synchronized (lock) {
            if (model != null) {
                requests.remove(model);
            }
        }
    }

    /**
     * One unit of work, identified by its params and callback. While it is in the list, the queue
     * changes its timestamp, state, update flag and priority flag.
     */
    public static class ModelRequest<T, V> implements Serializable {
        private static final long serialVersionUID = 1L;
        private RequestPriorityType mPriorityType;
        private Callback<T> mCallback;
        private V mParams;
        /**
         * Set at creation and refreshed when a duplicate is added or a canceled request is
         * re-queued; every pick and eviction compares it.
         */
        private volatile long mTimeStamp;
        private volatile RequestState mRequestState;
        private int mMaxAllowedConcurrentTask; // allowed to overwrite the concurrent requests
        private boolean mUpdated; // indicate request get updated
        private boolean mIsLowestPriority; // indicate request's lowest priority, only effective when queue prioritize the lowest first
        /**
         * Stamped by setRequestState on entering RUNNING; addRequest compares it against
         * runningTimeoutMs.
         */
        private long mRunningTimeStamp;

        /**
         * Only used for scan sentinels: the FINISHED state fails every IDLE or RUNNING check
         * unless a real entry replaces it.
         */
        private ModelRequest(long time) {
            mMaxAllowedConcurrentTask = -1;
            mTimeStamp = time;
            mRequestState = RequestState.FINISHED;
        }

        public ModelRequest(final Callback<T> callback, final V params, int maxCurrentTask,
                            boolean isLowestPriority, RequestPriorityType priorityType) {
            mMaxAllowedConcurrentTask = -1;
            mPriorityType = priorityType;
            mCallback = callback;
            mParams = params;
            mTimeStamp = System.currentTimeMillis();
            mRequestState = RequestState.IDLE;
            mMaxAllowedConcurrentTask = maxCurrentTask;
            mIsLowestPriority = isLowestPriority;
        }

        /**
         * Leaves mMaxAllowedConcurrentTask at -1 and mIsLowestPriority false, so this request
         * never changes the queue cap.
         */
        public ModelRequest(final Callback<T> callback, final V params, RequestPriorityType priorityType) {
            mMaxAllowedConcurrentTask = -1;
            mPriorityType = priorityType;
            mCallback = callback;
            mParams = params;
            mTimeStamp = System.currentTimeMillis();
            mRequestState = RequestState.IDLE;
        }

        public RequestPriorityType getRequestPriorityType() {
            return mPriorityType;
        }

        public Callback<T> getCallback() {
            return mCallback;
        }

        public V getParams() {
            return mParams;
        }

        public RequestState getRequestState() {
            return mRequestState;
        }

        /**
         * Entering RUNNING stamps the start time for addRequest's running timeout; other states
         * keep the previous stamp.
         */
        public void setRequestState(RequestState state) {
            mRequestState = state;
            if (RequestState.RUNNING == mRequestState) {
                mRunningTimeStamp = System.currentTimeMillis();
            }
        }

        /**
         * Equal only when params are non-null and equal and both share the same callback instance;
         * this is how addRequest finds duplicates.
         */
        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof ModelRequest
                    && mParams != null
                    && mParams.equals(((ModelRequest<?, ?>) obj).mParams)
                    && mCallback == ((ModelRequest<?, ?>) obj).mCallback) {
                isEqual = true;
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return mParams != null ? mParams.hashCode() : super
                    .hashCode();
        }

    }


    public final void setTaskListener(OnTaskListener<T, V> taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Removes the canceled request, then either re-queues it or fills the freed slot.
     */
    @Override
    public final void onRequestCanceled(ModelRequest<T, V> request) {
        logger.verboseFormat(tag, "onRequestCanceled.called");
        removeRequest(request);
        synchronized (lock) {
            // A request refreshed by a duplicate addRequest while running returns as IDLE with a
            // new timestamp and is dispatched again. The exception is a queue that prioritizes
            // lowest and a request flagged lowest, which is dropped.
            if (request != null && request.mUpdated
                    && !(prioritizeLowest && request.mIsLowestPriority)) {
                logger.verboseFormat(tag, "request get updated but canceled, re-run it again");
                requests.add(request);
                request.mUpdated = false;
                request.mRequestState = RequestState.IDLE;
                request.mTimeStamp = System.currentTimeMillis();
                dispatchNext(request);
            } else {
                logger.verboseFormat(tag, "request get canceled, pick another one, updated: %s, isLowestPriority: %s",
                        request != null ? request.mUpdated : null,
                        request != null ? request.mIsLowestPriority : null);
                dispatchNext(null);
            }
        }
    }

    /**
     * Removes the finished request, notifies the listener, then tops the running set back up.
     */
    @Override
    public final void onRequestSuccess(ModelRequest<T, V> request) {
        logger.verboseFormat(tag, "onRequestSuccess.called");
        removeRequest(request);
        if (taskListener != null) {
            taskListener.onTaskFinished(request);
        }
        // Keeps dispatching only after a first request started, while the recomputed runningCount
        // is below lowWatermark. Example: cap 6 gives a watermark of 3, so it calls dispatchNext
        // until runningCount reaches 3 or a call returns false.
        if (dispatchNext(null)) {
            while (runningCount < lowWatermark) {
                if (!dispatchNext(null)) {
                    break;
                }
            }
        }
    }
}
