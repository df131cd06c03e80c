/*
 * Wraps an Android MotionEvent and passes its action, coordinates and pointer count straight
 * through, so callers read single- and multi-touch input through one type; wrap() builds it, and
 * the protected constructor leaves room for subclasses.
 */
package com.norritix.views.pictures;

import android.view.MotionEvent;

/**
 * A touch event read through one surface, pointer by pointer.
 */
public class WrapMotionEvent {

	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	/**
	 * As with MotionEvent, pointerIndex runs from 0 to getPointerCount() - 1.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
