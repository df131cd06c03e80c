/*
 * List callback contract similar to GuiCallback, except that onError returns nothing and setTask
 * takes a generic AsyncTask; it also declares a four-value ProgressAction enum.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public interface ListGuiCallback<T> extends Callback<T> {

    enum ProgressAction {
        STARTED, PROGRESS, FINISHED, NO_SEARCH_RESULTS
    }
    
    void cancel();

    void setTask(AsyncTask<?, ?, ?> asyncTask);

    void onError(Exception e);

    void onResult(T result);

}
