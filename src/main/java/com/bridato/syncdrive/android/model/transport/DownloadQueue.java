/*
 * Keeps one queue of file downloads and runs them one at a time in the background. Tasks enter
 * through putDownloadTaskInQueue. The first task of a fresh queue resets the counters, takes a
 * wake lock and starts a foreground service. startDownload then takes the head of the queue and
 * can run a file existence query and a local cache check before startProperDownload hands the file
 * to a DownloadFileTask. Progress, results and errors come back through DownloadQueueCallback,
 * which forwards them to the task's own callback and calls finishCurrentItem to pop the head and
 * start the next. Roaming, battery and network pauses combine as reason bits, which override bits
 * can lift.
 */
package com.bridato.syncdrive.android.model.transport;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Declared a singleton for injection, so DownloadQueueService and every caller share this instance
 * and its counters; it also listens to the local cache validators it creates during duplicate
 * checks.
 */
@Singleton
public class DownloadQueue extends PauseableTransport implements Constants,
        LocalCacheValidator.LocalCacheValidatorListener {
    private final Context context;
    private final ThumbnailCacheManager thumbnailCacheManager;
    private final Log logger;
    private final LocalCacheValidatorFactory cacheValidatorFactory;
    private final Converter converter;
    private final Provider<DownloadFileTask> fileTaskProvider;
    private final SyncUtils syncUtils;
    private final WifiStatusProvider wifiStatusProvider;
    private final Appenrich appenrich;
    private final AnalyticsRestore analyticsRestore;
    private final FileExistenceTaskFactory existenceTaskFactory;

    /**
     * One callback reused for every file download; it routes each event to the callback of
     * whichever task is at the head of the queue, and cancelAll and cancelTask cancel it.
     */
    private final DownloadQueueCallback downloadCallback;
    /**
     * Receives the answer of the existence query started in startDownload and decides whether the
     * head task is a duplicate, needs a local cache check, or can be downloaded.
     */
    private final GuiCallback<ContentQueryResponse> existenceCallback;
    /**
     * Accumulates timings and sizes for the current run; started when a new queue begins and
     * stopped in onDownloadFinished.
     */
    private SessionTransferData sessionData;

    /**
     * Files info data
     */
    private RemoteFileManager.Status downloadStatus;

    /**
     * Various statistics and totals
     */
    private int queuedFileCount;
    /**
     * Sum of sizes of tasks taken off the queue in this run, including removed pending tasks;
     * lowered when a duplicate-flagged task is queued and set to totalQueuedBytes by cancelAll.
     */
    private long finishedBytes;
    /**
     * Sum of sizes of the non-duplicate tasks queued since the queue last started empty; reset
     * only when a new run starts.
     */
    private long totalQueuedBytes;
    /**
     * Held only while a local cache check for the head task is running; cleared again in
     * onValidated and onInvalid.
     */
    private LocalCacheValidator cacheValidator;
    /**
     * Existence query for the head task; set to null by startProperDownload and finishCurrentItem,
     * which lets requestResume tell whether a check is still pending.
     */
    private FileExistenceTask existenceTask;
    /**
     * Fallback scan listener used when the finished task has no description item; it only logs the
     * outcome.
     */
    private MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {

        @Override
        public void onScanCompleted(String path, Uri uri) {
            logger.debug("DownloadQueue", "onScanCompleted, path: %s, uri: %s", path, uri);
        }
    };

    /**
     * @param context Context used to access other components
     */
    @Inject
    public DownloadQueue(Context context, FileDownloadController fileDownloadController,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider, Log log,
            LocalCacheValidatorFactory cacheValidatorFactory, Converter converter,
            Provider<DownloadFileTask> fileTaskProvider, SyncUtils syncUtils,
            ConnectivityState connectivityState, TelephonyState telephonyState,
            BatteryState batteryState, WifiStatusProvider wifiStatusProvider,
            PowerManager powerManager, Appenrich appenrich,
            AnalyticsRestore analyticsRestore, FileExistenceTaskFactory fileExistenceTaskFactory) {
        super(log, connectivityState, telephonyState, batteryState);
        this.context = context;
        // The thumbnail manager is taken from its provider once here and reused for every
        // download.
        thumbnailCacheManager = thumbnailCacheManagerProvider.get();
        logger = log;
        this.cacheValidatorFactory = cacheValidatorFactory;
        this.converter = converter;
        this.fileTaskProvider = fileTaskProvider;
        this.syncUtils = syncUtils;
        this.wifiStatusProvider = wifiStatusProvider;
        this.appenrich = appenrich;
        this.analyticsRestore = analyticsRestore;
        this.existenceTaskFactory = fileExistenceTaskFactory;
        sessionData = new SessionTransferData();

        downloadCallback = new DownloadQueueCallback(logger);
        existenceCallback = new AbstractGuiCallback<ContentQueryResponse>() {
            @Override
            public final void onResult(ContentQueryResponse item) {
                logger.debug("util.DownloadQueue.mExistenceCallback", "onSuccess()");

                // Elapsed time is recorded before the cancellation check, so even a cancelled
                // query counts toward the session's existence-check time.
                if (existenceTask != null) {
                    sessionData.addExistingCallTime(existenceTask.getElapsedTime());
                }

                // After cancelAll or cancelTask cancelled this callback, a late answer is dropped
                // without touching the queue.
                if (DownloadQueue.this.existenceCallback.isCancelled()) {
                    return;
                }

                if (null != item) {
                    // A location other than NONE means the file was found, so the head task is
                    // reported as a duplicate with the found name.
                    if (ContentQueryResponse.Location.NONE != item.getLocation()) {
                        setDuplicate(item.getName());
                    }
                    else if (null != item.getDescription()) {
                        // No location but a description: the local cache validator decides and
                        // answers through onValidated, which marks a duplicate, or onInvalid,
                        // which starts the download.
                        cacheValidator = cacheValidatorFactory.create(DownloadQueue.this, -1);
                        cacheValidator.setLocalPathOnly(true);
                        cacheValidator.validate(item.getDescription());
                    }
                    else {
                        logger.warn("util.DownloadQueue.mExistenceCallback", "not Description item set, start download");
                        setNotDuplicate();
                        startProperDownload();
                    }
                }
                else {
                    logger.debug("util.DownloadQueue.mExistenceCallback", "not duplicate, start download");
                    setNotDuplicate();
                    startProperDownload();
                }
            }

            @Override
            public final boolean onError(Exception e) {
                logger.error("util.DownloadQueue.mExistenceCallback", "onError()");
                if (existenceTask != null) {
                    sessionData.addExistingCallTime(existenceTask.getElapsedTime());
                }
                // A failed query is handled like a found file, so nothing is downloaded and, in a
                // multi-file queue, the next item starts.
                setDuplicate(null);
                return true;
            }
        };

        // A partial wake lock keeps the CPU running while downloads continue with the screen off;
        // it is taken in putDownloadTaskInQueue and requestResume and released in requestPause and
        // onDownloadFinished.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CDLOADQ");

        logger.debug("DownloadQueue", "wakeLock created");
    }

    public final long getQueuedFileCount() {
        return queuedFileCount;
    }

    /**
     * Bytes of finished tasks plus the progress of the current file; for example, two finished
     * 100-byte files and 40 bytes into the third give 240.
     */
    public final synchronized long getTransferredBytes() {
        return finishedBytes + currentBytesTransferred;
    }

    public final long getTotalQueuedBytes() {
        return totalQueuedBytes;
    }

    /**
     * Changes how setDuplicate and onDownloadFinished behave; duplicate-flagged tasks do not raise
     * queuedFileCount, so they never make a queue count as multi-file.
     */
    public final boolean isSingleFile() {
        return 1 == queuedFileCount;
    }

    public final boolean isQueueEmpty() {
        return taskQueue.isEmpty();
    }

    public final int getQueueSize() {
        return taskQueue.size();
    }

    /**
     * The queue is active from startDownload until onDownloadFinished; progress, results and
     * errors that arrive while inactive are ignored.
     */
    public final synchronized boolean isActive() {
        return active.get();
    }

    /**
     * Called when the target file already exists.
     *
     * @param description value passed on to the current task's callback
     */
    private void setDuplicate(String description) {
        if (isActive()) {
            logger.debug("DownloadQueue", "setDuplicate()");
            DownloadQueue.DownloadQueuedTask task = taskQueue.peek();
            if (null != task) {
                // The head task's callback receives the found name, or null when the duplicate
                // came from the cache check or a failed query.
                task.callback.onMessage(description);
            }
            // With one queued file the item is left at the head and not finished here; otherwise
            // finishCurrentItem drops it and starts the next one.
            if (!isSingleFile()) {
                finishCurrentItem();
            }
        }
        else {
            logger.warn("DownloadQueue", "setDuplicate(): inactive");
        }
    }

    /**
     * Called when target file was NOT found on device Item will be downloaded
     */
    private void setNotDuplicate() {
        if (isActive()) {
            logger.debug("DownloadQueue", "setNotDuplicate()");
            DownloadQueue.DownloadQueuedTask task = taskQueue.peek();
            if (null != task) {
                // Each call of setNotDuplicate in this class is followed by startProperDownload,
                // so the head task's callback is reset just before the real transfer begins.
                task.callback.onReset();
            }
        }
        else {
            logger.warn("DownloadQueue", "setNotDuplicate(): inactive");
        }
    }

    /**
     * Starts the transfer of the head task with a new DownloadFileTask. It is reached directly
     * from startDownload, after the existence check or cache check, or from requestResume once the
     * check has finished.
     */
    public final void startProperDownload() {

        DownloadQueue.DownloadQueuedTask task = taskQueue.peek();

        if (task != null) {
            final boolean forceReDownload = false;
            logger.debug("DownloadQueue", "startProperDownload(%b)", forceReDownload);
            existenceTask = null;
            currentFileTask = fileTaskProvider.get();
            currentFileSize = task.queryDto.getSize();
            // The file size is passed as the task's max attempts value, which finishCurrentItem
            // later adds to the session's uploaded size.
            currentFileTask.setMaxAttempts(currentFileSize);

            task.queryDto.setForceReDownload(forceReDownload);

            // A new status object is made only when no bytes of the current file have been
            // counted, so a restart after partial progress keeps the previous status.
            if (0 == currentBytesTransferred) {
                downloadStatus = new LocalFileManagerImpl.DownloadStatus();
            }
            // If any pause reason is set, the new task is paused before download is called and
            // waits until requestResume resumes it.
            if(pauseReason != 0){
                currentFileTask.pause();
            }

            currentFileTask.download(task.queryDto,
                    downloadCallback, downloadStatus);

        } else {
            logger.error("DownloadQueue", "startProperDownload(): empty queue");
        }

    }

    /**
     * Marks the queue active and runs the duplicate check for the head task, or goes straight to
     * the download when checkDuplicates is false.
     */
    private void startDownload() {

        DownloadQueue.DownloadQueuedTask task = taskQueue.peek();

        if (task != null) {
            logger.debug("DownloadQueue", "> startDownload()");
            active.set(true);

            if (checkDuplicates) {
                logger.debug("DownloadQueue", "> check duplicate");
                FileDetailQueryParameters details=
                    new FileDetailQueryParameters();
                List<Path> paths = new ArrayList<Path>();
                // The query covers a single path made of a fixed prefix followed by the
                // URL-encoded file name.
                Path path = new Path("path=%2F"
                        + converter.encodeUrlSimple(task.queryDto.getFileName()));
                paths.add(path);
                details.setListOfBranches(paths);
                existenceTask = existenceTaskFactory.create(
                        details,task.descriptionItem,
                        existenceCallback, true);
                existenceTask.setPath(task.queryDto.getTypeOfItem());
                // The answer arrives asynchronously in existenceCallback; nothing more happens for
                // this item until it does.
                existenceTask.execute();
                logger.debug("DownloadQueue", "< check duplicate");
            }
            else {
                setNotDuplicate();
                startProperDownload();
            }

            logger.debug("DownloadQueue", "< startDownload()");
        }
        else {
            logger.error("DownloadQueue", "startDownload(): empty queue");
        }

    }

    /**
     * Called after finishing the current queue item.
     * <ul>
     * <li>Releases fileTask and fileExistenceTask</li>
     * <li>Finishes current transmission</li>
     * <li>Removes it from top of queue</li>
     * <li>Starts next task if queue is not empty, otherwise sets {@link #active}=<code>false</code></li>
     * </ul>
     */
    public final synchronized void finishCurrentItem() {

        AbstractDownloadCallback<Path> callback = null;

        logger.debug("DownloadQueue", "> finishCurrentItem() queue size: %d", taskQueue.size());

        // Timing and size of the finished file go into the session only while a file task exists,
        // so an item dropped during its duplicate check adds nothing.
        if (!taskQueue.isEmpty() && currentFileTask != null) {
            sessionData.addRealTransferTime(currentFileTask.getDownloadTimeSeconds());
            sessionData.addIdleTime(currentFileTask.getPausedSeconds());
            sessionData.addRealUploadedSize(currentFileTask.getMaxAttempts());
        }

        // Both tasks are cleared before the next item starts, so requestPause and requestResume
        // cannot act on a stale task.
        existenceTask = null;
        currentFileTask = null;

        if( ! taskQueue.isEmpty()) {
            // The head is polled only here; its size counts as finished even when it was skipped,
            // cancelled or failed, so progress still reaches totalQueuedBytes.
            DownloadQueue.DownloadQueuedTask task = taskQueue.poll();
            callback = task.callback;
            finishedBytes += task.queryDto.getSize();
            ++finishedFileCount;
            currentBytesTransferred = 0;

        }

        // Either the next head is started, or the whole run ends with the callback of the task
        // just removed.
        if(!taskQueue.isEmpty()){
            startDownload();
        }else {
            logger.debug("DownloadQueue", "\tdownload finished");
            onDownloadFinished(callback);

            // Multi-file runs are tracked as an analytics event; queuedFileCount still holds the
            // count of the run that just ended.
            if (1 < queuedFileCount) {
                appenrich.trackEvent("MULTI_FILE_DOWNLOAD");
            }
        }

        logger.debug("DownloadQueue", "< finishCurrentItem() queueSize=%d", taskQueue.size());

    }

    /**
     * Ends the run: clears the active flag and override bits, stops the foreground service,
     * reports totals, stops session timing, stops listening to state changes and releases the wake
     * lock.
     */
    private void onDownloadFinished(AbstractDownloadCallback<Path> guiCallback) {
        logger.debug("DownloadQueue", "onDownloadFinished()");

        active.set(false);
        overrideFlags = 0;

        // From finishCurrentItem the file task is already null, so stats are added here only when
        // cancelAll ends the run with a task still running.
        if (currentFileTask != null) {
            sessionData.addRealTransferTime(currentFileTask.getDownloadTimeSeconds());
            sessionData.addIdleTime(currentFileTask.getPausedSeconds());
            sessionData.addRealUploadedSize(currentFileTask.getMaxAttempts());
        }

        stopDownloadService();

        if (null != guiCallback) {
            // A single file reports the total last seen in onStatus; a multi-file run reports the
            // queued total, e.g. files of 10, 20 and 30 bytes report 60.
            if (1 == queuedFileCount) {
                guiCallback.onFinished(false, currentTotalBytes,
                    queuedFileCount);
            }
            else {
                guiCallback.onFinished(false, totalQueuedBytes,
                    queuedFileCount);
            }
        }

        sessionData.stop();

        forgetServices();
        releaseWakeLock();
    }

    /**
     * Adds a task and, when the queue was empty, begins a new run; a task that lands alone in the
     * queue is started at once.
     */
    public final synchronized void putDownloadTaskInQueue(
            DownloadQueue.DownloadQueuedTask task, boolean disableTransferNotifications) {

        logger.debug("DownloadQueue", "> putDownloadTaskInQueue(%b) queueSize=%d",
               disableTransferNotifications, taskQueue.size());

        // Tasks of a batch at or below the last cancelled batch are dropped; after cancelAll sets
        // cancelledBatchId to 3, batch 3 is refused and batch 4 accepted.
        if (null != task && task.getBatchId() <= cancelledBatchId) {
            logger.debug("DownloadQueue", "putDownloadTaskInQueue: Rejecting " +
                    "task (task.batchId:%d; mCancelledBatchId:%d)", task.getBatchId(), cancelledBatchId);
            return;
        }

        if ((null != task) &&
            taskQueue.isEmpty() &&
            !task.isDuplicate()) {
            //start transfer service only for first task and only if it is not supposed to be 'duplicated'
            logger.debug("DownloadQueue", "startNewQueue(%b)", disableTransferNotifications);
            // Counters and flags are reset only here, so totals cover every task added until the
            // queue drains.
            descriptionItems.clear();
            queuedFileCount = 0;
            finishedFileCount = 0;
            totalQueuedBytes = 0;
            finishedBytes = 0;
            checkDuplicates = true;
            overrideFlags = 0;

            sessionData.start();
            acquireWakeLock();

            logger.debug("DownloadQueue", "startForegroundService #dlwlfs");
            context.startService(new Intent(context, DownloadQueueService.class));

            if (!disableTransferNotifications) {
                setAllowedNetworks(-1, 0);
            }
            else {
                setAllowedNetworks(2, 0);
            }

            listenServices();

        }

        // Equality compares only queryDto, so a second request for the same item is refused even
        // with another callback or batch.
        if (taskQueue.contains(task)) {
            logger.error("DownloadQueue", "File already in pending queue, " +
                                    "won't be added !!!");
            return;
        }

        try {
            // The LinkedBlockingQueue is created without a capacity, so put never waits for space.
            taskQueue.put(task);
        }
        catch (InterruptedException e) {
            logger.error("DownloadQueue", e.toString());
        }

        if (null != task) {
            // A duplicate-flagged task adds nothing to the totals but lowers the finished count
            // and bytes; e.g. finishedBytes 300 minus a 100-byte duplicate gives 200, and its
            // later finish brings it back to 300.
            if (!task.isDuplicate()) {
                ++queuedFileCount;
                totalQueuedBytes += task.queryDto.getSize();
            } else {
                --finishedFileCount;
                finishedBytes -= task.queryDto.getSize();
            }
        }

        // Size 1 means nothing was running, since the head stays in the queue until it finishes;
        // otherwise finishCurrentItem reaches this task in turn.
        if (1 == taskQueue.size()) {
            startDownload();
        }
        logger.debug("DownloadQueue", "< putDownloadTaskInQueue() queueSize=%d", taskQueue.size());


    }

    /**
     * Cancels current task and empties queue.
     * <p/>
     * Note: manipulates taskQueue directly, so taskQueue.poll is not called.
     */
    public final synchronized void cancelAll() {

        logger.debug("DownloadQueue", "cancelAll()");

        // Recording the current batch number makes putDownloadTaskInQueue refuse any later task of
        // this or an earlier batch.
        cancelledBatchId = batchCounter.get();

        // The foreground service is stopped even when the queue is already empty.
        stopDownloadService();

        if (!taskQueue.isEmpty()) {

            DownloadQueue.DownloadQueuedTask task = taskQueue.peek();
            // The head's callback is kept before the queue is cleared, because onDownloadFinished
            // reports to it.
            AbstractDownloadCallback<Path> guiCallback = task.callback;

            // Cancelling both callbacks makes late answers from the existence query and the
            // download be ignored; the download callback's cancel also cancels the head task's
            // callback.
            if (null != existenceCallback) {
                existenceCallback.cancel();
            }

            if (null != downloadCallback) {
                downloadCallback.cancel();
            }

            logger.debug("DownloadQueue", "\tbefore remove queueSize=%d", taskQueue.size());

            taskQueue.clear();

            currentBytesTransferred = 0;
            // Counters are set as if every queued byte had finished, so progress readers see the
            // run as complete.
            finishedBytes = totalQueuedBytes;
            finishedFileCount = queuedFileCount - 1;

            logger.debug("DownloadQueue", "\tafter remove queueSize=%d", taskQueue.size());

            onDownloadFinished(guiCallback);
        }

    }

    /**
     * Cancel single file task
     *
     * @param itemPath : path of task to cancel
     */
    public final synchronized void cancelTask(String itemPath) {
        logger.debug("DownloadQueue", "> cancelTask() queueSize=%d", taskQueue.size());

        {
            DownloadQueue.DownloadQueuedTask task = taskQueue.peek();

            if (null != task) {
                // When the path matches the head, both callbacks are cancelled and the item is
                // finished like a completed one, which starts the next task.
                if (itemPath.equals(task.queryDto.getPath().getPath())) {
                    logger.debug("DownloadQueue", "currently processing!");
        
                    existenceCallback.cancel();
                    downloadCallback.cancel();
                    finishCurrentItem();
                }
                else {
                    logger.debug("DownloadQueue", "NOT currently processing!");

                    // A probe task holding only the path is built, relying on ItemQueryDto
                    // equality to match a pending task with that path.
                    ItemQueryDto dto = new ItemQueryDto();
                    dto.setPath(new Path(itemPath));
                    DownloadQueuedTask testTask = new DownloadQueuedTask(-1, dto,null, task.descriptionItem);
    
                    if (taskQueue.contains(testTask)) {
                        logger.debug("DownloadQueue", "task found, remove it");
                        Iterator<DownloadQueue.DownloadQueuedTask> itr = taskQueue.iterator();
                        boolean found = false;
    
                        // The loop only finds the first matching task to add its size to
                        // finishedBytes; remove below does the actual removal.
                        while ((!found) && itr.hasNext()) {
                            DownloadQueue.DownloadQueuedTask t = itr.next();
                            if (t.equals(testTask)) {
                                found = true;
                                finishedBytes += t.queryDto.getSize();
                            }
                        }
                        taskQueue.remove(testTask);
                        // The removed task counts as finished, keeping finishedFileCount in step
                        // with finishedBytes.
                        ++finishedFileCount;
                        currentBytesTransferred = 0;
                    }
    
                }

            }
        }

        logger.debug("DownloadQueue", "< cancelTask() queueSize=%d", taskQueue.size());


    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.visitor.LocalCacheValidator.LocalCacheValidatorListener#onValidated(int, com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem, java.lang.Object)
     */
    @Override
    public final void onValidated(int index, DescriptionItem item, Object tag) {
        // The cache check found a valid local copy, so the head task is handled as a duplicate.
        setDuplicate(null);
        cacheValidator = null;
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.visitor.LocalCacheValidator.LocalCacheValidatorListener#onInvalid(int, com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem, java.lang.Object)
     */
    @Override
    public final void onInvalid(int index, DescriptionItem item, Object tag) {
        logger.debug("DownloadQueue", "not duplicate, start download");
        setNotDuplicate();
        startProperDownload();
        cacheValidator = null;
    }

    private void acquireWakeLock() {
        syncUtils.acquireWakeLock(wakeLock, "DownloadQueue");
    }

    private void releaseWakeLock() {
        syncUtils.releaseWakeLock(wakeLock, "DownloadQueue");
    }

    private void stopDownloadService() {
        logger.debug("DownloadQueue", "stopForegroundService #dlwlfs");
        context.stopService(new Intent(context, DownloadQueueService.class));
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#cancelTransfers()
     */
    @Override
    public final void cancelAll2() {
        cancelAll();
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#onRoamingStart()
     */
    @Override
    public final synchronized void onRoaming() {
        logger.debug("DownloadQueue", "onRoamingStart[0x%h]", this);
        // Roaming pauses with reason 0x80 unless Wi-Fi is connected or the 0x80 override is set;
        // in those cases reason 0x80 is cleared instead.
        if (!wifiStatusProvider.isWifiConnected() && (overrideFlags & 0x80) == 0) {
            requestPause(0x80);
        }
        else {
            requestResume(0x80);
        }
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#onRoamingStop()
     */
    @Override
    public final synchronized void onNotRoaming() {
        logger.debug("DownloadQueue", "onRoamingStop[0x%h]", this);
        // Leaving roaming also drops the 0x80 override, so the next roaming start pauses again.
        overrideFlags &= ~0x80;
        requestResume(0x80);
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#onBatteryLow()
     */
    @Override
    public final synchronized void onBatteryLow() {
        logger.debug("DownloadQueue", "onBatteryLow[0x%h]", this);
        // Low battery pauses with reason 0x100 unless its override bit is set, in which case that
        // reason is cleared.
        if ((overrideFlags & 0x100) == 0) {
            requestPause(0x100);
        }
        else {
            requestResume(0x100);
        }
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#onBatteryOk()
     */
    @Override
    public final synchronized void onBatteryOk() {
        logger.debug("DownloadQueue", "onBatteryOk[0x%h]", this);
        // Clearing the 0x100 override means the next low-battery event pauses again.
        overrideFlags &=
            ~0x100;
        requestResume(0x100);
    }

    public final void refresh() {
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#requiresNetwork()
     */
    @Override
    public final boolean requiresNetwork() {
        // Network is needed only while a run is active.
        return isActive();
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#pause(int)
     */
    @Override
    public final boolean requestPause(int reason) {
        // The return value is true only when this call moves the queue from unpaused to paused.
        // For example, if pauseReason is 0 and requestPause(0x100) is called, it returns true. If 0x80 is
        // already set, it returns false.
        boolean wasActive;
        wasActive =
            (pauseReason == 0);
        logger.debug("DownloadQueue", "pause()");
        logger.debug("DownloadQueue", "doPause(0x%x), mPauseReason = 0x%x -> 0x%x", reason, pauseReason, pauseReason | reason);
        // The running file task is paused only when the parent reports that the request took
        // effect, and only if it is not already paused.
        if (super.requestPause(reason)) {
            if (null != currentFileTask) {
                if (!currentFileTask.isPaused()) {
                    currentFileTask.pause();
                }
            }

        }
        // The wake lock is released on every pause request, whatever the parent returned.
        releaseWakeLock();
        return wasActive && !(pauseReason == 0);
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.transport.PauseableTransport#resume(int)
     */
    @Override
    public final boolean requestResume(int reason) {
        boolean active;
        // This local shadows the active field; it starts as whether any pause reason was set
        // before this call, while isActive below still reads the field.
        active = !(pauseReason == 0);
        logger.debug("DownloadQueue", "resume()");
        logger.debug("DownloadQueue", "doResume(0x%x), mPauseReason = 0x%x -> 0x%x", reason, pauseReason,
                pauseReason & ~reason);

        // The branches below run only when the parent reports a change.
        if (!super.requestResume(reason)) {
            // nothing changed for us
        }
        else if (null != currentFileTask) {
            if (!currentFileTask.isPaused()) {
                logger.error("DownloadQueue", "mFileTask.isPaused(): false");
            }
            // This also resumes a task that startProperDownload created already paused.
            currentFileTask.resume();
        }
        else if ((checkDuplicates) && (null != existenceTask)) {
            // A finished query leads straight to startProperDownload; an unfinished one is left to
            // answer through existenceCallback.
            if (AsyncTask.Status.FINISHED == existenceTask.getStatus()) {
                startProperDownload();
            } else {
                logger.debug("DownloadQueue", "waiting for mFileExistenceTask to finish");
            }
        }
        else {
            // Otherwise the head starts from the beginning, including its duplicate check; on an
            // empty queue startDownload only logs.
            startDownload();
        }

        // True only when this call cleared the last reason; with 0x180 set, resuming 0x80 leaves
        // 0x100 and returns false.
        active = active && (pauseReason == 0);

        // The wake lock is taken again only on that transition and only while a run is active.
        if (active) {
            if (isActive()) {
                acquireWakeLock();
            }
        }
        return active;
    }

    /**
     * Sets callback, optional
     *
     * @param currentCallback PauseableTransport.Callback
     */
    public final void setCallback(Callback currentCallback) {
        callback = currentCallback;
    }

    /**
     * Adds the given override flags and re-applies the matching roaming, battery and network states.
     *
     * @param reason override flags to add
     */
    public final synchronized void verifyNetworkPermission(
            int reason) {
        // Adding override bits and replaying the handlers makes each overridden handler take its
        // resume branch; e.g. reason 0x80 makes onRoaming resume reason 0x80 even without Wi-Fi.
        overrideFlags |= reason;
        if ((overrideFlags & 0x80) != 0) {
            onRoaming();
        } 
        if ((overrideFlags & 0x100) != 0) {
            onBatteryLow();
        }
        if ((overrideFlags & 0x800) != 0) {
            requestResume(0x800);
        }
    }

    /**
     * Refreshes the estimate in sessionData from the current counters and the running task's
     * download time, then returns that same object.
     */
    public final SessionTransferData getSessionTransferData() {
        long downloadTimeSeconds = 0;

        if (null != currentFileTask) {
            downloadTimeSeconds = currentFileTask.getDownloadTimeSeconds();
        }

        // Done files are taken as queuedFileCount minus the queue size; e.g. 5 queued with 2 still
        // in the queue gives 3.
        sessionData.updateEstimate(logger, queuedFileCount - taskQueue.size(), queuedFileCount, currentBytesTransferred, finishedBytes, totalQueuedBytes,
                downloadTimeSeconds);

        return sessionData;

    }

    /**
     * Batch numbers start at 1 because the counter starts at 0 and is incremented before it is
     * returned.
     */
    public final long nextBatchId() { return batchCounter.incrementAndGet(); }

    /**
     * Reads the volatile cancelledBatchId without locking; true means tasks of this batch are
     * still accepted by putDownloadTaskInQueue.
     */
    public final boolean isAfterCancelled(long batchId) { return batchId > cancelledBatchId; }

    /**
     * One queued download: the query, the caller's callback, an optional description item used for
     * thumbnails and duplicate checks, a batch number for cancellation and a duplicate flag.
     */
    public static class DownloadQueuedTask {

        public final ItemQueryDto queryDto;
        public final AbstractDownloadCallback<Path> callback;
        private final DescriptionItem descriptionItem;
        /**
         * Read by putDownloadTaskInQueue, where it decides whether the task adds to or subtracts
         * from the totals and whether it may begin a new run.
         */
        private boolean duplicate;
        private final long batchId;

        public DownloadQueuedTask(long batchId, ItemQueryDto queryDto, AbstractDownloadCallback<Path> callback,
                                  DescriptionItem descriptionItem) {

            this.batchId = batchId;
            this.queryDto = queryDto;
            this.callback = callback;
            this.descriptionItem = descriptionItem;
        }

        public final DescriptionItem getDescriptionItem() {
            return descriptionItem;
        }

        public final boolean isDuplicate() {
            return duplicate;
        }

        public final void setDuplicate(boolean duplicate) {
            this.duplicate = duplicate;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof DownloadQueue.DownloadQueuedTask) {
                DownloadQueue.DownloadQueuedTask other = (DownloadQueue.DownloadQueuedTask)o;
                result = queryDto.equals(other.queryDto);
            }

            return result;        }

        public final long getBatchId() { return batchId; }
    }

    /**
     * Callback for the current file download; forwards results, progress and errors
     * to the callback of the queued task.
     */
    private class DownloadQueueCallback extends AbstractDownloadCallback<Path> {

        public DownloadQueueCallback(Log log) {
            super(log);
        }

        @Override
        public final void onStatus(RemoteFileManager.Status aStatus) {

            // A negative total is handled as an I/O error, a zero total is ignored, and only a
            // positive total updates progress.
            if (0 > aStatus.getTotalBytes()) {
                onError(new ModelException("err_io"));
            } else if (0 != aStatus.getTotalBytes()) {

                if (isActive()) {
                    currentBytesTransferred = aStatus.getBytesTransferred();
                    currentTotalBytes = aStatus.getTotalBytes();
                    DownloadQueue.DownloadQueuedTask task = taskQueue.peek();

                    // The head task gets file-level progress and run-level totals; 40 of 100 bytes
                    // of this file plus 200 finished bytes report 240 of totalQueuedBytes.
                    task.callback.onProgressChange(aStatus.getBytesTransferred(), aStatus.getTotalBytes(),
                            getTransferredBytes(), totalQueuedBytes, finishedFileCount, queuedFileCount);
                } else {
                    log.warn("util.DownloadQueue.mCallback", "onProgressChange(): inactive");
                }
            }
        }

        @Override
        public final void onChunk(TransportCallback.ChunkRef chunkRef) {
            log.warn("util.DownloadQueue.mCallback", "onChunkStep(): stub");
        }

        @Override
        public final void onHttpRequestAbort() {
            log.warn("util.DownloadQueue.mCallback", "onHttpRequestAbort(): stub");
        }

        @Override
        public final boolean onError(Exception exception) {
            boolean inactive = false;

            log.debug("util.DownloadQueue.mCallback", "onError(%s)", exception);

            if (isActive()) {
                DownloadQueue.DownloadQueuedTask task = taskQueue.peek();
                // Running out of space ends the whole run: cancelAll clears the queue first, and
                // the head task peeked above still receives the error; other errors only finish
                // the current item.
                boolean disablePreviousCallbacks = (exception instanceof ModelException)&&("err_no_space_on_device".equals(((ModelException)exception).getCode()));

                if (disablePreviousCallbacks) {
                    cancelAll();
                }
                if (null != task) {
                    task.callback.onError(exception);
                }
                if( ! disablePreviousCallbacks) {
                    finishCurrentItem();
                }
            } else {
                inactive = true;
                log.warn("util.DownloadQueue.mCallback", "onError(): inactive");
            }

            // Returns true only when the error arrived while the queue was inactive.
            return inactive;
        }

        @Override
        public final void onResult(Path path) {
            // Current-file counters are reset before the active check, so even a late result
            // leaves them at zero.
            currentBytesTransferred = 0;
            currentFileSize = 0;

            if (isActive()) {
                log.debug("util.DownloadQueue.mCallback", "onSuccess()");
                DescriptionItem descriptionItem = null;
                DownloadQueue.DownloadQueuedTask task = taskQueue.peek();

                if (null != task) {
                    descriptionItem = task.getDescriptionItem();
                    if (null != descriptionItem) {
                        // With a description item, the downloaded path is handed to the thumbnail
                        // cache in SAVE mode before the caller's callback gets the result.
                        ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(
                            descriptionItem.getItemUid(),
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(descriptionItem),
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE, path.toString(),
                            null);
                        thumbnailCacheManager.preload(request);
                    }
                    task.callback.onResult(path);
                }

                logger.debug("DownloadQueue", "scanFile, path: %s", path);
                MediaScannerConnection.OnScanCompletedListener completedListener;
                if(null == descriptionItem) {
                    completedListener = scanListener;
                } else {
                    // A description item gets a ScanResultHandler that updates thumbnail state
                    // after the media scan; otherwise the logging listener is used.
                    completedListener = new ScanResultHandler(thumbnailCacheManager, descriptionItem);
                }
                // The file is passed to the media scanner with a null MIME type, so the scanner
                // works it out itself.
                MediaScannerConnection.scanFile(context, new String[] {
                    path.getPath()
                }, new String[] {
                    null
                }, completedListener);

                // The head is popped only after the result was delivered and the scan requested.
                finishCurrentItem();

            } else {
                log.warn("util.DownloadQueue.mCallback", "onSuccess(): inactive");
            }
        }

        @Override
        public final void cancel() {
            log.debug("util.DownloadQueue.mCallback", "cancel()");
            super.cancel();
            // After marking itself cancelled, it passes the cancellation to the head task's
            // callback and reports the queued count and remaining queue size to restore analytics.
            DownloadQueuedTask task = taskQueue.peek();
            if (null != task) {
                task.callback.cancel();
            }
            analyticsRestore.cancelRestoreWithCounts((int) getQueuedFileCount(), getQueueSize());
        }
    }

    /**
     * Started when a new run begins and stopped when the run ends or is cancelled; it holds the
     * foreground notification while downloads go on.
     */
    public static class DownloadQueueService extends InjectedService {

        @Inject Log mLog;
        @Inject NotificationCreator mNotificationCreator;
        @Inject NotificationUtils mNotificationUtils;
        @Inject DownloadQueue mDownloadQueue;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            mLog.debug("DownloadQueueService", "onStartCommand");
            final Notification notification = mNotificationCreator
                    .createSimpleNotification(2);
            NotificationUtils.makeVisible(notification);
            startForeground(2, notification);
            // If the queue is already paused when the service starts, the pause reason is reported
            // to the queue's callback right away.
            if (mDownloadQueue.callback != null) {
                if (mDownloadQueue.pauseReason != 0) {
                    mDownloadQueue.callback.onStateChanged(mDownloadQueue.pauseReason, false);
                }
            }
            // 2 is Service.START_NOT_STICKY, so the system does not recreate the service after
            // killing it.
            return 2;
        }

        @Override
        public void onDestroy() {
            mLog.debug("DownloadQueueService", "onDestroy");
            stopForeground(true);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null; // not connected service
        }
    }

    private final List<DescriptionItem> descriptionItems = Collections
            .synchronizedList(new ArrayList<DescriptionItem>());

    /**
     * The head is the item in progress and stays in the queue until it finishes, which is why peek
     * is used everywhere else.
     */
    private final LinkedBlockingQueue<DownloadQueue.DownloadQueuedTask> taskQueue =
            new LinkedBlockingQueue<DownloadQueue.DownloadQueuedTask>();

    private final AtomicLong batchCounter = new AtomicLong(0);

    /**
     * Whether the queue is currently processing a task.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);

    private PowerManager.WakeLock wakeLock;

    /**
     * Null while the head is in its duplicate check or between items; requestPause and
     * requestResume test it to decide what to pause or resume.
     */
    private DownloadFileTask currentFileTask;

    /**
     * Current status
     * length in bytes already downloaded
     * length of file being downloaded
     */
    private long currentBytesTransferred;
    private long currentFileSize;
    /**
     * Last total size reported by onStatus; used as the finished size of a single-file run.
     */
    private long currentTotalBytes;
    /**
     * Counts tasks taken off the queue in this run; lowered by duplicate-flagged tasks and set to
     * queuedFileCount minus one by cancelAll.
     */
    private int finishedFileCount;

    /**
     * Volatile because isAfterCancelled reads it without the lock that cancelAll holds while
     * writing it.
     */
    private volatile long cancelledBatchId;

    /**
     * After the media scanner indexes a downloaded file, builds a thumbnail tag for the item's
     * media type from the content URI and, for pictures and videos, calls cancelLoad on the
     * thumbnail cache with a matching clone request.
     */
    private static class ScanResultHandler implements
            MediaScannerConnection.OnScanCompletedListener {

        private final DescriptionItem descriptionItem;
        private final ThumbnailCacheManager thumbnailCacheManager;

        ScanResultHandler(ThumbnailCacheManager thumbnailCacheManager, DescriptionItem descriptionItem) {
            this.thumbnailCacheManager = thumbnailCacheManager;
            this.descriptionItem = descriptionItem;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            ThumbnailCacheManager.ThumbnailRequestTag tag = null;

            // Without a URI there is nothing to build a tag from, so the handler stops.
            if (null == uri) {
                return;
            }

            // Only pictures pass orientation and local file path; other types pass the scanned
            // path, and any other description type leaves the tag null so nothing happens.
            if (descriptionItem instanceof PictureDescriptionItem) {
                tag = new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.PICTURE,
                        descriptionItem.getItemUid(), uri.toString(), descriptionItem.getId(), true,
                        ((PictureDescriptionItem)descriptionItem).getOrientation(), descriptionItem.getLocalFilePath());
            }
            else if (descriptionItem instanceof MovieDescriptionItem) {
                tag = new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.VIDEO,
                        descriptionItem.getItemUid(), uri.toString(), path);
            }
            else if (descriptionItem instanceof SongDescriptionItem) {
                tag = new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.SONG,
                        descriptionItem.getItemUid(), uri.toString(), path);
            }
            else if (descriptionItem instanceof DocumentDescriptionItem) {
                tag = new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.DOC,
                        descriptionItem.getItemUid(), uri.toString(), path);
            }

            // The tag is used only when its path is set; its id falls back to the item uid, and
            // its path is replaced by the content URI before the request is built.
            if ((null != tag) && (null != tag.path)) {
                if (TextUtils.isEmpty(tag.id)) {
                    tag.id = descriptionItem.getItemUid();
                }
                tag.path = uri.toString();
                // Only picture and video tags lead to a cancelLoad call.
                if ((ThumbnailCacheManager.MediaType.PICTURE == tag.mediaType) ||
                    (ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType)) {
                    ThumbnailCacheManagerImpl.CloneLoadRequest request = new ThumbnailCacheManagerImpl.CloneLoadRequest(
                        tag.path, tag.id, tag.thumbnailUrl, null);
                    request.setTag(tag);
                    thumbnailCacheManager.cancelLoad(request);
                }

            }
        }

    };

    /**
     * Set to true at each new run; while true, startDownload queries for an existing copy before
     * each download.
     */
    private boolean checkDuplicates = true;

}
