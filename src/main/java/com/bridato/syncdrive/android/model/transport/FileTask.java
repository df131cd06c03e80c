/*
 * Base for transfer tasks that run one AsyncTask at a time and pass transport events on to a GUI
 * callback. Subclasses set callback and create a Task under lock. The Task stamps startTime, gives
 * the callback the task, reports the result or the error and then calls release. The
 * TransportCallback methods forward status, chunk and retry events only while a callback is set,
 * and onHttpRequestAbort cancels the running task.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.gui.activities.SigningInCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

public abstract class FileTask<T> implements TransportCallback {
    public interface Callback<T> extends GuiCallback<T>, TransportCallback, SigningInCallback {
    }

    /**
     * Every exit of the task (result, error or cancellation) ends in release, which clears
     * asyncTask so a new task can be started.
     */
    abstract class Task extends AsyncTask<Void, Integer, T> {
        /**
         * Filled in by subclasses during the background work; onPostExecute passes it on when the
         * result is null.
         */
        protected ModelException error;

        protected Task(final Log log, final LooperUtils looperUtils) {
            super(log, looperUtils);
        }

        @Override
        protected void onPreExecute() {
            // startTime taken here is the base for the download-time figures that subclasses
            // compute.
            startTime = System.currentTimeMillis();
            mLog.verboseFormat("transport.FileTask.Task", "onPreExecute()");
            callback.onChunk(null);
            super.onPreExecute();
            callback.setTask(this);
        }

        /**
         * A null result counts as a failure and error is passed on, which may itself be null.
         * Exceptions from the callback are logged and dropped, and release runs in any case.
         */
        @Override
        protected void onPostExecute(final T ret) {
            try {
                if (ret != null) {
                    mLog.verboseFormat("transport.FileTask.Task", "onPostExecute(): success");
                    callback.onResult(ret);
                } else {
                    mLog.verboseFormat("transport.FileTask.Task", "onPostExecute(): error");
                    callback.onError(error);
                }
                callback.onChunk(null);
            } catch (final Exception e) {
                mLog.verboseWithThrowable("transport.FileTask.Task", "onPostExecute(): %s", e);
                e.printStackTrace();
            } finally {
                release();
            }
        }

        @Override
        protected void onCancelled() {
            mLog.verboseFormat("transport.FileTask.Task", "> onCancelled()");
            try {
                super.onCancelled();
            } finally {
                release();
            }
            mLog.verboseFormat("transport.FileTask.Task", "< onCancelled()");
        }

        /**
         * Clearing asyncTask lets the next task start; clearing callback makes the forwarding
         * methods below drop later events.
         */
        protected final void release() {
            mLog.verboseFormat("transport.FileTask.Task", "release()");
            asyncTask = null;
            callback = null;
        }
    }

    /**
     * Null while no task runs; subclasses check it under lock before creating a task.
     */
    protected AsyncTask<Void, Integer, T> asyncTask;

    protected final Object lock = new Object();

    protected FileTask.Callback<T> callback;

    protected long startTime;

    protected long pausedMillis;

    protected RemoteFileManager.Status status;

    protected final Log log;

    protected FileTask(Log log) {
        this.log = log;
    }

    /**
     * The status is stored even when no callback is set, so subclasses still see the latest value.
     */
    @Override
    public final void onStatus(final RemoteFileManager.Status status) {
        this.status = status;
        if (callback != null)
            callback.onStatus(status);
    }

    @Override
    public final void onChunk(final ChunkRef ref) {
        if (callback != null)
            callback.onChunk(ref);
    }

    @Override
    public final void onRetry(final int millis) {
        if (callback != null)
            callback.onRetry(millis);
    }

    @Override
    public void onHttpRequestAbort() {
        log.verboseFormat("transport.FileTask", "> onHttpRequestAbort()");
        // The callback is copied first because cancelling the task can run release and clear the
        // field before the abort is passed on.
        final Callback<T> copyCallback = callback;
        // asyncTask is cleared here rather than waiting for onCancelled, so a new task can start
        // at once.
        if (null != asyncTask) {
            asyncTask.cancel(true);
            log.error("transport.FileTask", "mAsyncTask -> null");
            asyncTask = null;
        }
        if (null != copyCallback) {
            copyCallback.onHttpRequestAbort();
        }
        log.verboseFormat("transport.FileTask", "< onHttpRequestAbort()");
    }
}
