/*
 * Finds out in the background whether local documents are present and sends the Boolean answer to
 * a ListGuiCallback. checkDocuments may reuse the handler's last scan result or start a new scan.
 * Any exception from either is kept in the error field, which onPostExecute reads. There is no
 * onPreExecute step; the task only reads the handler's state.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class LocalDocumentsTask extends AsyncTask<Void, Void, Boolean> {

    private ListGuiCallback<Boolean> callback;
    private final LocalDocumentsHandler handler;

    /**
     * Set only when checkDocuments throws; it stays null when the handler itself returns null.
     */
    private Exception error;

    public LocalDocumentsTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided LocalDocumentsHandler handler,
            ListGuiCallback<Boolean> callback) {
        super(log, looperUtils);
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkDocuments();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result, from the handler or from a caught exception, reaches the callback as
        // onError.
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(error);
            }
        } else {
            mLog.error("LocalDocumentsTask", "callback is null");
        }
    }

    private Boolean checkDocuments() {
        Boolean result = null;
        try {
            // The saved result is reused only when the handler is both notified and scanning; if
            // either is false, a full scan runs.
            if (handler.isNotified() && handler.isScanning()) {
                mLog.verboseFormat("LocalDocumentsTask", "return last result");
                result = handler.getScanResult();
            } else {
                mLog.verboseFormat("LocalDocumentsTask", "checking...");
                result = handler.scanDocuments();
            }
        } catch (Exception ex) {
            error = ex;
        }
        return result;
    }
}
