/*
 * Serves paged description lists to a paging activity: it builds a query for each page, sends it
 * by item type to a remote, local or saved-story endpoint, and handles results in an inner
 * callback that updates the adapter on the UI thread. Each page becomes a description container,
 * and a RAM handler keyed by query hash can supply one before any request. Containers are cached
 * per instance; a static registry of live mechanisms and a static page total let each instance
 * count the pages others hold and make them trim once the shared limit is reached. The constructor
 * registers the instance, and onResume unregisters it and drops its references.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.inject.Provider;

@AutoFactory
public class DynamicListsPagingMechanism extends AbstractListPagingMechanism<DescriptionItem> implements OnDescriptionContainerListener {

    /**
     * Static and shared by all instances. It sets the per-mechanism container limit (10), the
     * shared limit totalPageLimit (2 * 10 = 20) and neighbourInterval (Math.round(10 * 0.25f) =
     * Math.round(2.5f) = 3).
     */
    private static int maxSize = 10;
    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;
    private final Provider<LocalDataEndPoint> localEndPointProvider;
    private final Provider<SavedStoryEndPoint> savedStoryEndPointProvider;
    private final PageCountHelper pageCountHelper;
    private final RamDescriptionContainerHandler ramHandler;

    /**
     * Cap on the containers held by all registered mechanisms together; onContainerUpdated
     * compares otherPages plus this instance's count against it.
     */
    private final int totalPageLimit;
    /**
     * Shared total that only freeContainers recomputes, so between those calls it can lag behind
     * the real counts the constructor checks it against.
     */
    private static int totalPages = 0;
    /**
     * Number of containers held by the other registered mechanisms. It is set in the constructor
     * or in freeContainers and is not updated when those mechanisms change on their own.
     */
    private int otherPages;
    /**
     * Registry of live mechanisms, held in a plain ArrayList shared across instances. The
     * constructor moves this instance to the end, onResume removes it, and freeContainers walks it
     * to trim the others.
     */
    private static ArrayList<OnDescriptionContainerListener> activeMechanisms = new ArrayList<OnDescriptionContainerListener>();

    /**
     * Built once in the constructor. It holds this mechanism only through a WeakReference, so a
     * pending request does not keep the mechanism reachable.
     */
    final AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> guiCallback;
    /**
     * Never reassigned in this class, so refreshIfStale always takes the oldest-but-not-neighbours
     * branch here.
     */
    private CacheMaintenanceAlgorithm cacheAlgorithm = CacheMaintenanceAlgorithm.REMOVE_OLDEST_BUT_NOT_NEIGHBOURS;
    private int neighbourInterval = Math.round(maxSize * 0.25f);

    /**
     * Read by the callback through isEmptyCheckEnabled as one of several conditions before it logs
     * an empty remote result.
     */
    private boolean emptyCheckEnabled = true;
    /**
     * Read through hasFailed; markFailed sets it from both the result and the error paths of the
     * callback.
     */
    private boolean failed;

    public DynamicListsPagingMechanism(@Provided Log log,  @Provided Provider<RemoteDataEndPoint> remoteEndPointProvider,@Provided Provider<LocalDataEndPoint> localEndPointProvider,@Provided Provider<SavedStoryEndPoint> savedStoryEndpointProvider, @Provided OfflineModeManager offlineModeManager,
            @Provided PageCountHelper pageCountHelper, @Provided DialogFactory dialogFactory, @Provided ToastFactory toastFactory,
            @Provided WarningFactory warningFactory, @Provided BaseActivityUtils activityUtils, @Provided ActivityRuntimeState runtimeState, @Provided RamDescriptionContainerHandler ramHandler,
            PagingActivity activity, PagingAdapter<DescriptionItem> adapter, ListQueryDto query, boolean refreshList,
            boolean emptyCheckEnabled) {
        super(log, offlineModeManager, toastFactory, warningFactory, activityUtils, runtimeState, dialogFactory, refreshList, emptyCheckEnabled);
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.localEndPointProvider = localEndPointProvider;
        this.savedStoryEndPointProvider = savedStoryEndpointProvider;
        this.pageCountHelper = pageCountHelper;
        this.ramHandler = ramHandler;
        this.totalPageLimit = 2 * maxSize;
        int pp = maxSize;
        // Must be set before the check below, because freeContainers returns without doing
        // anything while mPagingActivity is null or inactive.
        this.mPagingActivity = activity;

        // At or over the shared limit, the other mechanisms are trimmed and the totals recomputed.
        // Otherwise their counts are only summed: two others holding 8 and 5 containers give
        // otherPages = 13.
        if (totalPages >= totalPageLimit) {
            freeContainers();
        } else {
            otherPages = 0;
            for (OnDescriptionContainerListener anActiveMechanisms : activeMechanisms) {
                if (anActiveMechanisms != this) {
                    otherPages += anActiveMechanisms.getContainerCount();
                }
            }
        }
        // Removing before adding keeps one entry per instance and moves it to the end of the
        // registry, so it is visited last.
        activeMechanisms.remove(this);
        activeMechanisms.add(this);

        this.mAdapter = adapter;
        this.mQuery = query;
        this.setPagingActivity(activity);
        // The page size also turns start items into page numbers in refreshIfStale, for example
        // start item 200 with page size 20 is page 10.
        this.mPageSize = this.pageCountHelper.pageCountFor(this.mQuery);
        if (mPageSize > 0) {
            this.log.d("DynamicListsPagingMechanism", "mMaxSize: %d, mTP: %d, mPP: %d", maxSize, totalPageLimit, pp);
        }
        this.neighbourInterval = Math.round(maxSize * 0.25f);
        // Here this fills the three endpoint fields, and executeQuery needs them; the callback
        // must be built before any query runs.
        this.cancelPendingQueries();

        // The callback captures mDialog as it is at this moment. onError later dismisses that
        // captured dialog, while onResult dismisses the mechanism's current mDialog.
        this.guiCallback = new DescriptionContainerAbstractListGuiCallback<DescriptionItem>(adapter, this.getActivity(), query,
                this, activityUtils, dialogFactory, offlineModeManager, this.listMonitor, this.mPagingActivity, this.mDialog, log);

        // The application context is set only when an activity is already available at
        // construction.
        if (this.getActivity() != null) {
            this.guiCallback.setContext(this.getActivity().getApplicationContext());
        }
    }

    @Override
    protected final void cancelPendingQueries() {
        // Each endpoint is taken from its provider. The casts in executeQuery rely on primary
        // coming from the RemoteDataEndPoint provider and secondary from the LocalDataEndPoint
        // provider.
        this.primaryEndPoint = this.remoteEndPointProvider.get();
        this.secondaryEndPoint = this.localEndPointProvider.get();
        this.savedStoryEndPoint = this.savedStoryEndPointProvider.get();
    }

    /**
     * Dispatches on the query's type string. Matching is exact and case-sensitive, so each string
     * must stay letter for letter. A type not listed issues no request and guiCallback is never
     * invoked. PLAY_NOW_ITEM goes to the local endpoint and saved stories to their own endpoint.
     */
    @Override
    protected final void executeQuery(final ListQueryDto query) {
        this.log.d("DynamicListsPagingMechanism", "callDataFillMethod query.getTypeOfItem(): %s", query.getTypeOfItem());
        // Several types share one endpoint method, so adding a type means placing it in the right
        // group: DOCUMENT and DOCUMENT_FAVORITES both call getSortedList, and the share/selected
        // variants of a playlist or album go to the same call as the plain one.
        if ("MOVIE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyMovie(query, this.guiCallback);
        } else if ("VIDEO_FAVORITES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyMovieFavorites(query, this.guiCallback);
        } else if ("SONG".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMySongs(query, this.guiCallback);
        } else if ("SONG_FAVORITES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMySongFavorites(query, this.guiCallback);
        } else if ("PICTURE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyPicture(query, this.guiCallback);
        } else if ("PICTURE_FAVORITES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyPictureFavorites(query, this.guiCallback);
        } else if ("MONTH_TIMELINE_IMAGES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getPicturesTimeline(query, this.guiCallback);
        } else if ("GALLERY".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyGallery(query, this.guiCallback);
        } else if ("GALLERY_FAVORITES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyGalleryFavorites(query, this.guiCallback);
        } else if ("MONTH_TIMELINE_GALLERY".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getGalleryTimeline(query, this.guiCallback);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getVideosTimeline(query, this.guiCallback);
        } else if ("DOCUMENT".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSortedList(query, this.guiCallback);
        } else if ("DOCUMENT_FAVORITES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSortedList(query, this.guiCallback);
        } else if ("RECENT".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultSortedList(query, this.guiCallback);
        } else if ("ALL".equals(query.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultSortedList(query, this.guiCallback);
        } else if ("ALBUMS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllAlbums(query, this.guiCallback);
        } else if ("ARTISTS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllArtists(query, this.guiCallback);
        } else if ("GENRES".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllGenres(query, this.guiCallback);
        } else if ("PLAYLISTS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllPlaylists(query, this.guiCallback);
        } else if ("COLLECTIONS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllCollections(query, this.guiCallback);
        } else if ("PICTURE_ALBUMS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getAllPictureAlbums(query, this.guiCallback);
        } else if ("GALLERY_ALBUMS".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getGalleryAlbums(query, this.guiCallback);
        } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSongsFromAlbum(query, this.guiCallback);
        } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSongsFromArtist(query, this.guiCallback);
        } else if ("SONG_WITH_SPECIFIC_GENRE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSongsFromGenre(query, this.guiCallback);
        } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSortedCollection(query, this.guiCallback);
        } else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSortedCollection(query, this.guiCallback);
        } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyPictureFromPlaylist(query, this.guiCallback);
        } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getMyPictureFromPlaylist(query, this.guiCallback);
        } else if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getGalleryList(query, this.guiCallback);
        } else if ("GALLERY_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getGalleryList(query, this.guiCallback);
        } else if ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getSortedCollection(query, this.guiCallback);
        } else if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultSortedList(query, this.guiCallback);
        } else if ("LAST_UPLOAD".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultSortedList(query, this.guiCallback);
        } else if ("LAST_DOWNLOAD".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultSortedList(query, this.guiCallback);
        } else if ("REPOSITORY".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getDefaultList(query, this.guiCallback);
        } else if ("PLAY_NOW_ITEM".equals(query.getTypeOfItem())) {
            ((LocalDataEndPoint) this.secondaryEndPoint).getPlayNowItems(query, this.guiCallback);
        } else if ("PICTURE_SELECTED".equals(query.getTypeOfItem())
                || "PICTURE_ALBUMS_SELECTED".equals(query.getTypeOfItem())
                || "GALLERY_SELECTED".equals(query.getTypeOfItem())
                || "GALLERY_ALBUMS_SELECTED".equals(query.getTypeOfItem())
                || "VIDEO_SELECTED".equals(query.getTypeOfItem())
                || "VIDEO_PLAYLIST_SELECTED".equals(query.getTypeOfItem())
                || "SONG_SELECTED".equals(query.getTypeOfItem())
                || "SONG_PLAYLIST_SELECTED".equals(query.getTypeOfItem())
                || "FOLDERS_SELECTED".equals(query.getTypeOfItem())
                || "DOCUMENT_SELECTED".equals(query.getTypeOfItem())) {
            ((RemoteDataEndPoint) this.primaryEndPoint).getUnloggedSortedList(query, this.guiCallback);
        } else if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(query.getTypeOfItem())) {
            // Called without a cast, since savedStoryEndPoint is assigned from its own typed
            // provider.
            this.savedStoryEndPoint.getDescriptions(query, this.guiCallback);
        }
    }

    @Override
    public final void onResume() {
        // Teardown order matters: the registry entry, callback and key stack are cleared first,
        // and the dialog is dismissed before mDialog is set to null below.
        clearSelection();
        // Once removed, freeContainers in other mechanisms no longer counts this instance or asks
        // it to trim.
        activeMechanisms.remove(this);
        this.log.d("DynamicListsPagingMechanism", "remaining pagingMechanism: %d", activeMechanisms.size());
        this.guiCallback.cancel();

        this.mKeyStack.clear();
        if (this.mCurrentContainer != null) {
            this.mCurrentContainer = null;
        }
        ((RemoteDataEndPoint) this.primaryEndPoint).cancel();
        this.mDialogFactory.dismissDialog(this.getActivity(), this.mDialog);
        this.mPagingActivity = null;
        this.mAdapter = null;
        this.mDialog = null;
    }

    public final boolean hasFailed() {
        return failed;
    }

    @Override
    public final void ensureActivity() {
        // The returned activity is discarded; the call is made only for what getActivity does when
        // accessed.
        this.getActivity();
    }

    @Override
    public final void onPause() {
        // Unlike onResume, this keeps the registration, containers and adapter, so loading can
        // start again on the same instance.
        this.guiCallback.cancel();
        this.mDialogFactory.dismissDialog(this.getActivity(), this.mDialog);
    }

    @Override
    protected final void executeQueryAt(final ListQueryDto query, final int position) {
        // Mutates the caller's query, capping it at two concurrent requests before the RAM lookup.
        query.setMaxAllowedConcurrentQueries(2);
        // Looked up by hashCode alone, so any two queries with equal hash codes share a cached
        // container.
        DescriptionContainer<DescriptionItem> container = this.ramHandler.getContainer(query.hashCode());
        if (container != null) {
            this.log.d("DynamicListsPagingMechanism", "refreshList, get existing dc from ram");
            // A container taken from RAM is flagged both for reload and as coming from cache
            // before it is added.
            container.setNeedToReload(true);
            container.setFromRamCache(true);
            this.addContainer(container);
            // The total is taken from the cached container only while it is still unknown (0); a
            // known total is kept.
            if (this.mTotalItems == 0) {
                this.setTotalItems(container.getTotalCount());
            }
            // The adapter is null after onResume, so a cache hit then adds the container without
            // notifying anything.
            if (this.mAdapter != null) {
                this.mAdapter.onPageLoaded(false, 0, container, false);
            }
        } else {
            // On a miss, a placeholder sized by position and mPageSize takes the page's slot.
            NullDescriptionContainer dc = new NullDescriptionContainer(position, this.mPageSize);
            this.addContainer(dc);
        }
    }

    /**
     * Called from onResult. It returns what addContainer reports, which becomes the adapter's
     * isContentUpdated flag, and always overwrites the total with the container's count, unlike
     * executeQueryAt.
     */
    protected final boolean updateSelectedFlags(final DescriptionContainer<DescriptionItem> container) {
        final boolean fromCache = addContainer(container);
        this.setTotalItems(container.getTotalCount());
        return fromCache;
    }

    @Override
    protected final ListQueryDto createQuery(int startItem, int pageSize, String order, String orderDirection) {
        this.log.d("DynamicListsPagingMechanism", "prepareQuery(firstVisibleItem = %d, visibleItemCount = %d)", startItem, pageSize);
        ListQueryDto queryDto;

        // The copy follows the concrete query type so the subclass's own fields survive; any other
        // type is copied as a plain ListQueryDto.
        if (this.mQuery instanceof PathListQueryDto) {
            queryDto = new PathListQueryDto((PathListQueryDto) this.mQuery);
        } else if (this.mQuery instanceof SearchQueryDto) {
            queryDto = new SearchQueryDto((SearchQueryDto) this.mQuery);
        } else if (this.mQuery instanceof SongGroupsQueryDto) {
            queryDto = new SongGroupsQueryDto((SongGroupsQueryDto) this.mQuery);
        } else if (this.mQuery instanceof ShareResourcesQueryDto) {
            queryDto = new ShareResourcesQueryDto((ShareResourcesQueryDto) this.mQuery);
        } else {
            queryDto = new ListQueryDto(this.mQuery);
        }
        queryDto.setStartItem(startItem);
        // End item is start plus page size, clipped to a known total: start 40, size 20, total 50
        // gives 50. A total of 0 counts as unknown, so the end stays 60.
        int tempSize = startItem + pageSize;
        if (mTotalItems != 0 && tempSize > mTotalItems) {
            tempSize = mTotalItems;
        }
        // These values are set again from the original after the copy, so the new query carries
        // them whichever copy constructor ran.
        queryDto.setSavedStoriesFilter(this.mQuery.isSavedStoriesFilter());
        queryDto.setVideosFilter(this.mQuery.isVideosFilter());
        queryDto.setEndItem(tempSize);
        queryDto.setDateRange(this.mQuery.getDateRange());
        queryDto.setSmartAlbumIdentifier(this.mQuery.getSmartAlbumIdentifier());
        return queryDto;
    }

    @Override
    protected final void onContainerUpdated(DescriptionContainer<DescriptionItem> container) {
        // Evicts when this instance holds more than maxSize containers, or when all instances
        // together exceed the limit: 11 > 10, or otherPages 13 + 8 = 21 > 20.
        int size = mKeyStack.size();
        if (size > maxSize || otherPages + size > totalPageLimit) {
            // Chooses one container to evict relative to the updated one. Nothing is removed here
            // if it returns null, but the other mechanisms are still trimmed below.
            DescriptionContainer<DescriptionItem> descriptionContainer = refreshIfStale(container);
            if (descriptionContainer != null) {
                removeContainer(descriptionContainer);
            }
            freeContainers();
        }
    }

    /**
     * Returns the container to evict with respect to the given one, or null when the given one is
     * null or the chosen strategy finds no candidate.
     */
    private DescriptionContainer<DescriptionItem> refreshIfStale(DescriptionContainer<DescriptionItem> descriptionContainer) {
        DescriptionContainer<DescriptionItem> toRemove = null;
        if (descriptionContainer == null) {
            return toRemove;
        }

        switch (this.cacheAlgorithm) {
        case REMOVE_FARTHEST:
            // Needs a non-empty list and takes its first and last entries as the lowest and
            // highest start items. With min 0, max 200 and mid 100, a new start of 40 is <= 100,
            // so the last container is removed.
            int lastIndex = mDescriptionContainers.size() - 1;
            int min = mDescriptionContainers.get(0).getStartItem();
            int max = mDescriptionContainers.get(lastIndex).getStartItem();
            int mid = (min + max) / 2;
            int newStartItem = descriptionContainer.getStartItem();
            boolean shouldRemoveLast = newStartItem <= mid;
            toRemove = shouldRemoveLast ? mDescriptionContainers.get(lastIndex) : mDescriptionContainers.get(0);
            this.log.d("DynamicListsPagingMechanism", "getContainerToRemove: algo=farthest; min=%d, max=%d, mid=%d, newStartItem=%d, removeLast=%b", min,
                    max, mid, newStartItem, shouldRemoveLast);
            break;

        case REMOVE_OLDEST_BUT_NOT_NEIGHBOURS:
            long toRemoveTimeStamp = 0;
            // Each held container is scored by how far its last access lies from the new one's.
            // Only containers more than neighbourInterval pages away get a nonzero score.
            long toAddTimeStamp = descriptionContainer.getLastAccessTimeStamp();
            long interval;
            // Page numbers use integer division: with page size 20, start 200 is page 10, so start
            // 100 (page 5, distance 5 > 3) is scored and start 160 (page 8, distance 2) scores 0.
            int toAddPNo = descriptionContainer.getStartItem() / this.mPageSize, toRemovePNo;
            for (DescriptionContainer<DescriptionItem> dc : this.mDescriptionContainers) {
                interval = 0;
                toRemovePNo = dc.getStartItem() / this.mPageSize;
                if (Math.abs(toAddPNo - toRemovePNo) > this.neighbourInterval) {
                    // pages within the neighbour range are kept for prefetching
                    interval = Math.abs(dc.getLastAccessTimeStamp() - toAddTimeStamp);
                }
                // Ties go to the later container because of >=, and a neighbour with score 0 can
                // still be picked when no farther one scores above 0. Containers starting at item
                // 0 or 1 are never chosen.
                if (interval >= toRemoveTimeStamp
                        && 1 < dc.getStartItem()) {
                    toRemoveTimeStamp = interval;
                    toRemove = dc;
                }
            }

            if (toRemove != null) {
                // Only the log message differs, depending on whether the page being added is the
                // current page.
                if (toAddPNo == this.mCurrentPageNumber) {
                    log.d("DynamicListsPagingMechanism", "prefect failed, to replace container, toAdd {pNo: %d}, toRemove {pNo: %d}, current {pNo: %d}, interval: %dms",
                            toAddPNo, toRemove.getStartItem() / this.mPageSize, mCurrentPageNumber,
                            (toAddTimeStamp - toRemove.getLastAccessTimeStamp()));
                } else {
                    log.d("DynamicListsPagingMechanism", "to replace container, toAdd {pNo: %d}, toRemove {pNo: %d}, current {pNo: %d}, interval: %dms",
                            toAddPNo, toRemove.getStartItem() / this.mPageSize, mCurrentPageNumber,
                            (toAddTimeStamp - toRemove.getLastAccessTimeStamp()));
                }
            }
            break;

        default:
            // Takes the first entry of the key stack.
            toRemove = this.mKeyStack.get(0);
            break;
        }
        return toRemove;
    }

    @Override
    public final boolean hasMorePages() {
        // Fixed to true for this mechanism, whatever has been loaded.
        return true;
    }

    @Override
    public final boolean isEndReached() {
        // Also fixed to true.
        return true;
    }

    @Override
    public final AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> getGuiCallback() {
        return guiCallback;
    }

    @Override
    public final int trimContainers() {
        int freed = 0;
        while (1 < mKeyStack.size()) {
            DescriptionContainer<DescriptionItem> container = refreshIfStale(mCurrentContainer);
            if (container != null) {
                removeContainer(container);
                freed++;
            } else {
                break;
            }
        }
        return freed;
    }

    @Override
    public final int getContainerCount() {
        // The key stack size is what counts as this mechanism's pages in the shared totals.
        return mKeyStack.size();
    }

    /**
     * Does nothing unless the paging activity is present and active. Otherwise it trims every
     * other registered mechanism, then recounts all of them, this one included.
     */
    private void freeContainers() {
        if (mPagingActivity == null || !mPagingActivity.isActive()) {
            return;
        }

        int freed = 0;
        int tp = 0;

        for (OnDescriptionContainerListener pagingMechanism : activeMechanisms) {
            if (pagingMechanism != this) {
                freed += pagingMechanism.trimContainers();
            }
            // Counted after trimming, so the total reflects what remains: this 6 plus others
            // trimmed to 1 and 1 gives totalPages 8 and otherPages 2.
            tp += pagingMechanism.getContainerCount();
        }
        totalPages = tp;
        this.otherPages = totalPages - mKeyStack.size();
        // Any eviction clears the whole RAM handler, dropping cached containers for every query,
        // not only those of the trimmed pages.
        if (freed > 0) {
            ramHandler.clearAll();
        }
        log.d("DynamicListsPagingMechanism", "free containers, {tP: %d, oP: %d, fC: %d}", totalPages, this.otherPages, freed);

    }


    final boolean hasPendingLoad() {
        // Reports the base class's showProgress, which the callback uses to decide whether to
        // dismiss the loading dialog.
        return showProgress;
    }

    @Override
    protected final boolean needsRefresh(int startItem) {
        // With a total of 0, only start items of 0 or below qualify.
        return startItem <= mTotalItems;
    }

    final void markFailed(boolean value) {
        this.failed = true;
    }

    @Override
    protected final void onDialogCancelled() {
        // Skipped after onResume, when the adapter and activity are null. Otherwise it reports a
        // load error with no exception, cancels the callback and hides the loading state.
        if (mAdapter != null && mPagingActivity != null) {
            mAdapter.onLoadError(null, false);
            this.guiCallback.cancel();
            mDialogFactory.dismissDialog(getActivity(), mDialog);
            getPagingActivity().hideLoading();
        }
    }

    /**
     * Extends the raw AbstractListGuiCallback, so onResult receives an Object and casts it to a
     * DescriptionContainer.
     */
    static class DescriptionContainerAbstractListGuiCallback<T extends AbstractDescriptionItem> extends AbstractListGuiCallback {
        final ListQueryDto query;
        private final Activity activity;
        private final PagingActivity pagingActivity;
        final PagingAdapter<T> adapter;
        final WeakReference<DynamicListsPagingMechanism> mechanismRef;
        final BaseActivityUtils activityUtils;
        final DialogFactory dialogFactory;
        final OfflineModeManager offlineModeManager;
        private final ProcessingMonitor processingMonitor;
        private final Dialog dialog;
        final Log logger;

        /**
         * When run, tells the adapter its data changed, guarded against a null adapter.
         */
        private Runnable refreshAction = new Runnable() {
            @Override
            public void run() {
                if(adapter != null) {
                    adapter.onDataChanged();
                }
            }
        };

        public DescriptionContainerAbstractListGuiCallback(PagingAdapter<T> adapter, Activity activity, ListQueryDto query,
                DynamicListsPagingMechanism mechanism, BaseActivityUtils activityUtils,
                DialogFactory dialogFactory, OfflineModeManager offlineModeManager, AbstractListPagingMechanism.ProcessingMonitor processingMonitor, PagingActivity pagingActivity, Dialog dialog, Log log) {
            super(log);
            this.adapter = adapter;
            this.activity = activity;
            this.query = query;
            // Wrapped weakly, so each use of mechanismRef.get() can return null once the mechanism
            // has been collected.
            this.mechanismRef = new WeakReference<DynamicListsPagingMechanism>(mechanism);
            this.activityUtils = activityUtils;
            this.dialogFactory = dialogFactory;
            this.offlineModeManager = offlineModeManager;
            this.processingMonitor = processingMonitor;
            this.pagingActivity = pagingActivity;
            this.dialog = dialog;
            this.logger = log;
        }

        @Override
        public final void onResult(final Object result) {
            final DescriptionContainer dc = (DescriptionContainer) result;
            // The processing monitor is stopped on the calling thread before any UI work is
            // posted.
            processingMonitor.stop();
            logger.d("DynamicListsPagingMechanism", "onSuccess consumeOnSuccessCallback");

            // All UI handling is posted with runOnUiThread. With no activity captured at
            // construction, a result is dropped after the monitor stops.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Returns when the adapter is gone, the mechanism has been collected or
                        // its paging activity was cleared, as onResume does.
                        if (adapter == null || mechanismRef.get() == null || mechanismRef.get().getPagingActivity() == null) {
                            return;
                        }

                        // The cancellation state is read once, before the work below, and reused
                        // in the empty check.
                        final boolean isCancelled = isCancelled();
                        mechanismRef.get().ensureActivity();

                        // For non-path queries the path is empty, so in the empty check an ALL
                        // query passes only when its path is exactly "/".
                        String path = query instanceof PathListQueryDto ? ((PathListQueryDto) query).getPath() : "";

                        mechanismRef.get().getPagingActivity().hideLoading();
                        // The dialog is dismissed only while a load is pending and either a result
                        // arrived or the app is in offline mode.
                        if (mechanismRef.get().hasPendingLoad() && ( dc != null || offlineModeManager.isAppInOfflineMode())) {
                            dialogFactory.dismissDialog(mechanismRef.get().getActivity(), mechanismRef.get().mDialog);
                        }

                        // A null result leaves the loading indicator hidden but gives the adapter
                        // no call at all.
                        if (dc == null) {
                            logger.d("DynamicListsPagingMechanism", "response is null, return");
                            return;
                        }
                        mechanismRef.get().markFailed(true);

                        // With a total of 0 or less and shouldShowEmptyMessage true, the adapter
                        // gets a load error and a toast; in that branch the container is never
                        // added.
                        if (dc.getTotalCount() <= 0 && activityUtils.shouldShowEmptyMessage()) {
                            adapter.onLoadError(null, false);
                            mechanismRef.get().showToast(mechanismRef.get().getString(R.string.fb));
                        } else {
                            boolean isContentUpdated = mechanismRef.get().updateSelectedFlags(dc);

                            // A positive total loads the page. Otherwise a search query gets the
                            // toast and returns, and other queries report an error with the
                            // container's final flag.
                            if (dc.getTotalCount() > 0) {
                                adapter.onPageLoaded(false, 0, dc, isContentUpdated);
                            } else {
                                if(query instanceof SearchQueryDto) {
                                    adapter.onLoadError(null, false);
                                    mechanismRef.get().showToast(mechanismRef.get().getString(R.string.fb));
                                    return;
                                }
                                adapter.onLoadError(
                                        new ModelException("err_need_clear_thumbnails"), dc.isFinalContainer());
                            }

                            // Every condition must hold, and the outcome is only a debug log of
                            // the query.
                            if (mechanismRef.get().isEmptyCheckEnabled() && dc.getTotalCount() == 0 && !activityUtils.shouldShowEmptyMessage()
                                    && (!query.getTypeOfItem().equals("ALL") || "/".equals(path))
                                    && !isCancelled && mechanismRef.get().getTotalItemCount() == 0) {
                                logger.d("DynamicListsPagingMechanism", "empty remote: query: %s",
                                        query);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Runs on the calling thread, not the UI thread. The mechanism is read once, and the steps
         * that need it are skipped if it has already been collected.
         */
        @Override
        public final void onError(final Exception error) { // NOSONAR
            logger.d("DynamicListsPagingMechanism", "onError(%s)", error);

            // The quiet flag and the mechanism are read once at the start, so later steps use the
            // same values even if the reference is cleared meanwhile.
            final boolean queryIsQuiet = query.isQuietQuery();
            final DynamicListsPagingMechanism mechanism = mechanismRef.get();
            if (mechanism != null) {
                mechanism.markFailed(true);
            }
            final boolean isCancelled = isCancelled();
            processingMonitor.stop();

            if (adapter != null) {
                adapter.onLoadError(error, false);
            }
            if (pagingActivity != null) {
                pagingActivity.hideLoading();
            }
            // Dismisses the dialog captured when the callback was built, not the mechanism's
            // current mDialog.
            if (mechanism != null && mechanism.hasPendingLoad()) {
                dialogFactory.dismissDialog(mechanism.getActivity(), dialog);
            }

            if (error != null) {
                String msg = error.getMessage();
                if (!TextUtils.isEmpty(msg)) {
                    logger.d("DynamicListsPagingMechanism", "onError(), msg: %s", msg);
                }
            }
            // The base class handling runs after the adapter, loading view and dialog have been
            // dealt with.
            super.onError(error);
            boolean cannotLogin = false;
            // A cannot-login code, a share-not-found error or a cancelled request shows nothing to
            // the user; for other errors a quiet query is only logged.
            if (error instanceof ModelException) {
                String code = ((ModelException) error).getCode();
                cannotLogin = "err_cannot_login".equals(code);
            }
            if (!cannotLogin && !AbstractListPagingMechanism.isShareNotFound(error) && !isCancelled) {
                if (!queryIsQuiet) {
                    if (mechanism != null) {
                        mechanism.showError(error);
                    }
                } else {
                    logger.d("DynamicListsPagingMechanism", "onError, entered offline mode, silent it");
                }
            }
        }
    }

    final int getTotalItemCount() {
        // Used by the callback's empty check, which requires a total of 0 before it logs an empty
        // remote result.
        return mTotalItems;
    }

    /**
     * Strategies refreshIfStale can use to pick a container to evict; DEFAULT takes the first key
     * stack entry.
     */
    public enum CacheMaintenanceAlgorithm {
        DEFAULT, REMOVE_FARTHEST, REMOVE_OLDEST_BUT_NOT_NEIGHBOURS
    }

    final boolean isEmptyCheckEnabled() {
        return emptyCheckEnabled;
    }

}
