/*
 * Dismisses whichever dialog sent the click, for any button index, without touching the fragment
 * it holds or any other state.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog; no other state changes.
 */
class UnshareMemberCloseListener implements DialogInterface.OnClickListener {
    final ShareMetaDataFragment fragment;

    UnshareMemberCloseListener(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
