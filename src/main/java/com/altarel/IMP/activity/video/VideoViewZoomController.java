/*
 * Keeps a video view scaled and positioned inside its surface. It reacts to pinch gestures, scroll
 * deltas, fit/fill/4:3 mode switches and screen-orientation notifications. Zoom is held in
 * mZoomLevel, which the measuring code reads through getScaleForMeasurement. Position is held in
 * the left and top margins of the view's FrameLayout.LayoutParams. Both setVideoSize and
 * setSurfaceSize must have supplied positive sizes before isValid holds; until then most
 * operations throw, return defaults or only request a layout. Resize and bounce animations set
 * mIsAnimationActive, which makes setZoomLevel and move ignore input until a delayed reset, and
 * onDestroy must be called to unregister the observer and drop pending work.
 */
package com.altarel.IMP.activity.video;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

public class VideoViewZoomController implements NotificationObserver {
    /**
     * Records which soft zoom bound the last setZoomLevel call went past, so that
     * animateBounceZoom knows whether to animate back to the low or the high soft bound.
     */
    private enum ZoomBounceResults {
        BounceNone,
        BounceOnZoomDown,
        BounceOnZoomUp
    }

    /**
     * Sizing mode. ZoomLevel means a custom scale (pinch or a running resize animation); for it
     * calcScaleFactor simply returns the current mZoomLevel.
     */
    private enum VideoToScreenSizes {
        FitToScreen,        // default
        ZoomLevel,
        FillScreen,
        Fill43Box
    }

    /**
     * Extends Throwable directly, so it is a checked type that a catch (Exception e) clause does
     * not catch; every throw site here means the surface or video size is not yet known.
     */
    public static class VideoViewZoomControllerException extends Throwable {
        private static final long serialVersionUID = -2730_660103717986703L;

        public VideoViewZoomControllerException(String message) {
            super(message);
        }
    }

    /**
     * Multiplies the surface size before the FitToScreen scale is computed in getZoomLowHardBound,
     * so pinching can shrink the video to roughly 90% of its fitted size before it is clamped.
     */
    private static final float ZOOM_DEFAULT_HARD_BOUND_LOW = 0.9f;

    /**
     * Surface multiplier for the low soft bound: a zoom below the plain fit scale is animated back
     * to it after the pinch ends.
     */
    private static final float ZOOM_DEFAULT_SOFT_BOUND_LOW = 1.0f;

    /**
     * Margin target for animateBounceScroll: an overscrolled edge is pulled back until it sits
     * exactly at the surface edge.
     */
    private static final int SCROLL_DEFAULT_SOFT_BOUND = 0;

    /**
     * Surface multiplier for the FillScreen scale in getZoomHighHardBound; a pinch can never
     * exceed the fill scale of a surface 2.4 times larger.
     */
    private static final float ZOOM_DEFAULT_HARD_BOUND_HIGH = 2.4f;

    /**
     * Zoom above the fill scale of a surface twice as large is bounced back to that scale after
     * the pinch.
     */
    private static final float ZOOM_DEFAULT_SOFT_BOUND_HIGH = 2.0f;

    /**
     * Pixels by which move lets a margin overshoot the content edge; animateBounceScroll later
     * pulls it back to the soft bound.
     */
    private static final int SCROLL_DEFAULT_HARD_BOUND = 70;

    /**
     * Milliseconds for mode-switch animations. The delayed end of that animation uses a fixed 100
     * ms, not this value.
     */
    private static final int SCREEN_RESIZE_ANIM_DURATION = 300;

    /**
     * Milliseconds for the zoom bounce; the same delay is used again before the bounce's end state
     * is committed.
     */
    private static final int SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION = 100;

    private static final int SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION = 100;

    /**
     * Set in each animator's onAnimationStart and cleared by a runnable posted after end or
     * cancel. While it is true, setZoomLevel and move return without effect.
     */
    private boolean mIsAnimationActive;
    /**
     * Set by handleNotification and cleared 100 ms after setSurfaceSize schedules the refit;
     * isAnimationActive reports it as well.
     */
    private boolean mIsOrientationChanging;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * -1 means the surface size has never been reported; setSurfaceSize uses this to treat the
     * first valid size as the initial layout, and the isScrollable methods check it.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    /**
     * Factor from video pixels to view pixels; for example a 1280x720 video fitted into a
     * 1920x1080 surface gives 1.5.
     */
    private float mZoomLevel = 1.0f;
    private VideoToScreenSizes mVideoToScreenSize = VideoToScreenSizes.FitToScreen;
    /**
     * Last mode other than ZoomLevel, consulted by isFullScreen while a custom zoom is active.
     */
    private VideoToScreenSizes mPreviousVideoToScreenSize = mVideoToScreenSize;

    private ZoomBounceResults mBounceZoom = ZoomBounceResults.BounceNone;
    /**
     * Animators are kept in fields so onDestroy can cancel any that are running.
     */
    private ValueAnimator mAnimationBounceZoom;
    private ValueAnimator mAnimationBounceScroll;
    private ValueAnimator mAnimationResize;
    private View mControlledView;

    // pinch related fields
    private boolean mIsPinchZoomActive;
    /**
     * True after a pinch ended with one finger still down; the remaining MOVE and UP events are
     * then reported as consumed so that finger does not start a scroll.
     */
    private boolean mWasPinchZoomActive;
    /**
     * Pinch reference values: the zoom is scaled by the ratio of the current finger distance to
     * this starting distance.
     */
    private float mPinchInitialZoomLevel;
    private float mPinchInitialDistance;

