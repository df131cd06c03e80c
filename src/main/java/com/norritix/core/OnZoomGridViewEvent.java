/*
 * Callback whose event gets a previous and a current span as floats.
 */
package com.norritix.core;

public abstract class OnZoomGridViewEvent {
	public abstract void event(float previousSpan, float currentSpan);
}
