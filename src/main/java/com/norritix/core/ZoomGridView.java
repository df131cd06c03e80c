/*
 * Extends GridView to detect two-finger pinches and report distance changes to an
 * OnZoomGridViewEvent listener, while passing every touch event on to normal grid handling.
 * onTouchEvent keeps a mode: a second pointer more than 10 pixels from the first enters ZOOM, each
 * move in ZOOM reports the change since the last distance, and lifting a pointer resets it.
 */
package com.norritix.core;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.GridView;

import com.norritix.views.pictures.WrapMotionEvent;

public class ZoomGridView extends GridView {

	private OnZoomGridViewEvent onZoomGridViewEvent;

	private static final int NONE = 0;
	private static final int ZOOM = 2;
	private int mode = NONE;

	private PointF start = new PointF();
	private float oldDist = 1f;

	public ZoomGridView(Context context) {
		this(context, null);
	}

	public ZoomGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The number of columns is chosen automatically to fit the available width.
		setNumColumns(GridView.AUTO_FIT);
		setSmoothScrollbarEnabled(true);
		// Gravity is aligned every view in the TOP and LEFT.
		setGravity(Gravity.TOP | Gravity.LEFT);
		setFadingEdgeLength(0);
		// Overridden by setColumnWidth(106) below, which is the width in effect.
		setColumnWidth(3);
		setHorizontalSpacing(15);
		setVerticalSpacing(15);
		setPadding(27, 27, 27, 27);
		setColumnWidth(106);
		setSelector(android.R.color.transparent);
		setAlwaysDrawnWithCacheEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		WrapMotionEvent event = WrapMotionEvent.wrap(ev);

		// ACTION_MASK strips the pointer-index bits so multi-touch actions match the cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			mode = NONE;
			Log.d("ZoomGridView", "mode=DRAG");
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d("ZoomGridView", "oldDist=" + oldDist);
			if (oldDist > 10f) {
				mode = ZOOM;
				Log.d("ZoomGridView", "mode=ZOOM");
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			Log.d("ZoomGridView", "mode=NONE");
			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == ZOOM) {
				float newDist = spacing(event);
				Log.d("ZoomGridView", "newDist=" + newDist);
				if (newDist > 10f) {
					if (onZoomGridViewEvent != null) {
						// d1 is the distance change over half the measured width: growing from 100
						// to 160 on a 720-pixel view gives 60/360, about 0.167.
						float d1 = Math.abs(newDist - oldDist)
								/ (this.getMeasuredWidth() / 2f);
						onZoomGridViewEvent.event(newDist - oldDist, d1);
					}
					// Updating oldDist makes each report incremental rather than relative to the
					// pinch start.
					oldDist = newDist;
				}
			}
			break;
		}
		// Each event, including pinches, still reaches GridView scrolling and selection.
		return super.onTouchEvent(ev);
	}

	// Determine the space between the first two fingers
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public void setOnZoomGridViewEvent(
			OnZoomGridViewEvent onZoomGridViewEvent) {
		this.onZoomGridViewEvent = onZoomGridViewEvent;
	}

	public OnZoomGridViewEvent getOnZoomGridViewEvent() {
		return onZoomGridViewEvent;
	}

}
