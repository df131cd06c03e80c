/*
 * Decides whether the device lacks a usable connection by trying Wi-Fi first and falling back to
 * the active network's type. Every call asks the ConnectivityManager afresh, so nothing is cached
 * between calls. On API level 23 and above the Wi-Fi check scans all networks; below that it asks
 * for the Wi-Fi network info directly.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;

public class NetworkCheck {

    private final Log log;
    private final ConnectivityManager mConnectivityManager;
    private final Build mBuild;
    private static final String LOG_TAG = NetworkCheck.class.getSimpleName();

    @Inject
    public NetworkCheck(Log log, ConnectivityManager connectiyManager, Build build) {
        this.log = log;
        mConnectivityManager = connectiyManager;
        mBuild = build;
    }

    /**
     * Returns false when Wi-Fi is connected or connecting, or else when the active network is a
     * mobile type; in every other case, including no active network, it returns true. The mobile
     * check runs only after Wi-Fi fails.
     */
    public boolean isNetworkNotReachable() {
        boolean networkIsNotReachable = true;
        boolean networkIsReachableOverWIFI = isWifiUsable();

        if (!networkIsReachableOverWIFI) {
            boolean networkIsReachableOverMobileNetwork = isNetworkAvailable();
            log.verboseFormat(LOG_TAG, "isMobileNetwork : " + networkIsReachableOverMobileNetwork);
            if (networkIsReachableOverMobileNetwork) {
                networkIsNotReachable = false;
            }
        } else {
            log.verboseFormat(LOG_TAG, "isWIFI : " + networkIsReachableOverWIFI);
            if (networkIsReachableOverWIFI) {
                networkIsNotReachable = false;
            }
        }
        return networkIsNotReachable;
    }

    /**
     * Only TYPE_MOBILE and TYPE_MOBILE_HIPRI count; a null active network, or one of any other
     * type, yields false.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && (ConnectivityManager.TYPE_MOBILE == activeNetwork.getType() || ConnectivityManager.TYPE_MOBILE_HIPRI == activeNetwork.getType());
    }

    private boolean isWifiUsable() {
        return isWifiConnected();
    }
    
    @SuppressLint("NewApi")
    private boolean isWifiConnected() {
        NetworkInfo wifiNetworkInfo = null;

        // On this path a network must already report isConnected to be picked, so a Wi-Fi network
        // that is only connecting counts just on older API levels.
        if (23 <= Build.getSdkInt()) {
            // look for a connected WIFI network among all networks
            for (Network nw : mConnectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(nw);
                if (null != networkInfo && networkInfo.isConnected() && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    wifiNetworkInfo = networkInfo;
                    break;
                }
            }
        } else {
            wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        return null != wifiNetworkInfo && wifiNetworkInfo.isConnectedOrConnecting();
    }
}
