/*
 * Holds the views of a story row: the constructor binds five of them from the item view by id,
 * while the icon, progress bar and badge stay null until their setters run. Scale, selection and
 * tag from CursorViewHolder are kept in public fields, and the getters let binding code reach the
 * bound views.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.R;

public class StoryViewHolder extends RecyclerView.ViewHolder implements CursorViewHolder {

    public float scale;
    public boolean selected;
    public String tag;
    public RelativeLayout rootLayout;
    public FrameLayout frameLayout;
    private ImageView iconView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView subtitleView;
    private View footerView;
    private ImageView badgeView;

    public StoryViewHolder(View itemView)
    {
        super(itemView);
        // Each lookup is cast to the widget type expected, so a layout whose view with that id has
        // another type throws ClassCastException here; an id not in the layout just leaves the
        // field null.
        frameLayout = (FrameLayout)itemView.findViewById(R.id.d);
        rootLayout = (RelativeLayout)itemView.findViewById(R.id.b);
        titleView = (TextView)itemView.findViewById(R.id.e);
        subtitleView = (TextView)itemView.findViewById(R.id.a);
        footerView = itemView.findViewById(R.id.c);
    }

    @Override
    public final void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns null if the layout had no matching id and setTitleView was never called.
     */
    public final TextView getTitleView() {
        return titleView;
    }

    public final void setTitleView(TextView textView) {
        titleView = textView;
    }

    public final TextView getSubtitleView() {
        return subtitleView;
    }

    public final void setSubtitleView(TextView textView) {
        subtitleView = textView;
    }

    public final View getFooterView() {
        return footerView;
    }

    /**
     * The progress bar has a setter but no getter, so outside code can only replace it.
     */
    public final void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public final ImageView getIconView() {
        return iconView;
    }

    public final void setIconView(ImageView imageView) {
        iconView = imageView;
    }

    public final ImageView getBadgeView() {
        return badgeView;
    }

    public final void setBadgeView(ImageView imageView) {
        badgeView = imageView;
    }
}
