/*
 * Tracks whether a phone call is in progress and whether the network is roaming, and pushes
 * changes to listeners through the base receiver. listen() takes a first reading of both flags,
 * then registers this receiver for phone-state and service-state broadcasts. onReceive re-reads
 * only the flag that matches the broadcast and calls callListeners with a Command when that value
 * changed. notifyListener turns a Command and boolean into one of the four Listener callbacks, and
 * notifyInitialState does the same from the cached flags. forget() unregisters the receiver, so it
 * belongs after a matching listen().
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFilterFactory;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class TelephonyState extends AbstractStateReceiver {

    private final Context context;

    private final TelephonyManager telephonyManager;
    private final IntentFilterFactory intentFilterFactory;

    /**
     * Cached flags, written by listen() and onReceive and read by notifyInitialState and
     * isRoaming(). Both stay false until listen() runs, and also while telephonyManager is null.
     */
    private boolean isCalling;
    private boolean isRoaming;

    @Inject
    public TelephonyState(Context context, Log log, TelephonyManager telephonyManager, @Named("main") Looper mainLooper,
                          IntentFilterFactory intentFilterFactory) {
        super(log, mainLooper);
        log.verboseFormat("TelephonyState", "TelephonyState()");
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.intentFilterFactory = intentFilterFactory;
    }

    public final void listen() {
        log.verboseFormat("TelephonyState", "listen()");
        if (telephonyManager != null) {
            // Any call state other than idle, such as ringing or off-hook, counts as calling.
            isCalling = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
        if (telephonyManager != null) {
            isRoaming = telephonyManager.isNetworkRoaming();
        }
        IntentFilter intentFilter = intentFilterFactory.createIntentFilterWithAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction("android.intent.action.SERVICE_STATE");
        context.registerReceiver(this, intentFilter);
    }

    public final void forget() {
        log.verboseFormat("TelephonyState", "forget()");
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        log.verboseFormat("TelephonyState", "> onReceive(%s)", action);
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            boolean newCalling = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            // Only a real change is forwarded, so repeated broadcasts with the same call state do
            // not notify listeners again.
            if (newCalling != isCalling) {
                log.verboseFormat("TelephonyState", "mCalling = %b-->%b", isCalling, newCalling);
                isCalling = newCalling;
                callListeners(Command.CALL, newCalling);
            }
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            boolean newRoaming = telephonyManager.isNetworkRoaming();
            if (newRoaming != isRoaming) {
                isRoaming = newRoaming;
                callListeners(Command.ROAMING, newRoaming);
            }
        }
        log.verboseFormat("TelephonyState", "< onReceive()");

    }

    @Override
    protected final void notifyInitialState(StateListener l) {
        // Sends one roaming callback and one call callback, so a new listener learns both current
        // values at once. The cast requires every listener registered here to implement Listener.
        Listener listener = (Listener) l;
        if (isRoaming) {
            listener.onRoaming();
        } else {
            listener.onNotRoaming();
        }
        if (isCalling) {
            listener.onCallActive();
        } else {
            listener.onCallInactive();
        }
    }

    public final boolean isRoaming() {
        return isRoaming;
    }

    @Override
    protected final void notifyListener(StateListener l, Object command, Object data) {
        Listener listener = (Listener) l;
        // A null payload is dropped with no callback. Any other payload must be a Boolean, or the
        // unboxing cast throws.
        if (data == null) {
            return;
        }
        boolean value = (boolean) data;

		switch ((Command) command) {
			case CALL:
				if (value) {
					listener.onCallActive();
				} else {
					listener.onCallInactive();
				}
				break;
			case ROAMING:
				if (value) {
					listener.onRoaming();
				} else {
					listener.onNotRoaming();
				}
				break;
		}
    }

    public enum Command {
        CALL, ROAMING

    }

    public interface Listener extends AbstractStateReceiver.StateListener {

        void onRoaming();

        void onNotRoaming();

        void onCallActive();

        void onCallInactive();

    }

}
