/*
 * Passes the index chosen in a selection dialog to the fragment's static access$10500, with the
 * fragment as the first argument; dismissing the dialog does nothing.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

class DataViewFragment$5 implements SelectionDialog.OnItemSelectionListener {
    final DataViewFragment this$0;

    DataViewFragment$5(DataViewFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onItemSelected(int selectedItem, SelectionDialog dialog) {
        DataViewFragment.access$10500(this.this$0, selectedItem);
    }

    @Override
    public final void onDismissed() {
    }
}
