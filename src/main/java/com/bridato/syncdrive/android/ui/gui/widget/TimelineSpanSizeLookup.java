package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.TimelineSectionedAdapter;

/**
 * Section headers span a full row for the current orientation; all other items take R.integer.e
 * spans.
 */
public class TimelineSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private TimelineSectionedAdapter adapter;

    private Context context;

    private int orientation;

    public TimelineSpanSizeLookup(final Context context, 
            final TimelineSectionedAdapter adapter,
            final int orientation) {
        super();
        this.adapter = adapter;
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Get the number of spans required to hold a view at a given position.
     *
     * @param position
     * @Return the number of spans required to hold an item at the given
     * position, -1 when there is no adapter.
     */
    @Override
    public int getSpanSize(int position) {
        // Stays -1 when no adapter is set.
        int retvalue = -1;
        if ( null != adapter ) {
            final Resources res = context.getResources();
            // The header span uses the same integers as TimelineLayoutManager's span count for
            // each orientation, so a header fills exactly one row.
            retvalue = adapter.isSectionPosition(position) ? Configuration.ORIENTATION_LANDSCAPE == orientation ? res
                    .getInteger(R.integer.g) : res.getInteger(
                    R.integer.f) : res.getInteger(R.integer.e);
        }
        return retvalue;
    }

    public final void setOrientation(final Configuration newConfig){
        // Must follow the layout manager's orientation, or headers span the wrong number of
        // columns.
        this.orientation=newConfig.orientation;
    }

    public final void setAdapter(final TimelineSectionedAdapter adapter) {
        this.adapter = adapter;
    }
}
