package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The story player's surface: a single tap is a click, a double tap goes to the double tap
 * listener (the presenter page toggles the aspect mode with it).
 */
public class RealTimesSurfaceView extends SurfaceView {

    public interface SurfaceViewOnDoubleTapListener {
        boolean surfaceViewOnDoubleTap(MotionEvent e);
    }

    private SurfaceViewOnDoubleTapListener mDoubleTapListener;
    private GestureDetector mGestureDetector;

    public RealTimesSurfaceView(Context context) {
        this(context, null);
    }

    public RealTimesSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return (mDoubleTapListener != null) && mDoubleTapListener.surfaceViewOnDoubleTap(e);
            }
        });
    }

    public void setOnDoubleTapListener(SurfaceViewOnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (mGestureDetector != null) ? mGestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Drops the listener and the gesture handling when the page is destroyed.
     */
    public void doCleanup() {
        mDoubleTapListener = null;
        mGestureDetector = null;
        setOnClickListener(null);
    }
}
