/*
 * A ListView subclass that adds nothing: each of its three constructors only forwards context,
 * attributes and default style to ListView, so it builds from code or layout XML.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view base of the pinned header list.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
