package com.altarel.IMP.medialibrary;

import android.util.SparseIntArray;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The MediaQuery class represents a query to the media library. Clients create
 * a MediaQuery object and call an appropriate method on the media library,
 * which will return a list of media objects that meet the criteria specified by
 * the query object.
 */
public final class MediaQuery
{
    /** The query type. */
    private int type;

    /** The list of predicates to apply to root query and sub-querys. */
    private ArrayList<HashSet<MediaPropertyPredicate>> predicates;

    /** The sort orders. */
    private ArrayList<List<SortDescriptor>> sortOrders;

    /** The filtered flag. */
    private boolean filtered;

    /** The distinct flag. */
    private boolean distinct;

    /** The map of flags to limits. */
    private SparseIntArray queryLimits;

    /**
     * Holds the caller's list as given to setItems, by reference. getItems rewrites the dates on
     * its MediaItem entries every time it is read.
     */
    private List<MediaEntity2> items;

    /** The includeHidden flag. */
    private boolean includeHidden;

    /**
     * Creates a query for the items for a RealTimesGroup.
     *
     * @param rtGroup the group to find items in
     * @param deviceIDs the deviceIDs to include (null means all devices)
     * @param sortOrder the order in which the items should be returned
     * @return the constructed query
     */
    public static MediaQuery forRealTimesGroup(RealTimesGroup rtGroup, List<String> deviceIDs, SortDescriptor sortOrder)
    {
        // Type 0 is the item query (see typeName). rtGroup must not be null. Its saved-RealTimes
        // global persistent ID selects the items.
        MediaQuery query = new MediaQuery(0);

        String gpid = rtGroup.getGPIDForSavedRealTimes();

        // A null or empty device list adds no device predicate, so items from every device match.
        // Operator 5 takes the whole list.
        if (deviceIDs != null && deviceIDs.size() > 0)
            query.addPredicate(new MediaPropertyPredicate(deviceIDs, MediaItem.PROPERTY_DEVICE_ID, 5));
        query.addPredicate(new MediaPropertyPredicate(gpid, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 0));

        query.setSortOrder(sortOrder);
        // Filtered, so the result holds only one item per group, as setFiltered describes.
        query.setFiltered(true);

        return query;
    }

    /**
     * Creates a query for the group with the given title and release date.
     *
     * @param title the group title.
     * @param releaseDate the group release date
     * @return the constructed query
     */
    public static MediaQuery forTitleAndReleaseDate(String title, Date releaseDate)
    {
        // Group query (type 1). All predicates below go into the root set for that type.
        MediaQuery query = new MediaQuery(1);

        query.addPredicate(new MediaPropertyPredicate(8, MediaItemGroup.PROPERTY_GROUP_TYPE, 0));
        query.addPredicate(new MediaPropertyPredicate(64, MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, 0));
        // releaseDate must not be null. It is compared by the millisecond value from getTime().
        query.addPredicate(new MediaPropertyPredicate(releaseDate.getTime(), MediaItemGroup.PROPERTY_RELEASE_DATE, 0));
        query.addPredicate(new MediaPropertyPredicate(title, MediaItemGroup.PROPERTY_TITLE, 0));

        // user could be null if there is a problem
        // we still want to perform the query
        String userId = AccountManager2.getCurrentUserLabel();
        if (userId != null)
        {
            query.addPredicate(new MediaPropertyPredicate(userId, MediaItemGroup.PROPERTY_OWNERID, 1));
        }

        query.setSortOrder(new SortDescriptor(MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE, true));

        return query;
    }

    /**
     * Creates a query for lists device/item Id pairs.
     *
     * @param itemIds the list of item persistent IDs
     * @param deviceIds the list of device IDs for the item IDs
     * @param sortOrder the sort order for the resulting list of media objects
     * @return the constructed query
     */
    public static MediaQuery forItemIdLists(ArrayList<String> itemIds, ArrayList<String> deviceIds, SortDescriptor sortOrder)
    {
        // Item IDs are matched against MediaItem.groupNames, not PROPERTY_PERSISTENT_ID. See
        // forPropertyLists for how null, single and multiple values are handled.
        return forPropertyLists(itemIds, deviceIds, MediaItem.groupNames, sortOrder);
    }

    /**
     * Creates a query for list of item global iDs and owner ids.
     * 
     * @param itemGlobalPersisitentIds
     *            the list of item persistent IDs
     * @param ownerIds
     *            the list of device IDs for the item IDs
     * @param sortOrder
     *            the sort order for the resulting list of media objects
     * @return the constructed query
     */
    public static MediaQuery forGlobalItemIdLists(ArrayList<String> itemGlobalPersisitentIds, ArrayList<String> ownerIds, SortDescriptor sortOrder)
    {
        // Global IDs are matched against MediaItem.groupPersonIds. Owner IDs go into the
        // PROPERTY_DEVICE_ID predicate that forPropertyLists builds.
        return forPropertyLists(itemGlobalPersisitentIds, ownerIds, MediaItem.groupPersonIds, sortOrder);
    }

