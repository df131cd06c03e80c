/*
 * Shows the playing song from MusicService and lets the user act on it. onAttach starts and binds
 * the service; the ServiceConnection then stores it, registers this fragment for player and
 * cast-status callbacks, and fills the views from the service's current item. Title, artist,
 * album, position and duration texts are kept in fields, written to PreferencesEndPoint in
 * onDestroyView and read back in onCreate, so a new view shows the last values before the service
 * reports. Progress callbacks feed one reusable PlayerProgressRunnable run on the UI thread. Album
 * art goes through a LocalCacheValidator that either decodes a cached file or queues a download.
 * Menu actions are checked by PermissionController, and the file actions they start report back
 * through onActionConfirmed.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastConnectionStatusListener;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.cast.CastControllerListener;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.OnSwitchViewListener;
import com.bridato.syncdrive.android.ui.gui.widget.MusicControlsView;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Full screen music player fragment. It binds to the MusicService and shows the current song,
 * its album art and the playback progress reported by the service.
 */
public class MusicPlayerFragment extends AbstractBaseFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, Constants, FileActionListener, MusicPlayerListener,
        LocalCacheValidator.LocalCacheValidatorListener, CastConnectionStatusListener {

    /**
     * Key under which updateMiniPlayerPreference stores 0 or 2 in preferences. It reuses the mini
     * player fragment's tag text.
     */
    private static final String MINI_MUSIC_PLAYER_FRAGMENT_TAG = "MiniMusicPlayerFragment";
    private static final String TAG = "MusicPlayerFragment";
    protected ProgressBar castProgressBar;
    /**
     * Last shown texts. onCreate loads them from preferences, and onDestroyView writes them back.
     * They start empty, so a fresh install shows blank fields until a song has played.
     */
    protected String savedDuration = "";
    protected String savedPosition = "";
    protected String savedSongTitle = "";
    protected String savedArtistTitle = "";
    protected String savedAlbumTitle = "";
    protected SeekBar seekBar;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While true,
     * PlayerProgressRunnable leaves the seek bar's progress alone so service updates do not move
     * the thumb under the user's finger.
     */
    protected boolean isTrackingTouch;
    /**
     * Null until onServiceConnected stores the bound service, and set back to null in
     * onServiceDisconnected. The lifecycle methods check it before use.
     */
    protected MusicService musicService;
    protected TextView currentPositionView;
    protected TextView durationView;
    protected TextView titleView;
    protected TextView artistView;
    protected TextView albumView;
    /**
     * Bound to the looper of the thread that constructs the fragment. onPlayerStateChanged and
     * setProgressVisibility post their view work through it.
     */
    protected Handler handler = new Handler();
    @Inject
    CastController castController;
    @Inject
    DeleteFileActionFactory mDeleteFileActionFactory;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    BundleHelper mBundleHelper;
    @Inject
    MessageLooperThread mMessageLooperThread;
    @Inject
    Converter mConverter;
    @Inject
    FontUtil mFontUtil;
    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    AdHocDownloader mAdHocDownloader;
    @Inject
    PlayNowTaskFactory mPlayNowTaskFactory;
    @Inject
    NewAlbumHelperFactory mNewAlbumHelperFactory;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;
    @Inject
    PictureHelper mPictureHelper;
    @Inject
    Provider<BundleHelper> mBundleHelperProvider;
    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;
    @Inject
    ThumbnailRetryHash mThumbnailRetryHash;
    @Inject
    VaultSyncManager mVaultSyncManager;
    @Inject
    Analytics mClientAnalytics;
    /**
     * Item last seen in onProgressUpdate. It is compared by reference there to detect a track
     * change and refresh the options menu.
     */
    protected PlayNowDescriptionItem currentPlayNowItem;
    /**
     * Item whose details the views currently show. updateSongInfo reloads only when the service
     * returns a different object, and onCreateView clears it so a new view always reloads.
     */
    protected PlayNowDescriptionItem playNowItem;
    protected ImageView albumArtView;
    protected Bitmap albumArtBitmap;
    /**
     * True when the arguments carry a non-empty share_uid. It disables the first four control
     * buttons and leaves the fifth enabled.
     */
    protected boolean isShared;
    @Inject
    DialogFactory mDialogFactory;
    protected LocalCacheValidator localCacheValidator;
    protected MusicControlsView controlsView;
    /**
     * Created in onServiceConnected. Until then onProgressUpdate ignores every callback.
     */
    protected PlayerProgressRunnable progressRunnable;
    protected PermissionController permissionController;
    @Inject
    ShareErrorDialogHelper shareErrorDialogHelper;
    /**
     * Last file action started from the menu. It reports its outcome to this fragment through
     * onActionConfirmed or onActionCancelled.
     */
    protected FileAction pendingAction;
    /**
     * Survives recreation through onSaveInstanceState and onActivityCreated. When it is non-empty,
     * onStart reopens the playlist picker with it as the title.
     */
    private String dialogTitle;
    private SongDescriptionItem currentSong;
    /**
     * Copied from the confirmed action's delayed_dismiss_dialog argument. When true, the favorite
     * and delete branches clear the delayed dialog.
     */
    private boolean delayedDismissDialog;
    /**
     * Callback handed to the downloader for album art, both in onInvalid and in loadAlbumArt.
     */
    private AdHocDownloader.AdHocDownloaderCallback<Path> adHocCallback = new AdHocDownloader.AdHocDownloaderCallback<Path>() {
        @Override
        public void onDownloaded(Path downloadItem, Bundle params) {
            // The params bundle carries the downloaded file under localPath. setImageToIcon
            // decodes that file into the album art view.
            setImageToIcon(albumArtView, params.getString("localPath"));
        }

        @Override
        public boolean onFailed(Bundle params) {
            // A failed download drops the cached bitmap, and the callback returns false to the
            // downloader.
            albumArtBitmap = null;
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host would not route menu clicks to onOptionsItemSelected.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // A missing share_uid, or an empty one, leaves isShared false.
            isShared = !TextUtils.isEmpty(getArguments().getString("share_uid"));
        }

        // Loaded here, before onCreateView runs, so the texts can be shown as soon as the views
        // exist.
        savedPosition = mPreferencesEndPoint.getString("music_player_saved_current_position");
        savedDuration = mPreferencesEndPoint.getString("music_player_saved_duration");
        savedSongTitle = mPreferencesEndPoint.getString("music_player_song_title");
        savedArtistTitle = mPreferencesEndPoint.getString("music_player_artist_title");
        savedAlbumTitle = mPreferencesEndPoint.getString("music_player_album_title");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binds only while no service is held. startService comes first so the service keeps
        // running after this fragment unbinds; bindService with BIND_AUTO_CREATE then delivers the
        // binder to serviceConnection. The application context is used so the binding is not tied
        // to the activity's own context.
        if (musicService == null) {
            // Intent service to start the music service
            Context appContext = activity.getApplicationContext();
            appContext.startService(new Intent(appContext, MusicService.class));
            appContext.bindService(new Intent(appContext, MusicService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // With no container, nothing is inflated and null is returned, so every view field stays
        // null. Views that are null-checked below may be absent from the layout returned by
        // getLayoutId; titleView, artistView and controlsView are used without a check.
        if (container != null) {
            //reset this when UI is loaded to make sure show a fresh playnow item
            playNowItem = null;

            // Inflated without a parent, so the XML root's layout params are not applied here.
            rootView = inflater.inflate(getLayoutId(), null);
            albumArtView = (ImageView)rootView.findViewById(R.id.n);
            // The placeholder stays until the decoded art replaces it.
            updateAlbumArtPlaceholder();

            // The loaded typeface goes to the position, duration, title and album views. The
            // artist view keeps its default font.
            Typeface typeface = mFontUtil.loadTypeface("NHaasGroteskTXStd-65Md.otf");
            currentPositionView = (TextView)rootView.findViewById(R.id.bX);
            durationView = (TextView)rootView.findViewById(R.id.cO);
            titleView = (TextView)rootView.findViewById(R.id.iL);
            artistView = (TextView)rootView.findViewById(R.id.B);
            albumView = (TextView)rootView.findViewById(R.id.o);
            castProgressBar = (ProgressBar)rootView.findViewById(R.id.gC);
            if (currentPositionView != null) {
                currentPositionView.setTypeface(typeface);
            }
            if (durationView != null) {
                durationView.setTypeface(typeface);
            }
            titleView.setTypeface(typeface);
            titleView.setText(savedSongTitle);
            artistView.setText(savedArtistTitle);
            if (albumView != null) {
                albumView.setTypeface(typeface);
                albumView.setText(savedAlbumTitle);
            }
            seekBar = (SeekBar)rootView.findViewById(R.id.hA);
            if (seekBar != null) {
                // setSplitTrack exists only from API 21, hence the version check. Passing false
                // draws the track as one piece under the thumb.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    seekBar.setSplitTrack(false);
                }
                seekBar.setOnSeekBarChangeListener(this);
            }

            controlsView = (MusicControlsView)rootView.findViewById(R.id.fh);
            // showControls lets a subclass hide the controls. The first four buttons are disabled
            // for shared content, and the fifth is always enabled.
            controlsView.setShowControls(showControls());
            controlsView.setButtonsEnabled(!isShared, !isShared, !isShared, !isShared,
                    true);
            // Runs before the first service update, so the seek bar starts disabled if a cast
            // session is already connected.
            updateSeekBarEnabled();

            controlsView.updateButtons();

            View artistAlbumLayout = rootView.findViewById(R.id.kz);
            if (artistAlbumLayout != null) {
                artistAlbumLayout.setOnClickListener(this);
            }
            View textViewSongTitle = rootView.findViewById(R.id.iK);
            if (textViewSongTitle != null) {
                textViewSongTitle.setOnClickListener(this);
            }
        }

        return rootView;
    }

    /**
     * Seeking is blocked while the cast controller reports a connection. onCreateView calls this,
     * and so does every cast status change.
     */
    private void updateSeekBarEnabled() {
        if (null != seekBar) {
            if (castController.isConnected()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
            }
        }
    }

    /**
     * Hook for subclasses. This class always returns true, and the value is also passed to each
     * skipToNext call.
     */
    protected boolean showControls() {
        return true;
    }

    protected int getLayoutId() {
        return R.layout.aL;
    }

    /**
     * Twice the dimension in pixels, since the shift left by one doubles it: a 150 px dimension
     * gives 300. The result is used as both width and height when decoding art.
     */
    protected int getAlbumArtSize() {
        return getResources().getDimensionPixelSize(R.dimen.b) << 1;
    }

    /**
     * Called as soon as the service connects. It passes false to scheduleForegroundUpdate.
     */
    protected void stopServiceUpdates() {
        if (musicService != null) {
            musicService.scheduleForegroundUpdate(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Reads what the views show now, since progress and song updates may have changed them
        // after load. The values are persisted before super tears the view down, so a later
        // onCreate can restore them.
        if (currentPositionView != null) {
            savedPosition = currentPositionView.getText().toString();
        }
        if (durationView != null) {
            savedDuration = durationView.getText().toString();
        }
        if (titleView != null) {
            savedSongTitle = titleView.getText().toString();
        }
        if (artistView != null) {
            savedArtistTitle = artistView.getText().toString();
        }
        if (albumView != null) {
            savedAlbumTitle = albumView.getText().toString();
        }
        mPreferencesEndPoint.setString("music_player_saved_current_position", savedPosition);
        mPreferencesEndPoint.setString("music_player_saved_duration", savedDuration);
        mPreferencesEndPoint.setString("music_player_song_title", savedSongTitle);
        mPreferencesEndPoint.setString("music_player_artist_title", savedArtistTitle);
        mPreferencesEndPoint.setString("music_player_album_title", savedAlbumTitle);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when a service is bound, mirroring onResume, so no player or cast
        // callbacks reach the fragment while it is paused.
        if (null != musicService) {
            musicService.removeListener(this);
            castController.removeConnectionStatusListener(this);
            if (null != controlsView) {
                controlsView.setMusicService(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the service state on every resume, even when listener registration is skipped
        // because no service is bound.
        resetServiceState();
        if (null != musicService) {
            musicService.addListener(this);
            castController.addConnectionStatusListener(this);
            if (null != controlsView) {
                controlsView.setMusicService(musicService);
            }
            // Re-syncs the cast spinner with the service's current state, since any state change
            // during the pause went unseen.
            updateCastProgress(musicService.getPlayState());
        }
    }

    /**
     * Public twin of stopServiceUpdates. It passes false to scheduleForegroundUpdate when a
     * service is bound.
     */
    public void resetServiceState() {
        if (musicService != null) {
            musicService.scheduleForegroundUpdate(false);
        }
    }

    /**
     * Returns false without acting when no item is shown, or when this instance is a
     * MiniMusicPlayerFragment. Otherwise it checks the permission for the action mapped from the
     * menu id, then dispatches on the id; ids it does not handle go to the superclass. It still
     * returns true when permission blocks the action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int item_id = item.getItemId();
        if (null != playNowItem) {
            if (!(this instanceof MiniMusicPlayerFragment)) {
                currentSong = playNowItem.getSongDescriptionItem();
                if (currentSong != null) {
                    DescriptionItem descriptionItem = currentSong;
                    boolean isAllowed = true;

                    // Created lazily and reused. onDestroy clears its context and drops it.
                    if (permissionController == null) {
                        permissionController = new PermissionController(getActivity(), mLog);
                    }
                    PermissionController.PermissionType permissionType = permissionController.getItemPermissions(PermissionHelper
                            .actionForId(item_id), descriptionItem);
                    // NOT_PERMITTED simply stops. NOT_TRANSCODED starts an UpdateItemInfoAction
                    // for the same id instead, and also stops the normal dispatch.
                    if (PermissionController.PermissionType.NOT_PERMITTED == permissionType) {
                        isAllowed = false;
                    } else if (PermissionController.PermissionType.NOT_TRANSCODED == permissionType) {
                        // Not permitted, need to ask anyway for this Action due to a not possible transcoding
                        UpdateItemInfoAction updateItemInfoAction =
                                mUpdateItemInfoActionFactory.create(getActivity(), descriptionItem, item_id);
                        // The folder flag comes from the instanceof test, so it is false for the
                        // song chosen above.
                        Bundle arguments = BundleHelper.createPathBundle(descriptionItem,
                                descriptionItem instanceof FolderDescriptionItem, descriptionItem.getFileType());
                        updateItemInfoAction.execute(arguments, this);
                        isAllowed = false;
                    }
                    // If allowed -> move ahead
                    if (isAllowed) {
                        // Fetched once per dispatch. Only the last branch uses this instance; the
                        // favorite branch asks the provider again.
                        BundleHelper bundleHelper = mBundleHelperProvider.get();
                        if (item_id == R.id.bM
                                || item_id == R.id.bw) {
                            final boolean share = item_id == R.id.bw;

                            shareErrorDialogHelper.showCopyrightWarning(getActivity(), new WarningDialogCallback() {
                                @Override
                                public void onConfirmed() {
                                List<DescriptionItem> items = new ArrayList<>();
                                items.add(currentSong);
                                mShareOptionsHelper
                                        .shareItems(getActivity(), items, new ListQueryDto("PLAYLISTS"), share,
                                                true);
                                }
                            });
                        } else if (item_id == R.id.bJ) {
                            // Skips the track first, then runs the play-now task created with 5 on
                            // playNowItem. When the task completes, the host switches view if it
                            // implements OnSwitchViewListener; onError returns true for any
                            // exception.
                            musicService.skipToNext(null, showControls());
                            AbstractGuiCallback<Object> callback = new AbstractGuiCallback<Object>() {
                                @Override
                                public void onResult(Object result) {
                                    FragmentActivity hostingActivity = MusicPlayerFragment.this.getActivity();
                                    if (hostingActivity instanceof OnSwitchViewListener) {
                                        OnSwitchViewListener onSwitchViewListener = (OnSwitchViewListener)hostingActivity;
                                        onSwitchViewListener.onSwitchView();
                                    }
                                }

                                @Override
                                public boolean onError(Exception e) {
                                    return true;
                                }
                            };
                            if (getActivity() != null) {
                                mPlayNowTaskFactory
                                        .create(callback, 5)
                                        .execute(playNowItem);
                            }
                        } else if (item_id == R.id.bz) {
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("Media Type", "Song");
                            params.put("Count", "1");
                            // Records one song in the analytics event before the download starts.
                            mClientAnalytics.trackEventWithParams("Media Download", params);

                            mDownloadHelper.downloadItem(currentSong, false, false);
                        } else if (item_id == R.id.bB) {
                            Bundle retrieveBundle = BundleHelper.createPathBundle(currentSong, false,
                                    currentSong.getFileType());
                            // Kept in pendingAction. Its result comes back through the
                            // FileActionListener methods of this fragment.
                            pendingAction = mRetrieveDetailsActionFactory.create(getActivity());
                            pendingAction.execute(retrieveBundle, this);
                        } else if (item_id == R.id.bu) {
                            // The menu item's title becomes the picker's title. The picked
                            // playlist comes back in onActivityResult.
                            PickerSongsActivity.startPlaylistPicker(getActivity(), item.getTitle().toString());
                        } else if (item_id == R.id.bA || item_id == R.id.bP) {
                            List<DescriptionItem> descriptionItems = new ArrayList<>();
                            descriptionItems.add(currentSong);
                            // favorite is true only for the first of the two ids. The same factory
                            // handles both cases.
                            boolean favorite = item_id == R.id.bA;
                            pendingAction = mFavoriteFileActionFactory.create(getActivity(), descriptionItems, favorite);
                            // The arguments come from createDismissBundle(false).
                            // onActionConfirmed reads delayed_dismiss_dialog from them.
                            pendingAction.execute(mBundleHelperProvider.get().createDismissBundle(false), this);
                        } else if (item_id == R.id.by) {
                            // The bundle describes one item of type SONG.
                            Bundle bundle = bundleHelper.createItemBundle(currentSong, "SONG", 1, true);
                            pendingAction = mDeleteFileActionFactory.create(getActivity());
                            pendingAction.execute(bundle, this);
                        } else {
                            result = super.onOptionsItemSelected(item);
                        }
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a non-empty title is saved, so a recreated fragment reopens the picker only when a
        // title existed.
        if (!TextUtils.isEmpty(dialogTitle)) {
            bundle.putString("dialog_title", dialogTitle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("dialog_title")) {
                // Restored here, before onStart runs, so onStart can reopen the picker. The key is
                // then removed from the bundle.
                dialogTitle = (String)savedInstanceState.get("dialog_title");
                savedInstanceState.remove("dialog_title");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is accepted with any result code, and 5 only with RESULT_OK. Both also
        // need a data intent.
        if (4 == requestCode
                || (5 == requestCode && Activity.RESULT_OK == resultCode)) {
            if (data != null) {
                GroupDescriptionItem mAlbum = new SongGroupsDescriptionItem("PLAYLISTS");
                mAlbum.setCollectionName(data.getStringExtra("playlist_name"));
                if (data.hasExtra("repos_path")) {
                    mAlbum.setReposPath(data.getStringArrayListExtra("repos_path"));
                }
                if (data.hasExtra("collection_name")) {
                    // Set after playlist_name, so collection_name wins when both extras are
                    // present.
                    mAlbum.setCollectionName(data.getStringExtra("collection_name"));
                }
                if (data.hasExtra("group_number")) {
                    mAlbum.setGroupUID(data.getStringExtra("group_number"));
                }
                // Acts only when a song was chosen earlier, since currentSong is set only in
                // onOptionsItemSelected.
                if (currentSong != null && mAlbum != null && currentSong != null) {
                    // one song goes into the picked playlist
                    mNewAlbumHelperFactory.create(getActivity()).showAlbumActionForItem(null, currentSong, mAlbum,
                            1, this);
                }
            }
        }
    }

    private void updateAlbumArtPlaceholder() {
        if (null != albumArtView){
            albumArtView.setImageResource(R.drawable.cb);
        }
    }

    @Override
    public void onDestroy() {
        if (playNowItem != null) {
            SongDescriptionItem songDescriptionItem = playNowItem.getSongDescriptionItem();
            if (songDescriptionItem != null) {
                Bundle bundle = BundleHelper.createAlbumArtBundle(songDescriptionItem, songDescriptionItem
                        .getAlbumArtPath(mApiConfigManager));
                // Hands the shown song's art bundle to loadAlbumArt, which cancels the downloader
                // request for that bundle.
                loadAlbumArt(bundle);
            }
        }
        if (permissionController != null) {
            permissionController.clearContext();
            permissionController = null;
        }
        // Clears any delayed dialog, passing false, before the service listener is removed.
        mDialogFactory.clearDelayedDialog(false);
        if (musicService != null) {
            musicService.removeListener(this);
        }
        if (null != albumArtView) {
            // Releases the bitmap from the view and from the field so it can be collected with the
            // fragment.
            albumArtView.setImageBitmap(null);
        }
        albumArtBitmap = null;
        // Runs before unbinding, while the service can still report its play state.
        updateMiniPlayerPreference();
        Activity activity = getActivity();
        if (activity != null && musicService != null) {
            try {
                // An exception from unbindService, such as IllegalArgumentException when the
                // connection is no longer registered, is swallowed so super.onDestroy still runs.
                activity.getApplicationContext().unbindService(serviceConnection);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Stores whether the mini player stays visible; closes the service state when nothing is playing.
     */
    protected void updateMiniPlayerPreference() {
        if (musicService != null) {
            State playerState = musicService.getPlayState();
            // Any state other than Playing, Preparing or Paused counts as idle. Nothing is written
            // when no service is bound.
            if (State.Playing != playerState
                    && State.Preparing != playerState
                    && State.Paused != playerState) {
                //closes playing service and the mini player
                mPreferencesEndPoint.setInt(MINI_MUSIC_PLAYER_FRAGMENT_TAG, 0);
                musicService.scheduleForegroundUpdate(false);
            } else {
                //shows mini player
                mPreferencesEndPoint.setInt(MINI_MUSIC_PLAYER_FRAGMENT_TAG, 2);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes from the service when it is already bound. On first start the refresh instead
        // happens in onServiceConnected.
        updateSongInfo();

        if (!TextUtils.isEmpty(dialogTitle)) {
            String title = dialogTitle;
            PickerSongsActivity.startPlaylistPicker(getActivity(), title);
        }
    }


    /**
     * Does nothing until a service is bound. With no current item it clears every view, and if
     * PlayNowHandler still has items it refills them from the cached texts. With a new item (a
     * different reference from playNowItem) it refreshes the texts and starts album art
     * validation. The same item changes nothing.
     */
    protected final void updateSongInfo() {
        if (null != musicService && null != mPlayNowHandlerProvider) {
            PlayNowDescriptionItem item = musicService.getCurrentItem();
            if (item == null) {
                if (titleView != null) {
                    titleView.setText(null);
                }
                if (artistView != null) {
                    artistView.setText(null);
                }
                if (albumView != null) {
                    albumView.setText(null);
                }
                if (currentPositionView != null) {
                    currentPositionView.setText(null);
                }
                if (durationView != null) {
                    durationView.setText(null);
                }
                if (seekBar != null) {
                    seekBar.setProgress(0);
                    seekBar.setMax(0);
                }

                // Checked through PlayNowHandler's static state, not through the injected
                // provider.
                boolean playListIsCleared = PlayNowHandler.isEmpty();
                if (!playListIsCleared) {
                    // From mini music player navigation back
                    if (titleView != null) {
                        titleView.setText(savedSongTitle);
                    }
                    if (artistView != null) {
                        artistView.setText(savedArtistTitle);
                    }
                    if (albumView != null) {
                        albumView.setText(savedAlbumTitle);
                    }
                    if (currentPositionView != null) {
                        currentPositionView.setText(savedPosition);
                    }
                    if (durationView != null) {
                        durationView.setText(savedDuration);
                    }
                    updateAlbumArtPlaceholder();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                        seekBar.setMax(0);
                    }
                } else {
                    // After a new play now
                    updateAlbumArtPlaceholder();
                }
            } else if (item != playNowItem) {
                updateAlbumArtPlaceholder();

                playNowItem = item;
                SongDescriptionItem songDi = item.getSongDescriptionItem();
                if (songDi != null) {

                    // Without an author only the title changes, so the artist view keeps the
                    // previous song's text.
                    if (songDi.getAuthor() != null) {
                        if (titleView != null) {
                            savedSongTitle = songDi.getDisplayedTitle();
                            titleView.setText(savedSongTitle);
                        }
                        if (artistView != null) {
                            savedArtistTitle = songDi.getAuthor();
                            artistView.setText(savedArtistTitle);
                        }
                    } else {
                        if (titleView != null) {
                            savedSongTitle = songDi.getDisplayedTitle();
                            titleView.setText(savedSongTitle);
                        }
                    }

                    if (albumView != null) {
                        // Cached as it is shown, so onDestroyView persists the current album name.
                        savedAlbumTitle = songDi.getCollectionName();
                        albumView.setText(savedAlbumTitle);
                    }

                    // A stand-alone item keyed by the art path's hashCode, used as both file name
                    // and content token, so songs sharing an art path resolve to the same name.
                    // getAlbumArtPath must not return null here, because hashCode is called on it.
                    SongDescriptionItem albumArtItem = new SongDescriptionItem();
                    String albumArtPath = songDi.getAlbumArtPath(mApiConfigManager);
                    albumArtItem.setFileName(String.valueOf(albumArtPath.hashCode()));
                    albumArtItem.setContentToken(albumArtItem.getFileName());
                    albumArtItem.setAlbumArtPath(albumArtPath);
                    Bundle bundle = BundleHelper.createAlbumArtBundle(songDi, albumArtPath);
                    // Passes the art bundle to loadAlbumArt, which cancels the downloader request
                    // for it with adHocCallback.
                    loadAlbumArt(bundle);
                    // The validator answers through onValidated or onInvalid. The art path set as
                    // extra comes back there as the extra argument, and onInvalid uses it as the
                    // download URL.
                    localCacheValidator = mLocalCacheValidatorFactory.create(this, -1);
                    localCacheValidator.setExtra(albumArtPath);
                    localCacheValidator.validateType(albumArtItem,
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);
                }
            }
        }

    }

    /**
     * Cancels the downloader request for the bundle and callback, and does nothing when no
     * downloader is injected.
     */
    private void loadAlbumArt(Bundle bundle) {
        if (null != mAdHocDownloader) {
            mAdHocDownloader.cancelDownload(bundle, adHocCallback);
        }
    }

    /**
     * Skips a null view or an empty path. Decoding to a square of getAlbumArtSize happens on the
     * calling thread, and only setImageBitmap is posted to the UI thread. The posted runnable
     * reads the albumArtBitmap field when it runs, so a later decode can replace the bitmap first.
     * Any exception is logged at debug level and the previous image stays.
     */
    protected final void setImageToIcon(final ImageView targetImageView, final String albumArtPath) {
        try {
            if (null != targetImageView && !TextUtils.isEmpty(albumArtPath)) {
                int targetImageSize = getAlbumArtSize();
                albumArtBitmap = mPictureHelper.createPicture(albumArtPath, targetImageSize, targetImageSize, true);
                if (null != albumArtBitmap) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                targetImageView.setImageBitmap(albumArtBitmap);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            mLog.debug(TAG, "Error setImageToIcon: %s, e: %s", albumArtPath, e);
        }
    }

    @Override
    public void onAppConnectionStatusChanged(CastControllerListener.AppStatus appStatus) {
        // A disconnect also hides the cast spinner. Both outcomes re-evaluate whether seeking is
        // allowed.
        if (CastControllerListener.AppStatus.APP_DISCONNECTED == appStatus) {
            setProgressVisibility(View.GONE);
            updateSeekBarEnabled();
        } else if (CastControllerListener.AppStatus.APP_CONNECTED == appStatus) {
            updateSeekBarEnabled();
        }
    }

    @Override
    public void onError(com.pelvatix.smartview.event.Error error) {
    }

    @Override
    public void onPlayerStateChanged(final State playerState) {
        // The spinner is updated for every state. Only Playing and Stopped also refresh the menu
        // and song info, posted through handler.
        updateCastProgress(playerState);
        if (State.Playing == playerState || State.Stopped == playerState) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    updateSongInfo();
                }
            });
        }
    }

    private void updateCastProgress(final State playerState) {
        // Only these two states change the spinner; every other state leaves it as it is.
        if (State.CastLoadStart == playerState) {
            setProgressVisibility(View.VISIBLE);
        } else if (State.CastLoadComplete == playerState) {
            setProgressVisibility(View.GONE);
        }
    }

    private void setProgressVisibility(final int visibility) {
        // Posted through handler so callers on any thread can use it. The view is null-checked
        // when the runnable runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (castProgressBar != null) {
                    castProgressBar.setVisibility(visibility);
                }
            }
        });
    }

    @Override
    public final void onProgressUpdate(PlayNowDescriptionItem descriptionItem, int totalDurationMSec, int currentPositionMSec) {
        // Ignored until the service has connected and created progressRunnable.
        if (progressRunnable != null) {
            // A different item reference means the track changed, so the menu is rebuilt for the
            // new song.
            if (currentPlayNowItem != descriptionItem) {
                currentPlayNowItem = descriptionItem;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
            }
            // One shared runnable holds only the latest numbers. If several updates arrive before
            // it runs, the UI shows only the last one.
            progressRunnable.updateProgress(totalDurationMSec, currentPositionMSec);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(progressRunnable);
            }
        }
    }

    @Override
    public final void onSongChanged(PlayNowDescriptionItem descriptionItem) {
    }

	@Override
	public final boolean onActionConfirmed(FileAction action) {
		mLog.debug(TAG, "actionPerformed(%s)", action);
		boolean localResult = true;
		// The flag is read only when the action has arguments; otherwise it keeps its previous
		// value.
		if (action.getArguments() != null) {
			delayedDismissDialog = action.getArguments().getBoolean("delayed_dismiss_dialog");
		}
		// Playlist and album updates only stamp the album change time. Any action type not handled
		// here makes the method return false.
		if (action instanceof UpdatePlaylistsAlbumsAction) {
			mPreferencesEndPoint.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
		} else if (action instanceof FavoriteFileAction) {
			FavoriteFileAction ffAction = (FavoriteFileAction) action;
			// Assumes playNowItem and its song are non-null. onOptionsItemSelected starts the
			// favorite action only after checking both.
			playNowItem.getSongDescriptionItem().setFavorite(ffAction.isAdding());
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			if (delayedDismissDialog) {
				mDialogFactory.clearDelayedDialog(true);
			}
			// Resets the sync state and stamps the favorite change time before scheduling a sync
			// with a null query.
			mVaultSyncManager.resetSyncState();
			mPreferencesEndPoint.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
			mVaultSyncManager.scheduleSync((ListQueryDto)null);
			AbstractGuiCallback<Object> callback = new AbstractGuiCallback<Object>() {
				@Override
				public void onResult(Object result) {
					FragmentActivity hostingActivity = MusicPlayerFragment.this.getActivity();
					if (hostingActivity instanceof OnSwitchViewListener) {
						OnSwitchViewListener onSwitchViewListener = (OnSwitchViewListener) hostingActivity;
						onSwitchViewListener.onSwitchView();
					}
				}

				@Override
				public boolean onError(Exception e) {
					return true;
				}
			};
			if (getActivity() != null) {
				// Runs the play-now task created with 6, passing the item and its song. Completion
				// switches the host view just as the skip branch does.
				mPlayNowTaskFactory
				.create(callback, 6)
				.execute(playNowItem, playNowItem.getSongDescriptionItem());
			}
		} else if (action instanceof DeleteFileAction) {
			if (delayedDismissDialog) {
				mDialogFactory.clearDelayedDialog(true);
			}
			mVaultSyncManager.resetSyncState();
			mPreferencesEndPoint.setLong("data_change_type_delete_timestamp", System.currentTimeMillis());
			// dispatchMessage runs the looper thread handler's handleMessage on the calling thread
			// at once, instead of queueing the message with sendMessage.
			final Message actionMessage = Message.obtain();
			actionMessage.what = 240;
			actionMessage.obj = "music";
			mMessageLooperThread.getHandler().dispatchMessage(actionMessage);
			// Skips past the deleted song before the play-now list is refreshed.
			musicService.skipToNext(null, showControls());
			if (getActivity() != null) {
				ArrayList<Integer> hashCodes = ((DeleteFileAction) action).getSongItemsHashCodes();
				// The removal task runs only when the delete action reports song hash codes.
				// fetchPlayNowItem also refreshes playNowItem as a side effect.
				if (hashCodes != null && !hashCodes.isEmpty()) {
					mPlayNowTaskFactory
					.create(new DeleteGui(getActivity(), ((DeleteFileAction) action), this), 5)
					.execute(fetchPlayNowItem());
				}
			}
        } else {
            localResult = false;
        }
        return localResult;
    }

    /**
     * Completion callback for the removal task. On result it sends the deleted songs' hash codes
     * to MusicService as a start command.
     */
    static class DeleteGui extends AbstractGuiCallback {
        Context context4;
        DeleteFileAction deleteAction;
        MusicPlayerFragment fragment;

        DeleteGui(Context context, DeleteFileAction action, MusicPlayerFragment frag) {
            context4 = context;
            deleteAction = action;
            fragment = frag;
        }

        @Override
        public void onResult(Object result) {
            final ArrayList<Integer> hashCodes = deleteAction.getSongItemsHashCodes();
            // The intent carries the REMOVE_SONG_ITEMS action and is also pointed explicitly at
            // MusicService.
            final Intent intent = createRemoveSongItemsIntent();
            intent.setClass(context4, MusicService.class);
            intent.putIntegerArrayListExtra("song_items_hashcodes", hashCodes);
            context4.startService(intent);
        }
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onActionCancelled(FileAction action) {
        // A cancelled action is reported as not handled.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (null != currentPositionView) {
            // Fires both on drag and on programmatic setProgress, so the position text follows the
            // thumb. Progress uses the same units as the max that PlayerProgressRunnable sets from
            // the duration.
            currentPositionView.setText(String.format("%s",
                    Converter.formatDuration(progress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once, on release, using the final thumb position. Dragging alone never moves
        // playback.
        isTrackingTouch = false;
        if (null != musicService) {
            musicService.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public final void onValidated(int position, DescriptionItem descriptionItem, Object extra) {
        // Decodes the file already in the local cache into the art view. The validator reference
        // is then dropped.
        setImageToIcon(albumArtView, descriptionItem.getLocalFilePath());
        localCacheValidator = null;
    }

    @Override
    public final void onInvalid(int position, DescriptionItem descriptionItem, Object extra) {
        String url = (String)extra;
        // When the retry hash already holds this URL for 400, the download is skipped and only
        // logged. Otherwise it is queued with adHocCallback.
        if (!mThumbnailRetryHash.containsUrl(url, 400)) {
            Bundle bundle = BundleHelper.createAlbumArtBundle(descriptionItem, (String)extra);
            mAdHocDownloader.enqueueDownload(bundle, adHocCallback);
        } else {
            mLog.debug(TAG, "bad url already, %s", url);
        }
        localCacheValidator = null;
    }

    public final PlayNowDescriptionItem fetchPlayNowItem() {
        // Returns null when no service is bound. It also overwrites playNowItem, so updateSongInfo
        // treats the next matching item as already shown.
        playNowItem = (musicService != null) ? musicService.getCurrentItem() : null;
        return playNowItem;
    }

    /**
     * Action string for the intent DeleteGui uses to start MusicService.
     */
    public static Intent createRemoveSongItemsIntent() {
        return new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.REMOVE_SONG_ITEMS");
    }

    /**
     * Carries one progress snapshot. updateProgress formats the duration when numbers arrive, so
     * run only assigns them; run touches views, so it must execute on the UI thread.
     */
    private class PlayerProgressRunnable implements Runnable {
        private int progressDuration;

        private String progressText;

        private int progressPosition;

        PlayerProgressRunnable() { }

        public void updateProgress(int duration, int position) {
            progressDuration = duration;
            progressText = String.format("%s", mConverter.formatDuration(progressDuration));
            progressPosition = position;
        }

        @Override
        public void run() {
            if (seekBar != null) {
                // The max is always updated. The progress is left alone while the user is
                // dragging.
                seekBar.setMax(progressDuration);
            }
            if (seekBar != null && !isTrackingTouch) {
                seekBar.setProgress(progressPosition);
            }
            // Set text only when changed
            if (durationView != null && !durationView.getText().equals(progressText)) {
                durationView.setText(progressText);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            mLog.info(TAG, "MusicService Connected");
            // Created before the fragment registers as a listener, so onProgressUpdate can use it
            // from the first callback.
            progressRunnable = new PlayerProgressRunnable();
            // The LocalBinder cast works only when the service runs in this app's process.
            musicService = ((MusicService.LocalBinder)serviceBinder).getService();
            stopServiceUpdates();
            musicService.addListener(MusicPlayerFragment.this);
            castController.addConnectionStatusListener(MusicPlayerFragment.this);
            // Fills the views now, since an item may already have been playing before the bind.
            updateSongInfo();
            updateCastProgress(musicService.getPlayState());
            if (null != controlsView) {
                controlsView.setMusicService(musicService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops every registration and clears the service. Later lifecycle calls then skip the
            // service until onAttach binds again.
            mLog.info(TAG, "MusicService Disconnected");
            if (null != musicService) {
                musicService.removeListener(MusicPlayerFragment.this);
            }
            castController.removeConnectionStatusListener(MusicPlayerFragment.this);
            musicService = null;
            if (null != controlsView) {
                controlsView.setMusicService(null);
            }
        }
    };
}
