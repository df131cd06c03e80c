/*
 * Answers connectivity questions by reading WifiManager, ConnectivityManager, TelephonyManager and
 * system settings. Each method queries live system state on every call and keeps nothing between
 * calls. Wi-Fi link, active network, mobile availability, SIM presence and the Wi-Fi sleep setting
 * are checked independently, and none of the methods call one another.
 */
package com.bridato.syncdrive.android.model.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiStatusProvider {
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;
    private final Log log;
    private final ContentResolver contentResolver;
    private final Build build;

    @Inject
    public WifiStatusProvider(WifiManager wifiManager, ConnectivityManager connectivityManager, TelephonyManager telephonyManager, Log log, ContentResolver contentResolver, Build build) {
        log.verboseFormat("util.WifiStatusProvider", "WifiStatusProvider()");
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.log = log;
        this.contentResolver = contentResolver;
        this.build = build;
    }

    /**
     * Checks wifi connection state. Should not be used to check internet connectivity. This is a fine grain wifi check.
     * In order to check Internet connectivity please use @link isInternetConnected function
     *
     * @return true if wifi is enabled, has an SSID and an IP address
     */
    public final boolean isWifiConnected() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        boolean connected;

        // The radio must be enabled, the info non-null and the SSID non-empty before the IP is
        // read. An address of 0 still counts as not connected.
        if (wifiManager.isWifiEnabled()
                && wifiInfo != null
                && null != wifiInfo.getSSID()
                && !wifiInfo.getSSID().isEmpty()) {
            int ip = wifiInfo.getIpAddress();
            connected = 0 != ip;
            // The log prints the four bytes of the int from the most significant one down.
            log.verboseFormat("util.WifiStatusProvider", "isWifiConnected(): %b, IP=%d.%d.%d.%d",
                    connected, (ip >> 24) & 0xFF, (ip >> 16) & 0xFF, (ip >> 8) & 0xFF, ip & 0xFF);
        } else {
            log.verboseFormat("util.WifiStatusProvider", "isWifiConnected(): false, IP=0.0.0.0");
            connected = false;
        }

        return connected;
    }

    /**
     * Checks Internet connection state.
     *
     * @return true if the active network is connected and no captive portal was detected
     */
    public final boolean isInternetConnected() {
        NetworkInfo wifiInfo = null;
        // A null ConnectivityManager leads to false rather than an exception.
        if (connectivityManager != null) {
            wifiInfo = connectivityManager.getActiveNetworkInfo();
        }
        // A connected active network of any type passes unless its extra info equals
        // "captive_portal_detected", compared ignoring case. Null extra info passes.
        return wifiInfo != null
                && wifiInfo.isConnected()
                && (wifiInfo.getExtraInfo() == null || !"captive_portal_detected".equalsIgnoreCase(wifiInfo.getExtraInfo()));
    }

    public final int getActiveNetworkType() {
        NetworkInfo wifiInfo = null;
        if (connectivityManager != null) {
            wifiInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns the ConnectivityManager type constant of the active network, or -1 when there is
        // none or it is not connected.
        if(wifiInfo != null && wifiInfo.isConnected()) {
            return  wifiInfo.getType();
        } else {
            return -1;
        }
    }

    @SuppressLint("NewApi")
    public final boolean isNetworkAvailable() {
        NetworkInfo mobile = null;
        // From API 23 on, the first connected network of mobile type is used. Older releases ask
        // for the mobile network directly by type, without requiring it to be connected.
        if (23 <= Build.getSdkInt()) {
            // on API 23+ look for a connected mobile network among all networks
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobile = networkInfo;
                    break;
                }
            }
        } else {
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        // Only isAvailable decides the result, and it is false when no matching network was found.
        return (mobile != null && mobile.isAvailable());
    }

    public final boolean isSimPresent() {

        int simState = telephonyManager.getSimState();
        int phoneState = telephonyManager.getPhoneType();

        // False only when the SIM is reported absent, or its state is unknown while the phone type
        // is NONE. Every other state, such as locked or ready, counts as present.
        return !(TelephonyManager.SIM_STATE_ABSENT == simState ||
                (TelephonyManager.SIM_STATE_UNKNOWN == simState
                        && TelephonyManager.PHONE_TYPE_NONE == phoneState));
    }

    /**
     * TRUE if wifi or mobile data connection is up
     */
    public final boolean isWifiOrMobileConnected() {
        boolean connected = false;
        // Stops at the first Wi-Fi or mobile entry that is connected; other network types are
        // ignored.
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (ConnectivityManager.TYPE_MOBILE == networkInfo.getType() ||
                    ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                if (networkInfo.isConnected()) {
                    connected = true;
                    break;
                }
            }
        }
        return connected;
    }

    /**
     * Returns the wifi sleep policy as a human readable string.
     *
     * @return the wifi sleep policy
     */
    public final String getWifiSleepPolicy() {
        String wifiSleepPolicyString = "";
        // An unset setting reads as WIFI_SLEEP_POLICY_DEFAULT. A value outside the three known
        // constants returns the empty string.
        int wifiSleepPolicy = Settings.System.getInt(contentResolver,
                Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        switch (wifiSleepPolicy) {
            case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
                wifiSleepPolicyString = "WIFI_SLEEP_POLICY_DEFAULT";
                break;
            case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                wifiSleepPolicyString = "WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED";
                break;
            case Settings.System.WIFI_SLEEP_POLICY_NEVER:
                wifiSleepPolicyString = "WIFI_SLEEP_POLICY_NEVER";
                break;
        }
        return wifiSleepPolicyString;
    }
}
