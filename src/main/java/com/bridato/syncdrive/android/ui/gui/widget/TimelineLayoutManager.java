package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * Grid for timeline items whose span count follows the screen orientation.
 */
public class TimelineLayoutManager extends GridLayoutManager {

    private Context context;

    private int orientation;

    public TimelineLayoutManager(final Context context, int spanCount, int orientation) {
        super(context, spanCount);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Items of view type 0 report their measured height; all other items
     * report their measured width, so that they are laid out as squares.
     * @param view the item view
     * @return the decorated height used for the item.
     */
    @Override
    public int getDecoratedMeasuredHeight(View view) {
        // Non-zero view types use their width as their height, which makes them square.
        return getItemViewType(view) ==
                0 ? super.getDecoratedMeasuredHeight(view) : super
                .getDecoratedMeasuredWidth(view);
    }

    public final void updateForConfiguration(final Configuration newConfig){
        ((TimelineSpanSizeLookup)getSpanSizeLookup()).setOrientation(newConfig);
        orientation = newConfig.orientation;
        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
            setSpanCount(context.getResources().getInteger(R.integer.g));
        } else {
            setSpanCount(context.getResources().getInteger(R.integer.f));
        }
        // Needed for the new span count to be laid out.
        requestLayout();
    }
}
