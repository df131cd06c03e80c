/*
 * Runs the same SyncAdapterHelper.performSync on an IntentService worker thread, for syncs started
 * by an intent rather than by the sync framework.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.Intent;
import android.content.SyncResult;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;

import javax.inject.Inject;

public class SyncAdapterIntentService extends InjectedIntentService {

    @Inject
    SyncAdapterHelper mSyncAdapterHelper;

    public SyncAdapterIntentService() {
        super(("SyncAdapterIntentService"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is ignored. Extras are null, and a fresh SyncResult is built and then
        // dropped, so its counters go nowhere.
        mSyncAdapterHelper.performSync(null, new SyncResult());
    }
}
