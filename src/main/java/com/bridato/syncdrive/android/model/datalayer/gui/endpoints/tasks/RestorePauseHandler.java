/*
 * Declares how restore work is paused, queried and its pause state read.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

public interface RestorePauseHandler {
    boolean isPaused();

    void pause();

    Object getPauseState();
}
