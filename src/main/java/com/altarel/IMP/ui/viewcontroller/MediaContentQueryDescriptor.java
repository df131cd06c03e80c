package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;

import java.util.HashSet;
import java.util.Set;

/**
 * MediaContentQueryDescriptor - class encapsulating a query for media items
 */
public final class MediaContentQueryDescriptor {
	
	/**
	 * Shared by reference in copies and adjusted copies; the copy constructor never duplicates it.
	 */
	private Object context;
	/**
	 * Bit 0 is read by adjustedForGrouping as the synchronous flag, so new descriptors start out
	 * synchronous.
	 */
	private int flags = 1;
	private int options = 32771;
	/**
	 * All bits set, so the AND in adjustedForGrouping keeps exactly the bits it selects; for
	 * example, -1 & 0xff00 gives 0xff00.
	 */
	private int mask = -1;
	private int startIndex = 0;
	private int offset = 0;
	private int groupingMode = 0;
	/**
	 * Key 0, descending. MediaContentSortDescriptor is immutable, so copies can share this
	 * instance.
	 */
	private MediaContentSortDescriptor sortDescriptor = new MediaContentSortDescriptor(0, false);
	private String searchText;
	/**
	 * Each copy gets its own set, but the predicate objects inside are shared.
	 */
	private HashSet<MediaPropertyPredicate> predicates = new HashSet<MediaPropertyPredicate>();
	private int count = 0;
	private boolean expandable = true;
	private Device device;
	private MediaItemGroup group;
	private boolean reversed;
	private boolean hidden;
	private boolean distinct;
	private boolean prefetch;
	private boolean ownedOnly = false;
	private boolean showEmpty;
	private boolean hasAttachments;
	private boolean showHidden = true;
	private boolean filterEnabled = false;
	private boolean sectioned = true;
	private boolean groupByItem = true;
	private boolean sortDescending;
	private boolean flagged;
	private boolean active = true;

	// queueIndex of -1 is the default
	private int queueIndex = -1;
	
	private int resultFlags = 0;
	
	/**
	 * Initializes the descriptor
	 */
	public MediaContentQueryDescriptor()
	{
		
	}
	
	
	/**
	 * Initializes the descriptor as a copy of another descriptor
	 * 
	 */
	public MediaContentQueryDescriptor(MediaContentQueryDescriptor src)
	{
		// Copy is shallow except for predicates. Context, device, group and sortDescriptor refer
		// to the same objects as in src.
		context = src.context;
		flags = src.flags;
		options = src.options;
		mask = src.mask;
		offset = src.offset;
		startIndex = src.startIndex;
		groupingMode = src.groupingMode;
		sortDescriptor = src.sortDescriptor;
		searchText = src.searchText;
		// A new set, so adding to or removing from one descriptor's predicates leaves the other's
		// membership unchanged.
		predicates = new HashSet<MediaPropertyPredicate>(src.predicates);
		count = src.count;
		expandable = src.expandable;
		device = src.device;
		group = src.group;
		reversed = src.reversed;
		hidden = src.hidden;
		distinct = src.distinct;
		prefetch = src.prefetch;
		ownedOnly = src.ownedOnly;
		showEmpty = src.showEmpty;
		hasAttachments = src.hasAttachments;
		showHidden = src.showHidden;
		filterEnabled = src.filterEnabled;
		sectioned = src.sectioned;
		groupByItem = src.groupByItem;
		sortDescending = src.sortDescending;
		flagged = src.flagged;
		resultFlags = src.resultFlags;
		active = src.active;
		queueIndex = src.queueIndex;
		// The tag field is declared further down, next to getTag.
		tag = src.tag;
	}
	
	/**
	 * Returns the query flags
	 * @return The query flags
	 */
	public final int getFlags()
	{
		return flags;
	}
	
	/**
	 * Sets the query flags
	 * @param flags The query flags
	 */
	public final void setFlags(int flags)
	{
	        this.flags = flags;
	}
	
	/**
	 * Returns the media entity query options
	 * @return The query options
	 */
	public final int getOptions()
	{
		return options;
	}
	
	/**
	 * Sets the media entity query options
	 * @param options The query options
	 */
	public final void setOptions(int options)
	{
		this.options = options;
	}
	
