package com.bridato.syncdrive.android.ui.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * Logs the user out on the "<package>.LOGOUT" broadcast (SyncDrive registers it; LogoutUtil and the
 * account authenticator send it). The broadcast must carry this app's signing certificate under
 * "cert_bytes", else it is ignored. The logout runs as from the application: WipeService resets the
 * data.
 */
public class LogoutReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log mLog;

    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (!mPackageSignatureHelper.isValidSignature(intent.getByteArrayExtra("cert_bytes"))) {
            mLog.warn("LogoutReceiver", "logout broadcast without this app's signature ignored");
            return;
        }
        mLogOutTaskFactory.create(context.getApplicationContext(), true, null).execute();
    }
}
