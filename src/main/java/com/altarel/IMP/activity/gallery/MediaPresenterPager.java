package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.altarel.util.TagLogger;

/**
 * Container for media presenter viewpager pages.
 */
public class MediaPresenterPager extends ViewPager
{
    private static final String LOGGING_MARK = "MediaPresenterPager";

    public static final int OFFSCREEN_PAGE_LIMIT = 2;

    /**
     * Angle from the horizontal axis, restricted to values between 0 and 90 degrees, below which a drag is
     * considered horizontal.
     */
    private static final double HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES = 30.0;

    /**
     * Percentage of screen width, used to determine the offset range in which a gesture is considered for scrolling or
     * zooming.
     */
    private static final float MIN_DRAG_DISTANCE_FACTOR = 0.02f;

    private MediaPresenterAdapter mAdapter;

    private boolean mShouldConsumeTouchEvents;
    private boolean mIsPagingEnabled = true;

    private boolean mIsTransitioning;
    private boolean mIsMultiTouch;

    private int mEdgeHitCount;

    private float mMinDragDistanceThreshold;

    private float mDragStartX;
    private float mDragStartY;

    public MediaPresenterPager(Context context)
    {
        super(context);
        init(context);
    }

    public MediaPresenterPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /***************************************************************************
     *
     * Private
     *
     **************************************************************************/

    private void init(Context context)
    {
        mShouldConsumeTouchEvents = true;
        // Keeps two pages on each side of the current one alive.
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

        // Get display dimensions
        WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Set the minimum drag distance threshold, based on display width
        mMinDragDistanceThreshold = MIN_DRAG_DISTANCE_FACTOR * displaySize.x;
    }

    /***************************************************************************
     *
     * Public
     *
     **************************************************************************/

    public void setIsPagingEnabled(boolean isPagingEnabled)
    {
        mIsPagingEnabled = isPagingEnabled;
    }

    public void setIsTransitioning(boolean isTransitioning)
    {
        mIsTransitioning = isTransitioning;
        // Forces consumption so ViewPager receives the events that this class intercepts during
        // the transition.
        mShouldConsumeTouchEvents = true;
    }

