package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.PartnerConfiguration;
import com.altarel.IMP.configuration.PartnerStandaloneConfiguration;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback,
        SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler,
        PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener,
        PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {
    private CompositionAvailabilityValidatorAsyncTask mCompositioinValidator;
    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        public CompositionAvailabilityValidatorAsyncTask() {}

        @Override
        protected final Boolean doInBackground(final RealTimesGroup... group) {
            // When connected, every group counts as playable. Offline, the group decides for
            // itself.
            return !NetworkMonitor2.getInstance().isConnected2() ? group[0].isPlayableInOfflineMode() : true;
        }

        @Override
        protected final void onPostExecute(final Boolean playable) {
            if (playable) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    protected enum PlayerMode {
        PLAYING, VOICE_RECORDING
    }

    private ViewGroup mControlsFrame;
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackReady;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private boolean mShouldConsumeAutoStartMode;
    private boolean mDidReportPlaybackActivity;

    private int mRemixCount;
    private int mSelectMusicCount;
    private int mSelectFilterCount;
    private int mSelectTransitionCount;
    private int mSelectContentCount;
    private int mVideoPlayCount = 1;
    private boolean mTitleEdited;
    private boolean mSavedAs;

    private int mOnSuspendPosition = -1;
    private int mOnReleaseResourcesPosition = -1;

    private RealTimesPlayerControlsView mPlayerControlsView;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private boolean mSaved;
    private boolean mIsSpecialGroupType;
    private PowerManager.WakeLock mWakeLock;

    private boolean mIsDisplayingError;
    private boolean mIsErrorState;
    private boolean mIsNetworkDisconnected;
    private Theme mLastSavedTheme;
    private RealTimesGroup mLastStableGroup;
    private RealTimesGroup mOriginalRTGroup;
    private HelperAsyncTask mSaveRecordingAsyncTask;
    private boolean mSaveResetGroupOnCompositionResolve;
    private boolean mShouldUpdateLastPlayedPosition;
    private boolean mUserHasConfirmedIntentionToExit;
    private boolean mIsGalleryPageActive = true;

    @Override
    protected final void onHeaderOverlayLayoutCreated(final View header) {
        super.onHeaderOverlayLayoutCreated(header);
        setHeaderOptionsEnabled(false);
    }

    @Override
    protected final void doBindPageToMediaEntity(final MediaEntity item) {
        // Since this presenter page can be bound only to real-times items,
        // we expect item to be non-null and isRealTimesGroup() call return true.
        if (!item.isRealTimesGroup()) {
            // A null item fails on the call above, before this check.
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + item);
        }

        // If auto-start is enabled for this presenter, it is consumed once
        // the page is shown; otherwise the startup overlay lets the user
        // trigger playback.
        mShouldConsumeAutoStartMode = !isAutoStartModeEnabled();
        mDidReportPlaybackActivity = false;

        if (!isAutoStartModeEnabled()) {
            showStartupOverlay();
        }
    }

    @Override
    protected final void startMediaUrlResolving(final MediaEntity item, final boolean shouldPreparePlayback) {
        boolean isStoryType;
        // Special group types resolve nothing and only hide the progress indicator.
        if (mIsSpecialGroupType) {
            showProgress(false);
        } else {

            if (shouldPreparePlayback) {
                // This only sets the request flag. It is cleared in doResetPage.
                mIsPlaybackRequested = shouldPreparePlayback;
                hidePlaybackCompletionOverlay();
                hideStartupOverlay();
                showProgress(true);
            }

            final Theme theme = ((RealTimesGroup) item).getTheme();
            final String audioGpid = theme.getAudioGpid();

            // A track that is not bundled (also not as .m4a) has to be checked for existence first.
            isStoryType = false;
            // Example: "rt_intro.mp3" is not bundled, but if "rt_intro.m4a" is, the theme is
            // switched to the bundled .m4a and no existence check runs. Only ids ending in ".mp3"
            // and containing "rt_" anywhere get this replacement.
            if (!Theme.getBundledAudioGpids().contains(audioGpid)) {
                isStoryType = true;
                if (audioGpid.endsWith(".mp3") && audioGpid.contains("rt_")) {
                    final String gpidReplacement = audioGpid.substring(0, audioGpid.lastIndexOf(".mp3")) + ".m4a";
                    if (Theme.getBundledAudioGpids().contains(gpidReplacement)) {
                        theme.setAudioAsset(gpidReplacement, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                        isStoryType = false;
                    }
                }
            }

            if (isStoryType) {
                new CheckIfRealTimesAudioTrackExistsAsyncTask(audioGpid).execute();
            } else {
                startCompositionInitialization();
            }
        }
    }

    private void startCompositionInitialization() {
        if (!mIsSpecialGroupType) {
            // cancel(true) keeps a superseded validator from reaching onPostExecute, so only the
            // latest check decides between resolving and the offline alert.
            if (mCompositioinValidator != null) {
                mCompositioinValidator.cancel(true);
            }

            // A held wake lock is kept; a new one is created only when there is none or it was
            // released.
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                mWakeLock = CompositionPlayer.createWakeLock();
            }

            mCompositioinValidator = new CompositionAvailabilityValidatorAsyncTask();
            mCompositioinValidator.execute((RealTimesGroup) getBoundMediaEntity());

            // Show the coach mark popup once and remember that it has been shown.
            if (mPlayerControlsView != null
                    && shouldShowCoachmarkPopover() && isAutoStartModeEnabled()) {
                // The flag is written before the delayed popup runs, so the coach mark shows at
                // most once even if the popup never appears.
                AppConfig.setBooleanFlag("rtcreator.should.skip.coachmark.popup", true);
                mPlayerControlsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time the 200 ms delay elapses.
                        if (mPlayerControlsView != null) {
                            mPlayerControlsView.showCoachMarkPopup((RealTimesPresenterPage) RealTimesPresenterPage.this);
                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public final void startResolvingArtwork(final MediaPresenterAdapter adapter) {
        if (!mIsSpecialGroupType) {
            // Special group types never report artwork as resolved.
            adapter.mediaPresenterPageDidResolveArtwork(this);
        }
    }

    @Override
    public final void cancelResolvingArtwork() {
        // Noop.
    }

    @Override
    protected final void onPresenterPrimaryFocusReceived(final int viewMode) {
        setIsPagingEnabled(false);
        if (shouldShowUpsellHeaderOverlayView()) {
            loadStoryUpsellHeaderOverlay();
            setUpsellHeaderView(getUpsellOverlayHeaderView());
        }
    }

    @Override
    protected final void doResetPage() {
        if (!mIsSpecialGroupType &&
                getBoundMediaEntity() instanceof RealTimesGroup) {
            // The event is reported before the counters are zeroed; the reverse order would report
            // empty counts.
            reportRealTimesCreatorEvent();
            resetRealTimesCreatorEventCountersAndFlags();

            // cancel any previously pending preparations
            final Theme theme = ((RealTimesGroup) getBoundMediaEntity()).getTheme();
            theme.cancelPreparation();
            theme.setCustomized(false);

            // This runs before the bound-state fields are cleared and the engine is cleaned up.
            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        // Make sure to reset stored state.
        mOriginalRTGroup = null;
        // -1 means no position was stored.
        mOnReleaseResourcesPosition = -1;
        mOnSuspendPosition = -1;
        mIsPlaybackReady = false;
        mIsPlaybackRequested = false;
        mIsErrorState = false;
        mIsDisplayingError = false;

        doEngineCleanup(true, false, false);
    }

    private void resetRealTimesCreatorEventCountersAndFlags() {
        mSelectContentCount = 0;
        mSelectFilterCount = 0;
        mSelectMusicCount = 0;
        mSelectTransitionCount = 0;
        mRemixCount = 0;
        // The play count resets to 1, the same as its initial value.
        mVideoPlayCount = 1;
        mTitleEdited = false;
        mSavedAs = false;
        mSaved = false;
    }

    @Override
    public final boolean isPageBoundToMediaEntity(final MediaEntity item) {
        final MediaEntity boundMediaEntity = getBoundMediaEntity();
        if(boundMediaEntity == null || item == null) {
            return false;
        }
        // Two RealTimes groups count as the same page when their signatures match, even if they
        // are different objects.
        return boundMediaEntity.isRealTimesGroup() && item.isRealTimesGroup() ?
                ((RealTimesGroup) boundMediaEntity).getSignature().compareTo(((RealTimesGroup) item).getSignature()) == 0
                : super.isPageBoundToMediaEntity(item);
    }

    @Override
    protected final boolean shouldReceiveDialogActivationCallbacks(final Object dialog) {
        // Prompt dialogs always get activation callbacks, even for special group types.
        return dialog instanceof Prompt || !mIsSpecialGroupType;
    }

    @Override
    protected final void dialogDidDeactivated(final Object dialog, final boolean completed) {
        if (!shouldShowUpsellHeaderOverlayView()) {
            setUpsellHeaderView(null);
        }

        // The page counts as active again only when the dialog completed.
        mIsGalleryPageActive = completed;

        // Restart happens only if dialogDidActivated managed to pause playback, the dialog
        // completed, and the hook agrees. Any earlier pending restart is dropped, so at most one
        // is queued.
        if (mRestartPlaybackOnDialogDeactivated &&
                completed &&
                doRestartPlaybackAfterDialogDeactivated(dialog)) {
            if (mRestartPlaybackOnDialogChangesHandler != null) {
                mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            }

            mRestartPlaybackOnDialogChangesHandler = new Handler();
            mRestartPlaybackOnDialogChangesHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared even when an ongoing recording save blocks the restart.
                    mRestartPlaybackOnDialogDeactivated = false;

                    // Don't restart playback while a recording is being saved.
                    if (mSaveRecordingAsyncTask == null) {
                        requestPlayback();
                    }
                }
            }, 350);
        }

        // Restore the overlay; it stays shown while playback is paused.
        if (mIsGalleryPageActive) {
            // A paused player keeps the overlay up indefinitely (-1). Otherwise the timeout saved
            // at dialog activation is restored.
            showOverlay(mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED ?
                                    -1 : mOverlayTimeoutOnDialogActivation);
        }
    }

    private int mOverlayTimeoutOnDialogActivation;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private Handler mRestartPlaybackOnDialogChangesHandler;

    @Override
    protected final void dialogDidActivated(final Object dialog) {
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        // The timeout is captured only while the page is active, so a dialog opened over another
        // dialog keeps the first saved value.
        if (mIsGalleryPageActive) {
             mOverlayTimeoutOnDialogActivation = getOverlayTimeOut();
        }

        // -1 keeps the overlay up with no timeout while the dialog is shown.
        showOverlay(-1);

        mIsGalleryPageActive = false;

        // While the playback completion overlay is active, playback is not
        // scheduled for restart.
        if (!isPlaybackCompletionOverlayActive()) {
            final boolean isPaused = mPlayerControlsView.getPlaybackState() ==
                    RealTimesPlayerControlsView.PlaybackState.PAUSED;

            // Pause the playback if appropriate; in which case the playback
            // will be resumed upon dismissal of the dialog.
            if (mIsPlaybackRequested && !isPaused && requestPause(false)) {
                // The restart flag is set only when the pause actually took effect.
                mRestartPlaybackOnDialogDeactivated = true;
            }
        }
    }

    @Override
    protected final boolean isPageContentCastable() {
        return false;
    }

    @Override
    protected final boolean isHeaderTitleVisible() {
        return true;
    }

    private String composeTextForHeaderTitle() {
        final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        String headerTitle = "";

        final Theme theme = (group != null) ? group.getTheme() : null;
        if (theme != null) {
            final int activeCount = theme.countSelectedScenes();
            final int selectedCount = theme.countScenes();
            headerTitle = getResources().getString(R.string.rt_header_title, activeCount, selectedCount);
        }

        return headerTitle;
    }

    @Override
    protected final void onMediaTitleDidChange(final String title) {
        // Note: the user explicitly chose to edit the title of this story.
        mTitleEdited = true;
        setHeaderTitle(title);
        if (mControlsFrame != null) {
            // Reset the playback engine after a short delay.
            mControlsFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetEngineForCompositionChange();
                }
            }, 330);
        }

        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        // Subtype 64 takes the title on the bound group. Otherwise the original group takes it
        // only when its subtype is 4, and in every other case no group is updated.
        if (group.getSubGroupType()!= 64) {
            group = mOriginalRTGroup.getSubGroupType() == 4 ?
                    mOriginalRTGroup : null;
        }

        if (group != null) {
            updateGroupTitle(group, title);
            // The cached stable group and saved theme get the same title, so a later save or
            // restore does not bring back the old one.
            if (mLastStableGroup != null) {
                mLastStableGroup.setTitle(title);
                mLastStableGroup.getTheme().setPresentationTitle(title);
            }

            if (mLastSavedTheme != null) {
                mLastSavedTheme.setPresentationTitle(title);
            }
        }
    }

    @Override
    protected final ActionSet createAllowedActionSet(final int actionContext) {
        final ActionSet set = super.createAllowedActionSet(actionContext);

        final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        // Action 1 is always removed, and 37 is offered only for subtype 64 and only if the config
        // allows the save menu. Removing 37 must come after it is added.
        set.add(38);

        if (ConfigManager2.getConfig().isSampleEnabled()) {
            set.add(40);
        }

        if (group.getSubGroupType() == 64) {
            set.add(37);
        }

        set.remove3(1);

        final AppConfig config = ConfigManager2.getConfig();
        TransferManager.getInstance().findTransfers(group);

        if (!config.allowsRealTimesSaveMenu()) {
            set.remove3(37);
        }
        return set;
    }

    @Override
    protected final void onMenuItemChoice(final MenuItem item) {
        // A null item maps to 0 and goes to the default branch.
        switch (item != null ? item.getItemId() : 0) {
            case 1:
            case 37:
            case 38:
                // In story preview, actions 1, 37 and 38 open the upgrade popover instead. The
                // pending restart flag is handed to the popover and cleared, so
                // dialogDidDeactivated will not restart playback as well.
                if (isStoryPreview()) {
                    final boolean restartPlayback = mRestartPlaybackOnDialogDeactivated;
                    mRestartPlaybackOnDialogDeactivated = false;
                    showStoryPreviewUpgradePopover(restartPlayback);
                    break;
                }
                // fall through

            default:
                super.onMenuItemChoice(item);
                break;
        }
    }

    @Override
    protected final boolean onMenuItemSelected(final MenuItem item) {
        // This always returns false, so the selection still goes through normal handling after the
        // side effects.
        switch (item != null ? item.getItemId() : 0) {

            case 1:
                requestPause(false);
                showOverlay(-1);
                break;

            case 37:
                // Action 37 carries the new items as its data.
                item.setData(getNewItems());
                break;
        }
        return false;
    }

    @Override
    protected final void onMediaActionViewControllerActionDidComplete(
                                                final MediaActionViewController viewController,
                                                final int actionId,
                                                final Object payload) {
        boolean shouldResetCompositionAfterSave = false;
        switch (actionId) {
            case 1:
                showOverlay();
                break;

            case 38:
                if (payload instanceof RealTimesGroup) {
                    final RealTimesGroup group = (RealTimesGroup) payload;
                    // Example: if the saved copy has no audio asset, or the bound group and the
                    // saved copy differ in hasNonFreeOptionsSet() (true vs false), the composition
                    // is reset after saving and the last saved data is refreshed when it resolves.
                    final boolean hadAudioTrackCleanedUp = group.getTheme().getAudioAsset() == null;
                    final boolean shouldIncreaseNumberOfNonFreeEditionsCounter = hadAudioTrackCleanedUp ||
                            ((RealTimesGroup) getBoundMediaEntity()).hasNonFreeOptionsSet() !=
                                    group.hasNonFreeOptionsSet();
                    shouldResetCompositionAfterSave = shouldIncreaseNumberOfNonFreeEditionsCounter;

                    mSaveResetGroupOnCompositionResolve = hadAudioTrackCleanedUp;
                    mUpdateLastSavedDataOnCompositionResolve = shouldIncreaseNumberOfNonFreeEditionsCounter;

                    // Note: the user explicitly chose to save the story as a new copy.
                    mSavedAs = true;

                    final boolean isPartnerConfig =
                            ConfigManager2.getConfig() instanceof PartnerConfiguration ||
                            ConfigManager2.getConfig() instanceof PartnerStandaloneConfiguration;
                    // Partner configurations clear the premium flag and always reset the
                    // composition, whatever the checks above returned.
                    if (isPartnerConfig) {
                        ((RealTimesGroup) getBoundMediaEntity()).setPremiumFlag(false);
                        ConfigManager2.getConfig().onStart();
                        shouldResetCompositionAfterSave = true;
                    } else {
                        handleRealtimesSaveAsDidComplete(group);
                    }

                    if (mUserHasConfirmedIntentionToExit) {
                        dismissPlayer();
                    }
                }
                // fall through

            case 37:
                 updateLastSavedData((RealTimesGroup) getBoundMediaEntity());
                 updateLastPlayedInfo();
                 showOverlay();
                 mSaved = true;
                 // No reset happens when the purchased-story dialog is shown instead.
                 if (!showPurchasedStorySavedDialogIfNeeded() && shouldResetCompositionAfterSave) {
                     resetEngineForCompositionChange();
                 }

                 if (mUserHasConfirmedIntentionToExit) {
                     dismissPlayer();
                 }
                 break;

            default:
                break;
        }
    }

    @Override
    protected final boolean onPagerOverlayWillHide() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setVolumeControlVisibility(false);
            if (mPlayerControlsView.isConfigurationFrameOpen()) {
                mPlayerControlsView.hideConfigurationFrame(false);
                // Returning false keeps the overlay up. The first hide request only closes the
                // configuration frame.
                return false;
            }
        }

        return true;
    }

    @Override
    protected final void onPagerOverlayDidShow() {
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
        updateOnPausedOverlayPosition(true);
        if (shouldShowUpsellHeaderOverlayView()) {
            loadStoryUpsellHeaderOverlay();
            setUpsellHeaderView(getUpsellOverlayHeaderView());
        }
    }

    @Override
    protected final void onPagerOverlayDidHide() {
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
        updateOnPausedOverlayPosition(false);
        if (!shouldShowUpsellHeaderOverlayView()) {
            setUpsellHeaderView(null);
        }
    }

    @Override
    public final boolean viewProviderIsOverlayTimeOutEnabled() {
        return true;
    }

    @Override
    protected final boolean onBackKeyPressed() {
        if (mIsSpecialGroupType) {
            dismissPlayer();
        } else {
            // Check if playback settings are currently shown.
            // If that's the case, hide playback settings popup.
            if (mPlayerControlsView != null) {
                // Back first closes the configuration frame, then cancels a recording, and only
                // after that goes on to exit handling.
                if (mPlayerControlsView.isConfigurationFrameOpen()) {
                    mPlayerControlsView.hideConfigurationFrame(true);
                    return true;
                }

                // Back key was pressed, and we're in the middle of recording...
                // we should cancel the recording.
                if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                    handleCancelRecordingAction();
                    return true;
                }
            }

            final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
            final boolean isPremiumStory = group.getPremiumFlag();
            // Persist the premium flag of a premium story.
            if (isPremiumStory) {
                // The premium flag is saved on every back press that gets this far, whether or not
                // the player then closes.
                group.setAndSavePremiumFlag(true);
            }

            // The exit dialog needs both unsaved changes and a config that allows it. Otherwise
            // the player closes at once.
            if (hasUnsavedChanges() &&
                    ConfigManager2.getConfig().showsSaveDialogOnBackKey()) {
                showOnExitDialog();
                AnalyticsTracker.getInstance().trackEvent("story_edited", false);
            } else {
                dismissPlayer();
            }
        }

        return true;
    }

    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();
        prompt.setTitle(R.string.realtimes_exitdialog_title);

        final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (group.isSavedRealTimesGroup()) {
            prompt.addChoice(group.isSavedRealTimesGroup() ? R.string.action_save_story : R.string.action_save_story_to_album,
                                    37);
        }

        // The choice values 37, 38 and 0 are passed straight to onExitOptionSelected.
        prompt.addChoice(group.isAdHocRtGroup() || group.isSuggestedRealTimesGroup() ? R.string.action_save_story : R.string.action_save_story_as,
                                    38);
        prompt.addChoice(R.string.realtimes_exitdialog_exit_without_saving, 0);
        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController viewController, final int result) {
                final Prompt.Choice choice = prompt.getSelectedChoice();
                // Dismissing the prompt without a choice leaves the player open.
                if (choice != null)
                    onExitOptionSelected((Integer) choice.getValue());
            }
        });
    }

    public final void onExitOptionSelected(final int action) {
        final MediaActionViewController controller = new MediaActionViewController();

        RealTimesGroup lastStableGroup = (RealTimesGroup) getBoundMediaEntity();
        // Prefer the last stable group over the bound group when saving.
        if (mLastStableGroup != null) {
            TagLogger.debug("RP-RealTimes", "Using last stable group for save instead of bound group");
            lastStableGroup = mLastStableGroup;
        }

        // The flag is set before the action starts, so the save completion handlers close the
        // player afterwards.
        mUserHasConfirmedIntentionToExit = true;
        controller.reloadSelection(new Selection(lastStableGroup), null);
        controller.setListener(this);

        // Unknown action values only set the exit flag and do nothing else.
        switch (action) {
            case 0:
                dismissPlayer();
                break;

            case 37:
                controller.performActionWithPayload(action, getNewItems());
                break;

            case 38:
                controller.performActionWithPayload(action, null);
                break;
        }
    }

    @Override
    public final boolean playerControlsIsOverlayShown() {
        return isOverlayShown();
    }

    @Override
    public final void playerControlsRequestShow(final int overlayTimeout) {
        // Here -1 means the default timeout. This differs from showOverlay(-1), which shows the
        // overlay without one.
        if (overlayTimeout == -1) {
            showOverlay(getOverlayTimeOut());
        } else {
            showOverlay(overlayTimeout);
        }
    }

    @Override
    public final void playerControlsRequestHide() {
        // Not used.
    }

    @Override
    public final void handleNotification(final String notificationType, final Object observedObject, final Object userData) {
        // Notification keys must match the posters' strings exactly as written.
        if (notificationType.equals("com.altarel.nm.didDisconnect")) {
            mIsNetworkDisconnected = true;
        } else if (notificationType.equals("app.screen_orientation_changed")) {
            // If the orientation has changed we need to update the layout
            // and the position of the watermark.
            if (mPlayerControlsView != null &&
                mPlayerControlsView.getControlsHolderVisibility() != View.VISIBLE) {
                mPlayerControlsView.setControlsHolderVisibility(View.GONE);
                mPlayerControlsView.setControlsHolderVisibility(View.VISIBLE);
            }
            if (shouldShowUpsellHeaderOverlayView() && isOverlayShown()) {
                loadStoryUpsellHeaderOverlay();
                setUpsellHeaderView(getUpsellOverlayHeaderView());
            }

            if (mUpdateWatermarkPositionRunnable != null) {
                mUpdateWatermarkPositionRunnable.initDisplay(true);
            }
        } else if (notificationType.equals("actvitiy.music_picker.did_finish")) {
            mIsResumedAfterMusicPicker = true;
        } else if (notificationType.equals("activity.music_picker.canceled")) {
            // A cancelled picker sets both the resumed and the cancelled flags.
            mIsResumedAfterMusicPicker = true;
            mWasMusicPickerCanceled = true;
        }
    }
}
