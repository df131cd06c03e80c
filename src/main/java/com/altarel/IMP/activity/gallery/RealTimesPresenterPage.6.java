package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.FinalPremiumAndUnlimitedView;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery page that plays a RealTimes composition, or records voice over it, and drives the
 * overlays, watermark and player controls from engine callbacks.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener,
        RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener,
        PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    private ImageView mArtworkThumbnail;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;
    private boolean mShouldRestartPlaybackOnStop;
    private ViewGroup mStartUpOverlay;
    private ViewGroup mProgressBarOverlay;
    private TextView mProgressText;
    private FadingProgressBar mFadingProgressBar;
    private View mStartPresentationButton;
    private long mCurrentDuration;
    /**
     * Starts at 1 for the first play and is raised on each replay from the completion overlay.
     */
    private int mVideoPlayCount = 1;
    private Composition mComposition;

    private ImageView mWatermarkOverlay;
    private ImageView mWatermarkOverlayBackupRef;

    /**
     * Read and written only through the synchronized setter and getter. A value of zero means not
     * editing.
     */
    private volatile int mIsEditingCount;

    private RealTimesPlayerControlsView mPlayerControlsView;

    private boolean mIsUserSeeking;

    private boolean mWasPlayingPriorToSeek;

    private boolean mIsPlaybackReady;

    private boolean mIsPlaybackStopped = true;

    private boolean mShouldConsumeAutoStartMode;

    private boolean mIsSeekToPositionIssued;

    private CompositionPlayer mCompositionPlayer;

    private Runnable mStartPlaybackRunnable;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private boolean mDidReportPlaybackActivity;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    protected boolean mIsRecordingIntroDone;
    private TextView mCommitRecordingActionButton;
    private TextView mCountdownTextView;
    private CountdownTimer mCountDownTimer;
    /**
     * -1 means no position is saved.
     */
    private int mOnSuspendPosition = -1;
    private int mOnReleaseResourcesPosition = -1;
    private boolean mIsGalleryPageActive = true;
    private boolean mIsSpecialGroupType;
    private boolean mIsUserRequestedPause;

    private void upgradePreviewStory() {
        final FinalPremiumAndUnlimitedView finalView = new FinalPremiumAndUnlimitedView();
        finalView.setTrackingAttribute("Origination", "Player_Banner");
        finalView.setPurchaseViewListener(new PurchaseViewController.PurchaseViewListener() {
            @Override
            public void purchaseViewDidFinish(int i) {
                // Any result other than 2 clears the preview flag, persists it, and saves the
                // group state.
                if (i != 2) {
                    mStoryPreviewUpgradePopover.dismiss();
                    final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                    updatePreviewState(group, false);
                    saveStableState(group);
                }
            }
        });
        finalView.showModal(null);
    }

    /**
     * Sets the preview flag on the group in memory and queues the matching flag bit change in the
     * library. Errors thrown while setting this up are logged, not rethrown.
     */
    private void updatePreviewState(final RealTimesGroup group, boolean isPreview) {
        try {
            group.beginChanges();
            group.setIsPreview(isPreview);

            MediaQuery query = new MediaQuery(1);
            // Matches exactly this group by its persistent ID, so the flag update applies to one
            // row.
            query.addPredicate(new MediaPropertyPredicate(group.getPersistentID(), MediaItemGroup.PROPERTY_PERSISTENT_ID, 0));
            List<UpdateOperation> operations = new ArrayList<UpdateOperation>(1);
            // 8388608 is the preview bit in the entity flags
            if (isPreview) {
                // 8388608 is 1 << 23, so BIT_SET and BIT_CLEAR touch only that single flag bit.
                UpdateOperation op = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_SET);
                operations.add(op);
            } else {
                UpdateOperation op = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR);
                operations.add(op);
            }

            // endChanges pairs with the beginChanges above. It runs when the async save reports
            // back, whether or not the save failed, because the exception is not checked.
            MediaSaveListener veresionChangesSaveListener = new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary library, Exception exception) {
                    group.endChanges();
                }
            };
            MediaLibrary.getInstance().updateQueryAsync(query, operations, veresionChangesSaveListener);
        } catch (Exception e) {
            TagLogger.error("RP-RealTimes", "updatePreviewState error " + e);
        }
    }

    /**
     * Returns false when no entity is bound.
     */
    private boolean isStoryPreview() {
        MediaEntity group = getBoundMediaEntity();
        if (group != null) {
            return group.isPreview();
        } else {
            return false;
        }
    }

    private void setArtworkImage(final Bitmap bitmap) {
        if (null != mArtworkThumbnail) {
            mArtworkThumbnail.post(new Runnable() {
                @Override
                public void run() {
                    if (mArtworkThumbnail != null && bitmap != null) {
                        mArtworkThumbnail.setImageBitmap(bitmap);
                    }
                }
            });
        }

    }


    /**
     * Puts back the view kept in the backup reference, shows it, and reapplies the last surface
     * position.
     */
    private void restoreWatermarkOverlay() {
        mWatermarkOverlay = mWatermarkOverlayBackupRef;
        showWatermarkOverlay();
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    /**
     * Pending position updates are removed before the reference is cleared. Once mWatermarkOverlay
     * is null, show and hide do nothing until restoreWatermarkOverlay puts the view back from the
     * backup reference.
     */
    private void disableWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable != null) {
                mWatermarkOverlay.removeCallbacks(mUpdateWatermarkPositionRunnable);
            }
            mWatermarkOverlay.setVisibility(View.GONE);
            mWatermarkOverlay = null;
        }
    }

    private void showWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, because disableWatermarkOverlay can null
                    // the field between post and run.
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void hideWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setWatermarkPosition(int x, int y) {
        if (mWatermarkOverlay != null) {
            // Created lazily and reused. Each call stores the newest surface position and posts
            // the same runnable again.
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(x, y);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    private void showStartupOverlay() {
        // Progress is dismissed with false so that showing the startup overlay never starts
        // playback.
        dismissProgress(false);
        if (mStartUpOverlay != null) {
            mStartUpOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showStartupOverlay");
                    if (mStartUpOverlay != null) {
                        mStartPresentationButton.setVisibility(View.VISIBLE);
                        mStartUpOverlay.setVisibility(View.VISIBLE);
                        // Fades in to full alpha over 350 ms. hideStartupOverlay resets alpha to 0
                        // so that the next show fades in again.
                        mStartUpOverlay
                                .animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    }
                }
            });
        }
    }

    private void hideStartupOverlay() {
        if (mStartUpOverlay != null) {
            mStartUpOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideStartupOverlay");
                    if (mStartUpOverlay != null && mStartUpOverlay.getVisibility() != View.GONE) {
                        mStartPresentationButton.setVisibility(View.GONE);
                        mStartUpOverlay.setAlpha(0f);
                        mStartUpOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The startup and paused overlays are hidden first so that only the progress overlay is
     * visible.
     */
    private void showProgress(final boolean showProgressText) {
        hideStartupOverlay();
        hidePlaybackPausedOverlay();
        if (mProgressBarOverlay != null) {
            mProgressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showProgress");
                    // The overlay is initialised only when it is not already visible. While it
                    // stays visible, a later call cannot change whether the progress text is
                    // shown.
                    if (mProgressBarOverlay != null && mProgressBarOverlay.getVisibility() != View.VISIBLE) {
                        mProgressBarOverlay.setVisibility(View.VISIBLE);
                        mProgressText.setVisibility(showProgressText ? View.VISIBLE : View.INVISIBLE);
                        mFadingProgressBar.setText(null);
                        mFadingProgressBar.show();
                    }
                }
            });
        }
    }

    private void dismissProgress(final boolean startPlayback) {
        hidePlaybackPausedOverlay();
        if (mProgressBarOverlay != null) {
            mProgressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage dismissProgress");
                    if (mProgressBarOverlay != null) {
                        if (mProgressBarOverlay.getVisibility() != View.GONE) {
                            mProgressBarOverlay.setVisibility(View.GONE);
                            mFadingProgressBar.setText(null);
                            mFadingProgressBar.hide();
                        }
                        // Only a dismissal requesting playback re-enables the header and editing
                        // buttons, then posts the start runnable behind this one.
                        if (startPlayback) {
                            setHeaderOptionsEnabled(true);
                            mPlayerControlsView.setTitleButtonEnabled(true);
                            mPlayerControlsView.setRemixButtonEnabled(true);
                            mPlayerControlsView.setConfigButtonEnabled(true);
                            mPlayerControlsView.setFilterMusicButtonEnabled(true);
                            mPlayerControlsView.setFilterContentButtonEnabled(true);
                            mProgressBarOverlay.post(mStartPlaybackRunnable);
                        }
                    }
                }
            });
        }
    }

    private void showNotConnectedAlertForCompositionPrepare() {
        AlertDialogController.showSingleButtonAlertRes(R.string.cloud_not_connected, R.string.realtimes_no_conn, R.string.ok, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // The engine is reset after the alert closes, whatever the result.
                resetEngineForDisconnectedState();
            }
        });
    }

    private void dismissPlayer() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        finishPresentation();
        // Special group types cancel through the invocation manager. Other types dismiss the
        // player only when configuration asks for it.
        if (mIsSpecialGroupType) {
            PlayerInvocationManager.getInstance().cancelAndFinish();
        } else if (!mIsSpecialGroupType && ConfigManager2.getConfig().shouldDismissPlayerOnFinish()) {
            // A cast disconnect failure is logged and does not stop the player from being
            // dismissed.
            try {
                if (ChromeController.isCastAvailable()) {
                    ChromeController.getInstance().disconnect();
                }
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "Error disconnecting chromecast: " + e);
            }
            PlayerInvocationManager.getInstance().dismissPlayer(group);
        }
    }

    /**
     * Editing mode is a nesting counter rather than a flag, so overlapping editors can each enter
     * and leave. Every call with true must be matched by exactly one call with false, or
     * getIsEditingMode stays true.
     */
    private synchronized void setIsEditingMode(final boolean isEditingMode) {
        if (isEditingMode) {
            mIsEditingCount++;
        } else {
            mIsEditingCount--;
        }
    }

    private synchronized boolean getIsEditingMode() {
        return (0 != mIsEditingCount);
    }

    private void saveThemeSettings() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        group.prepareForSave();
    }

    @Override
    public final void onPrepared(final MediaProducerWrapper wrapper, boolean startImmediate) {
        TagLogger.debug("RP-RealTimes", "Playback prepared. StartImmediate=" + startImmediate);
        // Only the composition player marks playback ready. Prepare events from other producer
        // types are ignored.
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            mIsPlaybackReady = true;
            if (mPlayerControlsView != null) {
                mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PREPARED);
            }
            mCurrentDuration = getDuration();
            if (mPlayerMode == PlayerMode.PLAYING) {
                startVideoIfNeeded();
            } else {
                // In recording mode, the countdown begins 500 ms after prepare instead of playback
                // starting.
                mPlayerControlsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRecordingCountdown();
                    }
                }, 500);
            }

        }
    }

    private void startRecordingCountdown() {
        mCountDownTimer = new CountdownTimer(3000L, 1000, new CountdownTimer.TickHandler() {
            @Override
            public void onTick(final long remainingTicks) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCountdownTextView.setText(String.valueOf(remainingTicks));
                    }
                });
            }

            @Override
            public void onCountdown() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check makes the cleanup run once, and the timer is dropped
                        // after countdown.
                        if (null != mCountDownTimer) {
                            mCommitRecordingActionButton.setEnabled(true);
                            mCountdownTextView.setText("");
                            mCountDownTimer.doCleanup();
                            mCountDownTimer = null;
                        }
                    }
                });
                // Unlocks the recording start and pause buttons, which are ignored until this flag
                // is set.
                mIsRecordingIntroDone = true;
                hideRecordingPausedOverlay();
                hideRecordingCompletionOverlay();
                hideCountdownOverlay();
                requestPlayback();
            }
        });
        mCountDownTimer.start();
    }

    @Override
    public final void onLastFrameSaved(final Bitmap bitmap) {
        // A null bitmap passes through, and setArtworkImage then leaves the artwork unchanged.
        setArtworkImage(null != bitmap ? Bitmap.createBitmap(bitmap) : null);
    }

    @Override
    public final void onPlaybackStarted(boolean isResuming) {
        TagLogger.debug("RP-RealTimes", "Playback started. IsResuming=" + isResuming);
        mIsPlaybackStopped = false;

        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PLAYING);
            // Recording and editing use the configured overlay timeout, an active gallery page
            // uses 1500 ms, and an inactive page passes -1.
            if (mPlayerMode == PlayerMode.VOICE_RECORDING || getIsEditingMode()) {
                showOverlay(getOverlayTimeOut());
            } else if (mIsGalleryPageActive) {
                showOverlay(1500);
            } else {
                showOverlay(-1);
            }
            showWatermarkOverlay();
        }
        // A value other than -1 is a position saved when playback was suspended. It is replayed
        // once as a seek on the next start and then reset to -1. The seek sets
        // mIsSeekToPositionIssued, so controls stay disabled until onSeekComplete.
        if (-1 != mOnSuspendPosition) {
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seek(mOnSuspendPosition);
            mOnSuspendPosition = -1;
        }
        // Same one-shot replay for the position saved when resources were released. If both
        // positions are set, both seeks are issued in this order, and the later one decides where
        // playback resumes.
        if (-1 != mOnReleaseResourcesPosition) {
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seek(mOnReleaseResourcesPosition);
            mOnReleaseResourcesPosition = -1;
        }
        if (!mIsSeekToPositionIssued && !shouldShowCoachmarkPopover()) {
            //if we issued seek, we allow the onSeek event to control the enable/disable. if no seek, and no matter who requested the playback-start, we need to enable immediately
            setControlsEnabled(true);
        }

        // if requested playback, while we are in editing mode, need to pause here again.
        if ((getIsEditingMode() || !mIsGalleryPageActive)) {
            requestPause(false);
        }
        if (null != mPlayerControlsView && mPlayerControlsView.isShowingCoachmarkPopup()) {
            // Posted so the pause runs after this callback returns, while the coach mark popup is
            // shown.
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    requestPause(false);
                }
            });
        }
        // The view is tracked at most once per page instance, however many times playback starts.
        if (false == mDidReportPlaybackActivity) {
            mDidReportPlaybackActivity = true;
            EventTracker.getInstance().trackView(getBoundMediaEntity());
        }
    }

    @Override
    public final void onPlaybackPaused() {
        TagLogger.debug("RP-RealTimes", "Playback paused.");
        // While the user is dragging the seek bar, pause events do not switch the controls to
        // PAUSED. This keeps a seek-induced pause from flickering the UI.
        if (mPlayerControlsView != null && !mIsUserSeeking) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PAUSED);
            if (mPlayerMode != PlayerMode.VOICE_RECORDING) {
                // The paused overlay appears only for pauses the user asked for, and never in
                // voice recording mode.
                if (mIsUserRequestedPause) {
                    showPlaybackPausedOverlay();
                }
            }
        }
    }

    @Override
    public final void onPlaybackStopped(boolean completed) {
        TagLogger.debug("RP-RealTimes", "Playback stopped. Completed=" + completed);
        hideWatermarkOverlay();
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(completed ? RealTimesPlayerControlsView.PlaybackState.COMPLETED : RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }
        mIsPlaybackStopped = true;

        // The restart request is consumed once and takes precedence over completion handling. In
        // voice recording mode the flag is still cleared, but no restart happens.
        if (mShouldRestartPlaybackOnStop) {
            mShouldRestartPlaybackOnStop = false;
            if (mPlayerMode == PlayerMode.PLAYING) {
                requestPlayback();
                startMediaUrlResolving(getBoundMediaEntity(), true);
            }
        } else if (completed) {
            // On completion, recording mode shows its completion overlay instead of resetting the
            // engine.
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                showRecordingCompletionOverlay();
            } else {
                resetEngineForRestart();
            }
        }
    }

    @Override
    public final void onSeekComplete(MediaProducerWrapper wrapper) {
        TagLogger.debug("RP-RealTimes", "Seek completed. Was playing prior to seek=" + mWasPlayingPriorToSeek);
        // Only seeks raised by this page through mIsSeekToPositionIssued are handled here. Other
        // seek completions leave the controls and the play state untouched.
        if (mIsSeekToPositionIssued) {
            setControlsEnabled(true);
            if (mWasPlayingPriorToSeek) {
                mWasPlayingPriorToSeek = false;
                if (!getIsEditingMode()) {
                    // Playback resumes after the seek only if the gallery page is still active and
                    // a player exists. Otherwise the page shows the paused state rather than
                    // starting playback in the background.
                    if (mIsGalleryPageActive && null != mCompositionPlayer) {
                        mCompositionPlayer.start4();
                    } else {
                        showPlaybackPausedOverlay();
                        onPlaybackPaused();
                    }
                }
            } else {
                showPlaybackPausedOverlay();
                onPlaybackPaused();
            }
            mIsSeekToPositionIssued = false;
        }
    }

    @Override
    protected final CCButtonOrigin getChromecastButtonOrigin() {
        return CCButtonOrigin.GALLERY_REALTIMES;
    }

    /**
     * Always returns 0.
     */
    @Override
    public final int viewCountIncrease(String id) {
        return 0;
    }

    @Override
    public final void onRecordingPauseButtonClick() {
        // Ignored until the recording countdown has finished.
        if (mIsRecordingIntroDone) {
            requestPause(true);
        }
    }

    @Override
    public final void onRecordingStartButtonClick() {
        if (mIsRecordingIntroDone) {
            requestPlayback();
        }
    }

    private boolean requestPlaybackInternal() {
        boolean isPlaybackRequestSuccess;
        // When cast is available, playback is handed to the cast presentation and reported as
        // successful without using the local player.
        if (ChromeController.isCastAvailable()) {
            switchToChromeCastPresentation();
            isPlaybackRequestSuccess = true;
        } else {
            // Replaying after completion counts one more play and rebuilds the composition player
            // before playback is requested.
            if (isPlaybackCompletionOverlayActive()) {
                mVideoPlayCount++;
                initCompositionPlayer();
            }

            isPlaybackRequestSuccess = requestPlayback();

        }
        return isPlaybackRequestSuccess;
    }

    @Override
    public final boolean onPlayButtonClick() {
        // A manual play cancels any pending auto-start handling.
        mShouldConsumeAutoStartMode = false;
        return requestPlaybackInternal();
    }

    @Override
    public final void onTitleButtonClick() {
        if (isStoryPreview()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            // Title editing is offered only when the theme has a title slide. Otherwise the click
            // does nothing.
            if (getTheme().getTitleSlide() != null) {
                TitleSlideEditController titleSlideController = new TitleSlideEditController();
                titleSlideController.setGroup((RealTimesGroup) getBoundMediaEntity());
                titleSlideController.showModal(new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int completionStatus) {
                        // Only completion status 1 saves the theme and rebuilds the composition.
                        if (completionStatus == 1) {
                            saveThemeSettings();
                            resetEngineForCompositionChange();
                        }
                    }
                });
            }
        }
    }


    @Override
    public final boolean onPauseButtonClick() {
        return requestPause(true);
    }

    @Override
    public final void onRemixButtonClick() {
        if (shouldDisplayEnforcePurchaseDialog()) {
            displayEnforcePurchaseDialog();
        } else {
            handleRemixOptions();
        }

    }

    @Override
    public final boolean onConfigButtonClick(final RealTimesPlayerControlsView.ConfigurationSelection button, final ViewGroup popoverParentView) {
        boolean rv = false;
        // Returns true only when the click was passed on to the configuration handler. It returns
        // false with no composition, for a preview story, or when the purchase dialog is shown
        // instead.
        if (null != mComposition) {
            if (isStoryPreview()) {
                showStoryPreviewUpgradePopover(false);
            } else if (shouldDisplayEnforcePurchaseDialog()) {
                mPlayerControlsView.hideConfigurationFrame(true);
                displayEnforcePurchaseDialog();
            } else {
                handleConfigButtonClick(button, popoverParentView);

                rv = true;
            }
        }
        return rv;
    }

}
