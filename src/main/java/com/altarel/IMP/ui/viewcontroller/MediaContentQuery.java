/*
 * Builds one or more media library queries from a descriptor, runs them one after another, and
 * hands the merged, post-processed list to a delegate through a Handler. queryMediaItems picks the
 * eligible devices and derives a filtered descriptor. It then creates a sharing-events query, a
 * group query, an item query and a second group query, as the descriptor's flags ask, and passes
 * them to executeMediaQueries. Each finished query returns through mediaLibraryDidFinishQuery,
 * which stores its results and starts the next queued query. After the last one, that callback
 * merges share events, flattens, filters, sorts and groups the list. The query queue is also the
 * lock for all in-flight state, and cancel marks the batch so its callback reports an
 * AbortedException.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for every query it starts, so all library callbacks for a batch arrive at
 * mediaLibraryDidFinishQuery on this instance.
 */
public class MediaContentQuery implements MediaQueryListener<MediaEntity2>
{
    private static final boolean LOG = false;
    
    /**
     * Both callbacks are posted to the handler given to setDelegate rather than called on the
     * thread that runs the query.
     */
    public static interface Delegate
    {
        public void mediaContentQueryWillBegin(MediaContentQuery source);
        /**
         * queryResult is never null: when the batch failed or found nothing, it wraps a null list.
         * The exception is an AbortedException when the batch was canceled.
         */
        public void mediaContentQueryDidEnd(MediaContentQuery source, MediaContentQueryResult queryResult, Exception exception);
    }

    private static final int MIN_ITEMS_FOR_THUMBNAILS = 5;
    /**
     * Entities gathered from every non-share query of the current batch. executeMediaQueries
     * replaces it with a fresh list, and it is set to null when the batch ends.
     */
    private List<MediaEntity> mInFlightQueryResult;
    /**
     * Share events from the type 4 or 5 query, read by later queries of the same batch to restrict
     * them and by transformSocialInfo.
     */
    private List<ShareEvent> mInFlightShareEventResult;

    /**
     * Built when the batch starts, so a later reassignment of mFilteredQueryDescriptor does not
     * change how this batch's results are processed.
     */
    private MediaContentQueryDescriptor mInFlightQueryDescriptor;
    /**
     * Null unless sorting is deferred; then the merged list is sorted with it after all queries
     * have finished.
     */
    private Comparator<MediaEntity> mInFlightSortComparator;
    /**
     * Token of the single query that is running; null between queries and after cancel.
     */
    private MediaLibrary.OperationToken mInFlightQueryToken;
    /**
     * Set by cancel and turned into an AbortedException by the next callback, which then resets
     * it.
     */
    private boolean mInFlightQueryCanceled;
    
    /**
     * When non-null, queryMediaItems reports this list as the result and runs no query.
     */
    private List<MediaEntity> mPredefinedResults;
    /**
     * Queries of the current batch still to run. The running query stays at index 0 until its
     * callback removes it. The list is also the lock guarding all in-flight fields.
     */
    private List<MediaQuery> mInFlightQueryQueue;

    /**
     * Set by the caller and required before queryMediaItems, which reads it without a null check.
     */
    private MediaContentQueryDescriptor mQueryDescriptor;
    /**
     * Derived from mQueryDescriptor by adjustedForGrouping on each queryMediaItems call; the query
     * builders read it.
     */
    private MediaContentQueryDescriptor mFilteredQueryDescriptor;
    private boolean mIsRefreshingQuery;
    private Delegate mDelegate;
    private Handler mDelegateHandler;
    private TableView.ScrollPosition mTargetScrollPosition;

    public MediaContentQuery()
    {
        this(null);
    }

    public MediaContentQuery(List<MediaEntity> results)
    {
        mPredefinedResults = results;
        mInFlightQueryQueue = new ArrayList<MediaQuery>();
    }
    
    public MediaContentQueryDescriptor getQueryDescriptor()
    {
        return mQueryDescriptor;
    }

