package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;

/**
 * The divider between the rows of a plain list: the support library's divider (the theme's
 * list divider) for the layout manager's orientation.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
