/*
 * Shows a list of contact dialogs one after another: each dismissal removes the first entry from
 * the list in place and, if any remain, shows the new first contact with the same list, so the
 * chain stops once the list is empty.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;

import java.util.List;

class NextContactCardListener implements DialogInterface.OnDismissListener {
    final ShareMetaDataFragment fragment;
    final List contacts;

    NextContactCardListener(ShareMetaDataFragment fragment, List contacts) {
        this.fragment = fragment;
        this.contacts = contacts;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.contacts != null && !this.contacts.isEmpty()) {
            this.contacts.remove(0);
            if (!this.contacts.isEmpty()) {
                ShareMetaDataFragment.showContactDialog(this.fragment, (ContactData) this.contacts.get(0), this.contacts);
            }
        }
    }
}
