/*
 * Handles two kinds of broadcasts. A package-replaced broadcast marks the local file cache when
 * the replaced package is this app. The sync-pending and retry-pending actions are forwarded to
 * SyncManagerService, with the account name copied and the original intent attached.
 */
package com.bridato.syncdrive.android.ui.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.util.sync.dv.LocalFileCacheInitializer;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class SyncReceiver extends InjectedBroadcastReceiver {

	private static final String TAG = SyncReceiver.class.getSimpleName();

	@Inject
	Log mLog;

	@Inject
	IntentFactory mIntentFactory;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

        // Stopping here on a null intent or action also keeps the equals and equalsIgnoreCase
        // calls below from throwing.
        if (intent == null || intent.getAction() == null) {
            mLog.e(TAG, "onReceive Invoked with null intent or null action");
            return;
        }
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // -1 is the fallback when the broadcast carries no EXTRA_UID.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

            try {
                // Without a uid, or when the package lookup fails, the cache is marked anyway
                boolean replacedPackageIsCurrentOne =
                        -1 == uid || uid ==
                                context.getPackageManager().getApplicationInfo(
                                context.getPackageName(), 0).uid;
                if (replacedPackageIsCurrentOne) {
                    LocalFileCacheInitializer.markPackageReplaced(context);
                }
            } catch (PackageManager.NameNotFoundException ignore) {
                // If this app's own package cannot be looked up, the cache is still marked.
                LocalFileCacheInitializer.markPackageReplaced(context);
            }
        }

        // This is not an else branch, so a package-replaced intent also reaches this check but
        // matches neither action. The comparisons ignore case.
        if (intent.getAction().equalsIgnoreCase("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING")
				|| intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING")) {
			mLog.verboseFormat(TAG, "onReceive Invoked");
			Intent localIntent = IntentFactory.createIntentForClass(context, SyncManagerService.class);
			localIntent.setAction("com.minonia.android.sync.contentHub.service.ReceiverAction");
			// Tags the service intent with SYNC_RECEIVER set to true.
			localIntent.putExtra("SYNC_RECEIVER", true);
			if (intent.hasExtra("com.minonia.android.sync.extra.ACCOUNT_NAME")) {
				localIntent.putExtra("com.minonia.android.sync.extra.ACCOUNT_NAME",
						intent.getExtras().getString("com.minonia.android.sync.extra.ACCOUNT_NAME"));
			}
			// The whole incoming intent travels to the service as a parcelable extra under
			// OP_TRIGGER.
			localIntent.putExtra("OP_TRIGGER", intent);
			try {
				// Any exception from startService is logged at verbose level and swallowed, so the
				// broadcast still finishes normally.
				context.startService(localIntent);
			} catch (Exception e) {
				mLog.verboseFormat(TAG, "Exception at startService(SyncManagerService.class)");
			}
		}
	}

}
