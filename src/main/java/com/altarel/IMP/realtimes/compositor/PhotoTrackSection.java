package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

/**
 * A continuous part of a track
 */
public class PhotoTrackSection extends VisualTrackSection {
	protected PhotoAnimation.PhotoAnimationType animationType;

	/**
	 * Construct media track
	 * @param sourceStart in milliseconds in source composition reference frame
	 * @param sourceEnd in milliseconds in source composition reference frame
	 * @param width photo width
	 * @param height photo height
	 */
	public PhotoTrackSection(URL url, String label, int sourceStart, int sourceEnd, int width, int height) {
		// Photos use the source range as target range; asset URLs must use host "image".
		super(url, label, MediaType.photo, "image", width, height, sourceStart, sourceEnd, sourceStart, sourceEnd);

		// Animation stays Undefined until set through setAnimationType.
		animationType = PhotoAnimation.PhotoAnimationType.Undefined;
	}

	public PhotoAnimation.PhotoAnimationType getAnimationType() {
		return animationType;
	}
	public void setAnimationType(PhotoAnimation.PhotoAnimationType type) {
		animationType = type;
	}
}