    // for scrolling we remember last delta for X/Y axes
    private float mLastDx;
    /**
     * Each canScroll method subtracts its incoming distance from the value stored here and then
     * overwrites it. It is zeroed on pointer changes so the first event of a new phase starts from
     * 0.
     */
    private float mLastDy;

    // position computed by the last call to move
    private int mCurrentLeft;
    /**
     * Updated only when move actually changed the margins; the canScroll methods compare their
     * predicted margin against these.
     */
    private int mCurrentTop;

    /**
     * Orientation announced by the last notification. setSurfaceSize refits only once the
     * configuration reports this orientation, and then resets it to UNDEFINED so later size
     * changes do not refit again.
     */
    private int mRequestedOrientation = Configuration.ORIENTATION_UNDEFINED;

    // Handler is used to delay screen adjustment upon orientation change.
    private Handler mDelayingHandler = new Handler();

    // previous scale factor, used to compute scroll deltas during animations
    private float mPrevScaleForResizeAnimation;

    /**
     * Registers for orientation-change notifications; every instance needs a matching onDestroy.
     * The controlled view's layout params are cast to FrameLayout.LayoutParams throughout, so the
     * view must sit in a FrameLayout.
     */
    public VideoViewZoomController(View controlledView) {
        mControlledView = controlledView;
        NotificationCenter.getInstance().addObserver(this,
                "app.screen_orientation_changed");
    }

    /**
     * Removes posted layout and refit runnables before releasing the view, so none of them runs
     * against a view that is no longer controlled. Cancelled animators still post their own
     * delayed flag resets on separate Handlers.
     */
    public void onDestroy() {
        if (mDelayingHandler != null) {
            mDelayingHandler.removeCallbacksAndMessages(null);
            mDelayingHandler = null;
        }
        NotificationCenter.getInstance().removeObserver(this,
                "app.screen_orientation_changed");

        if (mAnimationResize != null) mAnimationResize.cancel();
        if (mAnimationBounceZoom != null) mAnimationBounceZoom.cancel();
        if (mAnimationBounceScroll != null) mAnimationBounceScroll.cancel();
        mControlledView = null;
    }

    /**
     * Stores the video size. If the surface is still unknown, only a layout pass is requested;
     * otherwise the zoom and margins are recomputed for the current mode.
     */
    public void setVideoSize(final int videoWidth, final int videoHeight) {

        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        // without both surface and video sizes, request a new layout
        // and see if the measurement results in valid data
        if(!isValid()){
            mControlledView.requestLayout();
            return;
        }

        setInitialZoom();
    }

