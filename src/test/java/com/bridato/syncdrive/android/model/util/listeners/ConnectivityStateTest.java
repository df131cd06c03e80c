/*
 * Drives ConnectivityState with Robolectric's shadow ConnectivityManager. The test sets the active
 * network, sends the connectivity broadcast and idles the main looper so that the state's handling
 * runs, then checks what each Recorder heard. A Recorder logs onConnected and onDisconnected calls
 * in order and reports its listening flag, which lets one instance act as a registered listener
 * that is switched off.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connectivity broadcasts reach the transfers' listeners: the state at registration, a change
 * of network, the loss of the network; a repeated broadcast for the same network and a listener
 * that does not listen hear nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityStateTest {

    private static final class Recorder implements ConnectivityState.Listener {
        final List<String> heard = new ArrayList<>();
        /**
         * Set to false to check that a registered listener which is not listening gets no
         * callbacks.
         */
        boolean listening = true;

        @Override
        public boolean isListening() {
            return listening;
        }

        @Override
        public void onDisconnected() {
            heard.add("disconnected");
        }

        @Override
        public void onConnected(int networkType) {
            heard.add("connected " + networkType);
        }
    }

    @Test
    public void networkChangesReachTheListeners() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is already active before startListening, so the first thing a listener hears is
        // this existing state.
        network(connectivityManager, ConnectivityManager.TYPE_WIFI);
        ConnectivityState state = new ConnectivityState(context, AppGraph.get(Log.class),
                connectivityManager, Looper.getMainLooper());
        state.startListening();

        Recorder transfer = new Recorder();
        Recorder idle = new Recorder();
        idle.listening = false;
        state.addListener(transfer);
        state.addListener(idle);
        // Idling runs the work queued on the main looper handed to ConnectivityState, which
        // delivers the registration-time state.
        shadowOf(Looper.getMainLooper()).idle();

        network(connectivityManager, ConnectivityManager.TYPE_MOBILE);
        context.sendBroadcast(connectivityChange(context));
        // The same mobile broadcast is sent twice but must yield a single connected event.
        context.sendBroadcast(connectivityChange(context));
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network, connectivityChange sends a disconnected mobile info, which
        // should produce onDisconnected and an active type of -1.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(connectivityChange(context));
        shadowOf(Looper.getMainLooper()).idle();

        // TYPE_WIFI is 1 and TYPE_MOBILE is 0, so the expected log reads "connected 1", "connected
        // 0", "disconnected".
        assertEquals(List.of("connected " + ConnectivityManager.TYPE_WIFI,
                "connected " + ConnectivityManager.TYPE_MOBILE, "disconnected"), transfer.heard);
        assertEquals(List.of(), idle.heard);
        assertEquals(-1, state.getActiveNetworkType());

        // After removal, the Wi-Fi reconnect must leave transfer at its three entries.
        state.removeListener(transfer);
        network(connectivityManager, ConnectivityManager.TYPE_WIFI);
        context.sendBroadcast(connectivityChange(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, transfer.heard.size());
        state.stopListening();
    }

    private static void network(ConnectivityManager connectivityManager, int type) {
        // The arguments are the detailed state, network type, subtype 0, available flag and state.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system's broadcast carries the changed network's info (the lost network's when none is up). */
    public static Intent connectivityChange(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.DISCONNECTED);
        }
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }
}
