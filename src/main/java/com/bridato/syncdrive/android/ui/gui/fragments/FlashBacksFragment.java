/*
 * Shows the flashbacks screen. A FlashBacksTask loads story items from the store, and hasLargeItem
 * either fills flashBacksRecyclerView through a new FlashBacksListAdapter or shows a styled empty
 * message. A broadcast receiver registered in onCreateView runs the fetch again whenever a
 * completion intent arrives, and the online and connected callbacks redraw the list on the UI
 * thread. Item clicks toggle entries in both lists of multiSelectState, and the action-mode and
 * options-menu handlers run download, share, print, album, favorite and casting actions on those
 * items. favoriteActionPending stops canSelectItems from clearing the selected items until
 * onRefreshAction or onActionFailed resets it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.tasks.FlashBacksTask;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBacksMultiSelectState;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.FlashBacksListAdapter;
import com.bridato.syncdrive.android.ui.cast.interfaces.SlideCastingDataLoadListener;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.listeners.FlashBacksAdapterListener;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.mockable.java.lang.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Flashbacks screen. FlashBacksTask loads the stories and FlashBacksListAdapter shows them in
 * flashBacksRecyclerView; a null result shows the empty view instead. Multi-selection lives in the injected
 * multiSelectState, which keeps the selected DescriptionItems and their StoryItemDescriptions as
 * two separate lists.
 */
