/*
 * Applies a group-by choice from a selection dialog by passing the selected index straight to
 * setGroupBy.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

class DataViewFragment$3 implements SelectionDialog.OnItemSelectionListener {
    final DataViewFragment this$0;

    DataViewFragment$3(DataViewFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onItemSelected(int selectedItem, SelectionDialog dialog) {
        this.this$0.setGroupBy(selectedItem);
    }

    /**
     * Dismissing the dialog keeps the current grouping.
     */
    @Override
    public final void onDismissed() {
    }
}
