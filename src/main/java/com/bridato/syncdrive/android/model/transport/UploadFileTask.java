/*
 * Runs one file upload on a background Task that other threads can pause, resume and cancel.
 * upload creates and starts the task under lock. The worker waits on the task's monitor while
 * remoteFileManager.isReady() is true, and resume's notify wakes it. The first pass calls
 * transferFiles and later passes call getFilesByStatus. This repeats until a result arrives, the
 * task is cancelled or maxRetries passes are used up. An error may cancel the whole UploadQueue,
 * end the task, or go to the callback, which with the pause checks decides whether the loop goes
 * on. pausedAt and pausedMillis keep paused spans out of getElapsedSeconds.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

/**
 * Implements logic, to perform an upload to remote server using background Thread, separate from UI Thread.
 */
@SuppressWarnings("deprecation")
public class UploadFileTask extends FileTask<List<FileNode>> {

    /**
     * Only stored and returned here; the upload loop neither reads nor writes it.
     */
    private long uploadedBytes;
    /**
     * Created once from the factory with this task and true passed in; the pause, resume, cancel
     * and worker paths all act through this instance.
     */
    RemoteFileManager remoteFileManager;
    final ApiConfigManager apiConfigManager;
    final UploadQueue uploadQueue;
    final SyncState syncState;

    /**
     * Handed to each Task that upload creates.
     */
    private final LooperUtils looperUtils;
    /**
     * Limits the do-while passes. With 3 and null results, retriesLeft goes 3, 2, 1, 0, so there
     * are three passes. A value of 0 or less still runs one pass, because the test comes after the
     * decrement.
     */
    final int maxRetries;
    /**
     * 0 means no pause is pending. pause sets it and resume consumes it.
     */
    private long pausedAt;

    public UploadFileTask(RemoteFileManagerImplFactory remoteFileManagerImplFactory, Log logger,
            LooperUtils looperUtils, ApiConfigManager apiConfigManager, UploadQueue uploadQueue,
            SyncState syncState, int maxRetries) {
        super(logger);
        this.looperUtils = looperUtils;
        this.apiConfigManager = apiConfigManager;
        remoteFileManager = remoteFileManagerImplFactory.createRemoteFileManager(this, true);
        this.uploadQueue = uploadQueue;
        this.syncState = syncState;
        // the retry count comes from the argument
        this.maxRetries = maxRetries;
    }

    @Override
    public final void onHttpRequestAbort() {
        log.verboseFormat("UploadFileTask", "> onHttpRequestAbort()");
        // Calls the manager's resume only when a worker task exists, and always before the
        // superclass handling.
        if (asyncTask != null) remoteFileManager.resume();
        super.onHttpRequestAbort();
        log.verboseFormat("UploadFileTask", "< onHttpRequestAbort()");
    }

    /**
     * Records when the pause began so resume can add the paused span to pausedMillis. This runs
     * under lock, as resume and cancel do.
     */
    public final void pause() {
        log.verboseFormat("UploadFileTask", "pause()");
        synchronized(lock) {
            remoteFileManager.resume();
            // A second pause before resume overwrites this, so only the span since the latest
            // pause is counted.
            pausedAt = System.currentTimeMillis();
        }
    }

    public final long getElapsedSeconds() {
        // pausedMillis only grows in resume, so a pause still in progress counts as elapsed. For
        // example, 65,000 ms since startTime with 5,000 ms paused gives 60. A zero or negative
        // result becomes 0.
        long seconds = (System.currentTimeMillis() - startTime - pausedMillis) / 1000;
        if (0L >= seconds) seconds = 0;
        return seconds;
    }

    public final long getPausedSeconds() {
        // Integer division truncates, so 1,999 ms reports as 1.
        return pausedMillis / 1000;
    }

    public final long getUploadedBytes() {
        return uploadedBytes;
    }

    public final void setUploadedBytes(long currentFileSize) {
        uploadedBytes = currentFileSize;
    }

