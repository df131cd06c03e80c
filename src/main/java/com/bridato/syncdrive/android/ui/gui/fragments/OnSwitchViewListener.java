/*
 * Callback with no arguments, used to request switching the current view.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

public interface OnSwitchViewListener {

    void onSwitchView();
}
