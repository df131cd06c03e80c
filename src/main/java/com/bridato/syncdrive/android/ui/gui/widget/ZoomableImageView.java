/*
 * Adds touch-driven pinch zoom, double-tap zoom, panning and flinging to
 * AbstractZoomableImageView. handleTouchEvent passes each event to a pinch detector and, unless a
 * pinch is in progress, to a gesture detector. The listeners act through the parent's zoom and
 * scroll methods. currentScale is the scale they multiply from: pinches set it directly, and
 * onScaleChanged copies the parent's scale only between pinches. The detectors exist only after
 * initScaleType has run.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends AbstractZoomableImageView {

    private float currentScale;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initScaleType() {
        super.initScaleType();

        GestureListener gestureListener = new GestureListener();
        ScaleListener scaleListener = new ScaleListener();

        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        // currentScale restarts at 1.0 whenever the scale type is initialised again.
        currentScale = 1.0f;
    }

    /**
     * Returns false and ignores the event when keepScale is off; otherwise every event is
     * consumed.
     */
    public final boolean handleTouchEvent(MotionEvent event) {
        boolean retVal;
        if (!keepScale) {
            retVal = false;
        } else {
            scaleDetector.onTouchEvent(event);
            // Gestures are held back during a pinch so two-finger movement is not also read as a
            // scroll or double tap.
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // A pinch can leave the scale as low as 0.9, so on finger up any scale below
                    // 1.0 goes back to 1.0 through resetZoom.
                    if (1.0f > getCurrentScale()) {
                        resetZoom(1.0f, 50.0f);
                    }
                    break;
                default:
                    break;
            }
            retVal = true;
        }
        return retVal;
    }

    @Override
    protected final void onScaleChanged(float scale) {
        // During a pinch onScale already keeps currentScale, so outside values are ignored then.
        if (!scaleDetector.isInProgress()) {
            currentScale = scale;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: currentScale 1.0 and factor 0.8 give 0.8, raised to the 0.9 floor. Factor
            // 1.5 gives 1.5 unless getMinScale() is smaller, in which case that value caps it.
            float targetScale = currentScale * detector.getScaleFactor();
            targetScale = Math.max(targetScale, 0.9f);
            targetScale = Math.min(targetScale, getMinScale());

            ZoomableImageView.this.zoomAt(targetScale, detector.getFocusX(), detector.getFocusY());

            // Storing the clamped value makes the next pinch event multiply from where this one
            // left the image.
            currentScale =
                    Math.min(getMinScale(), Math.max(targetScale, 0.9f));

            mLog.d("ZoomableImageView", "onScale(), " + "targetScale: %f, mCurrentScaleFactor: %f, detector.getScaleFactor(): %f",
                    targetScale, currentScale, detector.getScaleFactor());

            // let's refresh
            invalidate();
            return true;
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Toggles: above 1.0 it returns to 1.0, otherwise it jumps to getMinScale(), animating
            // about the tap point.
            if (1.0f < ZoomableImageView.this.getCurrentScale()) {
                currentScale = 1.0f;
            } else {
                currentScale = getMinScale();
            }
            ZoomableImageView.this
                    .animateZoom(currentScale, event.getX(), event.getY(), 200.0f);
            invalidate();
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            boolean skipGestureTaps = false;
            // Panning needs both events, a single pointer, no pinch and a scale other than exactly
            // 1.0. Distances are negated because GestureDetector reports them as previous minus
            // current position.
            if (e1 != null && e2 != null) {
                if (1 >= e1.getPointerCount() && 1 >= e2.getPointerCount()) {
                    if (!scaleDetector.isInProgress()) {
                        if (1.0f != ZoomableImageView.this.getCurrentScale()) {
                            ZoomableImageView.this.scrollBy(-distanceX, -distanceY);

                            // let's refresh
                            invalidate();
                            skipGestureTaps = super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    }
                }
            }
            return skipGestureTaps;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            boolean retVal = false;
            boolean isUsingSinglePointer = false;
            if (e1 != null && e2 != null) {
                if (1 >= e1.getPointerCount() && 1 >= e2.getPointerCount()) {
                    isUsingSinglePointer = true;
                }
            }
            if (isUsingSinglePointer && !scaleDetector.isInProgress()) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // Only a fling faster than 800 on either axis moves the image, by half the total
                // drag: a 400-pixel horizontal drag scrolls 200.
                if (800.0f < Math.abs(velocityX) || 800.0f < Math
                        .abs(velocityY)) {
                    ZoomableImageView.this
                            .animateScroll(diffX / 2, diffY / 2, 300.0f);
                    invalidate();
                }

                retVal = super.onFling(e1, e2, velocityX, velocityY);
            }
            return retVal;

        }
    }
}
