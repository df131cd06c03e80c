/*
 * Tracks the type of the connected active network and notifies listeners when it changes.
 * startListening seeds activeNetworkType from ConnectivityManager and registers for
 * CONNECTIVITY_ACTION. Each broadcast re-reads the active network. It posts CONNECTED with the
 * type only when that type differs from the stored one, and DISCONNECTED whenever nothing is
 * connected. New listeners get onConnected with the stored type, or onDisconnected when it is -1.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ConnectivityState extends AbstractStateReceiver {

    public enum Command {
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener extends StateListener {

        public void onDisconnected();

        public void onConnected(int networkType);
    }

    /**
     * -1 means no connected network; any other value is a NetworkInfo.getType() result.
     */
    private int activeNetworkType = -1;

    private final Context context;
    private final ConnectivityManager connectivityManager;

    @Inject
    public ConnectivityState(Context context, Log log, ConnectivityManager connectivityManager,@Named("main") Looper looper) {
        super(log,looper);
        log.verboseFormat("ConnectivityState", "ConnectivityState()");
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    public final void startListening() {
        log.verboseFormat("ConnectivityState", "listen()");

        // The state is seeded before registering, so listeners added now get the current state,
        // and a later broadcast reporting the same type does not notify again.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                activeNetworkType = networkInfo.getType();
            }
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public final void stopListening() {
        log.verboseFormat("ConnectivityState", "forget()");
        // Call only after startListening: unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, and nothing here catches it.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log.verboseFormat("ConnectivityState", "> onReceive(%s)", action);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Print the status of networkInfo for debugging purpose
            if (networkInfo == null) {
                log.verboseFormat("ConnectivityState", "0, networkInfo==null");
            } else {
                log.verboseFormat("ConnectivityState", "0, networkInfo.type=%d, networkInfo.state=%s",
                        networkInfo.getType(), networkInfo.getState());
            }

            // When the first read shows no connected network, the active network is queried once
            // more before the result is used.
            if (networkInfo == null || !networkInfo.isConnected()) {
                networkInfo = connectivityManager.getActiveNetworkInfo();

                // Print the status of networkInfo for debugging purpose
                if (networkInfo == null) {
                    log.verboseFormat("ConnectivityState", "1, networkInfo==null");
                } else {
                    log.verboseFormat("ConnectivityState", "1, networkInfo.type=%d, networkInfo.state=%s",
                            networkInfo.getType(), networkInfo.getState());
                }
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                int networkType = networkInfo.getType();
                log.verboseFormat("ConnectivityState", "activeNetworkType=%d", networkType);
                /* Check if the network change from one network to the other
                 */
                if (activeNetworkType != networkType) {
                    log.verboseFormat("ConnectivityState", "network change: %d-->%d", activeNetworkType, networkType);
                    activeNetworkType = networkType;
                    callListeners(Command.CONNECTED, networkType);
                }
            } else {
                log.verboseFormat("ConnectivityState", "network change: %d--> -1", activeNetworkType);
                // This resets the state and notifies listeners even when it is already -1, so
                // listeners can receive onDisconnected several times in a row.
                activeNetworkType = -1;
                callListeners(Command.DISCONNECTED, null);
            }
        }

        log.verboseFormat("ConnectivityState", "< onReceive()");
    }

    @Override
    protected final void notifyInitialState(StateListener listener) {
        // Listeners must implement ConnectivityState.Listener, or this cast throws
        // ClassCastException.
        Listener it = (Listener) listener;

        if (activeNetworkType < 0) {
            it.onDisconnected();
        } else {
            it.onConnected(activeNetworkType);
        }
    }

    public final int getActiveNetworkType() {
        return activeNetworkType;
    }

    @Override
    protected final void notifyListener(StateListener listener, Object command, Object extra) {
        switch ((Command) command) {
            case CONNECTED:
                // CONNECTED carries the network type boxed as an Integer; a null extra is skipped.
                if(extra!=null) {
                    int connectivityType = ((Integer) extra).intValue();
                    Listener it = (Listener) listener;
                    it.onConnected(connectivityType);
                }
                break;

            case DISCONNECTED:
                Listener it = (Listener) listener;
                it.onDisconnected();
                break;
        }
    }
}
