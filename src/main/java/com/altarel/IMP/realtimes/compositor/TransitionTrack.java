/*
 * Holds transition sections and returns them typed from the time lookup. It also hands out
 * animation variants in rotation across its transitions. Every section must be a
 * TransitionTrackSection, or the casts here throw.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A transition track
 */
public class TransitionTrack extends TrackContainer {

	@Override
	public TrackSection getSectionAt(long time) {
		return getTransitionAt(time);
	}

	/**
	 * Return section associated with the time point
	 */
	public TransitionTrackSection getTransitionAt(long time) {
		return (TransitionTrackSection) super.getSectionAt(time);
	}

	/**
	 * Return string description of track
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TrackSection sec : this.getSections()) {
			sb.append(((TransitionTrackSection) sec).toString() + "\n");
		}
		return sb.toString();
	}

	public void assignTransitionVariants(RealTimesTransition transition, int firstVariant) {
		// Variants cycle through 0–3 in section order, starting at firstVariant mod 4. Alpha-fade
		// sections keep their transition and don't advance the count. For example, 6 gives 2, 3,
		// 0, 1.
		int k = firstVariant % 4;
		for (TrackSection s : getSections()) {
			TransitionTrackSection tts = (TransitionTrackSection) s;
			if (tts.getTransition().isAlphaFade())
				continue;
			tts.setTransition(transition, k % 4);
			k++;
		}
	}

}
