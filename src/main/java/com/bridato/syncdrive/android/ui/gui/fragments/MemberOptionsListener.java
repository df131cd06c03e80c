/*
 * Acts on a choice from a member's options dialog: it resends the share notification to that
 * member through a new share task, asks the fragment to confirm unsharing them, or opens their
 * contact details. The contact and the dialog are fixed at construction.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Intent;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.nab.ContactDetailActivity;

class MemberOptionsListener implements SelectionDialog.OnItemSelectionListener {
    final ContactData contactData;
    final ShareMetaDataFragment fragment;
    final SelectionDialog selectionDialog;

    MemberOptionsListener(ShareMetaDataFragment fragment, SelectionDialog selectionDialog, ContactData contactData) {
        this.fragment = fragment;
        this.selectionDialog = selectionDialog;
        this.contactData = contactData;
    }

    @Override
    public final void onItemSelected(int selectedIndex, SelectionDialog dialog) {
        String[] mShareUidArray;
        // Items are told apart by their shown text against string resources, not by position, so
        // the dialog order may change, and text matching none of the three does nothing.
        if (this.selectionDialog.getItem(selectedIndex).equals(this.fragment.getString(R.string.lD))) {
            this.fragment.mLog.d(ShareMetaDataFragment.LOG_TAG, "MemberUid-Resend::%s", this.contactData.getSortKey());
            mShareUidArray = new String[]{this.contactData.getSortKey()};
            // A new task is made for each request and stored on the fragment, replacing any
            // earlier reference there; the request targets only this member's sort key.
            this.fragment.mShareTask = this.fragment.createShareTask();
            this.fragment.mShareTask.execute(new ShareRequestParams[]{ShareRequestParams.resendNotification(this.fragment.mShareId, mShareUidArray, null)});
        } else if (this.selectionDialog.getItem(selectedIndex).equals(this.fragment.getString(R.string.qj))) {
            ShareMetaDataFragment.showUnshareConfirmation(this.fragment, this.contactData);
        } else if (this.selectionDialog.getItem(selectedIndex).equals(this.fragment.getString(R.string.qN))) {
            Intent intent = new Intent(this.fragment.getActivity(), ContactDetailActivity.class);
            intent.putExtra("contact_key", this.contactData.getLabel());
            this.fragment.startActivity(intent);
        }
    }

    @Override
    public final void onDismissed() {
    }
}