    public final void resume() {
        log.verboseFormat("UploadFileTask", "resume()");
        synchronized(lock) {
            // The manager's cancelTransfers runs first on every resume, even when there was no
            // pause and no task.
            remoteFileManager.cancelTransfers();
            // pausedAt stays 0 until pause runs, so a resume with no prior pause adds nothing.
            if (0L < pausedAt) {
                pausedMillis += System.currentTimeMillis() - pausedAt;
                pausedAt = 0L;
            }
            if (asyncTask != null) {
                log.verboseFormat("UploadFileTask", "\tnotify...");
                // Inside the anonymous Task, the worker's synchronized(this) wait uses this same
                // object, so notifying on asyncTask wakes that wait. notify wakes one waiting
                // thread.
                synchronized(asyncTask) {
                    asyncTask.notify();
                }
                log.verboseFormat("UploadFileTask", "\t...notified");
            } else {
                // pausedMillis has already been updated above, even though no worker exists to
                // wake.
                log.warn("UploadFileTask", "mAsyncTask == null");
            }
        }
    }

    public final boolean isPaused() {
        // Checks the manager alone; the worker's private isPaused also counts a nonzero
        // UploadQueue pause reason.
        return remoteFileManager.isReady();
    }

    public final void cancel() {
        log.verboseFormat("UploadFileTask", "cancel()");
        synchronized(lock) {
            // This runs under lock before the task is cancelled. The worker observes cancel(true)
            // through its isCancelled checks and its InterruptedException handlers.
            remoteFileManager.pause();
            // Clearing asyncTask lets a later upload start a new task.
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }
        }
    }
    
    /**
     * The callback field is replaced even when a task already runs. That worker's onError calls
     * keep using the callback captured when it was created.
     */
    public final void upload(final String absolutePath, final Callback<List<FileNode>> callback,
                              final RemoteFileManager.Status status, final String tag, final String nodeName) {
        log.verboseFormat("UploadFileTask", "> upload()");
        synchronized(lock) {
            this.callback = callback;
            // While a task exists, the new path, status, tag and nodeName are dropped, and only
            // the callback field changes.
            if (asyncTask != null) {
                log.warn("UploadFileTask", "\tmUploadTask != null");
            } else {
                asyncTask = new Task(log, looperUtils) {
                    @Override
                    protected List<FileNode> doInBackground(final Void... params) {
                        return uploadInBackground();
                    }

                    private List<FileNode> uploadInBackground() {
                        mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "> doInBackground[0x%h]()", this);
                        // The query and item are built once per task and reused by every retry
                        // pass.
                        final ItemRepositoryQuery query = new ItemRepositoryQuery();
                        query.setRepository(UploadFileTask.this.apiConfigManager.getPreferredServerUrl());
                        final FileRequestItem item = new FileRequestItem();
                        item.setFilePath(absolutePath);

                        List<FileNode> result = null;
                        // Stored on the outer object so that the getFilesByStatus retries and
                        // remoteFileManager read the same status.
                        UploadFileTask.this.status = status;

                        int retriesLeft = maxRetries;
                        // Cleared before transferFiles is called, so transferFiles runs at most
                        // once per task. Even if it throws, later passes only poll
                        // getFilesByStatus.
                        boolean needsTransfer = true;
                        do {
                            // While isReady is true, the loop blocks until resume notifies it or
                            // the thread is interrupted.
                            if (UploadFileTask.this.remoteFileManager.isReady()) {
                                mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "waiting...");
                                try {
                                    synchronized(this) {
                                        wait();
                                    }
                                } catch (final InterruptedException e) {
                                    // we've been canceled
                                    mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "...interrupted");
                                    // Breaking still runs the tail below, which clears error and
                                    // returns result. That is null here, because a non-null result
                                    // would already have ended the loop.
                                    break;
                                }
                                mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "...resumed");
                            }
                            // Reset each pass, so a failure from an earlier pass is never reported
                            // again.
                            ModelException backgroundException = null;
                            try {
                                if (needsTransfer) {
                                    needsTransfer = false;
                                    result = remoteFileManager.transferFiles(query, item, UploadFileTask.this.status, tag, nodeName);
                                } else {
                                    result = UploadFileTask.this.remoteFileManager.getFilesByStatus(UploadFileTask.this.status);
                                }
                            } catch (final ModelException e) {
                                backgroundException = e;
                                mLog.debug("transport.UploadFileTask.mAsyncTask", "ModelException: %s",
                                        backgroundException.getCode());
                                // This code stops everything: it marks the sync cancelled, cancels
                                // all queued uploads and returns with no error, skipping the
                                // retries and the callback.
                                if ("err_cancel_queue".equals(e.getCode())) {
                                    mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "< doInBackground(): " +
                                            "Got ERR_CANCEL_QUEUE, Cancelling upload queue...");
                                    error = null;
                                    syncState.setCancelled(true);
                                    uploadQueue.cancelAll();
                                    return null;
                                }
                                // Don't send back callback if we have been canceled.
                                if (isCancelled()) {
                                    mLog.verboseFormat("transport.UploadFileTask.mAsyncTask",
                                            "< doInBackground(): null, mBackgroundException = null, cancelled");
                                    error = null;
                                    return null;
                                }

                                // An exact, case-insensitive message match. The new exception
                                // keeps the message and wraps the original as its cause. Its code
                                // is no longer err_io, so it skips the 10-second wait below.
                                final String sdcardUnmountedErrorEmongoosed = "Abnormal situation Code err_io/ null";
                                if (sdcardUnmountedErrorEmongoosed.equalsIgnoreCase(backgroundException.getMessage())) {
                                    mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "< doInBackground(): null, mBackgroundException = ModelException.ERR_SDCARD_UNMOUNTED");
                                    backgroundException = new ModelException("err_sdcard_unmounted",
                                            backgroundException.getMessage(), e);
                                }

                                // If already paused, the error is dropped and the pass counts as a
                                // retry. The next pass waits at the top only when isReady is true;
                                // a pause that comes only from the queue's pause reason leads to
                                // an immediate retry.
                                if (!isPaused()) {
                                    // on an IO error, wait a while to see whether the upload gets paused
                                    final long attemptsWaitSec = 10;
                                    // IO errors get up to 10 one-second polls for a pause before
                                    // being treated as failures. An interrupt ends the task with
                                    // no error.
                                    if ("err_io".equals(backgroundException.getCode())) {
                                        // Polls once a second, up to 10 times, and stops early as
                                        // soon as a pause shows up.
                                        for (int i = 0; attemptsWaitSec > i; ++i) {
                                            try {
                                                mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "Waiting for pause sec %d of %d", i + 1,
                                                        attemptsWaitSec);
                                                Thread.sleep(1000L);
                                                if (isPaused()) {
                                                    mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "Got paused at sec %d of %d",
                                                            i + 1, attemptsWaitSec);
                                                    break;
                                                }
                                            } catch (final InterruptedException e1) {
                                                e1.printStackTrace();
                                                // Restores the interrupt flag swallowed by sleep
                                                // before the task ends with no error.
                                                Thread.currentThread().interrupt();
                                                error = null;
                                                return null;
                                            }
                                        }
                                    }
                                    if (!isPaused()) {
                                        // A false return ends the task with this exception
                                        // recorded in error.
                                        if (!callback.onError(backgroundException)) {
                                            mLog.verboseFormat("transport.UploadFileTask.mAsyncTask",
                                                    "< doInBackground(): null, mBackgroundException = %s",
                                                    backgroundException);
                                            error = backgroundException;
                                            return null;
                                        }
                                        // The callback returned true, but with no pause the task
                                        // still ends, without an error. Only a pause that began
                                        // during onError lets the loop go on.
                                        if (!isPaused()) {
                                            mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "< doInBackground(): null, mBackgroundException = null");
                                            error = null;
                                            return null;
                                        }
                                    }
                                }
                            }
                            // A null result with no exception also uses up a retry, the same as a
                            // failure.
                            if (result != null || isCancelled()) {
                                break;
                            } else {
                                --retriesLeft;
                            }
                        } while(0 < retriesLeft);

                        mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "retries left: %d", retriesLeft);

                        if (result != null) {
                            // Runs only on success, so a task that ends with a null result skips
                            // the queue's post-cancel check.
                            uploadQueue.checkAfterCancelAllComplete();
                        }
                        // Also cleared when the retries run out with a null result, so that
                        // outcome looks like a plain null with no error.
                        error = null;

                        if (apiConfigManager.isInDebugMode()) {
                            mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "result: %s", result);
                        }
                        return result;
                    }

                    private boolean isPaused() {
                        // Wider than the outer isPaused, and logs on every call, including each
                        // one-second poll.
                        boolean paused = UploadFileTask.this.remoteFileManager.isReady() || UploadFileTask.this.uploadQueue.getPauseReason() != 0;
                        mLog.verboseFormat("transport.UploadFileTask.mAsyncTask", "isUploadQueueOrRemoteFileManagerPaused=%b", paused);
                        return paused;
                    }
                };
                // Started while lock is still held; the work itself runs in doInBackground.
                asyncTask.execute();
            }
        }
        log.verboseFormat("UploadFileTask", "< upload()");
    }
}
