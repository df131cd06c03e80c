/*
 * Handles a retry alarm for provisioning. It acts only when the hux_prefs store has the
 * provision_from_hybrid_hux key and NabUtil reports provisioning in error or in progress. Each
 * such run increments reprovision_retry_count. With a connected or connecting network it starts
 * SyncManagerService with a provisioning action; otherwise it passes the new count to
 * HuxRetryHelper.retry. All edits are written by a single apply at the end.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class HuxRetryAlarmReceiver extends InjectedBroadcastReceiver {

    private final String tag = HuxRetryAlarmReceiver.class.getSimpleName();

    @Inject
    HuxRetryHelper huxRetryHelper;

    @Inject
    ConnectivityManager connectivityManager;

    @Inject
    NotificationUtils notificationUtils;

    @Inject
    Log log;

    @Inject
    NabUtil nabUtil;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        SharedPreferences preferences = context.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
        boolean needToReprovision = nabUtil.isStateProvisioningError() || nabUtil.isStateProvisioningInProgress();
        // Only the key's presence matters; its stored value is never read.
        boolean isHHProvisioning = preferences.contains("provision_from_hybrid_hux");
        log.verboseFormat(tag, "isHHProvisioning=%b, needToReprovision=%b", isHHProvisioning, needToReprovision);
        if (isHHProvisioning && needToReprovision) {
            SharedPreferences.Editor editor = preferences.edit();
            // A missing count counts as 0, so the first retry records 1 and a stored 2 becomes 3.
            // The increment is saved whether or not the network is up.
            int retryCount = preferences.getInt("reprovision_retry_count", 0) + 1;
            editor.putInt("reprovision_retry_count", retryCount);

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                log.info(tag, "Got NetworkConnection and Reprovisioning is triggered");
                boolean eligibilityError = preferences.getBoolean("hybrid_hux_provision_eligibility_error", false);
                int errorCode = preferences.getInt("hybrid_hux_provisioning_error", 0);
                Intent provisionIntent = new Intent();
                // An eligibility error selects INITIATE_PROVISIONING and passes the flag as an
                // extra; otherwise DO_PROVISION is sent.
                if (eligibilityError) {
                    provisionIntent.setAction("com.minonia.hh.INITIATE_PROVISIONING");
                    provisionIntent.putExtra("hybrid_hux_provision_eligibility_error", true);
                } else {
                    provisionIntent.setAction("com.minonia.hh.DO_PROVISION");
                }
                // The explicit component sends the intent to this package's SyncManagerService.
                provisionIntent.setComponent(new ComponentName(context.getPackageName(), SyncManagerService.class.getName()));
                // Notification 17325 is cancelled only when the stored error code equals 3.
                if (3 == errorCode) {
                    notificationUtils.cancelNotification(17325);
                }
                // Both error keys are cleared before the service starts, so the next alarm does
                // not reuse them. They are removed from storage only when apply runs.
                editor.remove("hybrid_hux_provisioning_error");
                editor.remove("hybrid_hux_provision_eligibility_error");
                context.startService(provisionIntent);
            } else {
                log.info(tag, "setHuxRetryHelperAlarm() is invoked");
                huxRetryHelper.retry(retryCount);
            }
            editor.apply();
        }
    }
}