    public void setQueryDescriptor(MediaContentQueryDescriptor queryDescriptor)
    {
        if (queryDescriptor == null)
            throw new NullPointerException();
        
        mQueryDescriptor = queryDescriptor;
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * A null handler falls back to new Handler(), which binds to the calling thread's Looper, so
     * the call must then come from a thread that has one. Clearing the delegate also drops the
     * handler.
     */
    public void setDelegate(Delegate delegate, Handler delegateHandler)
    {
        mDelegate = delegate;
        if (delegate != null)
            mDelegateHandler = (delegateHandler != null) ? delegateHandler : new Handler();
        else
            mDelegateHandler = null;
    }

    public boolean isRefreshingQuery()
    {
        return mIsRefreshingQuery;
    }

    public void setRefreshingQuery(boolean isRefreshingQuery)
    {
        mIsRefreshingQuery = isRefreshingQuery;
    }

    public TableView.ScrollPosition getTargetScrollPosition()
    {
        return mTargetScrollPosition;
    }

    public void setTargetScrollPosition(TableView.ScrollPosition value)
    {
        mTargetScrollPosition = value;
    }

    /**
     * Cancels only the running query. When its callback arrives with the flag set, that callback
     * clears the queue, so no later query of the batch starts. With no running query, nothing
     * changes.
     */
    public void cancel()
    {
        synchronized (mInFlightQueryQueue)
        {
            if (mInFlightQueryToken != null)
            {
                mInFlightQueryCanceled = true;
                mInFlightQueryToken.cancel();
                // Cleared so a second cancel call does nothing.
                mInFlightQueryToken = null;
            }
        }
    }

    /**
     * Starts a new batch. The delegate first gets mediaContentQueryWillBegin. It then gets
     * mediaContentQueryDidEnd, either at once (predefined results, no devices, nothing to query)
     * or after the last query's callback.
     */
    public void queryMediaItems()
    {
        boolean hasQuery = false;

        TagLogger.debug("RP-MediaLibrary","query --  query start, preparing querie(s)");
        
        ArrayList<String> deviceIDsForQuery = getDeviceIDsForQuery();
        ArrayList<MediaQuery> queries = new ArrayList<MediaQuery>(2);
        
        onQueryWillBegin();

        // Predefined results bypass the library and all post-processing, and are reported with the
        // unadjusted descriptor.
        if (mPredefinedResults != null)
        {
            onQueryDidEnd(mPredefinedResults, mQueryDescriptor, false, null);
            return;
        }

        // Queries and their post-processing use this adjusted descriptor, while the grouping mode
        // and the deferred-sort flag are read from the original.
        mFilteredQueryDescriptor = mQueryDescriptor.adjustedForGrouping();

        // With no eligible device no query is built, and the delegate receives a null result
        // below.
        if (deviceIDsForQuery.size() > 0)
        {
            int groupTypeMask = mFilteredQueryDescriptor.getFlags();

            // Flag bits 2 or 4 ask for the group query, bit 1 for the item query and bit 8 for the
            // second group query. Any nonzero shares type adds the sharing-events query.
            boolean queryGroups = ((groupTypeMask & 6) != 0);
            boolean queryItems = ((groupTypeMask & 1) != 0);
            boolean queryExpressiveGroup = ((groupTypeMask & 8) != 0);
            boolean queryShares = false;

            if ((queryShares = (mFilteredQueryDescriptor.getSharesType() != 0)))
                hasQuery = true;

            int groupType = mQueryDescriptor.getGroupingMode();

            // Counts the kinds of result requested. For example, flags 3 (bits 1 and 2) without
            // shares give 2.
            int groupCount = 0;
            boolean combineResults = false;
            boolean deferSort = false;

            MediaContentSortDescriptor sortDescriptor = mFilteredQueryDescriptor.getSortDescriptor();
            Comparator<MediaEntity> co = null;

            if (queryGroups)
                groupCount++;

            if (queryItems)
                groupCount++;

            if (queryExpressiveGroup)
                groupCount++;

            if (queryShares)
                groupCount++;

            // Results from several queries are merged into one list, so they need one shared
            // ordering unless the sort key is 2. Example: flags 3 with sort key 1 give groupCount
            // 2 and combineResults true. With key 2 it stays false and each query sorts itself.
            combineResults = ((groupCount > 1) && (sortDescriptor != null) 
                    && (sortDescriptor.getKey() != 2));

            deferSort = combineResults || mQueryDescriptor.isDeferredSort();

            if (deferSort)
            {
                // The comparator sorts ascending; reverseOrder flips it when the descriptor is
                // descending.
                co = new MediaContentComparator(sortDescriptor);
                
                if (!sortDescriptor.isAscending())
                {
                    co = Collections.reverseOrder(co);
                }
                // Passing a null descriptor leaves each query unsorted, so the order comes only
                // from mInFlightSortComparator after all results are merged.
                sortDescriptor = null;
            }

            // The sharing-events query is queued first because its events must already be in
            // mInFlightShareEventResult when restrictQueryByEvents narrows the queries after it.
            if (queryShares)
            {
                MediaQuery query = createSharingEventsQuery(deviceIDsForQuery, sortDescriptor);
                if (query != null)
                    queries.add(query);
            }

            if (queryGroups)
            {
                // Mask 6 limits this group query to group type bits 2 and 4; createGroupQuery
                // intersects it with the descriptor flags.
                MediaQuery query = createGroupQuery(deviceIDsForQuery, sortDescriptor, groupType, 6);
                if (query != null)
                    queries.add(query);
            }

            if (queryItems)
            {
                MediaQuery query = createItemQuery(deviceIDsForQuery, sortDescriptor);
                if (query != null)
                    queries.add(query);
            }

            if (queryExpressiveGroup)
            {
                // Mask 8 makes this a separate group query for bit 8 only, queued after the item
                // query.
                MediaQuery query = createGroupQuery(deviceIDsForQuery, sortDescriptor, groupType, 8);
                if (query != null)
                    queries.add(query);
            }

            // executeMediaQueries runs them in list order: shares, groups, items, then bit-8
            // groups.
            if (queries.size() > 0)
            {
                hasQuery = true;
                executeMediaQueries(queries, co);
            }
        }

        // Covers both the no-device case and any case where no query was added, so the delegate
        // still gets a final callback.
        if (!hasQuery)
        {
            onQueryDidEnd(null, mQueryDescriptor, false, null);
        }
    }
    
    /**
     * Uses comparison code 8 when includeHiddenEntities is true and 10 otherwise, against value
     * 524288 of the flags property.
     */
    private MediaPropertyPredicate createPredicateToForEntityHideState(boolean includeHiddenEntities)
    {
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(
                524288,
                MediaEntity.PROPERTY_FLAGS, (includeHiddenEntities == true) ? 8 : 10);

       return predicate;
    }
    
    /**
     * Tests value 256 against the local file origin property with comparison code 10. Callers add
     * it only when the descriptor excludes story videos.
     */
    private MediaPropertyPredicate createPredicateToExcludeStoryVideos() {
        // exluded stories video feature
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(
                256, MediaItem.localFileOrigin, 10);
        
        return predicate;
    }
    
    private MediaPropertyPredicate createPredicateToExcludeZeroRatedItems()
    {
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(
                2097152, MediaEntity.PROPERTY_FLAGS, 10);
        
        return predicate;
    }


    /**
     * Adds nothing when the filter is 0. Filter 2 uses comparison code 8 and any other nonzero
     * value uses code 10, both on flag value 256, attached to queryType; both callers pass 0.
     */
    private void addScreenshotFilterPredicate(MediaQuery query, MediaContentQueryDescriptor descriptor, int queryType)
    {
        int screenshotFilter = descriptor.getScreenshotFilter();

        if (screenshotFilter == 0)
            return;

        boolean allClear = (screenshotFilter == 2);

        MediaPropertyPredicate predicate = new MediaPropertyPredicate(
                Integer.valueOf(256),
                MediaEntity.PROPERTY_FLAGS, (allClear == true) ? 8 : 10);

        query.addPredicate(predicate, queryType);
    }

    /**
     * Builds the query whose results are ShareEvents: type 5 when the shares type is 2 and type 4
     * otherwise. The callback uses those two types to route its results into the share-event list.
     */
    private MediaQuery createSharingEventsQuery(ArrayList<String> deviceIDsForQuery,
            MediaContentSortDescriptor sortDescriptor)
    {
        SortDescriptor itemSortDescriptor = (sortDescriptor != null) ? sortDescriptor.toItemSortOption() : null;
        SortDescriptor groupSortDescriptor = (sortDescriptor != null) ? sortDescriptor.toGroupSortOption() : null;
        
        boolean fileSortedByMostRecent = (mFilteredQueryDescriptor.getSharesType() == 2);
        MediaQuery query = new MediaQuery(fileSortedByMostRecent ? 5 : 4);

        query.setQueryLimit(16, 0);
        query.setQueryLimit(32, 0);
        query.setQueryLimit(128, 0);
        query.setQueryLimit(64, 0);
        query.setQueryLimit(512, Integer.MAX_VALUE);

        query.setSortOrder(itemSortDescriptor, 0);
        query.setSortOrder(groupSortDescriptor, 1);
        // An extra sort on the share event sort property is added for this query's own type, after
        // the item and group orders.
        query.addSortOrder(new SortDescriptor(ShareToEvent.SORT_PROPERTY, false), query.getType());
        query.setIncludeDescendants(false);

        // Every predicate of the filtered descriptor is attached to the share query's type, not to
        // the item or group level.
        for (MediaPropertyPredicate predicate : mFilteredQueryDescriptor.getPredicates())
        {
            query.addPredicate(predicate, fileSortedByMostRecent ? 5 : 4);
        }

        return query;
    }

    /**
     * Builds the item query either for one persistent ID or for the descriptor's type mask and
     * item filter, then adds the predicates that apply to both forms.
     */
    protected MediaQuery createItemQuery(ArrayList<String> deviceIDsForQuery,
            MediaContentSortDescriptor sortDescriptor)
    {
        MediaQuery query;

        SortDescriptor itemSortDescriptor = (sortDescriptor != null) ? sortDescriptor.toItemSortOption() : null;

        boolean forShare = mFilteredQueryDescriptor.isForShare();
        String persistentID = mFilteredQueryDescriptor.getPersistentID();
        boolean excludeStoryVideos = mFilteredQueryDescriptor.excludesStoryVideos();
        String ormMediaType = mFilteredQueryDescriptor.getStorageType();

        // An empty persistent ID counts as absent and falls through to the mask-based query.
        if ((persistentID != null) && (persistentID.length() > 0))
        {
            ArrayList<String> persistentIDs = new ArrayList<String>(1);
            persistentIDs.add(persistentID);
            query = MediaQuery.forItemIdLists(persistentIDs, deviceIDsForQuery, itemSortDescriptor);
        }
        else
        {
            query = MediaQuery.forItemTypeAndIds(mFilteredQueryDescriptor.getMask(), deviceIDsForQuery,
                    mFilteredQueryDescriptor.getItemFilter(), itemSortDescriptor);

            // The remote-origin filter is applied only in the mask-based form, never to a single
            // persistent-ID query.
            int remoteOrigin = mFilteredQueryDescriptor.getRemoteOrigin();
            if (remoteOrigin != 0)
            {                
                MediaPropertyPredicate remotePredicate = new MediaPropertyPredicate(Integer.valueOf(remoteOrigin), MediaItem.localFileOrigin,
                        8);

                query.addPredicate(remotePredicate);                
            }
        }

        if (ormMediaType != null)
        {
            MediaPropertyPredicate ormPredicate = new MediaPropertyPredicate(ormMediaType, MediaItem.storageType, 1);

            query.addPredicate(ormPredicate);
        }

        query.addPredicate(createPredicateToForEntityHideState(mFilteredQueryDescriptor.isHidden()));

        if (excludeStoryVideos)
        {
            query.addPredicate(createPredicateToExcludeStoryVideos());
        }

        addScreenshotFilterPredicate(query, mFilteredQueryDescriptor, 0);
                
        // With includesDeletedItems the limit keyed 16 is raised to Integer.MAX_VALUE; otherwise
        // this method leaves it unset.
        if (mFilteredQueryDescriptor.includesDeletedItems())
        {
            query.setQueryLimit(16, Integer.MAX_VALUE);
        }
       
        // For share queries, share-state value 1 is matched with comparison code 9.
        if (forShare)
        {
            MediaPropertyPredicate shareStatePredicate = new MediaPropertyPredicate(Integer.valueOf(
                    1), MediaItem.PROPERTY_SHARE_STATE,
                    9);

            query.addPredicate(shareStatePredicate);            
        }

        includeItemsInTransfer(query);

        query.setQueryOptions(mFilteredQueryDescriptor.getOptions());
        // The item query also carries the descriptor's deferred-sort flag, which the group query
        // does not set.
        query.setDeferredSort(mFilteredQueryDescriptor.isDeferredSort());

        return query;
    }

    /**
     * typeOfGroup is matched against the sub-group type, and -1 skips that predicate.
     * groupTypeMask selects which group type bits this query may return.
     */
    protected MediaQuery createGroupQuery(ArrayList<String> deviceIDsForQuery,
            MediaContentSortDescriptor sortDescriptor, int typeOfGroup, int groupTypeMask)
    {

        MediaQuery query;
        SortDescriptor itemSortDescriptor = null;
        SortDescriptor groupSortDescriptor = null;

        if (sortDescriptor != null)
        {
            itemSortDescriptor = sortDescriptor.toItemSortOption();
            groupSortDescriptor = sortDescriptor.toGroupSortOption();
        }

        boolean forShare = mFilteredQueryDescriptor.isForShare();
        boolean queryAlbums = mFilteredQueryDescriptor.isAlbumQuery();
        boolean isAlbumContext = ((mFilteredQueryDescriptor.getGroup() != null) && queryAlbums);
        boolean ownerOnly = mFilteredQueryDescriptor.isOwnedOnly();
        boolean excludeStoryVideos = mFilteredQueryDescriptor.excludesStoryVideos();
        boolean includeEntityInHiddenState = mFilteredQueryDescriptor.isHidden();
        
        MediaItemGroup parentGroup = mFilteredQueryDescriptor.getGroup();
        
        // A parent group restricts the query to that group's persistent ID on the given devices.
        if (parentGroup != null)
        {
            ArrayList<String> persistentIDs = new ArrayList<String>(1);

            persistentIDs.add(parentGroup.getPersistentID());

            query = MediaQuery.forGroupPersistentAndDeviceIds(persistentIDs, deviceIDsForQuery, groupSortDescriptor);
        }
        else
        {
            query = MediaQuery.forGroupDeviceIds(deviceIDsForQuery, groupSortDescriptor);

            if ((mFilteredQueryDescriptor.getSharesType() == 2)
                    || (mFilteredQueryDescriptor.getSharesType() == 1))
            {
                // For share queries, drop the parent group predicate if it has no value
                MediaPropertyPredicate temp = query.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS,
                        0);

                if (temp.getValue() == null)
                {
                    query.removePredicate(temp);
                }
            }
        }

        // The hide-state predicate goes to the query's default level, whereas story-video and
        // screenshot filters target type 0.
        query.addPredicate(createPredicateToForEntityHideState(includeEntityInHiddenState));

        if (excludeStoryVideos)
        {
            query.addPredicate(createPredicateToExcludeStoryVideos(),0);
        }

        addScreenshotFilterPredicate(query, mFilteredQueryDescriptor, 0);

        // Intersects the caller's mask with the descriptor flags. Example: mask 6 with flags 7
        // gives 6, so filterGroupType becomes 6. Mask 8 with flags 7 gives 0, and the predicate
        // then tests value 0.
        groupTypeMask = groupTypeMask & mFilteredQueryDescriptor.getFlags();

        // Only bits 2, 4 and 8 are copied, so no other bit of the mask reaches the group type
        // predicate, which is attached at type 1.
        int filterGroupType = 0;
        if ((groupTypeMask & 2) != 0)
        {
            filterGroupType |= 2;
        }
        if ((groupTypeMask & 4) != 0)
        {
            filterGroupType |= 4;
        }

        if ((groupTypeMask & 8) != 0)
        {
            filterGroupType |= 8;
        }

        MediaPropertyPredicate groupTypePredicate = new MediaPropertyPredicate(Integer.valueOf(filterGroupType),
                MediaItemGroup.PROPERTY_GROUP_TYPE, 8);

        query.addPredicate(groupTypePredicate, 1);

        if (typeOfGroup != -1)
        {
            MediaPropertyPredicate subGroupTypePredicate = new MediaPropertyPredicate(Integer.valueOf(typeOfGroup),
                    MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, 8);

            query.addPredicate(subGroupTypePredicate);
        }

        int mediaType = mFilteredQueryDescriptor.getMask();

        // A mask of 0 adds no media-type predicate; otherwise the predicate uses code 8 at type 0.
        if (mediaType != 0)
        {
            MediaPropertyPredicate mediaTypePredicate = new MediaPropertyPredicate(Integer.valueOf(mediaType),
                    MediaItem.mediaType, 8);

            query.addPredicate(mediaTypePredicate, 0);
        }

        query.setQueryLimit(128, 0);
        query.setQueryLimit(64, 0);

        // Album queries raise the limit keyed 16, set key 128 to 5 and include descendants. Other
        // group queries set key 32 to 0 and exclude descendants.
        if (queryAlbums)
        {
            query.setQueryLimit(16, Integer.MAX_VALUE);
            query.setQueryLimit(128, 5);
            query.setIncludeDescendants(true);
        }
        else
        {
            query.setQueryLimit(32, 0);
            query.setIncludeDescendants(false);
        }

        // In an album context (a parent group on an album query), the share-state filter is
        // skipped even for share queries.
        if (!isAlbumContext)
        {
            if (forShare)
            {
                MediaPropertyPredicate shareStatePredicate = new MediaPropertyPredicate(Integer
                        .valueOf(1), MediaItem.PROPERTY_SHARE_STATE,
                        9);

                query.addPredicate(shareStatePredicate);                
            }
        }

        // The owner filter is added only when a current user label exists; otherwise the query is
        // not restricted by owner.
        if (ownerOnly)
        {
            String ownerId = AccountManager2.getCurrentUserLabel();

            if (ownerId != null)
            {
                MediaPropertyPredicate ownerMidPredicate = new MediaPropertyPredicate(ownerId,
                        MediaItemGroup.PROPERTY_OWNERID, 1);
                query.addPredicate(ownerMidPredicate);
            }
        }

        // Only the item sort is set here; the group sort was already given to the factory method
        // that built the query.
        query.setSortOrder(itemSortDescriptor, 0);

        includeItemsInTransfer(query);

        query.setQueryOptions(mFilteredQueryDescriptor.getOptions());

        return query;
    }

