package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.DynamicGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ContainerView;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaEntityTile;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IntPair;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MediaContentViewController extends ViewController implements View.OnClickListener, MediaSectionHeaderView.Delegate,
        TableView.DataSource2, MediaTileView.MediaTileClickHandler, MediaTileView.MediaTileLongPressHandler, MediaContentQuery.Delegate,
        NotificationObserver {
    /**
     * Sections that are not expanded show at most this many rows.
     * computeListViewLayoutParametersFromScreenConfiguration multiplies it by the column count to
     * get the collapsed item limit.
     */
    private static final int COLLAPSED_SECTION_MAX_ROWS = 3;
    private static final long LOADING_VIEW_FADE_IN_DURATION = 500L;
    private static final long LOADING_VIEW_FADE_OUT_DURATION = 330L;
    /**
     * Minimum gap in milliseconds between the starts of two refresh queries, enforced by
     * startRateLimitedRefreshQuery.
     */
    private static final long MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY = 2000L;
    /**
     * Delay before the timer armed in startScheduledQuery shows the spinner, so a query that ends
     * sooner never shows it.
     */
    private static final long QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY = 500L;
    /**
     * Longest time onQueryDidEnd keeps the spinner up while it waits for the devices in
     * mDevicesWhichAreaRefreshing to stop refreshing.
     */
    private static final long QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT = 10000L;
    private static final float RESUME_DEFAULT_ACTION_MAX_POSITION_PERCENTAGE = 0.95f;
    private static final int RESUME_DEFAULT_ACTION_MIN_DURATION = 600;
    private static final int RESUME_DEFAULT_ACTION_MIN_POSITION = 2;
    protected static final long MENU_KEY_ACTION_DELAY = 250L;
    /**
     * Row view types returned by getRowViewType, in the range 0 to 3 to match getRowViewTypeCount.
     * The header values 0 and 1 form a separate space used by getSectionHeaderViewType, so equal
     * numbers in the two groups do not clash.
     */
    protected static final int VIEW_TYPE_GRID_ROW_HERO = 1;
    protected static final int VIEW_TYPE_GRID_ROW_ITEMS = 0;
    protected static final int VIEW_TYPE_GRID_SECTION_HEADER = 0;
    protected static final int VIEW_TYPE_LIST_ROW_HERO = 3;
    protected static final int VIEW_TYPE_LIST_ROW_ITEMS = 2;
    protected static final int VIEW_TYPE_LIST_SECTION_HEADER = 1;

    /**
     * Display modes double as indexes into the two-slot per-mode arrays, so any mode stored or
     * passed around must be 0 or 1.
     */
    public static final int CONTENT_VIEW_MODE_GRID = 0;
    public static final int CONTENT_VIEW_MODE_LIST = 1;
    /**
     * Overlay kinds proposed by updateContentOverlayView; NONE keeps the overlay hidden.
     */
    public static final int CONTENT_OVERLAY_TYPE_NONE = -1;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT = 0;
    public static final int CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION = 1;
    public static final int CONTENT_OVERLAY_TYPE_SIGNED_OUT = 2;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES = 3;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER = 4;
    /**
     * Values getContentViewBehavior may return. The constructor uses them to pick the starting
     * mode and to decide whether to follow the global mode.
     */
    public static final int CONTENT_VIEW_BEHAVIOR_STATIC_GRID = 0;
    public static final int CONTENT_VIEW_BEHAVIOR_STATIC_LIST = 1;
    public static final int CONTENT_VIEW_BEHAVIOR_DYNAMIC = 2;
    /**
     * Keys of the map built by getConfigurationOptionsForMediaContentOverlayWithType and read back
     * in updateContentOverlayView. The values are an Integer drawable id, Strings, Runnables, or a
     * View to focus.
     */
    public static final String CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID = "ImageId";
    public static final String CONTENT_OVERLAY_OPTION_TITLE = "Title";
    public static final String CONTENT_OVERLAY_OPTION_MESSAGE = "Message";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_TEXT = "ActionText";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE = "ActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT = "AuxiliaryActionText";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE = "AuxiliaryActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE = "DefaultFocusable";
    /**
     * Notification names posted by this class. The first is posted at most once per controller,
     * after its first handled query completion.
     */
    public static final String NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY = "didFinishInitialContentQuery";
    public static final String NOTIFICATION_DID_CHANGE_GLOBAL_CONTENT_VIEW_MODE = "didChangeGlobalContentViewMode";
    /**
     * Cell aspect ratio per mode, indexed by content view mode and filled when the view is
     * created.
     */
    private float[] mCellAspectRatio;
    private Runnable mContentOverlayAuxButtonRunnable;
    private Button mContentOverlayAuxButtton;
    private Button mContentOverlayButton;
    private Runnable mContentOverlayButtonRunnable;
    private ImageView mContentOverlayImageView;
    private TextView mContentOverlayMessageView;
    private TextView mContentOverlayTitleView;
    private ViewGroup mContentOverlayView;
    /**
     * mCurrentQueryDescriptor and its key track the descriptor the controller has switched to;
     * queryDescriptorDidBecomeCurrent sets them. mCurrentQueryResult and
     * mCurrentQueryResultDescriptor hold the result now shown and the descriptor that produced it,
     * and all binding and overlay code reads these two.
     */
    private MediaContentQueryDescriptor mCurrentQueryDescriptor;
    private Object mCurrentQueryDescriptorKey;
    private MediaContentQueryResult mCurrentQueryResult;
    private MediaContentQueryDescriptor mCurrentQueryResultDescriptor;
    /**
     * Identifiers of devices still refreshing after an empty result. Non-null only while
     * onQueryDidEnd holds the spinner for them; each queryWithQueryDescriptor resets it to null.
     */
    private HashSet<String> mDevicesWhichAreaRefreshing;
    /**
     * Guards queryDescriptorDidBecomeCurrent so it runs once per descriptor switch;
     * makeQueryDescriptorWithKeyCurrent clears it.
     */
    private boolean mDidCallQueryDescriptorDidBecomeCurrent;
    private boolean mDidPostInitialContentQueryFinishedNotification;
    private boolean mIsBatchSelectionMode;
    private boolean mIsQueryProgressVisible;
    /**
     * Set when a refresh is requested while another refresh query is running; onQueryDidEnd then
     * starts a new rate-limited refresh.
     */
    private boolean mIsRefreshQueryScheduled;
    /**
     * Maps a persistent group ID to its expanded flag. Absent IDs count as collapsed, and the map
     * is created on the first expansion.
     */
    private HashMap<String, Boolean> mIsSectionExpanded;
    private boolean mIsSelectionMode;
    private FadingProgressBar mMediaLoadingView;
    /**
     * Wall-clock milliseconds of the last refresh query start, compared against
     * MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY.
     */
    private long mMostRecentRefreshQueryTime;
    /**
     * Columns used by the current mode. Zero until the layout parameters are computed at view
     * creation.
     */
    private int mNumberOfDisplayedColumns;
    /**
     * mQueryCompletedCount counts every completion handled while attached and is passed to
     * onQueryDidEnd. The second counter restarts at zero on each descriptor switch and counts only
     * completions that end with no query waiting.
     */
    private int mQueryCompletedCount;
    private int mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;
    private Handler mQueryProgressDelayedHideTimer;
    private Handler mQueryProgressDelayedShowTimer;
    private float mRealTimesAspectRatio;
    /**
     * Query waiting to start because a cancelled query has not yet reported its end; onQueryDidEnd
     * starts it.
     */
    private MediaContentQuery mScheduledQuery;
    private Handler mScheduledRefreshQueryTimer;
    private Handler mShareMediaEntityTemporarilyDisabledHandler;
    private ShareEvent mSocialContext;
    private TableView mTableView;
    private MediaContentQuery mCurrentQuery;
    private MediaContentQuery mCurrentRefreshQuery;
    private Selection mSelection;
    /**
     * Descriptor and scroll position saved per key when switching away, so returning to that key
     * restores both.
     */
    private HashMap<Object, QueryDescriptorState> mSavedQueryDescriptorStates;
    /**
     * Stored as a byte but always one of the two content view mode values, because it is used as
     * an array index.
     */
    private byte mContentViewMode;
    private int[] mNumberOfColumnsForContentViewMode;
    private int[] mCollapsedSectionSize;
    private byte mContentViewBehavior;
    /**
     * Set instead of querying when a change notification arrives and shouldDeferRefreshQuery
     * returns true; viewWillAppear consumes it.
     */
    private boolean mShouldRefreshQueryResultsWhenBecomingVisible;
    /**
     * Shared by all instances. Dynamic controllers copy it at construction and again on
     * NOTIFICATION_DID_CHANGE_GLOBAL_CONTENT_VIEW_MODE.
     */
    private static int GLOBAL_CONTENT_VIEW_MODE;

    /**
     * Every instance observes library changes, device state changes and device refreshing changes,
     * all handled in handleNotification. Dynamic controllers also observe global mode changes.
     */
    public MediaContentViewController() {
        mSavedQueryDescriptorStates = new HashMap();
        mNumberOfColumnsForContentViewMode = new int[2];
        mCollapsedSectionSize = new int[2];
        // getContentViewBehavior is called from the constructor, before any subclass field
        // initializers run, so overrides must not depend on subclass state.
        mContentViewBehavior = (byte) getContentViewBehavior();

        // A static-list behavior starts in list mode; every other behavior starts in grid mode.
        mContentViewMode = (byte) ((mContentViewBehavior == 1) ? CONTENT_VIEW_MODE_LIST : CONTENT_VIEW_MODE_GRID);

        mSelection = new Selection();

        if (mContentViewBehavior == CONTENT_VIEW_BEHAVIOR_DYNAMIC) {
            // setContentViewMode only reloads once a table view exists, and the column count it
            // sets is recomputed at view creation.
            setContentViewMode(getGlobalContentViewMode());
            NotificationCenter.getInstance().addObserver(this, NOTIFICATION_DID_CHANGE_GLOBAL_CONTENT_VIEW_MODE);
        }
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        NotificationCenter.getInstance().addObserver(this, "dev.refreshingStateDidChange");
    }

    /**
     * The default behavior follows the global mode; subclasses return a static value to lock the
     * mode.
     */
    protected int getContentViewBehavior() {
        return CONTENT_VIEW_BEHAVIOR_DYNAMIC;
    }

    /**
     * Recomputes every per-mode layout value from a screen configuration. It runs at view creation
     * and, when shouldRecomputeTableLayoutOnConfigurationChange allows, on configuration changes.
     * Collapsed sizes follow from column counts: a phone in portrait gets 2 grid columns, so a
     * collapsed grid section holds 2 × 3 = 6 items and a collapsed list section holds 1 × 3 = 3.
     */
    protected void computeListViewLayoutParametersFromScreenConfiguration(Configuration screenConfiguration) {
        boolean isLandscape = screenConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        mNumberOfColumnsForContentViewMode[CONTENT_VIEW_MODE_GRID] = getNumberOfColumnsForScreenConfiguration(screenConfiguration, CONTENT_VIEW_MODE_GRID);
        mNumberOfColumnsForContentViewMode[CONTENT_VIEW_MODE_LIST] = getNumberOfColumnsForScreenConfiguration(screenConfiguration, CONTENT_VIEW_MODE_LIST);

        mNumberOfDisplayedColumns = mNumberOfColumnsForContentViewMode[mContentViewMode];

        mCellAspectRatio = new float[2];

        mCellAspectRatio[CONTENT_VIEW_MODE_GRID] = getCellAspectRatioForContentViewMode(CONTENT_VIEW_MODE_GRID);
        mCellAspectRatio[CONTENT_VIEW_MODE_LIST] = getCellAspectRatioForContentViewMode(CONTENT_VIEW_MODE_LIST);

        mCollapsedSectionSize[CONTENT_VIEW_MODE_GRID] = mNumberOfColumnsForContentViewMode[CONTENT_VIEW_MODE_GRID] * COLLAPSED_SECTION_MAX_ROWS;
        mCollapsedSectionSize[CONTENT_VIEW_MODE_LIST] = mNumberOfColumnsForContentViewMode[CONTENT_VIEW_MODE_LIST] * COLLAPSED_SECTION_MAX_ROWS;

        // Hero row cell ratio used by newHeroRowView: 0.85 on phones; otherwise 0.3 in landscape
        // and 0.6875 in portrait.
        if (isPhone()) {
            mRealTimesAspectRatio = 0.85f;
        } else {
            if (isLandscape) {
                mRealTimesAspectRatio = 0.3f;
            } else {
                mRealTimesAspectRatio = 0.6875f;
            }
        }
    }

    /**
     * Grid column rule: 5 on TV. Otherwise 4 in landscape, raised to 5 when the screen size bits
     * match xlarge, and in portrait 2 on phones and 3 elsewhere. List mode always uses one column,
     * and the initial 5 is overwritten on every path.
     */
    protected int getNumberOfColumnsForScreenConfiguration(Configuration screenConfiguration, int contentViewMode) {
        int numberOfColumns = 5;

        boolean isLandscape = screenConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (contentViewMode == CONTENT_VIEW_MODE_GRID) {
            if (isTv()) {
                numberOfColumns = 5;
            } else {
                if (isLandscape) {
                    numberOfColumns = 4;

                    if ((screenConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0) {
                        numberOfColumns = 5;
                    }
                } else {
                    numberOfColumns = DeviceClassifier.getInstance().isPhone() ? 2 : 3;
                }
            }
        } else {
            numberOfColumns = 1;
        }
        return numberOfColumns;
    }

    public final int getNumberOfColumnsForContentViewMode(int contentViewMode) {
        return mNumberOfColumnsForContentViewMode[contentViewMode];
    }

    public final int getNumberOfDisplayedColumns() {
        return mNumberOfDisplayedColumns;
    }

    /**
     * Ceiling division of the total item count by the displayed columns: 7 items over 2 columns
     * gives 3 full rows plus 1 partial row, so 4. An empty result returns 0 without dividing.
     * Relies on the column count set at view creation.
     */
    public final int getNumberOfDisplayedRows() {
        int numberOfDisplayedRows = 0;
        int numberOfItems = mCurrentQueryResult.getTotalCount();

        if (numberOfItems > 0) {
            numberOfDisplayedRows = numberOfItems / mNumberOfDisplayedColumns;

            if (numberOfItems > (numberOfDisplayedRows * mNumberOfDisplayedColumns))
                numberOfDisplayedRows++;
        }
        return numberOfDisplayedRows;
    }

    public final float getDisplayedCellAspectRatio() {
        return mCellAspectRatio[mContentViewMode];
    }

    /**
     * Default cell ratios: 1.0 for grid tiles and 0.25 for list rows.
     */
    protected float getCellAspectRatioForContentViewMode(int contentViewMode) {
        return contentViewMode == CONTENT_VIEW_MODE_GRID ? 1.0f : 0.25f;
    }

    /**
     * The spacing getters read dimension resources for the current mode. getViewForRow and
     * getViewForHeroRow apply them as bottom padding.
     */
    protected int getRowSpacing() {
        return mContentViewMode == CONTENT_VIEW_MODE_GRID ? getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_v)
                : getResources().getDimensionPixelSize(R.dimen.mcv_list_padding_v);
    }

    /**
     * Applied to odd rows; equal to getRowSpacing unless overridden.
     */
    protected int getAlternateRowSpacing() {
        return getRowSpacing();
    }

    protected int getSectionSpacing() {
        return mContentViewMode == CONTENT_VIEW_MODE_GRID ? getResources().getDimensionPixelSize(R.dimen.mcv_grid_section_padding_bottom)
                : getResources().getDimensionPixelSize(R.dimen.mcv_list_section_padding_bottom);
    }

    protected int getTrailingTableSpacing() {
        return mContentViewMode == CONTENT_VIEW_MODE_GRID ? getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_end)
                : getResources().getDimensionPixelSize(R.dimen.mcv_list_padding_end);
    }

    protected int getColumnSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_h);
    }

    public final int getCollapsedSectionSizeForContentViewMode(int contentViewMode) {
        return mCollapsedSectionSize[contentViewMode];
    }

    public final int getContentViewMode() {
        return mContentViewMode;
    }

    /**
     * Switching mode takes the column count already computed for the new mode and rebuilds the
     * table. Passing the current mode does nothing.
     */
    public final void setContentViewMode(int contentViewMode) {
        if (contentViewMode != mContentViewMode) {
            mContentViewMode = (byte) contentViewMode;
            mNumberOfDisplayedColumns = getNumberOfColumnsForContentViewMode(contentViewMode);
            reloadData();
        }
    }

    public static int getGlobalContentViewMode() {
        return GLOBAL_CONTENT_VIEW_MODE;
    }

    /**
     * Updates the shared mode and posts a notification only when the value changes. Dynamic
     * controllers react in handleNotification by reading the getter, not the payload.
     */
    public static void setGlobalContentViewMode(int contentViewMode) {
        if (contentViewMode != GLOBAL_CONTENT_VIEW_MODE) {
            GLOBAL_CONTENT_VIEW_MODE = contentViewMode;

            NotificationCenter.getInstance().postNotification(
                    NOTIFICATION_DID_CHANGE_GLOBAL_CONTENT_VIEW_MODE, contentViewMode, null);
        }
    }

    /**
     * Group of the descriptor that produced the current results, or null when there is none.
     */
    private MediaItemGroup getParentCollection() {
        MediaContentQueryDescriptor queryDescriptor = getCurrentQueryResultsDescriptor();
        return (queryDescriptor != null) ? queryDescriptor.getGroup() : null;
    }

    /**
     * The same group, kept only when its device is a CloudDevice; otherwise null.
     */
    public MediaItemGroup getCloudParentCollection() {
        MediaItemGroup group = getParentCollection();

        if (group != null) {
            Device device = group.getDevice();
            boolean isCloudDevice = device instanceof CloudDevice;

            if (!isCloudDevice) {
                group = null;
            }
        }
        return group;
    }

    public final boolean isSelectionMode() {
        return mIsSelectionMode;
    }

    public final void setSelectionMode(boolean selectionMode) {
        setSelectionMode(selectionMode, true);
    }

    /**
     * Only an actual change fires onSelectionModeDidChange and reloads, so tiles rebind with or
     * without their selection state.
     */
    public final void setSelectionMode(boolean selectionMode, boolean animated) {
        if (mIsSelectionMode != selectionMode) {
            mIsSelectionMode = selectionMode;
            onSelectionModeDidChange(mIsSelectionMode, animated);
            reloadData();
        }
    }

    protected boolean shouldEnableContentOverlay() {
        return true;
    }

    protected boolean shouldRecomputeTableLayoutOnConfigurationChange() {
        return DeviceClassifier.getInstance().isTablet();
    }

    protected void onSelectionModeDidChange(boolean isSelectionMode, boolean animated) {
    }

    public final Selection getSelection() {
        return mSelection;
    }

    /**
     * Null clears everything through deselectAll. Otherwise each entity is added on top of the
     * existing selection rather than replacing it. One change notification fires if the passed
     * selection held at least one entity, even in batch mode.
     */
    public void setSelection(Selection selection) {
        int count = 0;

        if (selection == null) {
            deselectAll();
        } else {
            for (MediaEntity entity : selection.getEntities()) {
                mSelection.add(entity);
                onUpdateActionSetForEntity(entity, true);
                count++;
            }

            if (count > 0) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Between begin and end, selectMediaEntity, deselectMediaEntity, selectAll and deselectAll
     * update the selection without notifying. endBatchSelection then fires one
     * onSelectionDidChange; calling end without begin does nothing.
     */
    public void beginBatchSelection() {
        mIsBatchSelectionMode = true;
    }

    public void endBatchSelection() {
        if (mIsBatchSelectionMode) {
            mIsBatchSelectionMode = false;
            onSelectionDidChange(mSelection);
        }
    }

    /**
     * Null is ignored. Otherwise the entity is added, the action set is updated, and a change
     * notification fires unless batching.
     */
    public void selectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity == null)
            return;

        mSelection.add(mediaEntity);
        onUpdateActionSetForEntity(mediaEntity, true);

        if (!mIsBatchSelectionMode) {
            onSelectionDidChange(mSelection);
        }
    }

    public void deselectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity == null)
            return;

        mSelection.remove(mediaEntity);
        onUpdateActionSetForEntity(mediaEntity, false);

        if (!mIsBatchSelectionMode) {
            onSelectionDidChange(mSelection);
        }
    }

    public void toggleSelectMediaEntity(MediaEntity mediaEntity) {
        if (mSelection.contains(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }
    }

    /**
     * Rebuilds the selection from every item of every section of the current result. The change
     * fires if anything is selected now or was selected before: an empty result with 3 previously
     * selected items still notifies, while an empty result with nothing selected does not.
     */
    public void selectAll() {
        int sectionCount = mCurrentQueryResult.getSectionCount();
        int count = mSelection.size();

        mSelection.clear();
        onClearActionSet();

        int selectCount = 0;

        for (int sectionIndex = 0; sectionIndex < sectionCount; ++sectionIndex) {
            int itemCount = mCurrentQueryResult.getItemCount(sectionIndex);

            for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                MediaEntity mediaEntity = mCurrentQueryResult.getItem(
                        sectionIndex, itemIndex);

                mSelection.add(mediaEntity);
                onUpdateActionSetForEntity(mediaEntity, true);
                selectCount++;
            }
        }

        if (!mIsBatchSelectionMode) {
            if (selectCount > 0 || count > 0) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * An empty selection is left alone, so no notification fires.
     */
    public void deselectAll() {
        if (!mSelection.isEmpty()) {
            mSelection.clear();
            onClearActionSet();

            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public final boolean isMediaEntitySelected(MediaEntity mediaEntity) {
        return mSelection.contains(mediaEntity);
    }

    /**
     * Empty hooks for subclasses. onUpdateActionSetForEntity is called for each entity added or
     * removed, onClearActionSet whenever the selection is emptied, and onSelectionDidChange once
     * per notified change.
     */
    protected void onUpdateActionSetForEntity(MediaEntity entity, boolean isAdding) {
    }

    protected void onClearActionSet() {
    }

    protected void onSelectionDidChange(Selection selection) {
    }

    public final void scrollToBeginning() {
        if (mTableView != null) {
            mTableView.scrollToTop();
        }
    }

    /**
     * Looks up the section and item for a date in the current result. It then scrolls so the flat
     * position of that section, with row -1, sits at the top. No match, or no table view, leaves
     * the scroll unchanged.
     */
    public final void scrollToMediaItemWithReleaseDate(Date date) {
        if (mTableView != null) {
            IntPair pair = mCurrentQueryResult.findPositionByDate(date);

            if (pair != null) {
                int position = mTableView.getFlatPosition(pair.first, -1);
                mTableView.scrollToPositionFromTop(position, 0);
            }
        }
    }

    /**
     * Requires the table view, unlike setScrollPosition, which tolerates its absence.
     */
    public TableView.ScrollPosition getScrollPosition() {
        return mTableView.getScrollPosition();
    }

    public void setScrollPosition(TableView.ScrollPosition position) {
        if (mTableView != null) {
            mTableView.setScrollPosition(position);
        }
    }

    /**
     * The navigation helpers act on the enclosing NavigationController. When there is none they do
     * nothing, return false, or return this controller as the root.
     */
    public ViewController getRootViewController() {
        NavigationController navigationController = getNavigationController();
        return navigationController != null ? navigationController.getRootViewController() : this;
    }

    protected final boolean popTopViewController(boolean animated) {
        NavigationController navigationController = getNavigationController();
        return navigationController != null ? navigationController.popViewController(animated)
                : false;
    }

    protected final void popToRootViewController(boolean animated) {
        NavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.popToRootViewController(animated);
        }
    }

    protected final void pushViewController(ViewController vc, boolean animated) {
        NavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.pushViewController(vc, animated);
        }
    }

    /**
     * Looked up by persistent ID. A null section, a null ID or a missing map entry all mean
     * collapsed.
     */
    protected boolean isSectionExpanded(MediaItemGroup section) {
        String groupID = (section != null) ? section.getPersistentID() : null;

        boolean isSectionExpanded = false;

        if (groupID != null && mIsSectionExpanded != null) {
            Boolean isExpanded = mIsSectionExpanded.get(groupID);

            if (isExpanded != null)
                isSectionExpanded = isExpanded.booleanValue();
        }
        return isSectionExpanded;
    }

    /**
     * Expanding records true and collapsing removes the entry. Either way the table reloads, so
     * getNumberOfRowsForSection returns the new row count.
     */
    protected void setSectionExpanded(MediaItemGroup section, boolean expanded) {
        String groupID = section.getPersistentID();

        if (expanded) {
            if (mIsSectionExpanded == null) {
                mIsSectionExpanded = new HashMap();
            }
            mIsSectionExpanded.put(groupID, Boolean.valueOf(true));
        } else {
            mIsSectionExpanded.remove(groupID);
        }
        reloadData();
    }

    /**
     * A saved descriptor for the key takes priority over the subclass default. A null key throws.
     */
    protected MediaContentQueryDescriptor getQueryDescriptorForKey(Object queryDescriptorKey) {
        if (queryDescriptorKey == null) {
            throw new NullPointerException();
        }

        QueryDescriptorState queryDescriptorState = mSavedQueryDescriptorStates.get(queryDescriptorKey);
        MediaContentQueryDescriptor queryDescriptor = (queryDescriptorState != null) ? queryDescriptorState.queryDescriptor
                : null;

        if (queryDescriptor == null) {
            queryDescriptor = getDefaultQueryDescriptorForKey(queryDescriptorKey);
        }
        return queryDescriptor;
    }

    /**
     * Keys are compared by reference, so an equal but distinct key object counts as a switch. The
     * outgoing key's descriptor and scroll position are saved first; this reads the table view, so
     * the view must exist once a key is current. The incoming key's saved state, or its default
     * descriptor with an empty scroll position, is then queried. The new key and descriptor become
     * current only in queryDescriptorDidBecomeCurrent, after the first completion or when the
     * spinner timer fires.
     */
    public void makeQueryDescriptorWithKeyCurrent(Object queryDescriptorKey) {
        if (queryDescriptorKey == null) {
            throw new IllegalArgumentException();
        }

        if (queryDescriptorKey != mCurrentQueryDescriptorKey) {
            // Leaving a descriptor always ends selection mode.
            setSelectionMode(false, true);

            if (mCurrentQueryDescriptorKey != null) {
                QueryDescriptorState previousQueryDescriptor = new QueryDescriptorState(
                        mCurrentQueryDescriptor, mTableView.getScrollPosition());

                mSavedQueryDescriptorStates.put(mCurrentQueryDescriptorKey,
                        previousQueryDescriptor);
            }

            MediaContentQueryDescriptor queryDescriptor;
            TableView.ScrollPosition scrollPosition;
            QueryDescriptorState queryDescriptorState = mSavedQueryDescriptorStates.get(queryDescriptorKey);

            if (queryDescriptorState != null) {
                queryDescriptor = queryDescriptorState.queryDescriptor;
                scrollPosition = queryDescriptorState.scrollPosition;
            } else {
                queryDescriptor = getQueryDescriptorForKey(queryDescriptorKey);

                if (queryDescriptor == null) {
                    throw new NullPointerException();
                }

                scrollPosition = TableView.EMPTY_POSITION;
            }

            // The key travels inside the descriptor as its context;
            // queryDescriptorDidBecomeCurrent reads it back to set mCurrentQueryDescriptorKey.
            queryDescriptor.setContext(queryDescriptorKey);

            // Reset so that the next counted completion, or the spinner timer, announces the new
            // descriptor.
            mQueryCompletedCountSinceMostRecentCurrentDescriptorChange = 0;
            mDidCallQueryDescriptorDidBecomeCurrent = false;

            onQueryDescriptorWillBecomeCurrent(queryDescriptor, queryDescriptorKey);

            queryWithQueryDescriptor(queryDescriptor, scrollPosition);
        }
    }

    protected void onQueryDescriptorWillBecomeCurrent(
            MediaContentQueryDescriptor queryDescriptor, Object queryDescriptorKey) {
        TagLogger.debug("RP-Application", this + ".onQueryDescriptorWillBecomeCurrent(" + queryDescriptorKey + ")");
    }

    protected void onQueryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor,
                                                     Object queryDescriptorKey) {
        TagLogger.debug("RP-Application", this + ".onQueryDescriptorDidBecomeCurrent(" + queryDescriptorKey + ")");
    }

    public MediaContentQueryDescriptor getCurrentQueryDescriptor() {
        return mCurrentQueryDescriptor;
    }

    public Object getCurrentQueryDescriptorKey() {
        return mCurrentQueryDescriptorKey;
    }

    /**
     * Requeries the current descriptor without resetting the switch counters or the announcement
     * flag, so the descriptor-current hook is not repeated.
     */
    public void queryWithCurrentQueryDescriptor() {
        queryWithQueryDescriptor(mCurrentQueryDescriptor);
    }

    public MediaContentQueryResult getCurrentQueryResults() {
        return mCurrentQueryResult;
    }

    public MediaContentQueryDescriptor getCurrentQueryResultsDescriptor() {
        return mCurrentQueryResultDescriptor;
    }

    /**
     * A plain requery has no scroll target, so onQueryDidEnd reloads the table with a null
     * position.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        queryWithQueryDescriptor(queryDescriptor, null);
    }

    /**
     * Cancels any refresh and any current query, then prepares a non-refresh query on a new
     * descriptor built from the argument, with the given target scroll. If a query was running,
     * the new one waits in mScheduledQuery and starts from onQueryDidEnd once the cancelled query
     * reports its end; otherwise it starts now. A second call while one query waits replaces the
     * waiting one.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor,
                                         TableView.ScrollPosition scrollPosition) {
        TagLogger.debug("RP-Application", this + ".queryWithQueryDescriptor(" + queryDescriptor.getContext() + ", " + scrollPosition + ")");

        cancelCurrentRefreshQuery();
        boolean cancelledCurrentQuery = cancelCurrentQuery();

        // Dropped so that devices tracked for an earlier empty result cannot end the spinner for
        // this query.
        mDevicesWhichAreaRefreshing = null;

        // The hold timer from a previous empty result would otherwise hide the spinner in the
        // middle of this query.
        cancelQueryProgressDelayedHideTimer();

        mScheduledQuery = createContentQuery();
        mScheduledQuery.setDelegate(this, null);
        mScheduledQuery.setQueryDescriptor(new MediaContentQueryDescriptor(queryDescriptor));
        mScheduledQuery.setTargetScrollPosition(scrollPosition);
        mScheduledQuery.setRefreshingQuery(false);

        if (!cancelledCurrentQuery) {
            startScheduledQuery();
        }
    }

    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    private boolean cancelCurrentQuery() {
        boolean result = false;

        if (mCurrentQuery != null) {
            mCurrentQuery.cancel();
            result = true;
        }

        return result;
    }

    /**
     * Moves the waiting query into the current slot and starts it. The spinner timer is armed when
     * progress is hidden, or when no query has completed since the last descriptor switch, and
     * only if no show timer is already pending. The field stays set after the timer fires until
     * cancelQueryProgressDelayedShowTimer clears it.
     */
    private void startScheduledQuery() {
        mCurrentQuery = mScheduledQuery;
        mScheduledQuery = null;

        if (mCurrentQuery != null) {
            if (!isQueryProgressVisible() || (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0)) {
                if (mQueryProgressDelayedShowTimer == null) {
                    mQueryProgressDelayedShowTimer = new Handler();
                    mQueryProgressDelayedShowTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If nothing has completed for a new descriptor within 500 ms, the
                                // table is cleared to an empty result labelled with the pending
                                // descriptor, and that descriptor is announced as current. The old
                                // content is therefore not shown under the spinner.
                                if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0 && !MediaContentViewController.this.mDidCallQueryDescriptorDidBecomeCurrent) {
                                    mCurrentQueryResult = new MediaContentQueryResult();
                                    mCurrentQueryResultDescriptor = mCurrentQuery.getQueryDescriptor();

                                    queryDescriptorDidBecomeCurrent(
                                            mCurrentQuery.getQueryDescriptor());

                                    mTableView.setFastScrollingEnabled(false);

                                    reloadData();
                                }

                                setQueryProgressVisible(true);

                                updateContentOverlayView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY);
                }
            }
            // The query starts whether or not a spinner timer was armed.
            mCurrentQuery.queryMediaItems();
        }
    }

    /**
     * Refreshes only when results exist and no main query is running. If a refresh is already
     * running, this only sets the request flag, which onQueryDidEnd picks up; otherwise a refresh
     * starts through the rate limiter.
     */
    public void refreshCurrentQueryResults() {
        if ((mCurrentQueryResultDescriptor != null) && (mCurrentQuery == null)) {
            TagLogger.debug("RP-Application", this + ".refreshCurrentQueryResults()");

            mIsRefreshQueryScheduled = (mCurrentRefreshQuery != null);

            if (!mIsRefreshQueryScheduled) {
                startRateLimitedRefreshQuery();
            }
        }
    }

    /**
     * Returns true only when a refresh query existed and was cancelled. A pending rate-limit
     * timer is always dropped.
     */
    private boolean cancelCurrentRefreshQuery() {
        boolean result = false;

        if (mScheduledRefreshQueryTimer != null) {
            mScheduledRefreshQueryTimer.removeCallbacksAndMessages(null);
            mScheduledRefreshQueryTimer = null;
        }

        if (mCurrentRefreshQuery != null) {
            mIsRefreshQueryScheduled = false;
            mCurrentRefreshQuery.cancel();

            result = true;
        }
        return result;
    }

    /**
     * Example: last refresh at 1000 ms and now 2500 ms gives deltaT 1500, below 2000, so a timer
     * waits 500 ms and calls back in. By then deltaT is 2000, not below the limit, so the query
     * starts. Only one timer is pending at a time, and the refresh reuses the displayed result's
     * descriptor.
     */
    private void startRateLimitedRefreshQuery() {
        long time = System.currentTimeMillis();
        long deltaT = time - mMostRecentRefreshQueryTime;

        if (deltaT < MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY) {
            if (mScheduledRefreshQueryTimer == null) {
                mScheduledRefreshQueryTimer = new Handler();
                mScheduledRefreshQueryTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScheduledRefreshQueryTimer = null;
                        startRateLimitedRefreshQuery();
                    }

                }, MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY - deltaT);
            }

        } else {
            mMostRecentRefreshQueryTime = time;

            mCurrentRefreshQuery = createContentQuery();
            mCurrentRefreshQuery.setDelegate(this, null);
            mCurrentRefreshQuery.setQueryDescriptor(mCurrentQueryResultDescriptor);
            mCurrentRefreshQuery.setRefreshingQuery(true);
            mIsRefreshQueryScheduled = false;
            mCurrentRefreshQuery.queryMediaItems();
        }
    }

    @Override
    public final void mediaContentQueryWillBegin(MediaContentQuery query) {
        onQueryWillBegin(query);
    }

    /**
     * Completions that arrive after the controller is detached (isAdded false) only clear the
     * query slot. Then no counter advances.
     */
    @Override
    public final void mediaContentQueryDidEnd(MediaContentQuery query, final MediaContentQueryResult result, Exception exception) {
        // Frees the slot that matches the query's kind, so the next refresh or main query can
        // start.
        if (query.isRefreshingQuery()) {
            mCurrentRefreshQuery = null;
        } else {
            mCurrentQuery = null;
        }

        if (isAdded()) {
            mQueryCompletedCount++;
            // A query that ends while a newer query waits has been replaced and does not count
            // toward the current descriptor.
            if (mScheduledQuery == null) {
                mQueryCompletedCountSinceMostRecentCurrentDescriptorChange++;
            }

            // The first counted completion after a switch announces the descriptor, unless the
            // spinner timer already did.
            if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 1) {
                queryDescriptorDidBecomeCurrent(query.getQueryDescriptor());
            }

            try {
                onQueryDidEnd(query, result, exception, mQueryCompletedCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs at most once per descriptor switch. It records the descriptor's context as the current
     * key and the descriptor as current, then calls the subclass hook. Exceptions are printed, so
     * a failing hook does not stop query handling.
     */
    private void queryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor) {
        if (!mDidCallQueryDescriptorDidBecomeCurrent) {
            try {
                mCurrentQueryDescriptorKey = queryDescriptor.getContext();
                mCurrentQueryDescriptor = queryDescriptor;

                mDidCallQueryDescriptorDidBecomeCurrent = true;

                onQueryDescriptorDidBecomeCurrent(queryDescriptor, mCurrentQueryDescriptorKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onQueryWillBegin(MediaContentQuery query) {
        TagLogger.debug("RP-Application", this + ".onQueryWillBegin(" + query.getQueryDescriptor().getContext() + ")");
    }

    /**
     * Steps in order: take the result, start any waiting query, start a requested refresh, decide
     * whether to hold the spinner for refreshing devices, update the spinner, call onProgress(0)
     * on the relevant devices, then rebuild the table. When a query is waiting, the table,
     * selection and device steps are skipped, because the waiting query will redo them.
     */
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception exception, final int totalQueryCount) {
        boolean isRefreshingQuery = query.isRefreshingQuery();

        TagLogger.debug("RP-Application", this + ".onQueryDidEnd(" + query.getQueryDescriptor().getContext() + ", " + result + ", " + exception + ", " + totalQueryCount + ")");

        boolean isQueryRefreshing = false;

        // A failed refresh keeps the previous results. A main query's result is taken even when it
        // ended with an exception.
        if (!isRefreshingQuery || (isRefreshingQuery && (exception == null))) {
            mCurrentQueryResult = result;
            mCurrentQueryResultDescriptor = query.getQueryDescriptor();
        }

        boolean hasScheduledQuery = false;

        if (mScheduledQuery != null) {
            startScheduledQuery();
            hasScheduledQuery = true;
        }

        if (mIsRefreshQueryScheduled) {
            startRateLimitedRefreshQuery();
        }

        // After an empty successful main query, the spinner stays up while any matching device
        // reports that it is refreshing.
        if (!isRefreshingQuery && exception == null && !hasScheduledQuery) {
            if (mCurrentQueryResult.isEmpty()) {
                isQueryRefreshing = startTrackingRefreshingDevicesForQueryDescriptor(query.getQueryDescriptor());
            }
        }

        if (!hasScheduledQuery && !isQueryRefreshing) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(false);
        }

        // Hold timer: hides the spinner and updates the overlay after 10 s, even if the tracked
        // devices never report.
        if (isQueryRefreshing) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(true);

            mQueryProgressDelayedHideTimer = new Handler();
            mQueryProgressDelayedHideTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setQueryProgressVisible(false);
                    updateContentOverlayView();
                }
            }, QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT);
        }

        // After a main query settles, each relevant device gets onProgress(0) through
        // refreshDevicesForQueryDescriptor.
        if (!hasScheduledQuery && !isRefreshingQuery) {
            refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
        }

        // The selection is remapped to entities of the new result before rebinding. The table
        // reloads at the query's target scroll position, with fast scrolling off during the reload
        // and set from shouldEnableFastScrolling afterwards.
        if (!hasScheduledQuery) {
            if (!mSelection.isEmpty()) {
                synchronizeSelectionWithQueryResults();
            }

            TableView.ScrollPosition scrollPosition = query.getTargetScrollPosition();

            mTableView.setFastScrollingEnabled(false);
            reloadData(scrollPosition);

            mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
        }

        // A totalQueryCount of 1 marks the first completion handled while attached; the posting
        // helper also refuses to post twice.
        if (totalQueryCount == 1) {
            postFinishedInitialContentQueryNotification();
        }
    }

    /**
     * By default fast scrolling is on only for grouped results.
     */
    protected boolean shouldEnableFastScrolling(MediaContentQueryResult queryResult) {
        return queryResult.isGrouped();
    }

    /**
     * Replaces the selection with the matching entities found in the new result. Entries with no
     * match are dropped, and a change notification always fires.
     */
    private void synchronizeSelectionWithQueryResults() {
        Selection oldSelection = mSelection;

        mSelection = new Selection();
        onClearActionSet();

        for (MediaEntity entity : oldSelection.getEntities()) {
            MediaEntity queryResultEntity = mCurrentQueryResult.findEntity(entity);

            if (queryResultEntity != null) {
                mSelection.add(queryResultEntity);
                onUpdateActionSetForEntity(entity, true);
            }
        }
        onSelectionDidChange(mSelection);
    }

    private void postFinishedInitialContentQueryNotification() {
        if (!mDidPostInitialContentQueryFinishedNotification) {
            mDidPostInitialContentQueryFinishedNotification = true;

            NotificationCenter.getInstance().postNotification(
                    NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY, null, this);
        }
    }

    /**
     * Returns true when some device should be waited on. If the descriptor names a device in state
     * 3 that is refreshing, only that device is tracked. Otherwise every connected device matching
     * the descriptor options that is refreshing is tracked. With none refreshing, the set stays
     * null and false is returned.
     */
    @SuppressWarnings("unchecked")
    private boolean startTrackingRefreshingDevicesForQueryDescriptor(
            MediaContentQueryDescriptor queryDescriptor) {
        Device device = queryDescriptor.getDevice();

        if ((device != null) && (device.getState() == 3)
                && device.isRefreshing()) {
            mDevicesWhichAreaRefreshing = new HashSet(1);
            mDevicesWhichAreaRefreshing.add(device.getIdentifier());
        } else {
            ArrayList<Device> devices = DeviceManager.getInstance().getConnectedDevices(
                    queryDescriptor.getOptions());

            for (Device aDevice : devices) {
                if (aDevice.isRefreshing()) {
                    if (mDevicesWhichAreaRefreshing == null) {
                        mDevicesWhichAreaRefreshing = new HashSet(devices.size());
                    }
                    mDevicesWhichAreaRefreshing.add(aDevice.getIdentifier());
                }
            }
        }

        return mDevicesWhichAreaRefreshing != null;
    }

    /**
     * Called for each refreshing-state notification. When the last tracked device stops, the hold
     * timer is cancelled and the spinner hidden at once.
     */
    private void trackRefreshStateChangeForDevice(Device device) {
        if ((mDevicesWhichAreaRefreshing != null) && (device != null) && !device.isRefreshing()) {
            mDevicesWhichAreaRefreshing.remove(device.getIdentifier());

            if (mDevicesWhichAreaRefreshing.isEmpty()) {
                cancelQueryProgressDelayedHideTimer();
                setQueryProgressVisible(false);

                updateContentOverlayView();
            }
        }
    }

    /**
     * A descriptor device in state 3 is the only one to get onProgress(0); otherwise every
     * connected device matching the options does.
     */
    private void refreshDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        Device queryDevice = queryDescriptor.getDevice();

        if ((queryDevice != null) && (queryDevice.getState() == 3)) {
            queryDevice.onProgress(0);
        } else {
            ArrayList<Device> devices = DeviceManager.getInstance().getConnectedDevices(
                    queryDescriptor.getOptions());

            for (Device device : devices) {
                device.onProgress(0);
            }
        }
    }

    private void cancelQueryProgressDelayedShowTimer() {
        if (mQueryProgressDelayedShowTimer != null) {
            mQueryProgressDelayedShowTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedShowTimer = null;
        }
    }

    private void cancelQueryProgressDelayedHideTimer() {
        if (mQueryProgressDelayedHideTimer != null) {
            mQueryProgressDelayedHideTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedHideTimer = null;
        }
    }

    protected boolean isQueryProgressVisible() {
        return mIsQueryProgressVisible;
    }

    /**
     * The flag is tracked even without a loading view, so updateContentOverlayView can keep the
     * overlay hidden while loading.
     */
    protected void setQueryProgressVisible(boolean visible) {
        if (visible != mIsQueryProgressVisible) {
            mIsQueryProgressVisible = visible;

            if (mMediaLoadingView != null) {
                if (mIsQueryProgressVisible) {
                    mMediaLoadingView.show();
                } else {
                    mMediaLoadingView.hide();
                }
            }
        }
    }

    /**
     * The default defers every change-driven refresh until viewWillAppear. The device-state hook
     * below accepts every change.
     */
    protected boolean shouldDeferRefreshQuery() {
        return true;
    }

    protected boolean shouldRequeryForDeviceStateChange(Device device,
                                                        MediaContentQueryDescriptor queryDescriptor) {
        return true;
    }

    protected boolean shouldRequeryForMediaLibraryChange(
            MediaLibraryNotification<MediaEntity2> notification, MediaContentQueryDescriptor queryDescriptor) {
        return shouldRequeryForMediaLibraryItemChange(notification, queryDescriptor);
    }

    /**
     * Decides whether a library change affects visible content. Primary entries: any item or group
     * whose flags lack bit 8 returns true. Secondary entries: any item or group returns true.
     * Tertiary entries: any group returns true; for items without bit 8, property change bits are
     * ORed together, and true is returned once a bit outside the ignored mask appears. Example:
     * items changing only play count and last played position return false.
     */
    protected boolean shouldRequeryForMediaLibraryItemChange(
            MediaLibraryNotification<MediaEntity2> notification, MediaContentQueryDescriptor queryDescriptor) {
        boolean result = false;
        Iterator iterator;

        for (iterator = notification.getPrimaryList().iterator(); iterator.hasNext(); ) {
            MediaEntity2 entity = (MediaEntity2) iterator.next();

            if (((entity instanceof MediaItem)) || ((entity instanceof MediaItemGroup))) {
                boolean isDeleted = ((((MediaEntity) entity).getFlags() & 8) != 0L);

                result = !isDeleted;
            }

            if (result) {
                return result;
            }
        }

        for (iterator = notification.getSecondaryList().iterator(); iterator.hasNext(); ) {
            MediaEntity2 entity = (MediaEntity2) iterator.next();

            if (((entity instanceof MediaItem)) || ((entity instanceof MediaItemGroup))) {
                result = true;
                return result;
            }
        }

        List<MediaEntity2> entities = notification.getTertiaryList();
        long propertyChanges = 0L;

        // changes limited to these properties do not require a requery
        long deselectedPropertyChanges = 1L | MediaEntity.PROPERTY_LAST_MODIFICATION_DATE.getId() | MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE.getId() | MediaItem.playCount.getId() | MediaItem.lastPlayedDate.getId() | MediaItem.lastPlayedPosition.getId();

        for (MediaEntity2 entity : entities) {
            boolean tertiaryItemIsDeleted = false;

            if ((entity instanceof MediaItem)) {
                MediaItem item = (MediaItem) entity;
                tertiaryItemIsDeleted = (item.getFlags() & 8) != 0L;

                if (!tertiaryItemIsDeleted) {
                    propertyChanges |= entity.getPropertyChanges();
                    if ((~deselectedPropertyChanges & propertyChanges) != 0L) {
                        result = true;
                        return result;
                    }
                }
            } else if ((entity instanceof MediaItemGroup)) {
                result = true;
                return result;
            }
        }
        return result;
    }

    public ShareEvent getSocialContext() {
        return mSocialContext;
    }

    public void setSocialContext(ShareEvent socialContext) {
        mSocialContext = socialContext;
    }

    /**
     * The hero entity is the RealTimes group reached from the section's first item, or null.
     */
    protected MediaEntity getHeroMediaEntityForSection(int sectionIndex) {
        return getRealTimesGroupFromRealTimesSection(mCurrentQueryResult.getItem(sectionIndex, 0));
    }

    protected MediaEntity getMediaEntityWithGPID(String GPID) {
        return mCurrentQueryResult.getEntityByGlobalId(GPID);
    }

    protected TableView getTableView() {
        return mTableView;
    }

    protected void reloadData() {
        reloadData(null);
    }

    /**
     * Cancels image loads on visible cells and updates the overlay before refreshing rows, then
     * applies the scroll position. Without a table view nothing happens.
     */
    protected void reloadData(TableView.ScrollPosition scrollPosition) {
        if (mTableView != null) {
            cancelImageLoading();
            updateContentOverlayView();

            mTableView.refreshData();
            mTableView.setScrollPosition(scrollPosition);
        }
    }

    protected void cancelImageLoading() {
        if (mTableView != null) {
            for (View view : mTableView.getVisibleTableViewCells()) {
                cancelImageLoading(view);
            }
        }
    }

    /**
     * Only tiles directly inside ContainerView rows are cancelled; other views are skipped.
     */
    protected void cancelImageLoading(View view) {
        if ((view instanceof ContainerView)) {
            ContainerView containerView = (ContainerView) view;

            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);

                if ((child instanceof MediaTileView)) {
                    ((MediaTileView) child).cancelImages();
                }
            }
        }
    }

    /**
     * Items and RealTimes groups cancel their own transfers through TransferManager. Any other
     * entity must be a MediaItemGroup: its transfers are found by title through TransferNotifier,
     * and that collection entry is removed afterwards.
     */
    protected void cancelTransfersForMediaEntity(MediaEntity mediaEntity) {
        if ((mediaEntity instanceof MediaItem)) {
            MediaItem mediaItem = (MediaItem) mediaEntity;

            for (Transfer transfer : TransferManager.getInstance().findTransfers(mediaItem)) {
                transfer.cancelWithReason(1);
            }
        } else if (mediaEntity.isRealTimesGroup()) {
            for (Transfer transfer : TransferManager.getInstance().findTransfers(mediaEntity)) {
                transfer.cancelWithReason(1);
            }
        } else {
            String title = ((MediaItemGroup) mediaEntity).getTitle();

            for (Transfer transfer : TransferNotifier.getInstance().transfersFor(title)) {
                transfer.cancelWithReason(1);
            }

            TransferNotifier.getInstance().removeCollection(title);
        }
    }

    private List<MediaEntity> getItemsForPresentation(MediaEntity mediaEntity) {
        List<MediaEntity> mediaItems;

        if (mediaEntity.isRealTimesGroup()) {
            mediaItems = new ArrayList(1);
            mediaItems.add(mediaEntity);
        } else {
            if ((mediaEntity instanceof MediaItemGroup)) {
                List<MediaItem> items = ((MediaItemGroup) mediaEntity).getItems();
                mediaItems = new ArrayList(items.size());
                for (MediaItem mediaItem : items) {
                    if (mediaItem.isPlayable()) {
                        mediaItems.add(mediaItem);
                    }
                }
            } else {
                int sectionCount = mCurrentQueryResult.getSectionCount();
                mediaItems = new ArrayList();

                for (int sectionIndex = 0; sectionIndex < sectionCount; ++sectionIndex) {
                    int itemCount = mCurrentQueryResult.getItemCount(sectionIndex);

                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        MediaEntity mediaItem = mCurrentQueryResult.getItem(sectionIndex, itemIndex);

                        if (mediaItem.isPlayable()) {
                            mediaItems.add(mediaItem);
                        }
                    }
                }
            }
        }
        return mediaItems;
    }

    /**
     * Shares through a new MediaActionViewController loaded with a one-entity selection and the
     * RealTimes group action set.
     */
    protected void shareMediaEntity(MediaEntity mediaEntity) {
        Selection selection = new Selection(mediaEntity);
        MediaActionViewController controller = new MediaActionViewController();

        controller.reloadSelection(selection, ActionSet.REAL_TIMES_GROUP);
        controller.shareCurrentSelection();
    }

    /**
     * The first call shares and blocks repeats for 500 ms, so taps inside that window are ignored.
     * onDestroyView clears the block.
     */
    protected void shareMediaEntityWithTemporarySupression(MediaEntity mediaEntity) {
        if (mShareMediaEntityTemporarilyDisabledHandler == null) {
            mShareMediaEntityTemporarilyDisabledHandler = new Handler();
            mShareMediaEntityTemporarilyDisabledHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelTemporaryShareMediaEntitySupression();
                }
            }, 500L);

            shareMediaEntity(mediaEntity);
        }
    }

    private void cancelTemporaryShareMediaEntitySupression() {
        if (mShareMediaEntityTemporarilyDisabledHandler != null) {
            mShareMediaEntityTemporarilyDisabledHandler.removeCallbacksAndMessages(null);
            mShareMediaEntityTemporarilyDisabledHandler = null;
        }
    }

    /**
     * Custom-action tiles are ignored. Expand tiles open their section. In selection mode a tap
     * toggles the tile, and otherwise button code 0 presents the entity, 2 cancels transfers and 4 shares.
     */
    protected void onTapOnCellView(MediaTileView mediaTileView, int button) {
        MediaEntity mediaEntity = mediaTileView.getMediaEntity();

        if (mediaEntity.isCustomAction()) {
            return;
        }

        // Expandable tiles in grouped results expand their section, and this takes precedence over
        // selection mode.
        if (mCurrentQueryResult.isGrouped() && mediaTileView.isExpandable()) {
            setSectionExpanded((MediaItemGroup) mediaTileView.getMediaEntity(), true);
        } else if (mIsSelectionMode && mediaTileView.isSelectable()) {
            if (mSelection.contains(mediaEntity)) {
                deselectMediaEntity(mediaEntity);
            } else {
                selectMediaEntity(mediaEntity);
            }
            // Rebinds rows so the tile shows its new selected state.
            mTableView.refreshData();
        } else {
            TagLogger.verbose("RP-Application", "tapped entity: " + mediaEntity);

            switch (button) {
                case 0:
                    ActionManager.getInstance().presentEntity(mediaEntity, null, null, false, null, getActivity());
                    break;
                case 2:
                    cancelTransfersForMediaEntity(mediaEntity);
                    break;
                case 4:
                    shareMediaEntityWithTemporarySupression(mediaEntity);
                    break;
            }
        }
    }

    protected void onLongClickOnCellView(MediaTileView mediaTileView, int button) {
    }

    /**
     * Accepts a RealTimesGroup directly, or a DynamicGroup wrapping exactly one RealTimes group;
     * anything else yields null.
     */
    protected RealTimesGroup getRealTimesGroupFromRealTimesSection(MediaEntity mediaEntity) {
        RealTimesGroup realTimesGroup = null;

        if ((mediaEntity instanceof RealTimesGroup)) {
            realTimesGroup = (RealTimesGroup) mediaEntity;
        } else if ((mediaEntity instanceof DynamicGroup)) {
            DynamicGroup dynamicEventGroup = (DynamicGroup) mediaEntity;
            List<MediaItemGroup> mediaItemGroups = dynamicEventGroup.getGroups();

            if (mediaItemGroups.size() == 1) {
                MediaEntity group = (MediaEntity) mediaItemGroups.get(0);
                if (group.isRealTimesGroup()) {
                    realTimesGroup = (RealTimesGroup) group;
                }
            }
        }
        return realTimesGroup;
    }

    /**
     * The initial tag is the section index; bindHeaderView replaces it with the section entity.
     */
    protected MediaSectionHeaderView newHeaderView(Context context, int section) {
        MediaSectionHeaderView headerView = new MediaSectionHeaderView(context);

        headerView.setTag(Integer.valueOf(section));
        headerView.setDelegate(this);

        return headerView;
    }

    /**
     * Title and subtitle depend on the sort key. Keys 0 and 1 show a non-blank location as the
     * title with the section title below it, else the title alone. Key 4 always shows the
     * location, or the no-location string, above the title. Other keys show the title alone.
     * RealTimes sections take a group color and hide the multi-select button.
     */
    protected void bindHeaderView(MediaSectionHeaderView headerView, MediaEntity section, int sectionIndex) {
        int sortType = mCurrentQueryResultDescriptor.getSortDescriptor().getKey();

        if ((sortType == 0) || (sortType == 1)) {
            String location = section.getLocationName();
            String title = section.getTitle();
            boolean hasLocation = (location != null) && (location.length() > 0);

            if (hasLocation) {
                headerView.setTitle(location);
                headerView.setSubtitle(title);
            } else {
                headerView.setTitle(title);
                headerView.setSubtitle("");
            }
        } else if (sortType == 4) {
            String location = section.getLocationName();
            String title = section.getTitle();
            boolean hasLocation = (location != null) && (location.length() > 0);

            if (hasLocation) {
                headerView.setTitle(location);
            } else {
                headerView.setTitle(getString(R.string.no_location));
            }

            headerView.setSubtitle(title);
        } else {
            headerView.setTitle(section.getTitle());
            headerView.setSubtitle("");
        }

        RealTimesGroup realTimesGroup = getRealTimesGroupFromRealTimesSection(section);

        int titleColor;

        if (realTimesGroup != null) {
            titleColor = realTimesGroup.isTrip() ? PlaceholderImages.getRealTimesGroupColor(realTimesGroup) : PlaceholderImages.getGroupColor(realTimesGroup);
        } else {
            titleColor = getResources().getColor(R.color.text_subheading_on_light);
        }

        headerView.setTitleColor(titleColor);
        headerView.setTag(section);
        headerView.setShowsMultiSelectButton(realTimesGroup == null);
    }

    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView headerView) {
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView headerView) {
        return false;
    }

    @Override
    public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView headerView) {
    }

    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView headerView) {
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView headerView) {
    }

    /**
     * In grid mode, a section whose first item resolves to a RealTimes group gets a one-column
     * hero row. List mode never has hero rows here.
     */
    protected int getNumberOfColumnsForHeroInSection(int sectionIndex) {
        int result = 0;

        if (mContentViewMode == CONTENT_VIEW_MODE_GRID) {
            MediaEntity item = mCurrentQueryResult.getItem(sectionIndex, 0);
            RealTimesGroup realTimesGroup = getRealTimesGroupFromRealTimesSection(item);

            if (realTimesGroup != null) {
                result = 1;
            }
        }
        return result;
    }

    protected int getNumberOfColumnsForRowsInSection(int sectionIndex) {
        return mNumberOfDisplayedColumns;
    }

    /**
     * First item index of a row. With a 1-column hero and 2 normal columns: row 0 → 0, row 1 → 1,
     * row 2 → 1 + 2 × 1 = 3. Without a hero, row r starts at r × columns.
     */
    protected final int getItemIndexForRowInSection(int sectionIndex, int rowIndex) {
        int itemIndex = 0;
        int numberOfColumnsPerHeroRow = getNumberOfColumnsForHeroInSection(sectionIndex);
        int numberOfColumnsPerNormalRow = getNumberOfColumnsForRowsInSection(sectionIndex);

        if (numberOfColumnsPerHeroRow > 0) {
            if (rowIndex == 0) {
                itemIndex = 0;
            } else {
                itemIndex = numberOfColumnsPerHeroRow + numberOfColumnsPerNormalRow
                        * (rowIndex - 1);
            }
        } else {
            itemIndex = rowIndex * numberOfColumnsPerNormalRow;
        }

        return itemIndex;
    }

    /**
     * Hero rows reuse the normal container but with the hero aspect ratio.
     */
    protected ViewGroup newHeroRowView(Context context, int sectionIndex) {
        ContainerView containerView = (ContainerView) newRowView(context, sectionIndex);
        containerView.setCellAspectRatio(mRealTimesAspectRatio);
        return containerView;
    }

    protected ViewGroup newRowView(Context context, int sectionIndex) {
        ContainerView containerView = new ContainerView(context);

        containerView.setColumnSpacing(getColumnSpacing());
        containerView.setCellAspectRatio(mCellAspectRatio[mContentViewMode]);

        return containerView;
    }

    protected MediaTileView newHeroCellView(Context context, int sectionIndex, int columnIndex) {
        return newCellView(context, sectionIndex, columnIndex);
    }

    protected void bindHeroCellViewToMediaEntity(MediaTileView cellView, MediaEntity mediaEntity, int sectionIndex, int columnIndex) {
        bindCellViewToMediaEntity(cellView, mediaEntity, sectionIndex, columnIndex);
    }

    /**
     * Tile type 0 is for grid and 1 for list. Taps and long presses route back to this controller
     * through onClick(View, int) and onLongPress.
     */
    protected MediaTileView newCellView(Context context, int sectionIndex, int columnIndex) {
        int type = mContentViewMode == CONTENT_VIEW_MODE_GRID ? 0 : 1;
        MediaEntityTile cellView = new MediaEntityTile(context, type);

        cellView.setAppearance(0);
        cellView.setClickable(true);
        cellView.setOnClickHandler(this);
        cellView.setOnLongPressHandler(this);

        return cellView;
    }

    /**
     * Binds with the result descriptor's device and options. In selection mode, unselectable tiles
     * are disabled and selectable ones show whether they are in the selection; outside selection
     * mode, tiles are enabled and not selectable. Location icons show only in selection mode.
     */
    protected void bindCellViewToMediaEntity(MediaTileView cellView, MediaEntity mediaEntity, int sectionIndex, int columnIndex) {
        boolean isMediaEntitySelectable = isMediaEntitySelectable(mediaEntity);
        Device mediaEntityDevice = mCurrentQueryResultDescriptor.getDevice();

        cellView.setDevice(mediaEntityDevice);
        cellView.setDeviceTypeMask(mCurrentQueryResultDescriptor.getOptions());
        cellView.setMediaEntity(mediaEntity);
        cellView.setHero(false);

        if (mIsSelectionMode && !isMediaEntitySelectable) {
            cellView.setEnabled(false);
        } else {
            cellView.setEnabled(true);
            cellView.setTouchable(true);
        }

        if (mIsSelectionMode && isMediaEntitySelectable) {
            cellView.setSelectable(true);
            cellView.setSelected(mSelection.contains(mediaEntity));
        } else {
            cellView.setSelectable(false);
        }

        if ((cellView instanceof MediaEntityTile)) {
            ((MediaEntityTile) cellView).setShouldShowLocationIcon(mIsSelectionMode);
        }
    }

    /**
     * The expand tile takes the last collapsed slot and counts the hidden items plus itself.
     * Example: a 10-item group with 6 collapsed slots shows 5 more, covering indexes 5 to 9.
     */
    protected void bindCellViewToExpandableMediaGroup(MediaTileView cellView, MediaItemGroup group, int sectionIndex) {
        int additionalItemCount = group.getCount() - mCollapsedSectionSize[mContentViewMode] + 1;

        cellView.setMediaEntity(group);
        cellView.setEnabled(true);
        cellView.setTouchable(true);
        ((MediaEntityTile) cellView).setExpandToMoreCount(additionalItemCount);
    }

    /**
     * Null and custom-action entities cannot be selected.
     */
    protected boolean isMediaEntitySelectable(@Nullable MediaEntity mediaEntity) {
        return (mediaEntity != null && !mediaEntity.isCustomAction());
    }

    /**
     * Hook to replace the overlay type proposed by updateContentOverlayView, or to suppress it by
     * returning NONE.
     */
    protected int getMediaContentOverlayTypeForProposedMediaContentOverlayType(int proposedType) {
        return proposedType;
    }

    /**
     * Builds overlay content for the signed-out, no-network, filtered-empty and no-devices types.
     * NO_CONTENT and unknown types give an empty map, which updateContentOverlayView treats as no
     * overlay. No runnables are added here, so an overlay button acts only when a subclass
     * supplies CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE.
     */
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int type) {
        Map<String, Object> result = new HashMap(8);

        Integer indicatorImageId = null;
        String title = null;
        String message = null;
        String actionText = null;
        int descriptorOptions = mCurrentQueryResultDescriptor.getOptions();

        if (type == CONTENT_OVERLAY_TYPE_SIGNED_OUT) {
            indicatorImageId = Integer.valueOf(R.drawable.icon_status_cloud);
            title = getString(R.string.cv_co_signedout_title_cloud);
            actionText = getString(R.string.sign_in);
        } else if (type == CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION) {
            indicatorImageId = Integer.valueOf(R.drawable.icon_status_connection);
            title = getString(R.string.cv_co_disconnected_title,
                    AccountManager2.getSourceName(descriptorOptions, mCurrentQueryResultDescriptor.getSearchText()));
            message = getString(R.string.cv_co_disconnected_message);
        } else if (type == CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER) {
            indicatorImageId = Integer.valueOf(R.drawable.icon_status_filter);
            title = getString(R.string.cv_co_nocontentwithfilter_title);

        } else if (type == CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES) {
            indicatorImageId = Integer.valueOf(R.drawable.icon_status_connection);
            title = getString(R.string.cv_co_nodevices_title,
                    AccountManager2.getSourceName(descriptorOptions, mCurrentQueryResultDescriptor.getSearchText()));
            message = getString(R.string.cv_co_nodevices_message);
        }

        if ((indicatorImageId != null) || (title != null) || (message != null) || (actionText != null)) {
            if (indicatorImageId != null) {
                result.put(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID, indicatorImageId);
            }

            if (title != null) {
                result.put(CONTENT_OVERLAY_OPTION_TITLE, title);
            }

            if (message != null) {
                result.put(CONTENT_OVERLAY_OPTION_MESSAGE, message);
            }

            if (actionText != null) {
                result.put(CONTENT_OVERLAY_OPTION_ACTION_TEXT, actionText);
            }
        }
        return result;
    }

    protected int getViewResourceID() {
        return R.layout.media_content_view_layout;
    }

    /**
     * On first appearance, with no result and no completed query, the controller switches to the
     * default key. Otherwise a flagged deferred refresh runs; failing that, devices get
     * onProgress(0) and the overlay is updated.
     */
    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        if (mCurrentQueryResult.isEmpty() && mQueryCompletedCount == 0) {
            Object key = getDefaultQueryDescriptorKey();

            makeQueryDescriptorWithKeyCurrent(key);
        } else if (mShouldRefreshQueryResultsWhenBecomingVisible) {
            mShouldRefreshQueryResultsWhenBecomingVisible = false;

            refreshCurrentQueryResults();
        } else if (mCurrentQueryResultDescriptor != null) {
            refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
            updateContentOverlayView();
        }
    }

    @Override
    protected void viewDidDisappear() {
        // Stops image loads and scrolling before the view goes away.
        cancelImageLoading();

        if (mTableView != null) {
            mTableView.stopScroll();
        }
        super.viewDidDisappear();
    }

    /**
     * Cancels pending spinner timers so they do not run after destruction.
     */
    @Override
    public void onDestroy() {
        cancelQueryProgressDelayedHideTimer();
        cancelQueryProgressDelayedShowTimer();

        super.onDestroy();
    }

    protected abstract MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object queryDescriptorKey);

    protected abstract Object getDefaultQueryDescriptorKey();

    /**
     * Picks an overlay in priority order. First, no network: the descriptor is not distinct, the
     * network monitor reports offline and no matching device is connected. Next, signed out: a
     * cloud or Facebook source is unavailable. Last, for an empty result: no connected devices
     * (not distinct, with no matching device or a descriptor device whose state is not 3), or else
     * no content. The overlay replaces the table only while the spinner is hidden; otherwise the
     * overlay fields are cleared and the table is shown. Needs the overlay views, which exist only
     * if shouldEnableContentOverlay was true at view creation.
     */
    private void updateContentOverlayView() {
        if (shouldEnableContentOverlay()) {
            MediaContentQueryDescriptor queryDescriptor = mCurrentQueryResultDescriptor;
            String filter = queryDescriptor.getSearchText();
            int descriptorOptions = queryDescriptor.getOptions();

            List connectedDevicesList = DeviceManager.getInstance().getConnectedDevices(descriptorOptions);
            int proposedType = CONTENT_OVERLAY_TYPE_NONE;

            if ((!queryDescriptor.isDistinct()) && (!NetworkMonitor2.getInstance().isConnected()) && (connectedDevicesList.size() == 0)) {
                proposedType = CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION;
            } else if ((AccountManager2.isCloudOrFacebookSource(descriptorOptions, filter)) && (!AccountManager2.isSourceAvailable(descriptorOptions, filter))) {
                proposedType = CONTENT_OVERLAY_TYPE_SIGNED_OUT;
            } else if (mCurrentQueryResult.isEmpty()) {
                if ((!queryDescriptor.isDistinct()) && ((connectedDevicesList.size() == 0) || ((queryDescriptor.getDevice() != null) && (queryDescriptor.getDevice().getState() != 3)))) {
                    proposedType = CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES;
                } else {
                    proposedType = CONTENT_OVERLAY_TYPE_NO_CONTENT;
                }
            }

            int overlayType = getMediaContentOverlayTypeForProposedMediaContentOverlayType(proposedType);

            boolean showOverlayView = overlayType != CONTENT_OVERLAY_TYPE_NONE;
            String actionText = null;
            Runnable actionRunnable = null;
            View defaultFocusable = null;

            if (showOverlayView) {
                Map<String, Object> optionsMap = getConfigurationOptionsForMediaContentOverlayWithType(overlayType);

                // An empty option map means no overlay, so the default NO_CONTENT type leaves the
                // table visible.
                if ((optionsMap == null) || (optionsMap.size() <= 0)) {
                    showOverlayView = false;
                } else {
                    Integer indicatorImageIdInteger = (Integer) optionsMap.get(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID);
                    String titleText = (String) optionsMap.get(CONTENT_OVERLAY_OPTION_TITLE);
                    String messageText = (String) optionsMap.get(CONTENT_OVERLAY_OPTION_MESSAGE);
                    actionText = (String) optionsMap.get(CONTENT_OVERLAY_OPTION_ACTION_TEXT);
                    actionRunnable = (Runnable) optionsMap.get(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE);
                    String auxButtonActionText = (String) optionsMap.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT);
                    Runnable auxiliaryActionRunnable = (Runnable) optionsMap.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE);
                    defaultFocusable = (View) optionsMap.get(CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE);

                    if (indicatorImageIdInteger != null) {
                        mContentOverlayImageView.setImageResource(indicatorImageIdInteger.intValue());
                    } else {
                        mContentOverlayImageView.setImageDrawable(null);
                    }

                    mContentOverlayImageView.setVisibility(indicatorImageIdInteger != null ? View.VISIBLE : View.GONE);

                    mContentOverlayTitleView.setText(titleText);
                    mContentOverlayTitleView.setVisibility((titleText != null) && (titleText.length() > 0) ? View.VISIBLE : View.GONE);

                    mContentOverlayMessageView.setText(messageText);
                    mContentOverlayMessageView.setVisibility((messageText != null) && (messageText.length() > 0) ? View.VISIBLE : View.GONE);

                    mContentOverlayButton.setText(actionText);
                    mContentOverlayButton.setVisibility((actionText != null) && (actionText.length() > 0) ? View.VISIBLE : View.GONE);
                    mContentOverlayButtonRunnable = actionRunnable;

                    mContentOverlayAuxButtton.setText(auxButtonActionText);
                    mContentOverlayAuxButtton.setVisibility((auxButtonActionText != null) && (auxButtonActionText.length() > 0) ? View.VISIBLE : View.GONE);
                    mContentOverlayAuxButtonRunnable = auxiliaryActionRunnable;
                }
            }

            if (showOverlayView && !mIsQueryProgressVisible) {
                mContentOverlayView.setVisibility(View.VISIBLE);
                mTableView.setVisibility(View.GONE);

                // On TV, focus goes to the supplied default view, or else to the visible action
                // button.
                if (isTv()) {
                    if (defaultFocusable != null) {
                        defaultFocusable.requestFocus();
                    } else if (mContentOverlayButton.getVisibility() == View.VISIBLE) {
                        mContentOverlayButton.requestFocus();
                    }
                }
            } else {
                mContentOverlayView.setVisibility(View.GONE);

                mContentOverlayImageView.setImageDrawable(null);

                mContentOverlayTitleView.setText("");
                mContentOverlayMessageView.setText("");
                mContentOverlayButton.setText("");
                mContentOverlayButtonRunnable = null;
                mContentOverlayAuxButtton.setText("");
                mContentOverlayAuxButtonRunnable = null;

                mTableView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected List<Device> getCurrentQueryResultDevices() {
        Device currentQueryDevice = mCurrentQueryResultDescriptor.getDevice();
        List<Device> devices;

        if (currentQueryDevice != null) {
            devices = new ArrayList(1);
            devices.add(currentQueryDevice);
        } else {
            devices = DeviceManager.getInstance().getConnectedDevices(mCurrentQueryResultDescriptor.getOptions());
        }
        return devices;
    }

    /**
     * Starts from the current result's devices and removes any not in the connected list for mask
     * -1 (all bits set). A null or empty list is returned as is.
     */
    protected List<Device> getAvailableDevicesForDelete() {
        List<Device> currentQueryResultsDevices = getCurrentQueryResultDevices();

        if ((currentQueryResultsDevices != null) && (currentQueryResultsDevices.size() != 0)) {
            ArrayList connectedDevices = DeviceManager.getInstance().getConnectedDevices(-1);

            Iterator<Device> iterator = currentQueryResultsDevices.iterator();

            while (iterator.hasNext()) {
                if (!connectedDevices.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }

        return currentQueryResultsDevices;
    }

    /**
     * Runs an overlay runnable only for the matching button, and only while that button is visible
     * and enabled.
     */
    @Override
    public void onClick(View v) {
        if ((v == mContentOverlayButton) && (mContentOverlayButton != null)
                && (mContentOverlayButtonRunnable != null)
                && (mContentOverlayButton.getVisibility() == View.VISIBLE)
                && mContentOverlayButton.isEnabled()) {
            mContentOverlayButtonRunnable.run();
        } else if ((v == mContentOverlayAuxButtton) && (mContentOverlayAuxButtton != null)
                && (mContentOverlayAuxButtonRunnable != null)
                && (mContentOverlayAuxButtton.getVisibility() == View.VISIBLE)
                && mContentOverlayAuxButtton.isEnabled()) {
            mContentOverlayAuxButtonRunnable.run();
        }
    }

    @Override
    public void onClick(View view, int button) {
        onTapOnCellView((MediaTileView) view, button);
    }

    @Override
    public void onLongPress(View view, int button) {
        onLongClickOnCellView((MediaTileView) view, button);
    }

    /**
     * On first creation this prepares the default descriptor and an empty result with its own
     * descriptor copy, so overlay and binding code can read them before any query. The current key
     * stays null, so the first switch saves no state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mCurrentQueryResult == null) {
            Object defaultQueryDescriptorKey = getDefaultQueryDescriptorKey();

            mCurrentQueryDescriptor = getDefaultQueryDescriptorForKey(defaultQueryDescriptorKey);

            mCurrentQueryResult = new MediaContentQueryResult();
            mCurrentQueryResultDescriptor = new MediaContentQueryDescriptor(mCurrentQueryDescriptor);
        }
    }

    /**
     * Layout values are computed before the table gets this data source, so row callbacks see real
     * column counts. When the view is recreated with existing results, the new table refreshes
     * immediately.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater,
                                       ViewGroup parent, Bundle savedInstanceState) {
        Resources resources = getResources();
        View view = inflater.inflate(getViewResourceID(), null);

        computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());

        mTableView = ((TableView) view.findViewById(R.id.list_view));
        mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
        mTableView.setDataSource(this);

        if (shouldEnableContentOverlay()) {
            mContentOverlayView = ((ViewGroup) view.findViewById(R.id.content_overlay));

            mContentOverlayImageView = ((ImageView) view.findViewById(R.id.content_overlay_image));

            mContentOverlayTitleView = ((TextView) view.findViewById(R.id.content_overlay_title));

            mContentOverlayMessageView = ((TextView) view.findViewById(R.id.content_overlay_message));

            mContentOverlayButton = ((Button) view.findViewById(R.id.content_overlay_button));

            mContentOverlayAuxButtton = ((Button) view.findViewById(R.id.content_overlay_auxiliary_button));

            if (isTv()) {
                int verticalMargin = (int) resources.getDimension(R.dimen.mcv_tv_no_content_overlay_vertical_margin);
                LinearLayout.LayoutParams currentLayoutParams = (LinearLayout.LayoutParams) mContentOverlayImageView.getLayoutParams();

                currentLayoutParams.setMargins(currentLayoutParams.leftMargin, verticalMargin,
                        currentLayoutParams.rightMargin, verticalMargin);

                mContentOverlayImageView.setLayoutParams(currentLayoutParams);

                currentLayoutParams = (LinearLayout.LayoutParams) mContentOverlayTitleView.getLayoutParams();

                currentLayoutParams.setMargins(currentLayoutParams.leftMargin, verticalMargin,
                        currentLayoutParams.rightMargin, verticalMargin);

                mContentOverlayTitleView.setLayoutParams(currentLayoutParams);

                currentLayoutParams = (LinearLayout.LayoutParams) mContentOverlayMessageView.getLayoutParams();

                currentLayoutParams.setMargins(currentLayoutParams.leftMargin, verticalMargin,
                        currentLayoutParams.rightMargin, verticalMargin);

                mContentOverlayMessageView.setLayoutParams(currentLayoutParams);
            }

            mContentOverlayButton.setClickable(true);
            mContentOverlayButton.setOnClickListener(this);

            mContentOverlayAuxButtton.setClickable(true);
            mContentOverlayAuxButtton.setOnClickListener(this);
        }

        mMediaLoadingView = ((FadingProgressBar) view.findViewById(R.id.progress_view));

        if (mMediaLoadingView != null) {
            mMediaLoadingView.setShowAnimationDuration(LOADING_VIEW_FADE_IN_DURATION);
            mMediaLoadingView.setHideAnimationDuration(LOADING_VIEW_FADE_OUT_DURATION);
        }

        if (!mCurrentQueryResult.isEmpty()) {
            mTableView.refreshData();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the share suppression timer along with the view.
        cancelTemporaryShareMediaEntitySupression();

        super.onDestroyView();
    }

    /**
     * Names are compared by reference, which matches when the poster uses the same string
     * instances as these literals. Global mode changes apply directly. The other three are handled
     * on the UI thread, with the payload cast per notification: a MediaLibraryNotification, or an
     * Integer state with the device as sender.
     */
    @Override
    public void handleNotification(final String name, final Object payload, final Object sender) {
        if ("didChangeGlobalContentViewMode" == name) {
            setContentViewMode(getGlobalContentViewMode());
        } else if (("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == name) ||
                ("dev.state.change" == name) ||
                ("dev.refreshingStateDidChange" == name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == name) {
                        onMediaLibraryDidChangeNotification((MediaLibraryNotification) payload);
                    } else if ("dev.state.change" == name) {
                        onDeviceStateDidChangeNotification((Device) sender, (Integer) payload);
                    } else if ("dev.refreshingStateDidChange" == name) {
                        onDeviceRefreshStateDidChangeNotification((Device) sender);
                    }
                }
            });
        }
    }

    /**
     * By default only tablets recompute. The data source is detached while the layout values
     * change, then reattached with the saved scroll position, and the table reloads.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (shouldRecomputeTableLayoutOnConfigurationChange()) {
            TableView.ScrollPosition scrollPosition = null;

            if (mTableView != null) {
                scrollPosition = mTableView.getScrollPosition();

                mTableView.setDataSource(null);
            }

            computeListViewLayoutParametersFromScreenConfiguration(newConfig);

            if (mTableView != null) {
                mTableView.setDataSource(this);
                mTableView.setScrollPosition(scrollPosition);

                reloadData();
            }
        }
    }

    /**
     * Deferred by default; otherwise a refresh runs only when the notification passes
     * shouldRequeryForMediaLibraryChange.
     */
    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaEntity2> notification) {
        if (shouldDeferRefreshQuery()) {
            mShouldRefreshQueryResultsWhenBecomingVisible = true;
        } else if (shouldRequeryForMediaLibraryChange(notification, mCurrentQueryResultDescriptor)) {
            refreshCurrentQueryResults();
        }
    }

    /**
     * Compares the device's current state with the notified one, and passes when either equals 3.
     * For example, 3 to 1 and 1 to 3 both qualify, while 1 to 2 does not.
     */
    protected void onDeviceStateDidChangeNotification(Device device, int state) {
        int prevState = device.getState();
        boolean isChangingToConnected = (prevState == 3)
                || ((prevState != 3) && (state == 3));

        if (isChangingToConnected) {
            if (shouldDeferRefreshQuery()) {
                mShouldRefreshQueryResultsWhenBecomingVisible = true;
            } else if (shouldRequeryForDeviceStateChange(device, mCurrentQueryResultDescriptor)) {
                refreshCurrentQueryResults();
            }
        }
    }

    protected void onDeviceRefreshStateDidChangeNotification(Device device) {
        trackRefreshStateChangeForDevice(device);
    }

    /**
     * Builds or reuses a row with one tile per displayed column and binds the slots starting at
     * itemIndex. Slots past the section's item count are made invisible but keep their space. In a
     * collapsed grouped section longer than the collapsed limit, the slot at index limit − 1
     * becomes the expand tile.
     */
    protected View getViewForRow(int sectionIndex, int rowIndex, int itemIndex, View oldView) {
        MediaContentQueryResult queryResult = mCurrentQueryResult;
        int sectionCount = queryResult.getSectionCount();
        boolean isGrouped = queryResult.isGrouped();
        MediaItemGroup mediaItemGroup = queryResult.getGroup(sectionIndex);
        List<MediaEntity> mediaEntities = queryResult.getChildEntities(sectionIndex);
        int itemCount = mediaEntities.size();
        ViewGroup rowView;

        if (oldView == null) {
            Context context = getActivity();

            rowView = newRowView(context, rowIndex);
            rowView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

            for (int i = 0; i < mNumberOfDisplayedColumns; i++) {
                rowView.addView(newCellView(context, rowIndex, i));
            }
        } else {
            rowView = (ViewGroup) oldView;
        }

        int collapsedSectionSize = mCollapsedSectionSize[mContentViewMode];

        for (int i = 0; i < mNumberOfDisplayedColumns; ++i) {
            MediaTileView tile = (MediaTileView) rowView.getChildAt(i);
            tile.beginUpdate();

            if (itemIndex < itemCount) {
                if ((isGrouped) && (mediaItemGroup != null) && (itemCount > collapsedSectionSize) &&
                        (itemIndex == collapsedSectionSize - 1) && !isSectionExpanded(mediaItemGroup)) {
                    bindCellViewToExpandableMediaGroup(tile, mediaItemGroup, rowIndex);
                } else {
                    bindCellViewToMediaEntity(tile, mediaEntities.get(itemIndex), rowIndex, i);
                }

                tile.setVisibility(View.VISIBLE);
            } else {
                tile.setVisibility(View.INVISIBLE);
            }

            tile.endUpdate();
            itemIndex++;
        }

        // itemIndex now points one past the row. A row that reaches the end gets trailing spacing
        // for ungrouped results or the last section, and section spacing otherwise. Inner rows
        // alternate between row spacing and alternate spacing by parity.
        int extraSpacing;
        if ((!isGrouped) && (itemIndex >= itemCount)) {
            extraSpacing = getTrailingTableSpacing();
        } else if ((isGrouped) && (itemIndex >= itemCount) && (sectionIndex < sectionCount - 1)) {
            extraSpacing = getSectionSpacing();
        } else if ((isGrouped) && (itemIndex >= itemCount)) {
            extraSpacing = getTrailingTableSpacing();
        } else if ((rowIndex & 0x1) == 0) {
            extraSpacing = getRowSpacing();
        } else {
            extraSpacing = getAlternateRowSpacing();
        }

        rowView.setPadding(0, 0, 0, extraSpacing);

        return rowView;
    }

    /**
     * Hero rows hold a single tile bound to the section's hero entity; it is created once and
     * rebound on reuse.
     */
    protected View getViewForHeroRow(int sectionIndex, int rowIndex, int itemIndex, View oldView) {
        MediaContentQueryResult queryResult = mCurrentQueryResult;
        int sectionCount = queryResult.getSectionCount();
        int itemCount = queryResult.getItemCount(sectionIndex);
        boolean isGrouped = queryResult.isGrouped();
        MediaEntity heroEntity = getHeroMediaEntityForSection(sectionIndex);
        ViewGroup rowView;
        MediaTileView heroView;

        if (oldView == null) {
            Context context = getActivity();

            rowView = newHeroRowView(context, rowIndex);
            rowView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

            heroView = newHeroCellView(context, rowIndex, 0);

            rowView.addView(heroView);
        } else {
            rowView = (ViewGroup) oldView;
            heroView = (MediaTileView) rowView.getChildAt(0);
        }

        heroView.beginUpdate();
        bindHeroCellViewToMediaEntity(heroView, heroEntity, rowIndex, 0);
        heroView.endUpdate();

        // Uses the same spacing rules as normal rows, testing the index one past the hero item
        // against the section's item count.
        int nextItemIndex = itemIndex + 1;
        int extraSpacing;
        if ((!isGrouped) && (nextItemIndex >= itemCount)) {
            extraSpacing = getTrailingTableSpacing();
        } else if ((isGrouped) && (nextItemIndex >= itemCount) && (sectionIndex < sectionCount - 1)) {
            extraSpacing = getSectionSpacing();
        } else if ((isGrouped) && (nextItemIndex >= itemCount)) {
            extraSpacing = getTrailingTableSpacing();
        } else if ((rowIndex & 0x1) == 0) {
            extraSpacing = getRowSpacing();
        } else {
            extraSpacing = getAlternateRowSpacing();
        }

        rowView.setPadding(0, 0, 0, extraSpacing);

        return rowView;
    }

    @Override
    public int getNumberOfSections() {
        return mCurrentQueryResult.getSectionCount();
    }

    /**
     * Counts the rows of a section. A grouped section is capped at the collapsed size unless it is
     * expanded or already small enough. A hero row takes its columns first, and the remaining
     * items divide by the column count, rounding up. Example: 10 items, collapsed size 6, 2
     * columns, a 1-column hero: capped to 6, 5 left after the hero, 3 rows plus 1 hero row gives
     * 4.
     */
    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        MediaContentQueryResult queryResult = mCurrentQueryResult;
        int rowCount = 0;
        int itemCount = 0;
        int collapsedSectionSize = mCollapsedSectionSize[mContentViewMode];

        if (queryResult.isGrouped()) {
            MediaItemGroup group = queryResult.getGroup(sectionIndex);
            int groupCount = group.getCount();

            itemCount = ((groupCount <= collapsedSectionSize) || (isSectionExpanded(group))) ? groupCount : collapsedSectionSize;
        } else {
            itemCount = queryResult.getTotalCount();
        }

        if (itemCount <= 0) {
            return rowCount;
        }

        int heroRowCount = 0;
        int numberOfColumnsPerHeroRow = getNumberOfColumnsForHeroInSection(sectionIndex);
        int numberOfColumnsPerNormalRow = getNumberOfColumnsForRowsInSection(sectionIndex);

        if (numberOfColumnsPerHeroRow > 0) {
            heroRowCount = 1;
            itemCount -= numberOfColumnsPerHeroRow;

            if (itemCount < 0) {
                itemCount = 0;
            }
        }

        if (itemCount > 0) {
            rowCount = itemCount / numberOfColumnsPerNormalRow;

            if (itemCount > (rowCount * numberOfColumnsPerNormalRow)) {
                rowCount++;
            }
        }

        return rowCount + heroRowCount;
    }

    /**
     * Row 0 of a section with a hero uses the hero row builder; every other row uses the normal
     * builder.
     */
    @Override
    public View getRowView(int sectionIndex, int rowIndex, View oldView, ViewGroup parent) {
        View view = null;
        int itemIndex = getItemIndexForRowInSection(sectionIndex, rowIndex);
        int numberOfColumnsPerHeroRow = getNumberOfColumnsForHeroInSection(sectionIndex);

        if ((numberOfColumnsPerHeroRow > 0) && (rowIndex == 0)) {
            view = getViewForHeroRow(sectionIndex, rowIndex, itemIndex, oldView);
        } else {
            view = getViewForRow(sectionIndex, rowIndex, itemIndex, oldView);
        }
        return view;
    }

    /**
     * Headers appear only for grouped, non-empty results.
     */
    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        return (mCurrentQueryResult.isGrouped()) && (!mCurrentQueryResult.isEmpty());
    }

    @Override
    public final View getSectionHeaderView(int sectionIndex, View oldView, ViewGroup parent) {
        MediaEntity entity = (MediaEntity) mCurrentQueryResult.getGroup(sectionIndex);
        MediaSectionHeaderView headerView;

        if (oldView == null) {
            headerView = newHeaderView(getActivity(), sectionIndex);
            headerView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        } else {
            headerView = (MediaSectionHeaderView) oldView;
        }
        bindHeaderView(headerView, entity, sectionIndex);
        onUpdateSectionHeaderMultiSelectState(headerView);

        return headerView;
    }

    @Override
    public int getRowViewTypeCount() {
        return 4;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    /**
     * Grid rows are type 0, or 1 for the hero row. List rows are 2, or 3 for a hero row.
     */
    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        int numberOfColumnsPerHeroRow = getNumberOfColumnsForHeroInSection(sectionIndex);
        boolean isHeroRow = (numberOfColumnsPerHeroRow > 0) && (rowIndex == 0);

        int viewType = 0;

        if (mContentViewMode == CONTENT_VIEW_MODE_GRID) {
            if (isHeroRow) {
                viewType = 1;
            }
        } else {
            if (isHeroRow) {
                viewType = 3;
            } else {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        int viewType = 0;

        if (mContentViewMode == CONTENT_VIEW_MODE_GRID) {
            viewType = 0;
        } else {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public void prepareViewForReuse(View view) {
        cancelImageLoading(view);
    }

    /**
     * Builds the section index entries from the current result and its descriptor through
     * MediaContentSectionIndexer.
     */
    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return MediaContentSectionIndexer.buildSections(mCurrentQueryResult,
                mCurrentQueryResultDescriptor, 60, 2);
    }

    protected String getSelectedStringBasedOnCurrentFilter(int noSubtypesStringResId,
                                                           int musicSubtypeStringResId, int videoSubtypeStringResId) {
        return getSelectedStringBasedOnCurrentFilter(noSubtypesStringResId,
                musicSubtypeStringResId, videoSubtypeStringResId, 0);
    }

    /**
     * Picks a string by the result descriptor's grouping mode: 1 for music, 2 for video, any other
     * value for none. The production string wins only when its id is positive and both the
     * grouping mode and the result flags equal 2. The three-argument form passes 0, so it never
     * picks production.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int noSubtypesStringResId,
                                                           int musicSubtypeStringResId, int videoSubtypeStringResId, int productionStringResId) {
        int stringId = noSubtypesStringResId;
        int mediaSubtypes = mCurrentQueryResultDescriptor.getGroupingMode();
        int resultFlags = mCurrentQueryResultDescriptor.getResultFlags();

        if ((productionStringResId <= 0) || (mediaSubtypes != 2) || (resultFlags != 2)) {
            switch (mediaSubtypes) {
                case 1:
                    stringId = musicSubtypeStringResId;
                    break;
                case 2:
                    stringId = videoSubtypeStringResId;
                    break;
                default:
                    stringId = noSubtypesStringResId;
            }
        } else {
            stringId = productionStringResId;
        }
        return getString(stringId);
    }

    /**
     * A saved pair of descriptor and table scroll position for one key in
     * mSavedQueryDescriptorStates.
     */
    private class QueryDescriptorState {
        MediaContentQueryDescriptor queryDescriptor;
        TableView.ScrollPosition scrollPosition;

        public QueryDescriptorState(MediaContentQueryDescriptor queryDescriptor,
                                    TableView.ScrollPosition scrollPosition) {
            this.queryDescriptor = queryDescriptor;
            this.scrollPosition = scrollPosition;
        }
    }
}
