/*
 * Holds audio sections under a type fixed at construction and narrows the base time lookup so that
 * it returns AudioTrackSection.
 */
package com.altarel.IMP.realtimes.compositor;

/**
 * An audio track
 */
public class AudioTrack extends TrackContainer {
	public enum AudioTrackType {
		RegularAudio,
		Narration,
        RecordingNarration
	}

	protected AudioTrackType type;

	public AudioTrack(AudioTrackType tt) {
		type = tt;
	}

	public AudioTrackType getType() {
		return type;
	}

	@Override
	public TrackSection getSectionAt(long time) {
		return getAudioSectionAt(time);
	}

	/**
	 * Return section associated with the time point
	 */
	public AudioTrackSection getAudioSectionAt(long time) {
		// The cast throws ClassCastException if any other kind of section was added to this track.
		return (AudioTrackSection) super.getSectionAt(time);
	}

}
