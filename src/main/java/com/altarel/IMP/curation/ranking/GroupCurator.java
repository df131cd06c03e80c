/*
 * Removes duplicates and low-quality items the same way DefaultCurator does, then groups the
 * remaining items and builds a primary list of at most maxCount items, in the order they are
 * picked. The first pass takes one item from each group that has at least three items, with groups
 * holding more queued items first, and returns early once maxCount is reached. Otherwise, rounds
 * over groups that pass isGoodGroup continue until about two thirds of maxCount. The best queued
 * items by quality then fill the rest.
 */
package com.altarel.IMP.curation.ranking;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.grouping.ItemGrouper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupCurator extends DefaultCurator {

	private int maxCount;

	public GroupCurator(int maxCount) {
		this.maxCount = maxCount;
	}
	
	@Override
	public CurationResult curate(List<MediaItem> input) {
		Collections.sort(input, dateComparator);
		List<MediaItem> duplicates = extractDuplicates(input);
		List<MediaItem> lowQuality = extractLowQuality(input);
		List<ElementalEventItemGroup> groups = ItemGrouper.groupItems(input);
		List<MediaItem> crapShoot = representativesFromGroups(groups);

		if (crapShoot.size() >= maxCount) {
			return new CurationResult(crapShoot, lowQuality, duplicates);
		}

		fillFromGroups(crapShoot, groups);
		addRemainingFromGroups(crapShoot, groups);
		
		return new CurationResult(crapShoot, lowQuality, duplicates);
	}

	List<MediaItem> representativesFromGroups(List<ElementalEventItemGroup> input) {

		List<MediaItem> result = new ArrayList<MediaItem>();

		Collections.sort(input, groupComparator);

		for (ElementalEventItemGroup group : input) {
			// The size check keeps this pass within maxCount even when there are many qualifying
			// groups.
			if (group.getItemCount() >= 3 && result.size() < maxCount) {
				result.add(group.pollNext());
			}
		}

		return result;
	}

	private static Comparator<ElementalEventItemGroup> groupComparator = new Comparator<ElementalEventItemGroup>() {

		@Override
		public final int compare(ElementalEventItemGroup one, ElementalEventItemGroup two) {
			return compareGroups(one, two);
		}

		public final int compareGroups(ElementalEventItemGroup one, ElementalEventItemGroup two) {
			// Sorts by queued count in descending order, so fuller groups are served first.
			return two.getQueuedCount() - one.getQueuedCount();
		}
	};

	void fillFromGroups(List<MediaItem> result, List<ElementalEventItemGroup> input) {

		double percent = 0.66;
		// Example: maxCount 10 gives a goal of (int) 6.6 = 6.
		int goal = (int) (maxCount * percent);

		boolean changed = true;

		// Stops once a whole round adds nothing, so the loop ends even when no group qualifies.
		while (changed && result.size() < goal) {
			changed = false;

			Collections.sort(input, groupComparator);

			for (int idx = 0; idx < input.size() && result.size() < goal; idx++) {
				if (isGoodGroup(input.get(idx))) {
					result.add(input.get(idx).pollNext());
					changed = true;
				}
			}
		}
	}

	boolean isGoodGroup(ElementalEventItemGroup group) {
		double polledPercent = 0.33;
		// Example: for a 9-item group with maxCount 10, the group needs at least 3 queued items, a
		// polled count below 2.97, and a polled count of at most (int) 3.3 = 3. This means at most
		// 2 items may already be polled.
		return group.getQueuedCount() >= 3 && group.getPolledCount() < group.getItemCount() * polledPercent
				&& (int) (maxCount * polledPercent) >= group.getPolledCount();
	}

	void addRemainingFromGroups(List<MediaItem> result, List<ElementalEventItemGroup> input) {
		List<MediaItem> remainingItems = new ArrayList<MediaItem>();
		for (ElementalEventItemGroup group : input) {
			remainingItems.addAll(group.getQueuedItems());
		}

		// Sorting best first means the highest-quality leftovers fill the slots up to maxCount.
		Collections.sort(remainingItems, this.qualityComparator);

		for (int idx = 0; idx < remainingItems.size() && result.size() < maxCount; idx++) {
			result.add(remainingItems.get(idx));
		}
	}
}
