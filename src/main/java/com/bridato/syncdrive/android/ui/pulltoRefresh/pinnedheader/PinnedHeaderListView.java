package com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.IndexableListView;

/**
 * A ListView that maintains a header pinned at the top of the list. The
 * pinned header can be pushed up and dissolved as needed.
 */
public class PinnedHeaderListView extends IndexableListView {

    /**
     * Adapter interface. A list adapter implements this interface to supply the pinned header.
     */
    public interface PinnedHeaderAdapter {
        /**
         * Returns the desired state of the pinned header for the given
         * position. Allowed return values are 0 (gone), 1 (visible) or
         * 2 (pushed up).
         */
        int getPinnedHeaderState(int position);

        /**
         * Configures the pinned header to match the first visible list item,
         * e.g. its text, state or click listener.
         *
         * @param header the pinned header view
         * @param touchableView pinned  header view which can receive touch events
         * @param position position within the list of the first visible item
         * @param alpha fading of the header view, between 0 and 255
         * @param viewTop the list view showing the header
         */
        void configurePinnedHeader(View header, View touchableView, int position, int alpha, PinnedHeaderListView viewTop);


        View getPinnedHeaderView(ViewGroup parent);

        View getPinnedHeaderTouchableView(View header);

    }

    /**
     * Alpha for a fully opaque header.
     */
    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderViewVisible;

    private int mHeaderViewWidth;

    private int mHeaderViewHeight;


    private final Rect mHeaderHitRect = new Rect();
    private View mHeaderTouchableView;
    private boolean mIsHeaderTouchable;
    private boolean mIntercepted;
    private boolean mHeaderViewRefreshed;


    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PinnedHeaderListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Adds a header to be pinned at the top of the list.
     */
    private void setPinnedHeaderView(View view) {
        mHeaderView = view;

        // Disable vertical fading while a header is pinned.

        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);


        if (adapter instanceof PinnedHeaderAdapter) {
            mAdapter = (PinnedHeaderAdapter) adapter;
            final View headerLayout = mAdapter.getPinnedHeaderView(this);
            if (headerLayout != null) {
                // if the pinned header contains a touchable child,
                // that child receives touches before the list items
                setPinnedHeaderView(headerLayout);
                mHeaderTouchableView = mAdapter.getPinnedHeaderTouchableView(headerLayout);
                // Touch interception is only enabled when the adapter supplies a touchable view.
                mIsHeaderTouchable = mHeaderTouchableView != null;
            }
        }
    }

    boolean expanded;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height lets the list measure all its rows; shifting right by two
        // keeps the size within MeasureSpec's size bits. The measured height is then copied into
        // the layout params, so the parent must give FrameLayout params.
        if (expanded) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            // The header is laid out from the left list padding, so the right padding is added to
            // its width.
            mHeaderViewWidth = mHeaderView.getMeasuredWidth() + getPaddingRight();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // The header starts at the top; configureHeaderView may then move it up.
            mHeaderView.layout(getListPaddingLeft(), 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition(), false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (mHeaderViewVisible && mIsHeaderTouchable) {
            mHeaderTouchableView.getHitRect(mHeaderHitRect);
            final int x = (int) ev.getX();
            // The touch point is compared with the hit rect in the list's own coordinates.
            final int y = (int) ev.getY();
            mIntercepted = mHeaderHitRect.contains(x, y);
            // Once the header intercepts, later events go to onTouchEvent, which forwards them to
            // the touchable view.
            if (mIntercepted) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (mIntercepted) {
            final Rect hitRect = mHeaderHitRect;
            // Shifts the event into the touchable view's coordinates; the event object itself is
            // changed.
            ev.offsetLocation(-hitRect.left, -hitRect.top);
            // If the touchable view stops consuming events, mIntercepted clears and later events
            // go back to the list.
            mIntercepted = mHeaderTouchableView.onTouchEvent(ev);
            if (mIntercepted) {
                invalidate(hitRect);
            }
            result = mIntercepted;
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    public void configureHeaderView(int position, boolean isRefresh) {
        if (mHeaderView == null) {
            return;
        }

        final int headerCount = getHeaderViewsCount();
        // The pinned header stays hidden over the list's own header views; adapter positions are
        // offset by headerCount.
        if (position < headerCount) {
            mHeaderViewVisible = false;
            return;
        }
        // A state other than 0, 1 or 2 leaves the header's visibility as it was.
        final int state = mAdapter.getPinnedHeaderState(position - headerCount);

        switch (state) {
            case 0: {
                mHeaderViewVisible = false;
                break;
            }

            case 1: {
                configurePinnedHeader(position, MAX_ALPHA, 0, isRefresh);
                break;
            }

            case 2: {
                final View firstView = getChildAt(0);
                // With no child views, nothing changes.
                if (firstView != null) {
                    final int offset;
                    final int alpha;

                    final int bottom = firstView.getBottom();
                    final int headerHeight = mHeaderView.getHeight();
                    // Example: headerHeight 40 and bottom 10 give offset -30 and alpha 255*10/40 =
                    // 63. A height of 0 or less divides by 1 instead.
                    if (bottom < headerHeight) {
                        offset = (bottom - headerHeight);
                        alpha = MAX_ALPHA * (headerHeight + offset) / (headerHeight <= 0 ? 1 : headerHeight);
                    } else {
                        offset = 0;
                        alpha = MAX_ALPHA;
                    }
                    configurePinnedHeader(position, alpha, offset, isRefresh);
                }

                break;
            }
        }
    }

    private void configurePinnedHeader(int position, int alpha, int top, boolean isRefresh) {
        // The adapter is configured at most once per drawn frame. dispatchDraw sets the flag and
        // this clears it, so calls between two draws change nothing, including visibility.
        if (mHeaderViewRefreshed) {
            mHeaderViewRefreshed = false;
            mAdapter.configurePinnedHeader(mHeaderView, mHeaderTouchableView, position - getHeaderViewsCount(), alpha, this);
            // The header is laid out again only when its top has changed.
            if (mHeaderView.getTop() != top) {
                mHeaderView.layout(getListPaddingLeft(), top, mHeaderViewWidth, top + mHeaderViewHeight);
            }
            mHeaderViewVisible = true;
            if (isRefresh) {
                invalidate(mHeaderHitRect);
            }
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
        // Allows the next configure call after this frame.
        mHeaderViewRefreshed = true;
    }


}
