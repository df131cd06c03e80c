/*
 * Each call asks the package manager afresh for the receivers of SMS_DELIVER, keeps those that
 * require BROADCAST_SMS and returns one entry per package with its label; nothing is cached or
 * shared between calls.
 */
package com.bridato.syncdrive.android.model.sms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps that can be the default SMS app: those whose receiver takes SMS_DELIVER
 * under the BROADCAST_SMS permission, as the package manager lists them.
 */
public final class SmsApplication {

    /** One such app. */
    public static class SmsApplicationData {
        public final String applicationName;
        public final String packageName;

        public SmsApplicationData(String applicationName, String packageName) {
            this.applicationName = applicationName;
            this.packageName = packageName;
        }

        @Override
        public String toString() {
            return applicationName + " (" + packageName + ")";
        }
    }

    private SmsApplication() {
    }

    /**
     * Returns an empty list when no receiver qualifies; the order is the order the package manager
     * returns.
     */
    public static List<SmsApplicationData> getApplicationList(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
                new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0);
        List<SmsApplicationData> applications = new ArrayList<SmsApplicationData>();
        // A package may declare several such receivers, so seen keeps only its first one and each
        // package is listed once.
        List<String> seen = new ArrayList<String>();
        for (ResolveInfo resolveInfo : receivers) {
            ActivityInfo receiver = resolveInfo.activityInfo;
            // A receiver without activity info, with any other permission (or none), or of a
            // package already listed is skipped.
            if (receiver == null || !Manifest.permission.BROADCAST_SMS.equals(receiver.permission)
                    || seen.contains(receiver.packageName)) {
                continue;
            }
            seen.add(receiver.packageName);
            applications.add(new SmsApplicationData(
                    String.valueOf(resolveInfo.loadLabel(packageManager)), receiver.packageName));
        }
        return applications;
    }
}
