/*
 * Listens for network changes and starts VastCachingService through the stored context each time
 * connectivity is reported; reports of a lost connection do nothing.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;
import android.content.Intent;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;

class VastCacheDelegate implements NetworkMonitor.NetworkMonitorListener {
    private static final SDKLogger logger = SDKLogger.getLogger(VastCacheDelegate.class);
    private Context context;

    @Override
    public final void onNetworkStateChanged(boolean isConnected) {
        // Every true notification sends another startService call, so repeated reconnects each
        // deliver a new intent.
        if (isConnected) {
            Intent intent = new Intent(this.context, VastCachingService.class);
            this.context.startService(intent);
        }
    }
}