    /**
     * Media items of current transfers are attached to the query as virtual items. Devices come
     * from the descriptor's filter through getConnectedDevices, independent of the query's device
     * ids. Nothing is attached when there are no transfers, and transfers without a media item are
     * skipped.
     */
    private void includeItemsInTransfer(MediaQuery query)
    {

        if (mFilteredQueryDescriptor.includesItemsInTransfer())
        {
            ArrayList<Device> transferDevices = DeviceManager.getInstance().getConnectedDevices(
                    mFilteredQueryDescriptor.getOptions());
            List<Transfer> transfers = TransferManager.getInstance().findTransfersForDevices(transferDevices);
            if (transfers.size() > 0)
            {
                List<MediaEntity2> virtualItems = new ArrayList<MediaEntity2>();
                for (Transfer transfer : transfers)
                {
                    MediaItem mediaItem = transfer.getMediaItem();
                    
                    if (mediaItem != null) 
                    {
                        List<String> recipient = transfer.getRecipients();
                        if (recipient != null) 
                        {
                            // Recipients are copied into a new list before being stored on the
                            // media item.
                            ArrayList<String> nameList = new ArrayList<String>(recipient.size());
                            for (String name: recipient)
                            {
                            	nameList.add(name);
                            }
                     	    mediaItem.setRecipients(nameList);
                        }
                        virtualItems.add(mediaItem);
                    }
                }

                // Runs whenever any transfer exists. If every transfer lacks a media item, an
                // empty list is still set and virtual items are still enabled.
                query.setItems(virtualItems);

                query.setIncludeVirtualItems(Boolean.valueOf(true));
            }
        }
    }

