/*
 * Callback contract for a single result, adding cancellation, task binding, onResult and a
 * boolean-returning onError.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public interface GuiCallback<T> extends Callback<T> {

    void cancel();

    @Override
    boolean isCancelled();

    void setTask(AsyncTask asyncTask);

    void onResult(T result);

    boolean onError(Exception e);

}
