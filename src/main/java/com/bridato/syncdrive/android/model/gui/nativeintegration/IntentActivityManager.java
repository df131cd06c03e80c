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

    /** The screen that waits on authentication; held weakly, a null value is ignored. */
    void setAuthListener(IntentActivityAuthListener listener);

    /** Sets the stage of the authentication answer (the splash screen resets it). */
    void setAuthResponseStage(AuthResponseStage stage);

    /** Starts authentication for the intent; its action decides the screen opened after. */
    void beginAuthentication(android.content.Intent intent);

    /** Cancels a running authentication (the app exits) and releases its resources. */
    void cancelAuth();

    /** True while an authentication attempt runs. */
    boolean isAuthInProgress();

    /** The offline mode asks the waiting screen to go read-only. */
    void onReadOnlyRequested();

    /** True once the client configuration came during this attempt. */
    boolean isConfigUpdated();

    /** True once the initial sync has finished. */
    boolean isInitialSyncSucceeded();

    /** Opens the screen the intent's action names; false when the action is none of them. */
    boolean handleIntent(android.content.Intent intent);

    /** True for an action handleIntent routes (false while offline). */
    boolean isKnownAction(String action);

    /** The actions of the app's sections (package name + ".ACTION_..."). */
    String getContactsActionName();

    String getPicturesActionName();

    String getGalleryActionName();

    String getMusicActionName();

    String getPlayNowActionName();

    String getVideosActionName();

    String getDocumentsActionName();

    String getFilesActionName();

    String getSettingsActionName();

    String getAboutActionName();

    String getAnonymousActionName();

    String getMainActionName();

    String getLastActionName();

    String getShareActionName();
}
