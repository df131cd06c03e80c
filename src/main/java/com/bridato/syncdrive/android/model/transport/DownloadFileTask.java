/*
 * Downloads one item in the background through the file download controller, retrying after
 * failures while the retry rules allow it and the task is not cancelled. download builds a Task
 * that loops over downloadFile. HttpException and ModelException are sorted into a retry, a stop
 * with a recorded error code, or a silent stop on cancellation, and a partly written file is
 * deleted when the loop gives up. pause, resume and the task's cancellation touch the controller
 * under the lock shared with FileTask. Paused time is summed so that getDownloadTimeSeconds can
 * leave it out.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.File;

import org.apache.http.HttpException;

import javax.inject.Inject;

/**
 * Runs at most one background download at a time. Calling download while a task exists only logs
 * a warning.
 */
public class DownloadFileTask extends FileTask<Path> {
    final FileDownloadController fileDownloadController;
    final DownloadQueue downloadQueue;
    private final LooperUtils looperUtils;

    @Inject
    public DownloadFileTask(final FileDownloadController fileDownloadController, final Log log,
            final LooperUtils looperUtils, final DownloadQueue downloadQueue) {
        super(log);
        this.looperUtils = looperUtils;
        this.fileDownloadController = fileDownloadController;
        this.downloadQueue = downloadQueue;
        // The controller starts paused, so the first waitIfPaused pass sees it paused and calls
        // startDownloads.
        fileDownloadController.setPaused(true);
    }

    /**
     * Stays 0 until the first pause, and resume skips the addition while it is 0.
     */
    private long pausedAt;

    /**
     * Records when the pause began so resume can add the paused span to pausedMillis.
     */
    public final void pause() {
        log.verboseFormat("transport.DownloadFileTask", "pause()");
        synchronized (lock) {
            fileDownloadController.pauseAll();
            pausedAt = System.currentTimeMillis();
        }
    }

    /**
     * Adds the span since the last pause to pausedMillis; for example a pause at 10 000 ms and a
     * resume at 13 500 ms add 3 500.
     */
    public final void resume() {
        log.verboseFormat("transport.DownloadFileTask", "resume()");
        synchronized (lock) {
            if (0 < pausedAt)
                pausedMillis += System.currentTimeMillis() - pausedAt;
            fileDownloadController.resumeAll();
        }
    }

    public final boolean isPaused() {
        return fileDownloadController.isPaused();
    }

