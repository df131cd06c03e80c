/*
 * Marks a time span where a transition effect plays between two visual tracks, indexed 0 and 1,
 * one primary and an optional secondary. It stores the transition object and its variant, and the
 * track may replace both later. The source and target ranges are set to the same start and end.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A transition
 */
public class TransitionTrackSection extends TrackSection {
	private RealTimesTransition transition;
	private int variant; 				// type of transition animation
	private int primaryTrack;			// index of track with primary animation
	private int secondaryTrack;			// index of track with secondary animation, -1 if there is no one yet

	public TransitionTrackSection(RealTimesTransition transition, int startTime, int endTime, int primary) {
		this(transition, startTime, endTime, primary, -1);
	}

	public TransitionTrackSection(RealTimesTransition transition, int startTime, int endTime, int primary, int secondaryT) {
		this(transition, startTime, endTime, primary, secondaryT, 0);
	}

	public TransitionTrackSection(RealTimesTransition transition, int startTime, int endTime, int primary, int secondaryT, int variant) {
		super(startTime, endTime, startTime, endTime);

		this.transition = transition;
		this.variant = variant;
		this.primaryTrack = primary;
		this.secondaryTrack = secondaryT;

		// The primary must be 0 or 1. The secondary must be −1, 0 or 1 and differ from the
		// primary. Any other pair makes construction throw.
		if (primary == secondaryT || primary < 0 || secondaryT < -1 || primary > 1 || secondaryT > 1) {
			throw new RuntimeException("Error generating transition effect! Primary or Secondary TrackIndex is out of bounds!");
		}
	}

	public RealTimesTransition getTransition() {
		return transition;
	}

	public void setTransition(RealTimesTransition transition, int variant) {
		this.transition = transition;
		this.variant = variant;
	}

	public int getPrimaryTrack() {
		return primaryTrack;
	}

	public int getVariant() {
		return variant;
	}

	@Override
	public String toString() {
		// Prints the source bounds. They match the target bounds unless a setter has changed one
		// of them.
		return "Start: " + sourceStart + " End: " + sourceEnd + " TransitionEffect: " + transition
				+ " Primary: " + primaryTrack
				+ " Secondary: " + secondaryTrack;
	}
}
