/*
 * Downloads carrier configuration and reports the outcome to an optional Handler as an empty
 * message. doInBackground asks the updater for carrier details, then asks the manager to apply
 * them. It sends MESSAGE_DOWNLOAD_SUCCESS only when the details are non-null and
 * updateCarrierDetails returns true. Null details, a false update or a ModelException each send
 * MESSAGE_DOWNLOAD_FAILURE. With a null handler it only logs.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.os.Handler;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class DownloadConfigTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DownloadConfigTask.class.getSimpleName();

    private final Log mLog;

    /**
     * May be null, so every send below is guarded; without a handler the outcome shows only in the
     * log.
     */
    private final Handler mHandler;

    private final ApiConfigUpdater mApiConfigUpdater;
    private final ApiConfigManager mApiConfigManager;

    /**
     * These are the Message.what codes the handler receives: 0 for success and 1 for failure.
     */
    public static final int MESSAGE_DOWNLOAD_SUCCESS = 0;

    public static final int MESSAGE_DOWNLOAD_FAILURE = 1;


    public DownloadConfigTask(final @Provided Log log,
                              final @Provided LooperUtils looperUtils,
                              final @Provided ApiConfigUpdater apiConfigUpdater,
                              final @Provided ApiConfigManager apiConfigManager,
                              Handler handler) {
        super(log, looperUtils);
        mHandler = handler;
        mLog = log;
        mApiConfigUpdater = apiConfigUpdater;
        mApiConfigManager = apiConfigManager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mLog.verboseFormat(TAG, "Downloading the config");
            // When getCarrierDetails returns null, the failure message is sent.
            if (mApiConfigUpdater.getCarrierDetails() != null) {
                mLog.verboseFormat(TAG, "Got the config");
                // A false return means the fetched details could not be applied, which is reported
                // as a failure even though the download worked.
                if (!mApiConfigManager.updateCarrierDetails()) {
                    mLog.warn(TAG, "Single OPCO couldn't be set !!");
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILURE);
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_SUCCESS);
                    }
                }
            } else if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILURE);
            }
        } catch (ModelException e) {
            // Only ModelException is caught here; any other exception leaves the method without
            // sending a message.
            mLog.warn(TAG, "Got Exception while retrieving config, message=%s, %s", e.getMessage(), e);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILURE);
            }
        }
        // The Void result carries nothing; callers learn the outcome only through the handler.
        return null;
    }
}
