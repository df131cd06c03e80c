package com.bridato.syncdrive.android.model.gui.nativeintegration;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;

/**
 * The screen that waits on the sign-in flow (AbstractLauncherActivity): IntentActivityManager
 * holds it weakly (setAuthListener) and tells it how the authentication ended.
 */
public interface IntentActivityAuthListener {

    /** Authentication and the first sync passed. */
    void onAuthSucceed();

    /** Authentication failed; stage says how far it got, configLoaded whether the config came. */
    void onAuthFailed(AuthResponseStage stage, boolean configLoaded);

    /** The app works read-only (offline mode); configLoaded whether the config came. */
    void onAuthReadOnly(boolean configLoaded);

    /** Closes the app's screens. */
    void closeApp();
}
