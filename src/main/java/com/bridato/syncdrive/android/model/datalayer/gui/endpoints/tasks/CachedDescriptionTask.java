/*
 * Runs list-description requests on a pool of background threads and delivers each result to the
 * request's ListGuiCallback. enqueue submits a Callable and records it with its Future in
 * pendingParams, which cancelRequest searches by request equality. A running task first waits
 * while an equal request is in runningRequests, so equal requests run one at a time. It may then
 * ask VaultSyncManager for a sync and block on this instance's monitor until onSyncSucceed or
 * onSyncFailed reports a sync end; the constructor registers this object as that listener.
 * activeCount and the request-done listener let callers follow progress.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CachedDescriptionTask implements VaultSyncManager.OnVaultSyncListener {

    /**
     * Pairs a submitted request with its Future so the entry can be found and cancelled later;
     * equality goes by the request alone and ignores which Future is held.
     */
    private static class RequestParams {
        RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> request;
        Future<RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>>
                future;

        public RequestParams(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
                ListQueryDto> param,
                Future<RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>> future) {
            this.request = param;
            this.future = future;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RequestParams) {
                return request.equals(((RequestParams) o).request);
            }
            return false;
        }
    }

    /**
     * Builds daemon threads at minimum priority, so pool threads do not keep the JVM from exiting
     * and yield to more urgent work; all threads share one fixed name.
     */
    private static class ImageThreadFactory implements ThreadFactory {
        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("CDT");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * When false, requests neither call scheduleSync nor wait for local data to be in sync; the
     * constructor sets it.
     */
    boolean waitForSync = true;
    /**
     * A cached pool makes a new thread whenever no idle one is free, so requests do not queue
     * behind one another here; ordering between equal requests comes from runningRequests instead.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new ImageThreadFactory());

    final VaultSyncManager vaultSyncManager;
    final SelectionHandler selectionHandler;
    /**
     * Every submitted request with its Future, guarded by the list's own monitor; entries stay
     * after completion until the next enqueue sweeps out done or cancelled ones.
     */
    private final ArrayList<RequestParams> pendingParams;

    OnRequestDoneListener<DescriptionContainer<DescriptionItem>, ListQueryDto> requestDoneListener;

    /**
     * Requests currently past the duplicate check; a task waits on this set's monitor while an
     * equal request is inside, and notifyAll wakes it when that request leaves.
     */
    final Set<RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>>
            runningRequests = new HashSet<RequestsQueue
                    .ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>>();

    /**
     * Tasks that have entered execute and not yet returned, including tasks still blocked behind
     * an equal request or a sync.
     */
    final AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Number of tasks currently inside the sync wait block.
     */
    final AtomicInteger waitingCount = new AtomicInteger(0);
    // Counts sync ends that released waiters; changed only while holding this instance's monitor.
    private volatile int syncEndCount;
    final Log log;
    final FileController fileController;

    public CachedDescriptionTask(FileController fileController, VaultSyncManager vaultSyncManager,
            SelectionHandler selectionHandler, Log log, boolean waitForSync) {
        this.fileController = fileController;
        this.log = log;
        this.waitForSync = waitForSync;
        this.vaultSyncManager = vaultSyncManager;
        this.vaultSyncManager.addListener(this);
        this.selectionHandler = selectionHandler;
        this.pendingParams =
                new ArrayList<RequestParams>();
    }

    /**
     * Submits the request and returns at once; the result reaches the request's callback on a pool
     * thread. When the executor is shut down the request is only logged and no callback is called.
     * In both cases, finished or cancelled entries are then swept from pendingParams.
     */
    public final void enqueue(final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
            ListQueryDto> request) {

        if (!executor.isShutdown()) {
            synchronized (pendingParams) {
                pendingParams.add(new RequestParams(request, executor.submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return execute();
                    }

                    // A result or error is delivered only while this holds: the thread is not
                    // interrupted and the request is neither CANCELING nor CANCELED, the states
                    // that cancelRequest sets.
                    private boolean isNotCancelled() {
                        //check interrupted state also
                        return !Thread.currentThread().isInterrupted() && RequestsQueue.RequestState.CANCELING !=
                                request.getRequestState() && RequestsQueue.RequestState.CANCELED !=
                                request.getRequestState();
                    }

                    private RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> execute()
                            throws Exception {
                        // Counted before the duplicate wait so getActiveCount includes tasks
                        // blocked behind an equal request; each return path below decrements it
                        // once.
                        activeCount.incrementAndGet();
                        synchronized (runningRequests) {
                            // A loop, not a single wait, because notifyAll wakes every waiter.
                            // Example: while A runs, equal requests A' and A'' both wait; A's
                            // finally wakes both, A' enters first, and A'' rechecks and waits
                            // again.
                            while (runningRequests.contains(request)) {
                                try {
                                    runningRequests.wait();
                                } catch (InterruptedException e) {
                                    //interrupted, cancel
                                    // On interrupt the state becomes CANCELED and the listener is
                                    // notified, but only when a listener is set.
                                    if (requestDoneListener != null) {
                                        request.setRequestState(RequestsQueue.RequestState.CANCELED);
                                        requestDoneListener.onRequestCanceled(request);
                                    }
                                    activeCount.decrementAndGet();
                                    return request;
                                }
                            }
                            // Marks this request as running so later equal requests block above
                            // until the finally block removes it.
                            runningRequests.add(request);
                        }
                        log.verboseFormat("CachedDescriptionTask", "doInBackground.called," +
                                " modelRequest: %s", request);
                        request.setRequestState(RequestsQueue.RequestState.RUNNING);
                        ListQueryDto params = request.getParams();
                        // Share queries and the playlist, collection and album types skip the
                        // pre-sync. Every other type calls scheduleSync first, and only while
                        // waitForSync is true.
                        boolean waitNeeded = waitForSync && !(params instanceof ShareResourcesQueryDto)
                                && !(params instanceof ShareQueryDto) &&
                                !"PLAYLISTS".equals(params.getTypeOfItem())
                                && !"COLLECTIONS".equals(params.getTypeOfItem()) &&
                                !"PICTURE_ALBUMS".equals(params.getTypeOfItem()) &&
                                !"GALLERY_ALBUMS".equals(params.getTypeOfItem()) &&
                                !"SONG_WITH_SPECIFIC_PLAYLIST".equals(params.getTypeOfItem()) &&
                                !"MOVIES_WITH_SPECIFIC_COLLECTION".equals(params.getTypeOfItem())
                                && !"PICTURES_WITH_SPECIFIC_ALBUM".equals(params.getTypeOfItem()) &&
                                !"GALLERY_WITH_SPECIFIC_ALBUM".equals(params.getTypeOfItem()) &&
                                !"PICTURE_ITEM_FROM_PLAYLIST".equals(params.getTypeOfItem());

                        // scheduleSync only asks for a sync; whether this task then blocks is
                        // decided separately below by isLocalDataInSync.
                        if (waitNeeded) {
                            vaultSyncManager.scheduleSync(params);
                        }

                        ListGuiCallback callback = (ListGuiCallback) request.getCallback();
                        DescriptionContainer<DescriptionItem> container;
                        try {

                            // Selection types are read from the SelectionHandler without any sync
                            // wait. The count includes both ends: start 0 and end 19 ask for 20
                            // items.
                            if ("PICTURE_SELECTED".equals(params.getTypeOfItem())
                                    || "PICTURE_ALBUMS_SELECTED".equals(params.getTypeOfItem())
                                    || "VIDEO_SELECTED".equals(params.getTypeOfItem())
                                    || "VIDEO_PLAYLIST_SELECTED".equals(params.getTypeOfItem())
                                    || "SONG_SELECTED".equals(params.getTypeOfItem())
                                    || "SONG_PLAYLIST_SELECTED".equals(params.getTypeOfItem())
                                    || "FOLDERS_SELECTED".equals(params.getTypeOfItem())
                                    || "DOCUMENT_SELECTED".equals(params.getTypeOfItem())) {
                                container = selectionHandler.getPlayNowList(
                                        params,
                                        params.getStartItem(),
                                        params.getEndItem() - params.getStartItem() + 1);
                            } else {
                                // local data is out of sync: wait until a sync finishes
                                int syncEndsSeen = syncEndCount;
                                // Unlike waitNeeded, this test ignores the item type, so playlist
                                // and album types that skipped scheduleSync can still block here
                                // when local data is out of sync.
                                if (waitForSync && !(params instanceof ShareResourcesQueryDto) &&
                                        !(params instanceof ShareQueryDto) && !vaultSyncManager.isLocalDataInSync()) {
                                    // Waits on this instance's monitor unless a sync ended after
                                    // the check. onSyncSucceed (only once
                                    // local data is in sync) or onSyncFailed releases it. An
                                    // interrupt ends the request without listing. Otherwise listing
                                    // proceeds without re-checking sync.
                                    synchronized (CachedDescriptionTask.this) {
                                        log.verboseFormat("CachedDescriptionTask", "local data is out of sync, wait before synced!");
                                        try {
                                            // Counted inside the monitor; the finally undoes the
                                            // count on both wake-up and interrupt.
                                            waitingCount.incrementAndGet();
                                            // The snapshot is taken before the isLocalDataInSync
                                            // check. A sync end that lands between that check and
                                            // this point raises syncEndCount, so the wait is
                                            // skipped instead of missing its notifyAll.
                                            if (syncEndCount == syncEndsSeen) {
                                                CachedDescriptionTask.this.wait();
                                            }
                                        } catch (InterruptedException interrupted) {
                                            // Restores the interrupt flag that wait cleared, so
                                            // the catch below finds isNotCancelled false and skips
                                            // onError; the finally still runs.
                                            Thread.currentThread().interrupt();
                                            throw interrupted;
                                        } finally {
                                            waitingCount.decrementAndGet();
                                        }
                                    }
                                    log.verboseFormat("CachedDescriptionTask", "get notified, continue");
                                }
                                // Any exception from listing goes to callback.onError unless the
                                // request was cancelled in the meantime.
                                container = fileController.listItems(params, callback);
                            }
                            // The container is stamped with the requested range and with
                            // params.hashCode() as its uid, tying the result to the query that
                            // produced it.
                            if (container != null) {
                                container.setStartItem(params.getStartItem());
                                container.setEndItem(params.getEndItem());
                                container.setUid(params.hashCode());
                                // A result that arrives after cancellation is dropped and only
                                // logged.
                                if (isNotCancelled()) {
                                    log.verboseFormat("CachedDescriptionTask", "doInBackground, container: %s", container);
                                    callback.onResult(container);
                                } else {
                                    log.verboseFormat("CachedDescriptionTask", "do in background, canceled, container: %s", container);
                                }
                            } else {
                                // A null container is passed on as onResult(null), not as an
                                // error.
                                if (isNotCancelled()) {
                                    callback.onResult(null);
                                    log.verboseFormat("CachedDescriptionTask", "doInBackground, container is null");
                                }
                            }
                        } catch (Exception e) {
                            log.verboseFormat("CachedDescriptionTask", "exc: %s", e);
                            if (isNotCancelled()) {
                                callback.onError(e);
                            }
                        } finally {
                            // Runs on every outcome after the duplicate check, including errors,
                            // dropped results and sync-wait interrupts, so a set listener always
                            // gets onRequestSuccess with state FINISHED.
                            if (requestDoneListener != null) {
                                request.setRequestState(RequestsQueue.RequestState.FINISHED);
                                requestDoneListener.onRequestSuccess(request);
                            }
                            // Leaving the set and calling notifyAll must happen on every path, or
                            // equal requests waiting above would block forever.
                            synchronized (runningRequests) {
                                runningRequests.remove(request);
                                runningRequests.notifyAll();
                            }
                            activeCount.decrementAndGet();
                        }
                        return request;
                    }
                })));
            }
        } else {
            log.verboseFormat("CachedDescriptionTask", "mExecutor is shutdown!");
        }

        synchronized (pendingParams) {
            // Index loop with i-- after remove, because a removal shifts the next entry into slot
            // i; removing inside a for-each would throw ConcurrentModificationException.
            for (int i = 0; i < pendingParams.size(); i++) {
                RequestParams param = pendingParams.get(i);
                if (param != null) {
                    Future<RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
                            ListQueryDto>> future = param.future;
                    if (future != null && (future.isDone() || future.isCancelled())) {
                        pendingParams.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Cancels the first pending entry whose request is equal and whose Future accepts
     * cancel(true), which also interrupts a running task. The callback is told to cancel and the
     * state is set to CANCELING before the attempt, so a running task that reaches its result
     * check drops the result. If cancel fails, the state stays CANCELING and later entries are
     * tried. Returns false when no attempt succeeds.
     */
    public final boolean cancelRequest(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
            ListQueryDto> request) {
        synchronized (pendingParams) {
            for (int i = 0; i < pendingParams.size(); i++) {
                RequestParams requestParams = pendingParams.get(i);
                if (requestParams.request.equals(request)) {
                    ListGuiCallback callback = (ListGuiCallback) request.getCallback();
                    callback.cancel();
                    request.setRequestState(RequestsQueue.RequestState.CANCELING);
                    boolean result = requestParams.future.cancel(true);
                    if (result) {
                        pendingParams.remove(i);
                        if (requestDoneListener != null) {
                            request.setRequestState(RequestsQueue.RequestState.CANCELED);
                            requestDoneListener.onRequestCanceled(request);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unsynchronized read; the count includes finished entries that the next enqueue has not yet
     * swept.
     */
    public final int getQueueSize() {
        return pendingParams.size();
    }

    /**
     * Wakes all tasks waiting on an equal request and empties both collections. Submitted Futures
     * are not cancelled, so woken tasks find the set empty and run, and running tasks still finish
     * and call their callbacks.
     */
    public final void clear() {
        synchronized (runningRequests) {
            //will be released, no matter what is state
            runningRequests.notifyAll();
            runningRequests.clear();
        }
        synchronized (pendingParams) {
            pendingParams.clear();
        }
    }

    public final int getActiveCount() {
        return activeCount.get();
    }

    /**
     * Optional. While it is null, no request is moved to CANCELED or FINISHED and no listener
     * calls happen. Pool threads read it without synchronization.
     */
    public final void setRequestDoneListener(OnRequestDoneListener<DescriptionContainer<DescriptionItem>,
            ListQueryDto> requestDoneListener) {
        this.requestDoneListener = requestDoneListener;
    }

    /**
     * Releases sync waiters only when local data now counts as in sync; otherwise they keep
     * waiting for a later sync end. Raising the counter also lets a task that has checked but not
     * yet waited skip its wait.
     */
    @Override
    public void onSyncSucceed(long remoteChangeToken, long localChangeToken, boolean isEmptySync) {
        log.verboseFormat("CachedDescriptionTask", "onSyncSucceed.called");
        if (vaultSyncManager.isLocalDataInSync()) {
            synchronized (CachedDescriptionTask.this) {
                syncEndCount++;
                notifyAll();
            }
        } else {
            log.verboseFormat("CachedDescriptionTask", "onSyncSucceed, local data still out of sync");
        }
    }

    /**
     * A failed sync also releases every waiter, and those tasks then list from local data that may
     * still be out of sync.
     */
    @Override
    public void onSyncFailed() {
        log.verboseFormat("CachedDescriptionTask", "sync failed!, notifyAnyway");
        synchronized (CachedDescriptionTask.this) {
            syncEndCount++;
            notifyAll();
        }
    }
}
