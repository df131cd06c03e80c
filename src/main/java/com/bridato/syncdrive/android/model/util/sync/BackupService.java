/*
 * Service that hosts a single BackupAdapter and hands its sync binder to the system. The adapter
 * is created once in onCreate from the injected factory, so onBind returns the same adapter's
 * binder on every bind.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class BackupService extends InjectedService {
    @Inject
    Log log;

    @Inject
    BackupAdapterFactory backupAdapterFactory;

    BackupAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        log.verboseFormat("BackupService", "onCreate");
        adapter = backupAdapterFactory.create();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        log.verboseFormat("BackupService", "onBind ", intent);
        return adapter.getSyncAdapterBinder();
    }
}
