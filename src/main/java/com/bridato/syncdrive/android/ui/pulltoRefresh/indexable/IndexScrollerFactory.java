package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import android.content.Context;

import javax.inject.Inject;

/**
 * Creates the section index drawn over a {@link RecycleIndelibleListView}.
 */
public class IndexScrollerFactory {
    @Inject
    public IndexScrollerFactory() {
    }

    public static IndexScroller createIndexScroller(Context context, RecycleIndelibleListView listView) {
        return new IndexScroller(context, listView);
    }
}
