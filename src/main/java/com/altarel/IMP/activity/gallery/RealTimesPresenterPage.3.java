package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.RemixDialog;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;

/**
 * Hosts playback of a RealTimesGroup composition. A CompositionPlayer is driven from Choreographer
 * frame callbacks and rebuilt whenever the surface, the composition or the player mode changes.
 * Teardown and state resets run under mLock.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener,
RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2,
LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    /**
     * PLAYING is normal preview and VOICE_RECORDING is narration capture. surfaceCreated only
     * starts a player in PLAYING, and suspendPresentation picks its reset path by mode.
     */
    protected enum PlayerMode {
        PLAYING, VOICE_RECORDING
    }

    private EglCore                                 mEglCore;

    private ViewGroup                               mStartUpOverlay;

    private ViewGroup                               mControlsFrame;

    protected boolean                               mIsRecordingIntroDone;

    private ViewGroup                               mRecordingCompletionOverlay;

    private CompositionAvailabilityValidatorAsyncTask mCompositioinValidator;

    private boolean                                 mIsEglInitComplete          = false;

    private FadingProgressBar                       mFadingProgressBar;

    private Runnable                                mDoPlayRunnable;

    private ViewGroup                               mProgressBarOverlay;

    private ViewGroup                               mPlaybackPausedOverlay;

    private ViewGroup                               mPlaybackCompletionOverlay;

    private ViewGroup                               mRecordingPausedOverlay;

    private ViewGroup                               mRecordingHeaderOverlay;

    private ViewGroup                               mCountdownOverlay;

    private RealTimesConfigurationController        mConfigController;

    private RealTimesPlayerControlsView             mPlayerControlsView;

    private RealTimesSurfaceView                    mPlayerSurfaceView;

    private View                                    mStartPresentationButton;

    private TextView                                mShareActionButton;

    private TextView                                mShareYourStoryActionButton;

    private TextView                                mSaveItActionButton;

    private TextView                                mSaveOnRecordingPauseActionButton;

    private TextView                                mSaveOnRecordingCompletionActionButton;

    private TextView                                mEditScenesActionButton;

    private View                                    mCancelRecordingButton;

    private TextView                                mCommitRecordingActionButton;

    private TextView                                mRecordAgainOnRecordingPauseActionButton;

    private TextView                                mRecordAgainOnRecordingCompletionActionButton;

    private TextView                                mResumeRecordingActionButton;

    private ImageView                               mArtworkThumbnail;

    private ImageView                               mWatermarkOverlay;
    private ImageView                               mWatermarkOverlayBackupRef;
    
    private boolean                                 mUpdateLastSavedDataOnCompositionResolve;

    private Runnable                                mDoPauseRunnable;

    private boolean                                 mIsSeekToPositionIssued;

    /**
     * Frame time in nanoseconds; -1 until the first update.
     */
    private long                                    mLastSeekBarUpdate          = -1;

    private PowerManager.WakeLock                   mWakeLock;

    /**
     * Starts true; while true, surfaceChanged only records the size.
     */
    private boolean                                 mIsPlaybackStopped          = true;

    private int                                     mSurfaceWidth;

    private int                                     mSurfaceHeight;

    private boolean                                 mShouldConsumeAutoStartMode;

    private final Object                            mLock                       = new Object();

    /**
     * -1 means no saved position. pausePresentation stores the current position here and
     * composition changes reset it to -1.
     */
    private int                                     mOnSuspendPosition          = -1;

    /**
     * -1 means no saved position; reset to -1 on every composition change.
     */
    private int                                     mOnReleaseResourcesPosition = -1;

    /**
     * Set when a composition change tears down a live player. Cleared on suspend and before the
     * recording-mode teardown.
     */
    private boolean                                 mShouldRestartPlaybackOnStop;

    private TextView                                mCountdownTextView;

    private CountdownTimer							mCountDownTimer;

    private PlayerMode                              mPlayerMode                 = PlayerMode.PLAYING;

    private boolean                                 mIsPlaybackCompleted;

    private MediaItem                               mRecordingAudioItem;

    private boolean                                 mIsPlaybackRequested;

    private boolean                                 mIsPlaybackReady;

    private View                                    mCancelUpsellHeaderOverlayButton;

    private Button                                  mUpsellHeaderOverlayButton;

    private SurfaceHolder                           mSurfaceHolder;

    private boolean                                 mIsSuspended;

    private boolean                                 mIsPaused;

    private TextView                                mProgressText;

    private boolean                                 mWasPausedBeforeEdit;

    private boolean                                 mWasMusicPickerCanceled;

    private boolean                                 mIsResumedAfterMusicPicker;

    private boolean                                 mIsNetworkDisconnected;

    private boolean                                 mWasPlayingPriorToSeek;

    /**
     * Starts at 1 and grows by one on every resetEngineForCompositionChange, so two changes give
     * 3.
     */
    private int mVideoPlayCount = 1;
    
    private Runnable			mAnimateRecordingButtonRunnable;
    private Runnable			mStartPlaybackRunnable;
    private boolean				mIsUserRequestedPause;
    /**
     * Set by surfaceChanged when the new size cannot be applied yet.
     */
    private boolean				mResetSurfaceSizeBeforePlayback;
    private int					mRemixCount;
    private Composition			mComposition;
    private CompositionPlayer	mCompositionPlayer;
    private UpdateWatermarkPositionRunnable		mUpdateWatermarkPositionRunnable;
    
    @Override
    public final void onClick(View v) {
        if (v == mStartPresentationButton) {
            handlePlaybackAction();
        }
        else if (v == mShareActionButton || v == mShareYourStoryActionButton) {
            handleShareAction();
        }
        else if (v == mSaveItActionButton) {
            // Overwrites only an already saved group when config allows it; otherwise it saves as
            // new.
            if(getBoundMediaEntity().isSavedRealTimesGroup() && ConfigManager2.getConfig().isSaveOverwriteEnabled()){
                performSaveAction();
            } else {
                performSaveAsAction();
            }
        }
        else if (v == mEditScenesActionButton) {
            handleEditScenesAction();
        }
        else if (v == mRecordAgainOnRecordingPauseActionButton || v == mRecordAgainOnRecordingCompletionActionButton) {
            handleRecordAgainAction();
        }
        else if (v == mResumeRecordingActionButton) {
            handleResumeRecordingAction();
        }
        else if (v == mCommitRecordingActionButton || v == mSaveOnRecordingPauseActionButton || v == mSaveOnRecordingCompletionActionButton) {
            handleCommitRecordingAction();
        }
        else if (v == mCancelRecordingButton) {
            handleCancelRecordingAction();
        }
        else if (v == mUpsellHeaderOverlayButton) {
            handleUpsellHeaderOverlayButtonClick();
        }
        else if (v == mCancelUpsellHeaderOverlayButton) {
            handleCancelUpsellHeaderOverlayButtonClick();
        }
    }
    
    @Override
    public final boolean surfaceViewOnDoubleTap(MotionEvent e) {
        toggleAspectMode();
        return true;
    }

    @Override
    public final void doDestroy() {
        // Engine teardown comes first, with listeners detached, before the views the callbacks
        // touch are dropped.
        synchronized (mLock) {
            doEngineCleanup(true, true);
            
            if(mArtworkThumbnail != null){
                mArtworkThumbnail.setImageBitmap(null);
                mArtworkThumbnail = null;
            }
            if (mPlayerControlsView != null) {
                mPlayerControlsView.doCleanup();
                mPlayerControlsView = null;
            }

            if (mPlayerSurfaceView != null) {
                mPlayerSurfaceView.doCleanup();
                mPlayerSurfaceView = null;
            }
            
            if (mCompositioinValidator != null) {
                mCompositioinValidator.cancel(true);
                mCompositioinValidator = null;
            }
            
            if (mConfigController != null) {
                mConfigController.doCleanup();
                mConfigController = null;
            }

            this.mFadingProgressBar = null;
            this.mRecordingCompletionOverlay = null;
            this.mControlsFrame = null;
            this.mPlaybackPausedOverlay = null;
            this.mPlaybackCompletionOverlay = null;
            this.mRecordingPausedOverlay = null;
            this.mRecordingHeaderOverlay = null;
            this.mProgressBarOverlay = null;
            this.mCountdownOverlay = null;
            this.mStartUpOverlay = null;
            this.mShareActionButton = null;
            this.mEditScenesActionButton = null;
            this.mSaveItActionButton = null;
            this.mStartPresentationButton = null;
            this.mCancelRecordingButton = null;
            this.mCommitRecordingActionButton = null;
            this.mProgressText = null;
            this.mCountdownTextView = null;
            this.mCountdownOverlay = null;
            this.mCountDownTimer = null;
            this.mRecordAgainOnRecordingCompletionActionButton = null;
            this.mRecordAgainOnRecordingPauseActionButton = null;
            this.mCommitRecordingActionButton = null;
            this.mWatermarkOverlay = null;
            this.mWatermarkOverlayBackupRef = null;
            this.mSaveOnRecordingCompletionActionButton = null;
            this.mResumeRecordingActionButton = null;
            this.mShareYourStoryActionButton = null;
            this.mSaveOnRecordingPauseActionButton = null;

            mDoPauseRunnable = null;
            mDoPlayRunnable = null;
            mStartPlaybackRunnable = null;
            mAnimateRecordingButtonRunnable = null;
            mUpdateWatermarkPositionRunnable = null;
            mPageController = null;
        }

        // Wake lock release and observer removal run outside mLock.
        CompositionPlayer.releaseWakeLock(mWakeLock);

        NotificationCenter nc = NotificationCenter.getInstance();
        // Each name must match the one this page observes under, or the removal has no effect.
        nc.removeObserver(this, "com.altarel.nm.didConnect");
        nc.removeObserver(this, "com.altarel.nm.didDisconnect");
        nc.removeObserver(this, "app.screen_orientation_changed");
        nc.removeObserver(this, "actvitiy.music_picker.did_finish");
        nc.removeObserver(this, "activity.music_picker.canceled");

        ChromeController.getInstance().removeListener(this);
    }
    
    @Override
    public final void realTimesGroupDidUpdateProgress(RealTimesGroup group, final int version, final float progress) {
        // Progress may arrive off the UI thread, so it is posted to the activity. The root view
        // check skips pages already torn down.
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (getRootView() != null) {
                    // Progress is a fraction, and the cast truncates, so 0.375 shows "37%".
                    mFadingProgressBar.setText((int) (progress * 100) + "%");
                }
            }
        });
    }

    /**
     * Starts only when playback is requested and ready and a player exists. Returns false if the
     * root view is gone even when everything else holds.
     */
    public final boolean startVideoIfNeeded() {
        boolean didStart = true;
        if (!mIsPlaybackRequested || !mIsPlaybackReady || mCompositionPlayer == null) {
            didStart = false;
        }
        else if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
            // In recording mode, resuming also hides the paused overlay.
            hideRecordingPausedOverlay();
        }

        if (didStart) {

            if (getRootView() != null) {
                dismissProgress(true);

                hidePlaybackCompletionOverlay();

                this.hideStartupOverlay();

                setKeepScreenOn(true);
            }
            else {
                didStart = false;
            }
        }

        return didStart;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {	
        // syncPlayback runs once per vsync. When the player is null the method returns without
        // re-posting, which ends the frame loop.
        if (mCompositionPlayer != null) {
            mCompositionPlayer.syncPlayback(frameTimeNanos);
        }
        else {
            return;
        }

        if (mCompositionPlayer != null) {
            final CompositionPlayer vp = mCompositionPlayer;

            // remember the frame time at most every 100 ms while playing
            if (vp.isPlaying() && frameTimeNanos - mLastSeekBarUpdate > 100000000L) {
                mLastSeekBarUpdate = frameTimeNanos;
            }

            // Choreographer callbacks fire once, so the callback re-registers every frame until
            // doEngineCleanup removes it.
            Choreographer.getInstance().postFrameCallback(this);
        }

    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The size is always stored so it can be applied once playback is running.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Resizing is deferred until a player exists, is prepared and is not stopped.
        if(mCompositionPlayer == null || !mIsPlaybackReady || mIsPlaybackStopped) {
        	mResetSurfaceSizeBeforePlayback = true;
        } else {
        	setNewSurfaceSize();
    	}
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {  	
        mSurfaceHolder = holder;

        // Recording mode builds its own player in resetEngineForRecordingMode.
        if (mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Passing true drops the holder and EGL state. Listeners stay attached because destroyAll
        // is false.
        doEngineCleanup(true, false);
    }

    @Override
    public final void pausePresentation() {
        // Calls are idempotent. The flag is set even when no player is ready so the next resume
        // still pairs with this pause.
        if (mIsPaused) {
            return;
        }
        mIsPaused = true;
        mIsUserRequestedPause = false;

        if (!mIsPlaybackReady || mCompositionPlayer == null) {
            return;
        }

        // Records whether playback was running so a resume can restore it.
        mWasPlayingPriorToSeek = mCompositionPlayer.isPlaying();
        mCompositionPlayer.pause();

        if (mComposition != null) {
            mOnSuspendPosition = mCompositionPlayer.getCurrentPosition();
            
            // Pending work is flushed only when the player was already paused before this call.
            if (!mWasPlayingPriorToSeek) {
                mCompositionPlayer.flushPending();
            }
        }

        // While recording, the screen stays on and only the record-button animation stops.
        if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
            if (mPlayerControlsView != null) {
                mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
            }
        }
        else {
            setKeepScreenOn(false);
        }
    }

    @Override
    public final void suspendPresentation() {
        // Idempotent like pause. In PLAYING the engine is torn down only when fully ready, and it
        // is not rebuilt here. In recording mode a suspend cancels the recording.
        if (mIsSuspended) {
            return;
        }
        mIsSuspended = true;

        mIsSeekToPositionIssued = false;
        mShouldRestartPlaybackOnStop = false;

        if (mPlayerMode == PlayerMode.PLAYING) {
            if (mIsPlaybackReady && mCompositionPlayer != null && mComposition != null) {
                doEngineCleanup(false, false);
            }
            resetEngineForCleanStart(false);
        }
        else {
            resetEngineForCanceledRecording();
        }
    }

    @Override
    public final void resumePresentationAfterPause() {
        if (!mIsPaused) {
            return;
        }
        mIsPaused = false;

        // On return from the music picker, playback is treated as running before the picker
        // opened. A canceled pick rebuilds the player only once EGL is initialised.
        if (mIsResumedAfterMusicPicker) {
            mIsResumedAfterMusicPicker = false;
            mWasPlayingPriorToSeek = true;

            if (mWasMusicPickerCanceled) {
                mWasMusicPickerCanceled = false;

                if (mIsEglInitComplete) {
                    initCompositionPlayer();
                }
                configAudioTracksDidCancelChange(false, 0);
            } 
        }
        else if (!isPlaybackCompletionOverlayActive()) {
            if (mShouldConsumeAutoStartMode) {
                showStartupOverlay();
            }
            else if (GalleryViewController.isActiveDialog()) {
                requestPlayback();
            }
        }
    }

    @Override
    public final void resumePresentationAfterSuspend() {
        if (!mIsSuspended) {
            return;
        }
        mIsSuspended = false;

        dismissProgress(false);

        // Resumes after the music picker are handled by resumePresentationAfterPause.
        if (mIsResumedAfterMusicPicker) {
            // ignore this resume
        }
        else if (mPlayerMode == PlayerMode.PLAYING) {
            // The composition is rebuilt only if a composition change or teardown cleared it.
            if (mComposition == null) {
                startCompositionInitialization();
            }
        }
    }

    /**
     * Returns false without showing the dialog when the controls view is gone.
     */
    private boolean handleRemixOptions() {
        final boolean didStart;
        
        if (mPlayerControlsView != null) {
            final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();

            final RemixDialog remixDialog = new RemixDialog();

            setWasPausedBeforeEdit();
            remixDialog.present(rtg, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
                    
                    // Result 1 applies the remix; any other result resumes the previous playback
                    // state.
                    if (modalResult == 1) {
                        
                        final RemixDialog dialog = (RemixDialog) viewController;
                        final Integer purchaseResult = dialog.getPurchaseResult();
                        saveStableState(rtg);
                     
                        // Theme changes are saved before playback restarts.
                        final Theme theme = getTheme();
                        theme.setSceneOrderShuffledOnRemix(dialog.isShuffleScenes());
                        theme.setTrackChangedOnRemix(dialog.isRandomizeMusic());
                        theme.updateTargetDuration(dialog.getDuration());
                        saveThemeSettings();

                        final Runnable onSuccessAction = new Runnable() {
                            @Override
                            public void run() {
                                // The restart runs 400 ms after the dialog closes.
                                getRootView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartPlaybackWithRemix();
                                    }
                                }, 400);
                            }
                        };

                        // With a purchase result, the restart waits for the purchase handling to
                        // run onSuccessAction.
                        if(purchaseResult != null){
                            mUpdateLastSavedDataOnCompositionResolve = true;
                            handleStorySettingChangedWithPurchase(purchaseResult, onSuccessAction);
                        } else {
                            onSuccessAction.run();
                        }
                    }
                    else {
                    	restartPlayerAfterReleaseIfNeeded();
                    }
                }
            });
            didStart = true;
        }
        else {
            didStart = false;
        }
        
        return didStart;
    }
    
    private Theme getTheme(){
        final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
        return rtg.getTheme();
    }
    
    private void restartPlaybackWithRemix() {
    	// Does nothing without a composition. Otherwise it counts the remix and rebuilds the
    	// composition.
    	if (mComposition == null) {
    		return;
    	}
    	mRemixCount++;
    	resetEngineForCompositionChange();
    }

    private void restartPlayerAfterReleaseIfNeeded() {       
    	// A completed playback stays on its completion overlay.
    	if (!mIsPlaybackCompleted) {      
    	    
            // Playback that was running before the edit resumes after 330 ms.
            if (!mWasPausedBeforeEdit) {
                getRootView().postDelayed(mDoPlayRunnable, 330);
            }
            else if (!mIsPlaybackReady) {
                // If playback was paused and its player released, the player is rebuilt and
                // playback requested on a later pass of the UI loop.
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initCompositionPlayer();
                        requestPlayback();
                    }
                }, 0);
            }
        }
    }

    private void doEngineCleanup(boolean isSurfaceDestroyed, boolean destroyAll) {
        doEngineCleanup(isSurfaceDestroyed, destroyAll, false);
    }

    /**
     * Runs under mLock. mIsPlaybackReady is cleared first so startVideoIfNeeded and surfaceChanged
     * treat the player as gone. The frame callback is removed before shutdown so doFrame never
     * drives a player that is shut down. Afterwards mCompositionPlayer is null and a new player
     * needs initCompositionPlayer.
     */
    private void doEngineCleanup(boolean isSurfaceDestroyed, boolean destroyAll, boolean resetEngine) {
        synchronized (mLock) {
            mIsPlaybackReady = false;

            // Only a destroyed surface drops the holder and the EGL state; suspend and composition
            // changes keep them for the next player.
            if (isSurfaceDestroyed) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                Choreographer.getInstance().removeFrameCallback(this);

                mCompositionPlayer.shutdown(isSurfaceDestroyed);
                mCompositionPlayer.release3();
                
                if (resetEngine) {
                	mCompositionPlayer.reset();
                }

                // Listeners are detached only on full destruction; otherwise the old player keeps
                // its listeners.
                if (destroyAll) {
                    mCompositionPlayer.setErrorListener((ErrorListener2) null);
                    mCompositionPlayer.setPlaybackListener((PlaybackListener) null);
                    mCompositionPlayer.setPreparedListener((PreparedListener) null);
                    mCompositionPlayer.setInfoListener((InfoListener) null);
                    mCompositionPlayer.setLastFrameListener((LastFrameListener) null);
                }

                mCompositionPlayer = null;
            }
        }
    }

    /**
     * Deletes any earlier narration file first. The narration is then started on the composition,
     * the old player is stopped and fully reset with its listeners removed, and a fresh player is
     * built before the countdown appears.
     */
    private void resetEngineForRecordingMode() {
        final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
        rtg.deleteAssociatedVoiceNarrationFile();

        saveThemeSettings();

        setAlternateHeaderView(getRecordingOverlayHeaderView());
        this.setCurrentMode(PlayerMode.VOICE_RECORDING);

        mPlayerControlsView.hideConfigurationFrame(false);
        mCommitRecordingActionButton.setEnabled(false);
        setControlsFrameVisible(true);
        showOverlay(-1);

        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
            mPlayerControlsView.setCanDisplayVolumeBar(false);
        }

        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;

            mIsSeekToPositionIssued = false;
            mComposition.startNarration(mRecordingAudioItem.getAssetUrl());

            if (mCompositionPlayer != null) {
                mCompositionPlayer.stopComposition();
                // Cleared so this stop is not followed by a restart.
                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }

            initCompositionPlayer();

            showCountdownOverlay();
        }
    }

    /**
     * Cancels the countdown, returns to PLAYING and hides all recording overlays. The original
     * audio track is restored and the narration cleared from the theme before the composition is
     * rebuilt.
     */
    private void resetEngineForCanceledRecording() {
        if (mCountDownTimer != null) {
            mCountDownTimer.doCleanup();
            mCountDownTimer = null;
        }
        
        setAlternateHeaderView(null);
        this.setCurrentMode(PlayerMode.PLAYING);

        hideRecordingCompletionOverlay();
        hideRecordingPausedOverlay();
        hideCountdownOverlay();

        if (mComposition != null) {
            mComposition.restoreAudioTrack();
        }
        
        final Theme theme = getTheme();
        theme.clearVoiceNarration();
        
        resetEngineForCompositionChange();
    }
    
    /**
     * Playback reached its end. Marks it completed so later resumes leave the completion overlay
     * and post-roll popup in place.
     */
    private void resetEngineForRestart() {
        
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }

        mIsNetworkDisconnected = false;

        mIsPlaybackCompleted = true;
        showOverlay(-1);
        
        showPlaybackCompletionOverlay();
        
        showPostRollPopupIfNeeded();
    }
    
    private void showPostRollPopupIfNeeded() {
    	final ConfigManager2 config = ConfigManager2.getConfig();
        final PostrollPopupInfo ppi = config.getPopupInfo(mActivity);
        
        // A popup is shown only when the configuration supplies one.
        if (ppi != null) {
        	final ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
                    try {
                        // Result 1 runs the confirm action and 0 runs the cancel action. The
                        // player is dismissed either way.
                        if (modalResult == 1) {
                            Runnable runnable = ppi.getConfirmActionRunnable();
                            if (runnable != null) {
                                runnable.run();
                            }
                        } else if (modalResult == 0) {
                            Runnable runnable = ppi.getCancelActionRunnable();
                            if (runnable != null) {
                                runnable.run();
                            }
                        }

                        dismissPlayer();
                    } catch (Exception e) {/* don't crash on post roll actions */}                               
                }
            };
            
            final String title = ppi.getTitle();
            final String message = ppi.getMessage();
            final String positiveText = ppi.getConfirmActionText();
            final String negativeText = ppi.getCancelActionText();
            AlertDialogController.showListAlert(title, message, positiveText, negativeText, null, handler);
        }
    }

    /**
     * initializeEngine rebuilds the player only when one existed before.
     */
    private void resetEngineForCleanStart(boolean initializeEngine) {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }

        mIsNetworkDisconnected = false;
        showProgress(false);

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);

            if (initializeEngine) {
                initCompositionPlayer();
            }
        }

        showOverlay(-1);
    }

    private void resetEngineForDisconnectedState() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }
        dismissProgress(false);

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }

        // Set after the teardown so later overlays show the disconnected state.
        mIsNetworkDisconnected = true;
        showOverlay(-1);
    }

    /**
     * Clears the composition, narration item and saved positions, so the new composition starts
     * from the beginning.
     */
    public final void resetEngineForCompositionChange() {

        mVideoPlayCount++;

        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
            setControlsEnabled(false);
        }

        synchronized (mLock) {
            mIsNetworkDisconnected = false;

            mIsSeekToPositionIssued = false;

            mComposition = null;
            mRecordingAudioItem = null;

            mOnReleaseResourcesPosition = -1;
            mOnSuspendPosition = -1;

            // With a live player, the restart is left to the stop path via
            // mShouldRestartPlaybackOnStop. Without one, playback is requested and initialization
            // starts directly.
            if (mCompositionPlayer != null) {
                mShouldRestartPlaybackOnStop = true;
                doEngineCleanup(false, false);
            }
            else {
                requestPlayback();
                startCompositionInitialization();
            }

            hidePlaybackCompletionOverlay();

            showProgress(true);
        }

        showOverlay(RealTimesPlayerControlsView.getDefaultOverlayTimeout());
    }

}
