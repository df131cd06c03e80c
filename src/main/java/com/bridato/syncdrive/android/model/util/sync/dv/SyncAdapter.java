/*
 * Hands each sync run started by the Android sync framework to SyncAdapterHelper, passing on only
 * the extras and the result object.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncAdapter extends AbstractThreadedSyncAdapter implements SystemAttributeKeys {

    private final SyncAdapterHelper syncAdapterHelper;

    @Inject
    public SyncAdapter(Context context, SyncAdapterHelper syncAdapterHelper) {
        // The true autoInitialize flag lets the base class mark the account syncable when an
        // initialize request arrives and the syncable state is still unknown.
        super(context, true);
        this.syncAdapterHelper = syncAdapterHelper;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        syncAdapterHelper.performSync(extras, syncResult);
    }
}
