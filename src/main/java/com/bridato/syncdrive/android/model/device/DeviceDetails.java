/*
 * Supplies a device identifier and a readable device name. getId prefers the platform ANDROID_ID
 * and falls back to the app-scoped id from Installation when that is null or empty. getDeviceName
 * combines manufacturer and model, each with its first letter upper-cased.
 */
package com.bridato.syncdrive.android.model.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceDetails {

    private final Context context;

    private final Log log;

    private final DebugProperties debugProperties;

    private final TelephonyManager telephonyManager;

    @Inject
    public DeviceDetails(final Context context,
                         final Log log,
                         final DebugProperties debugProperties,
                         final TelephonyManager telephonyManager) {
        this.context = context;
        this.log = log;
        this.debugProperties = debugProperties;
        this.telephonyManager = telephonyManager;
    }

    /**
     * Upper-cases only the first character; null or empty input is returned unchanged, e.g. "model
     * x" becomes "Model x".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        return new String(arr);
    }

    public final String getId() {
        String id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        // The fallback can throw a RuntimeException if the installation file cannot be read or
        // written.
        if (TextUtils.isEmpty(id)) {
            log.verboseFormat("DeviceDetails", "getId: android id is empty, generating installation id");
            id = Installation.getId(context);
        }

        log.verboseFormat("DeviceDetails", "getId: returning id %s", id);
        return id;
    }

    public final String getDeviceName() {
        final String name;

        // The check ignores case, so manufacturer "acme" with model "Acme One" gives "Acme One",
        // while model "x1" gives "Acme X1".
        if (Build.MODEL.toUpperCase().contains(
                        Build.MANUFACTURER.toUpperCase())) {
            name = capitalize(Build.MODEL);
        } else {
            name = String.format("%s %s", capitalize(Build.MANUFACTURER),
                            capitalize(Build.MODEL));
        }

        log.verboseFormat("DeviceDetails", "name = %s", name);
        return name;
    }
}
