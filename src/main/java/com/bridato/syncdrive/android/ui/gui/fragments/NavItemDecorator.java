/*
 * Draws a strip below every visible navigation row in a RecyclerView, choosing one of two
 * drawables per row. A row gets lastItemDrawable when it contains a view with id R.id.eI or its
 * ViewHolder reports isExpanded, and dividerDrawable otherwise. Both drawables are loaded once in
 * the constructor and reused for every row, with their bounds reset before each draw.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.ui.R;

/**
 * <p>RecyclerView.ItemDecoration for the navigation items.
 */
class NavItemDecorator extends RecyclerView.ItemDecoration {
    private final Drawable dividerDrawable;
    private final Drawable lastItemDrawable;

    NavItemDecorator(Resources resources) {
        this.dividerDrawable = resources.getDrawable(R.drawable.dh);
        this.lastItemDrawable = resources.getDrawable(R.drawable.dk);
    }

    /**
     * Runs after the rows are drawn, so the strips paint over any child content they overlap.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = 0;
        final int right = parent.getWidth();

        boolean isLastChild = false;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // The cast assumes every child holder is this ViewHolder type; any other holder type
            // throws ClassCastException.
            final ViewHolder viewHolder = (ViewHolder) parent.getChildViewHolder(parent.getChildAt(i));
            final View view = viewHolder.itemView;
            // Each strip spans the full RecyclerView width, starting at the row's bottom edge and
            // as tall as the chosen drawable's intrinsic height.
            final int top = view.getBottom();
            // Pick the drawable below the item depending on whether it is the last child.
            isLastChild = viewHolder.itemView.findViewById(R.id.eI) != null || viewHolder.isExpanded();
            if (!isLastChild) {
                final int bottom = top + dividerDrawable.getIntrinsicHeight();
                dividerDrawable.setBounds(left, top, right, bottom);
                dividerDrawable.draw(c);
            } else {
                final int bottom = top + lastItemDrawable.getIntrinsicHeight();
                lastItemDrawable.setBounds(left, top, right, bottom);
                lastItemDrawable.draw(c);
            }
        }
    }
}
