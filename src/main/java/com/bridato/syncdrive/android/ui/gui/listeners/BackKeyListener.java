/*
 * Declares one back-press callback whose boolean result goes to the caller.
 */
package com.bridato.syncdrive.android.ui.gui.listeners;

public interface BackKeyListener {
    boolean onBackPressed();
}
