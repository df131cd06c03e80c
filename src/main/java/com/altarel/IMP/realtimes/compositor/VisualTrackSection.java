package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.util.URL;

/**
 * A continuous part of a track
 */
public abstract class VisualTrackSection extends TrackSection {
	public enum MediaType {
		photo,
		video,
		unknown
	}

	/**
	 * Stays 0 until setTrackIndex is called.
	 */
	private int trackIndex;		// Parent track index
	/**
	 * One-way flag: set by markFinished, and no method here clears it.
	 */
	private boolean finished;
	private String label;

	protected int width;
	protected int height;
	protected boolean sizeValid;	// true if the media size is valid, otherwise assume fixed size
	protected final MediaType mediaType;
	// Transition
	protected boolean transitionIn;
	protected boolean transitionOut;

	/**
	 * Construct media track section
	 * @param mediaType photo, video, unknown
	 * @param sourceStart in milliseconds in source composition reference frame
	 * @param sourceEnd in milliseconds in source composition reference frame
	 * @param targetStart in milliseconds in player composition reference frame
	 * @param targetEnd in milliseconds in player composition reference frame
	 */
	protected VisualTrackSection(URL url, String label, MediaType mediaType, String host, int mwidth, int mheight, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		super(url, host, sourceStart, sourceEnd, targetStart, targetEnd);

		this.mediaType = mediaType;
		this.finished = false;
		this.label = label;
		this.width = mwidth;
		this.height = mheight;
		// Computed once from the constructor's size; setSize does not recompute it.
		this.sizeValid = PhotoExtractor.needsSubsampling(width, height);
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Set track index
	 */
	public void setTrackIndex(int index) {
		this.trackIndex = index;
	}

	/**
	 * Get track index
	 */
	public int getTrackIndex() {
		return trackIndex;
	}

	public boolean isVideo() {
		return mediaType == MediaType.video;
	}

	public boolean isPhoto() {
		return mediaType == MediaType.photo;
	}

	public void setSize(int width, int height) {
		// Changes the stored size only; sizeValid keeps its value from construction.
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setTransitionIn(boolean value) {
		transitionIn = value;
	}

	public void setTransitionOut(boolean value) {
		transitionOut = value;
	}

	public boolean isTransitionIn() {
		return transitionIn;
	}

	public boolean isTransitionOut() {
		return transitionOut;
	}

	public boolean hasTransition() {
		return transitionIn || transitionOut;
	}

	/**
	 * Set section to act in strict "no longer needed", mode that is
	 * set once the section has finished playing.
	 */
	public void markFinished() {
		// Once set, a section stays finished for its lifetime.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSizeValid() {
		return sizeValid;
	}

}
