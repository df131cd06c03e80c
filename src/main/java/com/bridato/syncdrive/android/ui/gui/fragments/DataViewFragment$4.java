/*
 * Handles a sort choice from a selection dialog: it notifies the adapter's listener for document
 * types, logs sort analytics and then applies the sort.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.util.ArrayMap;

import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

class DataViewFragment$4 implements SelectionDialog.OnItemSelectionListener {
    final DataViewFragment this$0;

    DataViewFragment$4(DataViewFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onItemSelected(int selectedItem, SelectionDialog dialog) {
        // Only notified when a listener is set and the adapter type is a document type.
        if (this.this$0.descriptionItemAdapter.listener != null && QueryLogicHelper.isDocumentType(this.this$0.adapterType)) {
            this.this$0.descriptionItemAdapter.listener.onSortSelected(selectedItem);
        }
        // Analytics reads the dialog's own selected item, not the index parameter, and gets a new
        // empty map for extra parameters.
        this.this$0.logSortAnalytics(dialog.getSelectedItem(), new ArrayMap());
        this.this$0.setSortBy(selectedItem);
    }

    @Override
    public final void onDismissed() {
    }
}
