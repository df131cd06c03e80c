package com.bridato.syncdrive.android.model.configuration;

/**
 * Where the application is in its life, as kept by ApiConfigManager.
 */
public enum ApplicationState {
    STARTING,
    RUNNING,
    EXITING,
    CRASHED
}
