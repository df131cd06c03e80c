/*
 * Runs one download request on a pool thread and reports the outcome to the request's callback.
 * call goes through executeDownload, which first blocks while an equal request is running. It then
 * either reuses a path cached by that earlier run or downloads through a FileDownloadController.
 * The download uses a simple retry loop or, for pausable requests, a loop that honours pause
 * state. handleException and handlePausableException decide whether to try again and leave the
 * code for the failure exception in errorCode. cancel, pause and resume arrive from other threads;
 * they take lock around the controller, and cancel sets the volatile flag that the loops poll.
 */
package com.bridato.syncdrive.android.model.transport;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.io.File;

import org.apache.http.HttpException;

class AdHocDownloadTask implements AdHocDownloader.AdHocDownloadCallable {
    final AdHocDownloader adHocDownloader;
    /**
     * Guards fileDownloadController for cancel, pause and resume; the helpers that run on the
     * download thread copy the field to a local before their null test instead of locking.
     */
    private final Object lock;
    final RequestsQueue.ModelRequest request;
    /**
     * Taken from the downloader's provider once per task. After cancel sets it to null, pause and
     * resume do nothing and handleException, handlePausableException and waitIfPaused all answer
     * no retry.
     */
    private FileDownloadController fileDownloadController;
    /**
     * Code of the last failure, carried into the ModelException that the download loops return;
     * starts empty.
     */
    private String errorCode;
    /**
     * Volatile because cancel runs on a caller thread while the download thread reads it between
     * tries and during the pausable retry wait.
     */
    private volatile boolean cancelled;

    AdHocDownloadTask(AdHocDownloader downloader,
            RequestsQueue.ModelRequest request) {
        this.adHocDownloader = downloader;
        this.request = request;
        lock = new Object();
        fileDownloadController = adHocDownloader.fileDownloadControllerProvider.get();
        this.errorCode = "";
    }

    @Override
    public Object call() throws Exception {
        return executeDownload();
    }

