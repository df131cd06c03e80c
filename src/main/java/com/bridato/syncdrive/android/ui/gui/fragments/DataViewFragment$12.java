/*
 * Reacts to a count result by telling the fragment that items were found whenever the returned
 * Integer is positive.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.minonia.android.util.Log;

class DataViewFragment$12 extends AbstractListGuiCallback {
    final DataViewFragment this$0;

    DataViewFragment$12(DataViewFragment this$0, Log log) {
        super(log);
        this.this$0 = this$0;
    }

    @Override
    public final void onResult(Object object) {
        Integer returnedCount = (Integer) object;
        // A null result or a count of zero or less is ignored.
        if (returnedCount != null && returnedCount.intValue() > 0) {
            this.this$0.onItemsFound();
        }
    }
}
