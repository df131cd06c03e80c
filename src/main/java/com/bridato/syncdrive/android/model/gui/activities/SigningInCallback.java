package com.bridato.syncdrive.android.model.gui.activities;

/**
 * What waits on the sign-in (the transports and the file tasks' callbacks); no member of it is
 * called yet.
 */
public interface SigningInCallback {
}
