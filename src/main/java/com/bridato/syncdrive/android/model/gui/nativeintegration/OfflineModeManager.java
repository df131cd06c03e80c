/*
 * Decides whether the app runs offline or online by combining a network-connected flag with the
 * authentication stage from IntentActivityManager and authenticationStorage.isLoggedIn(), and
 * passes changes on to weakly held listeners. The connected flag starts from wifiStatusProvider
 * and is updated by updateNetworkState and by a connectivity broadcast receiver. That receiver is
 * created lazily when the network is found down or the app goes online, and unregisterReceiver
 * removes it. Mode queries can start authentication through doAuthIfNeeded, and isAppInOnlineMode
 * notifies listeners when previousOnlineState shows an offline-to-online step. While the user is
 * logged out, the manager watches the "GeneralPref" preferences for the login status key and stops
 * shortly after a login is stored.
 */
package com.bridato.syncdrive.android.model.gui.nativeintegration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
    Tracks network connectivity and the authentication state to decide whether
    the app is in offline mode, and notifies registered listeners of changes.
*/

@Singleton
public class OfflineModeManager  implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used to open the preferences file and to register and unregister the connectivity receiver.
     */
    private final Context context;

    /**
     * Non-null while a connectivity receiver exists; its constructor registers it, so callers
     * check for null before creating another.
     */
    private TelephonyStateListener telephonyStateListener;

    /**
     * Weak references mean registration alone does not keep a listener alive; cleared entries stay
     * in the list and are skipped when notifying. The list itself is the lock for every access.
     */
    private final List<WeakReference<OnAppNetworkChangedListener>> listeners;

    private final Provider<IntentActivityManager> intentActivityManagerProvider;

    /**
     * Volatile because it is written by the receiver and by updateNetworkState and read by the
     * mode queries without a common lock; the constructor replaces the initial true with the real
     * state.
     */
    private volatile boolean networkConnected = true;

    private final WifiStatusProvider wifiStatusProvider;

    private final Log log;

    private final AuthenticationStorage authenticationStorage;

    /**
     * Login flag from PreferenceManager, kept separate from authenticationStorage.isLoggedIn();
     * doAuthIfNeeded consults both.
     */
    private boolean userLoggedIn;

    /**
     * Assigned only when the change listener is registered, and later used to unregister it.
     */
    private SharedPreferences preferences;

    private Handler handler;

    /**
     * Last result of isAppInOnlineMode, reset to false whenever isAppInOfflineMode reports
     * offline; it starts false, so the first online result notifies listeners.
     */
    private volatile boolean previousOnlineState;

    /**
     * Stops the preference listener from being registered twice, and limits the delayed unregister
     * to when it is registered.
     */
    private volatile boolean preferencesRegistered;

    public interface OnAppNetworkChangedListener {

        void notifyNetworkError(Exception t);

        void notifyNetworkConnected(AuthResponseStage stage);

        void notifyAppOnline();
    }

    @Inject
    public OfflineModeManager(Context context,
                              final Provider<IntentActivityManager> intentActivityManagerProvider,
                              WifiStatusProvider wifiStatusProvider,
                              AuthenticationStorage authenticationStorage,
                              final Log log, PreferenceManager prefManager,
                              final LooperUtils looperUtils,
                              final HandlerFactory handlerFactory) {
        super();
        this.context = context;
        listeners = new ArrayList<WeakReference<OnAppNetworkChangedListener>>();
        this.intentActivityManagerProvider = intentActivityManagerProvider;
        this.wifiStatusProvider = wifiStatusProvider;
        this.log = log;
        this.authenticationStorage = authenticationStorage;
        // The login state must be read first, because it decides whether the preference listener
        // is needed.
        userLoggedIn = prefManager.isUserLoggedIn();
        if (!userLoggedIn) {
            registerPreferenceListener();
        }
        // The main-looper handler runs the deferred preference unregister in
        // onSharedPreferenceChanged.
        handler = HandlerFactory.createHandler(LooperUtils.getMainLooper());
        networkConnected = wifiStatusProvider.isInternetConnected();
    }

    private void registerPreferenceListener() {
        log.verboseFormat("OfflineModeManager", "not login, to registered listener, " +
                "mSharedPreferenceRegistered: %b", preferencesRegistered);
        // Repeated calls, for example from markLoggedOut while already logged out, register only
        // once.
        if (!preferencesRegistered) {
            preferences =
                    context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(this);
            preferencesRegistered = true;
        }
    }

    /**
     * Watches preferences again so that the next login stored there is picked up.
     */
    public final void markLoggedOut() {
        userLoggedIn = false;
        registerPreferenceListener();
    }

    /**
     * Duplicates are found by identity, so adding the same listener twice keeps one entry.
     */
    public final void addListener(OnAppNetworkChangedListener listener) {
        synchronized (listeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : listeners) {
                if (reference != null && reference.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<OnAppNetworkChangedListener>(listener));
        }
    }

    /**
     * Removes only the first matching entry; addListener allows no duplicates, so that is all of
     * them.
     */
    public final void removeListener(OnAppNetworkChangedListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ++i) {
                WeakReference<OnAppNetworkChangedListener> reference = listeners.get(i);
                if (reference != null && reference.get() == listener) {
                    listeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Callbacks run while the list lock is held and the list is being iterated, so a callback must
     * not add or remove listeners on the same thread.
     */
    public final void setNetworkError(Exception e) {
        log.verboseFormat("OfflineModeManager", "setNetworkError.called");
        synchronized (listeners) {            
            for (WeakReference<OnAppNetworkChangedListener> reference : listeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyNetworkError(e);
                }
            }
        }
    }

    /**
     * The stage is passed through unchanged; isAppInOnlineMode passes null.
     */
    public final void setNetworkConnected(AuthResponseStage stage) {
        log.verboseFormat("OfflineModeManager", "setNetworkConnected.called");
        synchronized (listeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : listeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyNetworkConnected(stage);
                }
            }
        }
    }

    public final void setAppOnline() {
        synchronized (listeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : listeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyAppOnline();
                }
            }
        }
        // Ensures a receiver exists after going online, so a later drop in connectivity reaches
        // listeners.
        if (telephonyStateListener == null) {
            synchronized (this) {
                registerReceiver();
            }
        }
    }

    /**
     * With && binding tighter than ||, offline means OFFLINE_MODE_ONLY, or ALL_PASS or a null
     * stage with no network, or authenticationStorage.isLoggedIn() true. Example: ALL_PASS and
     * disconnected gives true. Unlike isOfflineState, this call logs, may start authentication and
     * resets previousOnlineState.
     */
    public final boolean isAppInOfflineMode() {
        AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isOffline = AuthResponseStage.OFFLINE_MODE_ONLY == authResponseStage
                || AuthResponseStage.ALL_PASS == authResponseStage && !networkConnected
                || authResponseStage==null && !networkConnected
                || authenticationStorage.isLoggedIn();

        log.verboseFormat("OfflineModeManager", "isAppInOfflineMode: %b, " +
                "authResponseStage: %s, " +
                "mIsNetworkConnected: %b, " +
                "accountDeactivated: %b", isOffline, authResponseStage, networkConnected, authenticationStorage.isLoggedIn());

        // Authentication is tried only with a network and a missing or ALL_BLOCKED stage. Example:
        // ALL_BLOCKED, connected and isLoggedIn() false returns false and calls doAuthIfNeeded.
        if (networkConnected && (authResponseStage == null || AuthResponseStage.ALL_BLOCKED == authResponseStage)) {
            doAuthIfNeeded();
        }
        // The next online result then counts as a transition and notifies listeners.
        if (isOffline) {
            previousOnlineState = false;
        }
        return isOffline;
    }

    /**
     * Same formula as isAppInOfflineMode but without logging, authentication or a change to
     * previousOnlineState.
     */
    public final boolean isOfflineState() {
        AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isOfflineState = AuthResponseStage.OFFLINE_MODE_ONLY == authResponseStage
                || AuthResponseStage.ALL_PASS == authResponseStage && !networkConnected
                || authResponseStage==null && !networkConnected
                || authenticationStorage.isLoggedIn();
        return isOfflineState;
    }

    /**
     * Online requires ALL_PASS, a network and authenticationStorage.isLoggedIn() false. Example:
     * ALL_PASS, connected and isLoggedIn() true gives false.
     */
    public final boolean isAppInOnlineMode() {
        AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isOnline = AuthResponseStage.ALL_PASS == authResponseStage
                && networkConnected && !authenticationStorage.isLoggedIn();

        // Reads as (OFFLINE_MODE_ONLY and connected) or null or ALL_BLOCKED, so a null or
        // ALL_BLOCKED stage starts authentication even with no network. In these cases isOnline is
        // false, so skipping the else branch loses no notification.
        if (AuthResponseStage.OFFLINE_MODE_ONLY == authResponseStage && networkConnected
                || authResponseStage == null || AuthResponseStage.ALL_BLOCKED == authResponseStage) {
            doAuthIfNeeded();
        } else if (isOnline && !previousOnlineState) {
            setNetworkConnected(null);
        }

        log.verboseFormat("OfflineModeManager", "isAppInOnlineMode: %b, prev: %b, authResponseStage: %s, mIsNetworkConnected: %b, " +
                "accountDeactivated: %b", isOnline, previousOnlineState, authResponseStage, networkConnected, authenticationStorage.isLoggedIn());

        previousOnlineState = isOnline;
        return isOnline;
    }

    /**
     * True for every stage except ALL_PASS, null included, unless the stage is OFFLINE_MODE_ONLY
     * and the IntentActivityManager reports both auth complete and offline mode available.
     */
    public final boolean needsToWaitForAuth() {
        AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean needsToWaitForAuth = AuthResponseStage.ALL_PASS != authResponseStage;

        if (AuthResponseStage.OFFLINE_MODE_ONLY == authResponseStage
                && intentActivityManagerProvider.get().isAuthComplete()
                && intentActivityManagerProvider.get().isOfflineModeAvailable()) {
            needsToWaitForAuth = false;
        }
        log.verboseFormat("OfflineModeManager", "needsToWaitForAuth: %b", needsToWaitForAuth);

        return needsToWaitForAuth;
    }
    /**
     * True only when authenticationStorage.isLoggedIn() is false, auth has not passed and there is
     * no network.
     */
    public final boolean isLoginRequired() {
        boolean isLoginRequired = !authenticationStorage.isLoggedIn()
                && !intentActivityManagerProvider.get().isAuthPassed()
                && !networkConnected;
        return isLoginRequired;
    }

    /**
     * A true argument is accepted as is; a false one is checked again with wifiStatusProvider. If
     * that also reports no connection, a receiver is created to catch reconnection. Returns the
     * resulting state.
     */
    public final boolean updateNetworkState(boolean connected) {
        synchronized (this) {
            if (connected) {
                networkConnected = connected;
            } else {
                networkConnected = wifiStatusProvider.isInternetConnected();
                if (!networkConnected) {
                    if (telephonyStateListener == null) {
                        registerReceiver();
                    }
                }
            }
            return networkConnected;
        }
    }

    /**
     * Replaces the field without unregistering a previous receiver; both callers check for null
     * first.
     */
    private void registerReceiver() {
        synchronized (this) {
            log.verboseFormat("OfflineModeManager", "registerReceiver.called");
            telephonyStateListener = new TelephonyStateListener();
        }
    }

    /**
     * Failures from unregistering are printed and ignored, and the field is cleared in any case so
     * a later call can register again.
     */
    public final void unregisterReceiver() {
        synchronized (this) {
            if (telephonyStateListener != null) {
                log.verboseFormat("OfflineModeManager", "unregisterReceiver.called");
                try {
                    context.unregisterReceiver(telephonyStateListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                telephonyStateListener = null;
            }
        }
    }

    private class TelephonyStateListener extends BroadcastReceiver
    {
        public TelephonyStateListener() 
        {
            // Registration failures are printed and swallowed, and the field still holds this
            // instance.
            IntentFilter telephonyStateFilter =
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
				context.registerReceiver(this,
				        telephonyStateFilter);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the receiver instance, not the manager. The state is read again from
            // wifiStatusProvider instead of from the intent.
            synchronized (this) {
                networkConnected = wifiStatusProvider.isInternetConnected();
                log.verboseFormat("OfflineModeManager", "TelephonyStateListener.onReceive, mIsNetworkConnected: %b", networkConnected);
                if (networkConnected) {
                    final IntentActivityManager intentActivityManager = intentActivityManagerProvider.get();
                    AuthResponseStage authenticationType = intentActivityManager.getAuthResponseStage();
                    // The stage is read before authentication starts, and listeners receive that
                    // earlier value.
                    if (authenticationType==AuthResponseStage.OFFLINE_MODE_ONLY
                            || authenticationType==AuthResponseStage.ALL_BLOCKED
                            || authenticationType==null) {
                        doAuthIfNeeded();
                    }
                    setNetworkConnected(authenticationType);
                } else {
                    // Listeners get a null exception on a broadcast-detected loss.
                    setNetworkError(null);
                }
            }
        }
    }

    // Starts authentication when the user is logged in, or when all access is blocked for a logged-out user.
    private void doAuthIfNeeded() {
        // Both branches require authenticationStorage.isLoggedIn() false. Example: a logged-out
        // user with stage OFFLINE_MODE_ONLY only gets the log line.
        if (userLoggedIn && !authenticationStorage.isLoggedIn()) {
            intentActivityManagerProvider.get().doAuthIfNeeded();
        } else if (!userLoggedIn && !authenticationStorage.isLoggedIn()
                && (AuthResponseStage.ALL_BLOCKED==intentActivityManagerProvider.get().getAuthResponseStage())) {
            intentActivityManagerProvider.get().doAuthIfNeeded();
        } else {
            log.verboseFormat("OfflineModeManager", "doAuthIfNeeded, do nothing");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if ("user_login_status_key".equals(key)) {
            // Stored as a string; Boolean.valueOf is true only for "true" in any case, so a
            // missing value or any other text counts as logged out.
            userLoggedIn = Boolean.valueOf(sharedPreferences.getString(
                            "user_login_status_key", "false"));
            // Unregistration is posted on the main handler 10 ms later instead of happening inside
            // this callback; a later logout registers again only through markLoggedOut.
            if (userLoggedIn && preferencesRegistered) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.verboseFormat("OfflineModeManager",
                                "login now, unregister listener");
                        preferences.unregisterOnSharedPreferenceChangeListener(
                                OfflineModeManager.this);
                        preferencesRegistered = false;
                    }
                }, 10);
            }
        }
    }
}
