/*
 * Steps forward through a fixed collection of media items while keeping the item at the current
 * position, and restarts from the beginning on each moveToFirst call.
 */
package com.altarel.realtimes;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of MediaItemProvider interface using a Collection as a
 * backing store.
 */
public class CollectionMediaItemProvider implements MediaItemProvider {
	private Collection<MediaItem> items;
	private Iterator<MediaItem> iterator;
	private MediaItem current;

	/**
	 * Initialize the CollectionMediaItemProvider
	 */
	public CollectionMediaItemProvider(Collection<MediaItem> items) {
		if (items == null)
			throw new NullPointerException("Expecting non-null Collection of MediaItems");
		
		this.items = items;
	}
	
	@Override
	public boolean moveToFirst() {
		// Each call starts a fresh iterator, so moveToFirst can be called again to restart the
		// pass.
		iterator = items.iterator();
		
		if (iterator.hasNext()) {
			current = iterator.next();
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean moveToNext() {
		// Before the first moveToFirst there is no iterator, so this returns false and
		// getMediaItem stays null.
		if (iterator != null) {
			if (iterator.hasNext()) {
				current = iterator.next();
			} 
			else {
				current = null;
			}

			// When the end is reached the current item is cleared, so getMediaItem returns null
			// afterwards; a null element in the collection also reads as the end.
			return (current != null);
		}
		else {
			return false;
		}
	}

	@Override
	public MediaItem getMediaItem() {
		return current;
	}

}
