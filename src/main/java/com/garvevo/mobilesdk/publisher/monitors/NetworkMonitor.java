/*
 * A BroadcastReceiver that turns connectivity broadcasts into a single on/off flag for one
 * listener. start registers it for connectivity changes, and stop removes it.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device goes on or off line.
 */
public class NetworkMonitor extends BroadcastReceiver {

    public interface NetworkMonitorListener {
        void onNetworkStateChanged(boolean isConnected);
    }

    private final NetworkMonitorListener listener;

    public NetworkMonitor(NetworkMonitorListener listener) {
        this.listener = listener;
    }

    public final void start(Context context) {
        // Must be balanced by stop on the same context. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public final void stop(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the current active network instead of the broadcast's extras. No active network
        // (null) reports false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        listener.onNetworkStateChanged(info != null && info.isConnected());
    }
}