    /**
     * With a single device in the descriptor, the result holds at most that one ID. Otherwise each
     * device from getDevicesWithFlags that passes shouldIncludeDeviceForQuery is added, in the
     * order returned.
     */
    private ArrayList<String> getDeviceIDsForQuery()
    {
        ArrayList<String> deviceIDs = new ArrayList<String>();
        Device singleDevice = mQueryDescriptor.getDevice();

        if (singleDevice != null)
        {
            boolean addDevice = shouldIncludeDeviceForQuery(singleDevice);
            if (addDevice == true)
            {
                deviceIDs.add(singleDevice.getIdentifier());
            }
        }
        else
        {
            Collection<Device> devices = DeviceManager.getInstance().getDevicesWithFlags(
                    mQueryDescriptor.getOptions());

            for (Device device : devices)
            {
                boolean addDevice = shouldIncludeDeviceForQuery(device);
                if (addDevice == true)
                {
                    deviceIDs.add(device.getIdentifier());
                }
            }
        }
        
        return deviceIDs;
    }

    /**
     * Devices in state 3 are always included. Others are included only when the descriptor
     * includes all devices. They are excluded again when the device's account matches the
     * descriptor's persistent ID but isAccountAccessible returns false.
     */
    private boolean shouldIncludeDeviceForQuery(Device device)
    {
        boolean addDevice = (device.getState() == 3);
       
        if (addDevice == true) 
        {
            return true;
        }
        else if (mQueryDescriptor.includesAllDevices()) 
        {
            addDevice = true;

            if (AccountManager2.isAccountMatch(device.getAccountID(), mQueryDescriptor.getPersistentID()))
            {
                addDevice = AccountManager2.isAccountAccessible(device.getAccountID(), mQueryDescriptor.getPersistentID());
            }
        }
        
        return addDevice;
    }

