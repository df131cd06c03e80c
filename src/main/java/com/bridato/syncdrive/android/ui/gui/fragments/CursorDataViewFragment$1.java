/*
 * Dialog cancel listener bound to one CursorDataViewFragment; its onCancel body is empty, so
 * cancelling starts no further work.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class CursorDataViewFragment$1 implements DialogInterface.OnCancelListener {
    final /* synthetic */ CursorDataViewFragment fragment;

    CursorDataViewFragment$1(CursorDataViewFragment this$0) {
        this.fragment = this$0;
    }

    public void onCancel(DialogInterface dialogInterface) {
    }
}
