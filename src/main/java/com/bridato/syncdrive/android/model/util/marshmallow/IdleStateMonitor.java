/*
 * Reports the device's idle mode to listeners and wakes any thread waiting on idleLock whenever a
 * broadcast arrives. onReceive first notifies idleLock waiters, then passes the freshly read idle
 * flag to callListeners with no command. notifyListener unboxes that flag, and notifyInitialState
 * reads the current value directly for a new listener. Below API level 23 the device is always
 * reported as not idle.
 */
package com.bridato.syncdrive.android.model.util.marshmallow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class IdleStateMonitor extends AbstractStateReceiver {

    private final Context context;
    private final PowerManager powerManager;
    private final LooperUtils looperUtils;
    private final Log log4;
    private final IntentFilterFactory intentFilterFactory;
    private final int apiLevel;
    /**
     * Monitor whose waiters are released on every received broadcast. It is a separate object from
     * the instance lock that the synchronized onReceive holds.
     */
    private final Object idleLock = new Object();

    @Inject
    public IdleStateMonitor(Context context, PowerManager powerManager, LooperUtils looperUtils, Log log,
                            IntentFilterFactory intentFilterFactory, @Named("api-level") int apiLevel) {
        super(log, LooperUtils.getMainLooper());
        this.context = context;
        this.powerManager = powerManager;
        this.looperUtils = looperUtils;
        this.log4 = log;
        this.intentFilterFactory = intentFilterFactory;
        this.apiLevel = apiLevel;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        log4.verboseFormat("IdleStateMonitor", "onReceive(), notifying waiter");
        synchronized (idleLock) {
            idleLock.notifyAll();
        }
        callListeners(null, isDeviceIdle());
    }

    @SuppressLint("NewApi")
    private boolean isDeviceIdle() {
        // Device idle mode is only available from API level 23
        if (Build.VERSION_CODES.M <= apiLevel) {
            // apiLevel is injected rather than read from Build, so this branch follows whatever
            // value the graph supplies.
            return powerManager.isDeviceIdleMode();
        } else {
            return false;
        }
    }

    @Override
    protected final void notifyInitialState(StateListener l) {
        ((OnIdleStateListener) l).onIdleStateChanged(isDeviceIdle());
    }

    @Override
    protected final void notifyListener(StateListener l, Object what, Object data) {
        ((OnIdleStateListener) l).onIdleStateChanged((boolean) data);
    }

    public interface OnIdleStateListener extends AbstractStateReceiver.StateListener {
        void onIdleStateChanged(boolean isIdle);
    }

}
