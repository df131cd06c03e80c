/*
 * Answers a background permission request as fully refused when its notification is cancelled. It
 * reads the callback PendingIntent and the PermissionRequest from the broadcast, builds a DENIED
 * result for each requested permission, and sends them to the callback. The reply uses the same
 * extra keys as PermissionManager's permission-callback message. Broadcasts with any other action
 * are ignored.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import java.util.Arrays;

import javax.inject.Inject;

public class PermissionNotificationCancelledReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log log;

    @Inject
    IntentFactory intentFactory;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.minonia.syncdrive.action.NOTIFICATION_CANCELLED".equals(intent.getAction())) {
            PendingIntent callback = intent.getParcelableExtra(
                    "com.minonia.syncdrive.extra.PERMISSION_CALLBACK");
            PermissionRequest request = intent.getParcelableExtra(
                    "com.minonia.syncdrive.extra.PERMISSION_REQUEST");
            // A broadcast without the request extra makes this line throw.
            String[] permissions = request.getPermissions();
            int requestCode = request.getRequestType();
            int[] results = new int[permissions.length];
            // Every slot is DENIED, e.g. three permissions give {-1, -1, -1}.
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            // The request code is the request's own type, so the receiver of the callback can
            // match it to its request.
            Intent result = IntentFactory.createIntent()
                    .putExtra("com.bridato.syncdrive.android.permission.extra.PERMISSIONS", permissions)
                    .putExtra("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS", results)
                    .putExtra("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE", requestCode);
            try {
                // If the PendingIntent has been cancelled, this is only logged at debug level and
                // nothing is retried.
                callback.send(context, 0, result);
            } catch (PendingIntent.CanceledException e) {
                log.debug("PermissionNotificationReceiver", "background permission request cancelled");
            }
        }
    }
}
