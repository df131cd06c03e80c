/*
 * Wraps android.os.AsyncTask behind an app-owned class so subclasses override the same hooks while
 * the platform task stays private. Each wrapper owns exactly one platform task that forwards its
 * callbacks here. Like the platform task, it can be started only once.
 */
package com.bridato.syncdrive.android.model.util;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * The app's background task: doInBackground runs on a pool thread, onPreExecute, onPostExecute
 * and onCancelled on the main thread, as android.os.AsyncTask does; it delegates to one. The log
 * and looper utilities are kept for subclasses that hand them on.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Mirrors the platform status value for value; getStatus maps one to the other.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    protected final Log mLog;

    protected final LooperUtils looperUtils;

    /**
     * An anonymous inner class, so each platform callback reaches this instance's overridable
     * hooks.
     */
    private final android.os.AsyncTask<Params, Progress, Result> task = new android.os.AsyncTask<Params, Progress, Result>() {

        @Override
        protected void onPreExecute() {
            AsyncTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled(Result result) {
            AsyncTask.this.onCancelled(result);
        }
    };

    public AsyncTask() {
        // Leaves mLog and looperUtils null, so subclasses built this way must not use them.
        this(null, null);
    }

    public AsyncTask(Log log, LooperUtils looperUtils) {
        this.mLog = log;
        this.looperUtils = looperUtils;
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * Forwards to the no-argument form, so a subclass may override either one.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        // Always uses the shared thread pool, so tasks can run in parallel instead of on the
        // serial executor that the platform's execute uses. Returns this for chaining; a second
        // execute throws IllegalStateException from the platform task.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    public final Status getStatus() {
        switch (task.getStatus()) {
            case RUNNING:
                return Status.RUNNING;
            case FINISHED:
                return Status.FINISHED;
            // PENDING, and any other platform status, maps to PENDING.
            default:
                return Status.PENDING;
        }
    }

    /**
     * Blocks until doInBackground finishes, so calling it on the main thread stalls the UI. It
     * throws CancellationException if the task was cancelled.
     */
    public final Result get() throws InterruptedException, java.util.concurrent.ExecutionException {
        return task.get();
    }
}
