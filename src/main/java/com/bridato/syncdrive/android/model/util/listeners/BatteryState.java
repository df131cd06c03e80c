/*
 * Tracks whether the device is plugged in or charged at or above a configured threshold, and tells
 * listeners. startListening registers for ACTION_BATTERY_CHANGED. Each such broadcast with a
 * positive scale recomputes sufficientBattery and posts a BATTERY command with the result. New
 * listeners get onBatteryOk or onBatteryLow from the current value.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class BatteryState extends AbstractStateReceiver {

    public enum Command {
        BATTERY
    }

    public interface Listener extends StateListener {

        public void onBatteryOk();

        public void onBatteryLow();
    }

    /**
     * False until the first battery broadcast is handled; set in onReceive and read by
     * notifyInitialState on the handler's thread.
     */
    private boolean sufficientBattery;

    private final Context context;
    private final ApiConfigManager apiConfigManager;

    @Inject
    public BatteryState(Context context, Log log, ApiConfigManager apiConfigManager,@Named("main") Looper looper) {
        super(log,looper);
        this.context = context;
        this.apiConfigManager = apiConfigManager;
    }

    public final void startListening() {
        log.verboseFormat("BatteryState", "listen()");

        // Initialize to false, will be updated in onReceive with ACTION_BATTERY_CHANGED
        sufficientBattery = false;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to onReceive right away.
        context.registerReceiver(this, filter);

    }

    public final void stopListening() {
        log.verboseFormat("BatteryState", "forget()");
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered,
        // for example when stopListening runs without startListening; the exception is logged and
        // ignored.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException iae) {
            log.verboseWithThrowable("BatteryState", "forget", iae);
        }
    }

    // getting battery change status
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // A missing scale extra defaults to 0, and then the broadcast is ignored, which also
            // avoids dividing by zero.
            if (scale > 0) {
                float batteryPct = level / (float) scale;

                float minimumChargePercentage = apiConfigManager.getBatteryThreshold();
                // Any nonzero plugged value counts as sufficient regardless of charge. batteryPct
                // is a 0..1 fraction, so the threshold must be on that scale. Example: level 15,
                // scale 100, unplugged and threshold 0.2 give 0.15, which is low.
                sufficientBattery = plugged > 0 || batteryPct >= minimumChargePercentage;
                // Listeners are called on every valid battery broadcast, even when the result has
                // not changed.
                callListeners(Command.BATTERY, sufficientBattery);
            }
        }
    }

    @Override
    protected final void notifyInitialState(StateListener listener) {
        // Registered listeners must implement BatteryState.Listener; any other StateListener fails
        // this cast with ClassCastException.
        Listener it = (Listener) listener;
        if (sufficientBattery) {
            it.onBatteryOk();
        } else {
            it.onBatteryLow();
        }
    }

    public final boolean isSufficientBattery() {
        return sufficientBattery;
    }

    @Override
    protected final void notifyListener(StateListener listener, Object command, Object extra) {
        // extra is the Boolean posted by onReceive; when it is null, nothing is delivered.
        if (extra != null) {
            boolean ok = ((Boolean) extra).booleanValue();
            switch ((Command) command) {

                case BATTERY:
                    Listener it = (Listener) listener;
                    if (ok) {
                        it.onBatteryOk();
                    } else {
                        it.onBatteryLow();
                    }
                    break;
            }
        }
    }
}