    /**
     * Resets all in-flight state under the lock and starts only the first query; the rest are
     * started one by one from the callback. A query that is still running is not canceled here, so
     * callers wanting that must call cancel first.
     */
    protected final void executeMediaQueries(List<MediaQuery> inFlightQueryQueue,
            Comparator<MediaEntity> co)
    {
        synchronized (mInFlightQueryQueue)
        {
            mInFlightQueryCanceled = false;
            mInFlightQueryQueue.clear();
            mInFlightQueryQueue.addAll(inFlightQueryQueue);
            mInFlightQueryResult = new ArrayList<MediaEntity>();
            mInFlightShareEventResult = new ArrayList<ShareEvent>();
            mInFlightSortComparator = co;
            // This descriptor, not mFilteredQueryDescriptor, drives post-processing for the whole
            // batch.
            mInFlightQueryDescriptor = new MediaContentQueryDescriptor(mFilteredQueryDescriptor);

            if (mInFlightQueryQueue.size() > 0) 
            {
                executeMediaQuery(mInFlightQueryQueue.get(0));
            }
        }
    }

    /**
     * Each query gets a new token, which is what cancel aborts.
     */
    private void executeMediaQuery(MediaQuery query)
    {
        synchronized (mInFlightQueryQueue)
        {
            MediaLibrary library = MediaLibrary.getInstance();

            mInFlightQueryToken = library.newOperationToken();

            library.executeQuery(query, 3, mInFlightQueryToken, this);
        }
    }