public class FlashBacksFragment<T extends AbstractCursorDescriptionItem>
        extends AbstractDataFragment
        implements OfflineModeManager.OnAppNetworkChangedListener, FlashBacksAdapterListener {

    private static final String TAG = FlashBacksFragment.class.getSimpleName();

    /**
     * Filled from the is_picker_for_get_content argument in onCreate.
     */
    protected boolean pickerForGetContent;

    /**
     * Set by the two favorite menu actions just before performFavorite runs. While it is true,
     * canSelectItems keeps multiSelectState's item list. onRefreshAction and onActionFailed clear
     * it.
     */
    private boolean favoriteActionPending;
    RecyclerView flashBacksRecyclerView;
    /**
     * Set by showEmptyView and cleared when hasLargeItem receives a list. onConfigurationChanged
     * reads it to decide whether to rebuild the empty view.
     */
    boolean emptyViewShown;
    LinearLayout contentLayout;
    LinearLayout emptyViewContainer;
    TextView dateView;

    /**
     * Non-null while registered. The null check in onCreateView stops a recreated view from
     * registering the receiver and the offline listener a second time. onDestroy sets it back to
     * null after unregistering.
     */
    private FlashBackCompletionReceiver completionReceiver;

    @Inject
    FlashBacksStore flashBacksStore;

    @Inject
    StoryVisitor storyVisitor;

    @Inject
    FlashBackUtil flashBackUtil;

    @Inject
    WindowManager windowManager;

    /**
     * Refilled on every performFavorite call with the items not yet in the requested state; it only
     * decides whether the action starts at all.
     */
    private List<DescriptionItem> itemsToFavorite = new ArrayList<DescriptionItem>();

    @Inject
    SyncAllNowMenuHelper syncAllNowMenuHelper;

    @Inject
    FragmentAlbumHelper fragmentAlbumHelper;

    @Inject
    DescriptionItemAdapterFactory descriptionItemAdapterFactory;

    @Inject
    DescriptionFilesVisitorFactory descriptionFilesVisitorFactory;

    @Inject
    FlashBacksMultiSelectState multiSelectState;

    @Inject
    NabUtil nabUtil;

    @Inject
    FavoriteFileActionFactory favoriteFileActionFactory;

    @Inject
    Provider<BundleHelper> mBundleHelperProvider;

    @Inject
    IntentBuilder intentBuilder;

    @Inject
    VaultSyncManager vaultSyncManager;

    @Inject
    SystemUtils systemUtils;

    @Inject
    ShareErrorDialogHelper shareErrorDialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments override the base class's gallery type, view mode, menu resource and query.
        // Without arguments, those fields keep the values they already held.
        if (getArguments() != null) {
            String extraTypeOfItem = getArguments().getString("adapter_type");
            // A missing fragment_item_type falls back to 0 and a missing options_menu_res_id to
            // -1. A missing adapter_view_mode reads as 0 through Bundle.getByte.
            galleryType = getArguments().getByte("fragment_item_type", (byte) 0);
            viewMode = getArguments().getByte("adapter_view_mode");
            pickerForGetContent = getArguments().getBoolean("is_picker_for_get_content");
            optionsMenuResId = getArguments().getInt("options_menu_res_id", -1);
            // The new ListQueryDto carries only the item type from adapter_type. getQueryDto
            // returns this object, and the menu helpers decide by its type.
            query = new ListQueryDto();
            query.setTypeOfItem(extraTypeOfItem);
        }

        filesVisitor = descriptionFilesVisitorFactory.createVisitor(this, galleryType, descriptionItemAdapter, intentBuilder);

        // The last argument is true when the query's item type is not a simple list type.
        descriptionItemAdapter = descriptionItemAdapterFactory.createAdapter(this, recyclerView, query, false, viewMode
                , !mFragmentQueryLogicHelper.isSimpleListType(query.getTypeOfItem()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLog.d(TAG, "On Create View", new Object[0]);

        // With attachToRoot set to false, the container does not adopt the view; it is only used
        // for layout parameters.
        View view = inflater.inflate(R.layout.ao, container,
                false);

        flashBacksRecyclerView = (RecyclerView) view.findViewById(R.id.dz);
        emptyViewContainer = (LinearLayout) view.findViewById(R.id.dj);
        contentLayout = (LinearLayout) view.findViewById(R.id.dm);
        dateView = (TextView) view.findViewById(R.id.dn);
        // LinearLayoutManager is vertical by default, so stories stack one per row.
        final LinearLayoutManager llm = new LinearLayoutManager(getFragmentActivity());
        flashBacksRecyclerView.setLayoutManager(llm);

        if (completionReceiver == null) {
            mOfflineModeManager.addListener(this);
            completionReceiver = new FlashBackCompletionReceiver();

            // The receiver is registered on the activity, and every broadcast with this action
            // calls fetchFlashBacks.
            getFragmentActivity().registerReceiver(completionReceiver, new IntentFilter("INTENT_ACTION_FLASHBACK_COMPLETION"));
        }

        return view;
    }

    @Override
    public void onResume() {
        mLog.d(TAG, "onResume", new Object[0]);
        super.onResume();
    }

    @Override
    public void onPause() {
        mLog.d(TAG, "onPause", new Object[0]);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOfflineModeManager.removeListener(this);
        // Removing the listener comes first. The receiver is then unregistered from getActivity()
        // only if this fragment still holds one.
        try {
            if (completionReceiver != null) {
                getActivity().unregisterReceiver(completionReceiver);
                completionReceiver = null;
            }
        } catch (IllegalArgumentException ex) {
            // To prevent Receiver not registered exception in UI.
            if (ex.getMessage().contains("Receiver not registered")) {
                mLog.d("AbstractDataFragment", "Tried to unregister the receiver when it's not registered", new Object[0]);
            } else {
                // Only the "Receiver not registered" case is absorbed. Any other
                // IllegalArgumentException still propagates out of onDestroy.
                throw ex;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLog.d(TAG, "Activity is Created .Lets fetch flashbacks", new Object[0]);
        // The first load starts here, after the activity exists. The result callback still checks
        // the activity before it touches any views.
        fetchFlashBacks();
    }

    /**
     * Runs a FlashBacksTask over flashBacksStore and passes its result to hasLargeItem. This
     * happens at activity creation and again for every completion broadcast.
     */
    final void fetchFlashBacks() {
        mLog.d(TAG, "Fetching FlashBacks", new Object[0]);
        new FlashBacksTask(mLog, mLooperUtils, flashBacksStore, new SimpleGuiCallback<List<StoryDescriptionItem>>() {
            @Override
            public final void onResult(List<StoryDescriptionItem> result) {
                // A result that arrives after the fragment has lost its activity or been removed
                // is dropped, so no views are updated.
                if (getFragmentActivity() != null && isAdded()) {
                    hasLargeItem(result);
                }

            }
        }).execute();
    }

    /**
     * Chooses between the list state and the empty state. A non-null result, even an empty list,
     * builds a new adapter and shows contentLayout. Only null leads to the empty view.
     */
    final void hasLargeItem(List<StoryDescriptionItem> result) {
        if (result != null) {
            emptyViewShown = false;
            emptyViewContainer.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            // The date range above the list comes from the current time on a US-locale calendar,
            // with false as formatRange's second argument.
            Calendar calendar = Calendar.getInstance(Locale.US);
            String newRange = flashBackUtil.formatRange(calendar, false);
            dateView.setText(newRange);
            // Each load replaces any earlier adapter with one built around the new story list. The
            // same multiSelectState object is passed in every time.
            flashBacksAdapter = new FlashBacksListAdapter(this, getFragmentActivity(),
                                                            result, storyVisitor, files, storyToDescriptionItemConverter,
                                                            descriptionFilesVisitorFactory, intentBuilder, windowManager, this, this, multiSelectState,
                                                            mApiConfigManager, mPrintServiceUtil, fragmentAlbumHelper, shareErrorDialogHelper);
            flashBacksRecyclerView.setAdapter(flashBacksAdapter);
            refreshAdapter();
        } else {
            showEmptyView();

            // Drops stories kept from an earlier load. The adapter is still refreshed on the
            // empty path.
            if (flashBacksAdapter != null && !flashBacksAdapter.getStories().isEmpty()) {
                flashBacksAdapter.getStories().clear();
            }
            refreshAdapter();
        }
    }

    /**
     * Does nothing until hasLargeItem has built an adapter, so network callbacks that arrive
     * before the first load change nothing.
     */
    final void refreshAdapter() {
        if (flashBacksAdapter != null)
            flashBacksAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the empty view only if it was showing. The list is redrawn in either case.
        if (emptyViewShown) {
            showEmptyView();
        }
        refreshAdapter();
    }

    View emptyView;

    private void showEmptyView() {
        mLog.d(TAG, "No Data Show EmptyView", new Object[0]);
        // The container is cleared first, so repeated calls leave exactly one empty view inside
        // it.
        emptyViewContainer.removeAllViews();
        emptyViewShown = true;
        // Inflated with a null parent, so the layout root's own layout parameters are not applied
        // against the container.
        emptyView = mLayoutInflater.inflate(R.layout.an, null);
        emptyViewContainer.addView(emptyView);

        String message = getFragmentActivity().getResources().getString(R.string.go);

        if (emptyView != null) {
            TextView messageTextview = (TextView) emptyView.findViewById(R.id.dk);
            SpanTokensHelper.enableLinkMovement(messageTextview);
            final CharacterStyle primaryColorSpan = new ForegroundColorSpan(getFragmentActivity().getResources().getColor(R.color.B));
            final CharacterStyle websiteLink = new LinkClickableSpan(getString(R.string.gn), getFragmentActivity());
            final CharacterStyle[] dynamicSpans = new CharacterStyle[]{primaryColorSpan, websiteLink};
            // The message goes to SpanTokensHelper with the ## marker and two spans in order: the
            // color span, then a LinkClickableSpan built from another string resource.
            messageTextview.setText(SpanTokensHelper.applySpans(message, "##", dynamicSpans));
        }

        emptyViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Row clicks and long clicks from the base listener are ignored. Selection goes through
     * onFlashBackItemClick instead.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position, long id) {
    }

    public final void onRefreshCompleted() {
    }

    public final String getHeaderTitle() {
        return null;
    }

    public final boolean isSortSupported() {
        return false;
    }

    /**
     * As an inner class it reaches the enclosing fragment, so each broadcast reloads this
     * fragment's list.
     */
    private class FlashBackCompletionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchFlashBacks();
        }
    }

    @Override
    protected final void openItem(DescriptionItem description) {
        // Delegates to the flashbacks adapter. The R.id.bC action calls it with the first selected
        // item.
        flashBacksAdapter.addToGallery(description);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected final void setEmptyView(View view) {

    }

    @Override
    public final QueryDto getQueryDto(String extraTypeOfItem) {
        // Ignores the requested type and returns the query built in onCreate.
        return query;
    }

    public final boolean isPickerMode() {
        return false;
    }

    @Override
    public final void onLoadMoreRequested() {
        // Starts action mode instead of loading more items. hasMoreItems in turn reports whether
        // action mode is active.
        startActionMode();
    }

    @Override
    public final void onFlashBackItemClick(int position, View view, DescriptionItem item, StoryItemDescription storyItemDescription) {
        // The item and its story description are toggled separately: each is added if absent and
        // removed if present. For example, a first click on a cell adds both, and a second click
        // on the same cell removes both.
        if (multiSelectState.getItems().contains(item)) {
            multiSelectState.removeItem(item);
        }
        else {
            multiSelectState.addItem(item);
        }

        if (multiSelectState.getStoryItems().contains(storyItemDescription)) {
            multiSelectState.removeStoryItem(storyItemDescription);
        }
        else {
            multiSelectState.addStoryItem(storyItemDescription);
        }

        // The view and action-mode title are updated only when toggleItemSelection reports a
        // change. The base is raw here, so the item goes in as it is.
        if (toggleItemSelection(view, item, position)) {
            // The position and item are recorded before the full redraw so the rows show the new
            // state. After that the menu is invalidated and the title is recounted.
            updateSelectedPosition(position, item);
            flashBacksRecyclerView.getAdapter().notifyDataSetChanged();
            invalidateActionMode();
            updateActionModeTitle(actionMode);
        }
    }

    @Override
    protected final void onAlternateAction() {
        // Copies the selected items, so later changes to multiSelectState do not change what the
        // print shop receives. The source is fixed to Flashbacks.
        List<DescriptionItem> items = new ArrayList<DescriptionItem>(multiSelectState.getItems());

        PrintServiceInfo printServiceInfo = new PrintServiceInfo.Builder()
                .setActivity(getFragmentActivity())
                .setFragment(this)
                .setQuery(query)
                .setItems(items)
                .setSource("Flashbacks")
                .build();

        mPrintServiceUtil.launchPrintShop(printServiceInfo);
    }

    @Override
    protected final void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected final boolean onDeleteAction(FileAction fAction) {
        return false;
    }

    @Override
    protected final boolean onRefreshAction(FileAction fAction) {
        // Handles success of a file action: it requests a data-changed sync and stamps the
        // favorite timestamp preference with the current time. It then clears
        // favoriteActionPending and the selected items before redrawing, and returns true.
        vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
        mPep.setLong("data_change_type_favorite_timestamp", SystemUtils.currentTimeMillis());
        favoriteActionPending = false;
        multiSelectState.clearItems();
        refreshAdapter();
        return true;
    }

    @Override
    protected final boolean onActionFailed() {
        // Only clears the flag, so the next canSelectItems call may clear the selection again. The
        // selection itself stays as it is here.
        favoriteActionPending = false;
        return true;
    }

    @Override
    protected final boolean onAddToAlbumAction(FileAction fAction) {
        // Stamps the album timestamp with the current time and returns false.
        mPep.setLong("data_change_type_album_timestamp", SystemUtils.currentTimeMillis());
        return false;
    }

    @Override
    protected final boolean onCreateAlbum() {
        // Stamps the same album timestamp as onAddToAlbumAction and also returns false.
        mPep.setLong("data_change_type_album_timestamp", SystemUtils.currentTimeMillis());
        return false;
    }

    @Override
    protected final boolean onCustomAction() {
        return false;
    }

    /**
     * Returns false, refusing action mode, when the adapter is already selecting. It also returns
     * false when no item sits at selectedPosition and the query type is unsupported. Otherwise it
     * returns true.
     */
    @Override
    public final boolean onCreateActionModeMenu(ActionMode mode, Menu menu, MenuInflater inflater) {
        boolean startActionMode = false;

        if (isAdapterSelecting()) {
            return startActionMode;
        }

        // Don't start the action mode when no item is selected and the query type isn't supported
        AbstractCursorDescriptionItem item = selectedPosition < 0 ? null
                : (AbstractCursorDescriptionItem) descriptionItemAdapter.getItem(selectedPosition);
        // A negative selectedPosition skips the adapter lookup and counts as no item.
        if (item == null && mFragmentQueryLogicHelper.isSupportedQueryType(query.getTypeOfItem())
                == false) {
            return startActionMode;
        }

        int menuResId = mFragmentMenuHelper.getMenuResourceForQuery(query.getTypeOfItem(), false, shareMode);
        // A result of -1 means the helper has no menu for this type. Action mode still starts,
        // with whatever the menu already holds.
        if (-1 != menuResId) {
            inflater.inflate(menuResId, menu);
        }

        // Selection is shown and the title set only for supported query types. An unsupported type
        // that reaches this point gets its menu without either.
        if (mFragmentQueryLogicHelper.isSupportedQueryType(query.getTypeOfItem())) {
            showSelection(true);
            updateActionModeTitle(mode);
        }

        hideUnsupportedMenuItems(menu);
        bindCountBadge(menu, true);
        startActionMode = true;
        return startActionMode;
    }

    @Override
    protected final void prepareActionMode(ActionMode mode, Menu menu) {
        super.prepareActionMode(mode, menu);

        // The base class prepares the menu first, then the helper adjusts it for the query type
        // and current items. disallowSlideShow runs last, so its changes come after both.
        mFragmentMenuHelper.prepareMenu(mLog, menu, query.getTypeOfItem(),
                multiSelectState.getItems(), null, null);
        disallowSlideShow(menu);
    }

    /**
     * Dispatches on the menu id using multiSelectState's item list. Action mode ends afterwards
     * except in three cases: casting returns early, the two share actions wait for a dialog, and
     * the album action leaves it open. The result is false for the album action and for unknown
     * ids.
     */
    @Override
    public final boolean onActionItemClick(MenuItem item, int position) {
        boolean handled = false;
        boolean clearActionMode = true;

        FragmentActivity activity = getFragmentActivity();
        final List<DescriptionItem> selectedItems = multiSelectState.getItems();
        if (item.getItemId() == R.id.bv) {
            performDownload(selectedItems);
            handled = true;
        } else if (item.getItemId() == R.id.bx) {
            handled = true;
            sendItemsToSlideCasting(selectedItems);
            // Returns before finishActionMode, so action mode and the selection stay after
            // casting.
            return handled;
        } else if (item.getItemId() == R.id.gt || item.getItemId() == R.id.gu) {
            mPrintServiceUtil.launchPrintShop(
                    new PrintServiceInfo.Builder().setActivity(getFragmentActivity())
                            .setFragment(this)
                            .setQuery(query)
                            .setItems(selectedItems)
                            .setSource(ShareOptionsHelper.toAnalyticsType(query.getTypeOfItem()))
                            .build());
            handled = true;
        } else if (item.getItemId() == R.id.bM) {
            shareErrorDialogHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    shareOrSelect(null, selectedItems);
                }
            });
            handled = true;
            // Action mode stays open because sharing happens later, in the dialog callback.
            clearActionMode = false;
        } else if (item.getItemId() == R.id.bw) {
            shareErrorDialogHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    shareItemsWithOptions(null, selectedItems);
                }
            });
            handled = true;
            clearActionMode = false;
        } else if (item.getItemId() == R.id.j) {
            // Uses the first selected item and passes this fragment as the callback. handled stays
            // false for this action.
            fragmentAlbumHelper.openPicker(query, selectedItems.get(0), item.getTitle().toString(), this);
            clearActionMode = false;
            handled = false;
        } else if (item.getItemId() == R.id.bz) {
            handled = true;
            // Set before performFavorite, so canSelectItems keeps the items if it is reached
            // before onRefreshAction or onActionFailed clears the flag.
            favoriteActionPending = true;
            // R.id.bz asks for the non-favorite state and R.id.bA for the favorite state.
            performFavorite(false, selectedItems);
        } else if (item.getItemId() == R.id.bA) {
            handled = true;
            favoriteActionPending = true;
            performFavorite(true, selectedItems);

        } else if (item.getItemId() == R.id.bB) {
            handled = true;
            mBundleHelperProvider.get();
            // Builds a path bundle for the first selected item, flagging whether it is a folder. A
            // details file action then runs on that bundle with this fragment as the callback.
            final Bundle args = BundleHelper.createPathBundle(selectedItems.get(0), selectedItems.get(0) instanceof FolderDescriptionItem, selectedItems.get(0).getFileType());
            mDownloadHelper.setFileAction(mRetrieveDetailsFileActionFactory.create(getFragmentActivity()));
            mDownloadHelper.getFileAction().execute(args, this);
        } else if (item.getItemId() == R.id.bC) {
            handled = true;
            openItem(selectedItems.get(0));
        } else {
            handled = false;
        }

        if (clearActionMode) {
            finishActionMode();
        }
        return handled;
    }

    private void sendItemsToSlideCasting(List<DescriptionItem> items) {
        FragmentActivity activity = getActivity();
        // Does nothing unless the hosting activity implements SlideCastingDataLoadListener.
        if (activity instanceof SlideCastingDataLoadListener) {
            ((SlideCastingDataLoadListener) activity).slideCastingDataItemsLoaded(items, activity);
        }
    }

    @Override
    public final boolean canSelectItems() {
        // Resets the selection and always returns true. Story items are cleared even while a
        // favorite action is pending; only the item list is kept.
        shareMode = false;
        // Keep the selection while a favorite action is still running
        if (!favoriteActionPending) {
            multiSelectState.clearItems();
        }
        multiSelectState.clearStoryItems();
        showSelection(false);
        refreshAdapter();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A missing adapter counts as zero rows. In that case the casting entry and a fixed set of
        // other entries are hidden.
        final int count = flashBacksAdapter == null ? 0 : flashBacksAdapter.getItemCount();
        if (count == 0) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bx);
            for (int id : new int[]{
                    R.id.bU, R.id.gt, R.id.hE, R.id.hN,
                    R.id.bQ, R.id.gK, R.id.j, R.id.cL
            }) {
                mFragmentMenuHelper.hideMenuItem(menu, id);
            }
        }

        hideUnsupportedMenuItems(menu);

        // R.id.bU is hidden while the smartAlbums feature flag is off, even when rows exist. Slide
        // show is then disallowed last.
        if (!mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bU);
        }
        disallowSlideShow(menu);
    }

    /**
     * Used by both the action-mode menu and the options menu. It hides both print entries when the
     * print service is disabled.
     */
    private void hideUnsupportedMenuItems(Menu menu) {
        if (!mApiConfigManager.isFujiPrintServiceEnabled()) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gt);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean options = true;

        FragmentActivity activity = getFragmentActivity();

        // Without an activity, nothing runs and false is returned. R.id.hE, R.id.cL and R.id.j are
        // handled fully and return true. Every other id runs its action and then returns the base
        // class's result.
        if (activity == null) {
            options = false;
        } else {
            // Story items are fetched once, and the share callbacks keep this reference until
            // their dialog is confirmed.
            final List<DescriptionItem> selectedItems = getStoryItemsList();
            if (item.getItemId() == R.id.hE) {
                startActionMode();
                flashBacksRecyclerView.getAdapter().notifyDataSetChanged();
            } else if (item.getItemId() == R.id.cL) {
                if (descriptionItemAdapter == null) {
                    mLog.d("AbstractDataFragment", "performDownload, mDescriptionItemAdapter is null!", new Object[0]);
                } else {
                    List<DescriptionItem> selectedBList = getStoryItemsList();
                    if (selectedBList != null) {
                        // More than one item downloads as a batch and exactly one downloads
                        // singly. An empty list clears the adapter's selection, and null does
                        // neither. Action mode ends in every case.
                        if (1 < selectedBList.size()) {
                            mDownloadHelper.downloadItems(selectedBList, false, false);
                        } else if (1 == selectedBList.size()) {
                            mDownloadHelper.downloadItem(selectedBList.get(0), false, false);
                        } else {
                            descriptionItemAdapter.clearSelection();
                        }
                    }
                    finishActionMode();
                }
            } else if (item.getItemId() == R.id.j) {
                fragmentAlbumHelper.openPicker(query, selectedItems.get(0), item.getTitle().toString(), this);
            } else {
                if (item.getItemId() == R.id.gK || item.getItemId() == R.id.gt) {
                    startPrint();
                } else if (item.getItemId() == R.id.hN) {
                    shareErrorDialogHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                        @Override
                        public final void onConfirmed() {
                            shareStoryItems(selectedItems);
                        }
                    });
                } else if (item.getItemId() == R.id.bQ) {
                    shareErrorDialogHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                        @Override
                        public final void onConfirmed() {
                            shareWithOptions(selectedItems);
                        }
                    });
                } else if (item.getItemId() == R.id.bU) {
                    performDownload(selectedItems);
                }
                options = super.onOptionsItemSelected(item);
            }
        }

        return options;
    }

    public final boolean shareStoryItems(List<DescriptionItem> items) {
        // A null or empty list skips sharing, but action mode still ends and the method returns
        // true.
        if (items != null && !items.isEmpty()) {
            shareItems(items, query, true);
        }

        finishActionMode();
        return true;
    }

    public final void shareWithOptions(List<DescriptionItem> items) {
        boolean shareAllowed = true;
        // One item that fails isShareAllowed cancels the share for the whole list. For example,
        // with three items where the second is disallowed, the loop stops at the second and
        // nothing is shared. A null or empty list leaves shareAllowed true.
        if (items != null && !items.isEmpty()) {
            for (DescriptionItem item: items) {
                if(!FragmentMenuHelper.isShareAllowed(item)) {
                    shareAllowed = false;
                    break;
                }
            }
        }
        if (shareAllowed) {
            mShareOptionsHelper.shareItems(getActivity(), items, query, true, false);
        }
        finishActionMode();
    }

    @Override
    public final void onResultReceived(int resultCode, Intent data) {
        // Item choice, where later checks override earlier ones: story items by default,
        // multiSelectState's items while action mode is active, and the adapter's selected items
        // when it marked an album add. That last mark is reset here. Action mode ends whatever the
        // result code.
        if (Activity.RESULT_OK == resultCode) {
            List<DescriptionItem> items = getStoryItemsList();
            if (isActionModeActive()) {
                items = multiSelectState.getItems();
            }
            if (flashBacksAdapter.addingToAlbum) {
                items = flashBacksAdapter.getSelectedItems();
                flashBacksAdapter.addingToAlbum = false;
            }
            if (items != null && !items.isEmpty()) {
                GroupDescriptionItem collection = QueryLogicHelper.groupItemFromIntent(data);
                // Nothing is dispatched when the result intent carries no group.
                if (collection != null) {
                    fragmentAlbumHelper.dispatchQuery(query, (ArrayList)items, collection, this);
                }
            } else {
                GroupDescriptionItem collection = QueryLogicHelper.groupItemFromIntent(data);
                String[] reposPath = data.getStringArrayExtra("repos_path");
                // When there are no items, repository paths from the intent are dispatched
                // instead. A null or empty repos_path array dispatches nothing.
                if (null != reposPath && 0 != reposPath.length) {
                    fragmentAlbumHelper.dispatchReposQuery(query, reposPath, collection, this);
                }
            }
        }
        finishActionMode();
    }

    @Override
    public final String getShareUid() {
        return null;
    }

    @Override
    public final ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel getLevel() {
        return null;
    }

    @Override
    public final String getQueryName() {
        return null;
    }

    public final String getSubtitle() {
        return null;
    }

    @Override
    public final boolean hasMoreItems() {
        return isActionModeActive();
    }

    public final void onDataChanged(boolean add) {
        // The add flag is ignored. Every change asks the base class to reload only if required.
        refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    /**
     * The file action receives the full items list. itemsToFavorite only decides whether it
     * starts, and a list already in the requested state shows a toast instead.
     */
    public final void performFavorite(boolean favorite, List<DescriptionItem> items) {
        // The guard is on flashBacksAdapter, so nothing runs before the first non-null load.
        if (flashBacksAdapter == null) {
            mLog.d("AbstractDataFragment", "performFavorite, mDescriptionItemAdapter is null!", new Object[0]);
        } else {
            itemsToFavorite.clear();
            for (DescriptionItem item : items) {
                // For example, with favorite true and items A (already favorite) and B (not), only
                // B lands in itemsToFavorite, so the action starts.
                if (item.isFavorite() != favorite) {
                    itemsToFavorite.add(item);
                }
            }
            if (!itemsToFavorite.isEmpty()) {
                mDownloadHelper.setFileAction(favoriteFileActionFactory.create(getFragmentActivity(), items, favorite));
                FileAction fileAction = mDownloadHelper.getFileAction();
                mBundleHelperProvider.get();
                Bundle bundle = BundleHelper.createDismissBundle(false);
                fileAction.execute(bundle, this);
            } else {
                // Every item already had the requested state, so a toast shows one of two string
                // resources chosen by that state.
                mToastFactory.makeTextFromResource(favorite ? R.string.fQ : R.string.fY, Toast.LENGTH_LONG).show();
            }
            // On both paths, the description adapter's selection is cleared and action mode ends.
            descriptionItemAdapter.clearSelection();
            finishActionMode();
        }

    }

    /**
     * One instance is reused for every UI-thread refresh posted by the network callbacks.
     */
    private Runnable notifyRunnable = new NotifyRunnable();

    class NotifyRunnable implements Runnable {
        @Override
        public void run() {
            mLog.d("AbstractDataFragment", "NotifyRunnable, refresh called!", new Object[0]);
            refreshAdapter();
        }
    }

    @Override
    public void notifyAppOnline() {
        // Coming online and reconnecting both redraw the list on the UI thread. Network errors
        // trigger nothing.
        mLog.d("AbstractDataFragment", "notifyAppOnline", new Object[0]);
        runOnUiThreadNotify();
    }

    @Override
    public void notifyNetworkError(Exception e) {

    }

    private void runOnUiThreadNotify() {
        FragmentActivity activity = getFragmentActivity();
        // Skipped when detached, since there is no activity to post the refresh to.
        if (activity != null) {
            activity.runOnUiThread(notifyRunnable);
        }
    }

    @Override
    public final void openFlashBacks() {
        // Sends the story items list to casting, the same route the casting menu action uses.
        sendItemsToSlideCasting(getStoryItemsList());
    }

    @Override
    public void notifyNetworkConnected(final Constants.AuthResponseStage authResponseStage) {
        mLog.d("AbstractDataFragment", "notifyNetworkConnected", new Object[0]);
        runOnUiThreadNotify();
    }
}
