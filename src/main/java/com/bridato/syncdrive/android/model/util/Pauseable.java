package com.bridato.syncdrive.android.model.util;

public interface Pauseable {

    /**
     * The private constructor keeps this class from being instantiated.
     */
    final class PauseReason {
        private PauseReason() {
        }
    }

    public interface Callback {
        /**
         * Reports a pause state change for the given capability.
         */
        void onStateChanged(int capability, boolean paused);
    }

    void cancelAll2();

    /**
     * Request the pauser to pause an operation.
     */
    boolean requestPause(int pauseReasons);

    /**
     * Request the pauser to resume an operation.
     */
    boolean requestResume(int pauseReasons);
}
