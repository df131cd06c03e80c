/*
 * Finds where the content for a file can be found, and reports a ContentQueryResponse to a
 * GuiCallback. In localOnly mode it asks the download controller for a local download URL, using
 * the path given to setPath. Otherwise it hashes the file named by the first branch of the query
 * parameters and looks that checksum up in the vault database's file table. A matching row gives
 * an ACCOUNT response carrying its content token, and no match hands the checksum to the download
 * controller. onPreExecute records a start time, which getElapsedTime measures against.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class FileExistenceTask extends AsyncTask<Void, Void, ContentQueryResponse> {
    private ModelException error;
    private final GuiCallback<ContentQueryResponse> callback;
    private final FileDownloadController downloadController;
    private final FileDetailQueryParameters queryParameters;
    private final DescriptionItem descriptionItem;
    private final Security security;
    private final VaultDatabase vaultDatabase;
    private final boolean localOnly;
    /**
     * Zero until onPreExecute runs; getElapsedTime relies on that to return 0 for a task that has
     * not started.
     */
    private long startTime;
    /**
     * Read only in the localOnly branch; setPath must be called before the task runs for the value
     * to be used, otherwise null is passed on.
     */
    private String path;

    public FileExistenceTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided Security security,
            @Provided VaultDatabase vaultDatabase,
            @Provided FileDownloadController downloadController,
            FileDetailQueryParameters queryParameters, DescriptionItem descriptionItem,
            GuiCallback<ContentQueryResponse> callback, boolean localOnly) {
        super(log, looperUtils);
        this.security = security;
        this.vaultDatabase = vaultDatabase;
        this.downloadController = downloadController;
        this.queryParameters = queryParameters;
        this.callback = callback;
        this.localOnly = localOnly;
        this.descriptionItem = descriptionItem;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected ContentQueryResponse doInBackground(Void... params) {
        return queryContent();
    }

    @Override
    protected void onPostExecute(ContentQueryResponse result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onError(new ModelException("", "no"));
            }
        }
    }

    private ContentQueryResponse queryContent() {
        ContentQueryResponse result = null;
        try {
            if(localOnly){
                String downloadUrl = downloadController.getDownloadUrl(queryParameters,this.path);
                result = new ContentQueryResponse();
                // A null URL still yields a response, marked NONE, so the callback gets onResult
                // rather than onError.
                result.setLocation(downloadUrl != null ? ContentQueryResponse.Location.LOCAL : ContentQueryResponse.Location.NONE);
                result.setName(downloadUrl);
                result.setDescription(descriptionItem);
            }
            else {
                // Needs at least one branch in the query parameters; only the first branch's path
                // is hashed and used as the name.
                String checksum = security.hashFile(queryParameters.getListOfBranches().get(0).getPath());
                // The checksum is stored on the item before the lookup, so it stays set whichever
                // branch below produces the result.
                descriptionItem.setChecksum(checksum);
                SQLiteDatabase sqLiteDatabase = vaultDatabase.getReadableDatabase();
                Cursor cursor =
                        sqLiteDatabase.query("file", new String[] {
                                        "contentToken" }, "checksum=?",
                                new String[] { checksum }, null, null, null);
                // Only the first matching row is used; its single selected column is the content
                // token.
                if (cursor != null && cursor.moveToFirst()) {
                    String token = cursor.getString(0);
                    result = new ContentQueryResponse();
                    result.setLocation(ContentQueryResponse.Location.ACCOUNT);
                    result.setName(queryParameters.getListOfBranches().get(0).getPath());
                    result.setDescription(descriptionItem);
                    result.setContentToken(token);
                }
                cursor.close();
                if (result == null) {
                    // Reached only when no row matched; the server query gets the checksum already
                    // computed so it does not have to be hashed again.
                    result = downloadController.queryContent(queryParameters, checksum);
                    result.setDescription(descriptionItem);
                }
            }
        } catch (ModelException ex) {
            error = ex;
        }
        return result;
    }

    public final long getElapsedTime() {
        // For example, startTime 1000 and a current time of 1250 give 250 ms; before onPreExecute
        // it gives 0.
        return 0 < startTime ? System.currentTimeMillis() - startTime : 0;
    }

    public final void setPath(String path) {
        this.path = path;
    }
}
