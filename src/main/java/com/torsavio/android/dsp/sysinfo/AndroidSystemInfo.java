package com.torsavio.android.dsp.sysinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * The SystemInfo service that answers the device's own properties (maker, model, software
 * version, device id and the line's phone number) from the Android platform.
 */
public class AndroidSystemInfo implements BundleActivator, SystemInfo {

    private Context context;

    /**
     * Used by the framework, which sets the context in start.
     */
    public AndroidSystemInfo() {
    }

    public AndroidSystemInfo(Context context) {
        this.context = context;
    }

    @Override
    public void start(BundleContext bc) throws Exception {
        context = (Context) bc.getService(Context.class.getName());
    }

    /**
     * The phone number of the device's line, or null when it is unknown or not readable.
     */
    public String getPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getProperty(String key) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "device_manufacturer":
                return Build.MANUFACTURER;
            case "device_model":
            case "android_device_model":
                return Build.MODEL;
            case "device_software_version":
                return Build.VERSION.RELEASE;
            case "device_hardware_version":
                return Build.HARDWARE;
            case "platfrom_version":
                return String.valueOf(Build.VERSION.SDK_INT);
            case "device_id":
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case "device_mdn":
            case "phoneNumber":
                return getPhoneNumber();
            default:
                return null;
        }
    }
}
