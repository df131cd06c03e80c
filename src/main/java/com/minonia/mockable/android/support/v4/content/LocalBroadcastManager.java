package com.minonia.mockable.android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Delivers only within this process. The injected Context is held for this singleton's lifetime,
 * so it should be the application context.
 */
@Singleton
public class LocalBroadcastManager {

    private Context context;

    @Inject
    LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * Register a receive for any local broadcasts that match the given IntentFilter.
     *
     * @param receiver   The BroadcastReceiver to handle the broadcast.
     * @param intentFilter  Selects the Intent broadcasts to receive.
     */
    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter){
        // getInstance returns the same per-process manager on every call. Unregister with the same
        // receiver object.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Unregister a previously registered BroadcastReceiver.
     *
     * @param receiver   The BroadcastReceiver to unregister.
     */
    public final void unregisterReceiver(BroadcastReceiver receiver){
        // Removes the receiver from every filter it was registered with. A receiver that was never
        // registered is ignored.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Broadcast the given intent to all interested local BroadcastReceivers.
     *
     * @param intent The Intent to broadcast.
     */
    public final void sendBroadcast(Intent intent){
        // Returns before the receivers run; they are called later on the main thread.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
