/*
 * Callback with the new authentication stage and whether logout caused it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.Constants;

public interface OnAppModeChangedListener {
    void onAppModeChanged(Constants.AuthResponseStage newStage, boolean fromLogout);
}
