/*
 * Progress bar that turns touches into seek positions. Every touch event goes to a
 * GestureDetector, whose listener scales the touch x coordinate by getMax over the measured width.
 * The result is reported through the SeekCallback when one is set. A press, a scroll and a tap all
 * report a position.
 */
package com.norritix.views.videos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public class SeekableProgressBar extends ProgressBar {
	GestureDetector mDetector = new GestureDetector(new SeekableGestureListener());
	
	public static interface SeekCallback{
		void onSeek(int position);
	}
	
	SeekCallback mSeekCallback;
	
	public void setSeekCallback(SeekCallback seekCallback) {
		mSeekCallback = seekCallback;
	}
	
    public SeekableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	mDetector.onTouchEvent(event);
		// Consuming every event keeps the detector receiving the whole gesture, so it can
		// recognise scrolls and taps.
		return true;
	}
    
    protected class SeekableGestureListener extends GestureDetector.SimpleOnGestureListener{
    	public boolean onDown(MotionEvent e) {
    		// Example: max 60000 and width 600 px give 100 per pixel, so a touch at x=150 seeks to
    		// 15000.
    		float durationPerPixel = (float)getMax()/getMeasuredWidth();
			int timePressed = (int) (e.getX()*durationPerPixel);
			if(mSeekCallback != null)
				mSeekCallback.onSeek(timePressed);
			return true;
		};
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			float durationPerPixel = (float)getMax()/getMeasuredWidth();
			// Uses the current finger position e2, not the start e1, so the seek follows the drag.
			int timePressed = (int) (e2.getX()*durationPerPixel);
			if(mSeekCallback != null)
				mSeekCallback.onSeek(timePressed);
			// Stops a parent container from taking over the drag while the user is seeking.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		};
		public boolean onSingleTapUp(MotionEvent e) {
			float durationPerPixel = (float)getMax()/getMeasuredWidth();
			int timePressed = (int) (e.getX()*durationPerPixel);
			if(mSeekCallback != null)
				mSeekCallback.onSeek(timePressed);
			return true;
		}
    }
}
