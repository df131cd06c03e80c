/*
 * Declares the contract for a download controller: pausing and resuming all downloads; starting,
 * limiting and counting them; downloading one item, with results reported through a
 * FileTask.Callback and a Path returned; querying file content and building a download URL for a
 * client ID; and checking or cancelling a download by its numeric ID. downloadFile can throw both
 * ModelException and HttpException.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.transport.FileTask;

import java.io.File;

import org.apache.http.HttpException;

public interface FileDownloadController {

    boolean isPaused();

    void setPaused(final boolean isPaused);

    void pauseAll();

    void resumeAll();

    Path downloadFile(final boolean preventResume, final RemoteFileManager.Status status,
                      final ItemQueryDto query,
                      final FileTask.Callback<Path> callback,
                      final File[] toBeSkipped)
            throws ModelException, HttpException;

    ContentQueryResponse queryContent(final FileDetailQueryParameters query,
                                      final String clientID) throws ModelException;

    boolean isDownloadCanceled(final long idDownload);

    boolean isFileDownloaded(final long idDownload);

    /**
     * There are two cancelAll overloads: this one targets a single download ID and returns a
     * Boolean, while the one below takes no argument and returns nothing.
     */
    Boolean cancelAll(final long idDownload);

    void cancelAll();

    void startDownloads();

    void setDownloadLimit(final int maxLimit);

    int getActiveCount();

    int getQueuedCount();

    String getDownloadUrl(final FileDetailQueryParameters queryParameters, final String clientID);

    Boolean isDownloadPending(long size);
}
