/*
 * Keeps one process-wide flag saying whether connectivity warnings may be shown, and logs every
 * read and write of it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityRuntimeState {

    private final Log log;

    /**
     * Volatile, so a value set on one thread is visible to readers on other threads without
     * locking. The flag starts false until a caller sets it.
     */
    private volatile boolean connectivityWarningAllowed;

    @Inject
    public ActivityRuntimeState(Log log) {
        this.log = log;
    }

    /**
     * The context argument is only written to the log and does not affect the stored flag.
     */
    public final void setConnectivityWarningsAllowed(Object context, boolean isAllowed) {
        log.verboseFormat("ActivityRuntimeState", "setAllowConnectivityWarnings(%s, %b)", context, isAllowed);
        connectivityWarningAllowed = isAllowed;
    }

    public final boolean isConnectivityWarningAllowed() {
        boolean isAllowed = connectivityWarningAllowed;
        log.verboseFormat("ActivityRuntimeState", "isConnectivityWarningAllowed: %b", isAllowed);
        return isAllowed;
    }
}
