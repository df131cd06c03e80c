/*
 * Drives a RecyclerView list of description items: it holds the adapter and the support action
 * mode used for multi-selection, and turns item actions such as open, delete, remove from group,
 * details, download, share, print and story playback into file actions, helper calls and abstract
 * hooks that subclasses implement. Item actions pass a permission check first. File actions run
 * with this fragment as listener, and their outcome comes back through onActionConfirmed or
 * onActionCancelled, which pick a subclass hook by action type. refreshFragment compares
 * data-change timestamps stored in preferences with lastUpdateTime to decide between reloading,
 * re-rendering or ignoring. Selection state is shared by selectedPosition, the action mode tag and
 * the adapter's selected items, and story playback results return through request code 12 in
 * onActivityResult.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.DecoratedViewDecorator;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.stories.builder.StoryPlayerBuilder;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.responseHandler.StoryPlayerResponseHandler;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.PlaylistQueryController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.FlashBacksListAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.cast.CastInteractionManager;
import com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter;
import com.bridato.syncdrive.android.ui.cast.dialog.SelectSlideShowContentDialogFragment;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RenameStoryActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.altarel.realtimes.RealTimesException;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryPlayerResponse;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.ContextWrapperUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;

public abstract class AbstractDataFragment<T extends AbstractDescriptionItem> extends AbstractBaseFragment
        implements View.OnClickListener, Constants, FileActionListener, ShareUnsyncHandler.ShareUnsyncListener,
        LocalCacheValidator.LocalCacheValidatorListener, PagingActivity, RecyclerViewClickHelper.OnItemClickListener,
        RecyclerViewClickHelper.OnItemLongClickListener {

    /**
     * Data-change keys checked by refreshFragment, in this order. The first one that is also in
     * the fragment's changeTypeKeys and whose stored timestamp is newer than lastUpdateTime
     * triggers a reload; a match on the favorite key also sets refreshPending.
     */
    private static final String[] dataChangeTypeKeys = { "data_change_type_delete_timestamp",
            "data_change_type_favorite_timestamp", "data_change_type_upload_timestamp",
            "data_change_type_share_timestamp", "data_change_type_album_timestamp",
            "data_change_type_all_timestamp" };

    /**
     * Outcome of refreshFragment: NOT_INITIALISED when there are no change keys from the arguments
     * or no activity, IGNORED when nothing needed refreshing, TO_REFRESH otherwise.
     */
    public enum FragmentRefreshResult {

        NOT_INITIALISED, IGNORED, TO_REFRESH;
    }

    /**
     * Handles an auto-saved story off the UI thread after playback, then confirms with a toast and
     * passes a non-empty title to updateStoryTitle.
     */
    private class AutoSaveNotificationTask extends AsyncTask {
        Story story;

        AutoSaveNotificationTask(Log log, LooperUtils looperUtils, Story story) {
            super(log, looperUtils);
            this.story = story;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // When the fragment has no activity the story is skipped and null is returned, so
            // onPostExecute shows only the toast and skips the title update.
            final Story result;
            if (getFragmentActivity() == null) {
                result = null;
            } else {
                responseHandler.handleStory(story);
                result = story;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object data) {
            final Story story = (Story) data;
            super.onPostExecute(story);
            // The toast appears on every completion, including the case where doInBackground
            // returned null.
            mToastFactory.makeTextFromResource(R.string.pu, Toast.LENGTH_SHORT).show();
            if (story != null && !story.getTitle().isEmpty()) {
                updateStoryTitle(story.getIdentifier(), story.getTitle());
            }
        }
    }

    /**
     * Collects a story's items plus its smart-album items in the background, then hands the
     * combined list to storiesToAlbumConverter to build an album named by storyKey.
     */
    private class GetStoryDescriptionItems extends AsyncTask {
        AbstractDataFragment<T> fragment;
        String storyKey;
        StoryDescriptionItem storyDescriptionItem;

        GetStoryDescriptionItems(StoryDescriptionItem storyDescriptionItem, String storyKey,
                Log log, LooperUtils looperUtils, AbstractDataFragment<T> fragment) {
            super(log, looperUtils);
            this.storyDescriptionItem = storyDescriptionItem;
            this.storyKey = storyKey;
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Story items come first, then smart-album items for the same story id; a story with
            // no items still yields its album items.
            final List<DescriptionItem> list = new ArrayList<>();
            final List<StoryItemDescription> storyItems = storyDescriptionItem.getStoryItems();

            if (!storyItems.isEmpty()) {
                list.addAll(mDescriptionItemHelper.toDescriptionItems(storyItems));
            }
            final List<DescriptionItem> albumList = storyToDescriptionItemConverter
                    .getSmartAlbumDescriptionItems(storyDescriptionItem.getStoryID());

            if (!albumList.isEmpty()) {
                list.addAll(albumList);
            }
            return list;
        }

        @Override
        protected void onPostExecute(Object data) {
            List<DescriptionItem> list = (List<DescriptionItem>) data;
            storiesToAlbumConverter.createAlbum(list, storyKey, getFragmentActivity(), true, true,
                    (AbstractDataFragment) fragment, "Cloud");
            // clearSelection runs after the album request, which also finishes the action mode.
            clearSelection();
        }
    }

    /**
     * Defers a scrollToPosition call with the position and animate flag captured at construction
     * time.
     */
    class ScrollToRunnable implements Runnable {

        private boolean animate;
        private int position;

        ScrollToRunnable(final int position, final boolean animate) {
            this.position = position;
            this.animate = animate;
        }

        @Override
        public void run() {
            scrollToPosition(position, animate);
        }
    }

    /**
     * Callbacks for the support action mode used for multi-selection; menu building and item
     * clicks are handed to the abstract onCreateActionModeMenu and onActionItemClick.
     */
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            final MenuInflater inflater = getActivity().getMenuInflater();
            // A new title view is inflated for each mode; updateActionModeTitle later writes the
            // selection count into it through mode.getCustomView().
            final TextView countView = (TextView) View.inflate(
                    getActivity().getApplicationContext(), R.layout.d, null);
            mode.setCustomView(countView);
            return onCreateActionModeMenu(mode, menu, inflater);
        }

        @Override
        public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            prepareActionMode(mode, menu);
            // Public-share fragments hide the default menu items after prepareActionMode has run,
            // so the hiding is applied last.
            if (isPublicShare) {
                FragmentMenuHelper.hideDefaultMenuItems(menu);
            }
            return true;
        }

        @Override
        public final void onDestroyActionMode(final ActionMode mode) {
            // The highlighted item is cleared first, while selectedPosition still points at it,
            // and only then is selectedPosition reset to -1.
            clearSelectedItem();
            canSelectItems();
            selectedPosition = -1;
            // Only the current mode resets actionMode and notifies the listener, so a late destroy
            // of an older mode cannot clear a newer one.
            if (mode == actionMode) {
                actionMode = null;
                if (null != statusListener) {
                    statusListener.onActionModeChanged(false);
                }
            }
        }

        @Override
        public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Clicks are handled when a single position is selected or when the mode tag, set by
            // updateActionModeTitle to the selection count, is above zero; for example a tag of 3
            // with selectedPosition -1 still dispatches, with position -1.
            if (-1 < selectedPosition
                    || (mode.getTag() instanceof Integer && (Integer) mode.getTag() > 0)) {
                onActionItemClick(item, selectedPosition);

            } else {
                mLog.d("AbstractDataFragment", "onActionItemClicked, mSelectedPosition == -1");
            }
            return true;
        }
    }

    /**
     * Requested refresh kind: REFRESH_EXISTING re-renders what the adapter holds,
     * RELOAD_IF_REQUIRED reloads only when a stored change timestamp is newer than lastUpdateTime.
     */
    public enum FragmentRefreshRequest {

        REFRESH_EXISTING, RELOAD_IF_REQUIRED;
    }

    @Inject
    Appenrich mAppenrich;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    Provider<BundleHelper> mBundleHelperProvider;

    @Inject
    Analytics mClientAnalytics;

    @Inject
    Converter mConverter;

    @Inject
    CsDaoOperation mCsDaoOperation;

    @Inject
    DeleteFileActionFactory mDeleteFileActionFactory;

    @Inject
    DescriptionItemHelper mDescriptionItemHelper;

    @Inject
    DetailTitleHelper mDetailTitleHelper;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    DownloadHelper mDownloadHelper;

    @Inject
    FilesFactory mFilesFactory;

    @Inject
    FontUtil mFontUtil;

    @Inject
    FragmentMenuHelper mFragmentMenuHelper;

    @Inject
    QueryLogicHelper mFragmentQueryLogicHelper;

    @Inject
    GroupDescriptionItemManager mGDIManager;

    @Inject
    HandlerFactory mHandlerFactory;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    LayoutInflater mLayoutInflater;

    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    OfflineModeManager mOfflineModeManager;

    @Inject
    PreferencesEndPoint mPep;

    @Inject
    PrintServiceUtil mPrintServiceUtil;

    @Inject
    Resources mResources;

    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsFileActionFactory;

    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    @Inject
    ShareUnsyncHandler mShareUnsyncHandler;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    StoryDescriptionItemManager mStoryManager;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    TypeRecognized mTypeRecognized;

    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoFileActionFactory;

    @Inject
    UpdatePlaylistsAlbumsActionFactory mUpdatePlaylistsAlbumsActionFactory;

    /**
     * Adapter holding the item data and selection state; null until set and again after
     * releaseAdapter.
     */
    AbstractDescriptionItemAdapter<T, ?> descriptionItemAdapter;

    /**
     * Observer registered on the adapter; releaseAdapter unregisters it before resetting the
     * adapter.
     */
    RecyclerView.AdapterDataObserver adapterDataObserver;

    /**
     * Empty-state view built by showOverlay and dropped by removeOverlay; onCreate starts it as
     * null.
     */
    View emptyStateView;

    TextView emptyStateTextView;

    /**
     * Passed to QueryLogicHelper.consumesBackPress to decide whether a back press is swallowed.
     */
    boolean hasSelectionFilter;

    /**
     * Taken from the delayed_dismiss_dialog argument of each confirmed file action that has
     * arguments.
     */
    boolean delayedDismissDialog;

    /**
     * Set by a confirmed action of type 14 or by a favorite-timestamp change found in
     * refreshFragment; reset at the start of every onActionConfirmed.
     */
    boolean refreshPending;

    /**
     * Read from the is_public_share argument, false when absent; when true the action mode hides
     * its default items.
     */
    boolean isPublicShare;

    @Inject
    ContextWrapperUtil contextWrapperUtil;

    /**
     * Player for the current playback; null between playbacks and after a failed start or a
     * finished playback.
     */
    StoryPlayer storyPlayer;

    /**
     * True while an action result is awaited; cleared by onActivityResult, onActionConfirmed and
     * onActionCancelled.
     */
    private boolean resultPending;

    /**
     * Built once by runOnUiThreadSafely and reused, so repeated calls post the same runnable.
     */
    private Runnable uiThreadRunnable;

    /**
     * When set, the next showOverlay call replays a back key press instead of building the
     * overlay.
     */
    private boolean backKeyPending;

    @Inject
    StoriesToAlbumConverter albumConverter;

    /**
     * Cart count from mPrintServiceUtil, shown in the badge by bindCountBadge and passed to the
     * print shop by startPrint.
     */
    protected int itemCount;
    /**
     * Set by setPagingActivity and cleared in onDestroy.
     */
    protected PagingActivity pagingActivity;
    protected Files files;

    String shareUid;

    @Inject
    IntentsBuilder intentsBuilder;

    /**
     * Current list query; most type checks in this class read getTypeOfItem from it.
     */
    protected ListQueryDto query;
    protected DescriptionFilesVisitor filesVisitor;

    protected ActionMode actionMode;
    private ActionMode.Callback modeCallback;
    protected LocalCacheValidator cacheValidator;

    /**
     * Routes item clicks and long clicks back to this fragment once onCreate registers the
     * listeners.
     */
    final RecyclerViewClickHelper clickHelper;
    protected RecyclerView recyclerView;

    protected Handler handler;

    protected boolean refreshEnabled;

    /**
     * Position of the single selected item, or -1 when none is selected or more than one is.
     */
    protected int selectedPosition;
    protected boolean shareMode;
    /**
     * From the fragment_position argument, -1 when absent; here it appears only in log output.
     */
    int fragmentPosition;

    byte viewMode;

    boolean firstRefresh;
    /**
     * Time of the last reload or page selection; stored change timestamps newer than this make
     * refreshFragment reload.
     */
    long lastUpdateTime;
    /**
     * Visible position saved by reloadAfterRefresh before a reload, -1 when unset.
     */
    int savedVisiblePosition;
    /**
     * Position remembered by getVisiblePosition; stays -1 until a position above zero is seen.
     */
    int scrollIndex;

    /**
     * Menu resource inflated by onCreateOptionsMenu; -1 means no options menu is added.
     */
    int optionsMenuResId;

    /**
     * When true, every initialised refresh starts the action mode, except in
     * CursorDataViewFragment instances.
     */
    public boolean selectionEnabled;

    ViewGroup overlayContainer;

    boolean overlayShown;

    FlashBacksListAdapter flashBacksAdapter;

    @Inject
    FileControllerImpl fileController;

    @Inject
    PlaylistQueryController playlistQueryController;

    PermissionController permissionController;

    TextView countView;

    @Inject
    StoryPlayerResponseHandler responseHandler;

    Button actionButton;

    @Inject
    ShareErrorDialogHelper shareErrorDialogHelper;

    @Inject
    SlideshowDescriptionConverter slideshowDescriptionConverter;

    @Inject
    StoriesToAlbumConverter storiesToAlbumConverter;

    @Inject
    StoryPlayerBuilder storyPlayerBuilder;

    @Inject
    StoryStore storyStore;

    @Inject
    StoryToDescriptionItemConverter storyToDescriptionItemConverter;

    @Inject
    StoryVistorUtil storyVistorUtil;

    byte galleryType;

    String groupKey;

    GroupDescriptionItem groupItem;

    /**
     * Change keys from the data_change_type_key argument; while null, refreshFragment returns
     * NOT_INITIALISED.
     */
    String[] changeTypeKeys;

    FragmentStatusListener statusListener;

    private RecyclerView.OnItemTouchListener touchListener;

    /**
     * Exists only between onResume and onPause, which is why the touch listener checks it for
     * null.
     */
    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * Subclass hooks: the on...Action methods supply the value onActionConfirmed returns,
     * handleActivityResult receives forwarded activity results, and openItem opens an item once
     * permission and cache checks pass.
     */
    protected abstract boolean onCreateAlbum();

    protected abstract boolean onActionFailed();

    protected abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void setEmptyView(View view);

    public abstract boolean onCreateActionModeMenu(ActionMode mode, Menu menu, MenuInflater inflater);

    public abstract boolean onActionItemClick(MenuItem item, int position);

    protected abstract void openItem(DescriptionItem item);

    protected abstract boolean onDeleteAction(FileAction action);

    protected abstract boolean onRefreshAction(FileAction action);

    protected abstract boolean onAddToAlbumAction(FileAction action);

    public abstract void openFlashBacks();

    protected abstract boolean onCustomAction();

    public abstract boolean canSelectItems();

    /**
     * Sets defaults the rest of the class relies on: -1 for the positions, scroll index and menu
     * resource, view mode 1, a pending first refresh and lastUpdateTime set to creation time.
     */
    public AbstractDataFragment() {
        // Observes touches only: the gesture detector sees each intercepted event, and returning
        // false leaves scrolling and clicks to the RecyclerView.
        this.touchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                if (null != AbstractDataFragment.this.gestureDetector) {
                    AbstractDataFragment.this.gestureDetector.onTouchEvent(motionEvent);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }

        };

        // Reports scroll distance along the list's axis: horizontal linear layouts use the x
        // value, vertical linear and mosaic layouts the y value, and other layouts are only
        // logged. Returning false leaves the events unconsumed.
        this.gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(
                                    MotionEvent motionEvent,
                                    MotionEvent motionEvent1,
                                    float distX,
                                    float distY) {
                final RecyclerView.LayoutManager lm = AbstractDataFragment.this.recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    switch (((LinearLayoutManager) lm).getOrientation()) {
                        case LinearLayoutManager.HORIZONTAL:
                            AbstractDataFragment.this.onListScroll(distX);
                            break;
                        case LinearLayoutManager.VERTICAL:
                            AbstractDataFragment.this.onListScroll(distY);
                            break;
                        default:
                            AbstractDataFragment.this.mLog.d("AbstractDataFragment", "unknown layout orientation");
                            break;
                    }
                } else if (lm instanceof MosaicLayoutManager) {
                    AbstractDataFragment.this.onListScroll(distY);
                } else {
                    AbstractDataFragment.this.mLog.d("AbstractDataFragment", "unknown layout orientation");
                }
                return false;
            }

            // Same axis choice as onScroll, applied to fling velocity, which the adapter stores as
            // scroll speed.
            @Override
            public boolean onFling(
                                   MotionEvent motionEvent,
                                   MotionEvent motionEvent1,
                                   float velX,
                                   float velY) {
                RecyclerView.LayoutManager lm = AbstractDataFragment.this.recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    switch (((LinearLayoutManager) lm).getOrientation()) {
                        case LinearLayoutManager.HORIZONTAL:
                            AbstractDataFragment.this.onListFling(velX);
                            break;
                        case LinearLayoutManager.VERTICAL:
                            AbstractDataFragment.this.onListFling(velY);
                            break;
                        default:
                            AbstractDataFragment.this.mLog.d("AbstractDataFragment", "unknown layout orientation");
                            break;
                    }
                } else if (lm instanceof MosaicLayoutManager) {
                    AbstractDataFragment.this.onListFling(velY);
                } else {
                    AbstractDataFragment.this.mLog.d("AbstractDataFragment", "unknown layout orientation");
                }
                return false;
            }
        };

        this.clickHelper = new RecyclerViewClickHelper();
        this.refreshEnabled = true;
        this.selectedPosition = -1;
        this.shareMode = false;
        this.fragmentPosition = -1;
        this.viewMode = 1;
        this.firstRefresh = true;
        this.lastUpdateTime = System.currentTimeMillis();
        this.savedVisiblePosition = -1;
        this.scrollIndex = -1;
        this.optionsMenuResId = -1;
        // One callback instance serves every action mode this fragment starts.
        this.modeCallback = new ModeCallback();
    }

    public final Activity getHostActivity() {
        return super.getActivity();
    }

    /**
     * Any context action other than R.id.fD ends an active multi-selection.
     */
    public void onActionClick(int contextItemId) {
        if (contextItemId != R.id.fD) {
            if (this.isActionModeActive()) {
                this.clearSelection();
            }
        }
    }

    /**
     * Finishes and forgets the action mode; the listener is told selection ended even when no mode
     * was active.
     */
    final void finishActionMode() {
        if (null != this.actionMode) {
            this.actionMode.finish();
            this.actionMode = null;
        }
        if (null != this.statusListener) {
            this.statusListener.onActionModeChanged(false);
        }
    }

    /**
     * Ends selection mode and drops the single selected position.
     */
    public void clearSelection() {
        this.finishActionMode();
        this.selectedPosition = -1;
    }

    /**
     * Empty by default; runs on every action-mode prepare, before the public-share hiding.
     */
    protected void prepareActionMode(final ActionMode mode, final Menu menu) {
    }

    /**
     * Registered here and removed in onDetach, so onUnsync only reaches attached fragments.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mShareUnsyncHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mShareUnsyncHandler.removeListener(this);
    }

    /**
     * A long press records the position and opens the action mode.
     */
    @Override
    public void onItemLongClick(final RecyclerView recyclerView, final View view, final int position, final long itemId) {
        this.selectedPosition = position;
        this.startActionMode();
    }

    protected final void startActionMode() {
        // Only one action mode is started; later calls skip creation and just redo the share-mode
        // handler and listener notice below.
        if (null == this.actionMode) {
            this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this.modeCallback);
            this.invalidateActionMode();
        }
        // In share mode a click on the view found by R.id.a leaves share mode, detaches its own
        // handler and clears the selection.
        if (this.shareMode) {
            View v = this.getFragmentActivity().findViewById(R.id.a);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        shareMode = false;
                        view.setOnClickListener(null);
                        clearSelection();
                    }
                });
            }
        }
        if (null != this.statusListener) {
            this.statusListener.onActionModeChanged(true);
        }
    }

    protected final void disallowSlideShow(Menu menu) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).disallowCreateSlideShowIfNeeded(menu);
        }
    }

    /**
     * Rebuilds the options menu on the UI thread; the runnable checks isAdded because the fragment
     * may detach before it runs, and hosts that are not AppCompatActivity are skipped.
     */
    final void runOnUiThreadSafely() {
        final Activity activity = this.getActivity();
        if (activity instanceof AppCompatActivity) {
            if (null == this.uiThreadRunnable) {
                final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                this.uiThreadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AbstractDataFragment.this.isAdded()) {
                            appCompatActivity.supportInvalidateOptionsMenu();
                        }
                    }
                };
            }
            activity.runOnUiThread(this.uiThreadRunnable);
        }
    }

    final void invalidateActionMode() {
        if (null != this.actionMode) {
            this.actionMode.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new gesture detector is made on each resume and the touch listener added again;
        // onPause undoes both.
        if (this.recyclerView != null) {
            this.gestureDetector = new GestureDetector(
                    this.getActivity(),
                    this.gestureListener);
            this.recyclerView.addOnItemTouchListener(this.touchListener);
        }
        final FragmentActivity activity = getActivity();
        // The cart count arrives through a callback; it is stored for bindCountBadge, and the menu
        // is rebuilt only while the activity captured here is not finishing.
        this.mPrintServiceUtil.getCartCount(getActivity(), new SimpleGuiCallback<Integer>() {
            @Override
            public void onResult(final Integer cartCount) {
                itemCount = cartCount;
                if (activity != null && !activity.isFinishing()) {
                    runOnUiThreadSafely();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != this.recyclerView) {
            this.recyclerView.removeOnItemTouchListener(this.touchListener);
            this.gestureDetector = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.clickHelper.setOnItemLongClickListener(this);
        this.clickHelper.setOnItemClickListener(this);

        // Arguments are read once: a missing group key keeps any earlier groupKey, and a group
        // item that mGDIManager cannot find is only logged.
        if (this.getArguments() != null) {
            String newKey = this.getArguments().getString("group_description_item_key");

            if (newKey != null) {
                this.groupKey = newKey;
            } else {
                this.mLog.d("AbstractDataFragment", "key is null, oldKey: %s", this.groupKey);
            }

            if (this.groupKey != null) {
                this.groupItem = this.mGDIManager.getItem(this.groupKey);
                if (this.groupItem == null) {
                    this.mLog.e("AbstractDataFragment",
                            "mGroupDescriptionItem is null, mKeyOfGroupDescriptionItem: %s",
                            this.groupKey);
                }
            }
            this.fragmentPosition = this.getArguments().getInt("fragment_position", -1);
            this.changeTypeKeys = this.getArguments().getStringArray("data_change_type_key");
            // Absent flags read as false, so only an explicit true hides the default action-mode
            // items.
            this.isPublicShare = this.getArguments().getBoolean("is_public_share");
        }
        // Handler and Files are created per fragment instance, with this fragment passed to the
        // factory.
        this.handler = HandlerFactory.createHandlerDefault();
        this.files = this.mFilesFactory.create(this);
        this.setHasOptionsMenu(true);
        this.emptyStateView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The permission controller holds a context, so its context is cleared and the controller
        // dropped with the fragment.
        if (null != this.permissionController) {
            this.permissionController.clearContext();
            this.permissionController = null;
        }
        // A file action still held by mDownloadHelper at destroy time is finished off by type:
        // type 1 delete actions are retried and type 4 detail lookups cancelled; other types are
        // left alone.
        if (null != this.mDownloadHelper.getFileAction()) {
            switch (this.mDownloadHelper.getFileAction().getType()) {
                case 1:
                    if (this.mDownloadHelper.getFileAction() instanceof DeleteFileAction) {
                        ((DeleteFileAction) this.mDownloadHelper.getFileAction()).retry();
                    } else if (this.mDownloadHelper.getFileAction() instanceof DeletePlaylistAction) {
                        ((DeletePlaylistAction) this.mDownloadHelper.getFileAction()).retry();
                    }
                    break;
                case 4:
                    if (this.mDownloadHelper.getFileAction() instanceof RetrieveDetailsAction) {
                        ((RetrieveDetailsAction) this.mDownloadHelper.getFileAction()).cancel();
                    }
                    break;
                default:
                    break;
            }
        }

        // The adapter is released and the paging activity and status listener dropped, so nothing
        // here calls back into them after destroy.
        this.releaseAdapter();
        this.pagingActivity = null;

        this.statusListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The pending-result flag is cleared first, whatever the request code.
        this.clearResultPending();
        // Request code 2 forwards OK only when the refresh extra is true and forwards result codes
        // 10 and 11 always, while cancel is only logged; code 3 forwards only result 10, and codes
        // 4 and 8 always forward.
        if (2 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                this.mLog.d("AbstractDataFragment", "onActivityResult(RESULT_OK, data=%b)",
                        data.getExtras().getBoolean("refresh"));
                if (data.getExtras().getBoolean("refresh")) {
                    this.handleActivityResult(2, Activity.RESULT_OK, data);
                }
            } else if (10 == resultCode || 11 == resultCode) {
                this.handleActivityResult(2, resultCode, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                this.mLog.d("AbstractDataFragment", "onActivityResult(RESULT_CANCELED)");
            }
        } else if (3 == requestCode) {
            if (10 == resultCode) {
                this.handleActivityResult(3, resultCode, data);
            }
        } else if (4 == requestCode || 8 == requestCode) {
            this.handleActivityResult(requestCode, resultCode, data);
        } else if (5 == requestCode) {
            onResultReceived(resultCode, data);
        } else if (12 == requestCode) {
            // Code 12 is the request code launchStoryPlayer passes to playStory, so the result
            // goes back to the live player.
            if (null != storyPlayer) {
                storyPlayer.onActivityResult(12, resultCode, data);
            }
        } else if (13 == requestCode) {
            // Code 13 matches renameStory; on OK the new title is stored, shown and broadcast, and
            // the selection is closed whatever the result.
            if (Activity.RESULT_OK == resultCode) {
                final String storyId = data.getStringExtra("RenamedStoryID");
                final String storyTitle = data.getStringExtra("NewStoryTitle");
                storyStore.renameStory(storyId, storyTitle);
                updateStoryTitle(storyId, storyTitle);
            }
            clearSelection();
        }
    }

    /**
     * Pushes a new story title to the action bar when the host is a GridActivity, to the cached
     * StoryDescriptionItem when one exists, and then broadcasts INTENT_ACTION_STORY_COMPLETION.
     */
    final void updateStoryTitle(String storyId, String storyTitle) {
        if (getFragmentActivity() instanceof GridActivity) {
            ((GridActivity) getFragmentActivity()).setActionBarTitle(storyTitle);
        }

        StoryDescriptionItem storyDescriptionItem = mStoryManager.getItem(storyId);
        if (storyDescriptionItem != null) {
            storyDescriptionItem.setRenamedTitle(storyTitle);
        }
        final Intent intent = IntentFactory.createIntentWithAction("INTENT_ACTION_STORY_COMPLETION");
        ContextWrapperUtil.broadcast(getActivity(), intent);
    }

    public final void setPagingActivity(
            final PagingActivity activity) {
        this.pagingActivity = activity;
    }

    public final void setStatusListener(final FragmentStatusListener listener) {
        this.statusListener = listener;
    }

    public void markResultPending() {
        this.resultPending = true;
    }

    public void clearResultPending() {
        this.resultPending = false;
    }

    final boolean isResultPending() {
        return this.resultPending;
    }

    /**
     * Runs the permission check for R.id.bC on an item; true means the caller may go ahead.
     */
    final boolean performItemAction(final DescriptionItem item) {
        return this.checkItemPermission(R.id.bC, item);
    }

    /**
     * Returns true only when the item is permitted. NOT_PERMITTED returns false; NOT_TRANSCODED
     * also returns false but starts an UpdateItemInfoAction with this fragment as listener, whose
     * outcome returns through onActionConfirmed or onActionCancelled.
     */
    private boolean checkItemPermission(
            int actionUpdateItemInfo,
            DescriptionItem item) {
        boolean check = true;
        // The controller is created on first use with the application context and kept until
        // onDestroy.
        if (null == this.permissionController) {
            this.permissionController = new PermissionController(this.getActivity()
                    .getApplicationContext(), this.mLog);
        }
        final PermissionController.PermissionType permissionType = this.permissionController
                .getItemPermissions(PermissionHelper.actionForId(
                        actionUpdateItemInfo), item);
        if (PermissionController.PermissionType.NOT_PERMITTED == permissionType) {
            check = false;
        } else if (PermissionController.PermissionType.NOT_TRANSCODED == permissionType) {
            final UpdateItemInfoAction fileAction = this.mUpdateItemInfoFileActionFactory
                    .create(this.getActivity(), item,
                                             actionUpdateItemInfo);
            fileAction.execute(this.mBundleHelperProvider.get().createPathBundle(item,
                    item instanceof FolderDescriptionItem, item.getFileType()), this);
            check = false;
        }
        return check;
    }

    @Override
    public final void onDismissed() {
    }

    /**
     * Central callback for confirmed file actions: clears pending state, drops the action from
     * mDownloadHelper, then picks a subclass hook by action type and returns its result; type 3
     * returns true without work and unknown types return false.
     */
    @Override
    public final boolean onActionConfirmed(FileAction action) {
        boolean success = true;
        this.mLog.d("AbstractDataFragment", "actionPerformed(), action.getBundle(): %s", action.getArguments());
        this.clearResultPending();
        this.mDownloadHelper.setFileAction(null);

        if (null != action.getArguments()) {
            this.delayedDismissDialog = action.getArguments().getBoolean("delayed_dismiss_dialog", false);
        }

        // refreshPending is reset here and set again only by type 14.
        this.refreshPending = false;
        switch (action.getType()) {
            case 1:
                success = this.onDeleteAction(action);
                break;

            case 2:
                success = this.onCustomAction();
                break;

            case 3:
                break;

            // Type 7 carries an item and the original context action id: items with a found link
            // go straight to handleUpdateAction, others are first checked by a
            // LocalCacheValidator, which answers through onValidated or onInvalid.
            case 7:
                if (action instanceof UpdateItemInfoAction.UpdateAction) {
                    final UpdateItemInfoAction.UpdateAction updateAction = (UpdateItemInfoAction.UpdateAction) action;
                    final DescriptionItem item = updateAction.getItem();
                    final int contextItemId = updateAction.getActionId();
                    if (null != item) {
                        if (item.getLinkFound()) {
                            this.handleUpdateAction(contextItemId, item);
                        } else {
                            if (getActivity() != null) {
                                this.cacheValidator = this.mLocalCacheValidatorFactory.create(
                                        this, contextItemId);
                                this.cacheValidator.validate(item);
                            }
                        }
                    }
                }
                break;

            // Album-add tracking is skipped when the action comes from a group.
            case 10:
                if (!((UpdatePlaylistsAlbumsAction) action).isFromGroup()) {
                    this.mAppenrich.trackEvent("ADD_PICTURE_TO_ALBUM");
                }
                success = this.onAddToAlbumAction(action);
                break;

            case 13:
                this.mAppenrich.trackEvent("NEW_ALBUM");
                this.mAppenrich.trackEvent("ADD_PICTURE_TO_ALBUM");
                success = this.onCreateAlbum();
                break;

            case 14:
                this.refreshPending = true;
                success = this.onRefreshAction(action);
                break;

            default:
                success = false;
                break;
        }
        return success;
    }

    /**
     * Cancelled or failed actions clear the pending flag and let the subclass decide the return
     * value.
     */
    @Override
    public final boolean onActionCancelled(FileAction action) {
        this.mLog.d("AbstractDataFragment", "onActionError()");
        this.clearResultPending();
        return this.onActionFailed();
    }

    /**
     * Menu-driven entry point; the menu item id picks the branch in handleItemAction.
     */
    final boolean onMenuItemClick(final MenuItem menuItem, final DescriptionItem item, final int position) {
        return this.handleItemAction(menuItem.getItemId(), item, position);
    }

    /**
     * Sends Media Download analytics. videoParams first gets Count as the selected-item count,
     * then a Media Type derived from the query's item type; each branch sends at most one event
     * except the mixed gallery branch, which can send one for videos and one for photos.
     */
    final void trackMediaDownload(final List<DescriptionItem> itemList,
            final ArrayMap<String, String> videoParams) {
        if (null != itemList && !itemList.isEmpty()) {
            if (null != this.descriptionItemAdapter
                    && null != this.descriptionItemAdapter.getSelectedItems()) {
                videoParams.put("Count", String.valueOf(
                        this.descriptionItemAdapter.getSelectedItems().size()));
            }
            String itemType = this.query.getTypeOfItem();
            if (QueryLogicHelper.isGalleryType(itemType)
                    || "TYPE_STORY_WITH_SPECIFIC_SCENES".equalsIgnoreCase(itemType)) {
                if ("GALLERY_ALBUMS".equalsIgnoreCase(itemType)) {
                    videoParams.put("Media Type", "Album");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                } else if (this.mFragmentQueryLogicHelper
                        .isTimelineType(itemType)) {
                    videoParams.put("Media Type", "Timeline");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                } else {

                    // Mixed gallery items are counted by extension: for example 2 movies and 3
                    // pictures send one event with Count 2 and Video and another with Count 3 and
                    // Photo; other extensions are not counted.
                    final ArrayMap<String, String> photoParams = new ArrayMap<String, String>();
                    int videoCount = 0;
                    int photoCount = 0;
                    for (final DescriptionItem descriptionItem : itemList) {
                        if (this.mTypeRecognized.isMovieExtension(
                                descriptionItem.getExtension())) {
                            videoCount++;
                            videoParams.put("Count", String.valueOf(videoCount));
                            videoParams.put("Media Type", "Video");
                        } else if (this.mTypeRecognized.isPictureExtension(
                                descriptionItem.getExtension())) {
                            photoCount++;
                            photoParams.put("Count", String.valueOf(photoCount));
                            photoParams.put("Media Type", "Photo");
                        }
                    }
                    // videoCount is checked too because videoParams may already hold the selection
                    // Count when no video was found.
                    if (!videoParams.isEmpty() && videoCount > 0) {
                        this.mClientAnalytics.trackEventWithParams("Media Download",
                                videoParams);
                    }
                    if (!photoParams.isEmpty() && photoCount > 0) {
                        this.mClientAnalytics.trackEventWithParams("Media Download",
                                photoParams);
                    }
                }

            } else if (QueryLogicHelper.isDocumentType(itemType)) {
                videoParams.put("Media Type", "Document");
                this.mClientAnalytics.trackEventWithParams("Media Download", videoParams);

            } else if (QueryLogicHelper.isMusicType(itemType)) {
                if ("ALBUMS".equalsIgnoreCase(itemType)) {
                    videoParams.put("Media Type", "Album");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                } else if ("ARTISTS".equalsIgnoreCase(itemType)) {
                    videoParams.put("Media Type", "Artist");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                } else if ("GENRES".equalsIgnoreCase(itemType)) {
                    videoParams.put("Media Type", "Genre");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                } else {
                    videoParams.put("Media Type", "Song");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                }
            } else {
                if (QueryLogicHelper.isAllType(itemType)) {
                    videoParams.put("Media Type", "All Files");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                }

                else if ("GALLERY_STORIES".equalsIgnoreCase(itemType)) {
                    videoParams.put("Media Type", "Story");
                    this.mClientAnalytics.trackEventWithParams("Media Download",
                            videoParams);
                }

                else {
                    if ("SONG_FAVORITES".equalsIgnoreCase(itemType)
                            || "SONG_WITH_SPECIFIC_ARTIST".equalsIgnoreCase(itemType)
                            || "SONG_WITH_SPECIFIC_ALBUM".equalsIgnoreCase(itemType)
                            || "SONG_WITH_SPECIFIC_GENRE".equalsIgnoreCase(itemType)) {
                        videoParams.put("Media Type", "Song");
                        this.mClientAnalytics.trackEventWithParams("Media Download",
                                videoParams);
                    }

                    else if ("PLAYLISTS".equalsIgnoreCase(itemType)) {
                        videoParams.put("Media Type", "Playlist");
                        this.mClientAnalytics.trackEventWithParams("Media Download",
                                videoParams);
                    }
                }
            }

        }
    }

    /**
     * Runs a context action on one item after checkItemPermission. Returns false only for an
     * unknown action id; a null item or a failed permission check still returns true without doing
     * anything.
     */
    private boolean handleItemAction(
            final int item,
            final DescriptionItem descriptionItem,
            final int position) {
        boolean isAllowed = true;
        if (null != descriptionItem) {
            if (this.checkItemPermission(item, descriptionItem)) {
                final BundleHelper bundleHelper = this.mBundleHelperProvider.get();
                this.mLog.d("AbstractDataFragment", "item.getItemId() = %d", item);
                if (item == R.id.bM) {
                    this.shareErrorDialogHelper.showCopyrightWarning(this.getFragmentActivity(), new WarningDialogCallback() {
                        @Override
                        public void onConfirmed() {
                            shareDescriptionItem(descriptionItem);
                        }
                    });
                } else if (item == R.id.bC) {
                    this.openItem(descriptionItem);
                } else if (item == R.id.bI) {
                    // The R.id.bI branch marks the item deleted and runs an
                    // UpdatePlaylistsAlbumsAction on the refreshed group item instead of a
                    // DeleteFileAction.
                    this.refreshGroupItem();
                    descriptionItem.setDeleted(true);
                    final Bundle bundle = bundleHelper.createUpdatedItemBundle(
                                                                 this.getItemType(), descriptionItem,
                                                                 this.groupItem, 0, position, true);
                    // Actions are stored in mDownloadHelper before running, so onDestroy can retry
                    // or cancel them and onActionConfirmed can clear them.
                    this.mDownloadHelper
                            .setFileAction(this.mUpdatePlaylistsAlbumsActionFactory.create(this.getActivity(), this.groupItem,
                                                                            true));
                    this.mDownloadHelper.getFileAction().execute(bundle, this);
                } else if (item == R.id.by) {
                    final Bundle bundle = bundleHelper.createItemBundle(descriptionItem,
                                                                 descriptionItem.getFileType(), position, true);
                    this.mDownloadHelper
                            .setFileAction(this.mDeleteFileActionFactory.create(this.getActivity()));
                    this.mDownloadHelper.getFileAction().execute(bundle, this);
                } else if (item == R.id.bB) {
                    // Collection items (timeline, picture albums, gallery albums, video
                    // collections) build their details locally and open DetailsActivity; any other
                    // item fetches details through a RetrieveDetailsAction.
                    boolean haveDetailsEndPoint = descriptionItem instanceof TimeLineDescriptionItem
                            || descriptionItem instanceof PictureAlbumsDescriptionItem
                            || descriptionItem instanceof GalleryAlbumsDescriptionItem
                            || descriptionItem instanceof VideoCollectionsDescriptionItem;
                    if (haveDetailsEndPoint) {
                        CollectionDetailDescriptionItem collectionDetailItem = new CollectionDetailDescriptionItem();
                        if (descriptionItem instanceof TimeLineDescriptionItem) {
                            collectionDetailItem
                                    .setLabel(
                                            ((TimeLineDescriptionItem) descriptionItem)
                                                    .getFormattedCollectionName(
                                                            this.mLog, this.mConverter,
                                                            this.mApiConfigManager,
                                                            this.mResources));
                            // West of UTC the raw offset is negative, so subtracting it moves the
                            // date forward: with an offset of -5 hours a creation time of 00:00
                            // becomes 05:00. Zones at or east of UTC keep the creation date.
                            int offset = TimeZone.getDefault().getRawOffset();
                            if (offset < 0) {
                                Date spl = new Date(descriptionItem.getCreationDate().getTime()
                                        - offset);
                                collectionDetailItem.setDate(spl);
                            } else {
                                collectionDetailItem.setDate(descriptionItem.getCreationDate());
                            }
                        } else {
                            collectionDetailItem.setLabel(descriptionItem.getCollectionName());
                            collectionDetailItem.setDate(descriptionItem.getCreationDate());
                        }
                        collectionDetailItem.setCount(descriptionItem.getNumberOfElements());
                        collectionDetailItem.setUid(
                                this.mDetailTitleHelper
                                        .getTitleForItem(descriptionItem));
                        final DetailDescriptionVisitorImpl detailDescriptionVisitor = new DetailDescriptionVisitorImpl(
                                getActivity(), this.mApiConfigManager);
                        // The visitor fills itself from the detail item and is then passed as a
                        // Parcelable under response_singular.
                        collectionDetailItem.accept(this.mConverter, this.mCsDaoOperation,
                                detailDescriptionVisitor);
                        final Bundle b = new Bundle();
                        b.putParcelable("response_singular", detailDescriptionVisitor);
                        final Intent intent = new Intent(getActivity(), DetailsActivity.class);
                        intent.putExtras(b);
                        this.startActivity(intent);
                    } else {
                        final Bundle bundle = BundleHelper.createPathBundle(
                                descriptionItem,
                                descriptionItem instanceof FolderDescriptionItem,
                                descriptionItem.getFileType());
                        this.mDownloadHelper.setFileAction(this.mRetrieveDetailsFileActionFactory
                                .create(this.getActivity()));
                        this.mDownloadHelper.getFileAction().execute(bundle, this);
                    }
                } else if (item == R.id.bz) {
                    this.mDownloadHelper.downloadItem(descriptionItem, false, false);
                } else {
                    isAllowed = false;

                }
            }

        }
        return isAllowed;
    }

    /**
     * Link sharing with flags is used only when legacy sharing is off and link sharing is on;
     * every other combination uses the plain share call.
     */
    protected final void shareDescriptionItem(DescriptionItem descriptionItem) {
        if (!this.mApiConfigManager.isLegacyShareEnabled() && this.mApiConfigManager.isShareLinkEnabled()) {
            this.mShareOptionsHelper.shareItemWithFlags(this.getActivity(), descriptionItem, this.query, false, true);
        } else {
            this.mShareOptionsHelper.shareItem(this.getActivity(), descriptionItem, this.query);
        }
    }

    /**
     * Count label and action button show only for search queries; for example a search with 7
     * results shows the formatted count, while any other query hides both.
     */
    final void updateCountView(final int count) {
        if (this.countView != null) {
            if (query instanceof SearchQueryDto) {
                this.countView.setText(getActivity()
                        .getString(R.string.ne, count));
                this.countView.setVisibility(View.VISIBLE);
                if (this.actionButton != null) {
                    this.actionButton.setVisibility(View.VISIBLE);
                }
            } else {
                this.countView.setVisibility(View.GONE);
                if (this.actionButton != null) {
                    this.actionButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null-safe item type of the current query.
     */
    public final String getItemType() {
        return null == this.query ? null : this.query.getTypeOfItem();
    }

    /**
     * Reloads the group item by key and registers it again under a newly built key, so the visitor
     * and manager hold the same group; with no group found the visitor is left without one.
     */
    final void refreshGroupItem() {
        this.filesVisitor.setGroupDescriptionItem((GroupDescriptionItem) null);
        if (this.groupKey != null) {
            this.groupItem = this.mGDIManager.getItem(this.groupKey);
        }
        if (this.groupItem != null) {
            this.filesVisitor.setGroupDescriptionItem(this.groupItem);
            this.groupKey = GroupDescriptionItemManager.buildKey(this.groupItem);
            this.mGDIManager.addItem(this.groupKey, this.groupItem);
        }
    }

    /**
     * Shortcuts into handleItemAction for single-item delete and, below, group removal.
     */
    final void deleteItem(final DescriptionItem item, final int position) {
        this.handleItemAction(R.id.by, item, position);
    }

    final void removeFromGroup(final DescriptionItem item, final int position) {
        this.handleItemAction(R.id.bI, item, position);
    }

    /**
     * Bulk delete: inside a group the items are marked deleted and the group updated; otherwise
     * the files themselves are deleted. Nothing happens when the fragment has no activity.
     */
    final void deleteItems(final ArrayList<DescriptionItem> items, final boolean fromGroup, final int position) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (fromGroup) {
                for (final DescriptionItem item : items) {
                    item.setDeleted(true);
                }
                this.refreshGroupItem();
                final Bundle bundle = this.mBundleHelperProvider.get().createItemsUpdateBundle(
                        this.getItemType(), items, this.groupItem, 0, position, true);
                this.mDownloadHelper.setFileAction(
                        this.mUpdatePlaylistsAlbumsActionFactory.create(activity, this.groupItem, true));
                this.mDownloadHelper.getFileAction().execute(bundle, this);
            } else {
                final Bundle bundle = this.mBundleHelperProvider.get().createFileListBundle(items, true);
                this.mDownloadHelper.setFileAction(this.mDeleteFileActionFactory.create(activity));
                this.mDownloadHelper.getFileAction().execute(bundle, this);
            }
        }
    }

    /**
     * Deletes everything matching a query instead of a list of items.
     */
    final void deleteByQuery(final Bundle bundle, final QueryDto queryDto) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final DeleteFileAction action = this.mDeleteFileActionFactory.create(activity);
            this.mDownloadHelper.setFileAction(action);
            action.executeWithQuery(bundle, queryDto, this);
        }
    }

    /**
     * Continues an action after the update or cache check; only R.id.bC and R.id.bz are handled,
     * anything else is logged as an error.
     */
    private void handleUpdateAction(final int contextItemId, final DescriptionItem item) {
        if (contextItemId == R.id.bC) {
            this.openItem(item);
        } else if (contextItemId == R.id.bz) {
            this.mDownloadHelper.downloadItem(item, false, false);
        } else {
            this.mLog.e("AbstractDataFragment", "unsupported update action, contextItemId: %d", contextItemId);
        }
    }

    /**
     * Null when no adapter is set.
     */
    final List<T> getSelectedItems() {
        return this.descriptionItemAdapter != null ? this.descriptionItemAdapter.getSelectedItems() : null;
    }

    /**
     * Lowest content number in the list, or -1 for a null or empty list; for example 5, 2 and 9
     * give 2. toggleItemSelection stores the position as content number, so over selected items
     * this gives the smallest selected position. A minimum equal to Integer.MAX_VALUE also yields
     * -1.
     */
    static int getMinContentNumber(final List list) {
        int min;
        if (list != null) {
            min = Integer.MAX_VALUE;
            for (final AbstractDescriptionItem item : (List<AbstractDescriptionItem>) list) {
                min = item.getContentNumber() < min ? item.getContentNumber() : min;
            }
            if (Integer.MAX_VALUE == min) {
                min = -1;
            }
        } else {
            min = -1;
        }
        return min;
    }

    /**
     * Handles a share being revoked; returns true when the notification should be removed. With no
     * activity state listener nothing happens and false is returned.
     */
    @Override
    public final boolean onUnsync(String uid, ShareUnsyncHandler.ListenerStructData listenerStructData) {
        boolean removeNotification = false;
        this.mLog.d("AbstractDataFragment", "onShareUnsync.called, shareUid: %s, this: %s, lsd: %s", uid, this,
                listenerStructData);

        if (this.mActivityStateListener != null) {

            this.shareUid = uid;
            final String itemType = this.getQueryName();
            // For the shared-with-me list, a warning that finishes the screen is shown only for
            // viewed shares in the foreground; an unviewed share in the foreground just reloads.
            // Related share queries show the warning whenever in the foreground. Both dismiss
            // handlers clear shareUid and reload.
            if ("SHRE_WITH_ME".equals(itemType)) {
                if (!listenerStructData.isUnViewed()
                        && this.mActivityStateListener.isInForeground()) {
                    this.shareErrorDialogHelper.showWarningDialogAndFinish(this.getActivity(), false,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    shareUid = null;
                                    refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                                }
                            });
                    removeNotification = true;
                }
                if (this.mActivityStateListener.isInForeground() && !removeNotification) {
                    this.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                }
            } else if (QueryDto.isShareWithMeRelatedQuery(itemType)
                    && this.mActivityStateListener.isInForeground()) {
                this.shareErrorDialogHelper.showWarningDialogAndFinish(this.getActivity(), (0 == this.getAdapterCount()),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                shareUid = null;
                                refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                            }
                        });
            }
            // Whenever the state listener exists the result is true, whatever the branches above
            // did.
            removeNotification = true;
        }
        return removeNotification;
    }

    /**
     * Validation passed, so the pending action goes ahead and the validator is released.
     */
    @Override
    public final void onValidated(final int itemId, final DescriptionItem item, final Object data) {
        this.handleUpdateAction(itemId, item);
        this.cacheValidator = null;
    }

    @Override
    public final void onInvalid(final int contextItemId, final DescriptionItem item, final Object data) {
        if (this.getActivity() != null) {
            // Size is compared in KB: a 5,242,880-byte item is 5120 KB and counts as large when
            // the limit is 5120 KB or less. Large items still open for R.id.bC but show the
            // large-file dialog for other actions; smaller uncached items show the not-cached
            // dialog.
            if (item.getSize() / 1024L >= this.mApiConfigManager.getMaxFileSizeKb()) {
                if (contextItemId == R.id.bC) {
                    this.handleUpdateAction(contextItemId, item);
                } else {
                    this.mBaseActivityUtils.showLargeFileDialog(item);
                }
            } else {
                this.mBaseActivityUtils.showItemNotCachedDialog(item);
            }
        }

        this.cacheValidator = null;

    }

    public final AbstractDescriptionItemAdapter<T, ?> getAdapter() {
        return this.descriptionItemAdapter;
    }

    /**
     * Returns the adapter's selected count, 0 without an adapter.
     */
    public final int getAdapterCount() {
        return null == this.descriptionItemAdapter ? 0 : this.descriptionItemAdapter
                .getSelectedCount();
    }

    /**
     * Selection mode is kept in the adapter's loading-more flag: showSelection sets it and
     * handleBackPress clears it.
     */
    public final boolean isAdapterSelecting() {
        return null != this.descriptionItemAdapter && this.descriptionItemAdapter.isLoadingMore();
    }

    /**
     * Toggles an item while selection mode is on and returns whether anything changed. The
     * checkbox is toggled when the row has one and is not a decorated view, else the row's
     * selected state is used. A selected item's content number becomes its position and goes back
     * to -1 when deselected.
     */
    protected boolean toggleItemSelection(View itemView, T descriptionItem, int position) {
        boolean performed = false;
        View checkBox = null;
        if (null != itemView && !(itemView instanceof DecoratedViewDecorator)) {
            checkBox = itemView.findViewById(R.id.hI);
        }
        if (null != this.descriptionItemAdapter && this.isAdapterSelecting()) {
            if (!this.descriptionItemAdapter.isItemSelected(descriptionItem)) {
                if (null != checkBox) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    itemView.setSelected(true);
                }
                this.descriptionItemAdapter.setItemSelected(descriptionItem, true);
                descriptionItem.setContentNumber(position);
            } else {
                if (null != checkBox) {
                    checkBox.setVisibility(View.GONE);
                } else {
                    itemView.setSelected(false);
                }
                this.descriptionItemAdapter.setItemSelected(descriptionItem, false);
                descriptionItem.setContentNumber(-1);
            }
            this.selectedPosition = position;
            // Only the touched row is rebound, not the whole list.
            this.descriptionItemAdapter.notifyItemChanged(position);
            performed = true;
        }
        return performed;
    }

    /**
     * Writes the selection count into the mode's custom view and stores it as the mode tag, which
     * onActionItemClicked reads to allow actions without a single selected position.
     */
    final void updateActionModeTitle(final ActionMode mode) {
        if (null != mode) {
            int count = 0;
            if (null != this.descriptionItemAdapter) {
                final List<T> selection = this.descriptionItemAdapter.getSelectedItems();
                count = null == selection ? 0 : selection.size();
            }

            ((TextView) mode.getCustomView()).setText(this.getString(R.string.nl,
                    count));
            mode.setTag(Integer.valueOf(count));
        }
    }

    final int getSelectedItemCount() {
        return null != this.descriptionItemAdapter ? this.descriptionItemAdapter
                .getSelectedItems().size() : 0;
    }

    /**
     * Deselects the single remembered item; if the adapter has no cached item at that position,
     * selectedPosition keeps its value.
     */
    protected void clearSelectedItem() {
        if (-1 != this.selectedPosition && null != this.descriptionItemAdapter) {
            T clearedItem = this.descriptionItemAdapter.getCachedItem(this.selectedPosition);
            if (null != clearedItem) {
                this.descriptionItemAdapter.setItemSelected(clearedItem, false);
                this.selectedPosition = -1;
                this.descriptionItemAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps selectedPosition in step after a click: a clicked item that is now selected becomes
     * the position; otherwise a single remaining selection is looked up in the adapter, and
     * without a header its position is shifted down by one, so 4 becomes 3. No selection, or
     * several, gives -1.
     */
    final void updateSelectedPosition(final int newPosition, final T clickedItem) {
        if (null != this.descriptionItemAdapter) {
            if (null != clickedItem
                    && this.descriptionItemAdapter.isItemSelected(clickedItem)) {
                this.selectedPosition = newPosition;
            } else {
                final List<T> selection = this.descriptionItemAdapter != null ? this.descriptionItemAdapter
                        .getSelectedItems() : null;
                final boolean singleSelectedAfterClick = null != selection && 1 == selection.size();
                if (singleSelectedAfterClick) {
                    if (this.descriptionItemAdapter != null) {
                        final int firstSelectedPosition = ((AbstractDescriptionItemAdapter<T, ?>) this.descriptionItemAdapter).getItemPosition(selection
                                .get(0));
                        if (-1 != firstSelectedPosition) {
                            this.selectedPosition = (this.descriptionItemAdapter.hasHeader() ? firstSelectedPosition
                                    : firstSelectedPosition - 1);
                        } else {
                            this.selectedPosition = firstSelectedPosition;
                        }
                    }
                } else {
                    this.selectedPosition = -1;
                }
            }
        }
    }

    public boolean isSelectable() {
        return false;
    }

    public final boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * Receives results for request code 5; empty in this class.
     */
    public void onResultReceived(final int resultCode, final Intent data) {
    }

    /**
     * Returns true when the query type consumes back presses, leaving selection mode first if it
     * is on; otherwise the host handles back.
     */
    public boolean handleBackPress() {
        boolean backPressConsumed = false;
        if (query != null && QueryLogicHelper.consumesBackPress(this.hasSelectionFilter, this.query.getTypeOfItem())) {

            if (isAdapterSelecting()) {
                if (descriptionItemAdapter != null) {
                    descriptionItemAdapter.setLoadingMore(false);
                }
            }

            backPressConsumed = true;
        }
        return backPressConsumed;
    }

    /**
     * Turning selection off also clears selected items; the whole list is rebound to show or hide
     * selection markers.
     */
    final void showSelection(boolean show) {
        if (null != descriptionItemAdapter) {
            if (!show) {
                descriptionItemAdapter.clearSelection();
            }

            descriptionItemAdapter.setLoadingMore(show);
            descriptionItemAdapter.notifyDataSetChanged();
        } else {
            mLog.d("AbstractDataFragment", "showSelection, mDescriptionItemAdapter is null");
        }
    }

    public final boolean isActionModeActive() {
        return null != actionMode;
    }

    /**
     * Moves the adapter to a page and stamps lastUpdateTime, so only changes stored after this
     * moment make refreshFragment reload.
     */
    public final void selectPosition(int position) {
        if (null != descriptionItemAdapter && -1 != position) {
            lastUpdateTime = System.currentTimeMillis();
            descriptionItemAdapter.setCurrentPage(position);
        }
    }

    /**
     * The first call while online is forced to REFRESH_EXISTING. Otherwise RELOAD_IF_REQUIRED
     * scans the change keys: if changeTypeKeys holds the upload key and its stored value is newer
     * than lastUpdateTime, the list reloads. Without an adapter onRefresh runs; REFRESH_EXISTING
     * re-renders non-empty data or refetches an empty list; anything else returns IGNORED.
     */
    public final FragmentRefreshResult refreshFragment(
            FragmentRefreshRequest request) {
        FragmentRefreshResult refreshResult = FragmentRefreshResult.TO_REFRESH;
        if (null != this.changeTypeKeys && this.getActivity() != null) {
            boolean needRefresh = false;
            if (this.firstRefresh && !this.mOfflineModeManager.isAppInOfflineMode()) {
                request = FragmentRefreshRequest.REFRESH_EXISTING;
                this.firstRefresh = false;
            }
            if (FragmentRefreshRequest.REFRESH_EXISTING != request) {
                // The label breaks out of both loops at the first matching key.
                label: for (final String changeType : dataChangeTypeKeys) {
                    for (final String dataChangeKey : this.changeTypeKeys) {
                        if (changeType.equals(dataChangeKey)
                                && this.mPep.getLong(dataChangeKey, 0L) > this.lastUpdateTime) {
                            needRefresh = true;
                            if ("data_change_type_favorite_timestamp".equals(changeType)) {
                                this.refreshPending = true;
                            }
                            break label;
                        }
                    }
                }
            }
            // Runs on every initialised refresh, before whichever branch follows.
            this.startSelectionIfNeeded();
            if (needRefresh) {
                this.reloadAfterRefresh();
            } else if (null == this.descriptionItemAdapter) {
                this.onRefresh();
            } else if (FragmentRefreshRequest.REFRESH_EXISTING == request) {
                if (0 < this.descriptionItemAdapter.getDataCount()) {
                    this.descriptionItemAdapter.onDataChanged();
                } else {
                    this.descriptionItemAdapter.refreshList();
                }
            } else {
                this.mLog.d("AbstractDataFragment", "no needs for update, mFragmentPosition: %d", this.fragmentPosition);
                refreshResult = FragmentRefreshResult.IGNORED;
            }
        } else {
            refreshResult = FragmentRefreshResult.NOT_INITIALISED;
        }
        return refreshResult;
    }

    protected void startSelectionIfNeeded() {
        if (this.selectionEnabled && !(this instanceof CursorDataViewFragment)) {
            this.startActionMode();
        }
    }

    /**
     * Saves the visible position before onRefresh clears and refetches the list.
     */
    protected void reloadAfterRefresh() {
        this.savedVisiblePosition = this.getVisiblePosition();
        this.onRefresh();
    }

    /**
     * Clears selection, refetches and ends the action mode; without an adapter it only asks the
     * subclass to reset the empty view.
     */
    private void onRefresh() {
        this.lastUpdateTime = System.currentTimeMillis();
        if ((this.descriptionItemAdapter != null)) {
            this.descriptionItemAdapter.clearSelection();
            this.descriptionItemAdapter.refreshList();
            this.finishActionMode();
        } else {
            this.setEmptyView(null);
        }
    }

    /**
     * Tears down in order: paging, observer, adapter state, then detaches it from the RecyclerView
     * so the view holds no released adapter.
     */
    protected void releaseAdapter() {
        if (null != this.descriptionItemAdapter) {
            this.descriptionItemAdapter.clearPaging();
            if (this.adapterDataObserver != null) {
                this.descriptionItemAdapter.unregisterAdapterDataObserver(this.adapterDataObserver);
                this.adapterDataObserver = null;
            }
            this.descriptionItemAdapter.reset();
            this.descriptionItemAdapter = null;
        }
        if (null != this.recyclerView) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Returns the remembered scroll position if it is still on screen, else -1; with none
     * remembered the first visible position is used, and positions above zero are remembered.
     * Example: scrollIndex 4 with items 10 to 15 visible returns -1 but keeps 4; scrollIndex -1
     * with items 0 to 5 visible returns 0 and remembers nothing. Non-linear layouts return -1.
     */
    final int getVisiblePosition() {
        if (null != this.recyclerView) {
            final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (null != lm && lm instanceof LinearLayoutManager) {
                int index = this.scrollIndex;
                final int firstVisiblePosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                final int lastVisiblePosition = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                if (-1 == index) {
                    index = firstVisiblePosition;
                }
                if (index > 0) {
                    scrollIndex = index;

                    if (index < firstVisiblePosition || index > lastVisiblePosition) {
                        index = -1;
                    }
                }
                this.mLog.d("AbstractDataFragment", "getVisiblePosition, index: %d, fVisPos: %d, lVisPos: %d",
                        index, firstVisiblePosition, lastVisiblePosition);
                return index;
            }
        }
        return -1;
    }

    /**
     * Shows an empty-state overlay with a title, the adapter's search key and an icon chosen from
     * the query type; a pending back key is replayed instead and the flag reset.
     */
    public void showOverlay(final String title) {
        if (this.backKeyPending) {
            this.backKeyPending = false;
            getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {

            final View view = this.getView();

            if (view instanceof ViewGroup) {

                final TextView selectDateView = (TextView) view.findViewById(R.id.dv);
                this.overlayContainer = (ViewGroup) view.findViewById(R.id.dc);
                this.recyclerView = RecyclerView.class.cast(view.findViewById(R.id.gW));
                ViewGroup containerView = (ViewGroup) view;
                // A scroll container, when present, becomes the parent instead of the root view.
                final View scrollContainer = containerView.findViewById(R.id.bn);
                if (scrollContainer instanceof ViewGroup) {
                    containerView = (ViewGroup) scrollContainer;
                }
                final ViewGroup.LayoutParams params = BaseActivityUtils.createLayoutParams(
                        containerView.getLayoutParams(), Gravity.CENTER,
                        new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                final String queryType = this.query.getTypeOfItem();

                if (null != queryType) {

                    if (queryType.equals("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")) {
                        this.emptyStateView = this.mLayoutInflater.inflate(R.layout.bv, null);
                    } else {
                        this.emptyStateView = this.mLayoutInflater.inflate(R.layout.ah, null);
                    }
                    // A view already present under R.id.cW is removed first, so only one empty
                    // state remains.
                    final View previousView = containerView.findViewById(R.id.cW);
                    if (previousView != null) {
                        containerView.removeView(previousView);
                    }
                    final TextView titleView = (TextView) this.emptyStateView
                            .findViewById(R.id.da);
                    final TextView searchKeyView = (TextView) this.emptyStateView
                            .findViewById(R.id.db);
                    final ImageView imageView = (ImageView) this.emptyStateView
                            .findViewById(R.id.cX);

                    searchKeyView.setText(this.descriptionItemAdapter.getSearchKey());
                    titleView.setText(title);

                    // Type checks run in order and the first match sets the icon; a type matching
                    // none keeps the layout's own image.
                    if (QueryLogicHelper.isVideoType(queryType)) {
                        imageView.setImageResource(R.drawable.ce);
                    } else if (QueryLogicHelper.isFolderType(queryType)) {
                        imageView.setImageResource(R.drawable.ca);
                    } else if (QueryLogicHelper.isGalleryType(queryType)) {
                        imageView.setImageResource(R.drawable.cg);
                    } else if (QueryLogicHelper.isMusicType(queryType)) {
                        imageView.setImageResource(R.drawable.ch);
                    } else if (QueryLogicHelper.isFavoritesType(queryType)) {
                        imageView.setImageResource(R.drawable.cd);
                    } else if (QueryLogicHelper.isSharedType(queryType)) {
                        imageView.setImageResource(R.drawable.ck);
                    } else if (QueryLogicHelper.isPlaylistType(queryType)) {
                        imageView.setImageResource(R.drawable.ch);
                    } else if (QueryLogicHelper.isStoryType(queryType)) {
                        if (this.query.isSavedStoriesFilter()) {
                            imageView.setImageResource(R.drawable.ci);
                        } else {
                            imageView.setImageResource(R.drawable.cm);
                        }
                    }

                    // With both the date view and overlay container present, the container is
                    // emptied and hosts the empty state; otherwise it goes straight into the
                    // content container.
                    if (selectDateView != null && this.overlayContainer != null) {
                        this.overlayContainer.setVisibility(View.VISIBLE);
                        this.overlayContainer.removeAllViews();
                        this.overlayContainer.addView(this.emptyStateView, params);
                    } else {
                        containerView.addView(this.emptyStateView, params);
                    }

                }
            }
        }
    }

    /**
     * Undoes showOverlay only while overlayShown is true, removing the empty-state view from the
     * root and emptying the overlay container.
     */
    void removeOverlay() {
        if (this.overlayShown && null != this.emptyStateView) {
            this.emptyStateView.setVisibility(View.GONE);
            final View view = this.getView();
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).removeView(this.emptyStateView);
            }
            if (this.overlayContainer != null) {
                this.overlayContainer.setVisibility(View.GONE);
                this.overlayContainer.removeAllViews();
            }
            this.emptyStateView = null;
            this.overlayShown = false;
        }
    }

    /**
     * Always scrolls smoothly; animate only decides whether the adapter is told its data changed.
     */
    final void scrollToPosition(final int position, final boolean animate) {
        this.mLog.d("AbstractDataFragment", "scrollToPosition: %d", position);
        if (null != this.recyclerView) {
            this.recyclerView.smoothScrollToPosition(position);
        }
        if (animate && null != this.descriptionItemAdapter) {
            this.descriptionItemAdapter.onDataChanged();
        }
    }

    @Override
    public Bundle getExtras() {
        return this.getArguments();
    }

    public final void markBackKeyPending() {
        this.backKeyPending = true;
    }

    /**
     * Forwards scroll distance, and below fling velocity, to the adapter when it is an
     * AbstractDescriptionItemAdapter; other adapters get nothing.
     */
    protected void onListScroll(final float distance) {
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null && adapter instanceof AbstractDescriptionItemAdapter) {
            ((AbstractDescriptionItemAdapter) adapter).setScrollDirection(distance);
        }
    }

    protected final void onListFling(final float velocity) {
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null && adapter instanceof AbstractDescriptionItemAdapter) {
            ((AbstractDescriptionItemAdapter) adapter).setScrollSpeed(velocity);
        }
    }

    /**
     * Opens the rename screen for request code 13 from the given activity; onActivityResult reads
     * back the story id and new title.
     */
    public final void renameStory(final StoryDescriptionItem item, final Activity activity) {
        final String storyId = item.getStoryID();
        final Intent intent = IntentFactory.createIntentForClass(activity, RenameStoryActivity.class);
        intent.putExtra("dialog_title", getString(R.string.lC));
        intent.putExtra("RenamedStoryID", storyId);
        activity.startActivityForResult(intent, 13);
    }

    /**
     * The album is named after the story's display title; items are collected asynchronously.
     */
    public final void createAlbumFromStory(final StoryDescriptionItem item) {
        final String storyTitle = this.storyVistorUtil.getDisplayTitle(item);
        new GetStoryDescriptionItems(item, storyTitle, this.mLog, this.mLooperUtils, this).execute();
    }

    /**
     * Prepares story playback: mp4 movies and pictures are kept. Example: an mp4, an avi and a
     * picture keep two items and count one unsupported, so a dialog appears first. With none
     * unsupported but an item over the size limit another dialog appears; otherwise the kept items
     * play at once.
     */
    final void downloadItemsAt(List<DescriptionItem> descriptionItems, final int position) {
        ArrayList<DescriptionItem> mediaItems = new ArrayList<>();
        boolean hasLargeItem = false;

        if (null != descriptionItems && !descriptionItems.isEmpty()) {
            int subtitleResourceId;
            int titleId;
            int count = filterMediaItems(descriptionItems, mediaItems, 0);
            hasLargeItem = this.hasLargeItem(descriptionItems);
            if (count > 0) {
                titleId = R.string.to;
                subtitleResourceId = R.string.tn;
                this
                        .showDownloadDialog(titleId, subtitleResourceId, mediaItems);
            } else if (hasLargeItem) {
                titleId = R.string.to;
                subtitleResourceId = R.string.tx;

                showDownloadDialog(titleId, subtitleResourceId, mediaItems);
            } else {
                this.playStoryItems(mediaItems, 0);
            }
        }
    }

    private void playIfNotEmpty(final List<DescriptionItem> items) {
        if (items != null && !items.isEmpty()) {
            this.downloadItemsAt(items, 0);
        }
    }

    /**
     * The limit is converted from KB to bytes: 2048 KB gives 2,097,152 bytes, and an item of
     * exactly that size counts as large.
     */
    private boolean hasLargeItem(List<DescriptionItem> descriptionItems) {
        final long limitInBytes = this.mApiConfigManager.getMaxFileSizeKb() * 1024;

        for (DescriptionItem item : descriptionItems) {
            if (item.getSize() >= limitInBytes) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds playable items to mediaItemList and returns unsupportedCount plus the number of non-mp4
     * movies; other item types are dropped without counting.
     */
    private static int filterMediaItems(List<DescriptionItem> descriptionItems,
            List<DescriptionItem> mediaItemList, int unsupportedCount) {
        for (final DescriptionItem descriptionItem : descriptionItems) {
            if (descriptionItem instanceof MovieDescriptionItem) {
                if (descriptionItem.getExtension().equals("mp4")) {
                    mediaItemList.add(descriptionItem);
                } else {
                    unsupportedCount++;
                }
            } else if (descriptionItem instanceof PictureDescriptionItem) {
                mediaItemList.add(descriptionItem);
            }
        }

        return unsupportedCount;
    }

    /**
     * Builds a story from the media list. A positive playable count equal to the list size shows
     * one dialog without a story, a smaller positive count shows another that carries the story,
     * and zero passes the story straight to playStoryOrSave.
     */
    final void playStoryItems(final List<DescriptionItem> mediaList, final int position) {
        final FragmentActivity activity = this.getFragmentActivity();

        if (null != activity && !activity.isFinishing()) {
            final Story story = storyPlayerBuilder.buildStory(mediaList, "", position);
            final int storyPlayableCount = storyPlayerBuilder.getMediaItemCount();
            if (storyPlayableCount > 0) {
                if ((mediaList.size() == storyPlayableCount)) {
                    this.showStoryDialog(R.string.au, R.string.hY, null);
                } else {
                    this.showStoryDialog(R.string.oQ, R.string.hY, story);
                }
            } else {
                this.playStoryOrSave(story);
            }
        }
    }

    /**
     * Launches the player for a non-null story; I/O failures are only printed.
     */
    private void playStoryOrSave(final Story story) {
        if (null != story) {
            try {
                this.launchStoryPlayer(story, false, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a stored story by id at the given position with the given title.
     */
    public final Story buildStory(final String id, final int position, final String title) {
        return storyPlayerBuilder.buildStoredStory(id, position, title);
    }

    /**
     * Alert shown on the UI thread whose confirm button runs playStoryOrSave with the given story,
     * which does nothing for null.
     */
    private void showStoryDialog(final int titleId, final int subtitleId, final Story story) {
        if (null != this.getFragmentActivity()) {
            this.getFragmentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mDialogFactory.createSimpleAlertDialog(getActivity(),
                            getString(titleId),
                            getString(subtitleId),
                            getString(R.string.jY),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    playStoryOrSave(story);
                                }

                            }
                            ).show();
                }

            });
        }
    }

    /**
     * Alert shown on the UI thread; confirming plays the given items, or with an empty list shows
     * a further alert.
     */
    private void showDownloadDialog(final int titleId,
            final int subtitleId, final List<DescriptionItem> downloadItemList)

    {
        if (null != this.getFragmentActivity()) {
            this.getFragmentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mDialogFactory.createSimpleAlertDialog(getActivity(),
                            getString(titleId),
                            getString(subtitleId),
                            getString(R.string.jY),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    if (downloadItemList != null && !downloadItemList.isEmpty()) {
                                        playStoryItems(downloadItemList, 0);
                                    } else if (downloadItemList.isEmpty()) {
                                        DialogFactory.createResAlertDialog(getFragmentActivity(), R.string.to,
                                                R.string.jx, R.string.jY, null).show();
                                    }
                                }

                            }
                            ).show();
                }

            });
        }
    }

    /**
     * Creates the player once per playback and plays only when the player reports a version. The
     * completion handler clears storyPlayer so the next call builds a new one, then handles the
     * response in order: saved stories, else stories created as albums, else an auto-save task
     * when the story was played with autoSave on.
     */
    public final void launchStoryPlayer(final Story story, final boolean autoSave,
            final boolean cover) throws IOException {
        if (null == this.storyPlayer && null != this.getActivity()) {
            this.storyPlayer = new StoryPlayer(this.getActivity(), "YOUR_REALTIMES_API_KEY",
                    new StoryPlayer.PlaybackCompletionHandler() {

                        @Override
                        public void onPlaybackCompleted(final Story story, final boolean played,
                                final StoryPlayerResponse response, final Exception exception) {
                            AbstractDataFragment.this.storyPlayer = null;
                            if (exception != null) {
                                AbstractDataFragment.this.mLog.d("AbstractDataFragment",
                                        "RT player crashed with an exception-->" + exception);
                                exception.printStackTrace();
                            } else {

                                final List<Story> saved = response.getSavedStories();
                                final List<Story> created = response.getCreatedAlbumStories();
                                if (!saved.isEmpty()) {
                                    final HashMap<String, String> extraParams = new HashMap<String, String>();
                                    extraParams.put("Method", "RealTimes Contextual Menu");
                                    AbstractDataFragment.this.mClientAnalytics
                                            .trackEventWithParams("Story Saved", extraParams);
                                    AbstractDataFragment.this.responseHandler.handleResponse(
                                            saved, autoSave, played);
                                } else if (!created.isEmpty()) {
                                    AbstractDataFragment.this.albumConverter
                                            .createAlbumsFromStories(
                                                    created,
                                                    AbstractDataFragment.this.getActivity(),
                                                    (AbstractDataFragment) AbstractDataFragment.this);
                                } else if (played && autoSave) {
                                    new AutoSaveNotificationTask(AbstractDataFragment.this.mLog,
                                            AbstractDataFragment.this.mLooperUtils, story)
                                                    .execute();
                                }
                            }
                        }

                    });
        }
        // playStory uses request code 12, which onActivityResult forwards back to this player.
        if (null != this.storyPlayer && null != this.getFragmentActivity() && story != null
                && this.storyPlayer.getPlayerVersion() != null) {
            final Map<String, Object> storyOptions = this.storyPlayerBuilder
                    .getStoryOptions(cover);
            try {
                this.storyPlayer.playStory(story, storyOptions, 12);
                this.mClientAnalytics.trackEventWithParams("RealTimes Launched", null);
            } catch (final RealTimesException e) {
                // A failed start drops the player so the next launch creates a new one.
                this.storyPlayer = null;
                e.printStackTrace();
            } catch (final IllegalStateException ie) {
                this.storyPlayer = null;
            }
        }
    }

    /**
     * For gallery types 19 and 18, or a single-album query, the grid activity overlay is shown;
     * the view pager is hidden only for those two gallery types. The host is cast to GridActivity.
     */
    final void updateGridActivity(final boolean hideMenu) {
        if (19 == this.galleryType || 18 == this.galleryType
                || "GALLERY_WITH_SPECIFIC_ALBUM".equalsIgnoreCase(this.query.getTypeOfItem())) {
            ((GridActivity) this.getFragmentActivity()).updateOverlayVisibility(true);
            if (19 == this.galleryType || 18 == this.galleryType) {
                ((GridActivity) this.getFragmentActivity()).hideViewPager();
            }
        }
    }

    /**
     * Hides the grid overlay for saved stories, scenes or single-album queries, and shows the view
     * pager again for the two story types.
     */
    final void hideStoryMenuItems() {
        if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equalsIgnoreCase(this.query
                .getTypeOfItem())
                || "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(this.query.getTypeOfItem())
                || "GALLERY_WITH_SPECIFIC_ALBUM".equalsIgnoreCase(this.query.getTypeOfItem())) {
            ((GridActivity) this.getFragmentActivity()).hideOverlay();
            if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equalsIgnoreCase(this.query
                    .getTypeOfItem()) || "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(this.query.getTypeOfItem())) {
                ((GridActivity) this.getFragmentActivity()).showViewPager();
            }
        }
    }

    public FragmentActivity getFragmentActivity() {
        return this.getActivity();
    }

    /**
     * Shares only when every item passes FragmentMenuHelper.isShareAllowed. In link-share mode the
     * last flag is forced to true; otherwise the caller's allSameType is passed.
     */
    final void shareItems(final List<DescriptionItem> itemsList, final ListQueryDto listQuery,
            final boolean allSameType) {
        boolean isShareAllowed = true;
        for (final DescriptionItem descriptionItem : itemsList) {
            if (!FragmentMenuHelper.isShareAllowed(descriptionItem)) {

                isShareAllowed = false;
                break;
            }
        }
        if (isShareAllowed) {
            if (!this.mApiConfigManager.isLegacyShareEnabled() && this.mApiConfigManager.isShareLinkEnabled()) {
                this.mShareOptionsHelper.shareItems(this.getActivity(), itemsList, listQuery, false, true);
            } else {
                this.mShareOptionsHelper.shareItems(this.getActivity(), itemsList, listQuery, false,
                        allSameType);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflation needs a menu resource and an activity; the badge is bound with printing as its
        // click action.
        if (-1 != this.optionsMenuResId && this.getActivity() != null) {
            inflater.inflate(this.optionsMenuResId, menu);
            this.bindCountBadge(menu, false);
        }

    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The R.id.bx item opens flashbacks for that type; for non-slideshow types it starts
        // share-mode selection and shows the content dialog unless
        // select_slideshow_content_dialog_dont_show is set in cast_pref; slideshow types prepare a
        // slideshow from the adapter.
        if (R.id.bx == item.getItemId()) {
            if ("GALLERY_FLASHBACKS".equals(this.query.getTypeOfItem())) {
                this.openFlashBacks();
                return super.onOptionsItemSelected(item);
            } else if (!SlideshowDescriptionConverter.isSlideshowType(this.query
                    .getTypeOfItem())) {
                this.shareMode = true;
                this.startActionMode();
                final CastInteractionManager castInteractionManager = ((BaseActivity) getActivity()).castInteractionManager;
                final FragmentActivity activity = this.getActivity();
                final SharedPreferences pref = activity
                        .getSharedPreferences("cast_pref", Context.MODE_PRIVATE);
                if (!pref.getBoolean("select_slideshow_content_dialog_dont_show", false)) {
                    DialogFactory.showFragment(activity, SelectSlideShowContentDialogFragment.newInstance());
                }
            } else {
                this.slideshowDescriptionConverter.prepareSlideshow(this.query,
                        this.getFragmentActivity().getIntent(), this.getFragmentActivity(),
                        this.descriptionItemAdapter);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the badge view of R.id.gt: clicks run onAlternateAction or startPrint, and a count of
     * 0 hides the number with INVISIBLE so the badge keeps its size.
     */
    final void bindCountBadge(final Menu menu, final boolean alternateAction) {
        final MenuItem item = menu.findItem(R.id.gt);
        if (null != item) {
            final View view = MenuItemCompat.getActionView(item);
            if (null != view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickedView) {
                        if (alternateAction) {
                            onAlternateAction();
                        } else {
                            startPrint();
                        }
                    }
                });
                final TextView count = (TextView) view.findViewById(R.id.dV);
                if (null != count) {
                    if (this.itemCount == 0) {
                        count.setVisibility(View.INVISIBLE);
                    } else {
                        count.setVisibility(View.VISIBLE);
                        count.setText(Integer.toString(this.itemCount));
                    }
                }
            }
        }
    }

    /**
     * Empty by default; runs instead of startPrint when the badge is bound with alternateAction
     * true.
     */
    protected void onAlternateAction() {

    }

    /**
     * Builds print info from the current query and cart count; the flashbacks type also passes the
     * items of every flashback story.
     */
    protected final void startPrint() {
        PrintServiceInfo printServiceInfo = null;
        if (this.query.getTypeOfItem().equals("GALLERY_FLASHBACKS")) {
            List<DescriptionItem> itemsToPrint = this.getStoryItemsList();
            printServiceInfo = new PrintServiceInfo.Builder()
                    .setActivity(getFragmentActivity())
                    .setFragment(this)
                    .setQuery(this.query)
                    .setItems(itemsToPrint)
                    .setAnalyticsType(ShareOptionsHelper.toAnalyticsType(this.query
                            .getTypeOfItem()))
                    .setCartCount(this.itemCount)
                    .build();
        } else {
            printServiceInfo = new PrintServiceInfo.Builder()
                    .setActivity(getFragmentActivity())
                    .setFragment(this)
                    .setQuery(this.query)
                    .setAnalyticsType(ShareOptionsHelper.toAnalyticsType(this.query
                            .getTypeOfItem()))
                    .setCartCount(this.itemCount)
                    .build();
        }
        this.mPrintServiceUtil.launchPrintShop(printServiceInfo);
    }

    /**
     * Flattens all flashback stories into description items, skipping media ids the converter
     * cannot resolve; empty without a flashbacks adapter.
     */
    public List<DescriptionItem> getStoryItemsList() {
        final ArrayList<DescriptionItem> list = new ArrayList<>();

        if (null != this.flashBacksAdapter) {
            List<StoryDescriptionItem> stories = this.flashBacksAdapter.getStories();
            if (!stories.isEmpty()) {
                for (StoryDescriptionItem story : stories) {
                    this.addStoryItems(story.getStoryItems(), list);
                }
            }
        }

        return list;
    }

    private void addStoryItems(final List<StoryItemDescription> storyItems,
            final List<DescriptionItem> list) {
        for (final StoryItemDescription storyItem : storyItems) {
            final DescriptionItem item = this.storyToDescriptionItemConverter
                    .getDescriptionItemByMediaId(storyItem.getMediaId());

            if (item != null) {
                list.add(item);
            }
        }
    }

    /**
     * Starts a story from chosen items. For timeline and album queries the elements of each
     * collection are summed, and more than 100 elements or more than 100 items shows a limit
     * dialog: three albums of 40 elements sum to 120 and are refused. Otherwise timelines are
     * expanded by query, albums by fetching group items, and other items go to downloadItemsAt.
     */
    public final void startStoryFromItems(final List<DescriptionItem> items) {
        final FragmentActivity currentActivity = this.getActivity();
        if (null != items) {
            final int max = items.size();
            int elementCount = 0;
            if ((this.isTimelineQuery()
                    || this.query.getTypeOfItem().equalsIgnoreCase("GALLERY_ALBUMS"))
                    && !items.isEmpty()) {

                for (DescriptionItem item : items) {
                    elementCount += item.getNumberOfElements();
                }
            }
            if (100 < elementCount || 100 < max) {
                this.showStoryDialog(R.string.rX, R.string.ip, null);
            } else {
                if (max > 0) {
                    if (this.isTimelineQuery()) {
                        final Dialog dialog = createDialog(currentActivity);
                        final ListQueryDto query = this.mFragmentQueryLogicHelper
                                .buildTimelineQuery(this.query, items);
                        // The progress dialog is dismissed only while it still shows and the
                        // activity is not finishing.
                        this.mDownloadHelper.queryItems(query, new SimpleGuiCallback<List<DescriptionItem>>() {
                            @Override
                            public void onResult(final List<DescriptionItem> itemResult) {
                                playIfNotEmpty(itemResult);
                                if (null != dialog && null != currentActivity && !currentActivity.isFinishing()
                                        && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                        });
                    } else if (this.query.getTypeOfItem().equalsIgnoreCase("GALLERY_ALBUMS")) {
                        downloadWithDialog(items, createDialog(currentActivity), currentActivity);
                    } else {
                        this.downloadItemsAt(items, 0);
                    }
                }
            }
        }
    }

    /**
     * True for the month timeline gallery, video and image types, compared case-insensitively.
     */
    protected final boolean isTimelineQuery() {
        return (this.query.getTypeOfItem().equalsIgnoreCase("MONTH_TIMELINE_GALLERY")
                || this.query.getTypeOfItem().equalsIgnoreCase(
                        "MONTH_TIMELINE_VIDEOS") || this.query
                .getTypeOfItem()
                .equalsIgnoreCase("MONTH_TIMELINE_IMAGES"));
    }

    /**
     * Creates a plain progress dialog and shows it at once; callers dismiss it when their callback
     * returns.
     */
    private Dialog createDialog(final Activity currentActivity) {
        final Dialog d = this.mDialogFactory.createPlainProgressDialog(currentActivity, false,
                null, null);
        this.mDialogFactory.showDialog(currentActivity, d);
        return d;
    }

    /**
     * Fetches the contents of group items, plays the result when it is not empty and closes the
     * dialog if it still shows.
     */
    public final void downloadWithDialog(final List<DescriptionItem> items, final Dialog d,
            final Activity currentActivity) {
        this.mDownloadHelper.fetchGroupItems(items, new SimpleGuiCallback<List<DescriptionItem>>() {
            @Override
            public void onResult(final List<DescriptionItem> itemResult) {
                playIfNotEmpty(itemResult);
                if (null != d && null != currentActivity && !currentActivity.isFinishing()
                        && d.isShowing()) {
                    d.dismiss();
                }
            }

        });
    }

    /**
     * Chooses share settings by query type, taking sharedItems over itemsToStory. Song types share
     * with allSameType true, other shareable media types with false. For ALL with several items,
     * any song, movie or folder makes a mixed share, and a song sets the flag and stops the scan:
     * [picture, movie] shares with false, [picture, song] with true. Always returns true.
     */
    public final boolean shareOrSelect(final List<DescriptionItem> sharedItems,
            final List<DescriptionItem> itemsToStory) {
        final List<DescriptionItem> items = null != sharedItems ? sharedItems : itemsToStory;
        if (null != items && !items.isEmpty()) {
            final boolean allSameType = QueryLogicHelper.isSongType(this.query.getTypeOfItem());
            if (allSameType || QueryLogicHelper.isShareableMediaType(this.query.getTypeOfItem())) {
                this.shareItems(items, this.query, allSameType);
            } else if ("ALL".equals(this.query.getTypeOfItem())) {
                if (1 != items.size()) {
                    boolean hasPlaylists = false;
                    boolean multiType = false;
                    for (final DescriptionItem item : items) {
                        if (item instanceof SongDescriptionItem) {
                            hasPlaylists = true;
                            multiType = true;
                        } else if (item instanceof MovieDescriptionItem) {

                            multiType = true;
                        } else if (item instanceof FolderDescriptionItem) {
                            multiType = true;
                        }
                        if (hasPlaylists) {
                            break;
                        }
                    }
                    if (multiType) {
                        this.shareItems(items, new ListQueryDto("ALL"), hasPlaylists);
                    } else if (!this.mApiConfigManager.isLegacyShareEnabled() && this.mApiConfigManager.isShareLinkEnabled()) {

                        this.mShareOptionsHelper.shareItems(this.getActivity(), items, new ListQueryDto(
                                "ALL"), false, true);
                    } else {
                        this.mShareOptionsHelper.shareItems(this.getActivity(), items, new ListQueryDto(
                                "ALL"), false, false);
                    }
                } else {
                    // A single ALL item maps its type to the flag: songs true, movies and folders
                    // false; anything else goes straight to the share helper without the per-item
                    // share check.
                    final DescriptionItem descriptionItem = items.get(0);
                    if (descriptionItem instanceof SongDescriptionItem) {
                        this.shareItems(items, new ListQueryDto("ALL"), true);
                    } else if (descriptionItem instanceof MovieDescriptionItem) {
                        this.shareItems(items, new ListQueryDto("ALL"), false);
                    }

                    else if (descriptionItem instanceof FolderDescriptionItem) {
                        this.shareItems(items, new ListQueryDto("ALL"), false);
                    } else if (!this.mApiConfigManager.isLegacyShareEnabled() && this.mApiConfigManager.isShareLinkEnabled()) {
                        this.mShareOptionsHelper.shareItems(this.getActivity(), items, new ListQueryDto(
                                "ALL"), false, true);
                    } else {
                        this.mShareOptionsHelper.shareItems(this.getActivity(), items, new ListQueryDto(
                                "ALL"), false, false);
                    }
                }
            } else {
                // Any other query type shares with allSameType true.
                this.shareItems(items, this.query, true);
            }

        }
        return true;
    }

    /**
     * Shares with the options flag set, after the same all-items share check as shareItems.
     */
    public final void shareItemsWithOptions(final List<DescriptionItem> sharedItems,
            final List<DescriptionItem> itemsToStory) {
        final List<DescriptionItem> items = null != sharedItems ? sharedItems : itemsToStory;
        if (null != items && !items.isEmpty()) {
            boolean isShareAllowed = true;
            for (final DescriptionItem descriptionItem : items) {
                if (!FragmentMenuHelper.isShareAllowed(descriptionItem)) {
                    isShareAllowed = false;
                    break;
                }
            }
            if (isShareAllowed) {
                this.mShareOptionsHelper.shareItems(this.getFragmentActivity(), items,
                        this.query, true, false);
            }
        }
    }

    /**
     * Tracks analytics, then downloads: timeline types by a built timeline query, query-download
     * types by a query over the items, several items as a list, one item alone; an empty list just
     * clears the selection. Nothing happens without an adapter.
     */
    public final void performDownload(final List<DescriptionItem> items) {
        if (null == this.descriptionItemAdapter) {
            this.mLog.d("AbstractDataFragment", "performDownload, mDescriptionItemAdapter is null!");
        } else {
            final ArrayMap<String, String> videoParams = new ArrayMap<String, String>();
            this.trackMediaDownload(items, videoParams);
            if (this.mFragmentQueryLogicHelper
                    .isTimelineType(this.query.getTypeOfItem())
                    &&
                    !items.isEmpty()) {
                final ListQueryDto queryDto = this.mFragmentQueryLogicHelper.buildTimelineQuery(
                        this.query, items);

                this.mDownloadHelper.downloadQuery(queryDto, false, false);
            }
            else if ((QueryLogicHelper.isQueryDownloadType(this.query.getTypeOfItem()))
                    && !items.isEmpty()) {
                final ListQueryDto queryDtoLinks = QueryLogicHelper.buildQueryForItems(items);

                this.mDownloadHelper.downloadQuery(queryDtoLinks, false, false);

            } else if (1 < items.size()) {
                this.mDownloadHelper.downloadItems(items, false, false);

            } else if (1 == items.size()) {
                this.mDownloadHelper.downloadItem(items.get(0), false, false);
            } else {
                this.descriptionItemAdapter.clearSelection();
            }
        }

    }

}
