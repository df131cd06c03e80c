/*
 * Maps a numeric sort key and a direction to library sort properties, with one mapping for
 * individual items and another for item groups. The key and direction are fixed at construction.
 * toItemSortOption and toGroupSortOption wrap the mapped property and the direction in a
 * SortDescriptor, and return null where the key has no property. Equality and hashing use both
 * fields, so two descriptors compare by value.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.SortDescriptor;

public final class MediaContentSortDescriptor {

	private final int key;
	private final boolean ascending;
	
	
	public MediaContentSortDescriptor(int key, boolean ascending)
	{
		this.key = key;
		this.ascending = ascending;
	}

	public final int getKey()
	{
		return key;
	}

	public final boolean isAscending()
	{
		return ascending;
	}
	
	/**
	 * Returns null for key 2, which maps to no property; keys outside 0 to 8 raise the
	 * IllegalArgumentException from getItemProperty.
	 */
	public final SortDescriptor toItemSortOption()
	{
		MediaProperty property = getItemProperty();
		return property != null ? new SortDescriptor(property, ascending) : null;
	}
	
	public final SortDescriptor toGroupSortOption()
	{
		MediaProperty property = getGroupProperty();
		return property != null ? new SortDescriptor(property, ascending) : null;
	}
	
	public final MediaProperty getItemProperty()
	{
		MediaProperty property = null;
		
		switch (key) {
			case 0:
				property = MediaItem.PROPERTY_RELEASE_DATE;
				break;
			
			case 3:
				property = MediaItem.PROPERTY_TITLE;
				break;
            case 8:
                property = MediaItem.PROPERTY_TITLE_NORMALIZED;
                break;
			case 7:
				property = MediaItem.artistId;
				break;
			
			case 1:
				property = MediaItem.PROPERTY_LIBRARY_INSERTION_DATE;
				break;
			
			case 2:
				property = null;
				break;
			
			case 4:
				property = MediaItem.PROPERTY_LOCATION_NAME;
				break;
			
			case 5:
				property = MediaItem.fileSize;
				break;
			
			case 6:
				property = MediaItem.PROPERTY_LAST_MODIFICATION_DATE;
				break;
			
			// Keys outside 0 to 8 are rejected here, so a bad key fails only when it is converted,
			// not at construction.
			default:
				throw new IllegalArgumentException();
		}
		
		return property;
	}
	
	public final MediaProperty getGroupProperty()
	{
		MediaProperty property = null;
		switch (key) {
			case 0:
				property = MediaItemGroup.PROPERTY_RELEASE_DATE;
				break;
			
			case 3:
				property = MediaItemGroup.PROPERTY_TITLE;
				break;
            case 8:
                property = MediaItemGroup.PROPERTY_TITLE_NORMALIZED;
                break;

            case 1:
				property = MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE;
				break;
	
			// Key 7 maps to the same group property as key 1, and key 5 below sorts groups by item
			// count where items sort by file size.
			case 7:
				property = MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE;
				break;
				
			case 2:
				property = null;
				break;
			
			case 4:
				property = MediaItemGroup.PROPERTY_LOCATION_NAME;
				break;
			
			case 5:
				property = MediaItemGroup.PROPERTY_ITEM_COUNT;
				break;
			
			case 6:
				property = MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE;
				break;
			
			default:
				throw new IllegalArgumentException();
		}
		
		return property;
	}
	
	//
	// Object
	//

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses; for key 3 ascending the result is 31
		// * (31 + 1231) + 3 = 39125.
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + key;
		return result;
	}

	@Override
	public final boolean equals(Object object)
	{
		if (this == object)
			return true;
		
		if (!(object instanceof MediaContentSortDescriptor))
			return false;
		
		MediaContentSortDescriptor other = (MediaContentSortDescriptor)object;
		if (other.ascending != ascending || other.key != key)
			return false;
		
		return true;
	}
}
