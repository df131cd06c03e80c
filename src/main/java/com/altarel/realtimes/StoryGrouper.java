package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoryGrouper {

	/**
	 * Groups consecutive media items into ElementalStories. An item joins the current
	 * story if it fits the story's location and is close enough in time; otherwise a
	 * new story is started.
	 * 
	 * @param originalItems	Media items to group
	 * @return List of ElementalStories built of items from originalItems
	 */
	public static List<ElementalStory> groupIntoStories(List<MediaItem> originalItems)
	{
		// Items are taken in list order and compared only with the story being built. A closed
		// story never receives later items.
		List<ElementalStory> resultStories = new ArrayList<ElementalStory>();
		
		if (originalItems == null || originalItems.size() == 0)
			return resultStories;
		
		ElementalStory story = null;

		for (int scan = 0; scan < originalItems.size(); scan++) {
			MediaItem item = originalItems.get(scan);
			// One-element out parameter. fitsAtIndex sets it when the item was admitted through a
			// following reference item.
			boolean[] hasLocation = new boolean[1];
		
			if (story == null) {
				story = new ElementalStory(item);
			} else if (canJoinStory(story, originalItems, scan, hasLocation)) {
				story.addMediaItem(item);
				
				// Items admitted through a reference item do not add their own location to the
				// story.
				if (!hasLocation[0]) {
					story.trackItem(item);
				}
			} else {
				resultStories.add(story);
				story = new ElementalStory(item);
			}
		}
		
		// Never null here: the list is non-empty, so the first pass created a story.
		resultStories.add(story);
		
		return resultStories;
	}
	
	private static boolean canJoinStory(ElementalStory story, List<MediaItem> items, int index, boolean[] hasLocation) 
	{
		if (story == null) {
			return false;
		}

		MediaItem thisItem = items.get(index);
		Date lastMediaItemDate = story.getLastItem() != null ? story.getLastItem().getCreationDate() : null;
		
		boolean fitsStory = StoryMatcher.fitsAtIndex(story, items, index, hasLocation);
		boolean sameDay = StoryGrouper2.isWithinOneDay(thisItem.getCreationDate(), lastMediaItemDate); 
				
		return fitsStory && sameDay;
	}
}
