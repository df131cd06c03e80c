package com.bridato.syncdrive.android.model;

/**
 * Names shared by the app's classes, which implement this interface to use them unqualified.
 */
public interface Constants {

    /**
     * How far the app may go after the sign-in check: everything, only what is kept on the device
     * (offline mode), or nothing.
     */
    enum AuthResponseStage {
        ALL_PASS,
        OFFLINE_MODE_ONLY,
        ALL_BLOCKED
    }
}
