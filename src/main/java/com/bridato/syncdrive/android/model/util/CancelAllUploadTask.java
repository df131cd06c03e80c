/*
 * Background task that marks the shared SyncState as cancelled and then cancels every upload in
 * the UploadQueue, yielding Boolean.TRUE; its parameters are ignored.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;

public class CancelAllUploadTask extends AsyncTask {

    private final UploadQueue uploadQueue;

    private final SyncState syncState;

    @Inject
    public CancelAllUploadTask(Log log, LooperUtils looperUtils, UploadQueue uploadQueue, SyncState syncState) {
        super(log, looperUtils);
        this.uploadQueue = uploadQueue;
        this.syncState = syncState;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The flag is set first, so the cancelled state is already recorded before any upload is
        // stopped.
        syncState.setCancelled(true);
        uploadQueue.cancelAll();
        return Boolean.TRUE;
    }
}
