/*
 * Pairs a timeline Segment with a selected flag in a serializable holder. The copy constructor
 * rebuilds the segment through its concrete type's copy constructor. equals compares segments with
 * Segment.equals, while isSameAs uses isSameMedia.
 */
package com.altarel.IMP.realtimes;

import java.io.Serializable;

public class SceneSelection implements Serializable {
	private static final long serialVersionUID = 1L;

    private Segment mSegment;
    private boolean mSelected;
	
	public SceneSelection(Segment segment, boolean selected) {
        mSegment = segment;
        mSelected = selected;
        // Both constructors check for null after assigning, so a null segment throws
        // NullPointerException.
        if (mSegment == null) {
            throw new NullPointerException("segment is null");
        }
	}

    public SceneSelection(SceneSelection scene) {
        // A segment that is neither video nor photo leaves mSegment null, so the copy throws.
        if (scene.getSegment().isVideo()) {
            mSegment = new VideoSegment((VideoSegment)scene.getSegment());
        } else if (scene.getSegment().isPhoto()) {
            mSegment = new PhotoSegment((PhotoSegment) scene.getSegment());
        }
        mSelected = scene.isSelected();
        if (mSegment == null) {
            throw new NullPointerException("segment is null");
        }
    }

    public Segment getSegment() {
        return mSegment;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean hasRealMedia() {
        return mSegment == null ? false : mSegment.hasRealMedia();
    }

    @Override
	public boolean equals(Object o) {
		boolean isEqual = false;
    
		if (o instanceof SceneSelection) {
            SceneSelection ss = (SceneSelection) o;
            isEqual = mSegment.equals(ss.mSegment)
                    && mSelected == ss.mSelected;
		}
		
		return isEqual;
	}

	public boolean isSameAs(SceneSelection scene) {
		// isSameMedia matches on duration and GPID, plus source start and source duration for
		// video segments.
		return mSegment.isSameMedia(scene.mSegment)
                && mSelected == scene.mSelected;
	}
}
