/*
 * Maps the chosen index in a share item's selection dialog to an action; which options exist
 * depends on whether the share's visibility is "public".
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

class CursorDataViewFragment$12 implements SelectionDialog.OnItemSelectionListener {
    final /* synthetic */ Activity activity;
    final /* synthetic */ AbstractCursorDescriptionItem item;
    final /* synthetic */ CursorDataViewFragment fragment;

    CursorDataViewFragment$12(CursorDataViewFragment this$0, AbstractCursorDescriptionItem abstractCursorDescriptionItem, Activity activity) {
        this.fragment = this$0;
        this.item = abstractCursorDescriptionItem;
        this.activity = activity;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final void onItemSelected(int i, SelectionDialog selectionDialog) {
        // The item must be a ShareDescriptionItem or the cast fails. For a public share, only
        // index 0 does anything, opening the share item action, and every other index returns with
        // no effect.
        if ("public".equals(((ShareDescriptionItem) this.item).getVisibility())) {
            if (i == 0) {
                this.fragment.handleShareItemAction(this.activity, this.item);
                return;
            }
            return;
        }
        if (i == 0) {
            // For a non-public share, index 0 starts the share activity from the activity's base
            // context using the item's content token, and index 1 opens the share item action.
            this.fragment.mShareOptionsHelper.startShareActivityWithItem(this.activity.getBaseContext(), this.item.getContentToken(), this.item);
        } else if (1 == i) {
            this.fragment.handleShareItemAction(this.activity, this.item);
        }
    }
}
