/*
 * Provides a base for GUI callbacks that delegates cancel and isCancelled to an optional AsyncTask
 * and keeps a package-visible Context set through setContext. With no task, cancel does nothing
 * and isCancelled returns false, and onError returns false unless overridden.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public abstract class AbstractGuiCallback<T> implements GuiCallback<T> {

    private AsyncTask task;

    Context context;

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public final boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    @Override
    public final void setTask(final AsyncTask task) {
        this.task = task;
    }

    @Override
    public boolean onError(Exception e) {
        return false;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

}
