/*
 * Declares one no-argument callback for the backup status icon click.
 */
package com.bridato.syncdrive.android.ui.gui.listeners;

public interface BackUpStatusMenuIconListner {

    void onBackUpStatusIconClick();

}
