/*
 * Eases from start toward start plus end, slowing as time reaches duration.
 */
package com.norritix.core.easing;

public class Cubic {
	public static float easeOut(float time, float start, float end, float duration) {
		// The assignment shifts time to t/duration - 1, so t=0 gives start and t=duration gives
		// start + end, e.g. start 0, end 10, half time gives 10*(-0.125+1) = 8.75.
		return end * ((time = time / duration - 1) * time * time + 1) + start;
	}
}
