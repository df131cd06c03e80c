package com.bridato.syncdrive.android.model.util;

import android.app.Activity;
import android.os.Handler;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * Runs a background Runnable and then a post-execute Runnable through an AsyncTask that is created
 * and started on the handler's thread.
 */
public class AsyncTaskWrapper {

    private final Log log;
    private final LooperUtils looperUtils;
    private final Activity activity;
    private final Handler handler;
    private final Runnable backgroundTask;
    private final Runnable postExecuteTask;
    private AsyncTaskWorker worker;

    /**
     * Creates a wrapper that creates and runs its task by scheduling work to a handler.
     *
     * @param handler the handler to schedule to.
     * @param backgroundTask the {@link Runnable} to execute in a background thread.
     * @param postExecuteTask the {@link Runnable} to execute once backgroundTask finishes.
     */
    public AsyncTaskWrapper(Log logWrapped, LooperUtils loopWrapped, Handler handler,
                            Runnable backgroundTask, Runnable postExecuteTask) {
        this(logWrapped, loopWrapped, null, handler, backgroundTask, postExecuteTask);
    }

    private AsyncTaskWrapper(Log logWrapped, LooperUtils loopWrapped, Activity activity,
                             Handler handler, Runnable backgroundTask, Runnable postExecuteTask) {
        this.log = logWrapped;
        this.looperUtils = loopWrapped;
        this.activity = null;
        this.handler = handler;
        this.backgroundTask = backgroundTask;
        this.postExecuteTask = postExecuteTask;

        // The worker is created in a posted Runnable, so it does not yet exist when the
        // constructor returns. With a null handler nothing is posted, and execute does nothing.
        Runnable createWorker = new Runnable() {

            @Override
            public void run() {
                worker = new AsyncTaskWorker(log, looperUtils);

            }
        };

        if (this.activity != null) {
            // Need to run on UI thread because AsyncTask must be created in UI thread.
            this.activity.runOnUiThread(createWorker);
        } else if (this.handler != null) {
            // Run on the handler's thread
            this.handler.post(createWorker);
        }
    }

    /**
     * Executes the created task on the activity's UI thread or the handler's thread.
     */
    public final void execute() {
        // This is posted instead of run directly, so it runs on the same thread after the
        // worker-creating Runnable queued in the constructor.
        Runnable runWorker = new Runnable() {

            @Override
            public void run() {
                worker.execute();
            }
        };

        if (activity != null) {
            activity.runOnUiThread(runWorker);
        } else if (handler != null) {
            handler.post(runWorker);
        }
    }

    private class AsyncTaskWorker extends AsyncTask<Void, Void, Void> {

        public AsyncTaskWorker(Log logWrapped, LooperUtils loopWrapped) {
            super(logWrapped, loopWrapped);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Null tasks are skipped, so either Runnable may be null.
            if (backgroundTask != null) {
                backgroundTask.run();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (postExecuteTask != null) {
                postExecuteTask.run();
            }
        }
    }
}
