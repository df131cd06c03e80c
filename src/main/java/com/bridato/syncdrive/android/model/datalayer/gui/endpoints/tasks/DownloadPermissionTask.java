/*
 * Checks off the main thread whether one file is available remotely, and passes the Boolean answer
 * to a GuiCallback. onPreExecute registers the task with the callback. doInBackground runs
 * queryPermission, which stores any ModelException in the error field. onPostExecute then reads
 * that field when the result is null. A non-null result goes to onResult, and a null one always
 * goes to onError.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

public class DownloadPermissionTask extends AsyncTask<Void, Void, Boolean> {
    private ModelException error;
    /**
     * The sign picks the lookup in queryPermission: 0 and above use the id, and a negative value
     * uses the query parameters.
     */
    private long fileId;
    private final GuiCallback<Boolean> callback;
    private final FileController fileController;
    private final FileDetailQueryParameters queryParameters;
    private boolean useCache;
    private final Long itemId;


    @AutoFactory
    public DownloadPermissionTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided FileController fileController,
            FileDetailQueryParameters parameters, long fileId,
            GuiCallback<Boolean> callback, boolean useCache, Long itemId) {
        super(log, looperUtils);
        this.fileController = fileController;
        this.queryParameters = parameters;
        this.callback = callback;
        this.fileId = fileId;
        this.useCache = useCache;
        this.itemId = itemId;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return queryPermission();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            if (error != null) {
                callback.onError(error);
            } else {
                // Reached when the controller returned null without throwing, so the callback
                // still gets an exception object instead of null.
                callback.onError(new ModelException("", "no"));
            }
        }
    }

    private Boolean queryPermission() {
        Boolean result = null;
        try {
            // For example, fileId 42 calls checkRemoteAvailability(42, useCache, itemId), while
            // fileId -1 ignores the id and sends queryParameters instead.
            result = 0 <= fileId ? fileController.checkRemoteAvailability(fileId,useCache, itemId)
                    : fileController.checkRemoteAvailabilityByParams(queryParameters,useCache, itemId);
        } catch (ModelException ex) {
            error = ex;
        }
        return result;
    }
}
