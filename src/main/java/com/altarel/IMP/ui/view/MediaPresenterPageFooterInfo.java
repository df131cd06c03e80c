/*
 * Wraps a single inflated info layout showing a media entity's title, location and release date,
 * used as a footer overlay. bind decides visibility: an entity without a share event fills the
 * text views and shows the layout, while an entity with a share event, or no entity, hides it.
 * onMeasure sizes the group to that one child plus padding, and onLayout places the child at the
 * padding origin.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.NotificationObserver;

/**
 * Footer overlay view showing media entity information.
 */
public final class MediaPresenterPageFooterInfo extends ViewGroup implements View.OnClickListener, NotificationObserver
{
    /**
     * Last bound pair, compared by identity in bind to skip redundant updates.
     */
    private MediaEntity entity;
    private ShareEvent shareEvent;
    
    /**
     * Set on attach outside edit mode and cleared on detach.
     */
    private boolean attached;
    private View infoView;
    private TextView titleView;
    private TextView locationView;
    private TextView dateView;

    public MediaPresenterPageFooterInfo(Context context)
    {
        this(context, null);
    }

    public MediaPresenterPageFooterInfo(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MediaPresenterPageFooterInfo(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Create info view.
        infoView = inflate(context, R.layout.player_entity_info_layout, null);
        // The only child; onMeasure and onLayout handle only this view.
        addView(infoView);

        // Retain info views.
        titleView = (TextView) infoView.findViewById(R.id.entity_info_title);
        // The location and date views are hidden whenever their text is empty.
        locationView = (TextView) infoView.findViewById(R.id.entity_info_location);
        dateView = (TextView) infoView.findViewById(R.id.entity_info_date);
    }

    @Override
    protected final LayoutParams generateDefaultLayoutParams()
    {
        // Default params fill the parent's width and wrap the content's height.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0, height = 0, combinedState = 0;

        // Ask info view to measure itself.
        if (infoView.getVisibility() != GONE)
        {            
            // measureChild subtracts this group's padding from the specs given to the child.
            measureChild(infoView, widthMeasureSpec, heightMeasureSpec);

            detectMeasure: {
	            width = infoView.getMeasuredWidth();
	            height = infoView.getMeasuredHeight();
	            // Merges the child's measured state so a too-small flag reaches the parent.
	            combinedState = combineMeasuredStates(combinedState, infoView.getMeasuredState());
            }
        }
        
        width = Math.max(width, 0);
        width += getPaddingLeft() + getPaddingRight();
        
        height = Math.max(height, 0);
        height += getPaddingTop() + getPaddingBottom();
        
        width = resolveSizeAndState(width, widthMeasureSpec, combinedState);
        // The height state is shifted into the height bits; e.g. a 300 by 60 child with no padding
        // under EXACTLY 320 wide resolves to 320 by 60.
        height = resolveSizeAndState(height, heightMeasureSpec, combinedState << MEASURED_HEIGHT_STATE_SHIFT);
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        
        if (infoView.getVisibility() != GONE)
        {
            // The child is placed at the padding origin at its measured size, not stretched to
            // this group's bounds.
            infoView.layout(left, top, left + infoView.getMeasuredWidth(), top + infoView.getMeasuredHeight());
        }
    }
    
    public final void bind(MediaEntity entity, ShareEvent shareEvent)
    {
        // If target is not changing, nothing to do.
        if (this.entity != entity || this.shareEvent != shareEvent)
        {
            this.entity = entity;
            this.shareEvent = shareEvent;
            
            // If both an entity and shared event are specified, hide info view.
            if (this.entity != null && this.shareEvent != null)
            {
                // hideInfo ignores its arguments and only sets the info view GONE.
                hideInfo(entity, shareEvent);
            }
            
            // If an entity is specified but a shared event is not specified, show info view.
            else if (this.entity != null && this.shareEvent == null)
            {
                showEntity(entity);
            }
            
            // Otherwise, hide info view.
            else
            {
                hideAndRelayout();
            }
        }
    }
    
    private void hideInfo(MediaEntity entity, ShareEvent shareEvent)
    {
        infoView.setVisibility(GONE);
    }

    private void showEntity(MediaEntity entity)
    {
        // Get media entity information.
        String title = entity.getTitle();
        String comment = entity.getLocationName();
        // An empty formatted date hides the date view below.
        String date = LocaleDateFormats.getInstance().formatDate(entity.getReleaseDate());

        // Set text in info views.
        titleView.setText(title);
        locationView.setText(comment);
        locationView.setVisibility(IMPUtil.isNonEmpty(comment) ? View.VISIBLE : View.GONE);
        dateView.setText(date);
        dateView.setVisibility(IMPUtil.isNonEmpty(date) ? View.VISIBLE : View.GONE);
        // The layout is made visible only after all texts and line visibilities are set.
        infoView.setVisibility(VISIBLE);
    }

    private void hideAndRelayout()
    {
        // Hide media entity information.
        infoView.setVisibility(GONE);

        // Request layout (content changed).
        requestLayout();
    }

    public final void refreshTitle() {
        // Re-reads the title only when an entity is bound and its info is showing.
        if (entity != null && infoView.getVisibility() == VISIBLE) {
            titleView.setText(entity.getTitle());
            requestLayout();
        }
    }

    @Override
    public final void onClick(View v)
    {
    }
    
    @Override
    protected final void onConfigurationChanged(Configuration newConfig)
    {
        
    }

    @Override
    protected final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // isInEditMode is true in layout editor previews, which are never marked attached.
        if (!attached && !isInEditMode())
        {
            attached = true;
        }
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        if (attached)
        {
            attached = false;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public final void handleNotification(String name, Object sender, Object context)
    {

    }
}
