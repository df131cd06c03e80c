package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

// A view group layout container that supports panel layout.
//
// Parameters can be set to specify a panel's width in units of "widthUnit" pixels.
// The width will be clamped between a minimum of "minWidthUnits" units and a maximum
// "maxWidthUnits" units. A content header can be obscured by "contentHeaderObscureFactor",
// a factor from 0 indicating that it is completely unobscured, and 1 indicating that it is
// completely obscured by the overlay.
@SuppressWarnings("FieldCanBeLocal")
public final class PanelLayout extends ViewGroup {
    private View leadView;
    private View toolbarView;
    private View dropShadowView;
    private View contentHeaderView;
    private View overlayView;
    private View leftPanel;
    private View rightPanel;
    private int widthUnit;
    private int minWidthUnits;
    private int maxWidthUnits;
    private int dropShadowResId;
    private boolean showsDropShadow;
    private float contentHeaderObscureFactorValue;

    // Creates a PanelLayout instance.
    public PanelLayout(Context context) {
        this(context, null);
    }

    // Creates a PanelLayout instance.
    public PanelLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    // Creates a PanelLayout instance.
    public PanelLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        // Default unit range is 1 to 100. It only matters when widthUnit is above 1; widthUnit
        // stays 0, disabling unit sizing, unless set by attribute.
        this.minWidthUnits = 1;
        this.maxWidthUnits = 100;

        if (attributeSet != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet,
                    R.styleable.PanelLayout);

            try {
                this.widthUnit = styledAttributes.getDimensionPixelSize(
                        R.styleable.PanelLayout_widthUnit, this.widthUnit);
                this.minWidthUnits = styledAttributes.getInt(
                        R.styleable.PanelLayout_minWidthUnits, this.minWidthUnits);
                this.maxWidthUnits = styledAttributes.getInt(
                        R.styleable.PanelLayout_maxWidthUnits, this.maxWidthUnits);
                this.dropShadowResId = styledAttributes.getResourceId(
                        R.styleable.PanelLayout_dropShadow, 0);
                // When the attribute is absent, the shadow is shown whenever a shadow resource is
                // given.
                setShowsDropShadow(styledAttributes.getBoolean(
                        R.styleable.PanelLayout_showsDropShadow, dropShadowResId != 0));
            } finally {
                styledAttributes.recycle();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // assign child views based on their layout position
        assignChildViews();
    }

    // Assigns the child views and creates and adds any auxiliary views.
    private void assignChildViews() {
        // This runs only from onFinishInflate, so children added afterwards are never assigned a
        // position.
        int numChildren = getChildCount();

        View leadView = null;
        View headerView = null;
        View overlayView = null;
        View toolbarView = null;
        View leftPanel = null;
        View rightPanel = null;

        for (int n = 0; n < numChildren; n++) {
            View child = getChildAt(n);
            // Every child must carry PanelLayoutParams, or this cast throws.
            PanelLayoutParams layoutParams = (PanelLayoutParams) child.getLayoutParams();

            // Positions are 0 lead, 1 header, 2 overlay, 3 toolbar, 4 left panel, 5 right panel.
            // Any other value leaves the child unassigned. If several children share a position,
            // the last one wins.
            switch (layoutParams.position) {
                case 0:
                    leadView = child;
                    break;
                case 1:
                    headerView = child;
                    break;
                case 2:
                    overlayView = child;
                    break;
                case 3:
                    toolbarView = child;
                    break;
                case 4:
                    leftPanel = child;
                    break;
                case 5:
                    rightPanel = child;
                    break;
            } // switch
        } // for

        this.leadView = leadView;
        this.contentHeaderView = headerView;
        this.overlayView = overlayView;
        this.toolbarView = toolbarView;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;

        // create the drop shadow view
        if (dropShadowResId != 0) {
            // This is added after the loop, so the shadow never takes one of the panel positions
            // itself.
            dropShadowView = createDropShadowView();
            addView(dropShadowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // make sure the views are in the correct order
        bringChildViewsToFront();
    } // assignChildViews

    // Brings the child views to front so that drop shadow etc are correct.
    private void bringChildViewsToFront() {
        // Each bringToFront moves a view to the end of the child list, so calls made later end up
        // on top. The result from bottom to top is: toolbar and unassigned children, header,
        // overlay, lead, drop shadow, left panel, right panel.
        if (contentHeaderView != null) {
            contentHeaderView.bringToFront();
        }

        if (overlayView != null) {
            overlayView.bringToFront();
        }

        if (leadView != null) {
            leadView.bringToFront();
        }

        if (dropShadowView != null) {
            dropShadowView.bringToFront();
        }

        if (leftPanel != null) {
            leftPanel.bringToFront();
        }

        if (rightPanel != null) {
            rightPanel.bringToFront();
        }
    } // bringChildViewsToFront

    // Creates the drop shadow view.
    private View createDropShadowView() {
        View dropShadowView = new View(getContext());
        dropShadowView.setBackgroundResource(dropShadowResId);
        return dropShadowView;
    } // createDropShadowView

    // Sets whether the view shows a drop shadow.
    public void setShowsDropShadow(boolean showsDropShadow) {
        if (this.showsDropShadow != showsDropShadow) {
            this.showsDropShadow = showsDropShadow;
            requestLayout();
        }
    } // setShowsDropShadow

    // Gets the factor by which the content header is obscured by the overlay; 1 if there is no
    // visible content header.
    public float getContentHeaderObscureFactor() {
        // INVISIBLE counts as no visible header, not just GONE. With factor 1 the overlay then
        // moves up over the whole space the header still occupies.
        return (contentHeaderView != null && contentHeaderView.getVisibility() == VISIBLE) ?
                contentHeaderObscureFactorValue : 1.0f;
    }

    // Sets the factor by which the content header is obscured by the overlay.
    public void setContentHeaderObscureFactor(float factor) {
        // Exact float comparison. The factor is stored unclamped, and layout uses it as a fraction
        // of the header height.
        if (factor != this.contentHeaderObscureFactorValue) {
            this.contentHeaderObscureFactorValue = factor;
            requestLayout();
        }
    }

    // If this value is true, press events on this view cause pressed state to be delayed, to
    // allow the user to change their mind.
    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show pressed state at once instead of after a delay.
        return false;
    } // shouldDelayChildPressedState

    // Initialize accessibility event
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility services see this class name instead of the generic ViewGroup.
        event.setClassName(PanelLayout.class.getName());
    }