    @Override
    public final void cancel() {
        // Set first and outside lock, so loops polling cancelled see it without contending for the
        // monitor.
        cancelled = true;
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "AdHocDownloadCallable"
                + ".cancel.called");
        synchronized (lock) {
            FileDownloadController localTask = fileDownloadController;
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "AdHocDownloadCallable"
                            + ".cancel.called, mFileDownloadController: %s",
                    localTask);
            if (localTask != null) {
                // The controller gets resumeAll, and then the reference is cleared so later pause,
                // resume and retry checks find no controller.
                localTask.resumeAll();
                fileDownloadController = null;
            }
        }
    }

    @Override
    public final void pause() {
        adHocDownloader.log2.verboseFormat("AdHocDownloader",
                "AdHocDownloadCallable.pause.called");
        synchronized (lock) {
            FileDownloadController localTask = fileDownloadController;
            adHocDownloader.log2.verboseFormat("AdHocDownloader",
                    "AdHocDownloadCallable.pause.called, mFileDownloadController: %s", localTask);
            if (localTask != null) {
                // Only the controller is touched here; the pausable loop notices the pause through
                // isPaused and waitIfPaused at its next check.
                localTask.pauseAll();
            }
        }
    }

    @Override
    public final void resume() {
        adHocDownloader.log2.verboseFormat("AdHocDownloader",
                "AdHocDownloadCallable.resume.called");
        synchronized (lock) {
            FileDownloadController localTask = fileDownloadController;
            adHocDownloader.log2.verboseFormat("AdHocDownloader",
                    "AdHocDownloadCallable.resume" + ".called, mFileDownloadController: %s",
                    localTask);
            if (localTask != null) {
                localTask.resumeAll();
            }
        }
    }

    /**
     * Decides whether the non-pausable loop tries again. It raises the controller's download limit
     * to one above its active count and records an error code. It then stops once the active count
     * has reached the queued count. Example: active 1 and queued 3 give limit 2 and a retry;
     * active 3 and queued 3 give no retry. A null controller, as after cancel, never retries.
     */
    private boolean handleException(Exception e) {
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "handleException(%s)", e.getMessage());
        FileDownloadController controller = fileDownloadController;
        if (controller == null) {
            return false;
        }
        controller.setDownloadLimit(controller.getActiveCount()+1);
        if (e instanceof ModelException) {
            // ModelException codes pass through unchanged; any other exception is recorded as
            // err_httpcode.
            errorCode = ((ModelException) e).getCode();
        } else {
            errorCode = "err_httpcode";
        }

        if (controller.getActiveCount()
                >=
                controller.getQueuedCount()) {
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "\ttoo many consecutive attempts failed");
            return false;
        }

        // This local file code stops with err_sdcard_unmounted only when the message matches this
        // exact text, case ignored; the same code with any other message still retries.
        if ((e instanceof ModelException) && "ERROR_LCL_FM_001".equals(
                ((ModelException) e).getCode())) {

            if ("Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process..."
                    .equalsIgnoreCase(e.getMessage())) {
                errorCode = "err_sdcard_unmounted";
                adHocDownloader.log2.warn("AdHocDownloader", "\tfalse");
                return false;
            }

        }
        return true;
    }

    // synchronized, to wait until previous task with same request finish
    private RequestsQueue.ModelRequest<Path, AdHocDownloader.AdHocDownloadBundle> executeDownload()
            throws Exception {
        // Set only when this task had to wait for an equal request; only then is the shared
        // localPathCache consulted for that request's result.
        boolean didWait = false;
        // activeRequests is both the set of running requests and the monitor, so equal requests
        // run one at a time and the finally block below wakes waiters with notifyAll.
        synchronized (adHocDownloader.activeRequests) {
            // A loop rather than a single wait, because notifyAll wakes every waiter and another
            // equal request may claim the slot first.
            while (adHocDownloader.activeRequests.contains(request)) {
                try {
                    adHocDownloader.activeRequests.wait();
                    didWait = true;
                } catch (InterruptedException e) {
                    // task is canceled
                    if (adHocDownloader.requestDoneListener != null) {
                        request.setRequestState(
                                RequestsQueue.RequestState.CANCELED);
                        adHocDownloader.requestDoneListener.onRequestCanceled(request);
                    }
                    // Interruption comes from Future.cancel(true) in the downloader. This return
                    // happens before the add below, so the request was never placed in
                    // activeRequests.
                    return request;
                }
            }
            // The add happens while the monitor is still held, so the containment check and the
            // claim form one step.
            adHocDownloader.activeRequests.add(request);
        }
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "doInBackground.called, mFileDownloadController: %s",
                fileDownloadController);
        request.setRequestState(RequestsQueue.RequestState.RUNNING);
        // doInBackground
        RequestsQueue.ModelRequest<Path, AdHocDownloader.AdHocDownloadBundle> req = request;
        AdHocDownloader.AdHocDownloadBundle p = req.getParams();
        Bundle b = p.getBundle();
        ItemQueryDto item = adHocDownloader.buildItemQuery(b);
        AdHocDownloader.AdHocDownloaderCallback<Path> callback =
                (AdHocDownloader.AdHocDownloaderCallback<Path>) req.getCallback();
        // keyHash keys localPathCache. It is the Path's file path cut at the first '&', or a hash
        // of the raw server path when there is no file path. Example: a file path of a/b.jpg&v=2
        // gives a/b.jpg. With an empty server path keyHash stays null.
        String serverPath = b.getString("path");
        String keyHash = null;
        if (!TextUtils.isEmpty(serverPath)) {
            Path p_ = new Path(serverPath);
            keyHash = p_.getFilePath();
            if (null != keyHash) {
                int cut = keyHash.indexOf('&');
                if (-1 != cut) {
                    keyHash = keyHash.substring(0, cut);
                }
            } else {
                keyHash = adHocDownloader.fileContentMapper.computeHash(serverPath);
            }
        } else {
            adHocDownloader.log2.warn("AdHocDownloader", "serverPath is null");
        }
        // Chooses between the two download loops; an absent flag means non-pausable.
        boolean pausable = b.getBoolean("is_pausable", false);

        // After waiting, the equal request that just finished may already have stored the file. If
        // its cached path still exists on disk, the callback receives it and no new download
        // starts.
        if (didWait) {
            String existingPath = adHocDownloader.localPathCache.get(keyHash);
            if (existingPath != null) {
                File file = new File(existingPath);
                if (file.exists()) {
                    b.putString("localPath", existingPath);
                    adHocDownloader.localPathCache.put(keyHash, existingPath);
                    adHocDownloader.log2.verboseFormat("AdHocDownloader", "file: %s already exists",
                            keyHash);

                    // bundle_request_cancelled is written by the downloader's cancel paths. A
                    // cancelled request is still returned, but its callback is not notified.
                    if (!b.getBoolean("bundle_request_cancelled", false)) {
                        callback.onDownloaded(new Path(existingPath), b);
                    } else {
                        adHocDownloader.log2.verboseFormat("AdHocDownloader", "file: " + "%s, "
                                + "already" + " " + "exists, but get cancelled", keyHash);
                    }
                    return request;
                } else {
                    adHocDownloader.log2.verboseFormat("AdHocDownloader", "file: %s doesn't "
                            + "exist", keyHash);
                }
            } else {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "can't find for file: %s, "
                                + "keyHash.size: " + "%d", keyHash,
                        adHocDownloader.localPathCache.size());
            }
        }

        adHocDownloader.log2.verboseFormat("AdHocDownloader", "try to download");

        try {
            // One-element out-parameter. downloadFile may store the file it was writing here, and
            // that file is deleted if the download ends with an error.
            File[] fileNotFoundExceptionExtraTransfer = new File[1];
            Exception exec;
            if (pausable) {
                exec = performPausableDownload(b, item, callback, keyHash,
                        fileNotFoundExceptionExtraTransfer);
            } else {
                exec = performNonPausableDownload(b, item, callback, keyHash,
                        fileNotFoundExceptionExtraTransfer);
            }
            // A null result means success or a stop after cancel; only a non-null exception
            // reaches onFailed.
            if (exec != null) {
                if (fileNotFoundExceptionExtraTransfer[0] != null && fileNotFoundExceptionExtraTransfer[0].exists
                        ()) {
                    adHocDownloader.log2.verboseFormat("AdHocDownloader", "delete the partially downloaded file");
                    fileNotFoundExceptionExtraTransfer[0].delete();
                }
                callback.onFailed(b);
            } else {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "exec is null");
            }
        } catch (Exception e) {
            // The loops catch only HttpException and ModelException, so anything else, such as a
            // RuntimeException, lands here and also ends in onFailed.
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "exec: %s", e);
            e.printStackTrace();
            callback.onFailed(b);
        } finally {
            // Runs on every outcome of the download attempt. When a listener is set, the request
            // is reported finished through onRequestSuccess even after a failure. It is then
            // released from activeRequests, and notifyAll lets waiting equal requests re-check.
            if (adHocDownloader.requestDoneListener != null) {
                request.setRequestState(RequestsQueue.RequestState.FINISHED);
                adHocDownloader.requestDoneListener.onRequestSuccess(request);
            }
            synchronized (adHocDownloader.activeRequests) {
                adHocDownloader.activeRequests.remove(request);
                adHocDownloader.activeRequests.notifyAll();
            }
        }
        return request;
    }

    /**
     * Retries until a download succeeds or a handler refuses. Each try gets a fresh DownloadStatus
     * and calls downloadFile with true. Returns null on success or when the stop follows a cancel;
     * otherwise it returns a ModelException carrying errorCode.
     */
    private Exception performNonPausableDownload(Bundle b, ItemQueryDto item,
            AdHocDownloader.AdHocDownloaderCallback<Path> callback,
            String keyHash, File[] fileNotFoundExceptionExtraTransfer) {
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "performNonPausableDownload");
        Exception exec = null;
        boolean retry = true;
        while (retry) {
            try {
                LocalFileManagerImpl.DownloadStatus downloadStatus =
                        new LocalFileManagerImpl.DownloadStatus();
                Path res = fileDownloadController.downloadFile(true, downloadStatus, item,
                        callback, fileNotFoundExceptionExtraTransfer);
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "< save: %s", res);
                handleSuccess(b, callback, keyHash, res);
                retry = false;
            } catch (HttpException ex) {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "HttpException");
                retry = handleException(ex);
                if (!retry) {
                    // A cancelled task returns null so the caller does not report a failure.
                    exec = cancelled ? null : new ModelException(errorCode, ex.getMessage(), ex);
                } else {
                    // Clears the controller's paused flag before the next try.
                    fileDownloadController.setPaused(false);
                }
            } catch (ModelException ex) {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "ModelException code: %s, "
                        + "path: %s", ex.getCode(), item.getPath());
                // This code is final: it is kept in errorCode and bypasses handleException, so
                // there is no retry and no change to the download limit.
                if (ex.getCode().equals("err_file_not_supported_by_android")) {
                    errorCode = ex.getCode();
                    retry = false;
                } else {
                    retry = handleException(ex);
                }
                if (!retry) {
                    adHocDownloader.log2.warn("AdHocDownloader", "mCode = %s", errorCode);
                    exec = cancelled ? null : new ModelException(errorCode, ex.getMessage(), ex);
                } else {
                    fileDownloadController.setPaused(false);
                }
            }
        }
        return exec;
    }

    /**
     * Reports a finished download. With a result, the file goes to the thumbnail cache in SAVE
     * mode when the bundle has an itemUid and the path has an extension. Its path is also stored
     * in the bundle and in localPathCache under keyHash. The callback receives the result, even a
     * null one, unless the bundle was marked cancelled.
     */
    private void handleSuccess(Bundle b, AdHocDownloader.AdHocDownloaderCallback<Path> callback, String keyHash,
            Path res) {
        if (res != null) {
            String localPath = res.getPath();
            String itemUid = b.getString("itemUid");
            if (itemUid == null) {
                adHocDownloader.log2.error("AdHocDownloader", "onSuccess, itemUid is null");
            } else {
                if (localPath != null) {
                    String extension = Path.retrieveExtension(localPath);
                    if (extension != null) {
                        // The value type for the cache is derived from the file extension alone.
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType type =
                                adHocDownloader.typeRecognizer.getValueType(extension);
                        ThumbnailCacheManagerImpl.ValueLoadRequest r =
                                new ThumbnailCacheManagerImpl.ValueLoadRequest(itemUid,
                                        type, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                        localPath, adHocDownloader.loadResponseListener);
                        adHocDownloader.thumbnailCacheManagerProvider.get()
                                .preload(r);
                    }
                }
            }
            b.putString("localPath", res.getPath());
            // Lets a later equal request that waited reuse this path instead of downloading again.
            adHocDownloader.localPathCache.put(keyHash, res.getPath());
        }
        if (!b.getBoolean("bundle_request_cancelled", false)) {
            callback.onDownloaded(res, b);
        } else {
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "download get cancelled, path: %s",
                    res);
        }
    }

    /**
     * Pausable variant. One DownloadStatus is shared by every try, and each try runs only while
     * waitIfPaused allows. Returns null on success or cancel, otherwise a ModelException.
     */
    private Exception performPausableDownload(Bundle b, ItemQueryDto item,
            AdHocDownloader.AdHocDownloaderCallback<Path> callback, String keyHash,
            File[] fileNotFoundExceptionExtraTransfer) {
        // Starting while already paused fails at once with err_conn instead of waiting.
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "performPausableDownload");
        if (isPaused()) {
            return new ModelException("err_conn",
                    "performPausableDownload: Already paused when started.");
        }
        LocalFileManagerImpl.DownloadStatus downloadStatus = new LocalFileManagerImpl.DownloadStatus();
        boolean retry = true;
        Exception exec = null;
        // waitIfPaused gates every try. When it returns false, because of a cancel or a pause with
        // no controller, the loop ends and exec is returned as it stands, null if no error was
        // recorded.
        while (retry && waitIfPaused()) {
            try {
                Path res = fileDownloadController.downloadFile(false, downloadStatus, item,
                        callback, fileNotFoundExceptionExtraTransfer);
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "< save: %s", res);
                handleSuccess(b, callback, keyHash, res);
                // Success returns immediately; the loop is otherwise left only through a refusal
                // to retry or a false gate.
                return null;
            } catch (HttpException ex) {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "HttpException");
                retry = handlePausableException(ex);
                // A refusal after cancel leaves exec null; any other refusal wraps errorCode.
                if (!retry && !cancelled) {
                    exec = new ModelException(errorCode, ex.getMessage(), ex);
                } else if (retry) {
                    fileDownloadController.setPaused(false);
                }
            } catch (ModelException ex) {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "ModelException code: %s",
                        ex.getCode());
                // No-space and transcoded-not-found skip the grace wait below, and no-space also
                // ends retries at once.
                boolean noSpace = "err_no_space_on_device".equals(ex.getCode());
                boolean notFound = "err_file_not_found_transcoded".equals(ex.getCode());
                // Before deciding, the loop waits up to 10 one-second steps and checks after each
                // for a cancel or a pause. A pause arriving soon after the error is then seen by
                // handlePausableException. Example: a pause during the third second breaks the
                // loop at i = 2, after the log line for sec 3 of 10.
                if (!noSpace && !notFound && !isPaused()) {
                    try {
                        long sleepSecondsOnError = 10;
                        for (int i = 0; sleepSecondsOnError > i; ++i) {
                            if (cancelled) {
                                adHocDownloader.log2.verboseFormat("AdHocDownloader", "Waiting "
                                        + "for pause: Canceled, ignoring");
                                break;
                            } else {
                                adHocDownloader.log2.verboseFormat("AdHocDownloader", "Waiting "
                                                + "for pause sec %d of %d", i + 1,
                                        sleepSecondsOnError);
                                Thread.sleep(1000);
                                if (isPaused()) {
                                    adHocDownloader.log2.verboseFormat("AdHocDownloader", "Got "
                                                    + "paused at sec %d of %d",
                                            i + 1, sleepSecondsOnError);
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only ends the wait early, and catching it clears the
                        // thread's interrupt status; the error is then handled as usual.
                        e.printStackTrace();
                    }
                }
                if (cancelled) {
                    adHocDownloader.log2.verboseFormat("AdHocDownloader", "ModelException " + "handling: Canceled, ignoring");
                    retry = false;
                } else {
                    // Unsupported-by-android and no-space are final and keep their own code rather
                    // than going through handlePausableException.
                    if (ex.getCode().equals("err_file_not_supported_by_android") || noSpace) {
                        errorCode = ex.getCode();
                        retry = false;
                    } else {
                        retry = handlePausableException(ex);
                    }
                    if (!retry) {
                        adHocDownloader.log2.warn("AdHocDownloader", "mCode = %s", errorCode);
                        exec = new ModelException(errorCode, ex.getMessage(), ex);
                    } else {
                        fileDownloadController.setPaused(false);
                    }
                }
            }
        }
        return exec;
    }

    /**
     * True when the controller reports paused or the downloader holds any non-zero pause reason.
     * The field is read once, so a concurrent cancel cannot null it between the test and the call.
     */
    private boolean isPaused() {
        FileDownloadController task = fileDownloadController;
        boolean isPaused = task != null && task.isPaused();
        boolean isAdhocDownloaderPaused = adHocDownloader.getPauseReason() != 0;

        isPaused = isPaused || isAdhocDownloaderPaused;

        adHocDownloader.log2.verboseFormat("AdHocDownloader", "isAdHocDownloaderOrFileDownloadControllerPaused" +
                "=%b", isPaused);

        return isPaused;
    }

    /**
     * Gate for the pausable loop. It returns false after cancel and true when nothing is paused.
     * When paused, it calls startDownloads and sets a download limit of 0 on the controller, then
     * continues only if no cancel arrived meanwhile. With no controller it gives up.
     */
    private boolean waitIfPaused() {
        FileDownloadController task = fileDownloadController;
        boolean result;

        if (cancelled) {
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "waitIfPaused: Canceled, ignoring");
            result = false;
        } else if (isPaused()) {
            if (task != null) {
                adHocDownloader.log2.verboseFormat("AdHocDownloader", "waitIfPaused(), waiting...");
                task.startDownloads();
                task.setDownloadLimit(0);
                result = !cancelled;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "waitIfPaused(): %b", result);
        return result;
    }

    /**
     * Like handleException, except that the download limit drops to 0 while paused and the final
     * answer comes from waitIfPaused.
     */
    private boolean handlePausableException(Exception e) {
        adHocDownloader.log2.verboseFormat("AdHocDownloader", "handleException(%s)", e.getMessage());

        // Pause state is read first so the limit below follows it: 0 while paused, otherwise
        // active count plus one.
        boolean paused = isPaused();
        FileDownloadController controller = fileDownloadController;
        if (controller == null) {
            return false;
        }
        controller.setDownloadLimit(paused ?
                0 : (controller.getActiveCount()+1));

        if (e instanceof ModelException) {
            errorCode = ((ModelException) e).getCode();
        } else {
            errorCode = "err_httpcode";
        }

        // Same stop rule as handleException: an active count at or above the queued count ends
        // retries.
        if (controller.getActiveCount()
                >=
                controller.getQueuedCount()) {
            adHocDownloader.log2.verboseFormat("AdHocDownloader", "\ttoo many consecutive attempts failed");
            return false;
        }

        if ((e instanceof ModelException) && "ERROR_LCL_FM_001".equals(((ModelException) e).getCode())) {
            if ("Abnormal situation Code ERROR_LCL_FM_001/ Abnormal situation Code null/ MemoryCard unmount in process..."
                    .equalsIgnoreCase(e.getMessage())) {
                errorCode = "err_sdcard_unmounted";
                adHocDownloader.log2.warn("AdHocDownloader", "\tfalse");
                return false;
            }
        } else if ((e instanceof ModelException) && ((ModelException) e).getCode().equals
                ("err_file_not_found_transcoded")) {
            // A missing transcoded file is final in the pausable loop as well.
            adHocDownloader.log2.warn("AdHocDownloader", "\tfalse (not found)");
            return false;
        }
        // Not paused gives a retry; paused or cancelled defers to waitIfPaused.
        return waitIfPaused();
    }
}
