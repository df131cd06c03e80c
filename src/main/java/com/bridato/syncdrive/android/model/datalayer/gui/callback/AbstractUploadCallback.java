/*
 * Provides a base for upload callbacks that ties cancel and isCancelled to an AsyncTask given
 * through setTask and gives a default body to every upload, transport and progress event. Those
 * defaults only write an error-level stub entry to the log, so an event a subclass leaves
 * unoverridden appears in the logs whenever it fires. cancel, isCancelled, setTask and onError log
 * at verbose level.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.FileTask;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;

public abstract class AbstractUploadCallback<T> implements UploadCallback<T>, FileTask.Callback<T> {

    /**
     * Null until setTask runs; until then cancel does nothing and isCancelled returns false.
     */
    private AsyncTask task;

    private final Log log;

    protected AbstractUploadCallback(Log log) {
        this.log = log;
    }

    @Override
    public boolean onError(Exception e) {
        log.verboseFormat("AbstractUploadCallback", "onError()");
        // False is the default result, and the exception is not handled beyond the log entry.
        return false;
    }

    @Override
    public void cancel() {
        log.verboseFormat("AbstractUploadCallback", "cancel()");
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public final boolean isCancelled() {
        // The result is computed once and logged before it is returned, so each poll of
        // isCancelled leaves a verbose entry.
        boolean cancelled = task != null && task.isCancelled();
        log.verboseFormat("AbstractUploadCallback", "isCancelled(): %b", cancelled);
        return cancelled;
    }

    @Override
    public final void setTask(final AsyncTask task) {
        log.verboseFormat("AbstractUploadCallback", "taskCancel()");
        this.task = task;
    }

    public void onFinished() {
        log.error("AbstractUploadCallback", "onFinished(): stub");
    }

    public void onItemsChanged() {
        log.error("AbstractUploadCallback", "onItemsChanged(): stub");
    }

    /**
     * This default ignores the allUploads flag.
     */
    public void onCancelAll(boolean allUploads) {
        log.error("AbstractUploadCallback", "onCancelAll(): stub");
    }

    public void onProgressChange(long progressCount, long totalCount, long progressUploadedCount,
            long totalUploadCount, int cellRow, int cellColumn) {
        log.error("AbstractUploadCallback", "onProgressChange(): stub");
    }

    public void onDuplicate(boolean sameFile, DescriptionItem descriptionItem) {
        log.error("AbstractUploadCallback", "onDuplicate(): stub");
    }

    public void onIndexDuplicate() {
        log.error("AbstractUploadCallback", "onIndexDuplicate(): stub");
    }

    public void onStartUploading() {
        log.error("AbstractUploadCallback", "onStartUploading(): stub");
    }

    @Override
    public void onHttpRequestAbort() {
        log.error("AbstractUploadCallback", "onHttpRequestAbort(): stub");
    }

    @Override
    public void onStatus(RemoteFileManager.Status status) {
        log.error("AbstractUploadCallback", "onStatus(): stub");
    }

    @Override
    public void onChunk(TransportCallback.ChunkRef chunkRef) {
        log.error("AbstractUploadCallback", "onChunk(): stub");
    }

    @Override
    public void onRetry(int retryNumber) {
        // Unlike the download base, onRetry here is not final, so subclasses may override it.
        log.error("AbstractUploadCallback", "onRetry(): stub");
    }
}