    @Override
    public final void mediaLibraryDidFinishQuery(MediaLibrary mediaLibrary, MediaQuery query, List<MediaEntity2> result,
            Exception exception)
    {
        synchronized (mInFlightQueryQueue)
        {
            // Only the current batch is processed. executeMediaQueries clears and refills the
            // queue, so a late callback for a query from an earlier batch finds nothing here and
            // returns without touching this batch's token or descriptor or notifying the delegate.
            if (mInFlightQueryQueue.indexOf(query) == -1)
                return;

            MediaContentQueryDescriptor descriptor = mInFlightQueryDescriptor;
            // True when the flags hold any of bits 2, 4 or 8, meaning some group query was
            // requested; this decides below whether album results are flattened.
            boolean combinedResults = (descriptor.getFlags() & 0xe) != 0;
            boolean hasSharedEvents = (descriptor.getSharesType() != 0);

            // The query that owned this token has finished, so cancel has nothing to abort until
            // the next query starts.
            mInFlightQueryToken = null;

            // A canceled batch reports AbortedException even if the library returned results, and
            // those results are discarded below.
            if (mInFlightQueryCanceled)
            {
                exception = new AbortedException();
            }

            if (result != null)
            {

                // Types 4 and 5 come only from createSharingEventsQuery. Their ShareEvents are
                // kept apart, and any other entity kinds in those results are ignored.
                if ((query.getType() == 5)
                        || (query.getType() == 4))
                {
                    for (MediaEntity2 entity : result)
                    {
                        if (entity instanceof ShareEvent)
                            mInFlightShareEventResult.add((ShareEvent) entity);
                    }
                }
                else
                {
                    for (MediaEntity2 entity : result)
                    {
                        if (entity instanceof MediaEntity)
                            mInFlightQueryResult.add((MediaEntity) entity);
                    }
                }
            }

            // On any error the whole batch is abandoned: remaining queries never run and partial
            // results are dropped, so the delegate gets a null list with the exception.
            if (exception != null)
            {
                mInFlightQueryQueue.clear();
                mInFlightQueryResult.clear();
                mInFlightShareEventResult.clear();
            }

            List<MediaEntity> queryResult = null;

            if (exception == null)
            {
                // Removing the finished query brings the next one to the head of the queue.
                mInFlightQueryQueue.remove(query);

                while (!mInFlightQueryQueue.isEmpty())
                {
                    MediaQuery inFlightQuery = mInFlightQueryQueue.get(0);

                    // After a share query, a later query with no matching share events is dropped
                    // instead of run. For the ones that survive, restrictQueryByEvents has already
                    // added the ID predicate.
                    if (hasSharedEvents
                            && !restrictQueryByEvents(inFlightQuery, mInFlightShareEventResult))
                    {
                        mInFlightQueryQueue.remove(inFlightQuery);
                        continue;
                    }

                    // Returns while queries remain; the next callback continues the chain, so the
                    // post-processing below runs once, after the last query.
                    executeMediaQuery(inFlightQuery);
                    return;
                }

                // The order of steps matters. Share merging and flattening change which entities
                // exist, and the curated filter removes entries before sorting. Sorting comes
                // before grouping, so each kind keeps its sorted order.
                List<MediaEntity> output = mInFlightQueryResult;

                if (hasSharedEvents)
                    output = transformSocialInfo(output, mInFlightShareEventResult);

                // Flattening runs only for an album query with a parent group when group flags are
                // set.
                if (combinedResults && (descriptor.getGroup() != null) && descriptor.isAlbumQuery())
                {
                    output = flattenGroups(output, descriptor.includesParentGroups());
                }

                // Works in place on output rather than returning a new list.
                postQueryFilterResults(output, descriptor);

                if (mInFlightSortComparator != null)
                {
                    TagLogger.error("RP-MediaLibrary","query -- manual sorting start" + mInFlightSortComparator);
                    Collections.sort(output, mInFlightSortComparator);
                    TagLogger.error("RP-MediaLibrary","query -- manual sorting end " + mInFlightSortComparator);
                }
                
                // filterResults and filterGroupedResults return their input unchanged in this
                // class; they are protected hooks that subclasses can override.
                output = filterResults(output, descriptor);
                
                if (descriptor.isGroupedByEntityType()) 
                {
                    TagLogger.debug("RP-MediaLibrary","query --  grouping by entity start" + descriptor);

                    output = groupResultsByEntityType(output, descriptor);

                    TagLogger.debug("RP-MediaLibrary","query --  grouping entity end" + descriptor);
                }

                queryResult = filterGroupedResults(output, descriptor);
    
            }

            // In-flight fields are reset before notifying, so a new batch can start from the
            // delegate callback.
            mInFlightQueryResult = null;
            mInFlightQueryDescriptor = null;
            mInFlightQueryCanceled = false;

            TagLogger.debug("RP-MediaLibrary","query --  query end, before UI notification");

            // Passes forceRefresh false, so showEmpty is false for results from this path.
            onQueryDidEnd(queryResult, descriptor, false, exception);
        }
    }

