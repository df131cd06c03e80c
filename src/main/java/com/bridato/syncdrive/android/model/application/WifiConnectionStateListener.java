/*
 * Turns network broadcasts into Handler messages. Three receivers, exposed through getters for
 * registration, each filter NetworkInfo by type and forward only changes from the last state they
 * saw. The Wi-Fi connection receiver and the mobile receiver send the state name as the message
 * obj, with what set to 1 and 0 respectively. They send it to the foremost handler when set and to
 * each handler in the handlers list. The Wi-Fi state receiver instead sends the WifiManager enable
 * state as what to wifiHandler and wifiHandlers. All last-seen states live in fields of this
 * singleton, so deduplication is shared wherever a receiver is registered.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiConnectionStateListener {

    private final Log log;

    /**
     * Package-visible list of extra targets for both connection receivers; addHandler and
     * removeHandler maintain it, and as a plain list it allows duplicates.
     */
    List<Handler> handlers = new ArrayList<>();

    /**
     * Receives connection messages before the handlers list does; the mobile receiver skips it
     * right after a SUSPENDED state.
     */
    private Handler foremostHandler;

    private Handler wifiHandler;

    private BroadcastReceiver wifiConnectionReceiver;
    private BroadcastReceiver mobileConnectionReceiver;

    private BroadcastReceiver wifiStateReceiver;

    /**
     * Last forwarded state names; both start null, so the first broadcast of each type is always
     * forwarded.
     */
    private String previousWifiState;
    private String previousMobileState;

    private List<Handler> wifiHandlers = new ArrayList<>();

    /**
     * -1 matches no WifiManager state, so the first Wi-Fi broadcast always notifies.
     */
    private int lastWifiState = -1;

    private final WifiManager wifiManager;

    @Inject
    public WifiConnectionStateListener(Log log, WifiManager wifiManager) {

        this.log = log;
        this.wifiManager = wifiManager;

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi broadcasts count; the state comes from WifiManager at this moment,
                // not from the intent's NetworkInfo.
                if ("wifi".equalsIgnoreCase(networkInfo.getTypeName())) {
                    final int newState = getWifiState();
                    if(newState != lastWifiState) {

                        if (wifiHandler != null) {
                            sendWifiStateMessage(wifiHandler, newState);
                        }
                        for (Handler handler : wifiHandlers) {
                            sendWifiStateMessage(handler, newState);
                        }
                        // Recorded after sending, so later broadcasts with the same state send
                        // nothing.
                        lastWifiState = newState;
                    }
                }
            }

            private static void sendWifiStateMessage(final Handler handler, int newState) {
                Message message = Message.obtain();
                // The message carries the WifiManager state in what and has no obj.
                message.what = newState;
                message.setTarget(handler);
                message.sendToTarget();
            }
        };

        wifiConnectionReceiver = new BroadcastReceiver() {
            private static final String LOG_TAG = "application.WifiConnectionStateListener";

            private static final int WIFI_CONNECTION_CHANGE_STATE = 1;

            @Override
            public void onReceive(final Context context, final Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if ("wifi".equalsIgnoreCase(networkInfo.getTypeName())) {
                    log.verboseFormat(LOG_TAG, "receive wifi change, current state=%s, old=%s",
                            networkInfo.getState(), previousWifiState);
                    // Compares against the stored name ignoring case; e.g. CONNECTED after
                    // CONNECTED sends nothing, while DISCONNECTED after CONNECTED notifies.
                    if (!networkInfo.getState().toString().equalsIgnoreCase(previousWifiState)) {
                        log.verboseFormat(LOG_TAG, "NEW wifi state= %s", networkInfo.getState());
                        if (foremostHandler != null) {
                            log.verboseFormat(LOG_TAG, "wifi send message to mForemostConHandler");
                            sendStateMessage(foremostHandler, networkInfo.getState().toString());
                        }
                        for (Handler handler : handlers) {
                            sendStateMessage(handler, networkInfo.getState().toString());
                        }
                        previousWifiState = networkInfo.getState().toString();
                    }
                }
            }

            private static void sendStateMessage(final Handler handler, final String state) {
                Message message = Message.obtain();
                // what 1 marks a Wi-Fi connection change, so a handler shared with the mobile
                // receiver, which uses 0, can tell the two apart.
                message.what = WIFI_CONNECTION_CHANGE_STATE;
                message.obj = state;
                message.setTarget(handler);
                message.sendToTarget();
            }
        };

        mobileConnectionReceiver = new BroadcastReceiver() {
            private static final String LOG_TAG = "application.WifiConnectionStateListener";

            private static final int WIFI_CONNECTION_CHANGE_STATE = 0;

            @Override
            public void onReceive(final Context context, final Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if ("mobile".equalsIgnoreCase(networkInfo.getTypeName())) {
                    log.verboseFormat(LOG_TAG, "receive mobile change, current state=%s, old=%s",
                            networkInfo.getState(), previousMobileState);
                    if (!networkInfo.getState().toString().equalsIgnoreCase(previousMobileState)) {
                        log.verboseFormat(LOG_TAG, "NEW mobile state= %s", networkInfo.getState());
                        if (foremostHandler != null) {
                            // After a SUSPENDED mobile state the foremost handler misses the next
                            // change, but the other handlers still get it and the new state is
                            // still recorded.
                            if (!NetworkInfo.State.SUSPENDED.toString()
                                    .equalsIgnoreCase(previousMobileState)) {
                                log.verboseFormat(LOG_TAG,
                                        "mobile send message to mForemostConHandler");
                                sendStateMessage(foremostHandler, networkInfo.getState().toString());
                            } else {
                                log.verboseFormat(LOG_TAG, "mobile send message to mForemostConHandler" +
                                        " - CANCELLED because prevState was: %s", previousMobileState);
                            }
                        }
                        for (Handler handler : handlers) {
                            sendStateMessage(handler, networkInfo.getState().toString());
                        }
                        previousMobileState = networkInfo.getState().toString();
                    }
                }
            }

            private static void sendStateMessage(final Handler handler, final String state) {
                Message message = Message.obtain();
                // what 0 marks a mobile connection change.
                message.what = WIFI_CONNECTION_CHANGE_STATE;
                message.obj = state;
                message.setTarget(handler);
                message.sendToTarget();
            }
        };
    }

    public final int getWifiState() {
        return wifiManager.getWifiState();
    }

    public final boolean addHandler(final Handler handler) {
        // Null is rejected and reported as false; otherwise the result of the list add, which is
        // true.
        return handler != null && handlers.add(handler);
    }

    public final boolean removeHandler(final Handler handler) {
        // Returns false for null or for a handler not in the list; otherwise removes one
        // occurrence.
        return handler != null && handlers.remove(handler);
    }

    public final BroadcastReceiver getWifiReceiver() {
        return wifiConnectionReceiver;
    }

    public final BroadcastReceiver getMobileReceiver() {
        return mobileConnectionReceiver;
    }

    public final BroadcastReceiver getWifiStateReceiver() {
        return wifiStateReceiver;
    }

}
