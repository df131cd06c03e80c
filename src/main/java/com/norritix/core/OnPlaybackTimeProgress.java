/*
 * Callback whose event gets total and current playback time as ints.
 */
package com.norritix.core;

public abstract class OnPlaybackTimeProgress {
	public abstract void event(int totalTime, int currentTime);
}
