/*
 * Holds public view slots for a share row that callers assign directly, since the constructor
 * binds none of them. Of the three CursorViewHolder overrides, setScale and setTag store their
 * argument in the public fields, while setSelected keeps no state.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareViewHolder extends RecyclerView.ViewHolder implements CursorViewHolder {

    public View contentView;
    public ImageView statusView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public View headerView;
    public ImageView badgeView;
    public float scale;
    public RecyclerView recyclerView;
    public View footerView;

    public TextView timeView;
    public TextView countView;
    public View menuView;
    public View overlayView;

    public String tag;

    public ShareViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public final void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public final void setSelected(boolean selected) {
    }

    @Override
    public final void setTag(String tag) {
        this.tag = tag;
    }

}
