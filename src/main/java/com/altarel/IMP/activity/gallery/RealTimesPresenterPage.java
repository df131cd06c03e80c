package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.activity.gallery.RealTimesPlayerControlsView.PlaybackState;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.widget.FadingProgressBar;

import java.io.File;

/**
 * This page plays a composition onto a SurfaceView through EGL, in either playing or
 * voice-recording mode. Choreographer and EGL window surfaces require API 18.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    private static final String MARK = "RealTimesPresenterPage ";

    /**
     * These keys name stored preferences. Renaming them loses flags users have already saved.
     */
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY = "rtcreator.should.skip.coachmark.popup";
    public static final String SHOULD_SKIP_UPSELL_HEADER_OVERLAY_PREF_KEY = "rtcreator.should.skip.upsell.header.overlay";

    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";

    private static final long FIVE_SECONDS_MILIS = 5000;

    private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
    private static final float ALPHA_OFF = 0.0f;
    private static final float ALPHA_ON = 1.0f;
    private static final long CONFIG_APPLY_DELAY = 330;
    private static final long CENTER_OVERLAY_ANIM_DURATION = 350;
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150;
    private static final long DESTROY_CONFIG_CONTROLLER_DELAY = 300;
    /**
     * Progress values run from 0 to this maximum.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * These are used to split seconds into hours and minutes. For example, 3725 s is 1 h 2 min 5
     * s.
     */
    private static final long SECONDS_IN_HOUR = 3600;
    private static final long SECONDS_IN_MINUTE = 60;
    /**
     * This marks "no saved position" for the suspend and release positions below.
     */
    private static final int POSITION_UNINITIALIZED = -1;

    protected static final int AFTER_START_OVERLAY_TIMEOUT = 1500;

    private boolean mIsEglInitComplete = false;
    private CompositionPlayer mCompositionPlayer;
    private boolean mIsPlaybackRequested;
    /**
     * Playback counts as stopped until the player first starts.
     */
    private boolean mIsPlaybackStopped = true;
    private boolean mIsPlaybackCompleted;
    private boolean mIsPlaybackReady;
    private boolean mIsErrorState;
    private boolean mIsDisplayingError;
    private boolean mIsPurchaseExecuted;
    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    private boolean mIsUserSeeking;
    private boolean mIsSeekToPositionIssued;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    private int mOverlayTimeoutOnDialogActivation;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private boolean mDidReportPlaybackActivity;
    private boolean mIsNetworkDisconnected;
    private boolean mIsPaused;
    private boolean mIsUserRequestedPause;
    private boolean mIsSuspended;
    private boolean mWasPausedBeforeEdit;
    private Theme mLastSavedTheme;
    private EglCore mEglCore;
    private EglWindowSurface mDisplaySurface;
    private SurfaceHolder mSurfaceHolder;
    private RealTimesConfigurationController mConfigController;
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;
    private boolean mWasPlayingPriorToSeek;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mRemixCount;
    private int mSelectTransitionCount;
    private GestureDetector mGestureDetector;
    private ImageView mWatermarkOverlay;
    private ImageView mWatermarkOverlayBackupRef;
    private RealTimesSurfaceView mPlayerSurfaceView;
    private ViewGroup mControlsFrame;
    private RealTimesPlayerControlsView mPlayerControlsView;

    private ViewGroup mStartUpOverlay;
    private ViewGroup mProgressBarOverlay;
    private View mStartPresentationButton;
    private TextView mProgressText;
    private FadingProgressBar mFadingProgressBar;
    private ImageView mArtworkThumbnail;
    private TextView mEditScenesActionButton;
    private TextView mSaveItActionButton;
    private TextView mShareActionButton;

    private TextView mCommitRecordingActionButton;

    /**
     * This is volatile because the count is read from more than one thread and each read must see
     * the latest write.
     */
    private volatile int mIsEditingCount;
    private boolean mIsGalleryPageActive = true;

    private ViewGroup mPlaybackCompletionOverlay;
    private TextView mShareYourStoryActionButton;
    private ViewGroup mPlaybackPausedOverlay;

    private ViewGroup mRecordingHeaderOverlay;
    private ViewGroup mCountdownOverlay;
    private TextView mCountdownTextView;
    private ViewGroup mRecordingPausedOverlay;

    private ViewGroup mRecordingCompletionOverlay;
    private TextView mSaveOnRecordingCompletionActionButton;
    private TextView mSaveOnRecordingPauseActionButton;
    private TextView mRecordAgainOnRecordingCompletionActionButton;
    private TextView mRecordAgainOnRecordingPauseActionButton;
    private TextView mResumeRecordingActionButton;
    private View mCancelRecordingButton;
    private int mCurrentRecordingMaxAmplitude;
    private Runnable mAnimateRecordingButtonRunnable;
    private CountdownTimer mCountDownTimer;
    private long mCurrentDuration;
    private MediaItem mRecordingAudioItem;
    private HelperAsyncTask mSaveRecordingAsyncTask;

    private ViewGroup mUpsellHeaderOverlay;
    private Button mUpsellHeaderOverlayButton;
    private View mCancelUpsellHeaderOverlayButton;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private boolean mUserHasConfirmedIntentionToExit;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mResetSurfaceSizeBeforePlayback;
    private boolean mShouldConsumeAutoStartMode;
    private PowerManager.WakeLock mWakeLock;
    /**
     * The page starts in playback mode. Voice recording is entered explicitly.
     */
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private boolean mShouldRestartPlaybackOnStop;
    private boolean mIsSpecialGroupType;
    private Runnable mPostPurchaseRunnable;
    private boolean mShouldUpdateLastPlayedPosition;
    private boolean mSaveResetGroupOnCompositionResolve;
    private int mCompositionResolveRequestCnt;
    private int mVideoPlayCount = 1;

    private int mHeaderTotalHeight;
    private int mFooterTotalHeight;

    private CompositionAvailabilityValidatorAsyncTask mCompositioinValidator;

    private boolean mSaved;
    private boolean mSavedAs;
    private Composition mComposition;
    private RealTimesGroup mOriginalRTGroup;
    private RealTimesGroup mLastStableGroup;

    protected boolean mIsRecordingIntroDone;

    private boolean mTitleEdited;

    private final Object mLock = new Object();
    private int mOnSuspendPosition = POSITION_UNINITIALIZED;
    private int mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;

    /**
     * A value of -1 means the seek bar has not been updated yet.
     */
    private long mLastSeekBarUpdate = -1;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    /**
     * This stays true until the first composition resolve has been handled.
     */
    private boolean mIsInitialResolve = true;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;

    // Runs one task in the background and another on the UI thread when it is done
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        public HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            mBackgroundRunnable = backgroundRunnable;
            mUiRunnable = uiRunnable;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            mUiRunnable.run();
        }
    }

    // Checks whether the composition can be played with the current connectivity
    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        public CompositionAvailabilityValidatorAsyncTask() {
        }

        @Override
        protected final Boolean doInBackground(RealTimesGroup... groups) {
            // Only the first group is checked, so execute must be given at least one.
            RealTimesGroup group = groups[0];
            if (!NetworkMonitor.getInstance().isConnected()) {
                return group.isPlayableInOfflineMode();
            }
            return true;
        }

        @Override
        protected final void onPostExecute(Boolean isAvailable) {
            if (isAvailable) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true here is required; otherwise the detector never sees the rest of the
         * gesture, and the single and double tap callbacks below never fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * This fires only after the double-tap timeout, so a double tap never also counts as a
         * single tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);
            return true;
        }

    };

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    /**
     * The page registers for connectivity, orientation and music-picker notifications. These names
     * must match the posting side character for character, or the callbacks never arrive.
     */
    public RealTimesPresenterPage(Activity hostActivity) {
        super(hostActivity);

        NotificationCenter nc = NotificationCenter.getInstance();

        nc.addObserver(this, "com.altarel.nm.didConnect");
        nc.addObserver(this, "com.altarel.nm.didDisconnect");
        nc.addObserver(this, "app.screen_orientation_changed");
        nc.addObserver(this, "actvitiy.music_picker.did_finish");
        nc.addObserver(this, "activity.music_picker.canceled");
    }

    // MediaPresenterPage

    @Override
    protected final View createPageLayout(LayoutInflater inflater) {
        // The layout is inflated without a parent, so its root layout params come from the
        // container that later hosts the page.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_page_layout, null, false);
        Resources res = rootView.getResources();

        mPlayerSurfaceView = (RealTimesSurfaceView) rootView.findViewById(R.id.player_surface);

        mPlayerSurfaceView.getHolder().addCallback(this);
        // The video surface stays behind the window, so the overlays in this layout draw on top of
        // it.
        mPlayerSurfaceView.setZOrderOnTop(false);
        
        // Taps on the surface toggle the overlay only while playing. During voice recording they
        // are ignored.
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(mPlayerMode == PlayerMode.PLAYING){
                    toggleOverlay();
                }
            }
        });
        
        // Footer overlay height
        mFooterTotalHeight = (int) res.getDimension(R.dimen.player_overlay_height);
        
        // Theme options frame adds to the footer height
        if (ConfigManager2.getConfig().isThemeOptionsEnabled()) {
            // The sum is truncated to int once, after adding both dimensions.
            mFooterTotalHeight = (int) (mFooterTotalHeight + res.getDimension(R.dimen.rt_player_theme_options_frame_height));
        }

        // Header overlay height
        mHeaderTotalHeight = (int) res.getDimension(R.dimen.player_overlay_height);

        // Recording header overlay.
        mRecordingHeaderOverlay = (ViewGroup) inflater.inflate(R.layout.recording_header_overlay, null, false);

        mCancelRecordingButton = mRecordingHeaderOverlay.findViewById(R.id.close_button);
        mCancelRecordingButton.setOnClickListener(this);

        mCommitRecordingActionButton = (TextView) mRecordingHeaderOverlay.findViewById(R.id.keep_button);
        mCommitRecordingActionButton.setOnClickListener(this);

        mPlayerSurfaceView.setOnDoubleTapListener(this);

        mStartPresentationButton = rootView.findViewById(R.id.start_presentation_button);
        mStartPresentationButton.setBackground(PlaceholderImages.createSmallGalleryButtonBackgroundDefault());
        mStartPresentationButton.setOnClickListener(this);

        // Startup overlay
        mProgressBarOverlay = (ViewGroup) rootView.findViewById(R.id.progress_bar_overlay);
        mProgressText = (TextView) rootView.findViewById(R.id.progress_text);
        mProgressText.setText(R.string.preparing_realtimes);

        mFadingProgressBar = (FadingProgressBar) rootView.findViewById(R.id.fading_progress_bar);
        mFadingProgressBar.setTextColor(Color.WHITE);
        mFadingProgressBar.setTextSize(res.getDimension(R.dimen.rt_player_progress_text_size));
        mFadingProgressBar.setHideAnimationDuration(PROGRESS_FADE_OUT_ANIM_DURATION);

        mStartUpOverlay = (ViewGroup) rootView.findViewById(R.id.startup_overlay);
        // Alpha 0 hides the overlay while it keeps its place in the layout, unlike GONE.
        mStartUpOverlay.setAlpha(ALPHA_OFF);
        mArtworkThumbnail = (ImageView) rootView.findViewById(R.id.artwork_image);

        // paused overlay with share button
        mPlaybackPausedOverlay = (ViewGroup) rootView.findViewById(R.id.playback_paused_overlay);
        mPlaybackPausedOverlay.setVisibility(View.GONE);

        mShareYourStoryActionButton = (TextView) rootView.findViewById(R.id.share_your_story_button);
        
        // When sharing is disabled, the button is hidden and gets no click listener.
        if (ConfigManager2.getConfig().isShareEnabled()) {
            mShareYourStoryActionButton.setBackground(PlaceholderImages.createSmallGalleryButtonBackground(OVERLAY_SHARE_BUTTON_ALPHA));
            mShareYourStoryActionButton.setOnClickListener(this);
        } else {
        	mShareYourStoryActionButton.setVisibility(View.GONE);
        }

        // completion overlay with share, save, and edit buttons
        mPlaybackCompletionOverlay = (ViewGroup) rootView.findViewById(R.id.playback_completion_overlay);
        mPlaybackCompletionOverlay.setVisibility(View.GONE);

        mShareActionButton = (TextView) rootView.findViewById(R.id.share_it_button);
        if (ConfigManager2.getConfig().isShareEnabled()){
        	mShareActionButton.setBackground(PlaceholderImages.createSmallGalleryButtonBackgroundDefault());
        	mShareActionButton.setOnClickListener(this);
        } else {
        	mShareActionButton.setVisibility(View.GONE);
        }

        mSaveItActionButton = (TextView) rootView.findViewById((R.id.save_it_button));
        if (ConfigManager2.getConfig().isSaveEnabled()){
        	mSaveItActionButton.setBackground(PlaceholderImages.createSmallGalleryButtonBackgroundDefault());
        	mSaveItActionButton.setOnClickListener(this);
        } else {
        	mSaveItActionButton.setVisibility(View.GONE);
        }

        mEditScenesActionButton = (TextView) rootView.findViewById(R.id.edit_scenes_button);
        if (ConfigManager2.getConfig().isEditScenesEnabled()){
        	mEditScenesActionButton.setBackground(PlaceholderImages.createLargeGalleryButtonBackground());
            mEditScenesActionButton.setOnClickListener(this);
        } else {
        	mEditScenesActionButton.setVisibility(View.GONE);
        }

        // recording countdown overlay
        mCountdownOverlay = (ViewGroup) rootView.findViewById(R.id.countdown_overlay);
        mCountdownOverlay.setVisibility(View.GONE);
        mCountdownTextView = (TextView) rootView.findViewById(R.id.countdown_text);

        //recording resume save record options
        mRecordingPausedOverlay = (ViewGroup) rootView.findViewById(R.id.paused_recording_overlay);
        mRecordingPausedOverlay.setVisibility(View.GONE);
        mResumeRecordingActionButton = (TextView) rootView.findViewById((R.id.resume_recording_button));
        mResumeRecordingActionButton.setBackground(PlaceholderImages.createGalleryButtonBackground());
        mResumeRecordingActionButton.setOnClickListener(this);
        mRecordAgainOnRecordingPauseActionButton = (TextView) rootView.findViewById((R.id.record_again_button));
        mRecordAgainOnRecordingPauseActionButton.setBackground(PlaceholderImages.createGalleryButtonBackground());
        mRecordAgainOnRecordingPauseActionButton.setOnClickListener(this);
        mSaveOnRecordingPauseActionButton = (TextView) rootView.findViewById((R.id.paused_save_button));
        mSaveOnRecordingPauseActionButton.setBackground(PlaceholderImages.createGalleryButtonBackground());
        mSaveOnRecordingPauseActionButton.setOnClickListener(this);

        // recording completed save or record options
        mRecordingCompletionOverlay = (ViewGroup) rootView.findViewById(R.id.completed_recording_overlay);
        mRecordingCompletionOverlay.setVisibility(View.GONE);
        mRecordAgainOnRecordingCompletionActionButton = (TextView) rootView.findViewById((R.id.completed_record_again));
        mRecordAgainOnRecordingCompletionActionButton.setBackground(PlaceholderImages.createGalleryButtonBackground());
        mRecordAgainOnRecordingCompletionActionButton.setOnClickListener(this);
        mSaveOnRecordingCompletionActionButton = (TextView) rootView.findViewById((R.id.completed_save));
        mSaveOnRecordingCompletionActionButton.setBackground(PlaceholderImages.createGalleryButtonBackground());
        mSaveOnRecordingCompletionActionButton.setOnClickListener(this);

        if (ConfigManager2.getConfig().isWatermarkEnabled()) {
            mWatermarkOverlay = (ImageView) rootView.findViewById(R.id.watermark_overlay_img);

            Object drawableId = ConfigManager2.getConfig().getWatermarkDrawableId();

            // The configured watermark may be a resource id or an image file. Any other type
            // leaves the image view as inflated.
            if (drawableId instanceof Integer) {
                mWatermarkOverlay.setImageResource((Integer) drawableId);
            } else if (drawableId instanceof File) {
                String filePath = ((File) drawableId).getAbsolutePath();
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);

                Drawable d = new BitmapDrawable(res, myBitmap);
                float initHeight = (float) d.getIntrinsicHeight();
                float requestedHeight = (float) res.getDimension(R.dimen.player_watermark_height);

                // This scales the watermark to the configured height and keeps its aspect ratio.
                // For example, a 200x80 image with a requested height of 40 gives a ratio of 0.5
                // and a 100x40 view.
                float ratio = requestedHeight / initHeight;

                // The root view is not attached or laid out yet, so editing the params in place
                // takes effect on the first layout pass.
                mWatermarkOverlay.getLayoutParams().height = (int) (d.getIntrinsicHeight() * ratio);
                mWatermarkOverlay.getLayoutParams().width = (int) (d.getIntrinsicWidth() * ratio);

                mWatermarkOverlay.setImageDrawable(d);
            }

            // Watermark taps act only in PLAYING mode. They open the purchase dialog first
            // whenever enforcement applies.
            if (ConfigManager2.getConfig().isWatermarkClickable()) {
                mWatermarkOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mPlayerMode == PlayerMode.PLAYING){
                            if (shouldDisplayEnforcePurchaseDialog()) {
                                displayEnforcePurchaseDialog();
                            } else {
                                handleWatermarkClick();
                            }
                        }
                    }
                });
            }
        }else{
            // Both watermark fields are null when the watermark is disabled, so every later use
            // must check for null.
            mWatermarkOverlay = null;
        }
        mWatermarkOverlayBackupRef = mWatermarkOverlay;
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());

        // The root view's touch result is whatever the detector returns, so taps outside child
        // views are routed only through GestureListener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        
        mDoPauseRunnable = new Runnable() {
        	public void run() {
        		requestPause(false);
        	};
    	};
    	
    	// If the player is not yet prepared, posting this rebuilds the engine for the current
    	// composition instead of starting playback.
    	mDoPlayRunnable = new Runnable() {
    		public void run() {
                if (mIsPlaybackReady) {
                    requestPlaybackInternal();
                } else {
                    resetEngineForCompositionChange();
                }
    		};
    	};

        // This starts the engine only from PAUSED or PREPARED, so posting it again while playing
        // or stopped does nothing. It returns silently for special group types and before the
        // player or footer controls exist.
        mStartPlaybackRunnable = new Runnable() {
        	public void run() {
                if (mIsSpecialGroupType || mCompositionPlayer == null || mPlayerControlsView == null) {
                    return;
                }

                PlaybackState state = mPlayerControlsView.getPlaybackState();

                if (state == PlaybackState.PAUSED || state == PlaybackState.PREPARED) {
                    // This is only a hint to the runtime, given so memory can be reclaimed before
                    // the engine starts allocating for playback.
                    TagLogger.debug("RP-RealTimes", "Requesting system garbage collection..");
                    System.gc();

                    // The flag is cleared before resizing, so a pending surface size change is
                    // applied once, right before the next start.
                    if (mResetSurfaceSizeBeforePlayback) {
                        mResetSurfaceSizeBeforePlayback = false;
                        setNewSurfaceSize();
                    }

                    mCompositionPlayer.start();
                }

        	}
    	};
        
        // This reads the amplitude field when it runs, so each post animates the latest value. It
        // needs mPlayerControlsView, which is created in createFooterOverlayLayout.
        mAnimateRecordingButtonRunnable = new Runnable() {
        	public void run() {
        		mPlayerControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
        	}
        };

        
        return rootView;
    }
    
    @Override
	protected final View createFooterOverlayLayout(LayoutInflater inflater) {
        ViewGroup overlayLayout = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_footer_layout, null, false);
        
        mPlayerControlsView = (RealTimesPlayerControlsView) overlayLayout.findViewById(R.id.media_overlay);
        // This page both handles control actions and decides when the controls are shown.
        mPlayerControlsView.setPlayerControlsHandler(this);
        mPlayerControlsView.setVisibilityController(this);
        // The controls start STOPPED, with seeking, title, remix, config and filter buttons
        // disabled. Nothing in this method enables them again.
        mPlayerControlsView.setPlaybackState(PlaybackState.STOPPED);

        mControlsFrame = (ViewGroup) overlayLayout.findViewById(R.id.controls_frame);

        mPlayerControlsView.setSeekBarEnabled(false);
        mPlayerControlsView.setTitleButtonEnabled(false);
        mPlayerControlsView.setRemixButtonEnabled(false);

        mPlayerControlsView.setConfigButtonEnabled(false);
        mPlayerControlsView.setFilterMusicButtonEnabled(false);
        mPlayerControlsView.setFilterContentButtonEnabled(false);

        mPlayerControlsView.setCanDisplayVolumeBar(true);
        
        setHeaderOptionsEnabled(false);
        
        return overlayLayout;
	}
    
}
