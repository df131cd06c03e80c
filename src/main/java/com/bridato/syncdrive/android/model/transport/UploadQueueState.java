/*
 * Holds two pause flags that can be set separately and a shared lock object, as one injected
 * singleton.
 */
package com.bridato.syncdrive.android.model.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadQueueState {
    /**
     * Not used by this class's own methods. Callers can synchronize on it to read or set both
     * volatile flags together.
     */
    public final Object lock = new Object();

    private volatile boolean queuePaused;
    private volatile boolean managerPaused;

    @Inject
    public UploadQueueState() {
    }

    public final boolean isQueuePaused() {
        return queuePaused;
    }

    public final void setQueuePaused(final boolean queuePaused) {
        this.queuePaused = queuePaused;
    }

    public final boolean isManagerPaused() {
        return managerPaused;
    }

    public final void setManagerPaused(final boolean managerPaused) {
        this.managerPaused = managerPaused;
    }

}
