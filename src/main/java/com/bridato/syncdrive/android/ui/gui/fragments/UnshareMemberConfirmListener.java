/*
 * Confirms removal of one member from the share: on click it logs the member's sort key, records
 * the contact on the fragment, then starts a new share task with a remove-members request for that
 * single key.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;

class UnshareMemberConfirmListener implements DialogInterface.OnClickListener {
    final ContactData contactData;
    final ShareMetaDataFragment fragment;

    UnshareMemberConfirmListener(ShareMetaDataFragment fragment, ContactData contactData) {
        this.fragment = fragment;
        this.contactData = contactData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.fragment.mLog.d(ShareMetaDataFragment.LOG_TAG, "MemberUid-Unshare::%s", this.contactData.getSortKey());
        String[] mShareUidArray = new String[]{this.contactData.getSortKey()};
        this.fragment.mContactToUnshare = this.contactData;
        this.fragment.mShareTask = this.fragment.createShareTask();
        this.fragment.mShareTask.execute(new ShareRequestParams[]{ShareRequestParams.removeMembers(this.fragment.mShareId, mShareUidArray)});
    }
}
