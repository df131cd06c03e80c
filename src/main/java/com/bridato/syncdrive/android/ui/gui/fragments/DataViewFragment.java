/*
 * Shows the list of items chosen by a ListQueryDto in a RecyclerView, as a vertical list, a mosaic
 * grid or a sectioned timeline grid, and handles the options menu, item selection through an
 * action mode, pickers, playback and file actions for that list. onCreate turns the fragment
 * arguments and the choices stored in mPep into this.query. onCreateView then picks a layout
 * manager by viewMode and item type and calls setEmptyView, which creates the item adapter,
 * registers the data observer and, for timeline lists, wraps the adapter in a
 * TimelineSectionedAdapter. Changing group, sort or filter rewrites the argument, releases the
 * adapter and builds a new one through setEmptyView, and the choice is saved under a key made from
 * the adapter type. Menu actions hand FileAction objects to mDownloadHelper, and their results
 * come back through onRefreshAction, onDeleteAction and onAddToAlbumAction; playback runs through
 * one AddCollectionToPlayNowTask at a time.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.content.FileProviderContract;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.TimelineSectionedAdapter;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter;
import com.bridato.syncdrive.android.ui.cast.interfaces.SlideCastingDataLoadListener;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.gui.widget.DividerItemDecoration;
import com.bridato.syncdrive.android.ui.gui.widget.TimelineDeviderDecoratoration;
import com.bridato.syncdrive.android.ui.gui.widget.TimelineLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.TimelineSpanSizeLookup;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.PatternResource;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.FragmentUIHelper;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.mockable.android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

public class DataViewFragment extends AbstractDataFragment implements View.OnTouchListener, MessageLooperThread.RefreshListener, ContentPicker
{

    /**
     * Set from the "is_picker_for_get_content" argument. When true, openItem opens items that have
     * children but requests a thumbnail for plain files, and onPrepareOptionsMenu hides the iM, jG
     * and dw items.
     */
    protected boolean pickerForGetContent;

    /**
     * The "adapter_type" argument as given. Unlike query.getTypeOfItem it is not remapped by the
     * filter, and it forms the middle of the stored preference keys, e.g. "SONG" gives
     * "dvfgb_SONG_1".
     */
    String adapterType;

    @Inject FragmentAlbumHelper mFragmentAlbumHelper;

    @Inject AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;

    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;

    @Inject DescriptionItemAdapterFactory mDescriptionItemAdapterFactory;

    @Inject DeletePlaylistActionFactory mDeletePlaylistActionFactory;

    @Inject FragmentUIHelper mFragmentUIHelper;

    @Inject NewAlbumHelperFactory mNewAlbumHelperFactory;

    @Inject SlideshowDescriptionConverter converter;

    @Inject SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject FavoriteFileActionFactory mFavoriteFileActionFactory;

    @Inject IntentBuilder mIntentBuilder;

    @Inject ShareOptionsHelper mShareOptionsHelper;

    @Inject NotificationManager mNotificationManager;

    @Inject PlayNowTaskFactory mPlayNowTaskFactory;

    @Inject MessageLooperThread mMessageLooperThread;

    @Inject UploadStatusUiUpdater mUploadStatusUiUpdater;

    @Inject VaultSyncManager mVaultSyncManager;

    @Inject DescriptionFilesVisitorFactory mDescriptionFilesVisitor;

    @Inject BatteryState mBatteryState;

    @Inject NabUiUtils mNabUiUtils;

    @Inject NabUtil mNabUtils;

    @Inject FileProviderContract mFileProviderContract;

    /**
     * Sectioned wrapper around descriptionItemAdapter, created by setEmptyView only for viewMode 2
     * lists that are not laid out as mosaic. Its positions include section rows, so the click
     * handlers map a position through getWrappedPosition before asking the item adapter.
     */
    TimelineSectionedAdapter timelineAdapter;

    TimelineLayoutManager timelineLayoutManager;

    /**
     * Set when viewMode 1, or viewMode 2 with a mosaic type, is laid out; onConfigurationChanged
     * passes each new configuration to it.
     */
    MosaicLayoutManager mosaicLayoutManager;

    /**
     * Built in onCreateView for timeline lists. setEmptyView hands it each new timeline adapter,
     * so span sizes follow the adapter that is shown after a rebuild.
     */
    TimelineSpanSizeLookup timelineSpanSizeLookup;

    @Inject AddCollectionToPlayNowState mAddCollectionToPlayNowState;

    /**
     * 0 applies no extra filter, 2 turns on the videos filter and 3 the saved-stories filter,
     * while 1, 2 and 3 each show a label in filterView. A value of -1 is not written to the stored
     * preference.
     */
    int filterBy = 0;

    private boolean pickerForSharing;

    /**
     * Built by setupTabletHeader for path queries. While it is non-null, position 0 of a viewMode
     * 0 list opens this folder instead of an item, and back press on an empty "ALL" list opens it
     * as well.
     */
    private FolderDescriptionItem folderHeaderItem;

    /**
     * Set to true only when a path query has a null path and the fragment is not a non-handset
     * root folder.
     */
    private boolean showEmptyPath;

    /**
     * True after setupTabletHeader has built the folder header, false when the path was missing.
     */
    private boolean headerReady;

    /**
     * From the "non_handset_root_folder" argument. While true, the adapter data observer ignores
     * changes, and setupTabletHeader builds a header even when the path is null.
     */
    private boolean nonHandsetRootFolder;

    private boolean hideFragmentTitle;

    /**
     * Read from the "number_of_elements" argument, with the current value as the default.
     */
    int numberOfElements;

    TextView filterView;

    /**
     * The play-now task this fragment owns. cancelPendingTask cancels it before each new one is
     * created and in onDestroy, so this fragment keeps at most one running.
     */
    private AddCollectionToPlayNowTask addToPlayNowTask;

    /**
     * Becomes true once onCreateActionModeMenu has built a menu; onActionItemClick handles menu
     * items only while it is true, and onActionClick and canSelectItems reset it.
     */
    boolean actionModeShown;

    /**
     * When false, list mode skips addListHeader in onCreateView.
     */
    private boolean showHeaderView = true;
    /**
     * When false, onCreateView attaches an adapter only if one already exists and creates none
     * itself.
     */
    private boolean autoInitData = true;

    /**
     * Key under which this fragment listens on mMessageLooperThread for a group opened through
     * openItem. onResume and onDestroyView remove that listener and null the key.
     */
    private String groupItemKey;

    private boolean hasTabletLayout;

    @Inject TextUtils mTextUtils;

    /**
     * Row value from the group-by dialog (0 or 1). setGroupBy also writes it to the arguments,
     * which onCreate reads before the stored value.
     */
    private int groupBy = 0;

    /**
     * -1 means no choice was made yet; onCreate then derives a default, and saveSortOption skips
     * -1.
     */
    private int sortBy = -1;
    /**
     * From the "is_Fav_type" argument. It turns the options menu off, keeps setEmptyView from
     * linking the pager's data fragment to the adapter, and lets data changes refresh the hosting
     * pager.
     */
    boolean isFavoriteType;

    /**
     * Applies a choice from the filter dialog and does nothing when it equals filterBy. The
     * argument is updated so a recreated fragment keeps the filter, the query type is remapped for
     * it, and the adapter is rebuilt. For example adapterType "GALLERY" with selection 2 turns on
     * the videos filter and stores 2 under "dvffb_GALLERY_1".
     */
    private void setFilterBy(int selection) {
        if (selection != filterBy) {
            filterBy = selection;
            getArguments().putInt("filter_by", selection);
            String typeOfItem = QueryLogicHelper.remapQueryType(adapterType, filterBy);
            // Both filters are cleared first because updateFilterLabel only ever sets them to
            // true; without this a switch from 2 to 3 would leave the videos filter on.
            query.setVideosFilter(false);
            query.setSavedStoriesFilter(false);
            updateFilterLabel(filterBy);
            if (2 == filterBy && !mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
                query.setVideosFilter(true);
            }
            query.setTypeOfItem(typeOfItem);
            // The released adapter is replaced by setEmptyView so the list loads with the changed
            // query; with a null parent, setupTabletHeader falls back to getView for the footer.
            releaseAdapter();
            setEmptyView((View) null);
            if (mPep != null && -1 != filterBy) {
                String adapterFilterType = String.format("dvffb_%s_1", adapterType);
                mPep.setInt(adapterFilterType, filterBy);
            }
        }
    }

    /**
     * True for the gallery or song favorites list shown inside PickerSongsActivity; the data
     * observer finishes that activity once such a list becomes empty.
     */
    private boolean isFavoritesPicker() {
        return query != null
                && ("GALLERY_FAVORITES".equals(query.getTypeOfItem())
                        || "SONG_FAVORITES".equals(query.getTypeOfItem()))
                && getActivity() instanceof PickerSongsActivity;
    }

    /**
     * For favorite-type lists, asks the hosting MusicViewPager or GridListViewPager to refresh its
     * data with the argument false; other hosts and non-favorite lists are left alone.
     */
    private void refreshPagerData() {
        if (isFavoriteType && (getActivity() instanceof MusicViewPager)) {
            ((MusicViewPager) getActivity()).refreshDataView(false);
        }
        if (isFavoriteType && (getActivity() instanceof GridListViewPager)) {
            ((GridListViewPager) getActivity()).refreshAdapterData(false);
        }
    }

    /**
     * The cast needs a DescriptionItem; any other AbstractDescriptionItem throws
     * ClassCastException. Selection itself is done by toggleSelection.
     */
    @Override
    protected final boolean toggleItemSelection(View view, AbstractDescriptionItem item, int position)
    {
        return toggleSelection((DescriptionItem) item, position);
    }

    /**
     * Builds this.query from the fragment arguments before any view exists. Group, sort and filter
     * each take the argument first and then the value stored in mPep under the adapter-type key,
     * so an explicit argument wins over a saved choice. The local named query holds the "query"
     * argument string; the field is always written as this.query here.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setHasOptionsMenu(true);

        String groupDataType = null;

        String repoName = null;
        String query = null;
        String myFilesPath = null;
        String adapterTypeArg = null;

        String collectionName = null;
        String genreName = null;

        String artistName = null;
        String direction = null;
        String querySortBy = null;

        String dateRange = null;
        String shareUId = null;
        String smartAlbumIdentifier = null;

        // Without arguments every local stays null and the fields keep their defaults.
        if (getArguments() != null) {
            adapterTypeArg = getArguments().getString("adapter_type");
            galleryType = getArguments().getByte("fragment_item_type", (byte) 0);
            viewMode = getArguments().getByte("adapter_view_mode", viewMode);

            repoName = getArguments().getString("repository");
            myFilesPath = getArguments().getString("myfiles_path");
            query = getArguments().getString("query");
            showHeaderView = getArguments().getBoolean("show_header_view", true);
            numberOfElements = getArguments().getInt("number_of_elements", numberOfElements);
            nonHandsetRootFolder = getArguments().getBoolean("non_handset_root_folder", false);
            hideFragmentTitle = getArguments().getBoolean("hide_fragment_title", false);
            collectionName = getArguments().getString("collection_name");
            genreName = getArguments().getString("genre_name");
            artistName = getArguments().getString("artist_name");
            dateRange = getArguments().getString("DATE_RANGE");
            querySortBy = getArguments().getString("field");
            direction = getArguments().getString("direction");
            autoInitData = getArguments().getBoolean("auto_init_data_on_create", true);
            isFavoriteType = getArguments().getBoolean("is_Fav_type", false);

            // Share bundle options
            shareUId = getArguments().getString("share_uid");
            smartAlbumIdentifier = getArguments().getString("smartAlbumIdentifer");

            // A non-zero "options_menu_res_id" replaces the menu resource; 0 keeps the one already
            // set.
            int itemsMenuResId = getArguments().getInt("options_menu_res_id", 0);
            if (itemsMenuResId != 0) {
                optionsMenuResId = itemsMenuResId;
            }
            if (isFavoriteType) {
                setHasOptionsMenu(false);
            }

            String adapterGroupByType = String.format("dvfgb_%s_1", adapterTypeArg);
            // With neither a "group_by" argument nor a stored value the result is -1, which the
            // next test rejects, so groupBy stays 0.
            int groupByValue = getArguments().getInt("group_by", mPep.getInt(adapterGroupByType, -1));
            if (groupByValue >= 0) {
                groupBy = groupByValue;
            }

            String adaptersortByType = String.format("dvfsb_%s_1", adapterTypeArg);
            // sortBy stays -1 unless one of the two sources gives 0 or more; the default is then
            // derived after the query is built.
            int sortByValue = getArguments().getInt("sort_by", mPep.getInt(adaptersortByType, -1));
            if(sortByValue >= 0 ){
                sortBy = sortByValue;
            }

            // For galleryType 19 filterBy is left at 0 and no stored filter is read.
            if (19 != galleryType ) {
                String adapterFilterType = String.format("dvffb_%s_1", adapterTypeArg);
                filterBy = getArguments()
                        .getInt("filter_by",
                                mPep.getInt(adapterFilterType,0));
            }

            hasSelectionFilter = getArguments().getBoolean("is_picker");
            pickerForSharing = getArguments().getBoolean("is_picker_for_sharing");
            pickerForGetContent = getArguments().getBoolean("is_picker_for_get_content");
            selectionEnabled = getArguments().getBoolean("is_action_mode_activated");
        }

        adapterType = adapterTypeArg;

        // The query type is the adapter type remapped by the current filter, so filterBy has to be
        // settled before this line.
        groupDataType = QueryLogicHelper.remapQueryType(adapterTypeArg, filterBy);

        this.query = mFragmentQueryLogicHelper.buildListQuery(groupBy, groupDataType, querySortBy, query, myFilesPath, repoName, shareUId,
                getArguments().getString("server"), getArguments().getString("share_location"),
                getArguments().getString("share_sub_folder_link"), getArguments().getString("share_media_server"),
                getArguments().getString("share_dv_server"));

        // A GALLERY picker sorts by the plain adapter type, not the remapped one, and its query
        // gets no fragment item type.
        if (hasSelectionFilter && "GALLERY".equals(adapterTypeArg)) {
            initQuery(this.query, adapterTypeArg, querySortBy, direction, true);
        }
        else {
            initQuery(this.query, groupDataType, querySortBy, direction, true);

            // Only galleryType 19 and 16 are copied into the query.
            if (19 == galleryType) {
                this.query.setFragmentItemType(galleryType);
            }
            if (16 == galleryType) {
                this.query.setFragmentItemType(galleryType);
            }
        }

        boolean isSetDefaultSortOption = false;

        // For an unset sortBy, an "ALL" list defaults to 1 and other types derive it from the
        // query's sort field and direction through timelineSortOrder, so the sort dialog marks the
        // matching row; a query without sorting leaves -1. A set sortBy instead goes through
        // applyDefaultSorting, after initQuery has already applied sorting.
        if(sortBy < 0){
            isSetDefaultSortOption = true;
        }else{
            mFragmentQueryLogicHelper.applyDefaultSorting(sortBy,this.query);
        }

        if(isSetDefaultSortOption){
            if ("ALL".equals(groupDataType)) {
                sortBy = 1;
            }else{
                SortInfoDto sortInfoDto = this.query.getSorting();

                if(sortInfoDto != null) {
                    sortBy = QueryLogicHelper.timelineSortOrder(sortInfoDto.getField(), sortInfoDto.getSortType());
                }
            }
        }

        this.query.setRepoName(repoName);

        this.query.setCollectionName(collectionName);
        this.query.setGenreName(genreName);
        this.query.setArtistName(artistName);

        // The filters are set on the freshly built query here; filter 1 sets neither.
        if (2 == filterBy) {
            this.query.setVideosFilter(true);
        } else if (3 == filterBy) {
            this.query.setSavedStoriesFilter(true);
        }

        if (!android.text.TextUtils.isEmpty(dateRange)) {
            this.query.setDateRange(dateRange);
        }

        this.query.setSmartAlbumIdentifier(smartAlbumIdentifier);

        // hasTabletLayout decides in onPrepareOptionsMenu whether the jG and iM items stay for
        // types listed by hidesSortOnPhone.
        hasTabletLayout = getResources().getBoolean(R.bool.i);
    }

    /**
     * Called from onDestroy and from setSortBy, so the stored value follows each dialog choice at
     * once.
     */
    private void saveSortOption() {
        if (mPep != null && -1 != sortBy) {
            // This key uses the adapter type, e.g. "GALLERY" gives "dvfsb_GALLERY_1", the same
            // key onCreate reads. An unset sortBy (-1) is never written.
            String adapterSortByType = String.format("dvfsb_%s_1", adapterType);
            mPep.setInt(adapterSortByType,sortBy);
        }
    }

    /**
     * Called from onDestroy and from setGroupBy.
     */
    private void saveGroupOption() {
        if (mPep != null && -1 != groupBy) {
            // Like saveSortOption, this key is built from the adapter type, and groupBy -1
            // is skipped.
            String adapterGroupByType = String.format("dvfgb_%s_1",
                    adapterType);

            mPep.setInt(adapterGroupByType, groupBy);
        }
    }

    /**
     * Replaces adapterDataObserver with a new observer; setEmptyView registers it on each adapter
     * it creates. On each change it updates the search count, tells the host activity, and then
     * either handles an empty list or re-enables refresh and removes the overlay.
     */
    private void createDataObserver() {
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // For a non-handset root folder the observer ignores every change.
                if (!nonHandsetRootFolder) {
                    if (query instanceof SearchQueryDto) {
                        updateCountView(getAdapterCount());
                    }

                    notifyObserver(getAdapterCount());

                    // The empty case needs a selectable adapter with no items and no extra items
                    // such as a favorites header. A timeline list then finishes the activity, a
                    // favorites picker finishes it too, and any other list shows the overlay with
                    // the adapter's search value.
                    if (descriptionItemAdapter != null && descriptionItemAdapter.isSelectable()
                            && getAdapterCount() == 0 && descriptionItemAdapter.getExtraItemCount() <= 0) {

                        if (query != null && isTimelineType()) {
                            finishActivity();
                        } else if (isFavoritesPicker()) {
                            getActivity().finish();
                        } else {
                            showOverlay(descriptionItemAdapter.getSearchValue());
                        }
                    }
                    else {
                        // With data present, refresh is allowed again and the pager is refreshed.
                        // For types with a favorites header and no extra items, the adapter is
                        // unlinked from the data fragment before the overlay is removed.
                        refreshEnabled = true;
                        refreshPagerData();
                        if (QueryLogicHelper.hasFavoritesHeader(adapterType)
                                && descriptionItemAdapter.getExtraItemCount() <= 0) {
                            descriptionItemAdapter.setDataViewFragment(null);
                        }
                        removeOverlay();
                    }
                }
            }
        };
    }

    /**
     * Both host checks are false when the fragment is detached, because a null activity is no
     * instance of either pager.
     */
    private boolean isMusicPager() {
        return (getActivity() instanceof MusicViewPager);
    }
    private boolean isGridListPager() { return (getActivity() instanceof GridListViewPager);}

    /**
     * True for the three specific-timeline types; query must be non-null.
     */
    final boolean isTimelineType() {
        return "PICTURES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())
                || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem());
    }

    /**
     * Applies sorting to the query and creates the data observer; isFilterByEnabled plays no part.
     * onCreate calls it once, so the observer exists before setEmptyView registers it.
     */
    private void initQuery(ListQueryDto listQueryDto, String parentUid, String querySortBy, String direction, boolean isFilterByEnabled) {

        mFragmentQueryLogicHelper.applySorting(listQueryDto, parentUid, querySortBy, direction);
        createDataObserver();
    }

    /**
     * R.id.ht stays only when the activity exists and the boolean resource R.bool.j is true. bw
     * and bM are hidden here and shown again by onPrepareOptionsMenu for the types that allow
     * them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(getActivity() == null || !getActivity().getResources().getBoolean(R.bool.j)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
        }
        mFragmentMenuHelper.hideMenuItem(menu, R.id.bw);
        mFragmentMenuHelper.hideMenuItem(menu, R.id.bM);
    }

    /**
     * Runs each time the menu is shown. In picker mode every item is hidden and one is shown
     * again; otherwise a sequence of type checks shows and hides items, and later steps override
     * earlier ones, so the empty-list, print and smart-album steps near the end take precedence.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // For an album get-content picker the GridActivity overlay is hidden; this cast needs the
        // host to be a GridActivity.
        if("GALLERY_WITH_SPECIFIC_ALBUM".equalsIgnoreCase(query.getTypeOfItem()) && pickerForGetContent) {
            ((GridActivity) getActivity()).hideOverlay();
        }

        // A picker shows at most one item: select (hE) for album pickers, or new album/playlist
        // (fu) for types that can create one while refresh is enabled.
        if (hasSelectionFilter) {

            FragmentMenuHelper.hideAllMenuItems(menu);

            if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter,query.getTypeOfItem())) {
                mFragmentMenuHelper.showMenuItem(menu, R.id.hE);
            } else if ((QueryLogicHelper.canCreateAlbum(hasSelectionFilter,query.getTypeOfItem())) && refreshEnabled) {
                mFragmentMenuHelper.showMenuItem(menu, R.id.fu);
            } else if ((QueryLogicHelper.canCreatePlaylist(hasSelectionFilter,query.getTypeOfItem())) && refreshEnabled) {
                mFragmentMenuHelper.showMenuItem(menu, R.id.fu);
            }
        } else {
            // Shareable collections swap the sort and filter items for the two share items.
            if (query != null && QueryLogicHelper.isShareableCollection(query.getTypeOfItem())) {
                mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);
                mFragmentMenuHelper.hideMenuItem(menu, R.id.dw);
                mFragmentMenuHelper.showMenuItem(menu, R.id.bM);
                mFragmentMenuHelper.showMenuItem(menu, R.id.bw);
            }

            // The outer test already requires the saved-stories type, which is one of the types
            // listed in the inner test, so for this type the else branch runs and both share items
            // are shown.
            if (query != null && query.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")
                    && descriptionItemAdapter != null && (descriptionItemAdapter.getItemCount() > 0)) {
                final FragmentMenuHelper storyMenuHelper = mFragmentMenuHelper;
                final ListQueryDto storyDto = query;
                if (storyDto != null) {
                    if (!"PICTURES_WITH_SPECIFIC_ALBUM".equals(storyDto.getTypeOfItem())
                            && !"PICTURES_WITH_SPECIFIC_TIMELINE".equals(storyDto.getTypeOfItem())
                            && !"MOVIES_WITH_SPECIFIC_TIMELINE".equals(storyDto.getTypeOfItem())
                            && !"MOVIES_WITH_SPECIFIC_COLLECTION".equals(storyDto.getTypeOfItem())
                            && !"GALLERY_WITH_SPECIFIC_ALBUM".equals(storyDto.getTypeOfItem())
                            && !"TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(storyDto.getTypeOfItem())
                            && !"PLAYLISTS".equals(storyDto.getTypeOfItem())) {
                        if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(storyDto.getTypeOfItem())) {
                            storyMenuHelper.showMenuItem(menu, R.id.bw);
                        }
                    } else {
                        storyMenuHelper.showMenuItem(menu, R.id.bM);
                        storyMenuHelper.showMenuItem(menu, R.id.bw);
                    }
                }
            }

            // isSelectable returns true when the list has no data, so an empty gallery album list
            // hides select and new album.
            final FragmentMenuHelper fragmentMenuHelper = mFragmentMenuHelper;
            final ListQueryDto listDto = query;
            final boolean isEmpty = isSelectable();
            if (listDto != null && ("GALLERY_ALBUMS".equals(listDto.getTypeOfItem())) && (isEmpty)) {
                fragmentMenuHelper.hideMenuItem(menu, R.id.hE);
                fragmentMenuHelper.hideMenuItem(menu, R.id.fu);
            }

            final FragmentMenuHelper fHelper = mFragmentMenuHelper;
            final ListQueryDto categoryDto = query;
            final boolean selectable = isSelectable();
            // For playlist, collection and album contents, h, gt and gu are forced visible, gk and
            // gn keep their state, and every other item stays visible only while the list has
            // data.
            if (categoryDto != null && (("SONG_WITH_SPECIFIC_PLAYLIST".equals(categoryDto.getTypeOfItem())
                    || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(categoryDto.getTypeOfItem())
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equals(categoryDto.getTypeOfItem())
                    || "PICTURES_WITH_SPECIFIC_ALBUM".equals(categoryDto.getTypeOfItem())))) {

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item != null) {
                        if(item.getItemId() == R.id.h || (item.getItemId() == R.id.gt || item.getItemId() ==  R.id.gu)){
                            item.setVisible(true);
                        }
                        else if (!(item.getItemId() == R.id.gk) && !(item.getItemId() == R.id.gn)) {
                            // The non-short-circuit & combines both flags: an item already visible
                            // stays visible only when selectable is false.
                            item.setVisible(item.isVisible() & !selectable);
                        }
                    }
                }
            }

            // An empty playlist list hides new playlist.
            if (categoryDto != null && "PLAYLISTS"
                    .equals(categoryDto.getTypeOfItem()) && (selectable)) {
                fHelper.hideMenuItem(menu, R.id.fu);
            }

            final FragmentMenuHelper helper = mFragmentMenuHelper;
            final ListQueryDto listQueryDto = query;
            final boolean isTablet = hasTabletLayout;
            // On phones the jG and iM items are hidden for types listed by hidesSortOnPhone;
            // tablets keep them.
            if (listQueryDto != null && QueryLogicHelper.hidesSortOnPhone(listQueryDto.getTypeOfItem()) && !isTablet) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item != null
                            && (item.getItemId() == R.id.jG || item.getItemId() == R.id.iM)) {
                        item.setVisible(false);
                    }
                }
            }

            final FragmentMenuHelper menuHelper = mFragmentMenuHelper;
            final ListQueryDto recentDto = query;
            final boolean hasFilterValue = isSelectable();
            // For recent types, hE and iM are visible only while the list has data.
            if (recentDto != null && QueryLogicHelper.isRecentType(recentDto.getTypeOfItem())){
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item != null
                            && (item.getItemId() == R.id.hE || item.getItemId() == R.id.iM)) {
                        item.setVisible(!hasFilterValue);
                    }
                }
            }

            final FragmentMenuHelper recentChooserHelper = mFragmentMenuHelper;
            final ListQueryDto recentChooserDto = query;
            if(recentChooserDto != null){
                // The query is passed to validateQuery whenever it exists.
                QueryLogicHelper.validateQuery(recentChooserDto);
            }

            // A get-content picker hides sort, group and filter; a public share falls back to
            // hiding the default items.
            if (pickerForGetContent) {
                mFragmentMenuHelper.hideItems(menu, R.id.iM, R.id.jG, R.id.dw);
            }
            if (isPublicShare) {
                FragmentMenuHelper.hideDefaultMenuItems(menu);
            }

            // These hides come after the shows above, so an empty list keeps these items hidden
            // whatever an earlier step set.
            if (getAdapterCount() == 0) {
                mFragmentMenuHelper.hideMenuItem(menu, R.id.bx);
                mFragmentMenuHelper.hideMenuItem(menu, R.id.hE);
                mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);
                mFragmentMenuHelper.hideMenuItem(menu, R.id.gu);
                mFragmentMenuHelper.hideMenuItem(menu, R.id.jG);
            }

            // The feature-flag hides run last so a disabled print service or smart-albums flag
            // overrides any earlier show.
            hidePrintMenuItems(menu);
            hideSmartAlbumMenuItem(menu);

            disallowSlideShow(menu);
        }
    }

    /**
     * Hides both print items, gt and gu, when the print service flag is off; both the options menu
     * and the action mode menu use it.
     */
    private void hidePrintMenuItems(Menu menu) {
        if (!mApiConfigManager.isFujiPrintServiceEnabled()) {
            mFragmentMenuHelper.hideMenuItem(menu,R.id.gt);
            mFragmentMenuHelper.hideMenuItem(menu,R.id.gu);
        }
    }

    /**
     * Hides the smart album menu item when the smart albums feature is disabled.
     *
     * @param menu
     *            menu
     */
    private void hideSmartAlbumMenuItem(Menu menu) {
        // Checked on every call, so a flag turned on later shows R.id.bv again the next time the
        // menu is prepared.
        if (!mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bv);
        }
    }

    /**
     * Returns false when detached, true for any item handled here, and passes the rest to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Activity activity = getActivity();

        if (activity == null) {
            return false;
        }

        final int itemId = menuItem.getItemId();

        if (itemId == R.id.bE || itemId == R.id.gg) {
            // Both items start playback of the current list or group type through
            // sortByCurrentType.
            sortByCurrentType();
        } else if (itemId == R.id.gk) {
            activity.startActivity(new Intent(activity, PlayNowActivity.class));
        } else if (itemId == R.id.jG) {
            final FragmentActivity theActivity = getActivity();
            final SelectionDialog.OnItemSelectionListener selectionGroupByListener = new SelectionDialog.OnItemSelectionListener() {
                @Override
                public void onItemSelected(final int selection, SelectionDialog selectionDialog) {
                    setGroupBy(selection);
                }

                @Override
                public void onDismissed() {
                }
            };
            // The dialog rows map to the values 0 and 1, and the current groupBy is marked as
            // chosen.
            final SelectionDialog dialog = createDialog(theActivity);
            dialog.setTitle(R.string.pQ);
            dialog.setItemsFromResourceWithValues(R.array.E, new int[] { 0, 1 }, groupBy);
            dialog.setOwnerActivity(theActivity);
            dialog.setSelectionListener(selectionGroupByListener);
            dialog.show();
        } else if (itemId == R.id.iM) {
            final String itemType = getItemType();
            final FragmentActivity theActivity = getActivity();
            final SelectionDialog.OnItemSelectionListener selectionSortByListener = new SelectionDialog.OnItemSelectionListener() {
                @Override
                public void onItemSelected(final int selection, SelectionDialog selectionDialog) {
                    setSortBy(selection);
                }

                @Override
                public void onDismissed() {
                }
            };
            final SelectionDialog dialog = new SelectionDialog(theActivity);
            dialog.setTitle(R.string.oU);

            // Each value array maps dialog rows to sortBy values, and the current sortBy is
            // marked. For "ALL" the third row gives 4 and the fourth gives 3; types other than
            // documents and "ALL" offer only 0 and 1.
            switch (itemType) {
                case "DOCUMENT_FAVORITES":
                case "DOCUMENT":
                    dialog.setItemsFromResourceWithValues(R.array.B, new int[] { 1, 2, 3, 4 }, sortBy);
                    break;
                case "ALL":
                    dialog.setItemsFromResourceWithValues(R.array.C, new int[] { 1, 2, 4, 3 }, sortBy);
                    break;
                default:
                    dialog.setItemsFromResourceWithValues(R.array.D, new int[] { 0, 1 }, sortBy);
                    break;
            }

            dialog.setOwnerActivity(theActivity);
            dialog.setSelectionListener(selectionSortByListener);
            dialog.show();

        } else if (itemId == R.id.dw) {
            final SelectionDialog.OnItemSelectionListener selectionListener = new SelectionDialog.OnItemSelectionListener() {
                @Override
                public void onItemSelected(final int selection, SelectionDialog selectionDialog) {
                    setFilterBy(selection);
                }

                @Override
                public void onDismissed() {
                }
            };
            final SelectionDialog dialog = createDialog(getActivity());
            dialog.setTitle(R.string.gj);
            // The smart-albums flag adds a fourth filter row with value 3 (saved stories); without
            // it the rows give 0 to 2.
            if (mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
                dialog.setItemsFromResourceWithValues(R.array.g, new int[] { 0, 1, 2, 3 }, filterBy);
            } else {
                dialog.setItemsFromResourceWithValues(R.array.h, new int[] { 0, 1, 2 }, filterBy);
            }
            dialog.setOwnerActivity(getActivity());
            dialog.setSelectionListener(selectionListener);
            dialog.show();
        } else if (itemId == R.id.hE) {
            startActionMode();
        } else if (itemId == R.id.g) {
            // Both pickers start with an empty name; gallery types use the gallery picker, other
            // types the picture album picker.
            if (QueryLogicHelper.isGalleryType(getItemType())) {
                PickerGridActivity.startGalleryPicker(activity, "");
            }else{
                PickerGridActivity.startPictureAlbumPicker(activity, "");
            }
        } else if (itemId == R.id.h) {
            PickerSongsActivity.startSongPicker(activity, query.getCollectionName());
        } else if (itemId == R.id.gn) {
            // Deletes the collection this list shows: a one-name list with the query's collection
            // name, the list size and the plural message go to the playlist delete action, which
            // reports back to this fragment.
            final Bundle args = new Bundle();
            ArrayList<String> names = new ArrayList<>();
            names.add(query.getCollectionName());
            args.putStringArrayList("collection_names", names);
            args.putInt("list item count", getAdapterCount());
            args.putString("message", getQuantityMessage());
            mDownloadHelper.setFileAction(mDeletePlaylistActionFactory.create(getActivity()));
            mDownloadHelper.getFileAction().execute(args, this);
        } else if (itemId == R.id.fu) {
            openNewAlbumDialog(activity);
        } else if (itemId == R.id.bM || itemId == R.id.bw) {
            final FragmentActivity theActivity = getActivity();

            if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(query.getTypeOfItem())) {
                final List<DescriptionItem> myFiles = getStoryItemsList();

                if (itemId == R.id.bM) {
                    shareErrorDialogHelper.showCopyrightWarning(theActivity,
                            new CustomWarningDialogCallback(this, myFiles,
                                    CustomWarningDialogCallback.Methods.DO_SHARE));
                } else if (itemId == R.id.bw) {
                    shareErrorDialogHelper
                            .showCopyrightWarning(theActivity, new CustomWarningDialogCallback(this, myFiles,
                                    CustomWarningDialogCallback.Methods.COPY_SHARE_LINK));
                }
            } else {
                refreshGroupItem();

                if (groupItem != null) {
                    List<DescriptionItem> myFiles = new ArrayList<>();
                    myFiles.add(groupItem);

                    if (FragmentMenuHelper.isShareAllowed(groupItem)) {
                        // With legacy share off and share links on, the share item (bM) shares
                        // through the link path; the copy-link item (bw) and every legacy case
                        // pass itemId == R.id.bw as the copy-link flag.
                        if (!mApiConfigManager.isLegacyShareEnabled() && mApiConfigManager.isShareLinkEnabled() && itemId != R.id.bw) {
                            mShareOptionsHelper.shareItems(getActivity(), myFiles, query, false, true);
                        } else {
                            mShareOptionsHelper.shareItems(getActivity(), myFiles, query, itemId==R.id.bw, QueryLogicHelper.isGalleryType(query.getTypeOfItem()));
                        }
                    }
                } else {
                    mLog.d("DataViewFragment", "option share, groupDescriptionItem is null", new Object[0]);
                }
            }
        } else if (itemId == R.id.gt || itemId == R.id.gu) {

            // Null items leave the print job to work from the query alone.
            mPrintServiceUtil.launchPrintShop(
                    new PrintServiceInfo.Builder().setActivity(getActivity()).setFragment(this).setQuery(query)
                            .setItems((List<DescriptionItem>) null)
                            .setAnalyticsType(ShareOptionsHelper.toAnalyticsType(query.getTypeOfItem())).build());
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected final void onAlternateAction() {
        // A new list is built, so the print job does not hold the list returned by getSelectedItems.
        final ArrayList<DescriptionItem> print = new ArrayList<>(getSelectedItems());

        mPrintServiceUtil.launchPrintShop(
                new PrintServiceInfo.Builder().setActivity(getActivity()).setFragment(this).setQuery(query).setItems(print)
                        .setAnalyticsType(ShareOptionsHelper.toAnalyticsType(query.getTypeOfItem())).build());
    }

    /**
     * Passes the new configuration to whichever layout manager exists, redraws empty adapters so
     * their empty state fits the new size, and restores the scroll position for the visible
     * fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mosaicLayoutManager != null) {
            mosaicLayoutManager.handleConfigurationChanged(newConfig);
        }

        if (timelineLayoutManager != null) {
            timelineLayoutManager.updateForConfiguration(newConfig);
        }

        if (descriptionItemAdapter != null && descriptionItemAdapter.getItemCount() == 0) {
            descriptionItemAdapter.notifyDataSetChanged();
        }

        if (timelineAdapter != null && timelineAdapter.getItemCount() == 0) {
            timelineAdapter.notifyDataSetChanged();
        }

        // The position is restored only for the current fragment of the pager, or when no status
        // listener is set, and only when getVisiblePosition gives something other than -1; the
        // scroll is posted 100 ms later rather than run at once.
        if ((statusListener != null && statusListener.isCurrentFragment(fragmentPosition))
                || (statusListener == null)) {
            final int position = getVisiblePosition();

            if (-1 != position) {
                mLog.d("DataViewFragment", "rotation, position: %d", position);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPosition(position, false);
                    }
                }, 100);
            }
        }
    }

    /**
     * Marks or unmarks the selected items as favorites through a FileAction run by
     * mDownloadHelper, whose result returns through onRefreshAction. The selection is cleared in
     * every case, including when there is nothing to change.
     */
    private void performFavorite(boolean favorited) {
        if (descriptionItemAdapter == null) {
            mLog.d("DataViewFragment", "performFavorite, mDescriptionItemAdapter is null!",
                    new Object[0]);
        } else {
            final List<DescriptionItem> items = new ArrayList<>();

            for (DescriptionItem item : (List<DescriptionItem>) getSelectedItems()) {
                // Only items whose state differs from the target are sent: favoriting 3 selected
                // items of which 1 is already a favorite sends 2.
                if (item.isFavorite() == !favorited) {
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                mDownloadHelper.setFileAction(mFavoriteFileActionFactory.create(getActivity(), items, favorited));

                final FileAction action = mDownloadHelper.getFileAction();
                mBundleHelperProvider.get();
                action.execute(BundleHelper.createDismissBundle(true), this);
            } else {
                // When no item needs a change, a toast is shown instead, with one message for
                // favoriting and another for removing.
                mToastFactory.makeTextFromResource(favorited ? R.string.fQ : R.string.fY, Toast.LENGTH_LONG).show();
            }

            descriptionItemAdapter.clearSelection();
        }
    }

    /**
     * Chooses how the selection is deleted. Types that support query deletes go first, then song
     * group types, then a plain delete of several items or of one; an empty selection just clears.
     */
    private void performDelete(int itemId) {
        if (descriptionItemAdapter == null) {
            mLog.d("DataViewFragment", "performDelete, mDescriptionItemAdapter is null!",
                    new Object[0]);
        } else {
            // The cast requires getSelectedItems to return an ArrayList. Any other list type throws
            // ClassCastException.
            @SuppressWarnings("unchecked") final ArrayList<DescriptionItem> items = (ArrayList<DescriptionItem>) getSelectedItems();

            if (mFragmentQueryLogicHelper.supportsQueryDelete(query.getTypeOfItem()) && !items.isEmpty()) {
                final ListQueryDto query = mFragmentQueryLogicHelper
                        .buildTimelineQuery(this.query, items);
                final Bundle args = new Bundle();

                // The count comes from countElements over the selected items, not from
                // items.size().
                args.putInt("list item count", QueryLogicHelper.countElements(items));

                deleteByQuery(args, query);
            } else if (QueryLogicHelper.isSongGroupType(query.getTypeOfItem()) && !items.isEmpty()) {
                final ListQueryDto query = QueryLogicHelper.buildSongGroupsQuery(items);
                final Bundle args = new Bundle();

                args.putInt("list item count", items.size());
                // A single song group adds its album art path under both bundle keys when the path
                // is not empty.
                if (1 == items.size()) {

                    SongGroupsDescriptionItem itt = (SongGroupsDescriptionItem) items.get(0);
                    String thumb = itt.getAlbumArtPath(mApiConfigManager, false);
                    if (!android.text.TextUtils.isEmpty(thumb)) {
                        args.putString("thumbnail_url", thumb);
                        args.putString("content_token", thumb);
                    }
                }

                deleteByQuery(args, query);
            } else if (1 < items.size()) {
                // Deleting several items marks deleteAll only for the bI item; the list size goes
                // along as the total.
                boolean deleteAll = itemId == R.id.bI;

                deleteItems(items, deleteAll, descriptionItemAdapter.getItemCount());
            } else if (1 == items.size()) {
                if (itemId == R.id.bI) {
                    deleteItem(items.get(0), descriptionItemAdapter.getSelectedCount());
                } else{
                    deleteItem(items.get(0), descriptionItemAdapter.getSelectedCount());
                }
            } else {
                descriptionItemAdapter.clearSelection();
            }
        }
    }

    /**
     * Deletes the selected playlists through the playlist delete action. Only group items give a
     * UID, so other selected items are left out of "collection_names", while "list item count"
     * carries the size of the whole list.
     */
    private void deleteSelectedPlaylists() {
        @SuppressWarnings("unchecked") final ArrayList<DescriptionItem> items = (ArrayList<DescriptionItem>) getSelectedItems();

        if (items != null && !items.isEmpty()) {
            final Bundle args = new Bundle();
            ArrayList<String> names = new ArrayList<>();

            for (DescriptionItem description : items) {
                if (description instanceof GroupDescriptionItem) {
                    names.add(((GroupDescriptionItem) description).getGroupUID());
                }
            }
            args.putStringArrayList("collection_names", names);
            args.putInt("list item count", getAdapterCount());
            args.putString("message", getQuantityMessage());
            mDownloadHelper.setFileAction(mDeletePlaylistActionFactory.create(getActivity()));
            mDownloadHelper.getFileAction().execute(args, this);
        }
    }

    /**
     * Returns null for types not listed. The plural form follows getAdapterCount.
     */
    private String getQuantityMessage() {
        String msg = null;
        Resources resources = getResources();
        switch (query.getTypeOfItem()) {
        case "PICTURE_ALBUMS":
        case "PICTURES_WITH_SPECIFIC_ALBUM":
        case "GALLERY_ALBUMS":
        case "GALLERY_WITH_SPECIFIC_ALBUM":
            // The plural form is picked from the size of the whole list, not the selection.
            msg = resources.getQuantityString(R.plurals.h, getAdapterCount());
            break;
        case "PLAYLISTS":
            msg = resources.getQuantityString(R.plurals.g, getAdapterCount());
            break;
        case "MOVIES_WITH_SPECIFIC_COLLECTION":
        case "COLLECTIONS":
            msg = resources.getQuantityString(R.plurals.i, getAdapterCount());
            break;
        default:
            break;
        }
        return msg;
    }

    /**
     * Creates the single-choice dialog used for grouping and filtering.
     */
    private static SelectionDialog createDialog(Activity activity) {
        return new SelectionDialog(activity);
    }

    /**
     * Expects this.query to be a PathListQueryDto, which the callers check with isPathQuery; any
     * other query type throws ClassCastException. A null path outside a non-handset root leaves
     * the header unbuilt, and a detached fragment changes nothing.
     */
    private void setupTabletHeader(View root, LayoutInflater inflater) {
        final Activity activity = getActivity();
        PathListQueryDto pathQuery = (PathListQueryDto) query;
        if (pathQuery.getPath() == null && !nonHandsetRootFolder) {
            headerReady = false;
            showEmptyPath = true;
        } else if (activity != null) {
            // The repository name is localized by the application object, which must be the app's
            // own application class for this cast.
            final String repository = SyncDrive.class.cast(activity.getApplication()).getLocalizedName(query.getRepoName());

            folderHeaderItem = mFragmentUIHelper.createFolderItem(query, repository);

            if (1 == viewMode || 2 == viewMode) {
                // in mosaic and timeline modes the path is shown inside the footer
                View footerParent = root != null ? root : getView();
                // From setEmptyView(null) the root is null, so the fragment's current view is
                // searched; without a view, or without the footer, no footer is set.
                View footer = footerParent != null ? footerParent.findViewById(R.id.dM) : null;

                if (footer != null) {
                    footer.setVisibility(View.VISIBLE);
                    mFragmentUIHelper.bindBreadcrumbPath(query, (LinearLayout) footer, repository);

                    footer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openItem(folderHeaderItem);
                        }
                    });
                }
            } else {
                // In list mode the folder header becomes the adapter's header row, which
                // onItemClick maps to position 0.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof AbstractDescriptionItemAdapter) {
                    ((AbstractDescriptionItemAdapter) adapter).setHeaderView(
                            mFragmentUIHelper.inflateFolderView(inflater, folderHeaderItem));
                }
            }
            headerReady = true;
        }
    }

    /**
     * Returns null without a container, leaving every view field unset. Otherwise it inflates the
     * layout, picks a layout manager by viewMode and type, attaches the adapter through
     * setEmptyView, and inflates the empty-state text view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;

        if (container != null) {
            root = inflater.inflate(R.layout.aM, null);
            recyclerView = (RecyclerView) root.findViewById(R.id.gW);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setOnTouchListener(this);
            filterView = (TextView) root.findViewById(R.id.dv);
            filterView.setTypeface(mFontUtil.loadTypeface("Roboto-Medium.ttf"));
            // The filter label appears only for non-picker GALLERY lists.
            if (!hasSelectionFilter && adapterType.equalsIgnoreCase("GALLERY")) {
                updateFilterLabel(filterBy);
            }

            // With autoInitData false, setEmptyView runs only when an adapter already exists, so
            // this call creates no new adapter.
            if (autoInitData) {
                setEmptyView(root);
            } else if (descriptionItemAdapter != null) {
                setEmptyView(root);
            }

            if (1 == viewMode) {
                PatternResource resourceCongigurator = new PatternResource(getResources(),
                        R.xml.d);
                mosaicLayoutManager = new MosaicLayoutManager(getActivity(), mLog,
                        resourceCongigurator,
                        getResources().getDimensionPixelSize(R.dimen.F));

                recyclerView.setLayoutManager(mosaicLayoutManager);
            } else if (2 == viewMode) {

                // These gallery and saved-stories types use the mosaic pattern from R.xml.b, album
                // lists use R.xml.a, and the music group lists use R.xml.b again; any other type
                // gets the timeline grid.
                if (("GALLERY".equals(query.getTypeOfItem()) && hasSelectionFilter)
                        || "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES"
                                .equals(query.getTypeOfItem())
                        || "GALLERY_WITH_SPECIFIC_ALBUM"
                                .equals(query.getTypeOfItem())) {
                    setMosaicLayout(R.xml.b);
                } else if ("GALLERY_ALBUMS".equals(query.getTypeOfItem())) {
                    setMosaicLayout(R.xml.a);
                } else if (("ALBUMS".equals(query.getTypeOfItem()))
                        || ("ARTISTS".equals(query.getTypeOfItem()))
                        || ("GENRES".equals(query.getTypeOfItem()))
                        || ("PLAYLISTS"
                                .equals(query.getTypeOfItem()))) {
                    setMosaicLayout(R.xml.b);
                } else {
                    // When the earlier setEmptyView produced no timeline adapter it is tried again
                    // here, so the span lookup below is built with an adapter when one can be
                    // made.
                    if (timelineAdapter == null) {
                        setEmptyView(root);
                    }

                    // The span count comes from one integer resource in landscape (R.integer.g)
                    // and another otherwise (R.integer.f).
                    int orientation = getResources().getConfiguration().orientation;
                    int spanCount = getResources()
                            .getInteger(Configuration.ORIENTATION_LANDSCAPE == orientation ? R.integer.g
                                    : R.integer.f);

                    timelineLayoutManager = new TimelineLayoutManager(
                            getActivity().getApplicationContext(), spanCount, orientation);

                    timelineSpanSizeLookup = new TimelineSpanSizeLookup(
                            getActivity().getApplicationContext(), timelineAdapter, orientation);

                    timelineLayoutManager.setSpanSizeLookup(timelineSpanSizeLookup);

                    TimelineDeviderDecoratoration timelineItemDecoration = new TimelineDeviderDecoratoration(
                            getActivity());

                    recyclerView.setLayoutManager(timelineLayoutManager);
                    recyclerView.addItemDecoration(timelineItemDecoration);
                }

            } else {
                // Any other viewMode gets a vertical list with dividers, except for the grouped,
                // recent, favorites, document, story and smart-album types tested below.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),
                        layoutManager.getOrientation());
                if (!(QueryLogicHelper.isRecentType(adapterType)
                        || QueryLogicHelper.isGroupedType(adapterType)
                                || QueryLogicHelper.isFavoritesType(adapterType) || QueryLogicHelper.isDocumentOrFavoritesType(adapterType)
                                || QueryLogicHelper.isStoryType(adapterType) || QueryLogicHelper.isSmartAlbumsType(adapterType))) {
                    recyclerView.addItemDecoration(itemDecoration);
                }

                // Path queries, except the folder-selection type, count as handset paths for the
                // list header.
                boolean nonHandsetRoot = !isPathQuery(query);

                if (showHeaderView && root instanceof ViewGroup) {
                    mFragmentUIHelper.addListHeader(query, root, inflater, nonHandsetRoot);
                }

                // Search results, unless the title is hidden, get a count row with an action
                // button whose clicks arrive in onClick.
                if (query instanceof SearchQueryDto && !hideFragmentTitle) {
                    if (root instanceof ViewGroup) {
                        View countLayout = inflater.inflate(R.layout.ap, null);

                        countView = (TextView) countLayout.findViewById(R.id.jI);

                        actionButton = (Button) countLayout.findViewById(R.id.aw);
                        if (actionButton != null) {
                            actionButton.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));
                            actionButton.setOnClickListener(this);
                        }

                        ViewGroup searchContainer = (ViewGroup) root.findViewById(R.id.dH);

                        if (searchContainer != null) {
                            searchContainer.addView(countLayout);
                        }

                        updateCountView(getAdapterCount());
                    }
                }

                onAfterLayout();
            }
            // The empty-state text view is inflated for every view mode; showOverlay returns early
            // while it is null.
            emptyStateTextView = (TextView) mLayoutInflater
                    .inflate(R.layout.ag, null);

            emptyStateTextView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        }

        return root;
    }

    /**
     * Installs a mosaic layout manager with the pattern in the given XML resource and the item
     * spacing from R.dimen.F.
     */
    private void setMosaicLayout(int path) {
        PatternResource resourceCongigurator = new PatternResource(getResources(),
                path);
        mosaicLayoutManager = new MosaicLayoutManager(getActivity(), mLog,
                resourceCongigurator,
                getResources().getDimensionPixelSize(R.dimen.F));

        recyclerView.setLayoutManager(mosaicLayoutManager);
    }

    /**
     * Null-safe; the folder-selection type is excluded even though it uses a path query.
     */
    private static boolean isPathQuery(final QueryDto query) {
        return query != null && query instanceof PathListQueryDto &&
                !"FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(query.getTypeOfItem());
    }

    /**
     * Empty hook run only in list mode, after the list header and search count row are set up.
     */
    protected void onAfterLayout() {

    }

    /**
     * Selected group and sort values are saved and the play-now task is cancelled before the
     * superclass runs; the adapter is released last.
     */
    @Override
    public void onDestroy() {
        mDialogFactory.clearDelayedDialog(false);
        saveGroupOption();
        saveSortOption();
        cancelPendingTask();
        super.onDestroy();
        releaseAdapter();
    }

    @Override
    protected final boolean onCustomAction() {
        return true;
    }

    /**
     * Drops the group listener, the context-menu registration and the empty-state view, which
     * onCreateView makes again.
     */
    @Override
    public void onDestroyView() {
        mLog.d("DataViewFragment", "onDestroyView for getInstance %s", this);

        if (groupItemKey != null) {
            mMessageLooperThread.removeKeyedListener(groupItemKey);
            groupItemKey = null;
        }

        if (recyclerView != null) {
            unregisterForContextMenu(recyclerView);
        }

        emptyStateTextView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The click helper is detached while paused and attached again in onResume.
        clickHelper.setRecyclerView((RecyclerView) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        clickHelper.setRecyclerView(recyclerView);

        // A listener that openItem registered for an opened group is removed once this list is
        // resumed.
        if (groupItemKey != null) {
            mMessageLooperThread.removeKeyedListener(groupItemKey);
            groupItemKey = null;
        }

        // open the picker when there is no active action mode
        if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter, query.getTypeOfItem()) && actionMode == null) {
            if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter, query.getTypeOfItem())
                    && actionMode == null) {
                // The background thread only posts startActionMode to the UI thread, so the action
                // mode starts in a later UI-thread task instead of inside onResume. It needs the
                // fragment to be attached when that thread runs.
                new Thread (new Runnable() {

                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                startActionMode();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Creates the item adapter when none exists, or re-attaches the existing one to this fragment
     * and its recycler view, then sets the adapter on the list and builds the folder header. It
     * does nothing with the adapter while this.query is null.
     */
    @Override
    protected final void setEmptyView(View parent) {
        if(query != null) {

            if (descriptionItemAdapter == null) {
                // The last argument is true for types that isSimpleListType does not list.
                descriptionItemAdapter = mDescriptionItemAdapterFactory.createAdapter(this,
                        recyclerView, query, true, viewMode, !mFragmentQueryLogicHelper.isSimpleListType(query.getTypeOfItem()));

                // firstRefresh starts as true only while the app is in online mode.
                firstRefresh = mOfflineModeManager.isAppInOnlineMode();

                if (getView() != null) {
                    ImageView emptyImageView = (ImageView) getView().findViewById(R.id.dY);
                    if (emptyImageView != null && folderHeaderItem != null) {
                        emptyImageView.setImageResource(R.drawable.dL);
                    }
                }

                // registerAdapterDataObserver throws IllegalStateException for an observer already
                // registered; that is printed and the adapter stays in use.
                try {
                    if (adapterDataObserver == null) {
                        createDataObserver();
                    }
                    descriptionItemAdapter.registerAdapterDataObserver(adapterDataObserver);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Unless this is a favorite-type list, the adapter gets the hosting pager's data
                // fragment, which document lists use for their header rows.
                if (!isFavoriteType) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && isMusicPager()) {
                        descriptionItemAdapter
                                .setDataViewFragment(((MusicViewPager) activity).dataFragment);
                    }
                    if (activity != null && isGridListPager()) {
                        descriptionItemAdapter.setDataViewFragment(((GridListViewPager) activity).dataFragment);
                    }
                }
                // The visitor is rebuilt with each new adapter; a non-empty summary field is
                // passed on as the timeline time zone.
                filesVisitor = mDescriptionFilesVisitor.createVisitor(this, galleryType, descriptionItemAdapter, mIntentBuilder);

                if (!TextUtils.isEmpty(query.getSummaryField())) {
                    filesVisitor.setTimeLineTimeZone(query.getSummaryField());
                }

            } else {
                // After a view rebuild the existing adapter is attached to the new recycler view
                // without reloading.
                descriptionItemAdapter.attachToActivity(this, recyclerView);
            }

            // Only viewMode 2 types that are not shown as mosaic, and not galleryType 18, get the
            // sectioned timeline adapter; the rest show the item adapter directly.
            if (2 == viewMode && !"GALLERY_ALBUMS"
                    .equals(query.getTypeOfItem())
                    && !"GALLERY".equals(query.getTypeOfItem())
                    && !"ALBUMS".equals(query.getTypeOfItem())
                    && !"ARTISTS".equals(query.getTypeOfItem())
                    && !"GENRES".equals(query.getTypeOfItem())
                    && !"PLAYLISTS".equals(query.getTypeOfItem())
                    && !"TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES"
                            .equals(query.getTypeOfItem())
                    && 18 != galleryType
                    && (!"GALLERY_WITH_SPECIFIC_ALBUM"
                            .equals(query.getTypeOfItem()))) {

                FragmentActivity activity = getActivity();

                if (activity != null) {
                    // The cast below needs the item adapter to be a DescriptionItemAdapter for
                    // timeline lists, since it reports sections to the timeline adapter.
                    timelineAdapter = new TimelineSectionedAdapter(activity.getApplicationContext(),
                            R.layout.bw, R.id.hy, descriptionItemAdapter);

                    ((DescriptionItemAdapter) descriptionItemAdapter)
                            .setSectionListener(timelineAdapter);
                    if (timelineSpanSizeLookup != null) {
                        timelineSpanSizeLookup.setAdapter(timelineAdapter);
                    }

                    recyclerView.setAdapter(timelineAdapter);
                }

            } else {
                recyclerView.setAdapter(descriptionItemAdapter);
            }

            // The recycler view is registered for a context menu each time an adapter is attached;
            // onDestroyView unregisters it.
            registerForContextMenu(recyclerView);

            // A selection carried over in the adapter is reported to the host activity.
            if (descriptionItemAdapter.getSelectedCount() > 0) {
                notifyObserver(descriptionItemAdapter.getSelectedCount());
            }
        }

        // Mosaic and timeline modes build the folder header only in the tablet UI; list mode
        // builds it for every path query.
        if (1 == viewMode) {
            if (showTabletUI() && isPathQuery(query)) {
                setupTabletHeader(parent, mLayoutInflater);
            }
        } else if (2 == viewMode) {
            if (showTabletUI() && isPathQuery(query)) {
                setupTabletHeader(parent, mLayoutInflater);
            }
        } else {

            if (isPathQuery(query)) {
                setupTabletHeader(parent, mLayoutInflater);
            }
        }
    }

    /**
     * Shows the empty-list overlay unless the query suppresses it. It returns early when the
     * empty-state view does not exist, that is before onCreateView or after onDestroyView.
     */
    @Override
    public final void showOverlay(String text) {
        if (delayedDismissDialog) {
            mDialogFactory.clearDelayedDialog(true);
            delayedDismissDialog = false;
        }

        if (emptyStateTextView == null) {
            mLog.d("DataViewFragment", "mEmptyMessageView is null", new Object[0]);
            return;
        }

        if (!QueryLogicHelper.isOverlaySuppressed(query)) {
            // refreshEnabled turns false only for a picker on an album or playlist selection type;
            // e.g. a non-picker list leaves it true.
            refreshEnabled = !hasSelectionFilter || (!QueryLogicHelper.isAlbumSelectionType(query.getTypeOfItem()) && !QueryLogicHelper.isPlaylistSelectionType(query.getTypeOfItem()));
            overlayShown = true;
            super.showOverlay(text);

            // For galleryType 19 the overlay text is passed to SpanTokensHelper.applySpans with
            // the "##" token and a colour span and a link span, and link movement is enabled on
            // the text view.
            if (19 == galleryType) {

                if (emptyStateView != null) {
                    TextView emptyStateTextView = (TextView) emptyStateView.findViewById(R.id.da);
                    SpanTokensHelper.enableLinkMovement(emptyStateTextView);

                    String token = "##";
                    String url = "Stories://";

                    CharacterStyle storiesStyle = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.B));
                    CharacterStyle linkStyle = new LinkClickableSpan(url, getActivity());
                    CharacterStyle[] spans = new CharacterStyle[]{storiesStyle, linkStyle};
                    CharSequence result = SpanTokensHelper.applySpans(text, token, spans);
                    emptyStateTextView.setText(result);
                }
            }

            // Album lists, playlists and album contents show an empty-album panel with its own
            // text and a click action.
            if ("GALLERY_ALBUMS".equalsIgnoreCase(query.getTypeOfItem())
                    || "PLAYLISTS".equalsIgnoreCase(query.getTypeOfItem())
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equalsIgnoreCase(query.getTypeOfItem())) {
                View emptyAlbum = getView().findViewById(R.id.cV);
                if (emptyAlbum != null) {
                    ImageView emptyImageView = (ImageView) emptyAlbum
                            .findViewById(R.id.cY);
                    emptyImageView.setImageResource(R.drawable.a);
                    TextView emptyAlbumTextView = (TextView) emptyAlbum
                            .findViewById(R.id.cZ);
                    emptyAlbumTextView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));

                    switch (query.getTypeOfItem()) {
                    case "GALLERY_ALBUMS":
                        // For an album list with fragment item type 16 the panel keeps its default
                        // text.
                        if (16 != query
                                .getFragmentItemType()) {
                            emptyAlbumTextView.setText(R.string.rJ);
                        }
                        break;
                    case "PLAYLISTS":
                        emptyAlbumTextView.setText(R.string.jr);
                        break;
                    case "GALLERY_WITH_SPECIFIC_ALBUM":
                        ((GridActivity) getActivity()).hideOverlay();
                        emptyAlbumTextView.setText(R.string.ai);
                        break;
                    default:
                        break;
                    }

                    emptyAlbum.setVisibility(View.VISIBLE);
                    // Clicking the panel opens the new album or playlist dialog, or for album
                    // contents the gallery picker for that album.
                    emptyAlbum.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentActivity frag = getActivity();
                            if (null != frag) {
                                if ("GALLERY_ALBUMS".equalsIgnoreCase(query
                                        .getTypeOfItem())) {
                                    openNewAlbumDialog(frag);
                                } else if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(query
                                        .getTypeOfItem())) {
                                    PickerGridActivity.startGalleryPicker(frag, query.getCollectionName());
                                } else if ("PLAYLISTS".equals(query.getTypeOfItem())) {
                                    openNewAlbumDialog(frag);
                                }
                            }
                        }
                    });
                }
            }

            // Only the music types and "DOCUMENT" send an empty-list analytics event.
            switch (getItemType()) {
            case "SONG":
            case "ALBUMS":
            case "ARTISTS":
            case "GENRES":
                mClientAnalytics.trackEventWithParams("Music Empty", null);
                break;
            case "DOCUMENT":
                mClientAnalytics.trackEventWithParams("Documents Empty", null);
                break;
            default:
                break;
            }
            // notifyObserver is called with -1; it ignores the count and just tells the activity
            // that data changed.
            runOnUiThreadSafely();
            notifyObserver(-1);
        }
    }

    public final void onNoOp() {
    }

    /**
     * Needs a non-null query.
     */
    public final String getListType() {
        return query.getTypeOfItem();
    }

    @Override
    public final String getCollectionName() {
        return query.getCollectionName();
    }

    /**
     * Called when the list content changes. A saved scroll position is posted once and then reset
     * to -1, a pending refresh is cleared, and the paging activity and action mode title are
     * updated; without an action mode the grid activity is refreshed.
     */
    @Override
    public final void onContentChanged(final boolean showContent) {
        mLog.d("DataViewFragment", "onDataContentChanged(0x%h), mFragmentPosition: %d, mLastVisiblePosition: %d, mIsDelayedDismissDialog: %b, mIsLastActionFavorite: %b", this, fragmentPosition, savedVisiblePosition, delayedDismissDialog, refreshPending);

        if (delayedDismissDialog) {
            mDialogFactory.clearDelayedDialog(true);
            delayedDismissDialog = false;
        }

        // A pending refresh alone is enough to restore the position and notify the paging
        // activity.
        if (showContent || refreshPending) {
            if (-1 != savedVisiblePosition) {
                final Runnable runnable = new AbstractDataFragment.ScrollToRunnable(savedVisiblePosition, refreshPending);

                handler.postDelayed(runnable, 100);
                savedVisiblePosition = -1;
            }
            refreshPending = false;

            if (pagingActivity != null) {
                pagingActivity.onContentChanged(showContent);
            }

            if (isAdapterSelecting() && actionMode != null) {
                updateActionModeTitle(actionMode);
                requestTimelineRefresh();
            }
        }
        if (actionMode == null) {
            runOnUiThreadSafely();
            updateGridActivity(true);
        }
    }

    /**
     * Ignores clicks while detached, while there is no adapter, and while a result is pending.
     * Otherwise the click either extends the action mode selection, opens a header, or toggles or
     * opens the item at that position.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View childView, int position, long id) {
        final Activity activity = getActivity();

        if (activity == null) {
        } else if (descriptionItemAdapter == null) {
            mLog.d("DataViewFragment", "onItemClick, mDescriptionItemAdapter is null",
                    new Object[0]);
        } else if (!isResultPending()) {
            // Outside picker mode, while the action mode is active, a click acts as a long click
            // and toggles selection, unless more items are loading.
            if (actionMode != null && !hasSelectionFilter && !descriptionItemAdapter.isLoadingMore()) {
                onItemLongClick(recyclerView, childView, position, id);
            } else {
                final boolean isHeader;
                final boolean isLoadingMore;
                // In timeline mode, position 0 and section rows do nothing, and other positions
                // are mapped to the wrapped adapter's positions.
                if ((2 == viewMode) && timelineAdapter != null) {
                    if (position == 0 || timelineAdapter.isSectionPosition(position)) {

                        return;
                    }

                    position = timelineAdapter.getWrappedPosition(position);
                }

                isHeader = descriptionItemAdapter.hasHeader();
                isLoadingMore = descriptionItemAdapter.isLoadingMore();

                // A click on the header row at position 0 is ignored while more items are loading.
                if (!(isHeader && (0 == position) && isLoadingMore)) {
                    // The folder header row at position 0 of a viewMode 0 list opens that folder.
                    if ((null != folderHeaderItem) && (0 == viewMode) && (0 == position)) {
                        openItem(folderHeaderItem);
                    } else if (QueryLogicHelper.hasFavoritesHeader(adapterType) &&
                                descriptionItemAdapter.dataViewFragment != null &&
                                    descriptionItemAdapter.getHeaderCount() > 0 &&
                                            0 == position && actionMode == null) {

                        // The favorites header at position 0, outside an action mode, opens the
                        // favorites picker: gallery favorites with byte 14 for album lists, song
                        // favorites with byte 3 for everything else, each with its analytics
                        // events.
                        final String type = query.getTypeOfItem();
                         if (type.equals("GALLERY_ALBUMS")) {
                            mClientAnalytics.trackEventWithParams("Photos And Videos Favorites", null);
                            mClientAnalytics.trackEventWithParams("Media Gallery Open", java.util.Collections.singletonMap("Page",
                                    "Album"));
                        } else {
                            mClientAnalytics.trackEventWithParams("Music Favorites", null);
                        }
                        PickerSongsActivity.startPicker(getActivity(), "Favorites",
                                type.equals("GALLERY_ALBUMS") ? "GALLERY_FAVORITES"
                                        : "SONG_FAVORITES",
                                type.equals("GALLERY_ALBUMS") ? (byte) 14
                                        : (byte) 3);
                    } else {

                        // For "DOCUMENT", positions below the header count are read from the
                        // linked data fragment's adapter instead of this one.
                        DescriptionItem description = (DescriptionItem) descriptionItemAdapter.getItem(position);
                        if ("DOCUMENT".equals(query.getTypeOfItem())
                                && position < descriptionItemAdapter.getHeaderCount()) {
                            description = (DescriptionItem) descriptionItemAdapter.dataViewFragment.descriptionItemAdapter
                                    .getItem(position);
                        }

                        // While the adapter is selecting, the click toggles the item; otherwise
                        // performItemAction decides whether the item is opened or played.
                        if (null != description) {
                            if (toggleSelection(description, position)) {
                                updateSelectedPosition(position, description);
                                recyclerView.invalidate();
                                invalidateActionMode();

                                requestTimelineRefresh();
                                updateActionModeTitle(this.actionMode);
                            } else if (performItemAction(description)) {
                                if (QueryLogicHelper.isDocumentOrFavoritesType(query.getTypeOfItem())) {
                                    final Map<String, String> parameters = new ArrayMap<String, String>();
                                    parameters.put("Media Type", "Documents");
                                    parameters.put("Page", "All Documents");
                                    mClientAnalytics.trackEventWithParams("Media Open", parameters);
                                }

                                checkItemPermission(position, description);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false, changing nothing, when there is no adapter or it is not selecting. Otherwise
     * it flips the item's selection, stores the position on the item and in selectedPosition, and
     * redraws.
     */
    private boolean toggleSelection(DescriptionItem item, int position) {
        boolean result = true;

        if ((descriptionItemAdapter == null) || !(isAdapterSelecting())) {
            result = false;
        } else {
            final boolean selected = !descriptionItemAdapter.isItemSelected(item);

            descriptionItemAdapter.setItemSelected(item, selected);
            item.setContentNumber(position);
            selectedPosition = position;

            // Document types redraw the whole list, other types only the changed row; the timeline
            // wrapper is always redrawn when present.
            if (QueryLogicHelper.isDocumentOrFavoritesType(adapterType)) {
                descriptionItemAdapter.notifyDataSetChanged();
            } else {

                descriptionItemAdapter.notifyItemChanged(position);
            }

            if (null != timelineAdapter) {
                timelineAdapter.notifyDataSetChanged();
            }
        }

        return result;
    }

    /**
     * The menu is prepared from the item type, the selected items and the file model, and slide
     * show is then disallowed.
     */
    @Override
    protected final void prepareActionMode(ActionMode actionMode, Menu menu) {
        super.prepareActionMode(actionMode, menu);

        mFragmentMenuHelper
                .prepareMenu(mLog, menu, getItemType(), getSelectedItems(), getActivity()
                        .getMenuInflater(), files);

        disallowSlideShow(menu);
    }

    /**
     * A null item is logged and ignored. Song list types play from the clicked position, and plain
     * "SONG" lists also open the item and take its title; every other type, and any get-content
     * picker, only opens the item.
     */
    private void checkItemPermission(final int position, final DescriptionItem description) {
        if (description == null) {
            mLog.d("DataViewFragment", "open, mDescriptionItemAdapter is null", new Object[0]);
            return;
        }

        // The && chain binds first, so a get-content picker opens the item even for song types.
        if (!"SONG".equals(query.getTypeOfItem())
                && !"SONG_WITH_SPECIFIC_ALBUM"
                        .equals(query.getTypeOfItem())
                && !"SONG_WITH_SPECIFIC_GENRE"
                        .equals(query.getTypeOfItem())
                && !"SONG_WITH_SPECIFIC_PLAYLIST"
                        .equals(query.getTypeOfItem()) || pickerForGetContent) {

            openItem(description);
        } else {
            if ("SONG".equals(query.getTypeOfItem())) {
                openItem(description);
                query.setTitle(description.getTitle());
            }
            playFromIndex(position);
        }
    }

    /**
     * In picker mode only group items count, and they are returned as the picked album; other
     * items are ignored. Otherwise the item is opened through the files visitor, or for a
     * get-content picker possibly fetched, and the selection is cleared.
     */
    @Override
    protected final void openItem(DescriptionItem description) {
        if (description == null) {
            mLog.e("DataViewFragment", "item is null!!");
        } else if (hasSelectionFilter) {
            if (description instanceof GroupDescriptionItem) {
                mFragmentAlbumHelper.returnAlbumResult((GroupDescriptionItem) description, getActivity());
            }
        } else {
            // Opening a group registers this fragment as the keyed listener for updates to that
            // group until onResume or onDestroyView removes it.
            if (description instanceof GroupDescriptionItem) {
                // register for updates from group item
                groupItemKey = GroupDescriptionItemManager
                        .buildKey((GroupDescriptionItem) description);
                mMessageLooperThread
                        .putKeyedListener(groupItemKey, this);
            }

            refreshGroupItem();

            description.setAdapterType(getItemType());

            // An item without an author takes the query's artist name.
            if (android.text.TextUtils.isEmpty(description.getAuthor())) {
                description.setAuthor(query.getArtistName());
            }

            // In "ALL" lists the content number is reset to 0 before opening.
            if ("ALL".equals(getItemType())) {
                description.setContentNumber(0);
            }
            filesVisitor.setTotalCount(getAdapterCount());
            filesVisitor.setPlayThisSongOnly(true);
            // A get-content picker opens items that have children and retrieves plain files. A
            // retrieval error is printed and reported as a failed retrieval.
            if (pickerForGetContent) {
                // A ModelException while requesting the thumbnail is reported through
                // setSelectionEnabled(false), which shows the failure toast.
                boolean isItemWithChildren = (description instanceof FolderDescriptionItem) ||
                        (description instanceof GroupDescriptionItem) ||
                        (description instanceof RepositoryDescriptionItem);

                if (isItemWithChildren) {
                    files.openItemWithVisitor(description, filesVisitor);
                } else {
                    try {
                        files.requestThumbnail(description);
                    } catch (ModelException e) {
                        e.printStackTrace();
                        setSelectionEnabled(false);
                    }

                }
            } else {
                files.openItemWithVisitor(description, filesVisitor);
            }
            clearSelection();
        }
    }

    /**
     * Plays the list from startPosition with a copy of the query made by copyListQuery;
     * sortByCurrentType passes -1. The result is marked pending first, which makes onItemClick
     * ignore clicks.
     */
    private void playFromIndex(int startPosition) {
        filesVisitor.setTotalCount(getAdapterCount());
        markResultPending();
        cancelPendingTask();
        addToPlayNowTask = mAddCollectionToPlayNowTaskFactory
                .createTask(this, QueryLogicHelper.copyListQuery(query), false, false);
        addToPlayNowTask.startPlayback(startPosition);
    }

    /**
     * Plays every song with the query retyped to "SONG", sorted by the given fields; "asc,asc,asc"
     * gives one ascending direction to each of the three fields, e.g. "album,title,name".
     */
    private void playSortedBy(String sortBy) {
        ListQueryDto newQuery = QueryLogicHelper.copyListQuery(query);
        newQuery.setTypeOfItem("SONG");
        SortInfoDto sort = new SortInfoDto();
        sort.setField(sortBy);
        sort.setSortType("asc,asc,asc");
        newQuery.setSorting(sort);
        cancelPendingTask();
        addToPlayNowTask = mAddCollectionToPlayNowTaskFactory
                .createTask(this, newQuery, false);
        addToPlayNowTask.start();
    }

    /**
     * Plays the song group at that position; any other item type does nothing. startPlayback is
     * not used.
     */
    private void playSongGroup(int position, boolean startPlayback) {
        DescriptionItem description = (DescriptionItem) descriptionItemAdapter.getItem(position);
        if (description instanceof SongGroupsDescriptionItem) {
            cancelPendingTask();
            addToPlayNowTask = mAddCollectionToPlayNowTaskFactory
                    .createTask(this, (SongGroupsDescriptionItem) description, false);
            addToPlayNowTask.start();
        }
    }

    /**
     * Invalidates the shared play-now state's current task and then cancels this fragment's own
     * task, if any.
     */
    private void cancelPendingTask() {
        mAddCollectionToPlayNowState.invalidateCurrentTask();
        if (addToPlayNowTask != null) {
            addToPlayNowTask.cancel();
            addToPlayNowTask = null;
        }
    }

    /** Timeline lists show the items through the sectioned adapter, which redraws a changed selection. */
    private void requestTimelineRefresh() {
        if (timelineAdapter != null) {
            timelineAdapter.notifyDataSetChanged();
        }
    }

    /** A new action mode starts with no menu shown; onCreateActionModeMenu sets it once built. */
    private void resetActionModeState() {
        actionModeShown = false;
    }

    /**
     * Returns true when the item at selectedPosition exists or the type allows multi-select.
     * Nothing is built while a result is pending, in a get-content picker, for the folder header
     * row of a list, or when the adapter is already selecting; those cases return false.
     */
    @Override
    public boolean onCreateActionModeMenu(ActionMode actionMode, Menu menu, MenuInflater menuInflater) {
        boolean prevSetting = false;

        resetActionModeState();

        if (!isResultPending() && !pickerForGetContent &&
                !(folderHeaderItem != null && selectedPosition == 0 && viewMode == 0)) {

            // A document list without a position starts from 0.
            if ("DOCUMENT".equals(getItemType()) && (-1 == selectedPosition)) {
                selectedPosition = 0;
            }
            if (!isAdapterSelecting()) {
                DescriptionItem data = null;
                if(selectedPosition >= 0){
                    data = (DescriptionItem) descriptionItemAdapter.getItem(selectedPosition);
                }

                // For document types, rows below the header count come from the linked data
                // fragment's adapter.
                final boolean header_descr = QueryLogicHelper.isDocumentOrFavoritesType(adapterType) && selectedPosition < descriptionItemAdapter.getHeaderCount();
                if (header_descr) {
                    data = (DescriptionItem) descriptionItemAdapter.dataViewFragment.descriptionItemAdapter
                            .getItem(selectedPosition);
                }

                prevSetting = (data != null) || mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem());

                final String itemType = query.getTypeOfItem();
                // Recent, "ALL" and document lists get a menu built for the chosen item; other
                // types inflate a menu resource, or nothing when it is -1.
                if ("RECENT".equals(itemType) || "ALL".equals(itemType) || "DOCUMENT".equals(itemType)) {
                    mFragmentMenuHelper.inflateMenuForItem(mLog, itemType, getActivity()
                            .getApplicationContext(), files, menu, menuInflater, data);
                } else {
                    final int itemResMenu = mFragmentMenuHelper.getMenuResourceForQuery(query.getTypeOfItem(),
                            hasSelectionFilter, shareMode);

                    if (-1 != itemResMenu) {
                        menuInflater.inflate(itemResMenu, menu);
                    }
                }

                actionModeShown = true;

                // Multi-select types show selection boxes at once and set the count title.
                if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    showSelection(true);
                    updateActionModeTitle(actionMode);
                }

                if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".
                        equals(query.getTypeOfItem())) {

                    // Saved stories lists hide bH and both print items.
                    mFragmentMenuHelper.hideMenuItem(menu, R.id.bH);
                    mFragmentMenuHelper.hideMenuItem(menu, R.id.gt);
                    mFragmentMenuHelper.hideMenuItem(menu, R.id.gu);
                }

                hidePrintMenuItems(menu);
                hideSmartAlbumMenuItem(menu);

                bindCountBadge(menu, true);
            }
        }

        return prevSetting;
    }

    /**
     * Handles a menu item of the action mode for the clicked or single selected item. Items not
     * handled here go to onMenuItemClick. The selection is cleared afterwards unless a branch kept
     * it.
     */
    @Override
    public final boolean onActionItemClick(MenuItem menuItem, int position) {
        // The selected items are taken before any branch runs and are null for types that are not
        // multi-select; the dialog callbacks below use this list.
        final List<DescriptionItem> selectedItems = mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem()) ? getSelectedItems() : null;
        boolean clearSelection = true;
        boolean result = false;

        if (actionModeShown && (descriptionItemAdapter != null)) {
            DescriptionItem clickedItem = (DescriptionItem) descriptionItemAdapter.getItem(position);

            // Without an item at the position, a selection of exactly one stands in for it.
            if (clickedItem == null) {

                List<DescriptionItem> selectedItemsList = descriptionItemAdapter.getSelectedItems();
                if ((1 == selectedItemsList.size())) {
                    clickedItem = selectedItemsList.get(0);
                }
            }

            final int itemId = menuItem.getItemId();

            // Remove works on shared items, or on share resources through shareAndRemove with the
            // lowest content number of the selection.
            if (itemId == R.id.bO) {
                List<DescriptionItem> itemList = mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem()) ? getSelectedItems() : null;
                if (QueryLogicHelper.isSharedItemsType(query.getTypeOfItem())) {
                    mShareOptionsHelper.removeFromSelection(getActivity(), itemList, new AbstractListGuiCallback<Integer>(mLog){

                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onResult(Integer result) {

                        }
                    }, true);
                } else if (mFragmentQueryLogicHelper.isShareResourceType(query.getTypeOfItem())) {
                    mShareOptionsHelper
                            .shareAndRemove(getActivity(), this,
                                    ((ShareResourcesQueryDto) query).getShareUid(), itemList,
                                    getMinContentNumber(itemList));

                }
            } else if (itemId == R.id.bM) {

                shareErrorDialogHelper.showCopyrightWarning(getActivity(),
                        new WarningDialogCallback() {
                            @Override
                            public void onConfirmed() {

                                shareOrSelect(null, selectedItems);
                            }
                        });
                result = actionModeShown = true;
                clearSelection = false;
            } else if (itemId == R.id.bw) {
                result = true;

                shareErrorDialogHelper.showCopyrightWarning(getActivity(), new WarningDialogCallback() {
                    @Override
                    public void onConfirmed() {
                        shareItemsWithOptions(null, selectedItems);
                    }
                });
                actionModeShown = true;
                clearSelection = false;
            } else if (itemId == R.id.gt || itemId == R.id.gu) {

                result = true;

                // Printing gets a new list copied from the selection.
                final List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>(getSelectedItems());

                mPrintServiceUtil.launchPrintShop(
                        new PrintServiceInfo.Builder().setActivity(getActivity()).setFragment(this)
                                .setQuery(query).setItems(descriptionItems)
                                .setAnalyticsType(ShareOptionsHelper.toAnalyticsType(query.getTypeOfItem()))
                                .build());

            } else if (itemId == R.id.bN && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                result = true;
                shareErrorDialogHelper.showCopyrightWarning(getActivity(),
                        new WarningDialogCallback() {
                            @Override
                            public void onConfirmed() {
                                performDownload(selectedItems);
                            }
                        });
            } else if (clickedItem instanceof FolderDescriptionItem) {
                // For folders only the multi-select delete items do something; any other item is
                // logged as an error.
                if ((itemId == R.id.bI || itemId == R.id.by) && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    result = true;
                    performDelete(itemId);
                } else {
                    mLog.e("DataViewFragment", "item: %s, itemId: %d", menuItem, itemId);
                }
            } else {
                // Open runs the same item check as a plain click.
                if (itemId == R.id.bC) {
                    if (performItemAction(clickedItem)) {
                        checkItemPermission(position, clickedItem);
                    }
                    result = true;
                } else if (itemId == R.id.bD) {
                    @SuppressWarnings("unchecked") ArrayList<DescriptionItem> selectedDescription = mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem()) ? (ArrayList<DescriptionItem>) getSelectedItems() : null;

                    // With more than one item selected, play replaces the current task. Album,
                    // artist and genre lists play their songs sorted by the group field, e.g.
                    // "ARTISTS" uses "artist,title,name" with type "SONG_WITH_SPECIFIC_ARTIST";
                    // other types add the songs at index 0 of the play-now list and start the
                    // music service with its hash code.
                    if (selectedDescription != null && 1 < selectedDescription.size()) {
                        cancelPendingTask();
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if ("ALBUMS".equals(query.getTypeOfItem())
                                    || "ARTISTS".equals(query.getTypeOfItem())
                                    || "GENRES".equals(query.getTypeOfItem())) {
                                ListQueryDto newQuery = QueryLogicHelper.buildSongGroupsQuery(selectedDescription);
                                SortInfoDto sort = new SortInfoDto();
                                sort.setSortType("asc,asc,asc");
                                if ("ALBUMS".equals(query.getTypeOfItem())) {
                                    sort.setField("album,title,name");
                                    newQuery.setTypeOfItem("SONG_WITH_SPECIFIC_ALBUM");
                                } else if ("ARTISTS".equals(query.getTypeOfItem())) {
                                    sort.setField("artist,title,name");
                                    newQuery.setTypeOfItem("SONG_WITH_SPECIFIC_ARTIST");
                                } else if ("GENRES".equals(query.getTypeOfItem())) {
                                    sort.setField("genre,title,name");
                                    newQuery.setTypeOfItem("SONG_WITH_SPECIFIC_GENRE");
                                }
                                newQuery.setSorting(sort);
                                addToPlayNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this, newQuery, false, false);
                                addToPlayNowTask.start();
                            } else {
                                final PlayNowHandler playNowHandler = mPlayNowHandlerProvider.get();
                                playNowHandler.closeDatabase();
                                final PlayNowDescriptionItem playNowDescriptionItem = playNowHandler.addSongsAt(selectedDescription, 0);
                                final Intent playIntent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE").setClass(activity, MusicService.class);
                                playIntent.putExtra("playNowHashCode", Integer.toString(playNowDescriptionItem.hashCode()));
                                activity.startService(playIntent);
                            }
                        }
                    } else if (clickedItem instanceof SongGroupsDescriptionItem) {
                        // A single song group starts through playSongGroup; any other single item
                        // is opened or played like a click.
                        playSongGroup(position, false);
                    } else if (performItemAction(clickedItem)) {
                        checkItemPermission(position, clickedItem);
                    }
                    result = true;
                } else if (itemId == R.id.bF) {
                    playSongGroup(position, false);

                    result = true;
                } else if (itemId == R.id.bx) {
                    // The flashback item keeps the selection while the slides load.
                    clearSelection = false;
                    hasLargeItem(selectedItems);

                    result = true;
                } else if (itemId == R.id.bE) {
                    result = true;
                    sortByCurrentType();
                } else if (itemId == R.id.gn) {
                    result = true;
                    deleteSelectedPlaylists();
                } else if (itemId == R.id.bu) {
                    // Add to album lets the album helper decide whether the selection is cleared.
                    clearSelection = mFragmentAlbumHelper.openPicker(query, clickedItem,
                            menuItem.getTitle().toString(), this);
                    result = true;
                } else if (itemId == R.id.bv) {
                    result = true;
                    performDownload(selectedItems);

                } else if (itemId == R.id.jH || (itemId == R.id.bI || itemId == R.id.by)
                        && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    // Java binds && tighter than ||, so jH deletes for every type while bI and by
                    // need a multi-select type.
                    result = true;
                    performDelete(itemId);
                } else if (itemId == R.id.go) {
                    result = true;
                    // The download needs getSelectedItems to return an ArrayList for this cast.
                    @SuppressWarnings("unchecked") ArrayList<DescriptionItem> items = (ArrayList<DescriptionItem>) getSelectedItems();
                    if (items != null && !items.isEmpty()) {
                        final ArrayMap<String, String> parameters = new ArrayMap<>();

                        trackMediaDownload(items, parameters);
                        mDownloadHelper.downloadItems(items, false, false);
                    }

                } else if (itemId == R.id.bz && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    result = true;
                    performDownload(selectedItems);
                } else if (itemId == R.id.bA && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    result = true;
                    performFavorite(true);
                } else if (itemId == R.id.bP && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                    result = true;
                    performFavorite(false);
                }
            }

            // Items not handled above fall back to onMenuItemClick with the selected count.
            if (!result) {
                result = onMenuItemClick(menuItem, clickedItem, descriptionItemAdapter.getSelectedCount());
            }
        }

        if (clearSelection) {
            clearSelection();
        }

        return result;
    }

    /**
     * Works only when the activity is a SlideCastingDataLoadListener and the list is not empty.
     * The first item decides: pictures and movies go straight to the activity, a timeline query
     * loads its items, and gallery albums load asynchronously; other types do nothing.
     */
    private void hasLargeItem(List<DescriptionItem> selectedItems) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof SlideCastingDataLoadListener) {
            boolean isDescriptionEmpty = (selectedItems == null || selectedItems.isEmpty());

            if (!isDescriptionEmpty) {
                DescriptionItem description = selectedItems.get(0);
                boolean isLarge = description instanceof PictureDescriptionItem ||
                        description instanceof MovieDescriptionItem;

                if (isLarge) {
                    ((SlideCastingDataLoadListener) activity)
                            .slideCastingDataItemsLoaded(selectedItems, activity);
                } else if (isTimelineQuery()) {
                    converter.loadQueryItems(query, selectedItems, activity);
                } else if (selectedItems.get(0) instanceof GalleryAlbumsDescriptionItem) {
                    converter.loadItemsAsync(selectedItems, activity);
                }
            }
        }
    }

    /**
     * Any action other than fD ends the action-mode menu flag and clears the selection while the
     * action mode is active.
     */
    @Override
    public final void onActionClick(int actionId) {
        if (actionId != R.id.fD) {
            actionModeShown = false;
            if (isActionModeActive()) {
                clearSelection();
            }
        }
    }

    /**
     * Runs after a favorite action: requests a sync, records the time, and reloads. For song types
     * it then runs play-now task 15 with the action's items, which needs the action to be a
     * FavoriteFileAction.
     */
    @Override
    protected final boolean onRefreshAction(FileAction action) {
        mVaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);

        mPep.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());

        reloadAfterRefresh();

        if (query != null && QueryLogicHelper.isSongType(query.getTypeOfItem())) {
            mLog.d("DataViewFragment", "Checking play queue", new Object[0]);
            AbstractGuiCallback<Object> callBack = new AbstractGuiCallback<Object>() {
                @Override
                public final void onResult(Object result) {
                }
                @Override
                public final boolean onError(Exception ex) {
                    return true;
                }
            };

            if (getActivity() != null) {
                mPlayNowTaskFactory.create(callBack, 15)
                        .execute(((FavoriteFileAction) action).getDescriptionItems());
            }
        }

        return true;
    }

    /**
     * After a file delete, removes the deleted songs from the music service, requests a sync,
     * records the time and sends message 240 with groupKey. After a playlist delete, an album or
     * collection contents screen is closed. Both cases then reload.
     */
    @Override
    protected final boolean onDeleteAction(FileAction action) {
        final Activity activity = getActivity();

        if (action instanceof DeleteFileAction) {
            ArrayList<Integer> hashCodes = ((DeleteFileAction) action).getSongItemsHashCodes();
            if (activity != null && hashCodes != null && !hashCodes.isEmpty()) {
                final Intent musicIntent = new Intent(
                        "com.bridato.syncdrive.android.ui.musicplayer.action.REMOVE_SONG_ITEMS").setClass(activity,
                                MusicService.class);

                musicIntent.putIntegerArrayListExtra(
                        "song_items_hashcodes",
                        hashCodes);
                activity.startService(musicIntent);
            }
            mVaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
            mPep.setLong("data_change_type_delete_timestamp", System.currentTimeMillis());
            // Handler.dispatchMessage handles the message on the calling thread at once instead of
            // queueing it.
            Message msg = Message.obtain();
            msg.what = 240;
            msg.obj = groupKey;
            mMessageLooperThread.getHandler().dispatchMessage(msg);
        } else if (action instanceof DeletePlaylistAction) {
            mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
            if ((query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")
                    || query.getTypeOfItem().equals("GALLERY_WITH_SPECIFIC_ALBUM")
                    || query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION"))
                    && activity != null) {
                activity.finish();
            }
        }

        reloadAfterRefresh();
        return true;
    }

    /**
     * The pager's data fragment, when present, is refreshed with true before the superclass
     * reloads this list.
     */
    @Override
    protected final void reloadAfterRefresh() {
        final FragmentActivity activity = getActivity();

        if (activity != null && isMusicPager() && ((MusicViewPager) activity).dataFragment != null) {
            ((MusicViewPager) activity).refreshDataView(true);
        }

        if (activity != null && isGridListPager() && ((GridListViewPager) activity).dataFragment != null) {
            ((GridListViewPager) activity).refreshAdapterData(true);
        }
        super.reloadAfterRefresh();
    }

    /**
     * A failed action reloads the adapter's list and counts as handled.
     */
    @Override
    protected final boolean onActionFailed() {
        if (descriptionItemAdapter != null) {
            descriptionItemAdapter.refreshList();
        }

        return true;
    }

    /**
     * Request codes 2 and 3 reload only for result codes 10 and 11; code 4 with RESULT_OK goes to
     * the album helper; code 8 is described below; every other result clears the selection.
     */
    @Override
    protected final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.d("DataViewFragment", "handleActivityResult()", new Object[0]);

        if ((3 == requestCode) || (2 == requestCode)) {
            switch (resultCode) {
            case 10:
            case 11:
                reloadAfterRefresh();
                break;
            default:
                break;
            }
        } else if ((4 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            mFragmentAlbumHelper.handlePickerResult(requestCode, resultCode, data, hasSelectionFilter, query.getTypeOfItem(), this);
        } else if (8 == requestCode && Activity.RESULT_OK == resultCode && data != null
                && (groupItem != null || selectedAlbum() != null)) {

            // Request 8 adds the returned repository paths to the current group item; a list of albums
            // has none, its album is the one kept selected while the picker ran (Add to album).
            mNewAlbumHelperFactory.create(getActivity()).showAlbumActionForPaths(getItemType(),
                    data.getStringArrayExtra("repos_path"), groupItem != null ? groupItem : selectedAlbum(),
                    getAdapterCount(), this, true);
        } else {
            clearSelection();
        }
    }

    /** The album selected in a list of albums, or null. */
    private GroupDescriptionItem selectedAlbum() {
        List<DescriptionItem> selected = getSelectedItems();
        return selected != null && !selected.isEmpty() && selected.get(0) instanceof GroupDescriptionItem
                ? (GroupDescriptionItem) selected.get(0) : null;
    }

    /**
     * Tells the host activity that data changed when it implements FragmentDataSetObserver; the
     * count argument is not passed on.
     */
    private void notifyObserver(int list_item_count) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof FragmentDataSetObserver) {
            FragmentDataSetObserver observer;
            observer = (FragmentDataSetObserver) activity;

            query.getTypeOfItem();
            observer.onDataSetChanged();
        }
    }

    /**
     * In an album picker, finishes with the current selection, adding sharing for sharing pickers;
     * otherwise leaves selection mode. Share mode is reset first, and the method returns true in
     * every case.
     */
    @Override
    public final boolean canSelectItems() {
        shareMode = false;

        if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter,query.getTypeOfItem())) {
            if (pickerForSharing) {
                mFragmentAlbumHelper.finishWithSelection(this, mShareOptionsHelper);
            } else {
                mFragmentAlbumHelper.finishWithSelection(this, null);
            }
        } else {
            actionModeShown = false;
            if (isAdapterSelecting()) {
                showSelection(false);
            }
        }

        updateGridActivity(true);

        return true;
    }

    /**
     * Records the album change time. Returns true only when an UpdatePlaylistsAlbumsAction needs a
     * refresh, which sends message 240 and reloads; song group lists clear their selection.
     */
    @Override
    protected final boolean onAddToAlbumAction(FileAction action) {
        boolean result = false;
        mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());

        if (action instanceof UpdatePlaylistsAlbumsAction
                && ((UpdatePlaylistsAlbumsAction) action).isRefreshNeeded()) {
            result = true;

            Message msg = Message.obtain();
            msg.what = 240;
            msg.obj = groupKey;
            mMessageLooperThread.getHandler().dispatchMessage(msg);
            reloadAfterRefresh();
        }

        if (QueryLogicHelper.isSongGroupType(query.getTypeOfItem())) {
            clearSelection();
        }

        // The overlay is removed when the action reports a non-zero "updated_item_count".
        if (this.overlayShown && (action.getArguments() != null &&
                action.getArguments().getInt("updated_item_count", 0) != 0)) {
            removeOverlay();
        }

        return result;
    }

    /**
     * In timeline mode, position 0 and section rows are ignored and other positions are mapped
     * like a click. A picker treats the long click as a click.
     */
    @Override
    public void onItemLongClick(RecyclerView recyclerView, View childView, int position, long id) {
        if ((2 == viewMode) && (timelineAdapter != null)) {
            if (position == 0 || timelineAdapter.isSectionPosition(position)) {

                return;
            }

            position = timelineAdapter.getWrappedPosition(position);
        }

        if (hasSelectionFilter) {
            onItemClick(recyclerView, childView, position, id);
        } else if (!pickerForGetContent && (descriptionItemAdapter != null)) {
            // Any earlier selection and action mode end first, so the long click starts a new
            // selection holding just this item.
            clearSelectedItem();
            finishActionMode();

            DescriptionItem description = (DescriptionItem) descriptionItemAdapter.getCachedItem(position);
            // For document types, header rows come from the linked data fragment's adapter.
            if (QueryLogicHelper.isDocumentOrFavoritesType(adapterType) && position < descriptionItemAdapter.getHeaderCount()) {
                description = (DescriptionItem) descriptionItemAdapter.dataViewFragment.descriptionItemAdapter
                        .getItem(position);
            }

            // Repository items cannot be selected with a long click.
            if ((description != null) && !(description instanceof RepositoryDescriptionItem)) {
                descriptionItemAdapter.setItemSelected(description, true);
                description.setContentNumber(position);
                selectedPosition = position;
                if (QueryLogicHelper.isDocumentOrFavoritesType(adapterType)) {
                    descriptionItemAdapter.notifyDataSetChanged();
                } else {

                    descriptionItemAdapter.notifyItemChanged(position);
                }
                super.onItemLongClick(recyclerView, childView, position, id);
            }
        }

    }

    /**
     * Loads slides for the selection, or for nothing when the type is not multi-select.
     */
    @Override
    public final void openFlashBacks() {
        List<DescriptionItem> selectedItems = (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem()) ? getSelectedItems() : null);
        hasLargeItem(selectedItems);
    }

    /**
     * Album pickers keep their selected item.
     */
    @Override
    protected final void clearSelectedItem() {
        if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter,query.getTypeOfItem())) {
            // noop
        } else {
            super.clearSelectedItem();
        }
    }

    /**
     * Records the album change time and reloads the list, noting the reload time when an adapter
     * exists.
     */
    @Override
    protected final boolean onCreateAlbum() {
        mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());

        if (descriptionItemAdapter != null) {
            descriptionItemAdapter.refreshList();
            lastUpdateTime = System.currentTimeMillis();
        }
        return true;
    }
    /**
     * True when there is no adapter or the adapter has no data, false while a favorites header has
     * extra items; e.g. an empty album list with one favorites header entry gives false.
     */
    @Override
    public final boolean isSelectable() {
        final boolean result;
        if (descriptionItemAdapter == null) {
            result = true;
        } else if((QueryLogicHelper.hasFavoritesHeader(adapterType) && descriptionItemAdapter.getExtraItemCount() > 0)){
            result = false;
        }else{
            result = (descriptionItemAdapter.getDataCount() == 0);
        }
        return result;
    }

    /**
     * Clears paging and resets the item adapter, detaches the timeline wrapper, and removes the
     * adapter from the list; callers create a new one with setEmptyView.
     */
    @Override
    protected final void releaseAdapter() {
        if (descriptionItemAdapter != null) {
            descriptionItemAdapter.clearPaging();
            descriptionItemAdapter.reset();
            descriptionItemAdapter = null;
        }
        if (timelineAdapter != null) {
            timelineAdapter.detach();
            timelineAdapter = null;
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Returns the same query for every type.
     */
    @Override
    public final QueryDto getQueryDto(String type) {
        return query;
    }

    /**
     * Does nothing when the selection is unchanged. Otherwise it stores the value in the
     * arguments, changes the query's summary field, rebuilds the adapter and saves the choice;
     * analytics report 0 as "Date Taken" and any other value as "Date Backed Up".
     */
    public final void setGroupBy(int selection) {
        if (selection != groupBy) {
            groupBy = selection;
            getArguments().putInt("group_by", groupBy);
            mFragmentQueryLogicHelper.setSummaryField(query.getTypeOfItem(), query, groupBy);
            releaseAdapter();
            setEmptyView((View) null);
            saveGroupOption();
            mClientAnalytics.trackEventWithParams("Media Sort", java.util.Collections.singletonMap("Sort Option",
                    (0 == groupBy
                            ? "Date Taken"
                            : "Date Backed Up")));
        }
    }

    /**
     * Does nothing when the selection is unchanged. Otherwise it stores the value in the
     * arguments, applies the matching default sorting to the query, rebuilds the adapter and saves
     * the choice.
     */
    public final void setSortBy(int selection) {
        if (selection != sortBy) {
            sortBy = selection;
            getArguments().putInt("sort_by",sortBy);
            mFragmentQueryLogicHelper.applyDefaultSorting(sortBy,query);
            releaseAdapter();
            setEmptyView((View) null);
            saveSortOption();
        }
    }

    /**
     * Sends a "Media Sort" event with an attribute for the list type; for "MOVIE" the attribute is
     * "Video" when filterBy is 2 and "Story" otherwise. Other types send nothing.
     */
    final void logSortAnalytics(String sortKey, Map<String, String> parameters) {

        switch (query.getTypeOfItem()) {
            case "SONG":
                parameters.put("Attribute", "music");
                parameters.put("Sort Option", sortKey);
                mClientAnalytics.trackEventWithParams("Media Sort", parameters);
                break;
            case "GALLERY":

                parameters.put("Attribute", "Photos & Videos");
                parameters.put("Sort Option", sortKey);
                mClientAnalytics.trackEventWithParams("Media Sort", parameters);

                break;

            case "PICTURE":

                parameters.put("Attribute", "Photos");
                parameters.put("Sort Option", sortKey);
                mClientAnalytics.trackEventWithParams("Media Sort", parameters);
                break;
            case "MOVIE":
                parameters.put("Attribute", (2 == filterBy)
                        ? "Video" : "Story");
                parameters.put("Sort Option", sortKey);
                mClientAnalytics.trackEventWithParams("Media Sort", parameters);
                break;
            case "DOCUMENT":
            case "DOCUMENT_FAVORITES":
                parameters.put("Attribute", "Documents");
                parameters.put("Sort Option", sortKey);
                mClientAnalytics.trackEventWithParams("Media Sort", parameters);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the label for filters 1 to 3 and hides it for anything else; it also sets the videos
     * filter for 2 and the saved-stories filter for 3, which is why setFilterBy clears both first.
     * filterView must already exist.
     */
    final void updateFilterLabel(int selection) {
        filterView.setVisibility(View.VISIBLE);
        String fillerBy = null;
        switch (selection) {
        case 2:
            fillerBy = getActivity().getString(R.string.dn);
            query.setVideosFilter(true);
            break;
        case 1:
            fillerBy = getActivity().getString(R.string.dm);
            break;
        case 3:
            fillerBy = getActivity().getString(R.string.gk);
            query.setSavedStoriesFilter(true);
            break;
        default:
            filterView.setVisibility(View.GONE);
            break;
        }
        filterView.setText(getActivity().getString(R.string.gl) + fillerBy);
    }


    /**
     * Plays the list for song list types and playlist contents, and plays all songs sorted by the
     * group field for artist, album and genre lists; other types do nothing.
     */
    private void sortByCurrentType() {
        if (QueryLogicHelper.isSongListType(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST"
                        .equals(query.getTypeOfItem())) {
            playFromIndex(-1);
        } else if ("ARTISTS".equals(query.getTypeOfItem())) {
            playSortedBy("artist,title,name");
        } else if ("ALBUMS".equals(query.getTypeOfItem())) {
            playSortedBy("album,title,name");

        } else if ("GENRES".equals(query.getTypeOfItem())) {
            playSortedBy("genre,title,name");
        }
    }

    /**
     * On RESULT_OK, a multi-select selection is added to the group read from the intent; without a
     * selection, the intent's repository paths are added instead. The selection is cleared
     * whatever the status.
     */
    @Override
    public final void onResultReceived(final int status, final Intent intent) {
        if (Activity.RESULT_OK == status) {
            @SuppressWarnings("unchecked") ArrayList<DescriptionItem> selectedDescription = mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem()) ? (ArrayList<DescriptionItem>) getSelectedItems() : null;

            if ((selectedDescription != null) && (!selectedDescription.isEmpty())) {
                final GroupDescriptionItem group = QueryLogicHelper.groupItemFromIntent(intent);
                if (group != null) {
                    mFragmentAlbumHelper.dispatchQuery(query, selectedDescription, group, this);
                }
            } else {
                final GroupDescriptionItem group = QueryLogicHelper.groupItemFromIntent(intent);
                final String[] reposPaths = intent
                        .getStringArrayExtra("repos_path");
                if (reposPaths != null && reposPaths.length != 0) {
                    mFragmentAlbumHelper
                            .dispatchReposQuery(query, reposPaths, group, this);
                }
            }
        }
        clearSelection();
    }

    /**
     * When the superclass does not handle back, an empty "ALL" list with a folder header opens
     * that folder and reports the press as handled. When the superclass handles it, an album
     * picker also finishes its activity.
     */
    @Override
    public final boolean handleBackPress() {
        boolean result = true;

        if (!super.handleBackPress()) {
            if ((query != null)
                    && "ALL".equals(query.getTypeOfItem())
                    && (getAdapterCount() == 0)
                    && (null != folderHeaderItem)) {

                openItem(folderHeaderItem);
            } else {
                result = false;
            }
        } else {
            if (QueryLogicHelper.isAlbumPicker(hasSelectionFilter,query.getTypeOfItem())) {
                finishActivity();
            }
        }

        return result;
    }

    /**
     * ACTION_UP resets scrollIndex; returning false lets the recycler view handle the touch as
     * usual.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            mLog.d("DataViewFragment", "onTouch.called", new Object[0]);
            scrollIndex = -1;
        }

        return false;
    }

    /**
     * Active when there is no status listener or it names this fragment's position as current.
     */
    @Override
    public final boolean isActive() {
        return (statusListener == null || statusListener
                .isCurrentFragment(fragmentPosition));
    }

    private static class CustomWarningDialogCallback implements com.bridato.syncdrive.android.ui.util.WarningDialogCallback {

        public enum Methods {
            DO_SHARE, COPY_SHARE_LINK;
        }

        private final DataViewFragment fragment;
        private final List<DescriptionItem> items;
        private final Methods method;

        CustomWarningDialogCallback(final DataViewFragment fragment,
                final List<DescriptionItem> items, final Methods method) {
            this.fragment = fragment;
            this.items = items;
            this.method = method;
        }

        @Override
        public final void onConfirmed() {
            switch (this.method) {
            case DO_SHARE:
                fragment.shareOrSelect(this.items, null);
                break;
            case COPY_SHARE_LINK:
                fragment.shareItemsWithOptions(this.items, null);
                break;
            default:
                break;
            }
        }
    }

    /**
     * With too little battery a warning dialog is shown and nothing else happens; otherwise the
     * button R.id.U finishes the activity.
     */
    @Override
    public void onClick(View view) {
        mLog.d("DataViewFragment", "onBackupButtonClick(%s)", String.valueOf(view));
        if(!mBatteryState.isSufficientBattery()) {
            DialogFactory dialogFactory = mDialogFactory;
            ApiConfigManager config = mApiConfigManager;
            Activity activity = getActivity();
            // The threshold becomes a whole percentage, e.g. 0.2 gives Math.round(20.0) = 20,
            // shown as "20".
            String batteryPercentage = Integer.toString(Math.round(config.getBatteryThreshold() * 100.0F));
            String body = String.format(activity.getString(R.string.ii), batteryPercentage);
            String title = activity.getString(R.string.ij);
            String positiveButtonText = activity.getString(R.string.jY);
            CustomAlertDialog dialog = DialogFactory.createAlertDialog
                    (new DialogDetails(activity,
                            DialogDetails.MessageType.WARNING, title, body, positiveButtonText,
                            null, null, null));
            dialog.setOwnerActivity(activity);
            dialog.show();
        } else {
            if (view.getId() == R.id.U) {
                finishActivity();
            }
        }
    }
    /**
     * Finishes the host activity when attached.
     */
    private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Dismisses the files dialog, then on the UI thread returns a file intent for the path as
     * RESULT_OK and finishes the activity; nothing is returned when detached.
     */
    @Override
    public final void onPathSelected(final String path) {
        mLog.d("DataViewFragment", "onPickedItemAvailable(%s)", path);
        files.dismissDialog();

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent result = mFileProviderContract.createFileIntent(path);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();

                }
            });
        }
    }

    /**
     * Only logs the item.
     */
    @Override
    public final void onDescriptionItemSelected(DescriptionItem item) {
        mLog.d("DataViewFragment", "onPickedItemStartedDownloading(%s)", item);
    }

    /**
     * Dismisses the files dialog and, unless the user cancelled it, shows the retrieval failure
     * toast on the UI thread.
     */
    @Override
    public final void setSelectionEnabled(final boolean isDialogCanceledByUser) {
        mLog.d("DataViewFragment", "onPickedItemRetrievalFailed(isDialogCanceledByUser==%b)",
                isDialogCanceledByUser);

        files.dismissDialog();

        if (!isDialogCanceledByUser) {
            final Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToastFactory.makeTextFromResource(R.string.ti, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Reloads the fragment only when a reload is required.
     */
    @Override
    public final void onRefresh() {
        refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    public final String getShareUid() {
        return shareUid;
    }

    /**
     * Reports this listener at the OFFSPRING level.
     */
    @Override
    public final ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel getLevel() {
        return ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel.OFFSPRING;
    }

    @Override
    public final String getQueryName() {
        return getItemType();
    }

    /**
     * Opens the new album screen for the type resolved from the query and selection; the last flag
     * is true only for picture and gallery album types.
     */
    private void openNewAlbumDialog(Activity activity) {
        String selection = mFragmentQueryLogicHelper.resolveQueryType(this.query, getSelectedItems());
        mNewAlbumHelperFactory.create(activity).startNewAlbumActivity(null, mFragmentAlbumHelper.getTitleResId(query), selection, hasSelectionFilter, "PICTURE_ALBUMS".equals(selection)
                || "GALLERY_ALBUMS".equals(selection));
    }

    /**
     * Builds one entry per adapter position, so the list has getItemCount entries; the adapter
     * must exist.
     */
    @Override
    public final List<DescriptionItem> getStoryItemsList() {

        int count = descriptionItemAdapter.getItemCount();
        List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();

        for (int i = 0; i < count; i++) {
            descriptionItems.add((DescriptionItem) descriptionItemAdapter.getItem(i));
        }

        return descriptionItems;
    }

    /**
     * Returns null while the fragment is detached.
     */
    @Override
    public final FragmentActivity getFragmentActivity() {
        return getActivity();
    }
}