    /**
     * Only the first valid size goes through setInitialZoom. Later sizes go through the
     * orientation logic, and a plain resize with no pending orientation notification leaves the
     * zoom and margins unchanged.
     */
    public void setSurfaceSize(final int surfaceWidth, final int surfaceHeight) {
        TagLogger.verbose("RP-VideoPlayer","setSurfaceSize:" + surfaceWidth + "," + surfaceHeight);
        int oldSurfaceWidth = mSurfaceWidth;
        int oldSurfaceHeight = mSurfaceHeight;
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;

        if(!isValid()){
            return;
        }

        // Both old values still -1 means this is the first surface report, so no orientation
        // handling applies yet.
        if(oldSurfaceWidth == -1 && oldSurfaceHeight == -1) {
            setInitialZoom();
            return;
        }

        // A do/while(false) block, so break can skip the remaining orientation steps.
        do {
            final int orientation = mControlledView.getResources()
                                                   .getConfiguration().orientation;
            TagLogger.verbose("RP-VideoPlayer","orientation: " + orientation);

            // check if the configured orientation disagrees with the surface dimensions
            boolean orientationChangedAlready = (orientation ==
                    Configuration.ORIENTATION_LANDSCAPE
                    && surfaceWidth < surfaceHeight)
                    || (orientation ==
                            Configuration.ORIENTATION_PORTRAIT
                            && surfaceWidth > surfaceHeight);

            // The configuration already names the new orientation but the surface still has the
            // old shape (for example landscape reported with 1080x1920). Layout is retried in 100
            // ms, replacing any earlier pending request.
            if(orientationChangedAlready) {
                // resubmit the layout request after a short delay
                TagLogger.verbose("RP-VideoPlayer","requesting layout, because orientation has changed,"
                              + " but dimensions not.");
                mDelayingHandler.removeCallbacksAndMessages(null);
                mDelayingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mControlledView.requestLayout();
                            }
                        }, 100);
                break;
            }

            // Without a matching notification (mRequestedOrientation is UNDEFINED or different), a
            // size change is not treated as a rotation.
            if(mRequestedOrientation != orientation) {
                return;
            }

            mRequestedOrientation = Configuration.ORIENTATION_UNDEFINED;
            // Postpone fitting the video to the new screen size.
            mDelayingHandler.removeCallbacksAndMessages(null);
            // Runs 10 ms later and reads the fields at that moment, so the latest surface size
            // wins if another size arrives in between.
            mDelayingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            orientationFitToScreen(mSurfaceWidth,
                                                   mSurfaceHeight);
                        }
                    }, 10);

            // Postpone turning off the mIsOrientationChanging flag.
            if(mIsOrientationChanging) {
                // Posted after the refit and due 90 ms later than it. The
                // removeCallbacksAndMessages call above also cancels any earlier pending clear of
                // the flag.
                mDelayingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsOrientationChanging = false;
                            }
                        }, 100);
            }
        } while(false);
    }

    /**
     * Returns true only for events the pinch logic consumes; false lets the caller handle taps and
     * scrolls. The method always returns false when pinching is disabled for the device.
     */
    public boolean onTouchEvent(MotionEvent event) {

        // check if scaling is forbidden altogether
        if(!isPinchEnabled()) {
            return false;
        }

        boolean result = false;
        boolean isValid = isValid();

        // Sizes are not known yet, so a layout pass is requested and the event is not consumed.
        if(!isValid) {
            mControlledView.requestLayout();
        }
        else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // A new gesture starts: all pinch and scroll tracking is reset.
                case MotionEvent.ACTION_DOWN:
                    mIsPinchZoomActive = false;
                    mWasPinchZoomActive = false;
                    mLastDx = 0;
                    mLastDy = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The pointer count includes the finger just pressed, so 2 means a pinch
                    // starts. More than two fingers are consumed without changing the pinch state.
                    if (event.getPointerCount() == 2) {
                        mIsPinchZoomActive = true;
                        float d = calcDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        pinchStart(d);
                    } else if (event.getPointerCount() > 2) {
                        result = true;
                    } else {
                        mIsPinchZoomActive = false;
                    }
                    mLastDx = 0;
                    mLastDy = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, so 2 means one
                    // finger remains. The pinch ends, and any soft-bound overshoot starts its
                    // bounce animation.
                    if(event.getPointerCount() > 2) {
                        result = true;
                    } else if(event.getPointerCount() == 2 && mIsPinchZoomActive) {
                        pinchEnd();
                        mIsPinchZoomActive = false;
                        result = true;
                        mWasPinchZoomActive = true;
                        mLastDx = 0;
                        mLastDy = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The exception cannot come from the validity check, because validity was
                    // confirmed above; it is logged rather than propagated.
                    if(mIsPinchZoomActive && event.getPointerCount() == 2) {
                        float d = calcDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        try {
                            setPinchZoom(d);
                        } catch (VideoViewZoomControllerException e) {
                            TagLogger.errorWithStackTrace("RP-VideoPlayer",
                                                          "Exception when setting zoom level",
                                                          e);
                        }
                        result = true;
                    } else if(mWasPinchZoomActive) {
                        result = true;
                    }
                    break;
                // The last finger lifted after a pinch: the event is swallowed and the
                // leftover-finger mode ends.
                case MotionEvent.ACTION_UP:
                    if(mWasPinchZoomActive) {
                        mWasPinchZoomActive = false;
                        result = true;
                        mLastDx = 0;
                        mLastDy = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    public boolean isPinchZoomActive() {
        return mIsPinchZoomActive;
    }

    /**
     * Also true during the window after an orientation notification, so callers can treat a
     * rotation like a running animation.
     */
    public boolean isAnimationActive() {
        return mIsAnimationActive || mIsOrientationChanging;
    }

    /**
     * Throws before the sizes are known. The current mode is remembered unless it is a custom
     * zoom, and the change is animated; from ZoomLevel the animation starts at the current zoom.
     */
    public void useFullScreen(boolean fill) throws VideoViewZoomControllerException {

        TagLogger.debug("RP-VideoPlayer","useFullScreen: " + fill);

        if(!isValid()) {
            throw new VideoViewZoomControllerException(
                    "useFullScreen: surface or video width/height are not set.");
        }

        VideoToScreenSizes desiredSize = fill ? VideoToScreenSizes.FillScreen
                : VideoToScreenSizes.FitToScreen;
        if(mVideoToScreenSize != desiredSize) {
            if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel) {
                mPreviousVideoToScreenSize = mVideoToScreenSize;
            }
            animateResize(mVideoToScreenSize, desiredSize);
        }
    }

    /**
     * Works like useFullScreen; passing false always returns to FitToScreen, even when the current
     * mode is FillScreen.
     */
    public void use43BoxScreen(boolean set) throws VideoViewZoomControllerException {

        TagLogger.debug("RP-VideoPlayer","use43BoxScreen: " + set);

        if(!isValid()) {
            throw new VideoViewZoomControllerException(
                    "use43boxScreen: surface or video width/height are not set.");
        }

        VideoToScreenSizes desiredSize = set ? VideoToScreenSizes.Fill43Box
                : VideoToScreenSizes.FitToScreen;

        if(mVideoToScreenSize != desiredSize) {
            if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel) {
                mPreviousVideoToScreenSize = mVideoToScreenSize;
            }
            animateResize(mVideoToScreenSize, desiredSize);
        }
    }

    public boolean isFullScreen() {
        boolean result;

        if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel) {
            result = mVideoToScreenSize == VideoToScreenSizes.FillScreen;
        }
        else {
            // in the case of custom zoom level we decide it's full screen based on
            // whatever we had before.
            result = mPreviousVideoToScreenSize == VideoToScreenSizes.FillScreen;
        }
        return result;
    }

    /**
     * Clamps the requested zoom to the hard bounds and flags a soft-bound overshoot for the later
     * bounce. It is silently ignored while any animation or orientation change is active. Example:
     * a 1280x720 video in a 1920x1080 surface gets hard bounds 1.35 to 3.6 and soft bounds 1.5 to
     * 3.0.
     */
    private void setZoomLevel(float zoom) throws VideoViewZoomControllerException {

        TagLogger.debug("RP-VideoPlayer","setZoomLevel: " + zoom);

        if(!isValid()) {
            throw new VideoViewZoomControllerException(
                    "setZoomLevel: surface or video width/height are not set.");
        }

        if(isAnimationActive()) {
            return;
        }

        // Switches to custom zoom while keeping the last real mode for isFullScreen.
        if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel) {
            mPreviousVideoToScreenSize = mVideoToScreenSize;
        }
        mVideoToScreenSize = VideoToScreenSizes.ZoomLevel;

        float consideredHardZoomDown = getZoomLowHardBound();
        float consideredSoftZoomDown = getZoomLowSoftBound();

        TagLogger.debug("RP-VideoPlayer","low zoom bounds:" + consideredHardZoomDown + ", "
                      + consideredSoftZoomDown);

        float consideredHardZoomUp = getZoomHighHardBound();
        float consideredSoftZoomUp = getZoomHighSoftBound();

        TagLogger.debug("RP-VideoPlayer","high zoom bounds:" + consideredSoftZoomUp + ", "
                      + consideredHardZoomUp);

        // check if new zoom level exceeds hard zoom bounds
        if(zoom < consideredHardZoomDown) {
            zoom = consideredHardZoomDown;
        } else if(zoom > consideredHardZoomUp) {
            zoom = consideredHardZoomUp;
        }

        // Skips work when clamping left the value unchanged, such as a pinch that keeps pushing
        // past a hard bound.
        if(mZoomLevel!=zoom){

            float oldZoom = mZoomLevel;
            mZoomLevel = zoom;

            // now check if we exceeded soft zoom bound
            if (zoom < consideredSoftZoomDown) {
                mBounceZoom = ZoomBounceResults.BounceOnZoomDown;
            } else if (zoom > consideredSoftZoomUp) {
                mBounceZoom = ZoomBounceResults.BounceOnZoomUp;
            } else {
                mBounceZoom = ZoomBounceResults.BounceNone;
            }

            // Must run before the layout request, because it re-centres using the old margins and
            // the ratio of the old to the new scale.
            adjustZoomScroll(oldZoom, mZoomLevel);

            mControlledView.requestLayout();
        }
    }

    /**
     * Keeps the video point under the surface centre fixed while scaling, then clamps the result.
     * Example: surface width 1920, left margin -100, scale 1.5 to 2.0. centerX is 960+100=1060,
     * the offset is 2.0/1.5*1060-1060≈353, so the new left is -453, inside the allowed range of
     * -640 to 0. Returns whether a margin changed.
     */
    private boolean adjustZoomScroll(float oldScale, float newScale) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView
                .getLayoutParams();
        int itLeft = layoutParams.leftMargin;
        int itTop = layoutParams.topMargin;
        // The surface dimension is halved with integer division before the margin is subtracted.
        float centerX = mSurfaceWidth / 2 - itLeft;
        float centerY = mSurfaceHeight / 2 - itTop;
        
        float offsetXNew = newScale / oldScale * centerX - centerX;
        float offsetYNew = newScale / oldScale * centerY - centerY;

        int offsetX = (int) offsetXNew;
        int offsetY = (int) offsetYNew;

        // perform zoom scrolling adjustment
        boolean needRequestLayout = false;

        itLeft -= offsetX;
        float scaledWidth = mVideoWidth * newScale;
        // Larger than the surface: the margin is kept between surface-minus-scaled and 0, so no
        // gap shows at either edge. Otherwise the video is centred.
        if (scaledWidth > mSurfaceWidth) {
            itLeft = itLeft > 0 ? 0 : itLeft;
            itLeft = itLeft < (int) (mSurfaceWidth - scaledWidth) ? (int) (mSurfaceWidth - scaledWidth)
                    : itLeft;
        } else {
            itLeft = (int) ((mSurfaceWidth - scaledWidth) / 2.0);
        }

        needRequestLayout |= layoutParams.leftMargin != itLeft;
        layoutParams.leftMargin = itLeft;

        itTop -= offsetY;
        float scaledHeight = mVideoHeight * newScale;
        if (scaledHeight > mSurfaceHeight) {
            itTop = itTop > 0 ? 0 : itTop;
            itTop = itTop < (int) (mSurfaceHeight - scaledHeight) ? (int) (mSurfaceHeight - scaledHeight)
                    : itTop;
        } else {
            itTop = (int) ((mSurfaceHeight - scaledHeight) / 2.0);
        }

        needRequestLayout |= layoutParams.topMargin != itTop;
        layoutParams.topMargin = itTop;

        // Layout params are reassigned only on a change; setInitialZoom relies on the returned
        // flag to decide whether to request a layout.
        if (needRequestLayout) {
            updateLayoutParams(layoutParams);
        }

        return needRequestLayout;

    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Compares the surface-to-video ratios of the two axes; for example 1920/1280 and 1080/720 are
     * both 1.5, which gives true. A difference below 0.01 counts as equal.
     */
    public boolean isVideoProportionalToSurface() {

        boolean result;

        if(!isValid()) {
            result = false;
            TagLogger.warn("RP-VideoPlayer",
                           "isVideoProportionalToSurface: surface or video width/height are not set.");
        }
        else {
            // we consider it proportional when the difference between the ratios is less then 0.01
            float ratioDiff = Math.abs((float)mSurfaceWidth / mVideoWidth
                    - (float)mSurfaceHeight / mVideoHeight);
            result = ratioDiff < 0.01f;
            TagLogger.debug("RP-VideoPlayer","isVideoProportionalToSurface: " + result);
        }

        return result;
    }

    /**
     * Returns 1.0 until both sizes are known, so measurement before that uses the video's own
     * size.
     */
    public float getScaleForMeasurement() {

        float result;

        if(!isValid()) {
            TagLogger.warn("RP-VideoPlayer",
                    "getScaleForMeasurement: surface or video width/height are not set.");
            result = 1.0f;
        }
        else {
            result = mZoomLevel;
        }

        return result;
    }

    /**
     * True only when the scaled video is wider than the surface, that is, when there is something
     * to pan.
     */
    public boolean canMoveHorizontally() {
        return isValid() && (mZoomLevel * mVideoWidth > mSurfaceWidth);
    }

    public boolean canMoveVertically() {
        return isValid() && (mZoomLevel * mVideoHeight > mSurfaceHeight);
    }

    /**
     * Pans by subtracting the deltas from the margins, clamped with the hard overshoot allowance.
     * It is ignored during animations, and the current position is stored only when the margins
     * changed.
     */
    public void move(float dx, float dy) throws VideoViewZoomControllerException {

        if(!isValid()) {
            throw new VideoViewZoomControllerException(
                    "move: surface or video width/height are not set.");
        }

        if(isAnimationActive()) {
            return;
        }
        boolean needRequestLayout = false;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView
                .getLayoutParams();
        int itTop = getTopOffset(dy, layoutParams);
        needRequestLayout |= layoutParams.topMargin != itTop;
        layoutParams.topMargin = itTop;

        int itLeft = getLeftOffset(dx, layoutParams);
        needRequestLayout |= layoutParams.leftMargin != itLeft;
        layoutParams.leftMargin = itLeft;

        if (needRequestLayout) {
            mCurrentLeft = itLeft;
            mCurrentTop = itTop;
            updateLayoutParams(layoutParams);
        }
    }

    /**
     * Snapshots the current zoom and finger distance; setPinchZoom scales relative to these.
     */
    public void pinchStart(float d) {

        mPinchInitialZoomLevel = mZoomLevel;
        mPinchInitialDistance = d;

        TagLogger.debug("RP-VideoPlayer","pinchStart:" + mPinchInitialZoomLevel + "/"
                      + mPinchInitialDistance);
    }

    /**
     * Example: a pinch started at zoom 1.5 with fingers 200 px apart; at 300 px the request is
     * 1.5*300/200=2.25, which setZoomLevel then clamps.
     */
    public void setPinchZoom(float d) throws VideoViewZoomControllerException {

        if(!isValid()) {
            throw new VideoViewZoomControllerException(
                    "setPinchZoom: surface or video width/height are not set.");
        }

        float newZoom = mPinchInitialZoomLevel * (d / mPinchInitialDistance);
        setZoomLevel(newZoom);
    }

    /**
     * Starts the bounce only if setZoomLevel flagged a soft-bound overshoot; otherwise
     * animateBounceZoom returns at once.
     */
    public void pinchEnd() {

        if(isValid()) {
            animateBounceZoom();
        }
    }

    /**
     * On each axis where the scaled video exceeds the surface, a margin outside the range from
     * (surface - scaled - soft bound) to the soft bound is animated back to the nearer limit. An
     * axis that needs no bounce keeps its start value equal to its end value.
     */
    public void animateBounceScroll() {

        if(isValid() && isPinchEnabled()) {
            boolean needBounce = false;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView.getLayoutParams();
            int currentScrollHoriz = layoutParams.leftMargin;
            int currentScrollVert = layoutParams.topMargin;
            int desiredScrollHoriz = currentScrollHoriz;
            int desiredScrollVert = currentScrollVert;

            // set to maximum possible scroll positions
            int scrollMaxHoriz = mSurfaceWidth - (int)(mZoomLevel * mVideoWidth) -
                                 getScrollSoftBound();
            int scrollMaxVert = mSurfaceHeight - (int)(mZoomLevel * mVideoHeight) -
                                getScrollSoftBound();

            // in case we got positive coordinates (up Left), bounce it back
            if((int)(mZoomLevel * mVideoWidth ) > mSurfaceWidth) {
                if(currentScrollHoriz > getScrollSoftBound()) {
                    desiredScrollHoriz = getScrollSoftBound();
                    needBounce = true;
                } else if (currentScrollHoriz < scrollMaxHoriz) {
                    desiredScrollHoriz = scrollMaxHoriz;
                    needBounce = true;
                }
            }

            if((int)(mZoomLevel * mVideoHeight) > mSurfaceHeight) {
                if(currentScrollVert > getScrollSoftBound()) {
                    desiredScrollVert = getScrollSoftBound();
                    needBounce = true;
                } else if (currentScrollVert < scrollMaxVert) {
                    desiredScrollVert = scrollMaxVert;
                    needBounce = true;
                }
            }

            if(needBounce) {

                final int scrollEndHoriz = desiredScrollHoriz;
                final int scrollStartHoriz = currentScrollHoriz;
                final int scrollEndVert = desiredScrollVert;
                final int scrollStartVert = currentScrollVert;

                TagLogger.debug("RP-VideoPlayer","animateBounceScrollHoriz: "
                                + scrollStartHoriz + "->" + scrollEndHoriz);

                TagLogger.debug("RP-VideoPlayer","animateBounceScrollVert: "
                        + scrollStartVert + "->" + scrollEndVert);

                // Animates a 0-to-1 fraction and interpolates both margins from it on each frame.
                mAnimationBounceScroll = ValueAnimator.ofFloat(0, 1);
                mAnimationBounceScroll.setDuration(SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION);
                mAnimationBounceScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView.getLayoutParams();
                        layoutParams.leftMargin = (int) (scrollStartHoriz + (scrollEndHoriz - scrollStartHoriz) * value);
                        layoutParams.topMargin = (int) (scrollStartVert + (scrollEndVert - scrollStartVert) * value);
                        updateLayoutParams(layoutParams);
                    }
                });
                mAnimationBounceScroll.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        mIsAnimationActive = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        delayedEndAnimation();
                        TagLogger.verbose("RP-VideoPlayer","animateBounceScroll animation end");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        delayedEndAnimation();
                        TagLogger.verbose("RP-VideoPlayer","animateBounceScroll animation cancel");
                    }

                    // The active flag stays set for another 100 ms after the animation ends, so
                    // input arriving right after the bounce is still ignored.
                    private void delayedEndAnimation() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsAnimationActive=false;
                                TagLogger.verbose("RP-VideoPlayer","delayed animateBounceScroll done.");
                            }
                        }, SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION);
                    }
                });
                mAnimationBounceScroll.start();
            }
        }
    }

    /**
     * Animates the zoom from its current value back to the soft bound on the side that was
     * exceeded. Each frame re-centres the margins using the previous frame's scale as the old
     * scale.
     */
    private void animateBounceZoom() {

        if(!isValid() || mBounceZoom == ZoomBounceResults.BounceNone) {
            return;
        }

        final float scaleStart = mZoomLevel;

        // get soft bound according to current zoom value
        final float scaleEnd;
        if(mBounceZoom == ZoomBounceResults.BounceOnZoomDown) {
            scaleEnd = getZoomLowSoftBound();
        }
        else {
            scaleEnd = getZoomHighSoftBound();
        }

        mAnimationBounceZoom = ValueAnimator.ofFloat(scaleStart, scaleEnd);
        mAnimationBounceZoom.setDuration(SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION);

        TagLogger.debug("RP-VideoPlayer","animateBounceZoom: "
                      + scaleStart + "->" + scaleEnd);

        mAnimationBounceZoom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                // Saved before overwriting, so adjustZoomScroll sees the step between consecutive
                // frames rather than the step from the start.
                mPrevScaleForResizeAnimation = mZoomLevel;
                mZoomLevel = (Float) animation.getAnimatedValue();
                TagLogger.verbose("RP-VideoPlayer","animateResize update: scale = " + mZoomLevel);
                adjustZoomScroll(mPrevScaleForResizeAnimation, mZoomLevel);
                mControlledView.requestLayout();
            }
        });

        mAnimationBounceZoom.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimationActive = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                delayedEndAnimation();
                TagLogger.verbose("RP-VideoPlayer","animateBounceZoom animation end");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                delayedEndAnimation();
                TagLogger.verbose("RP-VideoPlayer","animateBounceZoom animation cancel");
            }

            // After the delay, the exact soft bound is written and the bounce flag is cleared, so
            // a later pinchEnd does not bounce again.
            private void delayedEndAnimation() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mZoomLevel = scaleEnd;
                        mBounceZoom = ZoomBounceResults.BounceNone;
                        mIsAnimationActive=false;
                        TagLogger.verbose("RP-VideoPlayer","delayed animateBounceZoom done.");
                    }
                }, SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION);
            }
        });

        mAnimationBounceZoom.start();
    }

    /**
     * Animates from the scale of fromSize to the scale of toSize. When the two differ by no more
     * than 0.0001 (for example fit and fill on a proportional video), only the mode is switched,
     * without any layout change.
     */
    private void animateResize(final VideoToScreenSizes fromSize, final VideoToScreenSizes toSize) {

        // prepare animated transition
        final float scaleStart = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, fromSize);
        final float scaleEnd = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, toSize);
        final VideoToScreenSizes newSize = toSize;

        boolean needAnimation = Math.abs(scaleEnd - scaleStart) > 0.0001;

        if(needAnimation) {
            mAnimationResize = ValueAnimator.ofFloat(scaleStart, scaleEnd);
            mAnimationResize.setDuration(SCREEN_RESIZE_ANIM_DURATION);

            TagLogger.debug("RP-VideoPlayer","animateResize: "
                          + scaleStart + "->" + scaleEnd);

            mAnimationResize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                    // While frames run, the mode reads as ZoomLevel, so isFullScreen falls back to
                    // mPreviousVideoToScreenSize until the delayed end sets newSize.
                    mVideoToScreenSize = VideoToScreenSizes.ZoomLevel;
                    mPrevScaleForResizeAnimation = mZoomLevel;
                    mZoomLevel = (Float) animation.getAnimatedValue();
                    TagLogger.verbose("RP-VideoPlayer","animateResize update: scale = " + mZoomLevel);
                    adjustZoomScroll(mPrevScaleForResizeAnimation, mZoomLevel);
                    mControlledView.requestLayout();
                }
            });

            mAnimationResize.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimationActive = true;
                    // Resets the previous-frame scale, so the first frame re-centres relative to
                    // the start scale.
                    mPrevScaleForResizeAnimation = scaleStart;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    delayedEndAnimation();
                    TagLogger.verbose("RP-VideoPlayer","animateResize animation end");
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    delayedEndAnimation();
                    TagLogger.verbose("RP-VideoPlayer","animateResize animation cancel");
                }

                // Commits the exact end scale and the target mode 100 ms after the animation ends;
                // the margins are not adjusted again at that point.
                private void delayedEndAnimation() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mZoomLevel = scaleEnd;
                            mVideoToScreenSize = newSize;
                            mIsAnimationActive=false;
                            TagLogger.verbose("RP-VideoPlayer","delayed animateResize done.");
                        }
                    }, 100);
                }
            });

            mAnimationResize.start();
        }
        else {
            mVideoToScreenSize = newSize;
        }
    }

    /**
     * FillScreen takes the larger axis scale, so the video covers the surface; FitToScreen takes
     * the smaller, so it fits inside. For Fill43Box the width scale is the width divided by the
     * video height, times 0.75. Example: a 1920x1080 surface with a 1280x720 video gives a height
     * scale of 1.5 and a width scale of 1920/720*0.75=2.0, so the result is 1.5.
     */
    private float calcScaleFactor(int width, int height, VideoToScreenSizes size){

        float heightScale;
        float widthScale;
        float result;

        if(size == VideoToScreenSizes.Fill43Box)
        {
            // calculate koefficients for 4:3 screen size considering video size
            heightScale = (float) height / mVideoHeight;
            widthScale = (float) width / mVideoHeight * 0.75f;
        }
        else {
            heightScale = (float) height / mVideoHeight;
            widthScale = (float) width / mVideoWidth;
        }

        // choose scale factor according to video size and surface size
        switch (size) {
            case FillScreen:
                result = Math.max(widthScale, heightScale);
                break;
            case Fill43Box:
            case FitToScreen:
                result = Math.min(widthScale, heightScale);
                break;
            // ZoomLevel keeps the current zoom, so a resize that starts from a custom zoom begins
            // where the view already is.
            default:
                result = mZoomLevel;
                break;
        }

        if (TagLogger.isLoggable("RP-VideoPlayer", 2)) {
            TagLogger.verbose("RP-VideoPlayer","calcScaleFactor (" + size + ") " + "/surface size: " + width + ","
                    + height + ", video size: " + mVideoWidth + "," + mVideoHeight + "/ = " + result);
        }

        return result;
    }

    /**
     * The initial -1 surface values and the default 0 video values both fail this test.
     */
    public boolean isValid(){
        return mSurfaceWidth > 0 && mVideoWidth > 0 && mSurfaceHeight > 0 && mVideoHeight > 0;
    }

    /**
     * Scales the surface by the multiplier (truncated to int) and takes its FitToScreen scale; the
     * other bound getters work the same way, using FillScreen for the high bounds.
     */
    private float getZoomLowHardBound() {
        return calcScaleFactor(
                (int) (mSurfaceWidth * ZOOM_DEFAULT_HARD_BOUND_LOW),
                (int) (mSurfaceHeight * ZOOM_DEFAULT_HARD_BOUND_LOW),
                VideoToScreenSizes.FitToScreen);
    }

    private float getZoomLowSoftBound() {
        return calcScaleFactor(
                (int) (mSurfaceWidth * ZOOM_DEFAULT_SOFT_BOUND_LOW),
                (int) (mSurfaceHeight * ZOOM_DEFAULT_SOFT_BOUND_LOW),
                VideoToScreenSizes.FitToScreen);
    }

    private float getZoomHighHardBound() {
        return calcScaleFactor(
                (int) (mSurfaceWidth * ZOOM_DEFAULT_HARD_BOUND_HIGH),
                (int) (mSurfaceHeight * ZOOM_DEFAULT_HARD_BOUND_HIGH),
                VideoToScreenSizes.FillScreen);
    }

    private float getZoomHighSoftBound() {
        return calcScaleFactor(
                (int) (mSurfaceWidth * ZOOM_DEFAULT_SOFT_BOUND_HIGH),
                (int) (mSurfaceHeight * ZOOM_DEFAULT_SOFT_BOUND_HIGH),
                VideoToScreenSizes.FillScreen);
    }

    private int getScrollHardBound() {
        return SCROLL_DEFAULT_HARD_BOUND;
    }

    private int getScrollSoftBound() {
        return SCROLL_DEFAULT_SOFT_BOUND;
    }

    /**
     * Euclidean distance between the two touch points.
     */
    private float calcDistance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Applies the current mode's scale; passing the same old and new scale to adjustZoomScroll
     * means no centre shift, only clamping or centring.
     */
    private void setInitialZoom() {
        TagLogger.verbose("RP-VideoPlayer","setting initial zoom level");
        mZoomLevel = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, mVideoToScreenSize);

        if(adjustZoomScroll(mZoomLevel, mZoomLevel)) {
            TagLogger.verbose("RP-VideoPlayer","adjusting initial zoom level and scroll");
            mControlledView.requestLayout();
        }
    }

    /**
     * The sender is read as the new Configuration. The orientation is always recorded, but the
     * flag and layout request happen only when the sizes are known and the view is shown; the
     * following setSurfaceSize performs the refit.
     */
    @Override
    public void handleNotification(String name, Object sender, Object param) {
        if(name == "app.screen_orientation_changed") {
            mRequestedOrientation = ((Configuration) sender).orientation;
            if(isValid() && mControlledView.isShown()) {
                mIsOrientationChanging = true;
                mControlledView.requestLayout();
            }

        }
    }

    /**
     * Forces FitToScreen with the video centred on both axes. The previous mode is set to
     * FillScreen, so a later custom zoom reports isFullScreen as true. The margins are edited in
     * place on the existing params object, followed only by a layout request.
     */
    private void orientationFitToScreen(int width, int height) {

        TagLogger.verbose("RP-VideoPlayer", "orientationFitToScreen for: " + width + "," + height);

        mPreviousVideoToScreenSize = VideoToScreenSizes.FillScreen;
        mVideoToScreenSize = VideoToScreenSizes.FitToScreen;
        mZoomLevel = calcScaleFactor(width, height, mVideoToScreenSize);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView
                .getLayoutParams();

        float scaledWidth = mZoomLevel * mVideoWidth;
        float scaledHeight = mZoomLevel * mVideoHeight;

        layoutParams.leftMargin = (int) ((width - scaledWidth) / 2.0);
        layoutParams.topMargin = (int) ((height - scaledHeight) / 2.0);

        TagLogger.debug("RP-VideoPlayer","orientationFitToScreen: " + mZoomLevel + "/"
                                + layoutParams.leftMargin + "," + layoutParams.topMargin);

        mControlledView.requestLayout();
    }

    /**
     * Reassigns the edited params so the view notices the margin change, then asks for a new
     * layout.
     */
    private void updateLayoutParams(FrameLayout.LayoutParams layoutParams) {
        mControlledView.setLayoutParams(layoutParams);
        mControlledView.requestLayout();
    }

    /**
     * Like the clamping in adjustZoomScroll, but with an overshoot allowance of the hard bound.
     * Example: a surface height of 1080 and a scaled height of 1440 allow a top margin from -430
     * to 70.
     */
    private int getTopOffset(float deltaY, FrameLayout.LayoutParams layoutParams) {
        int newTop;
        float scale = mZoomLevel;
        float scaledHeight = mVideoHeight * scale;

        newTop = layoutParams.topMargin - (int) deltaY;
        if (scaledHeight > mSurfaceHeight) {
            newTop = newTop > getScrollHardBound() ? getScrollHardBound() : newTop;
            newTop = newTop < (int) (mSurfaceHeight - scaledHeight - getScrollHardBound()) ? (int) (mSurfaceHeight
                    - scaledHeight - getScrollHardBound())
                    : newTop;
        } else {
            newTop = (int) ((mSurfaceHeight - scaledHeight) / 2.0);
        }
        return newTop;
    }

    private int getLeftOffset(float deltaX, FrameLayout.LayoutParams layoutParams) {
        int newLeft;
        float scale = mZoomLevel;
        float scaledWidth = mVideoWidth * scale;

        newLeft = layoutParams.leftMargin - (int) deltaX;
        if (scaledWidth > mSurfaceWidth) {
            newLeft = newLeft > getScrollHardBound() ? getScrollHardBound() : newLeft;
            newLeft = newLeft < (int) (mSurfaceWidth - scaledWidth - getScrollHardBound()) ? (int) (mSurfaceWidth
                    - scaledWidth - getScrollHardBound())
                    : newLeft;
        } else {
            newLeft = (int) ((mSurfaceWidth - scaledWidth) / 2.0);
        }
        return newLeft;
    }

    /**
     * Returns false for one hard-coded manufacturer and model pair, matched as lowercase
     * substrings. It is evaluated and logged on every touch event.
     */
    @SuppressLint("DefaultLocale")
    public boolean isPinchEnabled() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        boolean result = !(manufacturer.contains("htc") && model.contains("htc one x"));
        TagLogger.info("RP-VideoPlayer","isPinchEnabled for " + manufacturer + "/"
                + model + ":" + result);
        return result;
    }

    /**
     * Predicts the left margin that move would produce and reports whether it differs from the
     * last moved position. Each call overwrites mLastDx, so calling it twice for the same event
     * changes the second result.
     */
    public boolean canScrollHorizontally(MotionEvent e2, float distanceX, float distanceY) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView
                .getLayoutParams();
        float deltaX = mLastDx - distanceX;
        mLastDx = distanceX;
        int nextLeft = getLeftOffset(deltaX, layoutParams);

        return mCurrentLeft != nextLeft;
    }

    public boolean canScrollVertically(MotionEvent e2, float distanceX, float distanceY) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mControlledView.getLayoutParams();
        float deltaY = mLastDy - distanceY;
        mLastDy = distanceY;
        int nextTop = getTopOffset(deltaY, layoutParams);
        return mCurrentTop != nextTop;
    }

    /**
     * Unlike canMoveHorizontally, does not require the video size to be set; it checks instead
     * that onDestroy has not released the view.
     */
    public boolean isScrollableHorizontally() {
        return mControlledView != null && mSurfaceWidth != -1
                && mZoomLevel * mVideoWidth > mSurfaceWidth;
    }

    public boolean isScrollableVertically() {
        return mControlledView != null && mSurfaceHeight != -1
                && mZoomLevel * mVideoHeight > mSurfaceHeight;
    }
}
