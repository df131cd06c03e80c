/*
 * Defines a curation step that takes a list of media items and returns them split into three
 * lists, held by CurationResult. CurationResult stores the lists it is given by reference and
 * offers iterators over them. The combined iterator drains one list before moving on to the other,
 * and it does not support remove.
 */
package com.altarel.IMP.curation.ranking;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Iterator;
import java.util.List;

/**
 * Splits items into primary, secondary and duplicate items.
 */
public interface Curator2 {

	public static class CurationResult {

		private List<MediaItem> primaryItems, secondaryItems, duplicateItems;

		/**
		 * The lists are not copied, so later changes to them show through the iterators.
		 */
		public CurationResult(List<MediaItem> primaryItems, List<MediaItem> secondaryItems, List<MediaItem> duplicates) {
			this.primaryItems = primaryItems;
			this.secondaryItems = secondaryItems;
			this.duplicateItems = duplicates;
		}

		public Iterator<MediaItem> primaryIterator() {
			return this.primaryItems.iterator();
		}

		public Iterator<MediaItem> secondaryIterator() {
			return this.duplicateItems.iterator();
		}

		public Iterator<MediaItem> combinedIterator() {
			return new CombinedIterator();
		}

		private class CombinedIterator implements Iterator<MediaItem> {

			/**
			 * Both underlying iterators are taken from the lists when combinedIterator is called.
			 */
			private Iterator<MediaItem> primaryIt = secondaryItems.iterator();
			private Iterator<MediaItem> secondaryIt = duplicateItems.iterator();

			@Override
			public boolean hasNext() {
				return this.primaryIt.hasNext() || this.secondaryIt.hasNext();
			}

			@Override
			public MediaItem next() {
				return nextItem();
			}

			public MediaItem nextItem() {
				// Once the first iterator is exhausted, every call goes to the second iterator,
				// which decides what happens past its end.
				return this.primaryIt.hasNext() ? this.primaryIt.next() : this.secondaryIt.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}
	}

	public CurationResult curate(List<MediaItem> input);

}
