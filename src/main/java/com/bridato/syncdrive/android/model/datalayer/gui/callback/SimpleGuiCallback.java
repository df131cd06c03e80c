/*
 * No-op GuiCallback in which cancel, setTask and isCancelled are final, so cancellation is
 * disabled and isCancelled always returns false. onResult does nothing and onError returns false,
 * and both can be overridden.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public class SimpleGuiCallback<T> implements GuiCallback<T> {

    @Override
    public final void cancel() {
        // empty body
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final void setTask(final AsyncTask task) {
        // empty body
    }

    @Override
    public void onResult(T result) {
    }

    @Override
    public boolean onError(Exception e) {
        return false;
    }
}