    /**
     * The callback field is set even when a task already exists and no new one starts, so the
     * forwarding methods of FileTask then report to this callback.
     */
    public final void download(final ItemQueryDto dto, final Callback<Path> callback, final RemoteFileManager.Status status) {
        log.verboseFormat("transport.DownloadFileTask", "> download()");
        this.callback = callback;
        synchronized (lock) {
            // A new Task is built only when none exists; release clears asyncTask when the task
            // ends, which lets the next call start one.
            if (null == asyncTask) {
                asyncTask = new Task(log, looperUtils) {
                    // Set by handleException or by the terminal error codes below, and used as the
                    // code of the ModelException passed to the callback.
                    private String mErrorCode = "";

                    @Override
                    protected Path doInBackground(final Void... params) {
                        return runDownload();
                    }

                    private Path runDownload() {
                        // Status is stored on the outer object, so onStatus updates during the
                        // download replace it and later passes read the new value.
                        DownloadFileTask.this.status = status;
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                "> doInBackground()");
                        boolean rs = true;
                        Path ret;
                        // downloadFile can place the file it writes in this slot; after the loop
                        // the slot is checked and an existing file is deleted.
                        File[] file = new File[1];
                        // Retries until a handler returns false or the task is cancelled. Each
                        // pass first lets waitIfPaused restart a paused controller.
                        while (rs && waitIfPaused()) {
                            try {
                                ret = fileDownloadController.downloadFile(
                                        false, DownloadFileTask.this.status, dto, callback, file);
                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                        "< doInBackground(): %s", ret);
                                return ret;
                            } catch (HttpException e) {
                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask", "HttpException");
                                // An HttpException ends the retries when handleException returns
                                // false; the error is recorded only if the task was not cancelled,
                                // so a cancelled task reports nothing.
                                if (!(rs = handleException(e)) && !isCancelled())
                                    error = new ModelException(mErrorCode, e.getMessage(), e);
                            } catch (ModelException e) {
                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask", "ModelException code: %s",
                                        e.getCode());
                                // Out of space, a missing transcoded file and a missing share skip
                                // the wait for a pause below.
                                final boolean isNoSpaceError = "err_no_space_on_device".equals(e
                                        .getCode());
                                final boolean isFileNotFoundError = "err_file_not_found_transcoded"
                                        .equals(e.getCode());
                                final boolean isFileShareNotFound = "err_share_not_found"
                                        .equals(e.getCode());
                                if (!isNoSpaceError && !isFileNotFoundError
                                        && !isFileShareNotFound
                                        && !isQueueOrControllerPaused()) {
                                    // give the queue up to 10 seconds to get paused before retrying
                                    for (int i = 0; i < 10L; i++) {
                                        try {
                                            if (isCancelled()) {
                                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                                        "Waiting for pause: Canceled, ignoring");
                                                break;
                                            } else {
                                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                                        "Waiting for pause sec %d of %d", i + 1, 10L);
                                                Thread.sleep(1000);
                                            }
                                            if (isQueueOrControllerPaused()) {
                                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                                        "Got paused at sec %d of %d", i + 1, 10L);
                                                break;
                                            }
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                                // continue with rs false ends the loop before an error is
                                // recorded, so a cancelled task reports no error.
                                if (isCancelled()) {
                                    mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                            "ModelException handling: Canceled, ignoring");
                                    rs = false;
                                    continue;
                                } else if (e.getCode().equals("err_file_not_supported_by_android")
                                        || isNoSpaceError || isFileShareNotFound) {
                                    mErrorCode = e.getCode();
                                    rs = false;
                                } else {
                                    rs = handleException(e);
                                }
                                // The code reported is the one set just above or by
                                // handleException, which takes it from the exception or uses
                                // err_sdcard_unmounted.
                                if (!rs) {
                                    mLog.warn("transport.DownloadFileTask.mAsyncTask", "mCode = %s", mErrorCode);
                                    error = new ModelException(mErrorCode, e.getMessage(), e);
                                }
                            }
                        }
                        // Reached only when the loop stops without a result, so a failed or
                        // cancelled download leaves no partial file behind.
                        if (file[0] != null && file[0].exists()) {
                            mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                    "delete the partially downloaded file");
                            file[0].delete();
                        }
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                "< doInBackground(): null, showing UI exception");
                        return null;
                    }

                    // Replaces the onPostExecute of FileTask.Task, so onChunk(null) is not sent
                    // here and exceptions thrown by the callback are not caught; release still
                    // runs in finally.
                    @Override
                    protected void onPostExecute(final Path ret) {
                        try {
                            // Sets the limit to 0, the same value waitIfPaused sets after
                            // restarting paused downloads.
                            fileDownloadController.setDownloadLimit(0);
                            // An error takes precedence over a result. With neither, as after
                            // cancellation, the callback hears nothing, but release still runs.
                            if (error != null) {
                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                        "onPostExecute(): error");
                                callback.onError(error);
                            } else if (ret != null) {
                                mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                        "onPostExecute(): success");
                                callback.onResult(ret);
                            }
                        } finally {
                            release();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                "onCancelled()");
                        // Resumes under the shared lock so this does not interleave with pause or
                        // resume.
                        synchronized (lock) {
                            fileDownloadController.resumeAll();
                        }
                        // super.onCancelled in FileTask.Task runs release, which clears asyncTask
                        // and the callback field.
                        super.onCancelled();
                    }

                    // Counts as paused when the controller is paused or the queue has any pause
                    // reason bit set.
                    private boolean isQueueOrControllerPaused() {
                        final boolean ret = fileDownloadController.isPaused() || downloadQueue.getPauseReason() != 0;
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                "isDownloadQueueOrFileDownloadControllerPaused=%b", ret);
                        return ret;
                    }

                    // Returns false only on cancellation. When anything is paused it calls
                    // startDownloads and then checks cancellation again, so a cancellation during
                    // that call also ends the loop.
                    private boolean waitIfPaused() {
                        boolean ret = true;
                        if (isCancelled()) {
                            mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                    "waitIfPaused: Canceled, ignoring");
                            ret = false;
                        } else if (isQueueOrControllerPaused()) {
                            mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask", "waitIfPaused(), waiting...");
                            fileDownloadController.startDownloads();
                            fileDownloadController.setDownloadLimit(0);
                            ret = !isCancelled();
                        }
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask", "waitIfPaused(): %b", ret);
                        return ret;
                    }

                    // Returns true only through waitIfPaused. It returns false once the active
                    // count has reached the queued count, on an unmounted memory card, or on a
                    // missing transcoded file.
                    private boolean handleException(final Exception e) {
                        boolean ret = false;
                        mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask", "handleException(%s)",
                                e.getMessage());
                        final boolean pausedByNetwork = isQueueOrControllerPaused();
                        // The limit is 0 while paused and otherwise one more than the active
                        // count; for example with 2 active downloads it becomes 3.
                        fileDownloadController.setDownloadLimit(pausedByNetwork
                                ? 0
                                : fileDownloadController.getActiveCount() + 1);
                        if (e instanceof ModelException) {
                            mErrorCode = ((ModelException) e).getCode();
                        } else {
                            mErrorCode = "err_httpcode";
                        }
                        // With, say, 3 active and 3 queued there is no retry, and mErrorCode keeps
                        // the code just set.
                        if (fileDownloadController.getActiveCount() >= fileDownloadController.getQueuedCount()) {
                            mLog.verboseFormat("transport.DownloadFileTask.mAsyncTask",
                                    "\ttoo many consecutive attempts failed");
                        } else if (e instanceof ModelException
                                && "ERROR_LCL_FM_001".equals(((ModelException) e).getCode())) {
                            // Only this exact message, compared without regard to case, is treated
                            // as an unmounted memory card; other messages with that code go
                            // through waitIfPaused.
                            if ("Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process..."
                                    .equalsIgnoreCase(e.getMessage())) {
                                mErrorCode = "err_sdcard_unmounted";
                                mLog.warn("transport.DownloadFileTask.mAsyncTask", "\tfalse");
                            } else {
                                ret = waitIfPaused();
                            }
                        } else if (e instanceof ModelException
                                && ((ModelException) e).getCode().equals(
                                "err_file_not_found_transcoded")) {
                            mLog.warn("transport.DownloadFileTask.mAsyncTask",
                                    "\tfalse (not found)");
                        } else {
                            ret = waitIfPaused();
                        }
                        return ret;
                    }
                };
                // Starting the task runs onPreExecute in FileTask.Task, which records the
                // startTime used by getDownloadTimeSeconds.
                asyncTask.execute();
            } else {
                log.warn("transport.DownloadFileTask", "\tmAsyncTask != null");
            }
        }
        log.verboseFormat("transport.DownloadFileTask", "< download()");
    }

    private long maxAttempts;

    /**
     * Whole seconds since the task started, less the paused time, and never below 0; for example
     * 95 000 ms elapsed with 15 000 ms paused gives 80.
     */
    public final long getDownloadTimeSeconds() {
        final long ret = (System.currentTimeMillis() - startTime - pausedMillis) / 1000;
        return 0 >= ret ? 0 : ret;
    }

    /**
     * Integer division drops the remainder, so 1 999 ms gives 1.
     */
    public final long getPausedSeconds() {
        return pausedMillis / 1000;
    }

    public final long getMaxAttempts() {
        return maxAttempts;
    }

    public final void setMaxAttempts(final long maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
}