    // Initialize accessibility node
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PanelLayout.class.getName());
    }

    // Layout

    // Creates LayoutParams for the view.
    @Override
    protected final LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    // Creates LayoutParams for the view from specified attributes.
    @Override
    public final LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    // Creates LayoutParams for the view from the specified layout parameters.
    @Override
    protected final LayoutParams generateLayoutParams(LayoutParams p) {
        return createLayoutParamsFrom(p);
    }

    // Creates LayoutParams for the view from specified attributes.
    public final PanelLayoutParams createLayoutParams(AttributeSet attrs) {
        return new PanelLayoutParams(getContext(), attrs);
    }

    // Creates LayoutParams for the view from the specified layout parameters.
    protected final PanelLayoutParams createLayoutParamsFrom(LayoutParams p) {
        return new PanelLayoutParams(p);
    }

    // Creates default LayoutParams for the view.
    protected final PanelLayoutParams createDefaultLayoutParams() {
        return new PanelLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    // Returns a value indicating whether the view has LayoutParams of the expected type.
    @Override
    protected final boolean checkLayoutParams(LayoutParams p) {
        // The framework runs children whose params fail this check through
        // generateLayoutParams(LayoutParams), so the casts in layout code hold.
        return p instanceof PanelLayoutParams;
    } // checkLayoutParams

    // Computes the view's size based on the size of the widget's minimum size and the size imposed
    // by the layout. This method invokes setMeasuredDimension(int, int) with the computed data.
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // determine whether we need to perform a measurement pass
        measureStack(widthMeasureSpec, heightMeasureSpec);
        // After the first pass, stacked children that did not take the full padded width force a
        // second pass at that exact width. This gives lead, header, overlay and toolbar a common
        // width.
        int paddedContentWidth = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                0);
        boolean additionalMeasurePass =
                    (leadView != null && leadView.getVisibility() != GONE &&
                        leadView.getMeasuredWidth() != paddedContentWidth) ||
                    (contentHeaderView != null && contentHeaderView.getVisibility() != GONE &&
                        contentHeaderView.getMeasuredWidth() != paddedContentWidth) ||
                    (overlayView != null && overlayView.getVisibility() != GONE &&
                        overlayView.getMeasuredWidth() != paddedContentWidth) ||
                    (toolbarView != null && toolbarView.getVisibility() != GONE &&
                        toolbarView.getMeasuredWidth() != paddedContentWidth);
        // This is only used when a second pass runs. Otherwise it stays 0 and is ignored.
        int measureWidth = additionalMeasurePass ? paddedContentWidth : 0;

        // adjust measured width to the number of specified units
        if (widthUnit > 1) {
            // determine maximum allowed width
            int widthLimitMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthLimitValue = MeasureSpec.getSize(widthMeasureSpec);

            // adjust width such that it isn't larger than maxUnits units and jump in units while the
            // size is increasing as determined by widthUnit
            double unitCount = paddedContentWidth / (float) widthUnit;
            // Round up to whole units, then cap at maxWidthUnits and raise to at least
            // minWidthUnits. Example: unit 100 and padded width 250 gives 2.5 units, so 300. The
            // minimum is applied last, so it wins if min exceeds max.
            int adjustedWidth = Math.max(Math.min((int) (Math.ceil(unitCount) * widthUnit),
                    maxWidthUnits * widthUnit), minWidthUnits * widthUnit);

            // also limit by the maximum allowed by parent
            if (widthLimitMode == MeasureSpec.AT_MOST || widthLimitMode == MeasureSpec.EXACTLY) {
                // A parent limit can still cut the width below a whole unit or below the minimum.
                // Example: 300 becomes 280 under AT_MOST 280.
                adjustedWidth = Math.min(Math.min(adjustedWidth, Math.max(
                        widthLimitValue - getPaddingLeft() - getPaddingRight(), 0)),
                        maxWidthUnits * widthUnit);
            }

            measureWidth = adjustedWidth;
            additionalMeasurePass = true;
        } // if

        // The second pass always runs when widthUnit is above 1. The spec adds the padding back
        // because measureWidth excludes it.
        if (additionalMeasurePass) {
            widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(measureWidth + getPaddingLeft() + getPaddingRight(),
                            MeasureSpec.EXACTLY);
            measureStack(widthMeasureSpec, heightMeasureSpec);
        } // if
    } // onMeasure

    // Measure the child views in a stack layout, e.g. the cross extent is determined by the widest
    // child and the main extent is the sum of the children extents.
    private void measureStack(int widthMeasureSpec, int heightMeasureSpec) {
        float obscureFactor = getContentHeaderObscureFactor();

        // measure each child view in stacking order
        int measuredState = 0;
        int contentWidth = 0;
        int contentHeight = 0;
        int toolbarHeight = 0;
        int leadWidth = 0;
        int leadHeight = 0;
        int headerHeight = 0;
        int overlayHeight;

        if (leadView != null && leadView.getVisibility() != GONE) {
            measureChildWithMargins(leadView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            measuredState = combineMeasuredStates(measuredState, leadView.getMeasuredState());
            leadHeight = getOuterHeight(leadView);
            leadWidth = leadView.getMeasuredWidth();

            contentWidth = Math.max(contentWidth, getOuterWidth(leadView));
            contentHeight += leadHeight;
        } // if

        if (contentHeaderView != null && contentHeaderView.getVisibility() != GONE) {
            // The header is measured with the lead's outer height already used.
            measureChildWithMargins(contentHeaderView, widthMeasureSpec, 0, heightMeasureSpec,
                    contentHeight);
            measuredState = combineMeasuredStates(measuredState,
                    contentHeaderView.getMeasuredState());

            headerHeight = getOuterHeight(contentHeaderView);
            // The drop shadow width follows the wider of the lead and header views.
            leadWidth = Math.max(leadWidth, contentHeaderView.getMeasuredWidth());
            contentWidth = Math.max(contentWidth, getOuterWidth(contentHeaderView));
            contentHeight += headerHeight;
        } // if

        if (toolbarView != null && toolbarView.getVisibility() != GONE) {
            measureChildWithMargins(toolbarView, widthMeasureSpec, 0, heightMeasureSpec,
                    contentHeight);
            measuredState = combineMeasuredStates(measuredState, toolbarView.getMeasuredState());

            toolbarHeight = getOuterHeight(toolbarView);
            contentWidth = Math.max(contentWidth, getOuterWidth(toolbarView));
            contentHeight += toolbarHeight;
        } // if

        if (overlayView != null && overlayView.getVisibility() != GONE) {
            // The overlay's used height counts only the unobscured part of the header. Example: a
            // header 80 px tall at factor 0.25 reserves ceil(80 * 0.75) = 60 px. The full header
            // height still goes into contentHeight.
            measureChildWithMargins(overlayView, widthMeasureSpec, 0, heightMeasureSpec,
                    leadHeight + (int) Math.ceil((float) headerHeight * (1f - obscureFactor)) +
                            toolbarHeight);
            measuredState = combineMeasuredStates(measuredState, overlayView.getMeasuredState());

            overlayHeight = getOuterHeight(overlayView);
            contentWidth = Math.max(contentWidth, getOuterWidth(overlayView));
            contentHeight += overlayHeight;
        } // if

        if (leftPanel != null && leftPanel.getVisibility() != GONE) {
            // Panels take the widest stacked child's outer width. They are measured after the
            // stacked children for this reason and do not add to the content size.
            int leftPanelWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            int leftPanelHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(Math.max(contentHeight - leadHeight, 0), MeasureSpec.EXACTLY);
            measureChildWithMargins(leftPanel, leftPanelWidthMeasureSpec, 0,
                    leftPanelHeightMeasureSpec, 0);
            measuredState = combineMeasuredStates(measuredState, leftPanel.getMeasuredState());
        } // if

        if (rightPanel != null && rightPanel.getVisibility() != GONE) {
            int rightPanelWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            // The right panel spans the whole stacked content height, including the lead view.
            int rightPanelHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
            measureChildWithMargins(rightPanel, rightPanelWidthMeasureSpec, 0,
                    rightPanelHeightMeasureSpec, 0);
            measuredState = combineMeasuredStates(measuredState, rightPanel.getMeasuredState());
        } // if

        if (dropShadowView != null && showsDropShadow) {
            // The shadow is as wide as the wider of the lead and header measured widths, excluding
            // margins. Its height is its own natural height.
            int dropShadowWidthMeasureSpec = MeasureSpec.makeMeasureSpec(leadWidth,
                    MeasureSpec.EXACTLY);
            int dropShadowHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            measureChildWithMargins(dropShadowView, dropShadowWidthMeasureSpec, 0,
                    dropShadowHeightMeasureSpec, 0);

            // the drop shadow does not add to the content width and content height
        } // if

        contentWidth = Math.max(contentWidth + getPaddingLeft() + getPaddingRight(),
                getSuggestedMinimumWidth());
        contentHeight = Math.max(contentHeight + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(contentWidth, widthMeasureSpec, measuredState),
                resolveSizeAndState(contentHeight, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    } // measureStack

    // Returns the bounding width of a view.
    private int getOuterWidth(View view) {
        PanelLayoutParams layoutParams = (PanelLayoutParams) view.getLayoutParams();
        return view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
    } // getOuterWidth

    // Returns the bounding height of a view.
    private int getOuterHeight(View view) {
        PanelLayoutParams layoutParams = (PanelLayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    } // getOuterHeight

    // Called from layout when this view should assign a size and position to each of its children.
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean isLeadViewVisible = leadView != null && leadView.getVisibility() != GONE;
        boolean showsContentHeaderView = contentHeaderView != null && contentHeaderView.getVisibility() != GONE;
        float obscureFactor = getContentHeaderObscureFactor();

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int contentLeft = pl;
        int contentTop = pt;
        // running top of the stacked header, overlay and toolbar views
        int overlayTop = pt;
        int panelLeft = pl;
        int panelTop = pt;
        int toolbarLeft;
        int toolbarTop;

        if (isLeadViewVisible) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) leadView.getLayoutParams();
            int width = leadView.getMeasuredWidth();
            int height = leadView.getMeasuredHeight();
            contentLeft = pl + layoutParams.leftMargin;
            contentTop = pt + layoutParams.topMargin;
            leadView.layout(contentLeft, contentTop, contentLeft + width, contentTop + height);

            // Below the lead view the overlay stack and the left panel share the same top.
            overlayTop = layoutParams.topMargin + height + layoutParams.bottomMargin + pt;
            panelTop = layoutParams.topMargin + height + layoutParams.bottomMargin + pt;
        } // if

        int headerMarginHeight = 0;

        if (showsContentHeaderView) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) contentHeaderView.getLayoutParams();
            int width = contentHeaderView.getMeasuredWidth();
            int height = contentHeaderView.getMeasuredHeight();
            contentLeft = pl + layoutParams.leftMargin;
            contentTop = overlayTop + layoutParams.topMargin;
            contentHeaderView.layout(contentLeft, contentTop, contentLeft + width,
                    contentTop + height);
            headerMarginHeight = layoutParams.topMargin + height + layoutParams.bottomMargin;
            overlayTop += headerMarginHeight;
        } // if

        // Unobscured header height is rounded up when measuring and the obscured part is rounded
        // down here, so the two always add up to the full header height. Example: 80 px at factor
        // 0.3 gives floor(24) = 24 here and ceil(56) = 56 when measuring.
        int obscuredHeaderMarginHeight = (int) Math.floor((float) headerMarginHeight * obscureFactor);

        if (dropShadowView != null && showsDropShadow) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) dropShadowView.getLayoutParams();

            // for correct drop shadow horizontal origin positioning, use the header view if visible,
            // else the lead view if visible, else the view bounds origin
            View anchorView = showsContentHeaderView ? contentHeaderView : (isLeadViewVisible ?
                    leadView : null);
            // The shadow anchors to the header, else the lead view. With neither visible it is
            // placed at this view's right and bottom edge.
            int anchorLeft = anchorView != null ? anchorView.getLeft() : getWidth();
            int anchorBottom = anchorView != null ? anchorView.getBottom() : getHeight();

            contentLeft = anchorLeft + layoutParams.leftMargin;
            // Without a shown header the obscured height is 0, so the shadow starts right at the
            // lead's bottom.
            contentTop = anchorBottom - obscuredHeaderMarginHeight;

            int width = dropShadowView.getMeasuredWidth();
            int height = dropShadowView.getMeasuredHeight();
            dropShadowView.layout(contentLeft, contentTop, contentLeft + width, contentTop + height);
        } // if

        if (overlayView != null && overlayView.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) overlayView.getLayoutParams();
            int width = overlayView.getMeasuredWidth();
            int height = overlayView.getMeasuredHeight();
            contentLeft = pl + layoutParams.leftMargin;
            // The overlay slides up over the header by the obscured amount. It is drawn above the
            // header because of the order set in bringChildViewsToFront.
            contentTop = overlayTop + layoutParams.topMargin - obscuredHeaderMarginHeight;
            overlayView.layout(contentLeft, contentTop, contentLeft + width, contentTop + height);
            // The running top moves back by the same obscured amount, so the toolbar sits directly
            // below the overlay's bottom margin.
            overlayTop += layoutParams.topMargin + height + layoutParams.bottomMargin
                    - obscuredHeaderMarginHeight;
        } // if

        if (toolbarView != null && toolbarView.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) toolbarView.getLayoutParams();
            int width = toolbarView.getMeasuredWidth();
            int height = toolbarView.getMeasuredHeight();
            toolbarLeft = pl + layoutParams.leftMargin;
            toolbarTop = overlayTop + layoutParams.topMargin;
            toolbarView.layout(toolbarLeft, toolbarTop, toolbarLeft + width, toolbarTop + height);
        } // if

        if (leftPanel != null && leftPanel.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) leftPanel.getLayoutParams();
            int width = leftPanel.getMeasuredWidth();
            int height = leftPanel.getMeasuredHeight();
            // panelLeft always equals the left padding.
            contentLeft = panelLeft + layoutParams.leftMargin;
            contentTop = panelTop + layoutParams.topMargin;
            leftPanel.layout(contentLeft, contentTop, contentLeft + width, contentTop + height);
        } // if

        if (rightPanel != null && rightPanel.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) rightPanel.getLayoutParams();
            int width = rightPanel.getMeasuredWidth();
            int height = rightPanel.getMeasuredHeight();
            // The right panel starts at the top padding and covers the lead view as well.
            contentLeft = pl + layoutParams.leftMargin;
            contentTop = pt + layoutParams.topMargin;
            rightPanel.layout(contentLeft, contentTop, contentLeft + width, contentTop + height);
        } // if
    } // onLayout

    // PanelLayoutParams

    // LayoutParams for views contained in PanelLayout.
    public static class PanelLayoutParams extends MarginLayoutParams {
        /**
         * Children without a layout_panel attribute default to the overlay position.
         */
        public int position = 2;        // panel position of the child view

        // Creates a PanelLayoutParams object.
        public PanelLayoutParams(int width, int height) {
            super(width, height);
        }

        // Creates a PanelLayoutParams object.
        public PanelLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                    R.styleable.PanelLayout);

            // The child's position is read from the same PanelLayout styleable as the container's
            // own attributes.
            this.position = styledAttributes.getInt(R.styleable.PanelLayout_layout_panel, position);

            styledAttributes.recycle();
        }

        // Creates a PanelLayoutParams object.
        public PanelLayoutParams(LayoutParams source) {
            // Only width and height come from source. Position stays 2 and margins start at 0,
            // even when source is a PanelLayoutParams.
            super(source);
        }
    } // PanelLayoutParams
}