    /**
     * Posted rather than called directly, so the delegate runs on its handler's thread; any
     * exception it throws is printed and swallowed.
     */
    private void onQueryWillBegin()
    {
        if (mDelegate != null)
        {
            mDelegateHandler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mDelegate.mediaContentQueryWillBegin(MediaContentQuery.this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The result is wrapped on the handler's thread. Exceptions thrown by the delegate are printed
     * and not rethrown.
     */
    private void onQueryDidEnd(final List<MediaEntity> queryResults,
            final MediaContentQueryDescriptor descriptor, final boolean forceRefresh,
            final Exception exception)
    {
        if (mDelegate != null)
        {
            mDelegateHandler.post(new Runnable()
            {
                public void run()
                {
                    // Every call in this class passes forceRefresh false, so showEmpty is false
                    // here.
                    final boolean showEmpty = ((forceRefresh == true) && (descriptor.isShowEmpty() == true));
                    MediaContentQueryResult queryResultSnapshot = null;

                    if (queryResults != null)
                    {
                        try
                        {
                            // If there aren't any devices to display data for, then queryResult will
                            // be null.
                            Collection<Device> devices = descriptor
                                    .includesAllDevices() ? DeviceManager.getInstance()
                                    .getDevicesWithFlags(descriptor.getOptions())
                                    : DeviceManager.getInstance().getConnectedDevices(
                                            descriptor.getOptions());

                            // With no devices for the descriptor's options, even a non-null result
                            // list is replaced by a snapshot of a null list below.
                            if (devices.size() > 0)
                                queryResultSnapshot = new MediaContentQueryResult(
                                        queryResults, showEmpty);

                        }
                        catch (Exception e)
                        {
                            // A failure while looking up devices or building the snapshot also
                            // falls back to the null-list snapshot.
                            queryResultSnapshot = null;
                        }
                    }

                    if (queryResultSnapshot == null)
                        queryResultSnapshot = new MediaContentQueryResult(null, showEmpty);
                
                    try
                    {
                        MediaContentQuery.this.mDelegate.mediaContentQueryDidEnd(
                                MediaContentQuery.this, queryResultSnapshot, exception);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Maps query type 0 to event type 1 and type 1 to event type 2. Type 5 passes untouched, and
     * any other type keeps event type 0. Shared refs of matching events become an ID predicate
     * with code 5. Example: a type-0 query with events of types 1, 1 and 2 gets the two type-1
     * refs and returns true. With no type-1 events it returns false and the caller drops the
     * query.
     */
    private boolean restrictQueryByEvents(MediaQuery query, List<ShareEvent> inFlightShareEventsResult)
    {
        boolean hasEvents = true;
        List<Long> events = new ArrayList<Long>(); 
        int eventType = 0;

        switch (query.getType())
        {
        case 0:
            eventType = 1;
            break;

        case 1:
            eventType = 2;
            break;

        case 5:
            return hasEvents;

        default:
            break;
        }

        for (ShareEvent shareEvent : inFlightShareEventsResult)
        {
            if (shareEvent.getEventType() == eventType)
            {
                events.add(shareEvent.getSharedRef());
            }
        }

        hasEvents = !events.isEmpty();

        if (hasEvents)
        {
            MediaPropertyPredicate ormPredicate = new MediaPropertyPredicate(events, DatabaseSchema.idProperty, 5);
            query.addPredicate(ormPredicate);
        }
        
        return hasEvents;
    }
  
    /**
     * Returns at once unless flag bit 8 is set and the descriptor is not free form. Removal goes
     * through the iterator, which lets it edit results while looping.
     */
    private void postQueryFilterResults(List<MediaEntity> results, MediaContentQueryDescriptor descriptor)
    {
        int groupType = descriptor.getFlags(); 
        boolean isCurated = ((groupType & 8) != 0);
        boolean freeForm = descriptor.isFreeForm();
        
        if (!isCurated || freeForm) 
            return;
        
        // In curated mode, filter out curated RealTimes groups
        Iterator<MediaEntity> iterator = results.iterator();
        while (iterator.hasNext())
        {
            final MediaEntity entity = iterator.next();

            if (entity.isRealTimesGroup() && entity.isCuratedRealTimesGroup())
            {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps non-group entities as they are and replaces each group with its subgroups, then its
     * items, preceded by the group itself when isArrangedInAlbumView is true. Only one level is
     * expanded. Example: [G(g1; i1, i2), i3] without the group gives [g1, i1, i2, i3].
     */
    private List<MediaEntity> flattenGroups(List<MediaEntity> result, boolean isArrangedInAlbumView)
    {
        List<MediaEntity> results = new ArrayList<MediaEntity>(result.size());

        for (final MediaEntity entity : result)
        {
            if (entity instanceof MediaItemGroup)
            {
                MediaItemGroup group = (MediaItemGroup) entity;

                if (entity.isAlbumGroup())
                {
                    group.getIntrinsicRealTimesGroup();
                }

                if (isArrangedInAlbumView)
                    results.add(group);

                results.addAll(group.getGroups());
                results.addAll(group.getItems());
            }
            else
            {
                results.add(entity);
            }
        }
        
        return results;
    }

    /**
     * Builds a new list driven by the share events rather than by the input. Entities that no
     * qualifying event points at are dropped, and one entity can appear once per event. Items are
     * keyed by object ID, virtual items by the ID of their filterShared item (skipped when null),
     * and groups by their own ID.
     */
    private List<MediaEntity> transformSocialInfo(List<MediaEntity> inputData, List<ShareEvent> events)
    {
        List<MediaEntity> newResults = new ArrayList<MediaEntity>(inputData.size());

        Set<Long> referencedItemIds = new HashSet<Long>(); 
        Set<Long> referencedGroupIds = new HashSet<Long>();
        HashMap<Long, MediaEntity> itemsMap = new HashMap<Long, MediaEntity>();
        HashMap<Long, MediaEntity> groupsMap = new HashMap<Long, MediaEntity>();
        
        for (MediaEntity entity : inputData)
        {
            if (entity instanceof VirtualMediaItem)
            {
                MediaItem sharedItem = ((VirtualMediaItem) entity).filterShared();
                
                if (sharedItem != null)
                    itemsMap.put(sharedItem.getObjectID(), entity);
            }
            else if (entity instanceof MediaItem)
            {
                itemsMap.put(entity.getObjectID(), entity);
            }
            else if (entity instanceof MediaItemGroup)
            {
                groupsMap.put(entity.getObjectID(), entity);
            }
        }

        for (ShareEvent event : events) 
        {
            boolean isFromEvent = false;         
            boolean isConversationEventInFlight = false;
            for (ShareParticipant participant : event.getParticipants())
            {
                // The loop stops at the first participant whose status is not 2 and whose flags
                // have bit 2, so an event qualifies when any participant does. An event with no
                // participants never qualifies.
                isConversationEventInFlight = ((participant.getStatus() != 2) && (participant.getFlags() & 2) != 0);
                if (isConversationEventInFlight)
                    break;
            }
                
            if (isConversationEventInFlight)
            {
                isFromEvent = event.isShareFrom();
                int targetType = event.getEventType();

                MediaEntity result = null;
                long targetId = event.getSharedRef();
                boolean targetIsItem = false;

                // Event type 1 looks in the item map and type 2 in the group map; other types find
                // nothing, so the event is skipped.
                switch (targetType)
                {
                case 1:
                {
                    result = itemsMap.get(targetId);
                    targetIsItem = true;

                    break;
                }

                case 2:
                    result = groupsMap.get(Long.valueOf(targetId));

                    break;

                default:
                    break;
                }

                if (result != null)
                {
                    // A share-from event counts only when the entity's share state has bit 8;
                    // share-to events always count.
                    if ((isFromEvent == false)
                            || ((result.getShareState() & 8) != 0))
                    {
                        Long objId = Long.valueOf(result.getObjectID());
                        // Items and groups keep separate seen-sets, so an item and a group with
                        // the same object ID do not collide.
                        boolean hasObjId = targetIsItem ? referencedItemIds.contains(objId)
                                : referencedGroupIds.contains(objId);

                        if (hasObjId == false)
                        {
                            // this is a new reference to the object
                            if (targetIsItem == true)
                                referencedItemIds.add(objId);
                            else
                                referencedGroupIds.add(objId);
                        }
                        else
                        {
                            // the object is part of the result set so we need
                            // to find a container to put the share info into

                            // if it is a share to, then we need to find the same reference in the list and
                            // append the share to information
                            if (isFromEvent == false)
                            {
                                // Only the last entry of newResults is checked, so participants
                                // merge only when events for the same object and the same event ID
                                // arrive one after another. Example: share-to events E1, E1 for
                                // item 42 give one row with both participant lists, while E1, E2
                                // give two rows.
                                MediaEntity objectToBeMerged = null;

                                if (newResults.isEmpty() == false)
                                    objectToBeMerged = newResults.get(newResults.size() - 1);
                                
                                if ((objectToBeMerged != null)
                                        && (objectToBeMerged.getObjectID() == objId.longValue()))
                                {
                                    String firstId = objectToBeMerged.getConversationEvent().getEventId();
                                    String secondId = event.getEventId();
                       
                                    if ((firstId != null) && (secondId != null) && (firstId.equals(secondId)))
                                    {
                                        // if the next media entity in the participant 
                                        // matches the current media entity,
                                        // reuse the the past media entity
                                        objectToBeMerged.getConversationEvent().getParticipants().addAll(event.getParticipants());
                                        continue;
                                    }                               
                                }
                            }

                            // A repeated object gets a fresh entity of the same kind, so that each
                            // row can carry its own participants and conversation event.
                            if (result instanceof MediaItemGroup)
                            {
                            	if (result.isAlbumGroup())
                            		result = new AlbumGroup(result.getValues(), false);
                            	else if (result.isRealTimesGroup())
                            		result = new RealTimesGroup(result.getValues(), false);
                            	else if (result.isEventGroup())
                            		result = new EventGroup(result.getValues(), false);
                            	else
                            		log("transformSocialInfo: Unexpected group type, please add it " + String.valueOf(result.getClass()));
                            }
                            else if (result instanceof VirtualMediaItem)
                            {
                                result = new VirtualMediaItem(((VirtualMediaItem) result).loadOrientationFromFile());
                            }
                            else if (result instanceof MediaItem)
                            {
                                result = new MediaItem(result.getValues(), false);
                            }
                            else
                            {
                                // other entity kinds are skipped
                                continue;
                            }

                            // Non-virtual copies are given the object ID explicitly so the copy
                            // matches the original ID.
                            if (result.isVirtual() == false)
                                result.setObjectID(objId);
                        }

                        if (isFromEvent)
                            result.setSharedFromParticipants(event.getParticipants());
                        else
                            result.setSharedToParticipants(event.getParticipants());
                       
                        result.setConversationEvent(event); // save ShareEvent object to result
                        
                        newResults.add(result);
                    }
                }
            }
        }

        return newResults;
    }

    protected List<MediaEntity> filterResults(List<MediaEntity> results, MediaContentQueryDescriptor descriptor) 
    {
        return results;
    }
    
    /**
     * Places all groups first and then all items, each in their incoming order; entities that are
     * neither are dropped. Example: [i1, g1, i2, g2] becomes [g1, g2, i1, i2].
     */
    protected List<MediaEntity> groupResultsByEntityType(List<MediaEntity> inputData, MediaContentQueryDescriptor descriptor) 
    {
        List<MediaEntity> results = new ArrayList<MediaEntity>(inputData.size());
        
        for (final MediaEntity entity : inputData)
        {
            if (entity instanceof MediaItemGroup)
                results.add(entity);
        }

        for (final MediaEntity entity : inputData)
        {
            if (entity instanceof MediaItem)
                results.add(entity);
        }
        
        return results;
    }

    /**
     * This is the last step before the delegate sees the list.
     */
    protected List<MediaEntity> filterGroupedResults(List<MediaEntity> results, MediaContentQueryDescriptor descriptor) {
        return results;
    }
    
    /**
     * Logs at error level under its own tag, prefixed with this instance's string form.
     */
    private void log(String message)
    {
        TagLogger.error("RP-Application", "[" + this + "] " + message);
    }
}
