/*
 * Tracks why a transfer is paused as a bitfield of reasons, and turns connectivity, call, idle and
 * network-permission events into pause and resume requests. requestPause and requestResume set or
 * clear bits and tell the client callback the new field and whether it is zero. They return true
 * only on the change from running to paused or from paused to running. listenServices resets the
 * reasons and overrides and registers for connectivity, telephony and battery events, and
 * forgetServices unregisters them. The network check combines the allowed and callback bitmasks
 * from AllowedNetworks with an override flag.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.activities.SigningInCallback;
import com.bridato.syncdrive.android.model.util.Pauseable;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.marshmallow.IdleStateMonitor;
import com.minonia.android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public abstract class PauseableTransport extends AllowedNetworks implements
        SigningInCallback, Pauseable,
        BatteryState.Listener, ConnectivityState.Listener, TelephonyState.Listener,
        IdleStateMonitor.OnIdleStateListener {

    private final ConnectivityState connectivityState;
    private final TelephonyState telephonyState;
    private final BatteryState batteryState;

    public interface Callback extends AllowedNetworks.Callback, Pauseable.Callback {

    }

    protected PauseableTransport(final Log log, final ConnectivityState connectivityState,
                                 final TelephonyState telephonyState, final BatteryState batteryState) {
        this.log = log;
        this.connectivityState = connectivityState;
        this.telephonyState = telephonyState;
        this.batteryState = batteryState;
    }

    protected final Log log;
    /**
     * Among the methods here, only onConnected takes this lock.
     */
    protected ReentrantLock lock = new ReentrantLock();

    // Reason bitfield for pause. If zero, not paused.
    protected int pauseReason = 0;

    public final synchronized int getPauseReason() {
        return pauseReason;
    }

    // network type status
    public final int getActiveNetworkType() {
        return connectivityState.getActiveNetworkType();
    }

    // Flags which can be given for different types of overriding
    protected int overrideFlags;

    // The actual client provided callback
    protected PauseableTransport.Callback callback;

    /**
     * Acts only if reason has a bit not already set; for example with pauseReason 0x10,
     * requestPause(0x11) makes it 0x11 and returns false, since the transfer was already paused.
     */
    @Override
    public boolean requestPause(final int reason) {
        boolean ret = false;
        if (0 != (reason & ~pauseReason)) {
            if (0 == pauseReason)
                ret = true;
            pauseReason |= reason;
            if (null != callback) {
                callback.onStateChanged(pauseReason, 0 == pauseReason);
            }
        }
        log.verboseFormat("transport.PauseableTransport", "pause(0x%x): %b, mPauseReason=0x%x",
                reason, ret, pauseReason);
        return ret;
    }

    /**
     * Clears only bits that are set; with pauseReason 0x801, requestResume(0x800) leaves 0x1 and
     * returns false, and a later requestResume(0x1) returns true.
     */
    @Override
    public boolean requestResume(final int reason) {
        boolean ret = false;
        if (0 != (pauseReason & reason)) {
            pauseReason &= ~reason;
            if (0 == pauseReason) {
                ret = true;
            }
            if (null != callback) {
                callback.onStateChanged(pauseReason, 0 == pauseReason);
            }
        }
        log.verboseFormat("transport.PauseableTransport", "resume(0x%x): %b, mPauseReason = 0x%x",
                reason, ret, pauseReason);
        return ret;
    }

    private volatile boolean listening;

    /**
     * Reasons and overrides are reset before registering, so a new session does not carry pauses
     * from an earlier one.
     */
    protected final void listenServices() {
        log.verboseFormat("transport.PauseableTransport", "listenServices()");
        listening = true;
        pauseReason = 0;
        overrideFlags = 0;
        connectivityState.addListener(this);
        telephonyState.addListener(this);
        batteryState.addListener(this);
    }

    protected final void forgetServices() {
        log.verboseFormat("transport.PauseableTransport", "forgetServices()");
        listening = false;
        connectivityState.removeListener(this);
        telephonyState.removeListener(this);
        batteryState.removeListener(this);
    }

    @Override
    public final void onIdleStateChanged(final boolean isIdle) {
        if (isIdle)
            requestPause(4096);
        else
            requestResume(4096);
    }

    @Override
    public void onCallActive() {
        log.verboseFormat("transport.PauseableTransport", "onCall: 0x%h", this);
        requestPause(16);
    }

    @Override
    public final void onCallInactive() {
        log.verboseFormat("transport.PauseableTransport", "onHangup: 0x%h", this);
        requestResume(16);
    }

    @Override
    public final void onDisconnected() {
        log.verboseFormat("transport.PauseableTransport", "onDisconnected: 0x%h", this);
        requestPause(1);
        requestResume(2048);
    }

    @Override
    public final void onConnected(final int networkType) {
        log.verboseFormat("transport.PauseableTransport", "onConnected: 0x%h", this);
        lock.lock();
        try {
            boolean canAskOverride;
            final boolean allowedNetworkForSettings = isNetworkTypePermitted(networkType);
            if (allowedNetworkForSettings) {
                requestResume(2048);
                canAskOverride = true;
            } else {
                requestPause(2048);
                canAskOverride = false;
            }
            requestResume(1);
            if (canAskOverride) {
                updatePauseForNetwork(1 == networkType);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wi-Fi always counts as not roaming; on other networks the telephony roaming state chooses
     * between onRoaming and onNotRoaming.
     */
    protected void updatePauseForNetwork(final boolean wifiNetwork) {
        final boolean roaming = telephonyState.isRoaming();
        final boolean mobileAllowed = wifiNetwork || !roaming;
        if (mobileAllowed) {
            onNotRoaming();
        } else {
            onRoaming();
        }
    }

    /**
     * Override bit 0x800 permits every type. Otherwise bit 1 << type is tested in allowedNetworks
     * and then in callbackNetworks, where the client callback decides. For example type 0 with
     * allowed 0x2 and callback 0x1 asks the callback, and with no callback set it is refused.
     */
    private boolean isNetworkTypePermitted(int activeNetworkType) {

        log.verboseFormat("transport.PauseableTransport", "> activeNetworkType=%d, verifyNetworkPermission: 0x%h", activeNetworkType, this);
        boolean ret;
        if (0 != (overrideFlags & 0x800)) {
            log.verboseFormat("transport.PauseableTransport", "verifyNetworkPermission(): overridden, returning true");
            ret = true;
        } else {
            final int flag = 1 << activeNetworkType;
            if (0 != (allowedNetworks & flag)) {
                ret = true;
            } else {
                if (0 != (flag & callbackNetworks) && null != callback) {
                    ret = callback.isNetworkPermitted();
                } else {
                    ret = false;
                }
            }
        }
        log.verboseFormat("transport.PauseableTransport", "< verifyNetworkPermission(): %b", ret);
        return ret;
    }

    public abstract boolean requiresNetwork();

    @Override
    public final void setAllowedNetworks(int allowedNetworks, int callbackNetworks) {
        log.verboseFormat("transport.PauseableTransport", "setAllowedNetworks(0x%x, 0x%x)",
                allowedNetworks, callbackNetworks);
        super.setAllowedNetworks(allowedNetworks, callbackNetworks);
        if (requiresNetwork()) {
            if (!isNetworkTypePermitted(connectivityState.getActiveNetworkType())) {
                requestPause(2048);
            } else {
                requestResume(2048);
            }
        }
    }

    @Override
    public final boolean isListening() {
        return listening;
    }
}