    /**
     * Instantiates a complete query for item type and device.
     *
     * @param mediaTypes the types of media to include in the query result
     * @param deviceId the device ID of items included in the query result
     * @param localFileLocation the location of the item's file - local only, no local or both
     * @param sortOrder the sort order for the results
     * @return the constructed query
     */
    public static MediaQuery forItemTypeAndDevice(int mediaTypes, String deviceId, int localFileLocation, SortDescriptor sortOrder)
    {
        MediaQuery query = new MediaQuery(0);

        // A value of 0 adds no media type restriction. Any other value is matched with operator 8.
        if (mediaTypes != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(mediaTypes, MediaItem.mediaType, 8));
        }

        // An empty device ID is treated the same as null, so items from every device match.
        if (deviceId != null && deviceId.length() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
        }

       // A value of 0 leaves the file location unrestricted.
       if (localFileLocation != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(localFileLocation, MediaItem.localFileLocation, 8));
        }
        query.setSortOrder(sortOrder);
        return query;
    }
    
    /**
     * Instantiates a complete query for item type, device id,
     * date and with limit support.
     *
     * @param mediaTypes the types of media to include in the query result
     * @param deviceId the device ID of items included in the query result
     * @param localFileLocation the location of the item's file - local only, no local or both
     * @param sortOrder the sort order for the results
     * @param date the library insertion date bound, may be null
     * @param limit the number of items to return
     * @return the constructed query
     */
    public static MediaQuery forItemTypeDeviceDateLimit(int mediaTypes, String deviceId, int localFileLocation, SortDescriptor sortOrder, Date date, int limit)
    {
        MediaQuery query = new MediaQuery(0);

        if (mediaTypes != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(mediaTypes, MediaItem.mediaType, 8));
        }

        if (deviceId != null && deviceId.length() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
        }

       if (localFileLocation != 0)
        {
            query.addPredicate(new MediaPropertyPredicate(localFileLocation, MediaItem.localFileLocation, 8));
        }
       
       // Without a date, no insertion-date bound is applied. With one, the Date object itself is
       // the predicate value, under operator 13.
       if (date != null)
       {
    	   query.addPredicate(new MediaPropertyPredicate(date, MediaItem.PROPERTY_LIBRARY_INSERTION_DATE, 13));
       }
       
       // A limit of 0 or less leaves flag 1 unset, so getQueryLimit(1) then returns
       // Integer.MAX_VALUE. For example, limit 50 gives getQueryLimit(1) == 50.
       if (limit > 0)
       {
    	   query.setQueryLimit(1, limit);
       }

        query.setSortOrder(sortOrder);
        return query;
    }

    /**
     * Create a query for a set of item persistent Ids.
     *
     * @param persistentIds
     *            the persistent ids
     * @param order
     *            the order
     * @return the media query
     */
    public static MediaQuery forPersistentIds(List<String> persistentIds, SortDescriptor order)
    {
        // Builds an item query (type 0).
        return forPersistentIdsOfType(persistentIds, 0, order);
    }

    /**
     * Helper method to construct a query from persistent IDs and the specified type.
     *
     * @param persistentIds
     *            the persistent ids
     * @param type
     *            the type
     * @param sortOrder
     *            the sort order
     * @return the media query
     */
    private static MediaQuery forPersistentIdsOfType(List<String> persistentIds, int type, SortDescriptor sortOrder)
    {
        MediaQuery query = new MediaQuery(type);

        // A null or empty list adds no predicate, so the query matches every entity of the given
        // type.
        if (persistentIds != null && persistentIds.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(persistentIds, MediaItem.PROPERTY_PERSISTENT_ID, 5));
        }

        query.setSortOrder(sortOrder);

        return query;
    }

    /**
     * Create a query for a set of item global persistent Ids and a device ID.
     *
     * @param globalPersistentIds
     *            the global persistent ids
     * @param deviceIds
     *            the device ids
     * @param order
     *            the order
     * @return the media query
     */
    public static MediaQuery forGlobalAndDeviceIds(List<String> globalPersistentIds, List<String> deviceIds, SortDescriptor order)
    {
        MediaQuery query = new MediaQuery(0);

        // Either list may be null or empty and is then skipped; if both are skipped the query has
        // no predicates. Even a one-element list uses the list operator 5.
        if (globalPersistentIds != null && globalPersistentIds.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(globalPersistentIds, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 5));
        }

        if (deviceIds != null && deviceIds.size() > 0)
        {
            query.addPredicate(new MediaPropertyPredicate(deviceIds, MediaItem.PROPERTY_DEVICE_ID, 5));
        }

        query.setSortOrder(order);

        return query;
    }

    /**
     * Wrapper for item ID queries. Calls forItemTypeAndDevice with a
     * device ID if the deviceIDs list contains exactly 1 device ID. Otherwise,
     * adds the device IDs as a query predicate.
     *
     * @param mediaTypes
     *            the media types
     * @param deviceIDs
     *            the device ids
     * @param localFileLocation
     *            the local file location
     * @param sortOrder
     *            the sort order
     * @return the media query
     */
    public static MediaQuery forItemTypeAndIds(int mediaTypes, ArrayList<String> deviceIDs, int localFileLocation, SortDescriptor sortOrder)
    {
        // A null list counts as empty. deviceIDs.get(0) is reached only when count is exactly 1.
        int count = (deviceIDs != null) ? deviceIDs.size() : 0;

        String deviceID = (count == 1) ? deviceIDs.get(0) : null;
        MediaQuery query = forItemTypeAndDevice(mediaTypes, deviceID, localFileLocation, sortOrder);

        // Two or more IDs are added as one list predicate on top of the query built above. Zero
        // IDs leave devices unrestricted.
        if (count > 1)
        {
            query.addPredicate(new MediaPropertyPredicate(deviceIDs, MediaItem.PROPERTY_DEVICE_ID, 5));
        }

        return query;
    }

    // =================
    // Groups Query Creation
    // =================

    /**
     * Creates a query for group items with group IDs and device IDs.
     *
     * @param groupIDs the group IDs
     * @param deviceIDs the device IDs
     * @param sortOrder the sort order
     * @return the media query
     */
    public static MediaQuery forGroupPersistentAndDeviceIds(List<String> groupIDs, List<String> deviceIDs, SortDescriptor sortOrder)
    {
        // Group query (type 1). For each list, null or empty adds nothing, one value gives an
        // equality predicate (operator 0), and several values give a list predicate (operator 5).
        MediaQuery query = new MediaQuery(1);

        int idCount = (groupIDs != null) ? groupIDs.size() : 0;
        int deviceIDCount = (deviceIDs != null) ? deviceIDs.size() : 0;

        if (idCount > 0)
        {
            MediaPropertyPredicate predicate = null;

            if (idCount > 1)
            {
                predicate = new MediaPropertyPredicate(groupIDs, MediaItemGroup.PROPERTY_PERSISTENT_ID, 5);
            }
            else
            {
                predicate = new MediaPropertyPredicate(groupIDs.get(0), MediaItemGroup.PROPERTY_PERSISTENT_ID, 0);
            }

            query.addPredicate(predicate);
        }

        if (deviceIDCount > 0)
        {
            MediaPropertyPredicate predicate = null;

            if (deviceIDCount > 1)
            {
                predicate = new MediaPropertyPredicate(deviceIDs, MediaItemGroup.PROPERTY_DEVICE_ID, 5);
            }
            else
            {
                predicate = new MediaPropertyPredicate(deviceIDs.get(0), MediaItemGroup.PROPERTY_DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        query.setSortOrder(sortOrder);

        return query;
    }

    /**
     * Creates a query for groupsContainer items that are linked to a
     * parent group ({@link MediaItemGroup}) with the specified IDs and device
     * IDs.
     *
     * @param parentGroupIDs
     *            the parent group IDs
     * @param deviceIDs
     *            the device IDs
     * @param sortOrder
     *            the sort order
     * @return the media query
     */
    public static MediaQuery forGroupsWithParents(List<String> parentGroupIDs, List<String> deviceIDs, SortDescriptor sortOrder)
    {
        MediaQuery query = new MediaQuery(1);

        int idCount = (parentGroupIDs != null) ? parentGroupIDs.size() : 0;
        int deviceIDCount = (deviceIDs != null) ? deviceIDs.size() : 0;

        if (idCount > 0)
        {
            MediaPropertyPredicate predicate = null;

            if (idCount > 1)
            {
                predicate = new MediaPropertyPredicate(parentGroupIDs, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 5);
            }
            else
            {
                predicate = new MediaPropertyPredicate(parentGroupIDs.get(0), MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
            }

            query.addPredicate(predicate);
        }
        else
        {
            // With no parent IDs, an equality predicate on a null value is added instead of
            // nothing. forGroupDeviceIds relies on this to select groups that are not child
            // groups.
            query.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
        }

        if (deviceIDCount > 0)
        {
            MediaPropertyPredicate predicate = null;

            if (deviceIDCount > 1)
            {
                predicate = new MediaPropertyPredicate(deviceIDs, MediaItemGroup.PROPERTY_DEVICE_ID, 5);
            }
            else
            {
                predicate = new MediaPropertyPredicate(deviceIDs.get(0), MediaItemGroup.PROPERTY_DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        query.setSortOrder(sortOrder);

        return query;
    }

    /**
     * Creates a query to fetch all groupsContainer that are not child groups (per {@link com.altarel.IMP.medialibrary.MediaItemGroup#PROPERTY_PARENT_GROUP_PERSISTENT_IDS})
     * for the specified device ID.
     *
     * @param deviceIDs the device IDs
     * @param sortOrder the sort order
     * @return the media query
     */
    public static MediaQuery forGroupDeviceIds(ArrayList<String> deviceIDs, SortDescriptor sortOrder)
    {
        // Passing null parent IDs selects the top-level groups through the null-value predicate in
        // forGroupsWithParents.
        return forGroupsWithParents(null, deviceIDs, sortOrder);
    }

    /**
     * Instantiates a new media query, for participants.
     *
     * @param order the order
     * @return the media query
     */
    public static MediaQuery forParticipants(SortDescriptor order) {
        // Participant query (type 2). currentOwnerPredicate returns null when no device with flag
        // 8 has a user, and addPredicate then throws IllegalArgumentException.
        MediaQuery query = new MediaQuery(2);

        query.setSortOrder(order);
        query.addPredicate(currentOwnerPredicate());

        return query;
    }

    /**
     * Creates a query for groups of the given type.
     * @param type the group type
     * @param order the sort order
     * @return the media query
     */
    public static MediaQuery forGroupType(int type, SortDescriptor order) {
        // A one-element list, so applyPredicate builds an equality predicate on the group type.
        List<Integer> value = new ArrayList<Integer>();
        value.add(type);
        return forGroupPropertyValues(value, MediaItemGroup.PROPERTY_GROUP_TYPE, order);
    }

    /**
     * Returns null when there is no device with flag 8 or that device has no user. Callers pass
     * the result straight to addPredicate, which rejects null.
     */
    private static MediaPropertyPredicate currentOwnerPredicate() {
        DeviceManager dManager = DeviceManager.getInstance();
        List<String> owners = new ArrayList<String>();
        Device d = dManager.getFirstDeviceWithFlags(8);
        if (d != null && d.getUser() != null)
            owners.add(d.getUser().getUserId());
        MediaPropertyPredicate pr = null;
        int size = owners.size();
        if (size > 0) {
            if (size > 1) {
                pr = new MediaPropertyPredicate(owners, ShareParticipant.PROPERTY_OWNERID, 5);
            }
            else {
                pr = new MediaPropertyPredicate(owners.get(0), ShareParticipant.PROPERTY_OWNERID, 0);
            }
        }

        return pr;
    }

    /**
     * Instantiates a new media query, for participants for owner Id.
     *
     * @param ownerIds the owner ids
     * @param order the order
     * @return the media query
     */
    public static MediaQuery forOwnerIds(List<String> ownerIds, SortDescriptor order) {
        MediaQuery query = new MediaQuery(2);

        // ownerIds must not be null. An empty list adds no owner predicate, so every participant
        // matches.
        int size = ownerIds.size();
        if (size > 0) {
            MediaPropertyPredicate pr;
            if (size > 1) {
                pr = new MediaPropertyPredicate(ownerIds, ShareParticipant.PROPERTY_OWNERID, 5);
            }
            else {
                pr = new MediaPropertyPredicate(ownerIds.get(0), ShareParticipant.PROPERTY_OWNERID, 0);
            }
            query.addPredicate(pr);

        }

        query.setSortOrder(order);

        return query;
    }

    /**
     * Instantiates a new media query, for owner Id and current active user.
     *
     * @param ownerIds the owner ids
     * @param order the order
     * @return the media query
     */
    public static MediaQuery forOwnerIdsAndCurrent(List<String> ownerIds, SortDescriptor order) {
        MediaQuery query = new MediaQuery(2);

        int size = ownerIds.size();
        if (size > 0) {
            MediaPropertyPredicate pr;
            if (size > 1) {
                // The given IDs are matched against ShareParticipant.sharedId. The current user is
                // matched against PROPERTY_OWNERID below, and both predicates sit in the same root
                // set.
                pr = new MediaPropertyPredicate(ownerIds, ShareParticipant.sharedId, 5);
            }
            else {
                pr = new MediaPropertyPredicate(ownerIds.get(0), ShareParticipant.sharedId, 0);
            }
            query.addPredicate(pr);

        }
        // Throws IllegalArgumentException when no current owner can be found, as in
        // forParticipants.
        query.addPredicate(currentOwnerPredicate());
        query.setSortOrder(order);

        return query;
    }

    /**
     * Item query on DatabaseSchema.idProperty. An empty list yields the null-value predicate
     * described in applyPredicate.
     */
    public static MediaQuery forSqlIds(List<Long> sqlIds, SortDescriptor order) {
        return forPropertyValues(sqlIds, DatabaseSchema.idProperty, order);
    }

    /**
     * Base method to construct a query.
     *
     * @param query the query to add the predicate to
     * @param ids the values to match
     * @param property the property to match
     * @param order the sort order
     * @return the media query
     */
    private static <T> MediaQuery applyPredicate(MediaQuery query, List<T> ids, MediaProperty property, SortDescriptor order) {
        MediaPropertyPredicate pr;
        // ids must not be null. Unlike forGlobalIds, an empty list still adds a predicate: an
        // equality test against null. For example, [7] gives operator 0 with 7, and [7, 9] gives
        // operator 5 with the whole list.
        int size = ids.size();
        if (size > 1) {
            pr = new MediaPropertyPredicate(ids, property, 5);
        }
        else if (size == 1) {
            pr = new MediaPropertyPredicate(ids.get(0), property, 0);
        }
        else {
            pr = new MediaPropertyPredicate(null, property, 0);
        }
        query.addPredicate(pr);
        query.setSortOrder(order);

        return query;
    }

    /**
     * Base method to construct a item query.
     * @param ids the values to match
     * @param property the property to match
     * @param order the sort order
     * @return the media query
     */
    private static <T> MediaQuery forPropertyValues(List<T> ids, MediaProperty property, SortDescriptor order) {
        MediaQuery query = new MediaQuery(0);
        return applyPredicate(query, ids, property, order);
    }

    /**
     * Base method to construct a group query.
     * @param ids the values to match
     * @param property the property to match
     * @param order the sort order
     * @return the media query
     */
    private static <T> MediaQuery forGroupPropertyValues(List<T> ids, MediaProperty property, SortDescriptor order) {
        MediaQuery query = new MediaQuery(1);
        return applyPredicate(query, ids, property, order);
    }

    /**
     * Instantiates a media query for a global Id.
     *
     * @param persistentId the persistent id
     * @return the media query
     */
    public static MediaQuery forPersistentId(String persistentId) {
        ArrayList<String> ids = new ArrayList<String>(1);
        ids.add(persistentId);

        // The single ID is matched against MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID through
        // forGlobalIds.
        return forGlobalIds(ids);
    }

    /**
     * Instantiates a media query for the list of globalIds.
     *
     * @param globalIds the global ids
     * @return the media query
     */
    public static MediaQuery forGlobalIds(List<String> globalIds) {
        MediaQuery query = new MediaQuery(0);

        // globalIds must not be null. An empty list adds no predicate and leaves the query
        // unrestricted, and no sort order is set here.
        int size = globalIds.size();
        if (size > 0) {
            MediaPropertyPredicate pr;
            if (size > 1) {
                pr = new MediaPropertyPredicate(globalIds, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID,
                        5);
            }
            else {
                pr = new MediaPropertyPredicate(globalIds.get(0), MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID,
                        0);
            }
            query.addPredicate(pr);

        }

        return query;
    }

    /**
     * Instantiates a media query, for persistentId and deviceId.
     *
     * @param persistentId the persistent id
     * @param deviceId the device id
     * @return the media query
     */
    public static MediaQuery forPersistentAndDeviceId(String persistentId, String deviceId) {
        MediaQuery query = new MediaQuery(0);
        // Both values go in as equality predicates exactly as given; a null value is not filtered
        // out.
        query.addPredicate(new MediaPropertyPredicate(persistentId, MediaItem.PROPERTY_PERSISTENT_ID, 0));
        query.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
        return query;
    }

    /**
     * Instantiates a media query, for globalId and deviceId.
     *
     * @param globalId the global id
     * @param deviceId the device id
     * @return the media query
     */
    public static MediaQuery forGlobalAndDeviceId(String globalId, String deviceId) {
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(globalId, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
        query.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
        return query;
    }

    /**
     * Instantiates a media query, for media items with srcURL that is equal to
     * the given URL.
     *
     * @param url the url
     * @return the media query
     */
    public static MediaQuery forUrl(URL url) {
        MediaQuery query = new MediaQuery(0);
        // url must not be null. The match is on its string form against MediaItem.assetUrl.
        query.addPredicate(new MediaPropertyPredicate(url.toString(), MediaItem.assetUrl, 0));
        return query;
    }

    /**
     * Adds an equality predicate on a long value to an existing query.
     * 
     * @param objectId
     *            Long number.
     * @return the media query
     */
    static MediaQuery withLongValue(MediaQuery mediaQuery, Long objectId) {
        // Mutates and returns the same query. The predicate goes into the set for the query's own
        // type and is matched against MediaItem.groupIds.
        mediaQuery.addPredicate(new MediaPropertyPredicate(objectId, MediaItem.groupIds, 0));

        return mediaQuery;
    }

    // ===============
    // END Query Creation
    // ===============

    /**
     * Constructor.
     *
     * @param queryType the related media entity type.
     */
    public MediaQuery(int queryType)
    {
        // The type is not range-checked here. A value outside 0 to 5 makes every predicate and
        // sort method that uses the query's own type throw IllegalArgumentException.
        type = queryType;

        // There is one predicate set and one sort list per entity type, indexed 0 to 5. The root
        // query uses the entry at index type, and the others hold sub-query conditions.
        predicates = new ArrayList<HashSet<MediaPropertyPredicate>>(6);
        for (int i = 0; i < 6; ++i) {
            HashSet<MediaPropertyPredicate> p = new HashSet<MediaPropertyPredicate>();
            predicates.add(p);
        }

        sortOrders = new ArrayList<List<SortDescriptor>>(6);
        for (int i = 0; i < 6; ++i) {
            List<SortDescriptor> so = new ArrayList<SortDescriptor>();
            sortOrders.add(so);
        }

        filtered = false;
        distinct = false;
        includeHidden = false;

        // Flags put here read back as 0 until set. Flags 1, 2 and 32 are not seeded, so
        // getQueryLimit returns Integer.MAX_VALUE for them until setQueryLimit is called.
        queryLimits = new SparseIntArray();
        queryLimits.put(8, 0);
        queryLimits.put(4, 0);
        queryLimits.put(16, 0);
        queryLimits.put(128, 0);
        queryLimits.put(64, 0);
        queryLimits.put(128, 0);
        queryLimits.put(256, 0);
        queryLimits.put(512, 0);
        queryLimits.put(768, 0);
        queryLimits.put(1024, 0);
    }

    /**
     * Gets the query type.
     *
     * @return the query type
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns the set of predicates for root query.
     *
     * @return the set of predicates
     */
    public final Set<MediaPropertyPredicate> getPredicates() {
        return getPredicates(type);
    }

    /**
     * Finds the last predicate of the root query with the given operator and property.
     *
     * @param property the property
     * @param t the operator
     * @return the predicate with matching operator and property
     */
    public final MediaPropertyPredicate findPredicate(MediaProperty property, int t) {
        // The set is a HashSet, so iteration does not follow insertion order. When several
        // predicates match, which one is returned does not depend on the order they were added.
        Set<MediaPropertyPredicate> predList = getPredicates();
        MediaPropertyPredicate res = null;
        for (MediaPropertyPredicate p : predList) {
            if (p.getComparison() == t && p.getProperty().equals(property))
                res = p;
        }
        return res;
    }

    /**
     * Returns the set of predicates for sub query based on the passed entity type.
     *
     * @return the set of predicates
     */
    public final Set<MediaPropertyPredicate> getPredicates(int etype) {
        // Only indices 0 to 5 exist; anything else is rejected rather than growing the list.
        if (etype < 0 || etype > 5)
            throw new IllegalArgumentException();

        return predicates.get(etype);

    }

    /**
     * Adds the specified predicate to the list of predicates to be applied when
     * retrieving the list of media objects. on root query
     *
     * @param predicate the predicate
     */
    public final void addPredicate(MediaPropertyPredicate predicate) {
        if (predicate == null) {
            throw new IllegalArgumentException();
        }

        addPredicate(predicate, type);
    }

    /**
     * Adds the specified predicate to the list of predicates to be applied when
     * retrieving the list of media objects. For sub query.
     *
     * @param predicate the predicate
     */
    public final void addPredicate(MediaPropertyPredicate predicate, int etype) {
        if (predicate == null)
            throw new IllegalArgumentException();
       // Because the set is a HashSet, a predicate equal to one already present is not stored
       // twice.
       getPredicates(etype).add(predicate);
    }

    public final void setPredicates(Set<MediaPropertyPredicate> predicates, int etype) {
        // A null set empties the existing set in place. A non-null set is copied, so later changes
        // to the caller's set do not reach this query.
        if (predicates == null)
            getPredicates(etype).clear();
        else if (etype >= 0 && etype <= 5)
            this.predicates.set(etype, new HashSet<MediaPropertyPredicate>(predicates));
        else
            throw new IllegalArgumentException();
    }

    /**
     * Removes the specified predicate from the list of predicates to be applied
     * when retrieving the list of media objects.
     *
     * @param predicate The predicate to be removed.
     */
    public final void removePredicate(MediaPropertyPredicate predicate) {
        removePredicate(predicate, type);
    }

    /**
     * Removes the specified predicate from the list of predicates to be applied
     * when retrieving the list of media objects.
     *
     * @param predicate the predicate to be removed.
     * @param etype the sub query this predicate is appied to
     */
    public final void removePredicate(MediaPropertyPredicate predicate, int etype) {
        if (predicate != null)
        {
            getPredicates(etype).remove(predicate);
        }
    }

    /**
     * Gets the first sort order predicate.
     *
     * @return the sort order for root query
     */
    public final SortDescriptor getSortOrder() {
        return getFirstSortOrder(type);
    }

    /**
     * Gets the first sort order predicate for the query type.
     *
     * @return the sort order
     */
    public final SortDescriptor getFirstSortOrder(int etype) {
        List<SortDescriptor> orders = getSortOrders(etype);
        // Returns null when no sort order has been set for this type.
        return orders.size() > 0 ? orders.get(0) : null;
    }

    /**
     * Sets the sort order. Replaces all order predicates with the specified
     * predicate
     *
     * @param order the new sort order for root query
     */
    public final void setSortOrder(SortDescriptor order) {
        setSortOrder(order, type);
    }

    /**
     * Sets the sort order of the specified type. Replaces all order predicates with the specified
     * predicate
     *
     * @param order the new sort order for a sub query
     */
    public final void setSortOrder(SortDescriptor order, int etype) {
        List<SortDescriptor> orders = getSortOrders(etype);
        // A null order clears all orders, and a non-null order replaces every existing one. Call
        // addSortOrder afterwards to append secondary orders.
        if (order == null) {
            if (orders.size() > 0) {
                orders.clear();
            }
        }
        else {
            orders.clear();
            orders.add(order);
        }
    }

    /**
     * Sets the sort orders.
     *
     * @param orders the new sort orders
     */
    public final void setSortOrders(List<SortDescriptor> orders, int etype) {
        // Called first for its range check on etype. A non-null list is stored as is, not copied,
        // so the caller and this query share it.
        List<SortDescriptor> ord = getSortOrders(etype);
        if (orders == null) {
            ord.clear();
        }
        else {
            sortOrders.set(etype, orders);
        }
    }

    /**
     * Gets the sort orders.
     *
     * @return the sort orders for the given type
     */
    public final List<SortDescriptor> getSortOrders(int etype) {
        if (etype < 0 || etype > 5)
            throw new IllegalArgumentException();

        return sortOrders.get(etype);
    }

    /**
     * Adds a sort order to the end of the list.
     *
     * @param order the order
     */
    public final void addSortOrder(SortDescriptor order, int etype) {
        // Appends after any existing orders, so it adds a later sort key rather than replacing the
        // first one.
        getSortOrders(etype).add(order);
    }

    /**
     * Specifies whether only unique objects should be returned. If a query is
     * filtered, only one item of each group represented by a media group object
     * in the query result will be returned. Filtering is meaningful only for
     * item groups.
     *
     * @param filtered the new filtered
     */
    public final void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Whether only unique objects should be returned.
     *
     * @return true, if is filtered
     */
    public final boolean isFiltered() {
        return filtered;
    }

    /**
     * Returns whether the distinct clause should be added to the sql statement while executing
     * the query
     * @return the distinct flag
     */
    public final boolean isDistinct() {
        return distinct;
    }

    /**
     * Sets the flag indicating if the distinct clause should be used while executing the query
     * @param distinct flag
     */
    public final void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * Sets the limit for a type of query to be performed.
     * @param flag - the query flag
     * @param limit
     */
    public final void setQueryLimit(int flag,  int limit) {
        // Only these flags are accepted. The limit itself is not checked, and 0 is stored like any
        // other value.
        if (flag != 1 && flag != 2 && flag != 8 && flag != 4 && flag != 16 && flag != 32
                && flag != 64 && flag != 128 && flag != 256 && flag != 512
                && flag != 768 && flag != 1024) {
            throw new IllegalArgumentException("Flag supplied to setQueryLimit is not one of the supported ones!");
        }

        queryLimits.put(flag, limit);
    }

    /**
     * Gets the query limit for specified type.
     * @param flag - the query flag
     * @return the limit
     */
    public final int getQueryLimit(int flag) {
        if (flag != 1 && flag != 2 && flag != 8 && flag != 4 && flag != 16 && flag != 32
                && flag != 64 && flag != 128 && flag != 256 && flag != 512
                && flag != 768 && flag != 1024) {
            throw new IllegalArgumentException("Flag supplied to setQueryLimit is not one of the supported ones!");
        }

        // Integer.MAX_VALUE comes back for an accepted flag that was never stored, which only
        // happens for 1, 2 and 32.
        return queryLimits.get(flag, Integer.MAX_VALUE);
    }

    /**
     * Instantiates a new media query, using the given property values and device IDs.
     *
     * @param globalIds the property values.
     * @param deviceIds the device Ids.
     * @param property the property to match the values against
     * @param order the sort order
     * @return the media query
     */
    private static MediaQuery forPropertyLists(ArrayList<String> globalIds, ArrayList<String> deviceIds, MediaProperty property, SortDescriptor order) {
        MediaQuery query = new MediaQuery(0);

        int idCount = (globalIds != null) ? globalIds.size() : 0;
        int deviceIDCount = (deviceIds != null) ? deviceIds.size() : 0;

        // One variable serves both branches. Each predicate is added before the variable is
        // overwritten.
        MediaPropertyPredicate predicate = null;

        if (idCount > 0) {
            if (idCount > 1) {
                predicate = new MediaPropertyPredicate(globalIds, property, 5);
            }
            else {
                predicate = new MediaPropertyPredicate(globalIds.get(0), property, 0);
            }

            query.addPredicate(predicate);
        }

        if (deviceIDCount > 0) {
            if (deviceIDCount > 1) {
                predicate = new MediaPropertyPredicate(deviceIds, MediaItem.PROPERTY_DEVICE_ID,
                        5);
            }
            else {
                predicate = new MediaPropertyPredicate(deviceIds.get(0), MediaItem.PROPERTY_DEVICE_ID, 0);
            }

            query.addPredicate(predicate);
        }

        query.setSortOrder(order);

        return query;
    }

    /**
     * @param items the items to set
     */
    public final void setItems(List<MediaEntity2> items) {
        // The list is kept by reference, and getItems later changes the dates of the MediaItem
        // entries in it.
        this.items = items;
    }

    /**
     * @return the items
     */
    public final List<MediaEntity2> getItems() {
        // Every read restamps the dates from the current time, so two calls give different dates
        // for the same items.
        stampInsertionDates(items);
        return items;
    }

    public final void setIncludeHidden(Boolean includeHidden) {
        // The Boolean is unboxed into the primitive field, so a null argument throws
        // NullPointerException.
        this.includeHidden = includeHidden;
    }

    public final boolean isIncludeHidden() {
        return includeHidden;
    }

    private boolean includeDescendants;
    private int queryOptions;
    private boolean deferredSort;
    private boolean includeVirtualItems;

    /** whether the groups below the queried groups are queried too */
    public final void setIncludeDescendants(boolean includeDescendants) {
        this.includeDescendants = includeDescendants;
    }

    /** the descriptor's option bits the query was made with */
    public final void setQueryOptions(int queryOptions) {
        this.queryOptions = queryOptions;
    }

    /** whether the caller sorts the results itself after the query */
    public final void setDeferredSort(boolean deferredSort) {
        this.deferredSort = deferredSort;
    }

    /** whether the items set on the query (items in transfer) join its results */
    public final void setIncludeVirtualItems(Boolean includeVirtualItems) {
        this.includeVirtualItems = includeVirtualItems;
    }


    /**
     * Returns the string representing the query.
     */
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Type: " + typeName(type) + ";  ");

        // Predicates are printed per entity type, and types with an empty set print nothing. Order
        // within a type follows HashSet iteration.
        for (int i = 0; i < predicates.size(); ++i){
            int j = 0;
            for (MediaPropertyPredicate pred: predicates.get(i)) {
                if (j == 0)
                    sb.append("  p[" + typeName(i) +  "]:");
                else sb.append(" && ");
                sb.append(pred.toString());
                ++j;
            }
        }
        int j = 0;
        // Sort orders of all six types are gathered into one bracketed list without type labels.
        // The closing bracket is added only if any were printed.
        for (int i = 0; i < 6; ++i){
            List<SortDescriptor> sort = sortOrders.get(i);
            if (sort != null) {
                for (SortDescriptor val : sort) {
                    if (j == 0)
                        sb.append("  sortyBy [" + val.toString());
                    else sb.append(", " +  val.toString());

                    ++j;
                }
            }
        }
        if (j > 0) sb.append("]");
        return sb.toString();
    }

    /**
     * Copies all the sort orders to the destination query.
     *
     * @param destination - the query to copy the sort orders to
     */
    protected final void copySortOrdersTo(MediaQuery destination) {
        // The destination ends up sharing this query's sort lists (see setSortOrders), so later
        // edits on either side show in both.
        for (int i = 0; i < 6; ++i) {
            destination.setSortOrders(getSortOrders(i), i);
        }
    }

    private String typeName(int type2) {
        String val ;
        // Only 0, 1, 2, 4 and 5 have names; 3 and any other value print as UNKNOWN.
        switch (type2) {
            case 0:
                val = "ITEM";
                break;
            case 1:
                val = "GROUP";
                break;
            case 2:
                val = "PARTICIPANT";
                break;
            case 4:
                val = "SHARE_FROM_EVENT";
                break;
            case 5:
                val = "SHARE_TO_EVENT";
                break;
            default:
                val = "UNKNOWN";
                break;
        }
        return val;
    }

    private void stampInsertionDates(List<MediaEntity2> items2) {
        // Stamps the media items with descending insertion and modification
        // dates, one second apart, in list order.
        Date now =  new Date();
        if (items2 != null) {
            int count = items2.size();
            int i = 0;

            Date stamp;
            for (MediaEntity2 item: items2) {
               // The first item gets the latest stamp. With 3 items and now = T, they get T+3 s,
               // T+2 s and T+1 s, all later than now. The long literal keeps the product from
               // overflowing int for large lists.
               stamp = new Date(now.getTime() + (count - i) * 1000L );
                // Other MediaEntity2 subclasses keep their dates but still use up a position in
                // the sequence.
                if (item instanceof MediaItem) {
                    ((MediaItem)item).setLibraryInsertionDate(stamp);
                    ((MediaItem)item).setLastModificationDate(stamp);
                }
                ++i;
            }

        }
    }
}
