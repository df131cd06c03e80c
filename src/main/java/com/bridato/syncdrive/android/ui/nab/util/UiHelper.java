/*
 * Static helper that sets a ListView's height from the measured heights of its adapter's rows.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class UiHelper {

    private UiHelper() {
    }

    /**
     * Does nothing without an adapter. Each row is built fresh and measured unconstrained; three
     * 40px rows with a 2px divider give 2*2 + 40 + 120 = 164.
     */
    public static void getListViewSize(ListView innerListView) {
        ListAdapter listAdapter = innerListView.getAdapter();
        if (listAdapter != null) {
            int itemHeight = 0;
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, innerListView);
                listItem.measure(0, 0);
                itemHeight = listItem.getMeasuredHeight();
                totalHeight += itemHeight;
            }
            ViewGroup.LayoutParams params = innerListView.getLayoutParams();
            // the last item's height is added once more on top of the total
            params.height = innerListView.getDividerHeight() * (listAdapter.getCount() - 1) + itemHeight + totalHeight;
            innerListView.setLayoutParams(params);
        }

    }


}