    /***************************************************************************
     *
     * Overrides
     *
     **************************************************************************/

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        // Any adapter that is not a MediaPresenterAdapter fails this cast before the superclass
        // sees it.
        mAdapter = (MediaPresenterAdapter)adapter;
        super.setAdapter(adapter);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels)
    {
        // A non-zero offset means the pager sits between two pages, so onInterceptTouchEvent takes
        // every event until it settles back to zero.
        mIsTransitioning = offset != 0f;
        super.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // As ViewPager.onInterceptTouchEvent is not consistent in the values it sets for mIsBeingDragged, this method
        // keeps its own measure of whether the events in the current gesture should be handled by this ViewPager
        // itself, or be passed down to its children. Once an event (down, move or up) returns a value of true, it
        // cannot revert to false.
        boolean intercept = false;

        // If a page transition is in progress, intercept
        if (mIsTransitioning) {
            return true;
        }

        // If no adapter, don't intercept
        if (mAdapter == null) {
            return false;
        }

        // Get current page
        MediaPresenterPage currentPage = mAdapter.getPresenterAtPosition(getCurrentItem());
        if (currentPage == null) {

            // If no current page, don't intercept
            return false;
        }

        // Masking strips the pointer index bits, so secondary pointer down and up events match
        // their case labels.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mIsMultiTouch = false;

            // Remember where the drag started
            mDragStartX = event.getX();
            mDragStartY = event.getY();

            // Lets ViewPager record its own start-of-gesture state for the drag it may take over
            // later. Its result is ignored, and a down is never intercepted here.
            super.onInterceptTouchEvent(event);
            break;

        case MotionEvent.ACTION_MOVE:
            // Once a second finger has gone down, moves are not evaluated again until the next
            // ACTION_DOWN, so pinch gestures stay with the page.
            if (!mIsMultiTouch) {

                // Reset consume events flag - we will re-enable it later if necessary
                mShouldConsumeTouchEvents = false;

                // Determine dragging direction and slope
                float dragOffsetX = event.getX() - mDragStartX;
                float dragOffsetY = event.getY() - mDragStartY;
                float distance = (float)getDistance(dragOffsetX, dragOffsetY);
                if (distance > mMinDragDistanceThreshold) {

                    // What's the slope in degrees?
                    double slopeDegrees = getSlopeInDegrees(dragOffsetX, dragOffsetY);

                    // Is the current page scrollable horizontally?
                    boolean scrollableHorizontally = currentPage.isScrollableHorizontally();

                    // If movement is horizontal and page is not scrollable horizontally, intercept
                    // so the pager can move to another page
                    boolean isVert = !scrollableHorizontally && slopeDegrees < HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES;
                    if (isVert) {
                        mShouldConsumeTouchEvents = true;
                        intercept = true;
                        mEdgeHitCount = 0;
                    } else {

                        // Check whether we can scroll horizontally or vertically
                        mShouldConsumeTouchEvents = false;
                        boolean scrollableLeft = currentPage.canScrollHorizontally(event, dragOffsetX, dragOffsetY);
                        boolean scrollableUp = currentPage.canScrollVertically(event, dragOffsetX, dragOffsetY);

                        // If the page can't scroll horizontally and the drag is mostly horizontal, we are at one of
                        // the edges and intercept the event. Touch events are only consumed from the second edge hit
                        // on.

                        boolean isZeroSlope = !scrollableLeft && slopeDegrees < HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES;

                        if (isZeroSlope) {

                            // Increment edge hit count
                            mEdgeHitCount++;

                            // Consume touch events only from the second edge hit on
                            if (mEdgeHitCount > 1) {
                                mShouldConsumeTouchEvents = true;
                            }
                            intercept = mEdgeHitCount >= 1;
                        } else {

                            // Reset edge hit count
                            mEdgeHitCount = 0;

                            // If either direction can scroll, don't intercept
                            if (scrollableLeft || scrollableUp) {
                                intercept = false;
                            } else {
                                intercept = true;
                            }
                        }
                    }

                    TagLogger.verbose("RP-Gallery", "MediaPresenterPager"
                                            + "onInterceptTouchEvent:  mEdgeHitCount: " + mEdgeHitCount + " dx: "
                                            + dragOffsetX + " dy: " + dragOffsetY + " slope: " + slopeDegrees + " scrollable: "
                                            + scrollableHorizontally + " intercept: " + intercept);
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            mIsMultiTouch = true;
            break;

        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            // Restores the default so the next gesture starts out consuming events.
            mShouldConsumeTouchEvents = true;
            break;

        default:
            break;
        }

        // Return whether to pass event to the viewpager
        return intercept;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // If paging is not enabled, do not consume events
        if (!mIsPagingEnabled) {
            return false;
        }

        // Touch events reach ViewPager only while the intercept logic has allowed consumption, and
        // never while paging is disabled.
        return mShouldConsumeTouchEvents && super.onTouchEvent(event);
    }

    /***************************************************************************
     *
     * Utils
     *
     **************************************************************************/

    /**
     * Returns the Euclidian distance covered by moving dx units in the x axis and dy in the y axis (ie, the norm of the
     * (dx,dy) vector).
     */
    public static double getDistance(float dx, float dy)
    {
        return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    /**
     * Returns the slope, expressed in degrees, of the vector (dx,dy).
     */
    public static double getSlopeInDegrees(float dx, float dy)
    {
        // Only the steepness matters, not the direction, so the result is folded into 0 to 90
        // degrees. Example: dx = 30, dy = 10 gives about 18.4 degrees, which counts as horizontal.
        // With dx = 0 the division gives an infinity and the result is 90; 0/0 gives NaN, which
        // fails every "below threshold" test.
        return Math.abs(Math.toDegrees(Math.atan(dy / dx)));
    }
}
