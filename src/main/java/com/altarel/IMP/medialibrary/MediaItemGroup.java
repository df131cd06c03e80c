/*
 * Models a group of media items plus nested child groups, on top of the property map that
 * MediaEntity holds. Items load lazily through getItems, from the media library, when the group is
 * stored (nonzero object id) and its item count is positive. Unsaved groups derive dates and a
 * location name from their items instead of reading stored properties. Derived values (edge dates,
 * artwork URLs, the intrinsic RealTimes group, locations) are cached in fields; adding or removing
 * items and replacing child groups drops the first three through dumpCachedProperties. Child
 * entities are indexed with items first, then groups.
 */
package com.altarel.IMP.medialibrary;

import android.text.format.DateFormat;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.HomeLocationResolver;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.grouping.GroupTitles;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DeviceCapabilities;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class MediaItemGroup extends MediaEntity {
	public static final MediaProperty PROPERTY_ITEM_COUNT = new MediaProperty("ITEMCOUNT", 0x2000000000000L);
	public static final MediaProperty PROPERTY_START_DATE = new MediaProperty("STARTDATE", 0x1L);

	public static final MediaProperty PROPERTY_GROUP_TYPE = new MediaProperty("GROUPTYPE", 0x1L);
	public static final MediaProperty PROPERTY_SUB_GROUP_TYPE = new MediaProperty("GROUPSUBTYPE", 0x1L);

	public static final MediaProperty PROPERTY_SHARED_FROM_IDS = new MediaProperty("SHAREDFROMIDS", 0x1L);
	public static final MediaProperty PROPERTY_SHARED_TO_IDS = new MediaProperty("SHAREDTOIDS", 0x1L);
	public static final MediaProperty PROPERTY_THEME = new MediaProperty("THEME", 0x1L);
	public static final MediaProperty PROPERTY_SELECTED_ITEM_INFO = new MediaProperty("SELECTEDITEMINFO", 0x1L);

	// Scene count
	public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 0x1L);
	public static final MediaProperty PROPERTY_ORDERED = new MediaProperty("ORDERED", 0x1L);

	public static final MediaProperty PROPERTY_EDITABLE = new MediaProperty("EDITABLE", 0x1L);

	public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_ID = new MediaProperty("PARENTGROUPPERSISTENTID", 0x1L);

	// Persistent IDs of the parent groups
	public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_IDS = new MediaProperty("PARENTGROUPIDS", 0x1L);

	public static final String SCHEME_GROUP = "grp://";
	public static final String SCHEME_DYNAMIC_GROUP = "dyngrp://";
	public static final String SCHEME_REALTIMES_VIDEO = "rltms://";
	public static final String GROUP_NAME_LOCAL_MUSIC_ROOT = "__MUSIC";

	public static final int SUB_GROUP_TYPE_ANY = ~0;
	public static final int SUB_GROUP_SUGGESTED_REALTIMES = 46;

	public static final int ALBUM_GROUP = 2;
	public static final int EVENT_GROUP = 4;
	public static final int REAL_TIMES_GROUP = 8;

	/**
	 * Filled once in the static block with 13 properties; the capacity of 22 is only the initial
	 * array size.
	 */
	private static ArrayList<MediaProperty> SUPPORTED_MEDIA_GROUP_PROPERTIES = new ArrayList<MediaProperty>(22);

	static {
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_GLOBAL_PERSISTENT_ID);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_PERSISTENT_ID);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_TITLE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_DEVICE_ID);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_DESCRIPTION);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_SHARE_STATE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_ITEM_COUNT);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_GROUP_TYPE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_SUB_GROUP_TYPE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_RELEASE_DATE);
		SUPPORTED_MEDIA_GROUP_PROPERTIES.add(MediaItemGroup.PROPERTY_START_DATE);
	}

	/**
	 * Returns the shared static list itself, not a copy, so a caller that changes it changes what
	 * every later caller sees.
	 */
	public static ArrayList<MediaProperty> getAllPropertyKeys() {
		return SUPPORTED_MEDIA_GROUP_PROPERTIES;
	}

	protected List<MediaItem> mMediaItems;
	protected List<MediaItemGroup> mChildGroups;
	private List<URL> mCachedArtworkUrls;
	/**
	 * Built on demand by getIntrinsicRealTimesGroup and cleared by dumpCachedProperties whenever
	 * the item or group collections change.
	 */
	RealTimesGroup mRealTimesGroup;

	public MediaItemGroup(List<MediaItem> entities, Map<MediaProperty, Object> properties) {
		this(entities, properties, true);
	} // MediaItemGroup

	/**
	 * With copyEntities false the caller's list is kept by reference, so later adds through either
	 * side show in both. A null or empty list leaves mMediaItems null, which makes the first
	 * getItems call try a library load.
	 */
	public MediaItemGroup(List<MediaItem> entities, Map<MediaProperty, Object> properties, boolean copyEntities) {

		super(properties, copyEntities);

		if (entities != null && entities != null && entities.size() > 0) {

			if (copyEntities) {
				mMediaItems = new ArrayList<MediaItem>(entities);
			} else {
				mMediaItems = entities;
			}
		}
	}


	public String generateGroupPid (Object...args) {
		return SCHEME_GROUP + "real" + "/?date=" + getGroupStartDateNumber(this);
	}

	public MediaItemGroup() {
		this(null, null, true);
	}

	public MediaItemGroup(Map<MediaProperty, Object> properties, boolean copyEntities) {
		this(null, properties, copyEntities);
	}

	// *** Utility methods ***

	public static long getGroupStartDateNumber(MediaItemGroup group) {

		// The date comes from the last item in the list, preferring its release date over its
		// library insertion date; with no item or no date the result is 0.
		MediaItem item = group.getLastItem();
		Date date = null;
		if (item != null) {
			date = item.getReleaseDate();
			if (date == null) {
				date = item.getLibraryInsertionDate();
			}
		}

		return date != null ? date.getTime() : 0;
	}

	public static String dateRangeStringForMediaItemGroup(MediaItemGroup item) {
		return dateRangeStringForMediaItemGroup(item, true);
	}

	public static String dateRangeStringForMediaItemGroup(MediaItemGroup item, boolean includeYear) {
		// Delegates formatting to GroupTitles using the application context, so AppContext must
		// already be initialized.
		return GroupTitles.dateRangeTitle(item, false, includeYear, AppContext.getInstance().getApplicationContext());
	}

	public static String locationRangeStringForMediaItemGroup(MediaItemGroup item) {
		return GroupTitles.locationTitle(item, HomeLocationResolver.getInstance().getHomeLocation(), AppContext.getInstance().getApplicationContext());
	}

	public static String dateStringForMediaItemGroup(MediaItemGroup item) {
		Date date = null;
		// Uses the first item only; an empty group or a first item with neither date returns null,
		// not an empty string.
		MediaItem firstItem = item.getFirstItem();

		if (firstItem != null) {
			date = firstItem.getReleaseDate();
		}

		if (date == null) {
			if (firstItem != null) {
				date = firstItem.getLibraryInsertionDate();
			}
		}

		return date != null ? LocaleDateFormats.getInstance().getMediumDateFormat().format(date) : null;
	}

	/**
	 * True only after items were set or loaded; unlike getItems it never triggers a load.
	 */
	public boolean itemsInitialzed() {
		return mMediaItems != null;
	}

	// *** Getters/Setters ***

	public List<MediaItem> getItems() {
		return getItems(true);
	}

	/**
	 * With load false, or for an unsaved group (object id 0), an empty list is created without
	 * touching the library. Otherwise the library fetch runs only when the stored item count is
	 * positive, and any exception is logged rather than thrown. Because the field is non-null
	 * afterwards in every branch, the load is tried at most once per null state.
	 */
	List<MediaItem> getItems(boolean load) {
		if (mMediaItems == null) {
			if (!load || getObjectID() == 0) {
				mMediaItems = new ArrayList<MediaItem>(5);
			} else {
				int count = getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT);
				if (count > 0) {
					try {
						ArrayList<String> sources = DeviceManager.getInstance().getConnectedDeviceNames(-1);
						MediaLibrary.getInstance().getGroupEntities(this, null, sources, null);
					} catch (Exception ex) {
						TagLogger.error("RP-MediaLibrary", "Delayed group loading failed", ex);
					}
				}

				// Covers a failed fetch, a zero count, or a library call that left the field
				// unset; the empty list stops further load attempts.
				if (mMediaItems == null) {
					// if fetching the entities failed, or returned NULL
					mMediaItems = new ArrayList<MediaItem>(0);
				}
			}
		}
		return mMediaItems;
	}

	void setItems(List<MediaItem> items) {
		mMediaItems = items;
	}

	/**
	 * Created on first access, so callers always get a mutable list they may add to.
	 */
	public List<MediaItemGroup> getGroups() {
		if (mChildGroups == null) {
			mChildGroups = new ArrayList<MediaItemGroup>(1);
		}
		return mChildGroups;
	}

	public List<MediaEntity> getChildEntities() {
		List<MediaItem> items = getItems();
		List<MediaItemGroup> groups = getGroups();
		// Calls getItems, so it can trigger the lazy load; the result is a new list with items
		// ahead of groups.
		ArrayList<MediaEntity> children = new ArrayList<MediaEntity>(items.size() + groups.size());

		children.addAll(items);
		children.addAll(groups);

		return children;
	}

	public MediaEntity getChild(int index) {
		List<MediaItem> items = getItems();
		MediaEntity child;

		// Indexes run over items first and then groups: with 3 items and 2 groups, index 4 maps to
		// groups.get(1). An index past both lists fails in the list's get.
		if (index < items.size()) {
			child = items.get(index);
		} else {
			child = getGroups().get(index - items.size());
		}

		return child;
	}

	public List<MediaItem> getNestedItemsForRealTimes() {
		List<MediaItem> items = getItems();
		ArrayList<MediaItem> nestedItems = new ArrayList<MediaItem>(items.size());

		// RealTimes videos are skipped, and each child group is walked recursively, so the result
		// holds the non-RealTimes items of the whole subtree in depth-first order.
		for (MediaItem item : items) {
			if (!item.isRealTimesVideo()) {
				nestedItems.add(item);
			}
		}

		for (MediaItemGroup group : getGroups()) {
			nestedItems.addAll(group.getNestedItemsForRealTimes());
		}

		return nestedItems;
	}


	@Override
	public void setLibraryInsertionDate(Date date) {
		super.setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
	}

	public List<URL> getArtworkURLs(int limit) {
		List<URL> result;

		// A cached list shorter than the request is refetched. A longer one is cut down into a new
		// list, and an equal-length one is returned as is. With 4 cached URLs, a limit of 2 copies
		// the first two, while a limit of 6 refetches.
		if (mCachedArtworkUrls == null || mCachedArtworkUrls.size() < limit) {
			mCachedArtworkUrls = getPrimitiveArtworkURLs(limit);
			result = mCachedArtworkUrls;
		} else {
			if (limit < mCachedArtworkUrls.size()) {
				result = new ArrayList<URL>(limit);
				for (URL u : mCachedArtworkUrls) {
					result.add(u);
					if (result.size() == limit) {
						break;
					}
				}
			} else {
				result = mCachedArtworkUrls;
			}
		}
		return result;
	}

	protected List<URL> getPrimitiveArtworkURLs(int limit) {
		List<URL> result;
		try {
			result = MediaLibrary.getInstance().getUrlsByObjectId(getObjectID(), limit, null);
		} catch (AbortedException e) {
			result = new ArrayList<URL>(1);
		}
		return result;
	}

	public int getCount() {
		int count;
		// Child groups are counted only once items are loaded; before that the stored ITEMCOUNT
		// property stands in for the total.
		if (mMediaItems != null) {
			count = mMediaItems.size();
			count += mChildGroups == null ? 0 : mChildGroups.size();
		} else {
			count = getValueForIntProperty(PROPERTY_ITEM_COUNT);
		}
		return count;
	}

	public int getSceneCount() {
		Integer count = (Integer) getValueForProperty(PROPERTY_SCENE_COUNT);
		// A missing scene count falls back to getCount, which may be the stored item count for an
		// unloaded group.
		return count == null ? getCount() : count.intValue();
	}

	public void setSceneCount(int sceneCount) {
		setValueForIntProperty(PROPERTY_SCENE_COUNT, sceneCount);
	}

	public int getMediaTypes() {
		int result = 0;

		// ORs the media types of all items together, so the result shows which types occur at
		// least once; an empty group gives 0.
		for (MediaItem item : getItems()) {
			result |= item.getMediaType();
		}

		return result;
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		// The title feeds the normalized search tag, so the search state is reset whenever the
		// title changes.
		resetSearchFlag();
	}

	public MediaItem getLastItem() {
		MediaItem item = null;
		int size = getItems().size();
		if (size > 0) {
			item = getItems().get(size - 1);
		}

		return item;
	}

	public MediaItem getFirstItem() {
		return getItems().size() > 0 ? getItems().get(0) : null;
	}

	/**
	 * Uses the same items-then-groups index order as getChild.
	 */
	public MediaEntity getEntityAt(int position) {
		MediaEntity seed;
		int size = getItems().size();
		if (position < size) {
			seed = getItems().get(position);
		} else {
			seed = getGroups().get(position - size);
		}
		return seed;
	}

	// *** Locations ***

	public void initializeLocations() {
		initializeLocations(false);
	}

	public void refreshLocations() {
		initializeLocations(true);
	}

	public boolean isMediaItemInLocations(MediaItem item, double maxDisance) {
		initializeLocations();
		return mLocations.isNear(item, maxDisance);
	}

	public boolean isMediaItemInLocationNames(MediaItem item) {
		initializeLocations();
		return mLocations.matchesName(item.getLocationName());
	}

	public int getLocationsCount() {
		initializeLocations();
		return mLocations.getCount();
	}

	public boolean hasLocationPlaceNames() {
		initializeLocations();
		return mLocations.hasName();
	}

	public Locations getLocations() {
		initializeLocations();
		return mLocations;
	}

	/**
	 * Adds the item to the location summary only; the item list itself is unchanged.
	 */
	public void addItemToLocation(MediaItem item) {
		initializeLocations();
		mLocations.addItem(item);
	}

	public boolean hasGeoLocation() {
		initializeLocations();
		return mLocations.isPopulated();
	}

	/**
	 * Builds the location summary from the current items on first use, and again when forced by
	 * refreshLocations. Item changes made through addMediaItem do not rebuild it.
	 */
	private void initializeLocations(boolean force) {
		if (force || mLocations == null) {
			mLocations = new Locations();

			for (MediaItem item : getItems()) {
				mLocations.addItem(item);
			}
		}
	}

	@Override
	public String getLocationName() {
		String locationName;
		// A stored group reads its persisted location name; an unsaved one takes the first name
		// its items' locations track, or "" if none.
		if (getObjectID() != 0) {
			locationName = getValueForStringProperty(PROPERTY_LOCATION_NAME);
		} else {
			// groups not stored in the database derive the name from their items' locations
			locationName = getLocations().getNameTracker().getFirst();
			if (locationName == null) {
				locationName = "";
			}
		}
		return locationName;
	}

	@Override
	public void setLocationName(String locationName) {
		setValueForStringProperty(PROPERTY_LOCATION_NAME, locationName);
	}

	// derived properties

	@Override
	public Date getLastModificationDate() {
		// Takes the latest visible insertion date over all items, ignoring null dates, and returns
		// it one millisecond earlier. For items at 10:00:00.500 and 10:00:01.000 the result is
		// 10:00:00.999. An empty group returns null.
		Date lastDate = null;
		for (MediaItem item : getItems()) {
			Date modificationDate = item.getVisibleInsertionDate();
			if (lastDate == null) {
				lastDate = modificationDate;
			} else {
				lastDate = (modificationDate != null && lastDate.before(modificationDate)) ? modificationDate : lastDate;
			}
		}
		if (lastDate != null) {
			lastDate.setTime(lastDate.getTime() - 1);
		}
		return lastDate;
	}

	@Override
	public Date getLibraryInsertionDate() {
		// The stored property wins; only when it is null is the latest item insertion date used,
		// with null item dates ignored.
		Date date = super.getLibraryInsertionDate();

		if (date == null) {
			for (MediaItem item : getItems()) {
				Date insertionDate = item.getLibraryInsertionDate();
				if (date == null) {
					date = insertionDate;
				} else {
					date = (insertionDate != null && date.before(insertionDate)) ? insertionDate : date;
				}
			}
		}

		return date;
	}

	/**
	 * Fallback order: the stored release date, then the latest release date among items and child
	 * groups (which recurses into their own getReleaseDate), then the stored insertion date
	 * without deriving it from items.
	 */
	@Override
	public Date getReleaseDate() {
		// first try stored property
		Date date = super.getReleaseDate();

		// if nulled, capture edge date, then use insertion date if still null
		return date != null ? date : (getEdgeDateKeeper(true).getLatestDate() != null ? getEdgeDateKeeper(true).getLatestDate() : super.getLibraryInsertionDate());
	}

	public Date getLastPlayedDate() {
		// Latest last-played date across items; null dates never replace a found date, and an
		// empty group returns null.
		Date lastDate = null;
		for (MediaItem item : getItems()) {
			Date playedDate = item.getLastPlayedDate();
			if (lastDate == null) {
				lastDate = playedDate;
			} else {
				lastDate = (playedDate != null && lastDate.before(playedDate)) ? playedDate : lastDate;
			}
		}
		return lastDate;
	}

	public Date getLibraryManualInsertionDate() {
		Date lastDate = null;
		for (MediaItem item : getItems()) {
			Date modificationDate = item.getVisibleInsertionDate();
			if (lastDate == null) {
				lastDate = modificationDate;
			} else {
				lastDate = (modificationDate != null && lastDate.before(modificationDate)) ? modificationDate : lastDate;
			}
		}
		return lastDate;
	}

	/**
	 * Same latest-date scan as the manual variant, but over hidden insertion dates.
	 */
	public Date getLibraryAutoInsertionDate() {
		Date lastDate = null;
		for (MediaItem item : getItems()) {
			Date modificationDate = item.getHiddenInsertionDate();
			if (lastDate == null) {
				lastDate = modificationDate;
			} else {
				lastDate = (modificationDate != null && lastDate.before(modificationDate)) ? modificationDate : lastDate;
			}
		}
		return lastDate;
	}

	// *** Manipulate entities collection ***

	public void addMediaItem(MediaItem item) {
		getItems().add(item);
		dumpCachedProperties();
	}

	public void addMediaItemGroup(MediaItemGroup group) {
		getGroups().add(group);
		dumpCachedProperties();
	}

	public void setGroups(List<MediaItemGroup> groups) {
		mChildGroups = groups;
		dumpCachedProperties();
	}

	public void removeMediaItem(MediaItem item) {
		if (item != null) {
			getItems().remove(item);
			dumpCachedProperties();
		}
	}

	public boolean containsMediaItem(MediaItem item) {
		// A null item is reported as absent without loading the items.
		return item != null ? getItems().contains(item) : false;
	}

	public boolean isAutoUploaded() {
		// Returns false for an empty group. A plain item without flag bit 8 ends the scan with
		// false. A virtual item counts as uploaded when any sub item it loads has that bit;
		// otherwise it keeps the result of the item before it, so a leading such item ends the
		// scan with false.
		boolean result = false;
		for (MediaItem item : getItems()) {
			if (item instanceof VirtualMediaItem) {
				List<MediaItem> subItems = ((VirtualMediaItem) item).loadOrientationFromFile();
				if (subItems != null) {
					// any uploaded sub item marks the virtual item as uploaded; otherwise the previous result stands
					for (MediaItem subItem : subItems) {
						if ((subItem.getFlags() & 8) != 0) {
							result = true;
							break;
						}
					}
				}
			} else {
				if ((item.getFlags() & 8) != 0) {
					result = true;
				} else {
					result = false;
				}
			}
			if (!result) {
				break;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Calls getItems, so hashing an unloaded stored group can trigger the library load.
		return super.hashCode() * 31 + getItems().hashCode();
	}

	@Override
	public double getShareDurationLimit() {
		// Picks the smallest nonzero limit among items, treating 0 as no limit. For limits 0, 30
		// and 15 the result is 15; when every limit is 0, or there are no items, the result is 0.
		double duration = 0.0;
		for (MediaItem item : getItems()) {
			double limit = item.getShareDurationLimit();
			duration = (limit != 0.0 && (duration == 0.0 || limit < duration)) ? limit : duration;
		}
		return duration;
	}

	// *** Getters/Setters ***

	public Date getStartDate() {
		return getStartDate(true);
	}

	public Date getStartDate(boolean useReleaseDate) {
		// A stored group reads its START_DATE property; an unsaved one derives the earliest item
		// date from the edge-date cache.
		return getObjectID() != 0 ? getValueForDateProperty(PROPERTY_START_DATE) : getEdgeDateKeeper(useReleaseDate).getEarliestDate();
	}

	public void setStartDate(Date date) {
		setValueForDateProperty(PROPERTY_START_DATE, date);
	}

	public Date getEndDate() {
		return getEndDate(true);
	}

	/**
	 * For a stored group the release-date property acts as the end date; when it is null, or the
	 * group is unsaved, the latest item or child-group date is used.
	 */
	public Date getEndDate(boolean useReleaseDate) {
		Date result = null;

		if (getObjectID() != 0) {
			result = getValueForDateProperty(PROPERTY_RELEASE_DATE);
		}

		return result == null ? getEdgeDateKeeper(useReleaseDate).getLatestDate() : result;
	}

	public boolean canCreateIntrinsicRealTimesGroup() {
		boolean canCreate = true;

		// An existing group always counts as creatable. Otherwise RealTimes support must be
		// present, the device type mask must share a bit with 0x208, and the subtree must hold at
		// least one non-RealTimes item.
		if (mRealTimesGroup == null) {
			canCreate = DeviceCapabilities.isRealTimesSupported();

			if (canCreate) {
				canCreate = (getDeviceTypeMask() & 0x208) != 0;
			}

			if (canCreate) {
				List<MediaItem> items = getNestedItemsForRealTimes();
				canCreate = items.size() > 0;
			}
		}

		return canCreate;
	}

	public RealTimesGroup getIntrinsicRealTimesGroup() {
		// The group is created once and reused until a collection change clears it; its sub-group
		// type is set to 32 right after construction.
		if (mRealTimesGroup == null && canCreateIntrinsicRealTimesGroup()) {
			List<MediaItem> items = getNestedItemsForRealTimes();
			mRealTimesGroup = new RealTimesGroup(this, items);
			mRealTimesGroup.setSubGroupType(32);

			TagLogger.debug("RP-Application", "reading theme: " + mRealTimesGroup.getTheme());
		}

		return mRealTimesGroup;
	}

	public void setSubGroupType(int type) {
		setValueForIntProperty(PROPERTY_SUB_GROUP_TYPE, type);
	}

	public int getSubGroupType() {
		return getValueForIntProperty(PROPERTY_SUB_GROUP_TYPE);
	}

    // Set and Get Persistent IDs of the parent groups
    private List<String> mParentGroupIds;

    public void setParentGroupPersistentIDs(List<String> parentIds) {
        // A null argument becomes a new empty list; a non-null list is kept by reference, not
        // copied.
        if(parentIds == null) {
            mParentGroupIds = new ArrayList<String>();
        } else {
            mParentGroupIds = parentIds;
        }
    }

    public List<String> getParentGroupPersistentIDs() {
        if (mParentGroupIds == null) {
            mParentGroupIds = new ArrayList<String>();
        }
        return mParentGroupIds;
    }


	public void setGroupType(int type) {
		setValueForIntProperty(PROPERTY_GROUP_TYPE, type);
	}

	public int getGroupType() {
		return getValueForIntProperty(PROPERTY_GROUP_TYPE);
	}

	// *** MediaEntity overrides ***

	@Override
	public Object getValueForProperty(MediaProperty property) {

		// Routes these three properties through the derived getters, so a generic property read
		// gets the same computed value as the typed getter.
		if (PROPERTY_LIBRARY_INSERTION_DATE.equals(property)) {
			return getLibraryInsertionDate();
		} else if (PROPERTY_LAST_MODIFICATION_DATE.equals(property)) {
			return getLastModificationDate();
		} else if (PROPERTY_LOCATION_NAME.equals(property)) {
			return getLocationName();
		}

		return super.getValueForProperty(property);
	}

    @Override
    public boolean mediaEntityContainedItemEqual(Object object) {
        boolean result = false;

        if (object != null) {
            if (object == this) {
                result = true;
            } else {
                if (object instanceof MediaItemGroup) {
                    MediaItemGroup group = (MediaItemGroup) object;
                    // Items that are not loaded yet compare as an empty list, without loading them.
                    result = comareTwoArrays(this.mMediaItems != null ? this.mMediaItems : new ArrayList<MediaItem>(0),
                            group.mMediaItems != null ? group.mMediaItems : new ArrayList<MediaItem>(0));
                    if(result) {
                        // parent Group Persistent ID should also match if present
                        result = comareTwoArrays(this.getParentGroupPersistentIDs(),  group.getParentGroupPersistentIDs());
                    }
                    if (result) {
                        // Shared From participant ids
                        result = comareTwoArrays(this.getSharedFromParticipants(), group.getSharedFromParticipants());
                    }
                    if (result) {
                        // Shared To participant ids
                        result = comareTwoArrays(this.getSharedToParticipants(),group.getSharedToParticipants());
                    }

                }
            }
        }
        return result;
    }

	@Override
	public void prepareForSave() {
		generateSearchTag();
	}

	/**
	 * Builds the normalized search tag from the title and, for non-curated groups, the insertion date.
	 */
	protected final void generateSearchTag() {
		// only generated when not already set

		String currSearchTag = getValueForStringProperty(PROPERTY_TITLE_NORMALIZED);
		boolean needToUpdateTitle = currSearchTag == null || currSearchTag.isEmpty();

		// An existing non-empty tag is kept as is, so the tag is built only while it is missing or
		// empty.
		if (needToUpdateTitle) {
			String newSearchTag = IMPUtil.toLowerAndStripAccents(getTitle());

			StringBuilder builder = new StringBuilder();
			// Each part is prefixed with a space. A title "Café Trip" becomes " cafe trip", and
			// for a non-curated group the lowered, accent-stripped long-format insertion date is
			// appended after another space.
			if (newSearchTag != null && !newSearchTag.isEmpty()) {
				builder.append(' ').append(newSearchTag);
			}

			if (!isCuratedRealTimesGroup()) {
				Date insertionDate = getLibraryInsertionDate();
				if (insertionDate != null) {
					java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(AppContext.getInstance().getApplicationContext());
					builder.append(' ').append(IMPUtil.toLowerAndStripAccents(dateFormat.format(insertionDate)));
				}
			}

			setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, builder.toString());
		}
	}

	@Override
	protected long contentValuesEquals(Map<MediaProperty, Object> properties, boolean updateAll) {
		// These properties are derived or regenerated, so they are left out when deciding whether
		// stored content differs.
		HashSet<MediaProperty> excludes = new HashSet<MediaProperty>(4);
		excludes.add(PROPERTY_LAST_MODIFICATION_DATE);
		excludes.add(PROPERTY_LIBRARY_INSERTION_DATE);
		excludes.add(PROPERTY_ITEM_COUNT);
		excludes.add(PROPERTY_TITLE_NORMALIZED);

		return contentValuesEquals(properties, excludes, updateAll);
	}

	EdgeDateKeeper mEdgeDateKeeper;
	private Locations mLocations;

	/**
	 * Locations are not reset here; they are rebuilt only through refreshLocations.
	 */
	private void dumpCachedProperties() {
		dumpCachedRealTimesGroup();

		invalidateDateEdgeKeeper();

		mCachedArtworkUrls = null;
	}

	private void dumpCachedRealTimesGroup() {
		mRealTimesGroup = null;
	}

	/**
	 * Caches the earliest and latest dates for one choice of date source. A null result is not
	 * remembered, so a group with no dates rescans its items on every call.
	 */
	private class EdgeDateKeeper {
		private Date earliestDate = null;
		private Date latestDate = null;

		private boolean useReleaseDate = true;

		public EdgeDateKeeper(boolean useReleaseDate) {
			this.useReleaseDate = useReleaseDate;
		}

		public boolean getUseReleaseDate() {
			return useReleaseDate;
		}

		public Date getEarliestDate() {
			if (earliestDate == null) {
				Date result = null;

				if (!getItems().isEmpty()) {
					for (MediaItem item : getItems()) {
						Date insertionDate = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();
						// The first item's date is taken even if null, and after that a null never
						// replaces a found date. Dates null, Mar 5, Mar 1 step through null, Mar
						// 5, Mar 1.
						result = (result != null && (insertionDate == null || !insertionDate.before(result)) ? result : insertionDate);
					}
				}
				earliestDate = result;
			}

			return earliestDate;
		}

		public Date getLatestDate() {
			// Unlike the earliest date, the latest date also scans child groups, through their own
			// release or insertion getters.
			if (latestDate == null) {
				Date result = null;

				if (!getItems().isEmpty()) {
					for (MediaItem item : getItems()) {
						Date insertionDate = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();
						result = (result != null && (insertionDate == null || !insertionDate.after(result)) ? result : insertionDate);
					}
				}
				if (!getGroups().isEmpty()) {
					for (MediaItemGroup group : getGroups()) {
						Date insertionDate = useReleaseDate ? group.getReleaseDate() : group.getLibraryInsertionDate();
						result = (result != null && (insertionDate == null || !insertionDate.after(result)) ? result : insertionDate);
					}
				}

				latestDate = result;
			}

			return latestDate;
		}
	}

	private EdgeDateKeeper getEdgeDateKeeper(boolean useReleaseDate) {
		// If edge data keeper state dumped... rebuild from scratch
		if (mEdgeDateKeeper != null) {
			// The cache holds one date source at a time, so switching between release and
			// insertion dates discards it and the next call rescans.
			if (mEdgeDateKeeper.getUseReleaseDate() != useReleaseDate) {
				invalidateDateEdgeKeeper();
			}
		}

		if (mEdgeDateKeeper == null) {
			mEdgeDateKeeper = new EdgeDateKeeper(useReleaseDate);
		}

		return mEdgeDateKeeper;
	}

	private void invalidateDateEdgeKeeper() {
		mEdgeDateKeeper = null;
	}

	@Override
	public ShareEvent createNewShareToMeEvent() {
		return new ShareGroupFromEvent();
	}

	@Override
	public ShareEvent createNewShareByMeEvent() {
		return new ShareGroupToEvent();
	}

	@Override
	public String getAugmentedTitle() {
		final String title = getTitle();

		// Without a release date, the title or "" is returned. An empty title gives only the
		// formatted date; otherwise both are combined through the mi_default_format_title resource
		// string.
		Date creationDate = getReleaseDate();
		if (creationDate == null) {
			return title != null ? title : "";
		}

		String dateStr = LocaleDateFormats.getInstance().getDateWithYearFormat().format(creationDate);

		if (title == null || title.length() == 0) {
			return dateStr;
		}

		return String.format(AppContext.getInstance().getResources().getString(
				R.string.mi_default_format_title), title, dateStr);
	}
	
	public StoryProxy toStoryProxy(String persistentId) {
		List<MediaItemProxy> itemProxys = new ArrayList<MediaItemProxy>();
		// Calls getItems, so building a proxy can trigger the lazy load.
		for (MediaItem mi : getItems()) {
			itemProxys.add(mi.toMediaItemProxy());
		}
		
		// A null argument falls back to this group's own persistent id.
		if (persistentId == null) {
			persistentId = getPersistentID();
		}
		
		return new StoryProxy(
			persistentId,
			null,
			getTitle(),
			false,
			0,
			null,
			itemProxys);
	}
}
