package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A continuous part of a track
 */
public class VideoTrackSection extends VisualTrackSection {
	/**
	 * Construct media track section
	 * @param sourceStart in milliseconds in source composition reference frame
	 * @param sourceEnd in milliseconds in source composition reference frame
	 * @param targetStart in milliseconds in player composition reference frame
	 * @param targetEnd in milliseconds in player composition reference frame
	 */
	public VideoTrackSection(URL url, String label, int sourceStart, int sourceEnd, int targetStart, int targetEnd, int width, int height) {
    	// Asset URLs for videos must use host "video"; sizeValid is derived in the super
    	// constructor from these dimensions.
    	super(url, label, MediaType.video, "video", width, height, sourceStart, sourceEnd, targetStart, targetEnd);

		this.width = width;
    	this.height = height;
	}
	
}