	/**
	 * Returns the media entity mask
	 * @return The media entity mask
	 */
	public final int getMask()
	{
		return mask;
	}
	
	/**
	 * Sets the media entity mask
	 * @param mask The media entity mask
	 */
	public final void setMask(int mask)
	{
		this.mask = mask;
	}
	
	/**
	 * Returns the query result offset
	 * @return The query result offset
	 */
	public final int getOffset()
	{
		return offset;
	}
	
	/**
	 * Sets the query result offset
	 * @param offset The query result offset
	 */
	public final void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	/**
	 * Returns the start index
	 * @return The start index
	 */
	public final int getStartIndex()
	{
		return startIndex;
	}

	public final void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}
	
	/**
	 * Returns the showHidden flag
	 * @return The showHidden flag
	 */
	public final boolean isShowHidden()
	{
		return showHidden;
	}
	
	/**
	 * Returns the filterEnabled flag
	 * @return The filterEnabled flag
	 */
	public final boolean isFilterEnabled()
	{
		return filterEnabled;
	}
	
	/**
	 * Returns the groupByItem flag
	 * @return The groupByItem flag
	 */
	public final boolean isGroupByItem()
	{
		return groupByItem;
	}
	
	/**
	 * Returns the search text
	 * @return The search text
	 */
	public final String getSearchText()
	{
		return searchText;
	}
	
	public final int getQueueIndex() {
		return queueIndex;
	}
	
	/**
	 * Returns the device
	 * @return The device
	 */
	public final Device getDevice()
	{
		return device;
	}
	
	/**
	 * Returns the group
	 * @return The group
	 */
	public final MediaItemGroup getGroup()
	{
		return group;
	}
	
	/**
	 * Indicates whether the query should be limited to owned items
	 * @return Whether the query should be limited to owned items
	 */
	public final boolean isOwnedOnly()
	{
		return ownedOnly;
	}
	
	/**
	 * Indicates whether the query should retrieve empty groups
	 * @return Whether the query should retrieve empty groups
	 */
	public final boolean isShowEmpty()
	{
		return showEmpty;
	}
	
	/**
	 * Indicates whether the query should retrieve items that have attachments
	 * @return Whether the query should retrieve only attachment
	 */
	public final boolean hasAttachments()
	{
		return hasAttachments;
	}
	
	/**
	 * Enables reverse ordering
	 * @param reversed <code>true</code> to retrieve results in reverse order, <code>false</code> otherwise
	 */
	public final void setReversed(boolean reversed)
	{
		this.reversed = reversed;
	}

	public final int getGroupingMode() {
		return groupingMode;
	}
	public final void setGroupingMode(int groupingMode) {
		this.groupingMode = groupingMode;
	}
	/**
	 * Returns the sort descriptor
	 * @return The sort descriptor
	 */
	public final MediaContentSortDescriptor getSortDescriptor() {
		return sortDescriptor;
	}

	/**
	 * Sets the sort descriptor
	 * @param sortDescriptor The sort descriptor
	 */
	public final void setSortDescriptor(MediaContentSortDescriptor sortDescriptor)
	{
		this.sortDescriptor = sortDescriptor;
	}

	/**
	 * Indicates whether the query should return distinct items
	 * @return Whether the query should return distinct items
	 */
	public final boolean isDistinct()
	{
		return distinct;
	}
	
	/**
	 * Indicates whether results should be precached
	 * @return Whether results should be precached
	 */
	public final boolean isPrefetch()
	{
		return prefetch;
	}
	
	/**
	 * Returns the media entity total count hint
	 * @return The media entity total count hint
	 */
	public final int getCount()
	{
		return count;
	}
	
	/**
	 * Indicates whether the query result can be expanded
	 * @return Whether the query result can be expanded
	 */
	public final boolean isExpandable()
	{
		return expandable;
	}
	
	/**
	 * Indicates whether the query should return sectioned results
	 * @return whether to return sectioned entities
	 */
	public final boolean isSectioned() {
		return sectioned;
	}
	
	/**
	 * Indicates whether the query should be sorted in descending order
	 * @return Whether to sort in descending order
	 */
	public final boolean isSortDescending()
	{
		return sortDescending;
	}
	
	/**
	 * Indicates whether the query should be limited to flagged items
	 * @return Whether the query should be limited to flagged items
	 */
	public final boolean isFlagged()
	{
		return flagged;
	}
	
	/**
	 * Returns the query result flags
	 * @return The query result flags
	 */
	public final int getResultFlags()
	{
		return resultFlags;
	}
	
	private String tag;
	public final String getTag() {
		return tag;
	}

    /**
	 * Returns the media entity predicates
	 * @return The media entity predicates
	 */
	public final Set<MediaPropertyPredicate> getPredicates()
	{
		// Returns the live set, not a copy. Changes made through it alter this descriptor but not
		// copies made earlier.
		return predicates;
	}
	
	/**
	 * Indicates whether the query retrieves media entities with the hidden flag set
	 * @return Whether entities with the hidden flag set are queried
	 */
	public final boolean isHidden()
	{
		return hidden;
	}
	
	/**
	 * Returns a copy of the descriptor that has been adjusted for the grouping mode
	 * @return The adjusted media entity query descriptor
	 */
	public final MediaContentQueryDescriptor adjustedForGrouping()
	{
		// Works on a copy, so this descriptor keeps its mask, flags and grouping mode.
		MediaContentQueryDescriptor descriptor = new MediaContentQueryDescriptor(this);
		// Read from this descriptor's flags, before any change to the copy.
		boolean synchronous = ((getFlags() & 1) != 0);
		
		// Any other mode, including 0, leaves mask and flags as copied.
		switch (groupingMode) {
			case 1:
				// Mode 1 keeps only mask bits 8-15 (-1 becomes 0xff00). Clearing with ~0xe keeps
				// bit 0, so synchronous flags 0xF become 0x1.
				descriptor.setMask(mask & 0xff00);
				
				// synchronous queries drop flag bits 1-3
				if (synchronous)
					descriptor.setFlags((flags & ~0xe));
				break;
			
			case 2:
				// Mode 2 keeps only mask bit 16, so -1 becomes 0x10000.
				descriptor.setMask(mask & 0x10000);
				
				// synchronous queries drop flag bits 1-3
				if (synchronous)
					descriptor.setFlags((flags & ~0xe));
				break;
		}
		
		// With mode 0, adjusting the returned copy again changes nothing.
		descriptor.setGroupingMode(0);		// no grouping in the adjusted copy
		
		return descriptor;
	}

	/**
	 * Indicated whether the query result is active
	 *
	 * @return whether the query result is active
	 */
	public final boolean isActive()
	{
		return active;
    }

    public final Object getContext() {
        return context;
    }

    public final void setContext(Object context) {
        this.context = context;
    }

	// Query refinements MediaContentQuery reads; no screen of the player sets them, so they keep
	// these values (no shares, no persistent id or storage type, only devices of type 3, ...).
	private int sharesType = 0;
	private int screenshotFilter = 0;
	private int itemFilter = 0;
	private int remoteOrigin = 0;
	private String persistentID;
	private String storageType;
	private boolean deferredSort;
	private boolean forShare;
	private boolean excludeStoryVideos;
	private boolean includeDeletedItems;
	private boolean albumQuery;
	private boolean includeParentGroups;
	private boolean includeItemsInTransfer;
	private boolean includeAllDevices;
	private boolean freeForm;
	private boolean groupedByEntityType;

	public final int getSharesType() { return sharesType; }
	public final int getScreenshotFilter() { return screenshotFilter; }
	public final int getItemFilter() { return itemFilter; }
	public final int getRemoteOrigin() { return remoteOrigin; }
	public final String getPersistentID() { return persistentID; }
	public final String getStorageType() { return storageType; }
	public final boolean isDeferredSort() { return deferredSort; }
	public final boolean isForShare() { return forShare; }
	public final boolean excludesStoryVideos() { return excludeStoryVideos; }
	public final boolean includesDeletedItems() { return includeDeletedItems; }
	public final boolean isAlbumQuery() { return albumQuery; }
	public final boolean includesParentGroups() { return includeParentGroups; }
	public final boolean includesItemsInTransfer() { return includeItemsInTransfer; }
	public final boolean includesAllDevices() { return includeAllDevices; }
	public final boolean isFreeForm() { return freeForm; }
	public final boolean isGroupedByEntityType() { return groupedByEntityType; }

}
