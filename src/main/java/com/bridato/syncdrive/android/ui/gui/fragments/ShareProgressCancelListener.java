/*
 * Cancel listener for a dialog that keeps its fragment reference but runs no code when the dialog
 * is cancelled.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class ShareProgressCancelListener implements DialogInterface.OnCancelListener {
    final ShareMetaDataFragment fragment;

    ShareProgressCancelListener(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
