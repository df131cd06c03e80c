/*
 * Keeps one shared monitor whose connectivity receiver refreshes a cached network description on
 * each broadcast. getInstance creates it lazily from the current application, and close
 * unregisters it so the next call starts fresh. getNetworkDescription prefers the cached text and
 * otherwise describes the network on demand. Both the monitor and the fallback build their text
 * with describe.
 */
package com.altarel.util;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the device's network while transfers run: the instance listens for connectivity
 * changes until {@link #close()}, and {@link #getNetworkDescription()} describes the current
 * network for the transfer log.
 */
public final class SignalMonitor {

    /**
     * Created in getInstance and cleared in close, both under the class lock.
     */
    private static SignalMonitor instance;

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            lastDescription = describe(c);
        }
    };
    /**
     * Volatile because the receiver writes it on the main thread while getNetworkDescription may
     * read it from any thread.
     */
    private volatile String lastDescription;

    public static synchronized SignalMonitor getInstance() {
        if (instance == null) {
            instance = new SignalMonitor(ActivityThread.currentApplication());
        }
        return instance;
    }

    private SignalMonitor(Context context) {
        this.context = context;
        // With no application the context is null: nothing is registered and lastDescription stays
        // null, so getNetworkDescription describes the network on demand.
        if (context != null) {
            lastDescription = describe(context);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Stops listening; the next getInstance() starts a new monitor. */
    public void close() {
        synchronized (SignalMonitor.class) {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
            // Clears the shared slot only if it still holds this monitor, so closing an older
            // monitor leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** e.g. "network: WIFI connected", "network: MOBILE/LTE connected (Type_4G)" or "network: none". */
    public static String getNetworkDescription() {
        SignalMonitor monitor;
        synchronized (SignalMonitor.class) {
            monitor = instance;
        }
        if (monitor != null && monitor.lastDescription != null) {
            return monitor.lastDescription;
        }
        Context context = ActivityThread.currentApplication();
        return context != null ? describe(context) : "network: unknown";
    }

    private static String describe(Context context) {
        NetworkInfo info = Connectivity.getActiveNetworkInfo(context);
        if (info == null) {
            return "network: none";
        }
        StringBuilder sb = new StringBuilder("network: ").append(info.getTypeName());
        if (info.getSubtypeName() != null && info.getSubtypeName().length() > 0) {
            sb.append('/').append(info.getSubtypeName());
        }
        sb.append(info.isConnected() ? " connected" : " not connected");
        // Only connected non-Wi-Fi networks get the family suffix; a disconnected network ends at
        // "not connected".
        if (info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI) {
            sb.append(" (").append(Connectivity.getNetworkTypeFamily(info.getType(), info.getSubtype())).append(')');
        }
        return sb.toString();
    }
}
