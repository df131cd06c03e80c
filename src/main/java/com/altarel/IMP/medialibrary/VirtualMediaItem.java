/*
 * Presents several MediaItem copies of one media as a single item, kept in a list ordered by a
 * device-based sort key. Most getters pick one copy to answer: the first non-virtual child that
 * holds a value, or the child on a connected local or cast device found through DeviceManager.
 * Flags, masks, share states and play counts are combined across all children, and date getters
 * pick the latest or earliest date. Setters write through to every child, so the wrapper holds no
 * values of its own beyond the shared empty map set by its constructor. Children enter through
 * addItem or insertItem, which set each child's virtual flag and its position in the list.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.realtimes.Signature;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VirtualMediaItem extends MediaItem
{
	//Private members
	private ArrayList<MediaItem> items = new ArrayList<MediaItem>(3);
	
	//Only used by the private constructor
	private static final HashMap<MediaProperty, Object> emptyValues = new HashMap<MediaProperty, Object>();
	
	/**
	 * Every instance points mValues at the same static map, so per-item values are held by the
	 * children, not here.
	 */
	private VirtualMediaItem() {mValues = emptyValues;}
	
	public VirtualMediaItem(List<MediaItem> medias)
	{
		this();
		// Each element goes through addItem, so the list ends up sorted whatever the input order,
		// and an element is dropped when its sort order and object ID match the first child with
		// an equal sort order.
		for (MediaItem item : medias)
			addItem(item);
	}
	public VirtualMediaItem(MediaItem item)
	{
		this();
		addItem(item);
	}
	
	@Override
	public boolean isVirtual()
	{
		return true;
	}
	
	public List<MediaItem> loadOrientationFromFile()
	{
		// Returns the live backing list, so changes made by the caller alter this item's children
		// directly.
		return items;
	}
	
	public void compactItems() 
	{
		// Drops spare capacity left by the initial size of 3 or by removals.
		items.trimToSize();
	}
	
	@Override
	public MediaItem filterLocalDevice()
	{
		// Returns the first child whose connected device type has all its bits inside mask 32771,
		// as tested in findDeviceItem.
		return findDeviceItem(32771);	
	}
	
	@Override
	public MediaItem filterCastDevice()
	{
		return findDeviceItem(8);			
	}
	
	@Override
	public MediaItem filterByDeviceId(String deviceId) 
	{
		// deviceId must not be null because equals is called on it; children with a null ID never
		// match.
		for (MediaItem item : items)
			if (deviceId.equals(item.getDeviceID()))
				return item;
		return null;
	}
	
	@Override
	public MediaItem filterShared() 
	{
		// Returns the first child with bit 4 set in its share state, or null.
		for (MediaItem item : items)
			if ((item.getShareState() & 4) != 0)
				return item;
		return null;
	}
	
	@Override
	public Object getValueForProperty(MediaProperty property)
	{
		Object value = null;
			
		// These properties are routed to this class's aggregating getters so that the value here
		// matches the typed getters; the file size and flags come back boxed.
		if (PROPERTY_LIBRARY_INSERTION_DATE.equals(property))
			value = getLibraryInsertionDate();
		else if (PROPERTY_LAST_MODIFICATION_DATE.equals(property))
			value = getLastModificationDate();
		else if (lastPlayedDate.equals(property))
			value = getLastPlayedDate();
		else if (PROPERTY_RELEASE_DATE.equals(property))
			value = getReleaseDate();
		else if (PROPERTY_TITLE.equals(property))
			value = getTitle();
		else if (PROPERTY_LOCATION_NAME.equals(property))
			value = getLocationName();
		else if (fileSize.equals(property))
			value = getFileSize();
		else if(PROPERTY_FLAGS.equals(property))
			value = getFlags();
		else
		{
			// Any other property comes from the first non-virtual child that holds a non-null
			// value; null means no such child has it.
			for (MediaItem item : items)
			{
				if (!item.isVirtualFlag())
				{
					value = item.getValueForProperty(property);
					if (value != null)
						break;
				}
			}
		}
		return value;
	}
	
	@Override
	public Map<MediaProperty, Object> getAllProperties() 
	{
		Map<MediaProperty, Object> propMap;
		
		// Copies mValues so the puts below never modify the shared map assigned in the
		// constructor.
		if (mValues != null)
			propMap = new HashMap<MediaProperty, Object>(mValues);
		else
			propMap = new HashMap<MediaProperty, Object>();

		// Gathers the union of keys over all children, then resolves each key through
		// getValueForProperty so the map holds the same merged values as a single lookup, leaving
		// out keys that resolve to null.
		Set<MediaProperty> keys = new HashSet<MediaProperty>();
		for (MediaItem item : items) 
		{
			Map<MediaProperty, Object> childMap = item.getAllProperties();
			if (childMap != null)
				keys.addAll(childMap.keySet());
		}
		
		for (MediaProperty key : keys) 
		{
			Object value = getValueForProperty(key);
			if (value != null)
				propMap.put(key, value);
		}
		
		return propMap;
	}

	@Override
	public void setValueForProperty(Object value, MediaProperty property)
	{
		// Writes to every child, virtual-flagged ones included.
		for (MediaItem item : items)
			item.setValueForProperty(value, property);
	}

	@Override
	public long getFileSize()
	{
		Object value = null;
		// The cast-device child is used when its share state has bit 4 clear or bit 1 set; for
		// example state 5 or 0 qualifies, state 4 does not.
		MediaItem item = filterCastDevice();
		if(item != null && !item.isVirtualFlag())
		{
			int online = item.getShareState();
			if((online & 4) != 4 || ((online & 1) == 1))
				value = item.getValueForProperty(fileSize);
		}
		
		// Otherwise falls back to the first non-zero long among non-virtual children, or 0.
		if (!(value instanceof Long))
			value = getValueForLongProperty(fileSize);
		
		return value instanceof Long ? (Long)value : 0;	
	}
	
	@Override
	public int getFlags()
	{
		int flags = 0;
		for (MediaItem item : items)
			flags |= item.getFlags();
		return flags;
	}
		
	@Override
	public boolean isNew()
	{
		// True if any child reports new; false for an empty list.
		for (MediaItem item : items)
		{
			if (item.isNew())
				return true;
		}
		
		return false;
	}
	
	@Override
	public String getTitle()
	{
		String title = getResolvedStringValue(PROPERTY_TITLE);
        // Never returns null: a title missing on every child gives an empty string, unlike the
        // location getters.
        return title == null ? "" : title;
	}
		
	@Override
	public String getLocationName()
	{
		return getResolvedStringValue(PROPERTY_LOCATION_NAME);
	}

	@Override
	public String getLocationCity()
	{
		return getResolvedStringValue(PROPERTY_LOCATION_CITY);
	}

	@Override
	public String getLocationRegion()
	{
		return getResolvedStringValue(PROPERTY_LOCATION_REGION);
	}

	@Override
	public String getLocationCountry()
	{
		return getResolvedStringValue(PROPERTY_LOCATION_COUNTRY);
	}
	
	@Override
	public Date getLibraryInsertionDate()
	{
		return getDateValue(PROPERTY_LIBRARY_INSERTION_DATE);
	}

	@Override
	public Date getHiddenInsertionDate()
	{
		Date date = null;
		Date itemDate = null;
		
		// Keeps the latest non-null date: a null running date is replaced by the next child's
		// date, and a null child date never replaces a set one; returns null when there are no
		// children or all dates are null.
		for(MediaItem item : items)
		{
			itemDate = item.getHiddenInsertionDate();
			if(date == null)
			{
				date = itemDate;
			}
			else
			{
				Date laterDate = date;
				if(itemDate != null && date.before(itemDate))
				{
					laterDate = itemDate;
				}
				date = laterDate;
			}
		}
		
		return date;
	}
	
	@Override
	public Date getVisibleInsertionDate()
	{
		Date date = null;
		Date itemDate = null;
		
		// Same latest-date selection as getHiddenInsertionDate, applied to the visible insertion
		// dates.
		for(MediaItem item : items)
		{
			itemDate = item.getVisibleInsertionDate();
			if(date == null)
			{
				date = itemDate;
			}
			else
			{
				Date laterDate = date;
				if(itemDate != null && date.before(itemDate))
				{
					laterDate = itemDate;
				}
				date = laterDate;
			}
		}
		
		return date;
	}

	@Override
	public int getDeviceTypeMask()
	{
		int res = 0;
		for (MediaItem item : items)
			res |= item.getDeviceTypeMask();
			
		return res;
	}
	
	@Override
	public int getMediaType()
	{
		int mediaType = 0;
		for (MediaItem item : items)
			mediaType |= item.getMediaType();
		return mediaType;
	}
	
	@Override
	public Date getLastModificationDate()
	{
		return getLatestValueDate(PROPERTY_LAST_MODIFICATION_DATE);
	}

	@Override
	public Date getLastPlayedDate()
	{
		return getLatestValueDate(lastPlayedDate);
	}
	
	@Override
	public Date getReleaseDate()
	{
		// Passes true, so the cast-device copy is skipped and only the local-device date or the
		// earliest child date is used.
		return resolveDate(PROPERTY_RELEASE_DATE, true);
	}
	
	@Override
	public double getLastPlayedPosition()
	{
		double position = 0;
		// Keeps the largest position, and a running value of 0 is replaced by whatever the next
		// child gives. Example: children with 0, 12.5 and 7 give 12.5.
		for (MediaItem item : items)
		{
			double newPosition = item.getValueForDoubleProperty(lastPlayedPosition);
			if (position == 0)
				position = newPosition;
			else if (position < newPosition)
			{	
				position = newPosition;
			}
		}	
		return position;
	}
	
	@Override
	public int getPlayCount() 
	{
		int count = 0;
		for (MediaItem item : items)
			count += item.getPlayCount();
		return count;
	}

	@Override
	public int getShareState() 
	{
		int state = 0;
		// Union of the children's share state bits, so a single child with bit 4 set makes the
		// whole item test as shared.
		for (MediaItem item : items)
			state |= item.getShareState();

		return state;
	}

	@Override
	public List<ShareParticipant> getSharedFromParticipants() 
	{
		List<ShareParticipant> participants = null;
		// Returns the first non-empty list found; when there is none, a new empty list, never
		// null.
		for (MediaItem item : items) 
		{
			participants = item.getSharedFromParticipants();
			if (participants != null && participants.size() > 0)
				return participants;
		}
		
		return new ArrayList<ShareParticipant>();
	}
	
	@Override
	public List<ShareParticipant> getSharedToParticipants() 
	{
		List<ShareParticipant> participants = null;
		for (MediaItem item : items) 
		{
			participants = item.getSharedToParticipants();
			if (participants != null && participants.size() > 0)
				return participants;
		}
		
		return new ArrayList<ShareParticipant>();
	}

	@Override
	public String getDeviceID() 
	{
		String deviceId = null;
		// First non-null device ID in sort order, virtual-flagged children included.
		for (MediaItem item : items)
		{
			deviceId = item.getDeviceID();
			if (deviceId != null)
			{
				break;
			}
		}
	
		return deviceId;
	}

	@Override
	public URL getArtistArtworkUrl()
	{
		return getFirstURLValue(artistArtworkUrl);
	}
	
	@Override
	public List<String> getPersonIds()
	{
		// Union of person IDs from non-virtual children, in first-seen order and without
		// duplicates; empty, not null, when none are found.
		List<String> personIds = new ArrayList<String>();
		
		for(MediaItem item : items)
		{
			if(!item.isVirtualFlag())
			{
				List<String> tempIds = item.getPersonIds();
				
				if(tempIds != null)
				{
					for(String id : tempIds)
					{
						if(!personIds.contains(id))
						{
							personIds.add(id);
						}
					}
				}
			}
		}
		
		return personIds;
	}
	
	@Override
	public URL getValueForURLProperty(MediaProperty property)
	{
		URL url = null;
	
		for(MediaItem item : items)
		{
			// Unlike getFirstURLValue, this also consults virtual-flagged children.
			url = item.getValueForURLProperty(property);

			if (url != null) 
			{
				break;
			}
		}
		return url;
	}
	
	@Override
	public boolean isHidden() 
	{
		boolean res = false;
		// True when any child has flag bit 8 set.
		for (MediaItem item : items)
		{
			res = (item.getFlags() & 8) != 0;
			if (res)
			{
				break;
			}
		}
		
		return res;
	}

	// All property fetching functions should just scan all items and use the first value found
	private URL getFirstURLValue(MediaProperty property)
	{
		URL url = null;
		for(MediaItem item : items)
		{
			if(!item.isVirtualFlag())
			{
				url = item.getValueForURLProperty(property);
				
				if (url != null) 
				{
					break;
				}
			}
		}
		
		return url;
	}
	
	@Override
	protected void setValueForURLProperty(MediaProperty property, URL value)
	{
		// Like the other typed setters below, writes to every child.
		for (MediaItem item : items)
		{
			item.setValueForURLProperty(property, value);		
		}
	}


	@Override
	public Date getValueForDateProperty(MediaProperty property)
	{
		Date date = null;
		
		for(MediaItem item : items)
		{
			if(!item.isVirtualFlag())
			{
				date = item.getValueForDateProperty(property);
				
				if (date != null)
				{
					break;
				}
			}
		}
		
		return date;
	}
	
	@Override
	protected void setValueForDateProperty(MediaProperty property, Date value)
	{
		for (MediaItem item : items)
		{
			item.setValueForDateProperty(property, value);		
		}
	}
	
	@Override
	public String getValueForStringProperty(MediaProperty property)
	{
		String value = null;
	
		for (MediaItem item : items)
		{
			if (!item.isVirtualFlag())
			{
				// Reads the child's raw value map instead of its typed getter; the stored value
				// must be a String for the cast to succeed.
				Map<MediaProperty, Object> props = item.getValues();
				value = (String)props.get(property);	
				if (value != null) 
					break;
			}
		}
		
		return value;
	}
	
	@Override
	protected void setValueForStringProperty(MediaProperty property, String value)
	{
		for (MediaItem item : items)
		{
			item.setValueForStringProperty(property, value);		
		}
	}
	
	@Override
	public long getValueForLongProperty(MediaProperty property)
	{
		long value = 0;
		
		for (MediaItem item : items)
		{
			// Zero counts as absent, so a child that stores 0 is passed over for a later non-zero
			// value; the int, float and double getters below follow the same rule.
			if (!item.isVirtualFlag())
			{
				value = item.getValueForLongProperty(property);
				if (value != 0)
					break;
			}
		}
		
		return value;
	}
	
	@Override
	protected void setValueForLongProperty(MediaProperty property, long value)
	{
		for (MediaItem item : items)
		{
			item.setValueForLongProperty(property, value);		
		}
	}
	
	@Override
	public int getValueForIntProperty(MediaProperty property)
	{
		int value = 0;
		
		for (MediaItem item : items)
		{
			if (!item.isVirtualFlag())
			{
				value = item.getValueForIntProperty(property);
				if (value != 0)
					break;
			}
		}
		
		return value;
	}
	
	@Override
	protected void setValueForIntProperty(MediaProperty property, int value)
	{
		for (MediaItem item : items)
		{
			item.setValueForIntProperty(property, value);
		}
	}
	
	@Override
	public float getValueForFloatProperty(MediaProperty property)
	{
		float value = 0f;
		
		for (MediaItem item : items)
		{
			if (!item.isVirtualFlag())
			{
				value = item.getValueForFloatProperty(property);
				if (value != 0)
					break;
			}
		}
		
		return value;
	}
	
	@Override
	protected void setValueForFloatProperty(MediaProperty property, float value)
	{
		for (MediaItem item : items)
		{
			item.setValueForFloatProperty(property, value);
		}
	}
	
	@Override
	protected double getValueForDoubleProperty(MediaProperty property)
	{
		double value = 0;
		
		for (MediaItem item : items)
		{
			if (!item.isVirtualFlag())
			{
				value = item.getValueForDoubleProperty(property);
				if (value != 0)
					break;
			}
		}
		
		return value;
	}
	
	@Override
	protected void setValueForDoubleProperty(MediaProperty property, double value)
	{
		for (MediaItem item : items)
		{
			item.setValueForDoubleProperty(property, value);
		}
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean res = false;
		
		// Two virtual items are equal when their child lists have the same size and each contains
		// every element of the other, in any order.
		if (object != null)
		{
			if (object == this)
				res = true;
			else if (object instanceof VirtualMediaItem)
			{
				VirtualMediaItem toCompare = (VirtualMediaItem) object;
				ArrayList<MediaItem> itemList1 = items;
				ArrayList<MediaItem> itemList2 = toCompare.items;
				
				if (itemList1 == null && itemList2 == null)
					res = true;
				else if ((itemList1 == null && itemList2 != null) || (itemList1 != null && itemList2 == null))
				{
					// only one of the lists is null: not equal
				}
				else if (itemList1.size() == itemList2.size() && itemList1.containsAll(itemList2) && itemList2.containsAll(itemList1))
					res = true;
			}
		}
		
		return res;
	}
	
	@Override
	public int hashCode()
	{
		int hashCode = 0;
		if (items != null && items.size() > 0)
		{
			// Every distinct child feeds the hash regardless of order; an empty item hashes to 0.
			hashCode = new HashSet<MediaItem>(items).hashCode();
		}

		return hashCode;
	}
	
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();	
		// Lists the merged properties from getAllProperties, then each child's own toString.
		str.append(getClass().getName() + ": " + hashCode());
		Set<Map.Entry<MediaProperty, Object>> props = getAllProperties().entrySet();
		str.append("\n\tCombined virtualized properties ----------------");
		for (Map.Entry<MediaProperty, Object> entry : props)
		{
			str.append("\n\t");
			str.append(entry.getKey().toString());
			str.append(": ");
			// getValue is never null here because getAllProperties leaves out null results.
			str.append(entry.getValue().toString());
		}
		
		int i = 0;
		for ( MediaItem item : items )
		{
			str.append("\n\tContained item: "+i+" properties ------------\n\t");
			str.append(item.toString());
			++i;
		}
		return str.toString();
	}
	
	public boolean addItem(MediaItem item)
	{
		// Items added here always get their virtual flag cleared; returns false when insertItem
		// rejects a duplicate.
		return insertItem(item, false);
	}
	
	/**
	 * Clears the virtual flag of each child whose device type shares no bit with deviceMask, and
	 * reports whether the children's combined types intersect it. Example: children typed 8 and
	 * 512 with mask 8 leave the first alone, clear the second's flag and return true.
	 */
	boolean applyDeviceTypeMask(int deviceMask) 
	{
		int dm = 0;
		for (MediaItem item : items) 
		{
			int mediaDeviceType = item.getDeviceTypeMask();
			if ((mediaDeviceType & deviceMask) == 0) 
			{
				item.setVirtualFlag(false);
			}
			
			dm |= mediaDeviceType;
		}
		
		return (dm & deviceMask) != 0;
	}
	
	protected void removeItem(MediaItem item) 
	{
		// Removes the first element that equals item; the order of the rest is unchanged.
		items.remove(item);
	}
	
	/**
	 * Keeps items in descending getSortOrder order: the scan stops at the first child with an
	 * equal or lower key and inserts before it, or after an equal one when virtualFlag is true.
	 * The key is computed from the item's flag as it is on entry, before setVirtualFlag below
	 * changes it. Example: keys 110, 100, 30 and a new key 105 give index 1, so the list becomes
	 * 110, 105, 100, 30.
	 */
	protected boolean insertItem(MediaItem item, boolean virtualFlag) 
	{
		//Insert the new one
		int itemSortOrder = getSortOrder(item);
		int sortOrder = 0;
		int index = 0;
		boolean foundLocation = false;

		for (MediaItem inFlightItem : items) 
		{
			sortOrder = getSortOrder(inFlightItem);
			if (itemSortOrder == sortOrder) 
			{		
				// an item with an equal sort order goes before the existing one, or right after it when virtualFlag is set
				if (inFlightItem.getObjectID() == item.getObjectID()) 
				{
					// A child with the same key and object ID counts as already present, so
					// nothing is inserted; only the first child with an equal key is checked.
					return false;
				}
				
				if(virtualFlag)
				{
					++index;
					foundLocation = true;
				}
				else
					foundLocation = true;
				
				break;

			} 
			else if(itemSortOrder > sortOrder) 
			{
				foundLocation = true;
				break;
			}
			
			++index;
		}
		item.setVirtualFlag(virtualFlag);
		if(!foundLocation)
		{
			// No child had a key at or below the new one, so the item goes at the end; this also
			// covers an empty list.
			items.add(item);
		}
		else
		{
			items.add(index, item);
		}
		
		return true;
	}

	
	@Override
	public VirtualMediaItem getVirtualItem()
	{
		return null;
	}

	private MediaItem findDeviceItem(int deviceType)
	{
		// Only children whose device DeviceManager finds in state 3 are considered; any other
		// child gets type 0 and never matches.
		DeviceManager deviceManager = DeviceManager.getInstance();
		
		for (MediaItem item : items) 
		{
			Device device = deviceManager.getDeviceByName(item.getDeviceID());
			int type = 0;
			if (device != null && device.getState() == 3)
				type = device.getType();
			
			// Matches when every bit of the device type lies within deviceType. Example: with
			// deviceType 8, type 8 matches but type 12 does not, since 12 & 8 is 8, not 12.
			if (type != 0 && ((deviceType & type) == type)) 
				return item;
		}
		return null;
	}
	
	private int getSortOrder(MediaItem item) 
	{
		// Ranks the whole device type mask, not single bits, so any mask not listed falls to 0.
		// Example: mask 8 gives 10, times 10 is 100, plus 5 for a non-virtual child gives 105;
		// masks 1 and 2 keep 11 and give 110 or 115.
		int order = 11;
		switch (item.getDeviceTypeMask()) 
		{
            case 1:
            case 2:
                break;

            case 8:
                order = 10;
                break;

            case 512:
                order = 3;
                break;
                
            case 4096:
                order = 1;
                break;
            default:
                order = 0;
                break;
        }
		
		order *= 10;
		return item.isVirtualFlag() ? order : order + 5;
	}
	
	// Search for the latest date among all parts of this virtual
	private Date getLatestValueDate(MediaProperty mediaProperty)
	{
		Date latestDate = null;
		Date itemDate = null;
		
		for(MediaItem item : items)
		{
			// Reads through getValueForProperty, so virtual-flagged children count here and any
			// value that is not a Date is treated as missing; the latest non-null date wins.
			Object value = item.getValueForProperty(mediaProperty);
			if(value instanceof Date)
			{
				itemDate = (Date)value;
			}
			else
			{
				itemDate = null;
			}
			
			if(latestDate == null)
			{
				latestDate = itemDate;
				continue;
			}
			else
			{
				Date tempDate = latestDate;
				if(itemDate != null && latestDate.before(itemDate))
				{
					tempDate = itemDate;
				}
				latestDate = tempDate;
			}
		}
		
		return latestDate;
	}
		
	private Date getDateValue(MediaProperty mediaProperty)
	{
		// Passes false, so the cast-device copy is considered.
		return resolveDate(mediaProperty, false);
	}
	
	/**
	 * Takes the local-device child's date first. Unless ignoreFilterCast is set, the cast-device
	 * child's date replaces it when the local date is missing or the cast date is earlier. Only
	 * when both leave nothing does it take the earliest date among non-virtual children. Example:
	 * a local date L and a cast date C before L give C.
	 */
	private Date resolveDate(MediaProperty mediaProperty, boolean ignoreFilterCast) 
	{
		Date date = null;
			
		MediaItem item = filterLocalDevice();
		if(item != null && !item.isVirtualFlag())
		{
			date = item.getValueForDateProperty(mediaProperty);
		}
		
		if(!ignoreFilterCast)
		{
			item = filterCastDevice();
			if(item != null && !item.isVirtualFlag())
			{
				Date castDate= item.getValueForDateProperty(mediaProperty);
				
				if(date == null || (castDate != null && castDate.before(date)))
				{
					date = castDate;
				}
			}
		}
		
		if(date == null)
		{
			Date itemDate = null;
			Date earlyDate = null;
			for(MediaItem mediaItem : items)
			{
				if(!mediaItem.isVirtualFlag())
				{
					itemDate = mediaItem.getValueForDateProperty(mediaProperty);
					if(date == null)
					{
						date = itemDate;
						continue;
					}
					else
					{
						earlyDate = date;
						if(itemDate != null && itemDate.before(date))
						{
							earlyDate = itemDate;
						}
						date = earlyDate;
					}
				}
			}
		}

		return date;
	}

	
	public String getResolvedStringValue(MediaProperty mediaProperty) 
	{
		String value = null;
		
		// Uses the same cast-device preference and share-state test as getFileSize; otherwise
		// takes the first non-null string from a non-virtual child.
		MediaItem item = filterCastDevice();
		if(item != null && !item.isVirtualFlag())
		{
			int online = item.getShareState();
			if((online & 4) != 4 || ((online & 1) == 1))
				value = item.getValueForStringProperty(mediaProperty);
		}
		
		if(value == null)
		{
			value = getValueForStringProperty(mediaProperty);
		}
		
		return value;
	}
	
	// When the cast device item is curated, its values are used instead of the inherited ones
	@Override
	public float getSharpness()
	{
		if(isPrimaryShared())
		{
			MediaItem mainShared = filterCastDevice();
			return mainShared.getSharpness();
		}
		else
			return super.getSharpness();
	}
	
	@Override
	public float getVivacity()
	{
		if(isPrimaryShared())
		{
			MediaItem mainShared = filterCastDevice();
			return mainShared.getVivacity();
		}
		else
			return super.getVivacity();
	}
	
	@Override
	public float getFaces()
	{
		if(isPrimaryShared())
		{
			MediaItem mainShared = filterCastDevice();
			return mainShared.getFaces();
		}
		else
			return super.getFaces();
	}
	
	@Override
	public Signature getSignature()
	{
		if(isPrimaryShared())
		{
			MediaItem mainShared = filterCastDevice();
			return mainShared.getSignature();
		}
		else
			return super.getSignature();
	}
	
	private boolean isPrimaryShared()
	{
		// Needs both a cast-device child and its curated state; either missing sends the callers
		// to the inherited implementation.
		MediaItem mainShared = filterCastDevice();
		return (mainShared != null && mainShared.isCurated());
	}

	/** the copy of the media on a device of this handset */
	@Override
	public MediaItem getLinkedItem()
	{
		// Returns null when no child is on a connected device matching the local mask.
		MediaItem local = filterLocalDevice();
		return local != null ? local.getLinkedItem() : null;
	}
}
