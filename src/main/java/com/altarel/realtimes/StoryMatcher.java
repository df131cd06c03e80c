package com.altarel.realtimes;

import com.altarel.realtimes.io.BufferedMediaItemProvider;

import java.util.List;

class StoryMatcher {

	////
	// single item tests
	////
	
	/**
	 * Determines if a specific media item matches some existing story. Analysed items are
	 * first checked by distance; otherwise the item's place name is compared.
	 *
	 * @param story	Story whose accumulated location data is used
	 * @param evaluated Item we're evaluating
	 * @return True if item matches story, false otherwise
	 */
	static boolean matchesItem(Story story, MediaItem evaluated) {
		boolean isNearby = false;

		// The distance test applies only when the story has flagged items and the item passes
		// isAnalysed. Otherwise only the place name is compared.
		if (story.hasFlaggedItems() && evaluated.isAnalysed()) {
			isNearby = story.getItemTracker().isNearby(evaluated, 2.5);
		}

		if (!isNearby) {
			String placename = evaluated.getPlaceName();

			if (placename != null) {
				isNearby = story.getItemTracker().matchesPlacename(placename);
			}
		}

		return isNearby;
	}

	/*
	 * Takes a window of media items. Makes sure the current item of the
	 * window fits the story, using the following items (positions 1 and 2)
	 * as references. It must match location (either by analysis or by simple
	 * placenames) or be close enough in time or speed.
	 */
	static boolean fitsWithinWindow(Story story, BufferedMediaItemProvider window, boolean[] hasLocation) {
		boolean fits = true;
		MediaItem evaluated = window.getMediaItem();

		// Is it a match? No need to do more work.
		if (matchesItem(story, evaluated)) {
			return true;
		}

		// First do we even need to process this?
		// (1) Have curated items and the item has a place name?
		// (2) Have flagged items and the analysed item is far from the story?
		boolean excludeByCurated = story.hasCuratedItems() && evaluated.getPlaceName() != null;
		// The negated form also excludes when the distance is NaN, since NaN <= 22.5 is false.
		boolean exclueByFlag = story.hasFlaggedItems() && evaluated.isAnalysed() && !(distanceFromStory(story, evaluated) <= 22.5);

		if (excludeByCurated || exclueByFlag) {
			fits = false;
			// Positions 1 and 2 are the two items after the evaluated one; null past the end.
			MediaItem longInfo = window.getMediaItemAt(1);

			if (longInfo != null) {
				MediaItem shortInfo = window.getMediaItemAt(2);
				MediaItem referenceItem = null;
				if (longInfo != null && matchesItem(story, longInfo)) {
					referenceItem = longInfo;
				} else if (shortInfo != null && matchesItem(story, shortInfo)) {
					referenceItem = shortInfo;
				}

				if (referenceItem != null) {
					long timeInBetween = timeGapMillis(story, referenceItem);
					// 1 * 60 * 60 * 1000 = 3,600,000 ms.
					long oneHour = 1 * 60 * 60 * 1000;

					// The gap is measured to the reference item, but the speed uses the evaluated
					// item. A zero gap gives an infinite speed when distance is positive, which
					// passes, or NaN when distance is zero, which fails.
					if (timeInBetween <= oneHour || averageSpeed(story, evaluated) > 900.0) {
						fits = true;
						hasLocation[0] = true;
					}
				}
			}
		}

		return fits;
	}

	/**
	 * Takes a list of media items. Makes sure the item at the given index
	 * fits the story, using the next two items as references.
	 * It must match location (either by analysis or by simple placenames)
	 * or be close enough in time or speed.
	 */
	static boolean fitsAtIndex(Story story, List<MediaItem> mediaItems, int indexToEvaluate, boolean[] isChronological) {

		MediaItem evaluated = mediaItems.get(indexToEvaluate);

		// Is it a match? No need to do more work.
		if (matchesItem(story, evaluated)) {
			return true;
		}

		// First do we even need to process this?
		// (1) Have curated items and the item has a place name?
		// (2) Have flagged items and the analysed item is far from the story?
		boolean excludeByCurated = story.hasCuratedItems() && evaluated.getPlaceName() != null;
		boolean exclueByFlag = story.hasFlaggedItems() && evaluated.isAnalysed() && !(distanceFromStory(story, evaluated) <= 22.5);

		// Do we have better choices?
		MediaItem item1 = (indexToEvaluate + 1) < mediaItems.size() ? mediaItems.get(indexToEvaluate + 1) : null;
		MediaItem item2 = (indexToEvaluate + 2) < mediaItems.size() ? mediaItems.get(indexToEvaluate + 2) : null;

		if (excludeByCurated || exclueByFlag) {
			MediaItem referenceItem = null;
			if (item1 != null && matchesItem(story, item1)) {
				referenceItem = item1;
			} else if (item2 != null && matchesItem(story, item2)) {
				referenceItem = item2;
			}

			if (referenceItem != null) {
				long timeInBetween = timeGapMillis(story, referenceItem);
				long oneHour = 1 * 60 * 60 * 1000;

				if (timeInBetween <= oneHour || averageSpeed(story, evaluated) > 900.0) {
					isChronological[0] = true;
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		// An item neither matched nor excluded still fits.
		return true;
	}
	
	////
	// private helper tests
	////

	private static double averageSpeed(Story story, MediaItem next) {
		// Distance per hour of gap. For example, 450 units over 30 minutes is 450 / 0.5 = 900,
		// which does not exceed 900.
		double timeInBetweenHours = timeGapMillis(story, next) / (1000.0 * 60.0 * 60.0);
		return distanceFromStory(story, next) / timeInBetweenHours;
	}

	private static long timeGapMillis(Story story, MediaItem next) {
		// The story must have a last item with a creation date.
		return Math.abs(story.getLastItem().getCreationDate().getTime() - next.getCreationDate().getTime());
	}

	private static double distanceFromStory(Story story, MediaItem evaluated) {
		return story.getItemTracker().distanceFrom(evaluated.getLocation());
	}

}
