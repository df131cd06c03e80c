/*
 * Provides a base for list callbacks that keeps its own volatile cancelled flag instead of asking
 * a task, and passes cancel on to the task references it holds, with setTask filling the first.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;

public abstract class AbstractListGuiCallback<T> implements ListGuiCallback<T> {

    private final Log log;

    private AsyncTask<?, ?, ?> firstTask;

    Context context;

    private AsyncTask<?, ?, ?> secondTask;

    private volatile boolean cancelled;

    protected AbstractListGuiCallback(Log log) {
        this.log = log;
    }

    @Override
    public final void cancel() {
        log.verboseFormat("AbstractListGuiCallback","cancel.called, mTaskFirst: %s, mTaskSecond: %s", firstTask, secondTask);
        // The flag is set before the tasks are touched, so isCancelled reports true even when no
        // task was set; only resetCancelled clears it.
        cancelled = true;
        if (firstTask != null) {
            firstTask.cancel(false);
        }
        if (secondTask != null) {
            secondTask.cancel(false);
        }
    }

    /**
     * Lets the same callback be reused after a cancel, but it does not undo the cancellation of
     * any task.
     */
    public final void resetCancelled() {
        cancelled = false;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setTask(final AsyncTask<?, ?, ?> task) {
        firstTask = task;
    }

    @Override
    public void onError(Exception e) {
    }

    public final void setContext(Context context) {
        this.context = context;
    }

}
