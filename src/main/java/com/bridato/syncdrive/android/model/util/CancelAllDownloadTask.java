/*
 * Background task that cancels everything in the download queue through DownloadQueue.cancelAll,
 * logs once that call returns, and yields Boolean.TRUE; its parameters are ignored.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;

public class CancelAllDownloadTask extends AsyncTask {

    private final DownloadQueue downloadQueue;

    @Inject
    public CancelAllDownloadTask(Log log, LooperUtils looperUtils, DownloadQueue downloadQueue) {
        super(log, looperUtils);
        this.downloadQueue = downloadQueue;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        downloadQueue.cancelAll();
        mLog.verboseFormat("CancelAllDownloadTask", "after cancelAll");

        return Boolean.TRUE;
    }
}
