package com.altarel.IMP.realtimes;

import java.io.Serializable;

/**
 * Built only through the factories, which set the type code described on mTransitionType.
 */
public class SegmentInstruction implements Serializable {
	private final static long serialVersionUID = 0;

	/**
	 * Factory method for a single segment rendering.
	 * @param segment the segment to render
	 * @return the newly-created SegmentInstruction
	 */
	public static SegmentInstruction ofSingle(Segment segment) {
		// A single instruction has duration 0 and no preceding segment.
		if (segment == null) {
			throw new IllegalArgumentException();
		}

		return new SegmentInstruction(0, 0, null, segment);
	}

	/**
	 * Factory method for transition (2 segments) rendering.
	 * @param precedingSegment  the segment that comes first in the timeline
	 * @param succeedingSegment the segment that comes second in the timeline
	 * @param duration the duration of the transition itself
	 * @return the newly-created SegmentInstruction
	 */
	public static SegmentInstruction ofTransition(Segment precedingSegment, Segment succeedingSegment, long duration) {
		// The duration must be in (0, succeeding duration]. For a 3000 succeeding segment, 3000 is
		// accepted and 3001 is rejected.
		if (precedingSegment == null ||
            succeedingSegment == null ||
            duration <= 0 ||
            duration > succeedingSegment.getDuration()) {
			throw new IllegalArgumentException();
		}

		return new SegmentInstruction(1, duration, precedingSegment, succeedingSegment);
	}

	/**
	 * Factory method for hold rendering of a segment.
	 * @param segment the segment to hold
	 * @param duration the duration of the hold
	 * @return the newly-created SegmentInstruction
	 */
	public static SegmentInstruction ofHold(Segment segment, long duration) {
		// Same range rule as for transitions, checked against the held segment's own duration.
		if (segment == null ||
            duration <= 0 ||
            duration > segment.getDuration()) {
			throw new IllegalArgumentException();
		}

		return new SegmentInstruction(2, duration, null, segment);
	}

	/** The segment which comes first in the timeline; null for single and hold instructions */
	private Segment mPrecedingSegment;

	/** The segment which comes second in the timeline; never null */
	private Segment mSucceedingSegment;

	/** Instruction type: 0 single, 1 transition, 2 hold */
	private int mTransitionType;

    /** duration of the instruction. */
    private long mDuration;

    private SegmentInstruction(int transitionType, long duration, Segment precedingSegment, Segment succeedingSegment) {
		mPrecedingSegment = precedingSegment;
		mSucceedingSegment = succeedingSegment;
		mTransitionType = transitionType;
        mDuration = duration;
	}

    /**	
     * @return the segment which comes second in the timeline
     */
    public Segment getSucceedingSegment() {
        return mSucceedingSegment;
    }

    public long getDuration() {
       return mDuration;
    }

    /**
     * Unlike the factories, this setter applies no range check.
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**	
     * @return the transition type: 0 single, 1 transition, 2 hold
     */
    public int getTransitionType() {
        return mTransitionType;
    }

}
