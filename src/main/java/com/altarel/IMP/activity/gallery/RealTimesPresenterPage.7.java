package com.altarel.IMP.activity.gallery;
import android.annotation.TargetApi;
import android.os.Handler;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;
import com.altarel.util.NotificationObserver;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler,
        PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    // possible data source modes for player
    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    // configuration button monitor
    private RealTimesConfigurationController mConfigController;

    // player controls
    private RealTimesPlayerControlsView mPlayerControlsView;

    private Runnable mDoPauseRunnable;

    private long mCurrentDuration;

    private ViewGroup mRecordingHeaderOverlay;

    // view to display when upsell should be shown
    private ViewGroup mUpsellHeaderOverlay;

    // Composition
    private Composition mComposition;

    // playback management through engine
    private CompositionPlayer mCompositionPlayer;
    private boolean mIsSeekToPositionIssued;
    private boolean mIsUserSeeking;
    private boolean mWasPlayingPriorToSeek;
    private ImageView mArtworkThumbnail;

    // current audio_video mode 
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    // audio recording info
    private MediaItem mRecordingAudioItem;

    private Runnable mDoPlayRunnable;

    // Whether we should update the LastPlaybackPosition after playback progress is made.
    private boolean mShouldUpdateLastPlayedPosition;

    // Whether the engine has finished preparing for playback.
    private boolean mIsPlaybackReady;

    // Special group types never show the upsell header overlay view.
    private boolean mIsSpecialGroupType;

    // state tracking for playing versus paused playback before editing
    private boolean mWasPausedBeforeEdit;

    // Event counts
    private int mSelectTransitionCount;
    private int mSelectMusicCount;
    private int mSelectFilterCount;
    private int mSelectContentCount;
    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;

    /**
     * Pauses playback, enters editing mode and creates or updates the RealTimes configuration panel.
     * @param selection
     * @param closeRelativeToView          The tapped view to use for animating to frame relative to
     */
    private void handleConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection selection, ViewGroup closeRelativeToView) {
        // Posted, so the pause runs on a later UI loop pass, after editing mode is set below.
        getRootView().post(mDoPauseRunnable);

        // set "is editing" flag
        if (!getIsEditingMode()) {
            setIsEditingMode(true);
        }

        // un-init mConfigController, configuration completion triggers cleanup
        if (mConfigController == null) {
            // Created once and then reused. A later tap only switches the shown configuration.
            mConfigController = new RealTimesConfigurationController(
                    (RealTimesGroup) getBoundMediaEntity(),
                    closeRelativeToView,
                    selection,
                    mActivity);
            mConfigController.setListener(this);
        } else {
            mConfigController.setConfig(selection);
        }
    }

    @Override
    public final void onConfigurationFrameWillOpen() {
        setWasPausedBeforeEdit();
    }

    /**
     * Sets the wasPausedBeforeEdit flag according to player state
     */
    private void setWasPausedBeforeEdit() {
        // Null player counts as paused. && binds tighter than ||, so with a player this is true
        // only when the controls view exists and reports PAUSED.
        mWasPausedBeforeEdit = mCompositionPlayer == null
                || mPlayerControlsView != null && mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
    }

    @Override
    public final void onConfigurationFrameWillClose() {
        setIsEditingMode(false);
        mPlayerControlsView.setConfigControlsEnabled(true);

        // In voice recording mode the controller is kept and the player is not restarted here.
        if (mPlayerMode == PlayerMode.PLAYING) {
            // restart engine for playing mode 
            restartPlayerAfterReleaseIfNeeded();

            // clean up the configuration controller after a delay
            if (mConfigController != null) {
                // Cleanup is delayed and rechecks editing mode on run. A new edit started within
                // 300 ms keeps and reuses the same controller.
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // We must not destroy mConfigController in the middle of editing.
                        if (mConfigController != null && !getIsEditingMode()) {
                            mConfigController.doCleanup();
                            mConfigController = null;
                        }
                    }
                }, 300L);
            }
        }
    }

    @Override
    public final void configTransitionTypeDidChange(final RealTimesTransition transition, final boolean isResultOfPurchase, final int executedPurchaseResult) {
        mSelectTransitionCount++;

        if (isResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }

        // apply the change once the configuration frame has closed
        mPlayerControlsView.hideConfigurationFrame(false);
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    // Taken from the seed before the theme is changed and saved. The same angle is
                    // then used whether the change applies now or after the purchase handling.
                    // Seed 10 gives 2. A negative seed gives a value from -3 to 0, e.g. -7 gives
                    // -3, because Java's % keeps the sign.
                    final int inputAngle = (int) (theme.getRandomSeed() % 4);
                    theme.setRealTransitionType(transition);
                    saveThemeSettings();

                    if (isResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                applyTransitionChange(inputAngle);
                            }
                        });
                    } else {
                        applyTransitionChange(inputAngle);
                    }
                } catch (Exception e) {
                }
            }

            // A live player is updated in place. With no player, a rebuild picks the transition up
            // from the saved theme.
            private void applyTransitionChange(int angle) {
                if (mCompositionPlayer != null) {
                    mComposition.addTransition(transition, angle);
                    mCompositionPlayer.setTransition(transition);
                } else {
                    // Composition will use proper transition during engine creation
                    resetEngineForCompositionChange();
                }
            }
        }, 330L);
    }

    @Override
    public final void configFilterTypeDidChange(final RealTimesFilter filter, final boolean isResultOfPurchase, final int executedPurchaseResult) {
        mSelectFilterCount++;

        if (isResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }

        // apply the change once the configuration frame has closed
        mPlayerControlsView.hideConfigurationFrame(false);
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    theme.setFilterType(filter);
                    saveThemeSettings();

                    if (isResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                applyFilterChange();
                            }
                        });
                    } else {
                        applyFilterChange();
                    }
                } catch (Exception e) {
                }
            }

            private void applyFilterChange() {
                if (mCompositionPlayer != null) {
                    mComposition.setFilter(filter);
                    mCompositionPlayer.setFilter(filter);
                } else {
                    // Composition will use the proper filter during engine creation
                    resetEngineForCompositionChange();
                }
            }
        }, 330L);
    }

    @Override
    public final void configAudioTrackDidChange(final MediaItem audioTrack, final Theme.AudioAssetType audioAssetType, final boolean isResultOfPurchase, final int executedPurchaseResult) {
        mSelectMusicCount++;

        if (isResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }

        mPlayerControlsView.hideConfigurationFrame(false);
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    String globalPersistentID = audioTrack.getGlobalPersistentID();
                    theme.setAudioTrack(globalPersistentID, audioAssetType);
                    // A result of 2 records no one-time purchase for this track. Any other
                    // purchase result stores the GPID on the theme.
                    if (isResultOfPurchase && executedPurchaseResult != 2) {
                        theme.addOneTimePurchasedGpid(globalPersistentID);
                    }
                    saveThemeSettings();

                    if (isResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                resetEngineForCompositionChange();
                            }
                        });
                    } else {
                        resetEngineForCompositionChange();
                    }
                } catch (Exception e) {
                }
            }
        }, 330L);
    }

    @Override
    public final void configAudioTracksDidCancelChange(final boolean isResultOfPurchase,
                                                       final int featuredTrackPurchaseResult) {
        mPlayerControlsView.hideConfigurationFrame(false);

        // Only resumes if playback was running before the edit. If the engine is not yet prepared,
        // the composition is rebuilt instead of played.
        if (!mWasPausedBeforeEdit) {
            if (mIsPlaybackReady) {
                requestPlaybackInternal();
            } else {
                // request engine reset, forcing new creation of the composition
                resetEngineForCompositionChange();
            }
        }

        // If a purchase was made and not canceled
        if (isResultOfPurchase && featuredTrackPurchaseResult != 2) {
            // The view may be gone by the time this delayed task runs, hence the null check
            // inside.
            mPlayerControlsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerControlsView != null) {
                        handleStorySettingChangedWithPurchase(featuredTrackPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                resetEngineForCompositionChange();
                            }
                        });
                    }
                }
            }, 330L);
        }
    }

    @Override
    public final void configRequestAudioFromVideoAudioTrack() {
        final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();

        // Create the view controller to select an video item
        final SelectVideoForRealtimesAudioViewController selectVideoItemController = new SelectVideoForRealtimesAudioViewController();
        selectVideoItemController.setStory(rtg);
        selectVideoItemController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int modalResult) {
                if (modalResult == 1) {
                    final MediaEntity selectedVideo =
                            ((SelectVideoForRealtimesAudioViewController) vc).getSelectedVideo();
                    // The selected entity is cast to MediaItem. Shorter than 3.0 is rejected;
                    // exactly 3.0 is accepted.
                    if (((MediaItem) selectedVideo).getPlaybackDuration() < 3.0) {
                        // show error that the item doesn't have enough duration
                        showSelectedAudioFromVideoHasNoMinLengthError();
                    } else {
                        // audio track changed
                        mSelectMusicCount++;

                        // apply the change once the configuration frame has closed
                        mPlayerControlsView.hideConfigurationFrame(false);
                        mPlayerControlsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Uses the story captured when the selector was opened, not a
                                    // fresh getBoundMediaEntity().
                                    Theme theme = rtg.getTheme();
                                    theme.setAudioFromVideoGpid(selectedVideo.getGlobalPersistentID());
                                    saveThemeSettings();

                                    resetEngineForCompositionChange();
                                } catch (Exception ex) {
                                }
                            }
                        }, 330L);
                    }
                }
            }
        });
    }

    private void showSelectedAudioFromVideoHasNoMinLengthError() {
        AlertDialogController.showTwoButtonAlertRes(
                R.string.realtimes_picked_track_no_min_length_title,
                R.string.realtimes_picked_track_no_min_length_message,
                R.string.realtimes_no_picked_track_in_medialibrary_reselect,
                R.string.dialog_button_cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(
                            final ViewController controller, int resultCode) {
                        if (1 == resultCode) {
                            // A 0 ms post reopens the selector on a later loop pass, after this
                            // dialog's completion callback has returned.
                            mPlayerControlsView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // let the user pick another video
                                        configRequestAudioFromVideoAudioTrack();
                                    } catch (Exception ex) {
                                    }
                                }
                            }, 0L);
                        }
                    }
                }
        );
    }

    @Override
    public final void configRequestVoiceNarrationAudioTrack() {
        // Created before the permission check, so requestVoiceNarrationAudioTrack can use it after
        // an asynchronous grant. The field is set even if permission is then denied.
        mRecordingAudioItem = MediaItemResolver.createNarration((RealTimesGroup) getBoundMediaEntity());

        // recording audio requires permission granted by user
        AppContext appContext = AppContext.getInstance();
        if (appContext.isPermissionMissing("android.permission.RECORD_AUDIO")) {
            appContext.requestPermission(
                    "android.permission.RECORD_AUDIO",
                    new PermissionRequestManager.PermissionCallback() {
                        // Only one permission is requested, so index 0 is its result. Denial ends
                        // the flow with no further action.
                        @Override
                        public void onRequestCompleted(String[] permissions,
                                                       boolean[] permissionStates) {
                            // continue after a short delay once permission was granted
                            if (permissionStates[0]) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestVoiceNarrationAudioTrack();
                                    }
                                }, 300L);
                            }
                        }
                    });
        } else {
            requestVoiceNarrationAudioTrack();
        }
    }

    private void requestVoiceNarrationAudioTrack() {
        // The user is asked before rerecording only when a narration file exists and the theme
        // also references one. Otherwise recording starts directly.
        if (MediaItemResolver.narrationExists(mRecordingAudioItem.getGlobalPersistentID())) {
            // if story theme already has voice narration, ask first before rerecording,
            // otherwise reset engine directly and present recording UI
            Theme theme = getTheme();
            if (theme.getVoiceNarrationGpid() != null) {
                AlertDialogController.showListAlertRes(
                        R.string.record_narration_title,
                        R.string.delete_narration_tile,
                        R.string.ok,
                        R.string.cancel,
                        null,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController vc,
                                                                            int resultCode) {
                                // reset engine on confirmation
                                if (resultCode == 1) {
                                    resetEngineForRecordingMode();
                                }
                            }
                        });
            } else {
                resetEngineForRecordingMode();
            }
        } else {
            resetEngineForRecordingMode();
        }
    }

    /**
     * Allows users to remove recorded audio file and return to original.
     */
    @Override
    public final void configRequestVoiceNarrationAudioTrackDeletion() {
        try {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    // delete the narration file associated with the story
                    RealTimesGroup story = (RealTimesGroup) getBoundMediaEntity();
                    story.deleteAssociatedVoiceNarrationFile();
                    saveThemeSettings();
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public final void configRequestAudioFromVideoTrackDeletion() {
        try {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    Theme theme = getTheme();
                    theme.clearAudioFromVideo();
                    saveThemeSettings();
                }
            });
        } catch (Exception ex) {
        }
    }

    private View getRecordingOverlayHeaderView() {
        return mRecordingHeaderOverlay;
    }

    private View getUpsellOverlayHeaderView() {
        return mUpsellHeaderOverlay;
    }

    /**
     * Returns whether the upsell overlay header should be displayed.
     * <p>
     * It should be displayed if we are not a story preview, if the group type is not special,
     * if it is not skipped by configuration, and if the user is on a free account.
     */
    private boolean shouldShowUpsellHeaderOverlayView() {
        // All four conditions must hold. A special group type, the config skip flag, a paid
        // account or a story preview each hide the overlay.
        if (!mIsSpecialGroupType &&
                !AppConfig.getBoolean("rtcreator.should.skip.upsell.header.overlay", false) &&
                ConfigManager2.getConfig().isFreeAccount() &&
                !isStoryPreview()) {
            return true;
        } else {
            return false;
        }
    }

    private void setCurrentMode(PlayerMode mode) {
        // Setting the current mode again is a no-op, so the UI switch only happens on a real
        // change.
        if (mPlayerMode != mode) {
            mPlayerMode = mode;
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                enableRecordingModeUi();
            } else { // PLAYING
                enablePlayingModeUi();
            }
        }
    }

    private void enablePlayingModeUi() {
        mPlayerControlsView.enterPlaybackMode();
    }

    private void enableRecordingModeUi() {
        mPlayerControlsView.enterRecordingMode();
    }

    /**
     * Taps are ignored until a composition exists. Preview and enforced-purchase checks come
     * before the content selector.
     */
    @Override
    public final void onFilterContentButtonClick() {
        // only launch content selector for story
        if(mComposition != null){
            if (isStoryPreview()) {
                showStoryPreviewUpgradePopover(false);
            } else if (shouldDisplayEnforcePurchaseDialog()) {
                displayEnforcePurchaseDialog();
            } else {
                handleFilterContentButtonClick();
            }
        }
    }
    protected final void handleFilterContentButtonClick() {
        setIsEditingMode(true);

        // This must run before requestPause; reversed, the flag would always read paused.
        setWasPausedBeforeEdit();
        requestPause(false);

        RealTimesContentFilterViewController filterController = new RealTimesContentFilterViewController();
        filterController.presentForGroup((RealTimesGroup) getBoundMediaEntity(), (int) mCurrentDuration,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                    int resultCode) {
                        // always finish editing mode
                        setIsEditingMode(false);
                        RealTimesContentFilterViewController contentController =
                                (RealTimesContentFilterViewController) viewController;
                        final RealTimesGroup story = (RealTimesGroup) getBoundMediaEntity();
                        Theme theme = story.getTheme();
                        // downloaded items are reconciled whatever the result
                        reconcileDownloadedItems(contentController.getDownloadedItems(),
                                theme.getSceneSelectionList());
                        // Only result 1 applies selections. Any other result is treated as cancel.
                        if (resultCode == 1) {
                            // Saved before the theme's seed and selections are modified below.
                            saveStableState(story);

                            final List<SceneSelection> sceneSelectionList = contentController.getSelections();
                            Integer purchaseResult = contentController.getPurchaseResult();

                            // Identical selections skip the rebuild entirely and only restart
                            // playback.
                            if (!theme.sceneSelectionsMatch(sceneSelectionList)) {
                                reconcileContent(story, sceneSelectionList);

                                // Seed reset to 0, so a later transition change computes angle 0
                                // until the seed changes.
                                theme.setRandomSeed(0);
                                theme.setSceneSelectionList(sceneSelectionList);
                                mSelectContentCount++;

                                Runnable contentSelectionTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        // ask engine to complete change
                                        resetEngineForCompositionChange();
                                    }
                                };

                                // A null purchase result means no purchase happened in the
                                // selector, so the change applies at once.
                                if (purchaseResult != null) {
                                    handleStorySettingChangedWithPurchase(purchaseResult.intValue(), contentSelectionTask);
                                } else {
                                    contentSelectionTask.run();
                                }
                            }
                            // selections unchanged, so no rebuild required
                            else {
                                Runnable restartPlaybackTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        // restart playback after a short delay
                                        getRootView().postDelayed(mDoPlayRunnable, 330L);
                                    }
                                };

                                if (purchaseResult != null) {
                                    handleStorySettingChangedWithPurchase(purchaseResult.intValue(), restartPlaybackTask);
                                } else {
                                    restartPlaybackTask.run();
                                }
                            }
                        } else {
                            // Edit was canceled.
                            restartPlayerAfterReleaseIfNeeded();
                        }

                        // Edit and duplicate counts are added whether the edit was applied or
                        // canceled.
                        mTrimCount += contentController.getEditCount();
                        mDuplicateSceneCount += contentController.getDuplicateCount();
                    }
                });
    }

    private void reconcileDownloadedItems(Map<String, MediaItem> downloadedItems, List<SceneSelection> scenes) {
        // replace each scene's media item with its downloaded copy, matched by GPID
        for (SceneSelection selection : scenes) {
            // Scenes without real media are skipped before their media source is dereferenced.
            if (!selection.hasRealMedia()) {
                continue;
            }

            String gpid = selection.getMediaSource().getMediaItem().getGlobalPersistentID();
            MediaItem freshItem = downloadedItems.get(gpid);
            if (freshItem != null) {
                selection.getMediaSource().setMediaItem(freshItem);
            }
        }
    }

    private void reconcileContent(final RealTimesGroup story, final List<SceneSelection> sceneSelectionList) {
        // Add new (unique) items, remove stale items.
        Set<MediaItem> scObjects = extractMediaItems(sceneSelectionList);
        Set<MediaItem> soObjects = extractMediaItems(story);

        // Set difference: story items that are no longer selected. Story {A, B} with selection {B,
        // C} removes A and adds C; B stays. Matching uses MediaItem equals/hashCode.
        Set<MediaItem> objectsToRemove = new HashSet<>(soObjects);
        objectsToRemove.removeAll(scObjects); // items no longer selected


        Set<MediaItem> objectsToAdd = new HashSet<>(scObjects);
        objectsToAdd.removeAll(soObjects); // newly selected items

        // Removals run before additions. An item in both sets is never in either list, so it is
        // left alone.
        for (MediaItem item : objectsToRemove) {
            story.removeMediaItem(item);
        }
        for (MediaItem item : objectsToAdd) {
            story.addMediaItem(item);
        }
    }

    private Set<MediaItem> extractMediaItems(List<SceneSelection> sceneSelectionList) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (SceneSelection item : sceneSelectionList) {
            MediaItem myItem = item.getMediaSource().getMediaItem();
            // Selections without a media item are left out. Duplicate items collapse to one entry.
            if (myItem != null) {
                mediaItems.add(myItem);
            }
        }

        return mediaItems;
    }

    private Set<MediaItem> extractMediaItems(RealTimesGroup story) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (MediaItem item : story.getItems()) {
            mediaItems.add(item);
        }
        return mediaItems;
    }
    @Override
    public final long getDuration() {
        // Returns 0 while no player exists.
        return mCompositionPlayer!=null 
                ? mCompositionPlayer.getDuration() : 0;
    }
    @Override
    public final void onDoPerfomSeek(int currentProgress) {
    }
    @Override
    public final void onDoSeekPostprocess(int currentProgress) {
        if (mCompositionPlayer != null) {
            // The playing state is read from the controls view, not the player. The player was
            // already paused in onDoSeekPreprocess.
            mWasPlayingPriorToSeek = (mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PLAYING);
            TagLogger.debug("RP-RealTimes", "Seeking to=" + currentProgress + ". Was playing prior to seek=" + mWasPlayingPriorToSeek);
            mIsSeekToPositionIssued = true;
            // The stale artwork frame is cleared so it does not show at the new position.
            mArtworkThumbnail.setImageBitmap(null);
            mCompositionPlayer.seek(currentProgress);
        }
        // Cleared even when there is no player, so user seeking never stays stuck on.
        mIsUserSeeking = false;
    }
    @Override
    public final void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }
    @Override
    public final long getCurrentPosition() {
        // Returns 0 while no player exists.
        return mCompositionPlayer!=null 
                ? mCompositionPlayer.getCurrentTime() : 0;
    }
    @Override
    public final void onPlaybackProgressUpdate(long currentTimeMs, long durationMs) {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.onPlaybackProgressUpdate(currentTimeMs, durationMs);
        }

        // One-way latch at 5000 ms of progress: 4999 does not set it, and nothing here clears it.
        if (!mShouldUpdateLastPlayedPosition && currentTimeMs >= 5000) {
            mShouldUpdateLastPlayedPosition = true;
        }
    }


    /**
     * Forwards to the five-argument overload, passing {@code true}.
     */
    public final boolean onDismissableError(Composition composition, MediaProducerWrapper failedItem, int what, long timeMs) {
        // Four-argument form used by the engine; the final argument is always true here.
        return onDismissableError(composition, failedItem, what, timeMs, true);
    }
}
