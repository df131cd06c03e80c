/*
 * Shows recently played songs in a list backed by a PlayNowAdapter and lets the user play, skip,
 * favorite, download, share or inspect items. onStart starts and binds MusicService and onStop
 * unbinds it. The connection callback registers the fragment as a player listener, and progress
 * callbacks are funnelled to the UI thread through a single reused PlayerProgressRunnable. A long
 * click opens a support action mode whose menu runs handleMenuItem for each selected position.
 * handleMenuItem first checks access through handlePermission. onPause saves the scroll position
 * into preferences, onCreateView reads it back, and the data set observer reapplies it after the
 * adapter reports new data.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapter;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.widget.MusicControlsView;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public class RecentlyPlayedSongsFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Constants, FileActionListener, MusicPlayerListener,
        ProgressNotification {
    @Inject
    Provider<BundleHelper> mBundleHelperProvider;
    @Inject
    PlayNowAdapterFactory mPlayNowAdapterFactory;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;
    @Inject
    FragmentMenuHelper mFragmentMenuHelper;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;
    @Inject
    PlayNowTaskFactory mPlayNowTaskFactory;
    /**
     * Holds the saved scroll position, while mPep, injected from the same key, records the
     * favorite-change timestamp in onActionConfirmed.
     */
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    VaultSyncManager mVaultSyncManager;
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    LayoutInflater mLayoutInflater;
	@Inject
	Analytics mClientAnalytics;
    @Inject
    ShareErrorDialogHelper shareErrorDialogHelper;

    protected PlayNowAdapter adapter;

    protected PermissionController permissionController;

    protected FileAction fileAction;

    /**
     * Recreated on every service connection. Listener callbacks can only arrive after a
     * connection, because addListener is called only once musicService is set, so onProgressUpdate
     * can use it unchecked.
     */
    private PlayerProgressRunnable progressRunnable;

    protected FragmentStatusListener statusListener;

    protected MusicControlsView musicControlsView;

    /**
     * Last song reported by the player. onProgressUpdate compares it by reference, while
     * handleMenuItem compares it with equals.
     */
    private PlayNowDescriptionItem currentItem;

    protected MusicService musicService;

    protected Dialog progressDialog;

    protected ActionMode actionMode;

    protected ListView listView;

    /**
     * First visible list position saved in preferences; -1 means there is nothing to restore, and
     * restoreScrollPosition resets it to -1 so a restore happens only once.
     */
    protected int selectedPosition;

    /**
     * Pixel offset of the first visible row, paired with selectedPosition.
     */
    protected int topPosition;

    /**
     * Bound to the thread that constructs the fragment; it only delays scroll restoration.
     */
    private final Handler handler = new Handler();

    protected boolean showMusicControls = true;

    private TextView emptyMessageView;

    private PlayNowAdapterDataSetObserver dataSetObserver;

    protected PlayNowTask playNowTask;

    protected boolean isPublicShare;

    protected ActionMode.Callback actionModeCallback = new ModeCallback();

    /**
     * Filled only by the favorite menu action; onActionConfirmed reads its first entry to rerun
     * the play-now task.
     */
    protected List<PlayNowDescriptionItem> selectedItems = new ArrayList<PlayNowDescriptionItem>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        mLog.debug("RecentlyPlayedSongsFragment", "onCreate()[0x%h]", this);
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Both keys are optional: show_music_controls keeps the default true and is_public_share
        // defaults to false.
        if (null != getArguments()) {
            showMusicControls = getArguments().getBoolean("show_music_controls", showMusicControls);
            isPublicShare = getArguments().getBoolean("is_public_share");
        }

        final Activity activity = getActivity();
        if (null != activity) {
            // Dismisses the dialog currently referenced before replacing it, so a dialog left from
            // an earlier instance is not orphaned. If already on the UI thread, runOnUiThread runs
            // this immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onProgressFinished();
                    progressDialog = null;
                    progressDialog = mDialogFactory.createPlainProgressDialog(activity, false, null, null);
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = null;
        // Without a container no view is created, and the methods that touch listView check it for
        // null.
        if (container == null) {
            return v;
        }

        v = inflater.inflate(R.layout.bj, null);

        listView = (ListView) v.findViewById(R.id.fk);
        listView.setSelector(R.drawable.c);
        listView.setOnItemLongClickListener(this);
        registerForContextMenu(listView);

        musicControlsView = (MusicControlsView) v.findViewById(R.id.fh);
        if (!showMusicControls) {
            musicControlsView.setVisibility(View.GONE);
        }

        // Controls are initialised even when hidden.
        musicControlsView.initControls();

        if (null != getActivity()) {
            emptyMessageView = (TextView) mLayoutInflater.inflate(R.layout.ag, null);
        }
        final FragmentActivity activity = getActivity();
        // The adapter outlives the view and is created only once, when an activity is attached;
        // that activity is cast to PagingActivity, so any other host type throws
        // ClassCastException.
        if (adapter == null && activity != null) {
            adapter = mPlayNowAdapterFactory.create((PagingActivity) getActivity(), this);
        }
        // Registered once per fragment because the adapter survives view recreation; registering
        // on every onCreateView would deliver each onChanged several times.
        if (dataSetObserver == null) {
            dataSetObserver = new PlayNowAdapterDataSetObserver();
            adapter.registerDataSetObserver(dataSetObserver);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        refreshAdapter();

        // The observer applies these values only 250 ms after onChanged. For example, saved values
        // 12 and -30 lead to setSelectionFromTop(12, -30).
        selectedPosition = mPreferencesEndPoint.getInt("recently_played_selected_position", -1);
        topPosition = mPreferencesEndPoint.getInt("recently_played_top_position", 0);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the old view go while the adapter is kept for the next
        // onCreateView.
        if (listView != null) {
            unregisterForContextMenu(listView);
            listView.setAdapter(null);
            listView = null;
        }
        emptyMessageView = null;
        super.onDestroyView();
    }

    public final void refreshAdapter() {
        if (adapter != null) {
            adapter.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Callbacks stop while paused and onResume adds the listener back; the service reference
        // itself is kept.
        if (musicService != null) {
            musicService.removeListener(this);
            musicControlsView.setMusicService(null);
        }

        // Remember the scroll position so it can be restored later
        if (null != adapter && null != listView) {
            // The first child's top is negative when that row is partly scrolled off. For example,
            // row 5 clipped by 20 px is saved as 5 and -20.
            final int currentPosition = listView.getFirstVisiblePosition();
            View itemView = listView.getChildAt(0);
            final int top = itemView == null ? 0 : itemView.getTop();

            mPreferencesEndPoint.setInt("recently_played_selected_position", currentPosition);
            mPreferencesEndPoint.setInt("recently_played_top_position", top);

            mLog.debug("RecentlyPlayedSongsFragment", "saveScrollPosition(), position: %d, top: %d", currentPosition, top);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != musicService) {
            musicService.addListener(this);
            musicControlsView.setMusicService(musicService);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the activity reference held by the lazily created controller.
        if (permissionController != null) {
            permissionController.clearContext();
            permissionController = null;
        }
        if (null != musicService) {
            musicService.removeListener(this);
        }
        // Released here rather than in onDestroyView because the adapter lives as long as the
        // fragment.
        if (adapter != null) {
            adapter.release();
        }
        statusListener = null;

        mLog.debug("RecentlyPlayedSongsFragment", "onDestroy()[0x%h]", this);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        if (activity != null) {
            // Starting the service before binding means it keeps running after onStop unbinds, as
            // a started service on Android does.
            activity.startService(new Intent(activity.getApplicationContext(), MusicService.class));
            activity.bindService(new Intent(activity.getApplicationContext(), MusicService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        refreshAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
        final Activity activity = getActivity();
        if (activity != null) {
            // unbindService throws when the connection is not bound, for example when binding
            // failed; that case is swallowed.
            try {
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Android delivers these callbacks on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            mLog.info("RecentlyPlayedSongsFragment", "MusicService Connected");
            progressRunnable = new PlayerProgressRunnable();
            musicService = ((MusicService.LocalBinder) binder).getService();
            musicService.addListener(RecentlyPlayedSongsFragment.this);
            if (null != musicControlsView) {
                musicControlsView.setMusicService(musicService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            mLog.info("RecentlyPlayedSongsFragment", "MusicService Disconnected");
            // Called only when the service is lost unexpectedly; clearing the reference stops menu
            // and click handlers from using it.
            if (musicService != null) {
                musicService.removeListener(RecentlyPlayedSongsFragment.this);
            }
            musicService = null;
            if (null != musicControlsView) {
                musicControlsView.setMusicService(null);
            }
        }
    };

    @Override
    public final void onSongChanged(PlayNowDescriptionItem descriptionItem) {
        // findPosition returns -1 for an item not in the list, and then the list is not scrolled.
        if (descriptionItem != null && adapter != null) {
            final int selectedPosition = adapter.findPosition(descriptionItem);
            currentItem = descriptionItem;
            if (listView != null && -1 != selectedPosition) {
                listView.setSelection(selectedPosition);
            }
        }
    }

    @Override
    public final void onPlayerStateChanged(final MusicPlayerListener.State playState) {
    }

    @Override
    public final void onProgressUpdate(final PlayNowDescriptionItem descriptionItem, final int position, final int top) {
        // Reference comparison, so a different object describing the same song still counts as a
        // new song.
        final boolean newSong = currentItem != descriptionItem;
        if (newSong) {
            currentItem = descriptionItem;
        }
        progressRunnable.update(descriptionItem, position, top, newSong);
        final Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because the runnable touches the list and adapter.
            activity.runOnUiThread(progressRunnable);
        }
    }

    /**
     * A single instance holds only the latest values. Several updates arriving before run executes
     * collapse into one run with the last values.
     */
    private class PlayerProgressRunnable implements Runnable {

        private PlayNowDescriptionItem item;

        private int position;

        private int top;

        private volatile boolean newSong;

        public final void update(final PlayNowDescriptionItem item, final int position, final int top,
                final boolean newSong) {
            this.item = item;
            this.position = position;
            this.top = top;

            // Latches newSong: once true it stays true until run clears it. For example, update(A,
            // true) followed by update(A, false) before run still leaves a pending new-song
            // refresh.
            if (!this.newSong || newSong) {
                this.newSong = newSong;
            }
        }

        @Override
        public void run() {
            if (adapter != null) {
                // A new song refreshes the adapter with no particular row view.
                if (newSong) {
                    adapter.updateSelection(null, item, position, top);
                    if (item != null) {
                        mLog.debug("RecentlyPlayedSongsFragment", "new song? %s", item.getSongDescriptionItem().getTitle());
                    } else {
                        mLog.debug("RecentlyPlayedSongsFragment", "new song == null ");
                    }
                    newSong = false;
                } else if (listView != null && item != null) {
                    int position = adapter.findPosition(item);
                    int firstListItemPosition = listView.getFirstVisiblePosition();
                    int lastListItemPosition = listView.getLastVisiblePosition();
                    // Example: with rows 10 to 18 visible, position 25 goes to
                    // updateSelectionNoView, while position 12 updates child index 12 - 10 = 2.
                    if (position < firstListItemPosition || position > lastListItemPosition) {
                        adapter.updateSelectionNoView(item, this.position, this.top);
                    } else {
                        View itemView = listView.getChildAt(position - firstListItemPosition);
                        if (itemView != null) {
                            adapter.updateSelection(itemView, item, this.position, this.top);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static so that ModeCallback can build the action menu without a fragment instance.
     */
    public static boolean createActionMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.ae, menu);
        return true;
    }

    /**
     * Runs one menu action on the item at position. It returns true for ids bG, bC, bJ, bz and bB.
     * It returns false for the favorite and share ids, for unknown ids, when the adapter or item
     * is missing, or when handlePermission blocks the item.
     */
    public final boolean handleMenuItem(final MenuItem item, final int position) {
        final int id = item.getItemId();
        mLog.debug("RecentlyPlayedSongsFragment", "context MenuItem title=%s, id=%d", item.getTitle(), id);
        PlayNowDescriptionItem playNowItem;
        if (adapter == null) {
            return false;
        } else {
            playNowItem = (PlayNowDescriptionItem) adapter.getItem(position);
            if (playNowItem == null) {
                return false;
            }
        }
        final DescriptionItem songDescriptionItem = playNowItem.getSongDescriptionItem();
        // Always passes R.id.bC as the follow-up menu id, whichever item was clicked.
        if (handlePermission(songDescriptionItem, R.id.bC)) {
            return false;
        }
        mBundleHelperProvider.get();
        if (R.id.bA == id) {
            // Holds just this item so that onActionConfirmed refreshes it after the favorite
            // action completes.
            selectedItems.clear();
            selectedItems.add(playNowItem);
            final List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
            descriptionItems.add(songDescriptionItem);
            fileAction = mFavoriteFileActionFactory.create(getActivity(), descriptionItems, true);
            mBundleHelperProvider.get();
            fileAction.execute(BundleHelper.createDismissBundle(true), this);
        } else if (R.id.bG == id) {
            if (musicService != null) {
                musicService.playItemWithContinue(playNowItem, true);
            }
            return true;
        } else if (R.id.bC == id) {
            if (musicService != null) {
                musicService.playItemWithContinue(playNowItem, false);
            }
            return true;
        } else if (R.id.bJ == id) {
            // If the item is the current song, the player first skips ahead and the adapter task
            // runs in the completion callback; with no service bound, nothing happens in that
            // case.
            if (playNowItem.equals(currentItem)) {
                if (musicService != null) {
                    musicService.skipToNext(new PlayNowTask.PlayNowTaskCallback() {
                        @Override
                        public final void onComplete() {
                            adapter.executeTask(position);
                        }
                    }, true);
                }
            } else {
                adapter.executeTask(position);
            }
            return true;
        } else if (R.id.bz == id) {
			//log an event for media download analytics
			ArrayMap<String, String> mediaMap = new ArrayMap<String, String>();
			// Each download is tracked as one song.
			mediaMap.put("Media Type", "Song");
			mediaMap.put("Count", "1");
			mClientAnalytics.trackEventWithParams("Media Download", mediaMap);
			mDownloadHelper.downloadItem(songDescriptionItem, false, false);
            return true;
        } else if (R.id.bM == id || R.id.bw == id) {
            final boolean useFlag = R.id.bw == id;
            shareErrorDialogHelper.showCopyrightWarning(getActivity(), new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    // The final argument is true only when sharing is unrestricted and the share
                    // feature is enabled.
                    if (!mApiConfigManager.isShareRestricted() && mApiConfigManager.isShareFeatureEnabled()) {
                        mShareOptionsHelper.shareItemWithFlags(getActivity(), songDescriptionItem,
                                new ListQueryDto("SONG"), useFlag, true);
                    } else {
                        mShareOptionsHelper.shareItemWithFlags(getActivity(), songDescriptionItem,
                                new ListQueryDto("SONG"), useFlag, false);
                    }
                }
            });
        } else if (R.id.bB == id) {
            final Bundle args = BundleHelper.createPathBundle(songDescriptionItem, false,
                    songDescriptionItem.getFileType());
            fileAction = mRetrieveDetailsActionFactory.create(getActivity());
            fileAction.execute(args, this);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the item cannot be used now. NOT_PERMITTED simply returns true.
     * NOT_TRANSCODED starts an UpdateItemInfoAction carrying menuId and also returns true. Any
     * other type returns false. The controller is created lazily and cleared in onDestroy.
     */
    private boolean handlePermission(final DescriptionItem item, final int menuId) {
        if (permissionController == null) {
            permissionController = new PermissionController(getActivity(), mLog);
        }

        boolean itemNotAccessible = true;

        PermissionController.PermissionType permissionType = permissionController.getItemPermissions(item);
        if (PermissionController.PermissionType.NOT_PERMITTED != permissionType) {
            if (PermissionController.PermissionType.NOT_TRANSCODED == permissionType) {
                UpdateItemInfoAction action =
                        mUpdateItemInfoActionFactory.create(getActivity(), item, menuId);
                mBundleHelperProvider.get();
                action.execute(
                        BundleHelper.createPathBundle(item, item instanceof FolderDescriptionItem, item.getFileType()),
                        this);
            } else {
                itemNotAccessible = false;
            }
        }
        return itemNotAccessible;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Toggles the row's selection and starts the action mode only if none is active, so
        // repeated long clicks reuse one mode.
        if (adapter != null) {
            adapter.toggleSelection(position);
        }
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        if (statusListener != null) {
            statusListener.onActionModeChanged(true);
        }
        return true;

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // While the action mode is active, taps toggle selection instead of playing.
        if (actionMode != null) {
            onItemLongClick(parent, view, position, id);
        } else {
            if (adapter != null) {
                final PlayNowDescriptionItem playNowItem = (PlayNowDescriptionItem) adapter.getItem(position);
                if (playNowItem != null) {
                    final SongDescriptionItem descriptionItem = playNowItem.getSongDescriptionItem();
                    if (descriptionItem != null) {
                        if (handlePermission(descriptionItem, R.id.bC)) {
                            return;
                        }
                        if (musicService != null) {
                            // A paused player resumes only when the tapped item is the very object
                            // the service reports as current; otherwise the tapped item starts
                            // playing.
                            if (MusicPlayerListener.State.Paused == musicService.getPlayState()) {
                                if (playNowItem == musicService.getCurrentItem()) {
                                    musicService.togglePlayback();
                                } else {
                                    musicService.playItem(playNowItem);
                                }
                            } else {
                                musicService.playItem(playNowItem);
                            }
                        }
                    }
                }
            }
        }
    }

    protected final class ModeCallback implements ActionMode.Callback {

        @Override
        public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // Relies on the fragment being attached, since getActivity() is dereferenced.
            return createActionMenu(menu, getActivity().getMenuInflater());
        }

        @Override
        public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            PlayNowDescriptionItem item;
            DescriptionItem descriptionItem;

            boolean isAddFavoritesRequired = false;
            boolean isShareRequired = false;
            // Starts from the helper's visibility for the share item. The loop then hides share
            // when no selected song allows it, and hides favorite when every selected song is
            // already a favorite.
            mFragmentMenuHelper.updateItemVisibility(menu, R.id.bM);

            for (int position : adapter.getSelectedPositions()) {
                item = (PlayNowDescriptionItem) adapter.getItem(position);
                if (item != null) {
                    descriptionItem = item.getSongDescriptionItem();
                    if (FragmentMenuHelper.isShareAllowed(descriptionItem) && !isShareRequired) {
                        isShareRequired = true;
                    }
                    if (!descriptionItem.isFavorite() && !isAddFavoritesRequired) {
                        isAddFavoritesRequired = true;
                    }
                }
            }
            MenuItem shareItem = menu.findItem(R.id.bM);
            if (shareItem != null && !isShareRequired) {
                shareItem.setVisible(false);
            }
            if (!isAddFavoritesRequired) {
                mFragmentMenuHelper.hideMenuItem(menu, R.id.bA);
            }

            if (isPublicShare)
            {
                mFragmentMenuHelper.hideDefaultMenuItems(menu);
            }
            return false;
        }

        @Override
        public final void onDestroyActionMode(final ActionMode mode) {
            // Only the mode this fragment tracks is handled; ending any other mode leaves the
            // selection and the listener untouched.
            if (mode == actionMode) {
                actionMode = null;

                if (adapter != null) {
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                }
                if (statusListener != null) {
                    statusListener.onActionModeChanged(false);
                }
            }
        }

        @Override
        public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            if (adapter != null) {
                // The action runs once per selected position, so with three rows selected the
                // favorite action leaves only the last row in selectedItems.
                for (int position : adapter.getSelectedPositions()) {
                    handleMenuItem(item, position);
                }
            } else {
                mLog.debug("RecentlyPlayedSongsFragment", "onActionItemClicked, mSelectedPosition == -1");
            }
            // Finishing the mode triggers onDestroyActionMode, which clears the selection.
            mode.finish();
            return true;
        }
    }

    public final boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * The selection is cleared and the listener notified before finish, and onDestroyActionMode
     * then reports false to the listener again.
     */
    public final void finishActionMode() {
        if (adapter != null) {
            adapter.clearSelection();
        }
        if (isActionModeActive()) {
            if (statusListener != null) {
                statusListener.onActionModeChanged(false);
            }
            actionMode.finish();
        }
    }

    @Override
    public final boolean onActionConfirmed(final FileAction action) {
        // Dismisses any delayed dialog before the follow-up work.
        dismissDelayedDialog(action);
        // selectedItems is non-empty only after a favorite action. Any unfinished previous
        // play-now task is cancelled, so at most one runs. The result triggers an adapter refresh,
        // and errors are swallowed.
        if (!selectedItems.isEmpty()) {
            final PlayNowDescriptionItem item = selectedItems.get(0);
            final AbstractGuiCallback<Object> callback = new AbstractGuiCallback<Object>() {
                @Override
                public final void onResult(final Object result) {
                    refreshAdapter();
                }

                @Override
                public final boolean onError(final Exception ex) {
                    return true;
                }
            };

            if (playNowTask != null) {
                if (AsyncTask.Status.FINISHED != playNowTask.getStatus()) {
                    playNowTask.cancel(true);
                }
                playNowTask = null;
            }
            playNowTask = mPlayNowTaskFactory.create(callback, 6);
            playNowTask.execute(item, item.getSongDescriptionItem());
        }

        // For action type 14, a data-changed sync is requested, the change time is recorded and
        // the list is reloaded.
        if (14 == action.getType()) {
            mVaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
            mPep.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
            refreshAdapter();
        }
        return false;
    }

    @Override
    public final void onDismissed() {
        // Nothing to do
    }

    @Override
    public final boolean onActionCancelled(final FileAction action) {
        dismissDelayedDialog(action);
        refreshAdapter();
        return false;
    }

    private void dismissDelayedDialog(final FileAction action) {
        // Only actions whose arguments carry delayed_dismiss_dialog=true clear the delayed dialog;
        // a missing key counts as false.
        if (action.getArguments().getBoolean("delayed_dismiss_dialog", false)) {
            mDialogFactory.clearDelayedDialog(true);
        }
    }

    @Override
    public final void onProgressStarted() {
        mDialogFactory.showDialog(getActivity(), progressDialog);
    }

    @Override
    public final void onProgressFinished() {
        mDialogFactory.dismissDialog(getActivity(), progressDialog);
    }

    public final void restoreScrollPosition() {
        // The 250 ms delay gives the list time to lay out the new data. After restoring, the
        // position is reset so later data changes do not jump the list again.
        if (-1 != selectedPosition) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        mLog.debug("RecentlyPlayedSongsFragment", "restoreScrollPosition(), position: %d, top: %d",
                                selectedPosition, topPosition);
                        listView.setSelectionFromTop(selectedPosition, topPosition);
                        selectedPosition = -1;
                        topPosition = 0;
                    }
                }
            }, 250L);
        }
    }

    /**
     * Reacts to adapter changes: an empty adapter shows the empty message, otherwise the message
     * is hidden and the saved scroll position is reapplied.
     */
    class PlayNowAdapterDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            if (getActivity() != null) {
                if (adapter == null || adapter.isEmpty()) {
                    showEmptyView(getString(R.string.rN));
                } else {
                    hideEmptyView();
                    restoreScrollPosition();
                }
            }
        }
    }

    /**
     * Does nothing when emptyMessageView is null, which happens before an activity was attached
     * during onCreateView or after onDestroyView.
     */
    public final void showEmptyView(final String text) {
        mLog.debug("RecentlyPlayedSongsFragment", "showEmptyView()");
        if (emptyMessageView == null) {
            mLog.debug("RecentlyPlayedSongsFragment", "showEmptyView, mEmptyMessageView is null");
            return;
        }

        // The message is added to the listView ancestor with id R.id.eP, centred and filling that
        // ancestor; if no such ancestor exists, nothing is shown.
        ViewParent container = BaseActivityUtils.findParent(listView, R.id.eP);
        if (container != null) {
            @SuppressWarnings("ConstantConditions")
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams layoutParams = BaseActivityUtils.createLayoutParams(
                    ((ViewGroup) container).getLayoutParams(), Gravity.CENTER, params);

            // A view with id R.id.cU is removed from the container before the message is added.
            View view = ((ViewGroup) container).findViewById(R.id.cU);
            if (view != null) {
                ((ViewGroup) container).removeView(view);
            }

            emptyMessageView.setText(text);
            ((ViewGroup) container).addView(emptyMessageView, layoutParams);
            listView.setEmptyView(emptyMessageView);
        }
    }

    public final void hideEmptyView() {
        mLog.debug("RecentlyPlayedSongsFragment", "hideEmptyView()");

        if (emptyMessageView == null) {
            mLog.debug("RecentlyPlayedSongsFragment", "hideEmptyView, mEmptyMessageView is null");
            return;
        }

        // Mirrors showEmptyView by removing the R.id.cU view from the same ancestor.
        ViewParent container = BaseActivityUtils.findParent(listView, R.id.eP);
        if (container != null) {
            View view = ((ViewGroup) container).findViewById(R.id.cU);
            if (view != null) {
                ((ViewGroup) container).removeView(view);
            }
        }
    }

    /**
     * The listener is told whenever the action mode starts or ends, and onDestroy clears it.
     */
    public final void setStatusListener(final FragmentStatusListener statusListener) {
        this.statusListener = statusListener;
    }
}
