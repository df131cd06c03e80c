/*
 * Curates a list in place. It sorts the list by release date, then moves near-duplicates into one
 * list and items sharper than nothing but below a threshold into another. Finally it sorts the
 * remaining items and the low-quality list by a quality measure, best first. The list passed in
 * becomes the result's primary list, so callers see it reordered and shortened. Duplicate
 * detection relies on the date order, because it compares each item only with the nearest kept
 * item before it.
 */
package com.altarel.IMP.curation.ranking;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DefaultCurator implements Curator2 {

	/**
	 * Release dates must be non-null, or compareTo throws.
	 */
	protected Comparator<MediaItem> dateComparator = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem one, MediaItem two) {
			return compareReleaseDates(one, two);
		}

		public int compareReleaseDates(MediaItem one, MediaItem two) {
			return one.getReleaseDate().compareTo(two.getReleaseDate());
		}
	};

	protected Comparator<MediaItem> qualityComparator = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem one, MediaItem two) {
			return compareQualities(one, two);
		}

		public int compareQualities(MediaItem one, MediaItem two) {
			// The arguments are swapped, so higher quality sorts first.
			return Double.compare(qualityOf(two), qualityOf(one));
		}

		private double qualityOf(MediaItem item) {
			double vivacity = item.getVivacity();
			double faces = item.getFaces();
			// Example: vivacity 0.4 with faces 0.6 scores 0.4 + 0.6 + 5 = 6.0, while faces 0.5
			// scores only 0.9, because the bonus needs strictly more than 0.5.
			return vivacity + faces + ((faces > 0.5) ? 5 : 0);
		}
	};

	@Override
	public CurationResult curate(List<MediaItem> input) {
		Collections.sort(input, this.dateComparator);
		List<MediaItem> duplicates = extractDuplicates(input);
		List<MediaItem> lowQuality = extractLowQuality(input);
		Collections.sort(input, this.qualityComparator);
		Collections.sort(lowQuality, this.qualityComparator);

		return new CurationResult(input, lowQuality, duplicates);
	}

	protected List<MediaItem> extractLowQuality(List<MediaItem> input) {
		List<MediaItem> lowQuality = new ArrayList<MediaItem>();
		Iterator<MediaItem> mediaItemIterator = input.iterator();

		while (mediaItemIterator.hasNext()) {
			MediaItem currentMediaItem = mediaItemIterator.next();
			float threshold = qualityThreshold(currentMediaItem);

			if (currentMediaItem.getSharpness() < threshold) {
				lowQuality.add(currentMediaItem);
				// Removing through the iterator lets the loop shrink input without invalidating
				// the iteration.
				mediaItemIterator.remove();
			}
		}

		return lowQuality;
	}

	private float qualityThreshold(MediaItem currentMediaItem) {
		// The threshold −0.383 applies when the curation version ends with "s", or when there is
		// no version and the bit with value 8 is set in the device type mask. Every other case
		// uses −0.7.
		float threshold = -0.383f;
		if (currentMediaItem.getCurationVersion() != null) {
			if (!currentMediaItem.getCurationVersion().endsWith("s")) {
				threshold = -0.7f;
			}
		} else {
			if ((currentMediaItem.getDeviceTypeMask() & 8) == 0) {
				threshold = -0.7f;
			}
		}
		return threshold;
	}

	protected List<MediaItem> extractDuplicates(List<MediaItem> input) {
		List<MediaItem> duplicates = new ArrayList<MediaItem>();

		ListIterator<MediaItem> itemIterator = input.listIterator();

		if (itemIterator.hasNext() == false) {
			return new ArrayList<MediaItem>();
		}

		MediaItem master = itemIterator.next();

		while (itemIterator.hasNext()) {
			MediaItem slave = itemIterator.next();
			// The absolute gap in milliseconds is handed to isMatch along with the signatures.
			long timeDifference = Math.abs(master.getReleaseDate().getTime() - slave.getReleaseDate().getTime());

			if (slave.isCurated() && master.isCurated() && slave.getSignature().isMatch(master.getSignature(), timeDifference)) {

				// On equal vivacity the master is kept and the later item becomes the duplicate.
				if (slave.getVivacity() <= master.getVivacity()) {
					duplicates.add(slave);
					itemIterator.remove();
				} else {
					duplicates.add(master);
					// The cursor sits after the slave. Two previous calls step back over the slave
					// and then the master, so remove deletes the master, and next returns the
					// slave again. Example: in [A, B, C], if B is more vivid than A, A is removed,
					// the list becomes [B, C], and B is the new master.
					itemIterator.previous();
					itemIterator.previous();
					itemIterator.remove();

					itemIterator.next();
					master = slave;
				}

			} else {
				// An item that does not match, or is not curated, becomes the new master, so each
				// item is only compared with its nearest kept predecessor.
				master = slave;
			}
		}

		return duplicates;
	}

}
