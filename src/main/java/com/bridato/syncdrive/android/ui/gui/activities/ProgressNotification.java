package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * A pair of callbacks for the start and the end of a progress phase.
 */
public interface ProgressNotification {

    public abstract void onProgressStarted();

    public abstract void onProgressFinished();

}
