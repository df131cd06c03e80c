package com.altarel.IMP.realtimes.compositor;

/**
 * Track containing visual sections (audio excluded).
 */
public class VisualTrack extends TrackContainer {
    /**
     * Index of this track in its parent; fixed at construction.
     */
    private int trackIndex;		// Parent index

    public VisualTrack(int index) {
        trackIndex = index;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    @Override
    public TrackSection getSectionAt(long time) {
        return getVisualSectionAt(time);
    }

    /**
     * Return section associated with the time point
     */
    public VisualTrackSection getVisualSectionAt(long time) {
        // Only VisualTrackSection instances may be added, or this cast throws.
        return (VisualTrackSection) super.getSectionAt(time);
    }
}
