/*
 * Broadcast receiver that passes each broadcast it gets to the host's connectivity handler, but
 * only while the host's connected flag is set.
 */
package com.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
    final AdCore host;

    ConnectivityReceiver(AdCore adCore) {
        host = adCore;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (host.connected)
            host.handleConnectivityChange();
    }
}
