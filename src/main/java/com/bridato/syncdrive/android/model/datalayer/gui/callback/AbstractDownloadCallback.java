/*
 * Provides a base for download callbacks that ties cancellation to an AsyncTask given through
 * setTask and supplies default bodies for the progress, status, chunk and error events. Until a
 * task is set, cancel does nothing and isCancelled reports false. onError logs and returns false,
 * and onRetry is final and ignores every retry.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.transport.FileTask;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;

public abstract class AbstractDownloadCallback<T> implements DownloadCallback<T>, FileTask.Callback<T> {

    protected final Log log;

    /**
     * Null until setTask is called; cancel and isCancelled both check for null before using it.
     */
    private AsyncTask task;

    protected AbstractDownloadCallback(Log log) {
        this.log = log;
    }

    @Override
    public void cancel() {
        if (this.task != null) {
            this.log.verboseFormat("datalayer.gui.callback.AbstractDownloadCallback",
                    "cancel() - mTask cancelled.");
            this.task.cancel(false /* mayInterruptIfRunning */);
        }
    }

    @Override
    public final boolean isCancelled() {
        // Stays false when no task has been set, and a true result is logged at verbose level
        // before being returned.
        boolean isCanceled = false;
        if (this.task != null) {
            isCanceled = this.task.isCancelled();
            if (isCanceled) {
                this.log.verboseFormat("datalayer.gui.callback.AbstractDownloadCallback",
                        "isCancelled() returns true");
            }
        }
        return isCanceled;
    }

    @Override
    public final void setTask(final AsyncTask task) {
        this.task = task;
    }

    /**
     * Only writes a verbose log entry; subclasses override it to act on the totals.
     */
    public void onFinished(boolean completed, long totalBytesRead, int totalFiles) {
        this.log.verboseFormat("datalayer.gui.callback.AbstractDownloadCallback", "onFinished()");
    }

    public void onProgressChange(long currentFileNumber, long totalFiles, long bytesTransferred,
                                 long bytesTotal, int cellRow, int cellColumn) {
    }

    @Override
    public boolean onError(Exception e) {
        this.log.verboseFormat("datalayer.gui.callback.AbstractDownloadCallback", "onError(): false");
        return false;
    }

    @Override
    public final void onRetry(int retryNumber) {
    }

    public void onMessage(String msg) {
    }

    public void onReset() {
        // ignore
    }


    @Override
    public void onStatus(RemoteFileManager.Status status) {
    }

    @Override
    public void onChunk(TransportCallback.ChunkRef chunkRef) {
    }

    @Override
    public void onHttpRequestAbort() {
    }
}
