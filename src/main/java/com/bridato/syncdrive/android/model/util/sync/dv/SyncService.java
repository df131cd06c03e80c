/*
 * Bound service that hands the binder of the injected SyncAdapter to any client that binds, and
 * logs its own creation and destruction.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class SyncService extends InjectedService {

    @Inject
    Log mLog;
    @Inject
    SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mLog.debug("SyncService", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLog.debug("SyncService", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the binder of the same SyncAdapter instance, since that class is a
        // @Singleton in its injection scope.
        return mSyncAdapter.getSyncAdapterBinder();
    }

}
