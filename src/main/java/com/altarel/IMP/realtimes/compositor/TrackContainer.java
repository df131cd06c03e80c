package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * A track container base class which holds one or more sections
 */
public abstract class TrackContainer {
    /**
     * Starts at 0 and only grows through addSection; setMaxEnd can set any value.
     */
    private int maxEnd; // maximum end timestamp for all track sections in this track
    private List<TrackSection> sections = new ArrayList<>();

    protected TrackContainer() {
    }

    /**
     * Add a section to the track.
     * If the section crosses other sections an exception is thrown.
     *
     * @param section section to be added
     */
    public void addSection(TrackSection section) {
        // Check boundaries
        for (TrackSection s : sections) {
            // Rejects a section whose start or end falls inside an existing one, or which encloses
            // one. Ranges count as half-open, so a section starting at 1000 may follow one ending at 1000.
            if ((section.getTargetStart() >= s.getTargetStart() && section.getTargetStart() < s.getTargetEnd()) ||
                    (section.getTargetEnd() > s.getTargetStart() && section.getTargetEnd() <= s.getTargetEnd()) ||
                    (section.getTargetStart() < s.getTargetStart() && section.getTargetEnd() > s.getTargetEnd())) {
                throw new RuntimeException("Cannot add track section which intersects with already existing track section!");
            }
        }
        sections.add(section);
        if (maxEnd < section.getTargetEnd()) {
            maxEnd = section.getTargetEnd();
        }
    }

    /**
     * Add multiple sections to the track.
     * If the section crosses other sections an exception is thrown.
     *
     * @param secs sections to be added
     */
    public void addSections(List<? extends TrackSection> secs) {
        for (TrackSection s : secs) {
            addSection(s);
        }
    }

    /**
     * Get list of sections
     */
    public List<TrackSection> getSections() {
        // Returns the live list; adding to it directly skips the overlap check and maxEnd.
        return sections;
    }

    /**
     * Return track section associated with the time point
     */
    public TrackSection getSectionAt(long time) {
        for (TrackSection sec : sections) {
            // Both ends are inclusive, so at a shared boundary the section added first wins.
            // Returns null if nothing covers the time.
            if (sec.getTargetStart() <= time && sec.getTargetEnd() >= time) {
                return sec;
            }
        }
        return null;
    }

    /**
     * Returns maximum end timestamp from all track sessions
     */
    public int getMaxEnd() {
        return maxEnd;
    }

    public void setMaxEnd(int maxEnd) {
        this.maxEnd = maxEnd;
    }

    /**
     * Finds next boundary after provided time value. If in between
     * of two boundaries second one will be returned, eventually return Integer.MAX.
     *
     * @param time time to check next boundary from
     * @return next boundary timestamp
     */
    public int findNextBoundary(long time) {
        // Returns the smallest start or end at or after time, so a time on a boundary returns
        // itself. Example: sections 0..1000 and 1000..2500 at time 1200 give 2500; an empty track
        // gives Integer.MAX_VALUE.
        int end = Integer.MAX_VALUE;
        for (TrackSection s : sections) {
            if (s.getTargetStart() >= time && s.getTargetStart() < end) {
                end = s.getTargetStart();
            }
            end = s.getTargetEnd() >= time && s.getTargetEnd() < end ? s.getTargetEnd() : end;
        }
        return end;
    }

    /**
     * Finds previous boundary before provided time value. If in between
     * of two boundaries first one will be returned, eventually return -1.
     *
     * @param time time to check previous boundary from
     * @return previous boundary timestamp
     */
    public int findPreviousBoundary(long time) {
        // Mirror of findNextBoundary: the largest start or end at or before time, or -1 when there
        // is none.
        int start = -1;
        for (TrackSection s : sections) {
            if (s.getTargetStart() <= time && s.getTargetStart() > start) {
                start = s.getTargetStart();
            }
            start = s.getTargetEnd() <= time && s.getTargetEnd() > start ? s.getTargetEnd() : start;
        }
        return start;
    }

    /**
     * Return string description of track
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TrackSection sec : this.getSections()) {
            sb.append(sec.toString() + "\n");
        }
        return sb.toString();
    }
}
