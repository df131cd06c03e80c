package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * What a screen tells its fragments about its own life: whether it is in the foreground (resumed)
 * and whether it has been stopped.
 */
public interface ActivityStateListener {

    boolean isInForeground();

    boolean isStopped();
}
