package com.bridato.syncdrive.android.model.gui.nativeintegration;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;

/**
 * The application's sign-in and launch flow as the model sees it (implemented by the ui's
 * IntentActivityManagerImpl): the stage the last authentication answer reached, and starting one.
 */
public interface IntentActivityManager {

    /** The stage of the last authentication answer, or null before any. */
    AuthResponseStage getAuthResponseStage();

    /** True once an authentication flow has finished. */
    boolean isAuthComplete();

    /** True when the user passed authentication or the first sync. */
    boolean isAuthPassed();

    /** True when the configuration kept from the last start allows working offline. */
    boolean isOfflineModeAvailable();

    /** Starts an authentication attempt unless one is running. */
    void doAuthIfNeeded();

    /** Closes the app's screens through the authentication listener (WarningActivity's exit). */
    void closeApp();

    /** Forgets the sign-in state on logout (LogOutTask), so the next start authenticates anew. */
    void reset();
}
