/*
 * Handles a choice made in a selection dialog about one cursor item, using the activity and item
 * captured when the listener was created. Depending on the index, the choice goes to the
 * fragment's selection handler, starts a share download, or opens the share item action.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

class CursorDataViewFragment$11 implements SelectionDialog.OnItemSelectionListener {
    final /* synthetic */ Activity activity;
    final /* synthetic */ AbstractCursorDescriptionItem item;
    final /* synthetic */ CursorDataViewFragment fragment;

    CursorDataViewFragment$11(CursorDataViewFragment this$0, AbstractCursorDescriptionItem abstractCursorDescriptionItem, Activity activity) {
        this.fragment = this$0;
        this.item = abstractCursorDescriptionItem;
        this.activity = activity;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final void onItemSelected(int i, SelectionDialog selectionDialog) {
        // When onShareClick returns true for the item, the index is passed straight to
        // handleSelection and none of the branches below run.
        if (this.fragment.onShareClick(this.item)) {
            CursorDataViewFragment.handleSelection(this.fragment, this.item, i, this.activity);
        } else if (i == 0) {
            // Index 0 acts only on a ShareDescriptionItem; for any other item type, choosing it
            // does nothing.
            if (this.item instanceof ShareDescriptionItem) {
                ShareDescriptionItem desc = (ShareDescriptionItem) this.item;
                if (1 == desc.getTotalResourceCount()) {
                    // With exactly one resource, the sample of the first summary group stands for
                    // the whole share, so that list must be non-empty and its sample must be a
                    // ShareResourceDescriptionItem.
                    ShareResourceDescriptionItem shareResourceDescriptionItem = (ShareResourceDescriptionItem) ((ResourceSummaryGroup) desc.getResourceSummaryGroups().get(0)).getSample();
                    CsDtoBuilder csDtoBuilder = this.fragment.mCsDtoBuilder;
                    // Supported types, and the type "playlist" compared case-insensitively, go
                    // through the whole-share download; any other type is fetched as a single
                    // resource.
                    if (CsDtoBuilder.isSupportedType(shareResourceDescriptionItem) || "playlist".equalsIgnoreCase(shareResourceDescriptionItem.getType())) {
                        this.fragment.mDownloadHelper.downloadShareItem(desc, false);
                    } else {
                        CursorDataViewFragment.downloadShareResource(this.fragment, desc, shareResourceDescriptionItem);
                    }
                } else if (1 < desc.getTotalResourceCount()) {
                    CursorDataViewFragment.prepareShareGroup(this.fragment, desc);
                    this.fragment.mDownloadHelper.downloadShareItem(desc, false);
                }
            }
        } else if (1 == i) {
            this.fragment.handleShareItemAction(this.activity, this.item);
        }
    }
}
