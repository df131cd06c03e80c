/*
 * Plays one video item inside a swipeable presenter page, either locally through one of two
 * on-device video views or remotely through a cast view, chosen by the engine the resolver
 * reports. Binding and primary focus start a background thread that resolves the item into a final
 * URI and engine. The result hops to the UI thread, the URI is set on the selected view, and
 * playback starts after a short delay once playback has also been requested. Fields shared by the
 * resolver thread, Handler callbacks and UI callbacks are guarded by mLock. mPlayerState records
 * which reset path ran last, and the play buttons choose the next step from it, while onError
 * picks one retry, an engine or cloud fallback, or an alert.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.altarel.IMP.activity.video.BaseVideoView;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.activity.video.PlayingInfoLayout;
import com.altarel.IMP.activity.video.SystemVideoView;
import com.altarel.IMP.activity.video.VideoViewHLSSpecial;
import com.altarel.IMP.activity.video.VideoViewZoomController;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.chromecast.CastDeviceInfo;
import com.altarel.IMP.chromecast.CastOfferTracker;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.chromecast.analyzer.AnalyzerFactory;
import com.altarel.IMP.chromecast.presentation.VideoChromeErrorPresenter;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.view.MediaPresenterPageFooterInfo;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the three video views, the controls view, the resolver and
 * the image manager, so every playback, resolve and artwork callback lands on the page itself. The
 * resolver callbacks arrive on the init thread started by startThreadForInitPlayer, which is why
 * their UI work is posted through runOnUiThread and a Handler.
 */
public final class VideoMediaPresenterPage extends MediaPresenterPage implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, VideoMediaItemResolver.VideoMediaItemResolveDelegate,
        VideoPlayerControlsView.OnVideoProgressUpdateListener,
        VideoPlayerControlsView.VideoControlsVisibilityController, BaseVideoView.OnPlaybackListener, ImageRequestListener,
        NotificationObserver {
    /**
     * AppConfig key that persists the info-text switch; getShowInfoTextSwitch reads it only once
     * and then serves the cached value.
     */
    private static final String SHOW_INFO_TEXT_SETTING_NAME = "show_info_text";

    /**
     * Retry estimates of this many seconds or fewer are not spelled out: getOptimisingVideoMessage
     * then uses the estimate-free strings instead of a number with units.
     */
    private static final long MIN_DISPLAY_RETRY_TIME_SECONDS = 6L;

    /**
     * Unit boundaries used by getOptimisingVideoMessage to choose seconds, minutes or hours. An
     * hour is 60 × 60 = 3600 seconds.
     */
    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60L;

    // Playback counts as finished if less than 2s remains to the end
    private static final int PLAYBACK_END_TRESHOLD = 2000;
    /**
     * Prefix for every log line of this page, so entries from different pages can be grepped
     * together with the page position.
     */
    private static final String MARK = "VideoMediaPresenterPage ";
    /**
     * Artwork load states held in mLoadedState: NONE until a cached image is set or an async
     * request completes (success, failure or cancel), then ARTWORK.
     */
    private static final int LOADED_NONE = 0;
    private static final int LOADED_ARTWORK = 1;
    /**
     * Passed as both the width and the height to ImageManager, for the cache lookup and for the
     * async load, so the same size key is used on both paths.
     */
    private static final int ARTWORK_TARGET_SIZE = 512;
    /**
     * Values of mPlayerState. CLEAN_START is set by resetPlayerForCleanStart, PAUSED by
     * onPlaybackPaused or resetPlayerForPause, LOCAL_RESTART by resetPlayerStateForRestart,
     * LOCAL_RESUME by resetPlayerForLocalResume, CASTING by resetPlayerForChromeCast,
     * PLAYBACK_INITIATED by startVideo and ERROR by resetPlayerForErrorState. handlePlaybackAction
     * and the play-button runnable branch on these.
     */
    private static final int PLAYER_STATE_READY_FOR_CLEAN_START = 1;
    private static final int PLAYER_STATE_PAUSED = 2;
    private static final int PLAYER_STATE_READY_FOR_LOCAL_RESTART = 3;
    private static final int PLAYER_STATE_READY_FOR_LOCAL_RESUME = 4;
    private static final int PLAYER_STATE_READY_FOR_CASTING = 5;
    private static final int PLAYER_STATE_PLAYBACK_INITIATED = 6;
    private static final int PLAYER_STATE_ERROR = 7;

    /**
     * Delay in milliseconds between doStartVideo and the posted runnable that makes the selected
     * video view visible and calls startVideo.
     */
    private static final long VIDEO_START_DELEAY_TIME = 300;
    /**
     * Milliseconds to wait after cancelling all transfers before restartPlayback reopens the
     * stored URI.
     */
    private static final long NO_TRANSCODE_PLAYBACK_RESTART_DELAY_TIME = 500;

    /**
     * ObjectAnimator duration in milliseconds for sliding the subtitle view up or down with the
     * overlay.
     */
    private static final long SUBTITLE_ANIMATION_DURATION = 250;

    /**
     * AppConfig key remembering that the create-story toast has been shown. It is read once at
     * class load into sDidShowCreateStoryTip.
     */
    private static final String sCreateStoryTipPref = "video.media.create.story.tip.pref";
    /**
     * Minimum item length in milliseconds for the create-story tip. canDisplayCreateStoryTip
     * compares it against the whole-second duration times 1000.
     */
    private static final long TIP_DURATION_THRESHOLD = 20000;
    /**
     * Evaluated once at class load; onCompletion offers the create-story tip only when this is
     * true.
     */
    private static final boolean sIsRtSupported = AppEnvironment.isJellyBeanMr2OrLater();

    /**
     * Shared 5000 ms threshold. calcContinuousPlaybackDuration latches once a single uninterrupted
     * interval exceeds it, updateMediaInfo saves progress when playback is within this distance of
     * the end, and postPlaybackCompleted sends the first_play event when time since ready exceeds
     * it.
     */
    public static final int CONTINUOUS_PLAYBACK_TRESHOLD = 5000;

    /**
     * Posted by postPlaybackCompleted with this page as the user data, each time a playback
     * session is reported.
     */
    public static final String NOTIFICATION_VIDEO_PLAYER_CONTROLLER_DID_FINISH = "video.player.controller.did.finish";
    /**
     * A double, so products such as seconds × MILLISECOND_IN_SECOND are computed in floating point
     * before any cast to int or long.
     */
    public static final double MILLISECOND_IN_SECOND = 1000;
    /**
     * Defaults for the auto-zoom window in milliseconds. resetPlayerForCleanStart stores the end
     * default as an absolute end, while extractAutoZoomParametersFromGPID uses it as an offset
     * subtracted from the item duration.
     */
    public static int AUTO_SCALING_DEFAULT_START_TIME = 1500;
    public static int AUTO_SCALING_DEFAULT_END_OFFSET_TIME = 4500;

    /**
     * Boxed on purpose: null means the setting has not been read from AppConfig yet. It is static,
     * so every page shares one value.
     */
    private static Boolean mShowInfoTextSwitch;
    /**
     * Static across all pages. createPageLayout loads the volume-bar margin only while the flag is
     * false, and doDestroy clears it so the next page to build a layout reloads the dimension.
     */
    private static boolean s_areResourcesReady;
    private static int s_volumeBarBottomMargin;

    /**
     * Read once at class load. After the tip is shown, both this field and the preference are set,
     * so the tip is not repeated in this process or in later ones.
     */
    private static boolean sDidShowCreateStoryTip = AppConfig.getBoolean(sCreateStoryTipPref, false);

    /**
     * Guards the player state, flags and URI fields, which are written from the resolver thread,
     * Handler runnables and UI callbacks. Java monitors are reentrant, so the nested resets that
     * take it again on the same thread do not deadlock.
     */
    private final Object mLock = new Object();

    private int mLoadedState = LOADED_NONE;
    /**
     * Which reset path ran last, chosen from the PLAYER_STATE_ values. Read and written under
     * mLock in most places.
     */
    private int mPlayerState = PLAYER_STATE_READY_FOR_CLEAN_START;

    /**
     * One resolver per clean start. startThreadForInitPlayer creates it only when null, so engine
     * and cloud fallbacks reuse the same resolver with a new level and device filter.
     * resetPlayerForCleanStart cleans it up and nulls it.
     */
    private VideoMediaItemResolver mMediaItemResolveHandler;

    private ViewGroup mVideoViewFrame;
    private ViewGroup mStartupOverlay;

    private ViewGroup mHeroFrame;
    private TextView mHeroRestartPlaybackButton;
    /**
     * Observer created in createPageLayout; bound to the item and display in
     * updateHeroMediaTransferObserver and unbound in doResetPage.
     */
    private MediaTransferObserver mHeroMediaTransferObserver;

    private ViewGroup mProgressBarOverlay;
    private ViewGroup mControlsFrame;
    private ViewGroup mPlayerControlsFrame;
    private ViewGroup mVolumeControl;

    private PlayingInfoLayout mPlayingInfoLayout;
    private TextView mInfoTextView;
    private TextView mSubtitleTextView;

    /**
     * Artwork image shown behind the start and hero buttons. showActionOverlay and
     * hideActionOverlay toggle it together with mStartupOverlay.
     */
    private PhotoView mArtworkView;

    private ImageButton mStartPresentationButton;
    private VideoPlayerControlsView mVideoPlayerControlsView;

    private FadingProgressBar mProgressBar;
    private VideoViewHLSSpecial mHlsSpecialVideoView;
    private SystemVideoView mSystemVideoView;
    private ChromeCastVideoView mChromeCastVideoView;
    private MediaPresenterPageFooterInfo mPresenterFooterInfo;

    /**
     * Handler bound to the thread that called startThreadForInitPlayer. completeUriResolving is
     * posted to it, and resetPlayerForCleanStart clears and nulls it, so a reset between
     * resolution and completion drops the pending completion.
     */
    private Handler mUriCompletionHanlder;

    /**
     * Half of the start rendezvous: playback begins only when this and mIsInitThreadDoneResolving
     * are both true, whichever becomes true last triggers doStartVideo.
     */
    private boolean mIsPlaybackRequested;
    /**
     * Pending delayed restart after a dialog closes, and the flag saying dialogDidActivated paused
     * playback so it should be restarted.
     */
    private Handler mRestartPlaybackOnDialogChangesHandler;
    private boolean mRestartPlaybackOnDialogDeactivated;

    /**
     * Posts the delayed start of doStartVideo. Pending posts are removed before a new one is
     * added, so only the latest start runs.
     */
    private Handler mStartVideoDelayedHandler;

    /**
     * Current resolver thread. It is interrupted when replaced or reset, and the resolve callback
     * checks isInterrupted so a stale thread delivers nothing.
     */
    private Thread mInitThread;
    /**
     * Resume flag given to a newly created resolver. It is set from the explicit-request argument
     * of resetPlayerForCleanStart and forced true by resetPlayerForLocalResume.
     */
    private boolean mIsResumeFlagOverriden;

    private boolean mIsInitThreadDoneResolving;
    /**
     * Ensures incrementUploadsStarted is counted once per session: set by onPlaybackReady on the
     * primary page or by doStartVideo, and cleared by the reset methods.
     */
    private boolean mIsPlaysPerSessionReported;
    private boolean mIsPlaybackReady;
    /**
     * Start of the current uninterrupted playback interval in milliseconds; 0 means no interval is
     * open. mContinuouslyPlayedOverTresholdTime latches once any single interval exceeds
     * CONTINUOUS_PLAYBACK_TRESHOLD.
     */
    private long mContinuousPlaybackStartTime;
    private boolean mContinuouslyPlayedOverTresholdTime;
    /**
     * Set when postPlaybackCompleted has reported this session and cleared when playback starts,
     * so doResetPage reports a ready but unreported session exactly once.
     */
    private boolean mIsPlaybackSessionReported;
    private boolean mIsVideoPaused;
    private boolean mIsVideoStarted;
    private GestureDetector mGestureDetector;
    /**
     * True between seek start and seek completion. showProgress and dismissProgress skip the
     * buffering events while it is set, so seek spinners are not counted as buffering.
     */
    private boolean mIsSeekOperationOngoing;
    /**
     * Makes trackView fire once per binding: doBindPageToMediaEntity clears it and
     * onPlaybackStarted sets it.
     */
    private boolean mDidReportPlaybackActivity;
    /**
     * Set by onError before any recovery so further errors from the same failure are ignored, and
     * cleared when a resolve result arrives or a restart is set up.
     */
    private boolean mIsErrorState;

    /**
     * Snapshot of whether any transfer was active when the item resolved. onError and
     * startCloudFallback use it to restart without transcoding.
     */
    private boolean mWasTranscoding;
    private boolean mIsShowingErrorAlert;
    /**
     * Set by resetPlayerStateForRestart and cleared when a start is scheduled. While set,
     * startPlaybackIfNeeded sets the stored URI on the view again before starting, and onError
     * ignores errors.
     */
    private boolean mResetVideoUriOnPlaybackRequest;
    /**
     * URI and delivery type from the last resolve result. startPlaybackIfNeeded and
     * restartPlayback reuse them without resolving again.
     */
    private Uri mFinalUriForMediaEngine;
    private int mDeliveryType;
    private String mInfoText;
    /**
     * Level passed to the last startThreadForInitPlayer. onError reads it to decide whether an
     * alternate engine or a cloud fallback is still possible.
     */
    private VideoMediaItemResolver.EngineSelectionLevel mEngineSelectionLevel;
    private Device mResolvedDevice;

    private URL mAssetUrl;
    private Uri mMediaObjectUri;
    /**
     * Engine chosen by the resolver: 1 selects the cast view, 2 the HLS special view, and any
     * other value the system view, in getVideoView and showVideoView alike.
     */
    private int mPlayerEngine;
    /**
     * Status handed to trackVideoPlay. postPlaybackCompleted turns 0 into 1. The error paths store
     * other codes first: onError's restart stores 3, while showMediaError and
     * resolvePlayerException derive theirs from the error.
     */
    private int mStatus;

    /**
     * Timestamps in milliseconds. mVideoPlaybackReadyStartTime is set in onPlaybackReady and gives
     * the session time reported by postPlaybackCompleted; 0 reports a time of 0.
     */
    private long mVideoPlaybackReadyStartTime;
    private long mInitialPlayerStartTime;

    /**
     * Auto-zoom window in milliseconds and mode, parsed from the item's global persistent ID.
     * mIsVideoAutoScaled records which side of the window the last zoom action left the view on.
     */
    private long mAutoScalingStartTime;
    private long mAutoScalingEndOffsetTime;
    private EglVisualSurface.AutoScaling mAutoScalingMode = EglVisualSurface.AutoScaling.none;
    private boolean mIsVideoAutoScaled = false;

    /**
     * Number of automatic restarts since the last restart reset. onError retries automatically
     * only while it is 0, so one retry is made per session.
     */
    private int mOnErrorRestartCount;
    /**
     * Pending async artwork request, set by loadArtworkImage and nulled when
     * imageRequestDidComplete runs.
     */
    private ImageRequest mImageRequest;

    /**
     * Lazy read: the first call loads the value from AppConfig, with false as the default, and
     * caches it in the static field.
     */
    public static boolean getShowInfoTextSwitch() {
        if (mShowInfoTextSwitch == null) {
            mShowInfoTextSwitch = AppConfig.getBoolean(SHOW_INFO_TEXT_SETTING_NAME, false);
        }

        return mShowInfoTextSwitch;
    }

    /**
     * Updates the cache and persists the value, so later pages and later processes see the same
     * choice.
     */
    public static void setShowInfoTextSwitch(boolean showInfoTextSwitch) {
        mShowInfoTextSwitch = showInfoTextSwitch;
        AppConfig.putBoolean(SHOW_INFO_TEXT_SETTING_NAME, showInfoTextSwitch);
    }

    /**
     * Subscribes to orientation changes. doDestroy removes this same subscription, so every
     * constructed page must eventually be destroyed to stop receiving notifications.
     */
    public VideoMediaPresenterPage(Activity activity) {
        super(activity);
        NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
    }

    /**
     * Display given to the hero transfer observer. Its status callbacks do nothing here. Only
     * filterTransfersForDisplay and getTransferDisplayOptions return values the observer can use.
     */
    private MediaTransferObserver.Display mHeroTransferProgressObserver = new MediaTransferObserver.Display() {

        @Override
        public void setTransferStatusText(String text) {
        }

        @Override
        public void setTransferPercentText(String text) {
        }

        @Override
        public void setTransferInfoText(String text) {
        }

        @Override
        public void setTransferProgressBarColor(int color) {
        }

        @Override
        public void setTransferProgress(float progress, boolean animated) {
        }

        @Override
        public void hideTransferProgress(boolean animated, boolean showStatus) {
        }

        @Override
        public void setShouldShowCancelIcon(boolean showIt) {
        }

        @Override
        public List<Transfer> filterTransfersForDisplay(List<Transfer> transfers) {
            // Keeps only transfers whose source device type equals 8, preserving their order. An
            // empty input gives an empty list.
            List<Transfer> targettingCloudDevices = new ArrayList<>();

            for (Transfer transfer : transfers) {
                if (transfer.getSourceDeviceType() == 8) {
                    targettingCloudDevices.add(transfer);
                }
            }

            return targettingCloudDevices;
        }

        @Override
        public int getTransferDisplayOptions() {
            // No display options are requested.
            return 0;
        }
    };

    @Override
    public void videoProgressUpdated(int mediaProgressSeconds) {
        // Each progress tick rechecks the auto-zoom window, so zooming follows the playhead during
        // play, seeks and replays.
        checkVideoAutoZoom(mediaProgressSeconds);
    }

    /**
     * Compares the position against the window with hysteresis. With a start of 1500 and an end of
     * 25500, position 2000 zooms in when not yet scaled, position 25500 zooms out, and position
     * 1500 zooms out because both bounds count as outside. Nothing happens while the mode is none.
     */
    private void checkVideoAutoZoom(int currentPosition) {
        if (mAutoScalingMode != EglVisualSurface.AutoScaling.none) {
            if (mIsVideoAutoScaled && (currentPosition <= mAutoScalingStartTime || currentPosition >= mAutoScalingEndOffsetTime)) {
                autoZoomOutVideo();
            } else if (!mIsVideoAutoScaled && currentPosition > mAutoScalingStartTime && currentPosition < mAutoScalingEndOffsetTime) {
                autoZoomInVideo();
            }
        }
    }

    /**
     * The flag is set before the controller is checked, so with no valid controller the page still
     * counts as zoomed in and does not retry until a zoom-out, an orientation change or a reset
     * clears it. Synchronized on the page itself, not on mLock.
     */
    private synchronized void autoZoomInVideo() {
        mIsVideoAutoScaled = true;
        BaseVideoView baseVideoView = getVideoView();
        if (baseVideoView != null) {
            VideoViewZoomController zoomController = baseVideoView.getVideoViewZoomController();
            if (zoomController != null && zoomController.isValid()) {
                try {
                    // Only the two aspect-fill modes change the view; any other mode just marks
                    // the page as zoomed in.
                    switch (mAutoScalingMode) {
                        case aspectFillScreen:
                            zoomController.useFullScreen(true);
                            break;
                        case aspectFill43Box:
                            TagLogger.error("RP-Application", "AspectFill 4:3!!!");
                            zoomController.use43BoxScreen(true);
                            break;
                        default:
                            break;
                    }
                } catch (VideoViewZoomController.VideoViewZoomControllerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counterpart of autoZoomInVideo that always returns to the non-full-screen mode, whichever
     * mode zoomed in.
     */
    private synchronized void autoZoomOutVideo() {
        mIsVideoAutoScaled = false;
        BaseVideoView baseVideoView = getVideoView();
        if (baseVideoView != null) {
            VideoViewZoomController zoomController = baseVideoView.getVideoViewZoomController();
            if (zoomController != null && zoomController.isValid()) {
                try {
                    zoomController.useFullScreen(false);
                } catch (VideoViewZoomController.VideoViewZoomControllerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    protected View createPageLayout(LayoutInflater inflater) {
        // Inflated without a parent; the presenter attaches the returned view itself.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.video_presenter_page_layout, null, false);

        mVideoViewFrame = (ViewGroup) contentView.findViewById(R.id.video_view_frame);
        // Must run after mVideoViewFrame is assigned, because attachVideoViews replaces that
        // frame's children with a fresh set of the three video views.
        attachVideoViews(inflater);

        mProgressBarOverlay = (ViewGroup) contentView.findViewById(R.id.progress_bar_overlay);
        mProgressBar = (FadingProgressBar) contentView.findViewById(R.id.progress_bar);
        mStartupOverlay = (ViewGroup) contentView.findViewById(R.id.startup_overlay);

        mArtworkView = (PhotoView) contentView.findViewById(R.id.artwork_image);
        mArtworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleOverlay();
            }
        });

        mStartPresentationButton = (ImageButton) contentView.findViewById(R.id.start_presentation_button);

        // The page's onClick treats this button and the hero restart button the same way, through
        // handlePlaybackAction.
        mStartPresentationButton.setOnClickListener(this);

        mHeroFrame = (ViewGroup) contentView.findViewById(R.id.hero_frame);
        // Hidden until updateActionButtonState decides an error button should replace the start
        // button.
        mHeroFrame.setVisibility(View.GONE);

        mPlayingInfoLayout = (PlayingInfoLayout) contentView.findViewById(R.id.playing_info_layout);
        mInfoTextView = (TextView) contentView.findViewById(R.id.info_text_view);
        mSubtitleTextView = (TextView) contentView.findViewById(R.id.subtitle_text_view);

        Resources res = getResources();
        // The volume-bar margin is static, so only the first page to build a layout after a clean
        // start, or after doDestroy, reads it.
        if (!s_areResourcesReady) {
            loadResources(res);
        }
        mHeroRestartPlaybackButton = (TextView) contentView.findViewById(R.id.hero_restart_playback_button);
        mHeroRestartPlaybackButton.setBackgroundDrawable(PlaceholderImages.createDimBackground());
        mHeroRestartPlaybackButton.setOnClickListener(this);
        mHeroRestartPlaybackButton.setText(res.getString(R.string.action_play_from_start));

        // Requires the video views and text views assigned above, since resetOverlay returns early
        // while mSystemVideoView is null.
        resetOverlay();

        mHeroMediaTransferObserver = new MediaTransferObserver();

        mGestureDetector = new GestureDetector(mActivity, new GestureListener());

        // The zoom controller sees each touch first. If it consumes the event, the gesture
        // detector does not, so pinch and pan take priority over taps and double taps.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isEventHandled = false;

                // getVideoView depends on mPlayerEngine, so touches reach whichever view is
                // currently selected.
                VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();
                if (zoomController != null) {
                    isEventHandled = zoomController.onTouchEvent(event);

                    if (isEventHandled) {
                        return true;
                    }
                }

                if (!isEventHandled) {
                    // Returns the value of GestureListener.onDown for ACTION_DOWN, which is true,
                    // so the view keeps receiving the rest of the gesture.
                    isEventHandled = mGestureDetector.onTouchEvent(event);
                }

                return isEventHandled;
            }
        });

        return contentView;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createFooterOverlayLayout(LayoutInflater inflater) {
        // Footer holding the transport controls, volume bar and item info. setControlsFrameVisible
        // and adjustSubtitlePostion need it to be inflated.
        ViewGroup overlay = (ViewGroup) inflater.inflate(R.layout.video_presenter_footer_layout, null, false);

        mVideoPlayerControlsView = (VideoPlayerControlsView) overlay.findViewById(R.id.media_overlay);
        mControlsFrame = (ViewGroup) overlay.findViewById(R.id.controls_frame);
        mPlayerControlsFrame = (ViewGroup) overlay.findViewById(R.id.player_controls_frame);
        mVolumeControl = (ViewGroup) overlay.findViewById(R.id.volume_control_bar);
        mPresenterFooterInfo = (MediaPresenterPageFooterInfo) overlay.findViewById(R.id.presenter_footer_info);
        // The footer info stays visible; only the controls inside it are toggled by
        // setControlsFrameVisible.
        mPresenterFooterInfo.setVisibility(View.VISIBLE);

        return overlay;
    }

    @Override
    protected void doBindPageToMediaEntity(MediaEntity newlyBoundMediaEntity) {
        // Only MediaItem bindings are accepted; any other entity fails fast here instead of later
        // in getBoundMediaItem users.
        if (!(newlyBoundMediaEntity instanceof MediaItem)) {
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + newlyBoundMediaEntity);
        }

        // A new binding may report a view to the tracker again on its first playback start.
        mDidReportPlaybackActivity = false;

        if (mPresenterFooterInfo != null) {
            mPresenterFooterInfo.bind(newlyBoundMediaEntity, getSocialContext());
            setControlsFrameVisible(false);
        }

        // init configures the cast view and the controls view for the new item, so both layouts
        // must already exist.
        init();
        updateHeroMediaTransferObserver();
    }

    @Override
    protected void startMediaUrlResolving(MediaEntity newlyBoundMediaEntity, boolean isPrimaryPage) {
        // On the primary page, playback is requested before resolving starts, so
        // handleVideoUriResolvingIsDone starts the video as soon as the URI is ready. Other pages
        // reset without attaching views or resolving, which clears the request, so their
        // resolution completes without playing.
        if (isPrimaryPage) {
            requestPlayback();
        } else {
            resetPlayerForCleanStart(false, false);
        }
        startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);
    }

    @Override
    public void startResolvingArtwork(MediaPresenterAdapter presenterAdapter) {
        // Reports the artwork as resolved right away, even when the image is still loading
        // asynchronously and will be set by imageRequestDidComplete.
        loadArtworkImage();
        presenterAdapter.mediaPresenterPageDidResolveArtwork(this);
    }

    @Override
    public void cancelResolvingArtwork() {
        cancelImageLoading();
    }

    @Override
    protected void onPresenterPrimaryFocusLost() {
        boolean isErrorState;

        synchronized (mLock) {
            // Snapshot under mLock, because the state can be changed by resets triggered from
            // Handler runnables.
            isErrorState = mPlayerState == PLAYER_STATE_ERROR;
        }

        // A page that is no longer primary has its artwork zoom reset and its playback paused,
        // unless it is in the error state, which keeps its error overlay as it is.
        if (!isPrimaryPage() && !isErrorState) {
            if (mArtworkView != null) {
                mArtworkView.zoomToFit(true);
            }

            resetPlayerForPause();
        }

        setControlsFrameVisible(false);
        cancelImageLoading();
    }

    @Override
    protected void onPresenterPrimaryFocusReceived(int position) {
        // Artwork is loaded only once per binding; a failed or cancelled async load also counts as
        // loaded, so it is not retried here.
        if (mLoadedState == LOADED_NONE) {
            loadArtworkImage();
        }
    }

    @Override
    protected boolean shouldReceiveDialogActivationCallbacks(Object senderDialog) {
        // Menu dialogs do not pause and restart playback; every other dialog does.
        return !(senderDialog instanceof MenuController);
    }

    @Override
    protected void dialogDidDeactivated(Object senderDialog, boolean accepted) {
        // Restarts only when dialogDidActivated paused the video and the dialog was accepted. An
        // earlier pending restart is cancelled first, so a quick series of dialogs yields one
        // restart 350 ms after the last one.
        if (mRestartPlaybackOnDialogDeactivated && accepted) {
            if (doRestartPlaybackAfterDialogDeactivated(senderDialog)) {
                if (mRestartPlaybackOnDialogChangesHandler != null) {
                    mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
                }

                mRestartPlaybackOnDialogChangesHandler = new Handler();
                mRestartPlaybackOnDialogChangesHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mRestartPlaybackOnDialogDeactivated = false;
                        requestPlayback();
                    }
                }, 350);
            }
        }
    }

    @Override
    protected void dialogDidActivated(Object senderDialog) {
        // A dialog opening cancels any restart still pending from the previous dialog.
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        // Only an actively playing page is paused and marked for restart; a page in the error
        // state is explicitly not restarted when the dialog closes.
        if (mIsPlaybackRequested && !mIsVideoPaused) {
            if (!mIsErrorState) {
                resetPlayerForPause();
                mRestartPlaybackOnDialogDeactivated = true;
            } else {
                mRestartPlaybackOnDialogDeactivated = false;
            }
        }
    }

    @Override
    protected void onMediaActionViewControllerPresentationDidComplete(MediaActionViewController viewController, int actionType, boolean executed) {}

    @Override
    protected void onMediaTitleDidChange(String newTitle) {
        if (mPresenterFooterInfo != null) {
            mPresenterFooterInfo.refreshTitle();
        }
    }

    @Override
    protected boolean onBackKeyPressed() {

        // Back quits the whole player only when the configuration asks for it; otherwise false
        // lets the base class handle the key.
        if (ConfigManager2.getConfig().shouldQuitAppFromVideoPresenter()) {

            try {
                // A failed cast disconnect is only logged, so the presentation still finishes.
                if (ChromeController.isCastAvailable() == true) {
                    ChromeController.getInstance().disconnect();
                }
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "Error disconnecting chromecast: " + e);
            }

            finishPresentation();

            if (ConfigManager2.getConfig().sendsResultOnPlayerDismiss()) {
                TagLogger.debug("RP-RealTimes", "Dismissing player - sending broadcast");

                RealTimesGroup rtGroup = null;
                // The pending group is passed only when the configuration tracks the casted group;
                // otherwise dismissPlayer receives null.
                if (ConfigManager2.getConfig().keepTrackOfCastedGroup()) {
                    rtGroup = PlayerInvocationManager.getInstance().getPendingGroup();
                }
                PlayerInvocationManager.getInstance().dismissPlayer(rtGroup);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void doResetPage() {
        // The whole teardown runs under mLock, so resolver callbacks that take the lock wait until
        // the page is reset.
        synchronized (mLock) {
            TagLogger.info("RP-Gallery", MARK + "doResetPage pos: " + getPagePosition());

            if (mPresenterFooterInfo != null) {
                mPresenterFooterInfo.bind(null, null);
            }

            // A session that reached ready but was never reported is reported now, before the
            // player state is cleared.
            if (mIsPlaybackReady && !mIsPlaybackSessionReported) {
                postPlaybackCompleted();
            }

            cancelImageLoading();
            unloadImage();
            resetOverlay();
            if (mVideoPlayerControlsView != null) {
                mVideoPlayerControlsView.setVisibilityController(null);
                mVideoPlayerControlsView.setPlayButtonActionRunnable(null);
            }
            // Neither attaching views nor resolving is requested, so the page is left idle until
            // it is bound again.
            resetPlayerForCleanStart(false, false);
            if (mHeroMediaTransferObserver != null) {
                mHeroMediaTransferObserver.setMediaEntity(null);
                mHeroMediaTransferObserver.setDisplay(null);
            }

            if (mChromeCastVideoView != null) {
                mChromeCastVideoView.reset();
            }
            if (mPlayingInfoLayout != null) {
                mPlayingInfoLayout.shutdown();
            }
        }
    }

    @Override
    protected boolean onPagerOverlayWillHide() {
        if (mVideoPlayerControlsView != null) {
            // The volume bar is closed together with the overlay, and the subtitle slides back
            // down.
            mVideoPlayerControlsView.hideVolumeControl();
        }
        adjustSubtitlePostion(false);
        return true;
    }

    @Override
    protected boolean onPagerOverlayWillShow() {
        adjustSubtitlePostion(true);
        return true;
    }

    @Override
    protected ActionSet createAllowedActionSet(int primaryDeviceType) {
        // Keeps the base class's allowed actions unchanged.
        return super.createAllowedActionSet(primaryDeviceType);
    }

    @Override
    protected void handleOnCloudUploadFailed() {
    }

    @Override
    protected void handleOnCloudUploadCompleted() {}

    @Override
    protected boolean isPageContentCastable() {
        // Video pages report their content as castable.
        return true;
    }

    @Override
    protected boolean handleOnKeyEvent(final int keyIndex, KeyEvent keyEvent) {
        // Key events are not consumed here; false passes them on.
        return false;
    }

    @Override
    public void handleNotification(String name, Object observed, Object userData) {
        // After a rotation, a controls frame that is not visible is set to GONE and then VISIBLE,
        // which leaves it shown. The auto-zoom flag is cleared so the next progress tick inside
        // the window zooms in again for the new geometry.
        if (name.equals("app.screen_orientation_changed")) {
            if (mPlayerControlsFrame != null && mPlayerControlsFrame.getVisibility() != View.VISIBLE) {
                mPlayerControlsFrame.setVisibility(View.GONE);
                mPlayerControlsFrame.setVisibility(View.VISIBLE);
            }
            mIsVideoAutoScaled = false;
        }
    }

    @Override
    public void suspendPresentation() {
        TagLogger.info("RP-Gallery", MARK + "suspendPresentation pos: " + getPagePosition());

        BaseVideoView localVideoView = getVideoView();
        boolean isChromeCastSessionActive = ChromeController.getInstance().hasActiveDevice();
        // Casting counts as active when the controller has a device or the currently selected view
        // is the cast view, so a cast session is left running while the app is suspended.
        isChromeCastSessionActive = isChromeCastSessionActive || (localVideoView != null && localVideoView instanceof ChromeCastVideoView);

        // A page already waiting for a local restart has nothing to tear down. Otherwise progress
        // is saved with force and a clean start is made with attach and explicit resolving, which
        // immediately starts a new resolution.
        if (mPlayerState != PLAYER_STATE_READY_FOR_LOCAL_RESTART && !isChromeCastSessionActive) {
            updateMediaInfo(true);
            resetPlayerForCleanStart(true, true);
        }
    }

    @Override
    public void pausePresentation() {
        TagLogger.info("RP-Gallery", MARK + "pausePresentation pos: " + getPagePosition());
        BaseVideoView localVideoView = getVideoView();
        boolean isChromeCastSessionActive = ChromeController.getInstance().hasActiveDevice();
        isChromeCastSessionActive = isChromeCastSessionActive || (localVideoView != null && localVideoView instanceof ChromeCastVideoView);

        // Local playback is paused; a cast session keeps playing on the remote device.
        if (!isChromeCastSessionActive) {
            resetPlayerForPause();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons run the same state-dependent action.
        if ((v == mHeroRestartPlaybackButton) || (v == mStartPresentationButton)) {
            handlePlaybackAction();
        }
    }

    /**
     * ************************************************
     * <p/>
     * VideoPlayerControlsView.VideoControlsVisibilityController implementation
     * <p/>
     * ************************************************
     */

    @Override
    public boolean videoPlayerControlsIsOverlayShown() {
        return isOverlayShown();
    }

    @Override
    public void videoPlayerControlsRequestShow(int timeout) {
        showOverlay(timeout);
    }

    @Override
    public void videoPlayerControlsRequestHide() {
        hideOverlay();
    }

    @Override
    public void doDestroy() {
        // Unsubscribes from orientation changes and detaches the page from all three video views,
        // so they no longer call back into a destroyed page.
        NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");

        cancelImageLoading();
        unloadImage();
        // Clears the static resource flag, so the next page to build a layout reloads the
        // volume-bar margin.
        unloadResources();

        resetVideoListeners(mSystemVideoView);
        resetVideoListeners(mHlsSpecialVideoView);
        resetVideoListeners(mChromeCastVideoView);
    }

    @Override
    public void videoMediaItemResolverDidResolveItem(final MediaItem mediaItem, final Uri finalUri,
            final URL assetUrl,
            final int deliveryType,
            final int lastPosition,
            final VideoPlayerEngineInfo playerEngineInfo,
            final VideoMediaItemResolver mediaItemResolver) {

        TagLogger.info("RP-Gallery", MARK + "videoMediaItemResolverDidResolveItem  pos: " + getPagePosition());
        VideoMediaItemResolver.EngineSelectionLevel engineSelectionLevel;

        try {
            // Level and cast flag come from the resolver that delivered this result, which runs on
            // the init thread rather than the UI thread.
            engineSelectionLevel = mediaItemResolver.getEngineSelectionLevel();
            boolean isForChromeCast = mediaItemResolver.getIsForChromeCast();

            synchronized (mLock) {
                TagLogger.debug("RP-Gallery", MARK + "Using player engine = " + playerEngineInfo.toString(engineSelectionLevel));

                mAssetUrl = assetUrl;

                // Sets the engine before any getVideoView call below, since that selects the view
                // to configure.
                mPlayerEngine = playerEngineInfo.getEngine(engineSelectionLevel);

                mResolvedDevice = playerEngineInfo.getResolvedDevice();

                // Engine 1 tags tracker events with the cast target and, when the controller has a
                // current device, that device's ID. Local engines switch the view to HLS mode for
                // delivery type 1.
                if (mPlayerEngine == 1) {
                    CastDeviceInfo castDevice = ChromeController.getInstance().getCurrentDevice();
                    if (castDevice != null) {
                        EventTracker.getInstance().setTargetId(castDevice.getDeviceId());
                    }
                    EventTracker.getInstance().setTarget("Chromecast");

                } else {
                    if (deliveryType == 1) {
                        getVideoView().useHLSPlaybackMode();
                    }
                    EventTracker.getInstance().setTarget("Local");
                }
            }

            // Stops if the page was rebound to another item or this init thread was interrupted by
            // a newer resolution or a reset.
            if (!isPageBoundToMediaEntity(mediaItem) || Thread.currentThread().isInterrupted()) {
                return;
            }

            synchronized (mLock) {
                // The controls are attached to the view chosen by the engine just set.
                mVideoPlayerControlsView.setVideoView(getVideoView());
                mVideoPlayerControlsView.setOnVideoProgressUpdateListener(this);
            }

            mMediaObjectUri = finalUri;

            synchronized (mLock) {
                // A new resolve result starts with no error. The transcoding snapshot taken here
                // decides onError's transcode-cancelling restarts for this session.
                mIsErrorState = false;
                updateTranscodingStatus();

                BaseVideoView videoView = getVideoView();
                if (videoView instanceof SystemVideoView) {
                    ((SystemVideoView) videoView).setIsSpecialTranscodingHandling(mWasTranscoding);
                }
            }

            synchronized (mLock) {
                // Live recordings use the duration supplied by the resolver instead of the one the
                // player would report.
                if (mMediaItemResolveHandler.getIsLiveRecording()) {
                    mVideoPlayerControlsView.setDuration(mMediaItemResolveHandler.getOverridenDuration());
                }

                // Stored under mLock for completeUriResolving, startPlaybackIfNeeded and
                // restartPlayback.
                mFinalUriForMediaEngine = mMediaObjectUri;
                mDeliveryType = deliveryType;
            }

            // Checked again after the slower steps, because a reset or rebinding may have happened
            // meanwhile.
            if (!isPageBoundToMediaEntity(mediaItem) || Thread.currentThread().isInterrupted()) {
                return;
            }

            // Auto-zoom parameters are parsed before the URI is handed to the view, so the first
            // progress tick already has the window.
            extractAutoZoomParametersFromGPID();

            // First hops to the UI thread and rechecks the binding, then posts to
            // mUriCompletionHanlder. A reset nulls and clears that handler, so a reset in between
            // drops the completion.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isPageBoundToMediaEntity(mediaItem)) {
                        return;
                    }

                    if (mUriCompletionHanlder != null) {
                        mUriCompletionHanlder.post(new Runnable() {

                            @Override
                            public void run() {
                                completeUriResolving(playerEngineInfo, engineSelectionLevel, lastPosition, isForChromeCast);
                            }
                        });
                    }
                }
            });

        } catch (Throwable t) {
            // Anything thrown while applying the result, including exceptions from the views, is
            // wrapped and sent down the same path as resolver errors.
            resolvePlayerException(new VideoPlayerException("Exception during opening", t, 0));
        }
    }

    @Override
    public void videoMediaItemResolverDidRaiseException(final MediaItem mediaItem,
            final VideoPlayerException playerException,
            final VideoMediaItemResolver resolver) {
        // Errors for an item no longer bound to this page are dropped.
        synchronized (mLock) {
            if (isPageBoundToMediaEntity(mediaItem)) {
                resolvePlayerException(playerException);
            }
        }
    }

    /**
     * The UI part marks the session ready, configures the controls for casting or local play,
     * shows the overlay on the primary page and hides the spinner. The part below records
     * timestamps and counts the play for the primary page.
     */
    @Override
    public void onPlaybackReady() {
        TagLogger.info("RP-Gallery", MARK + "onPlaybackReady: " + getPagePosition());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    mIsPlaybackReady = true;
                    boolean isChromeCastSessionActive = mPlayerEngine == 1;

                    mVideoPlayerControlsView.setCloseVolumeDoesNotRestartOverlay(isChromeCastSessionActive);
                    mVideoPlayerControlsView.setIsChromeCasting(isChromeCastSessionActive);
                    // While casting, the info layout is shown with an argument of 0; local
                    // playback uses its default show.
                    if (isChromeCastSessionActive) {
                        mPlayingInfoLayout.show(0);
                    } else {
                        mPlayingInfoLayout.show();
                    }
                }

                prepareVideoPlayerControls();

                if (isPrimaryPage()) {
                    showOverlay();
                }

                dismissProgress();
            }
        });

        synchronized (mLock) {
            mContinuousPlaybackStartTime = System.currentTimeMillis();
            mVideoPlaybackReadyStartTime = System.currentTimeMillis();
            // Counted here only for the primary page; doStartVideo counts the play when a later
            // start finds the session already ready and not yet counted.
            if (isPrimaryPage()) {
                EventTracker.getInstance().incrementUploadsStarted();
                mIsPlaysPerSessionReported = true;
            }
        }
    }

    @Override
    public void onPlaybackStarted() {

        TagLogger.info("RP-Gallery", MARK + "onPlaybackStarted: " + getPagePosition());

        // A play event caused by pinch zooming or a zoom animation leaves timers, pause state and
        // the action overlay untouched.
        VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();
        // Leave the playback state untouched while pinch zooming or while a zoom animation runs.
        boolean isPinchingOrAnimating = zoomController != null && (zoomController.isPinchEnabled() && (zoomController.isPinchZoomActive() || zoomController.isAnimationActive()));
        if (zoomController == null || !isPinchingOrAnimating) {
            mContinuousPlaybackStartTime = System.currentTimeMillis();
            synchronized (mLock) {
                mIsPlaybackSessionReported = false;
                mIsVideoPaused = false;
            }
            hideActionOverlay();
        }
        // Controls and overlay are shown for every start, including ones during a zoom gesture.
        setControlsFrameVisible(true);
        showOverlay();

        mVideoPlayerControlsView.onPlaybackStarted();

        // The view is reported once per binding, however often playback starts again.
        if (!mDidReportPlaybackActivity) {
            mDidReportPlaybackActivity = true;
            EventTracker.getInstance().trackView(getBoundMediaEntity());
        }
    }

    @Override
    public void onPlaybackPaused() {
        TagLogger.info("RP-Gallery", MARK + "onPlaybackPaused: " + getPagePosition());
        try {
            // Saves the position only if updateMediaInfo finds the session long enough; any
            // exception is swallowed so the player keeps working.
            updateMediaInfo(false);
        } catch (Exception e) {
            // do not raise exception in player when current media can't be updated
        }

        synchronized (mLock) {
            mIsVideoPaused = true;
            mPlayerState = PLAYER_STATE_PAUSED;
        }

        // Closes the current continuous-play interval at the pause.
        calcContinuousPlaybackDuration();

        mVideoPlayerControlsView.onPlaybackPaused();
    }

    @Override
    public void onPlaybackStopped() {
        TagLogger.info("RP-Gallery", MARK + "onPlaybackStopped");

        synchronized (mLock) {
            mIsVideoStarted = false;
        }

        // Stopping also closes the interval, and clearing mIsVideoStarted lets doStartVideo
        // schedule a new start.
        calcContinuousPlaybackDuration();
    }

    @Override
    public void onPlaybackSeekStarted() {
        TagLogger.debug("RP-Gallery", MARK + "onPlaybackSeekStarted");

        // The interval before the seek is measured first. The flag then keeps the seek spinner
        // from being reported as buffering, and HLS views show the spinner because seeking them
        // can take time.
        calcContinuousPlaybackDuration();
        mIsSeekOperationOngoing = true;
        if (getVideoView().isHLSPlaybackMode()) {
            showProgress();
            showOverlay();
        }
    }

    @Override
    public void onPlaybackSeekCompleted() {
        TagLogger.debug("RP-Gallery", MARK + "onPlaybackSeekCompleted");

        // Clears the previous subtitle text, since it may not match the new position.
        setSubtitleText("");
        mVideoPlayerControlsView.onPlaybackSeekCompleted();
        mContinuousPlaybackStartTime = System.currentTimeMillis(); // capture reference time only after seek completion

        if (getVideoView().isHLSPlaybackMode()) {
            dismissProgress();
            showOverlay();
        }
        // Cleared last, after the HLS spinner has been dismissed, so that dismissal also skips the
        // buffering-ended event.
        mIsSeekOperationOngoing = false;

    }

    @Override
    public void showSubtitle(String htmlText) {
        // A null cue clears the subtitle; otherwise the HTML markup is rendered into styled text.
        setSubtitleText(htmlText != null ? Html.fromHtml(htmlText) : "");
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        TagLogger.info("RP-Gallery", MARK + "onCompletion");

        // On the UI thread, the session is reported first. With casting available the page resets
        // for casting and shows the start button. Otherwise it resets for a local restart, passing
        // shouldShowHeroButtons as the hero flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOverlay(-1);
                postPlaybackCompleted();

                if (ChromeController.isCastAvailable()) {
                    resetPlayerForChromeCast(true);
                    showActionOverlay();

                } else {
                    resetPlayerStateForRestart(shouldShowHeroButtons(getBoundMediaItem()), true);
                }

                setControlsFrameVisible(false);

                // The create-story tip is offered after a completed playback only on platforms
                // where sIsRtSupported is true.
                if (sIsRtSupported) {
                    showCreateStoryTipIfNeeded();
                }
            }
        });
    }

    /**
     * The result depends only on whether a cast session is active; it is true for local playback.
     */
    private boolean shouldShowHeroButtons(MediaItem item) {
        return !isChromeSessionActive();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {

        TagLogger.error("RP-Gallery", MARK + "onError(" + what + ", " + extra + ", thread: " + Thread.currentThread() + ")");

        VideoPlayerEngineInfo engineInfo;
        boolean wasTranscodedToHLS;
        int deviceTypeTranscoded;

        synchronized (mLock) {
            // Only the first error of a failure is handled. Errors arriving while in the error
            // state, without a resolver, or after a restart reset are swallowed. Returning true
            // stops MediaPlayer from also calling the completion listener.
            if (mIsErrorState || mMediaItemResolveHandler == null || mResetVideoUriOnPlaybackRequest) {
                return true;
            }

            // The engine facts are read and the error state is set under mLock, so a concurrent
            // second error takes the early return above.
            engineInfo = mMediaItemResolveHandler.getEngineInfo();
            wasTranscodedToHLS = engineInfo.getIsHls();
            deviceTypeTranscoded = engineInfo.getResolvedDevice().getType();
            mIsErrorState = true;
        }

        // One automatic retry is made: for the system engine (0), before any progress or with no
        // player, when the stream is HLS or the resolved device type is 8, and only while no
        // restart has been made. restartPlayback increments the counter, so a second error takes
        // the paths below.
        if ((player == null || player.getCurrentPosition() == 0) && mPlayerEngine == 0
                && (wasTranscodedToHLS || deviceTypeTranscoded == 8) && mOnErrorRestartCount == 0) {
            // With an active transfer and this error signature, transfers are cancelled before
            // restarting; otherwise the same URI is reopened with tracker status 3.
            if (wasTranscoding() && (what == 1001 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                    && extra == Integer.MIN_VALUE) {

                TagLogger.error("RP-Gallery", MARK + "Restarting player and canceling transcode for media error:" + what + "," + extra);
                restartPlaybackWithoutTranscode();

            } else {
                TagLogger.error("RP-Gallery", MARK + "Restarting player for media error:" + what + "," + extra);
                mStatus = 3;
                restartPlayback();
            }

            return true;
        }

        boolean showError = false;
        // This what/extra pair sends the page straight to the cloud fallback before any codec
        // analysis.
        boolean isCloudOnlyUploadRequired = what == 1776 && extra == 1783;

        // First check for the cloud only asset
        if (isCloudOnlyUploadRequired) {
            if (!startCloudFallback()) {
                showError = true;
            }
        } else if (wasTranscoding() && (what == 1001 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                && extra == Integer.MIN_VALUE) {
            TagLogger.error("RP-Gallery", MARK + "Restarting player and canceling transcode for media error in:" + what + "," + extra);
            restartPlaybackWithoutTranscode();
            return true;

        } else if (isCodecError(player)) {
            // Resolved devices with bit 0x200 in their type get an offer to open the URI
            // externally instead of a fallback.
            if ((deviceTypeTranscoded & 0x200) != 0) {
                showOpenInBrowserAlert(mMediaObjectUri);

            } else if (mEngineSelectionLevel == VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection) {
                if (engineInfo.hasAlternateFallback()) {
                    showProgress();
                    startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.AlternateEngineFallback);

                } else if (engineInfo.shouldFallbackToCloud()) {
                    if (!startCloudFallback()) {
                        showError = true;
                    }

                } else {
                    showError = true;
                }

            } else if (mEngineSelectionLevel == VideoMediaItemResolver.EngineSelectionLevel.AlternateEngineFallback && engineInfo.shouldFallbackToCloud()) {
                if (!startCloudFallback()) {
                    showError = true;
                }

            } else if (wasTranscoding()) {
                restartPlaybackWithoutTranscode();

            } else {
                showError = true;
            }

        } else {
            showError = true;
        }

        // showMediaError also sets the tracker status that postPlaybackCompleted later reports.
        if (showError) {
            showMediaError(what, extra);
        }

        // Every path returns true, so MediaPlayer treats each error as handled.
        return true;
    }

    /**
     * ************************************************
     * <p/>
     * Public methods
     * <p/>
     * ************************************************
     */

    public boolean startVideo() {
        TagLogger.info("RP-Gallery", MARK + "startVideo: " + getPagePosition());

        boolean success;

        if (mIsPlaybackReady) {
            showOverlay();
        } else {
            showOverlay(-1);
        }

        adjustSubtitlePostion(true);

        if (mVideoPlayerControlsView != null) {
            synchronized (mLock) {
                // Set before play so handlePlaybackAction and the play-button runnable see a
                // started session.
                mPlayerState = PLAYER_STATE_PLAYBACK_INITIATED;
            }

            mVideoPlayerControlsView.play();
            markMediaEntityAsWatched();
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Maps mPlayerEngine to a view under mLock; 0 and any unlisted value select the system view.
     * Returns null before attachVideoViews has run.
     */
    public BaseVideoView getVideoView() {

        BaseVideoView videoView = null;

        synchronized (mLock) {
            if (mPlayerEngine == 1) {
                videoView = mChromeCastVideoView;
            } else if (mPlayerEngine == 2) {
                videoView = mHlsSpecialVideoView;
            } else {
                videoView = mSystemVideoView;
            }
        }

        return videoView;
    }

    private static boolean isUseBufferingProgress(MediaItem mediaItem) {
        // True when any bit of the item's device type mask overlaps 0x1388; init then enables
        // buffering progress on the controls.
        return (mediaItem.getDeviceTypeMask() & 0x1388) != 0;
    }

    /**
     * With no player the error counts as a codec error. Otherwise it does only at 500 ms or
     * earlier: an error at 300 ms does, one at 20000 ms does not, and a failing position query
     * does not either.
     */
    private static boolean isCodecError(MediaPlayer mediaPlayer) {

        boolean isCodecError = true;

        if (mediaPlayer != null) {
            try {
                isCodecError = mediaPlayer.getCurrentPosition() <= 500;
            } catch (Exception e) {
                TagLogger.error("RP-Gallery", MARK + "isCodecError: " + e.getMessage());
                isCodecError = false;
            }
        }

        return isCodecError;
    }

    private synchronized void switchToLocalPresentation() {
        BaseVideoView videoView = getVideoView();
        if (videoView == null) {
            return;
        }
        // Only acts when the cast view is current and the controller still has its video view, so
        // a local session ignores disconnects.
        if (videoView instanceof ChromeCastVideoView && ChromeController.getInstance().getVideoView() != null) {
            ((ChromeCastVideoView) videoView).reset();

            TagLogger.info("RP-ChromeCast", "Switch to chromecast view called.");
            showSubtitleView();
            if (mVideoPlayerControlsView != null) {
                mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(true);
            }

            int currentPlaybackPosition = getVideoView().getCurrentPosition();
            MediaItem boundMediaItem = getBoundMediaItem();
            // Integer division truncates to whole seconds before the conversion, so 12999 ms is
            // stored as 12.0.
            boundMediaItem.setLastPlayedPosition((double) (currentPlaybackPosition / 1000)); /*seconds*/
            // The resume reset clears the resolver, marks the state LOCAL_RESUME and starts a
            // fresh resolution with the resume flag set; requestPlayback then makes that
            // resolution start playing.
            resetPlayerForLocalResume();

            requestPlayback();
        }
    }

    private synchronized void switchToChromeCastPresentation() {
        TagLogger.info("RP-ChromeCast", "Switch to chromecast view called.");

        final MediaItem boundMediaItem = getBoundMediaItem();

        // Local playback is paused and subtitles hidden before analysis, so nothing plays while an
        // offer or error dialog is up.
        getVideoView().pause();
        hideSubtitleView();

        int resultCode = AnalyzerFactory.create(boundMediaItem).analyze();

        // A result code of 0 switches to casting, possibly after the cast offer; any other code
        // goes to the error presenter with that code.
        if (resultCode == 0) {
            if (CastOfferTracker.getInstance().shouldShowOffer()) {
                CastOfferTracker.getInstance().showOffer(new CastOfferTracker.CompletionListener() {

                    public void onFinished() {
                        doSwitchToChromeCastVideoView();
                    }
                });
            } else {
                doSwitchToChromeCastVideoView();
            }
        } else {
            // error handling for unable to cast

            final VideoChromeErrorPresenter errorPresenter = new VideoChromeErrorPresenter(boundMediaItem, resultCode);
            errorPresenter.presentError(new VideoChromeErrorPresenter.Listener() {
                @Override
                public void presenterDidFinish(VideoChromeErrorPresenter.ResultAction resultAction) {

                    switch (resultAction) {
                        // Disconnects and continues local playback from where it was paused, with
                        // subtitles shown again.
                        case RESUME_PLAYBACK_DISCONNECT_CHROMECAST:
                            try {
                                ChromeController.getInstance().disconnect();
                            } catch (Exception e) {
                                TagLogger.error("RP-ChromeCast", e.getMessage());
                            }
                            showSubtitleView();
                            getVideoView().start();
                            break;

                        case START_UPLOAD_CLOSE_PLAYER:
                            // The cast item is cleared before uploading; failures of that step are
                            // ignored.
                            try {
                                // remove cast item on wrong casting error.
                                ChromeController.getInstance().setCastItem(null, false);
                            } catch (UncastableItemException e) {
                            }

                            MediaItem mediaItem = getBoundMediaItem();

                            // If filterCastDevice finds nothing, the item is transferred to the
                            // first device with flags 8; otherwise the upload-completed dialog is
                            // shown. Either way the presentation then finishes.
                            if (mediaItem.filterCastDevice() == null) {
                                CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
                                ActionManager.getInstance().transferToDevice(mediaItem, cloudDevice, null);
                            } else {
                                errorPresenter.showUploadCompletedDialog(null);
                            }
                            finishPresentation();
                            break;

                        case START_PLAYBACK_ANYHOW:
                            // Casts despite the analysis result, going through the offer first
                            // when the tracker asks for it.
                            if (CastOfferTracker.getInstance().shouldShowOffer()) {
                                CastOfferTracker.getInstance().showOffer(new CastOfferTracker.CompletionListener() {
                                    @Override
                                    public void onFinished() {
                                        doSwitchToChromeCastVideoView();
                                    }
                                });
                            } else {
                                doSwitchToChromeCastVideoView();
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void closePresenter() {
        finishPresentation();
    }

    public void showChromecastLoadError() {
        Resources resources = getResources();
        // The message includes the current cast device's friendly name.
        showError(resources.getString(R.string.videoplayer_title_casting_failed),
                resources.getString(R.string.videoplayer_error_unable_to_cast, ChromeController.getInstance().getCurrentDevice().getFriendlyName()),
                resources.getString(R.string.dialog_button_ok));
    }

    public void showChromecastConnectionLostError() {
        Resources resources = getResources();
        showError(resources.getString(R.string.mto_no_wifi),
                resources.getString(R.string.wifi_connection_lost),
                resources.getString(R.string.dialog_button_ok));
    }

    @Override
    protected CCButtonOrigin getChromecastButtonOrigin() {
        return CCButtonOrigin.GALLERY_VIDEO;
    }

    @Override
    public int viewCountIncrease(String metricName) {
        // Only the "Video_Count" metric is increased, by one per page; every other metric gets 0.
        if ("Video_Count".equals(metricName)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onEvent(ChromecastEvent event) {
        switch (event) {
            case CHROMECAST_LOAD_ERROR:
                Resources resources = getResources();
                // Guarded because the event can arrive when resources are not available to the
                // page.
                if (resources != null) {
                    showError(resources.getString(R.string.videoplayer_title_casting_failed),
                            resources.getString(R.string.videoplayer_error_unable_to_cast, ChromeController.getInstance().getCurrentDevice().getFriendlyName()),
                            resources.getString(R.string.dialog_button_ok));
                }
                break;
            case SESSION_DISCONNECTED:
                // A lost cast session resumes locally, and a newly selected device moves playback
                // to it.
                switchToLocalPresentation();
                break;
            case CASTING_DEVICE_SELECTED:
                switchToChromeCastPresentation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMediaStatusUpdated(MediaItem mediaItem, String keyPath, int status) {
        if (mVideoPlayerControlsView != null) {
            // Refreshes the controls for any status change of the item.
            mVideoPlayerControlsView.update();
        }
    }

    @Override
    public void imageRequestDidComplete(ImageRequest request, final Image image, Throwable error) {
        final Throwable finalError = error;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread the first completion wins: only a page still in LOADED_NONE
                // accepts it. A failed or cancelled request also marks the artwork as loaded, so
                // focus gain does not retry it.
                final boolean isMiss = finalError != null || request.isCanceled() == true;
                mImageRequest = null;
                if (mLoadedState == LOADED_NONE) {
                    mLoadedState = LOADED_ARTWORK;
                    if (isMiss == false) {
                        mArtworkView.setImage(image);
                    }
                }
            }
        });
    }

    private void setControlsFrameVisible(boolean visible) {
        // Does nothing until the footer has been inflated. Timeout-based hiding of the overlay is
        // enabled only while the controls are visible.
        if (mPlayerControlsFrame != null) {
            setIsTimeoutModeEnabled(visible);

            mPlayerControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            mVideoPlayerControlsView.setCanDisplayVolumeBar(visible);

            ViewGroup.MarginLayoutParams volumeControlLayoutParams = (ViewGroup.MarginLayoutParams) mVolumeControl.getLayoutParams();
            // The volume bar sits above the controls only while they are shown; hidden controls
            // drop its bottom margin to 0.
            volumeControlLayoutParams.setMargins(0, 0, 0, visible ? s_volumeBarBottomMargin : 0);

            mControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tries the image cache synchronously first and sets the artwork at once on a hit. On a miss
     * it starts an async load delivered to imageRequestDidComplete.
     */
    private void loadArtworkImage() {

        ImageManager imageManager = ImageManager.getInstance();

        final MediaItem boundMediaItem = getBoundMediaItem();
        URL artworkUrl = boundMediaItem.getArtworkUrl();

        // Without an artwork URL the state stays LOADED_NONE, so each primary focus gain tries
        // again and logs again.
        if (artworkUrl == null) {
            TagLogger.error("RP-Gallery", MARK + "loadArtworkImage missing artwork for item: " + boundMediaItem);
            return;
        }

        Image image = imageManager.getImage(artworkUrl, ARTWORK_TARGET_SIZE, ARTWORK_TARGET_SIZE, 3);
        if (image != null) {
            mArtworkView.setImage(image);
            mLoadedState = LOADED_ARTWORK;
        } else {
            ImageOptions imageOptions = new ImageOptions();
            imageOptions.setQuality(5);
            imageOptions.setPriority(0);
            imageOptions.setScale(0);
            // Will get delivered in imageRequestDidComplete()
            mImageRequest = imageManager.loadAsync(artworkUrl,
                    ARTWORK_TARGET_SIZE,
                    ARTWORK_TARGET_SIZE,
                    1,
                    imageOptions,
                    this);
        }
    }

    private void unloadImage() {
        if (mArtworkView != null) {
            mArtworkView.setImage(null);
        }

        // Back to LOADED_NONE, so the next primary focus loads the artwork again.
        mLoadedState = LOADED_NONE;
    }

    private void cancelImageLoading() {
        ImageManager imageManager = ImageManager.getInstance();
        imageManager.submit(mImageRequest);
    }

    /**
     * Runs on the thread of mUriCompletionHanlder. Scrubbing is disabled in favour of scrubbing
     * with an explicit pause, the info and title texts are set, and the stored URI is handed to
     * the selected view.
     */
    private void completeUriResolving(final VideoPlayerEngineInfo playerEngineInfo,
            final VideoMediaItemResolver.EngineSelectionLevel engineSelectionLevel,
            final int lastPosition,
            boolean isForChromeCast) {

        if (mVideoPlayerControlsView != null) {
            mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(!isChromeSessionActive());
            TagLogger.debug("RP-Gallery", MARK + "Use media scrubbing = false");
            mVideoPlayerControlsView.enableScrubbing(false);
            mVideoPlayerControlsView.enableUseScrubbingWithExplicitPause(true);
            mInfoText = playerEngineInfo.toString(engineSelectionLevel);
        }

        // The engine description is always kept in mInfoText but shown only when the info-text
        // switch is on.
        if (getShowInfoTextSwitch()) {
            setInfoText(mInfoText);
        }

        setAditionalInfo(mResolvedDevice, mDeliveryType, isForChromeCast);
        showOverlay(-1);

        Uri finalUriForMediaEngine;
        int deliveryType;
        synchronized (mLock) {
            finalUriForMediaEngine = mFinalUriForMediaEngine;
            deliveryType = mDeliveryType;
        }

        // With no URI stored, resolving is not marked done, so a pending playback request does not
        // start.
        if (finalUriForMediaEngine != null) {
            getVideoView().setVideoURI(finalUriForMediaEngine, deliveryType);

            // A saved position is restored only for local playback; a cast session gets its start
            // position from the controller.
            if (lastPosition != 0 && !isChromeSessionActive()) {
                getVideoView().seekTo(lastPosition);
            }

            handleVideoUriResolvingIsDone();
        }
    }

    public void performVideoAutoScaling() {
    }

    private void setSubtitleText(CharSequence subtitleText) {
        if (mSubtitleTextView != null) {
            mSubtitleTextView.setText(subtitleText);
        }
    }

    private void init() {
        MediaItem mediaItem = getBoundMediaItem();
        if (mediaItem != null) {
            // Seconds are converted to milliseconds in floating point here. The cast view's two
            // calls cast the seconds to int before multiplying, so 12.7 s gives 12700 ms here and
            // 12000 ms there.
            setPlaybackDuration((int) (mediaItem.getPlaybackDuration() * MILLISECOND_IN_SECOND));
            URL artworkUrl = mediaItem.getArtworkUrl();
            mChromeCastVideoView.setLastKnownStreamDuration((int) mediaItem.getPlaybackDuration() * 1000);
            mChromeCastVideoView.setDefaultDuration((int) mediaItem.getPlaybackDuration() * 1000);
            mChromeCastVideoView.setPlaceholderImageURL(artworkUrl);
            mChromeCastVideoView.setMediaItem(mediaItem);
            // The cast view is shown at bind time only while a cast device is connected.
            if (ChromeController.getInstance().hasActiveDevice()) {
                mChromeCastVideoView.setVisibility(VideoView.VISIBLE);
            } else {
                mChromeCastVideoView.setVisibility(VideoView.INVISIBLE);
            }

            boolean useBufferingProgress = isUseBufferingProgress(mediaItem);
            TagLogger.debug("RP-Gallery", MARK + "Use buffering progress = " + useBufferingProgress);
            mVideoPlayerControlsView.setUseBufferingProgress(useBufferingProgress);
            mVideoPlayerControlsView.setVisibilityController(this);
            // When the page is waiting for a local restart, the play button runs the full playback
            // action that resets and restarts. Otherwise it only toggles play and pause on the
            // current session.
            mVideoPlayerControlsView.setPlayButtonActionRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                            boolean shouldRestartPlayback;
                            synchronized (mLock) {
                                shouldRestartPlayback = mPlayerState == PLAYER_STATE_READY_FOR_LOCAL_RESTART;
                            }

                            if (shouldRestartPlayback) {
                                handlePlaybackAction();
                            } else {
                                mVideoPlayerControlsView.togglePlayPause();
                            }
                        }
                    });
        }
    }

    @SuppressLint("InflateParams")
    private void attachVideoViews(LayoutInflater inflater) {
        // Called with null from resetPlayerForCleanStart, which uses the activity's inflater.
        if (inflater == null) {
            inflater = mActivity.getLayoutInflater();
        }

        // The previous cast view is reset before it is removed from the frame.
        if (mChromeCastVideoView != null) {
            mChromeCastVideoView.reset();
        }

        ViewGroup videoViewLayout = (ViewGroup) inflater.inflate(R.layout.video_view_layout, null, false);
        // The frame holds only one set of views; the new set gets the page as its completion,
        // error and playback listener.
        mVideoViewFrame.removeAllViews();
        mVideoViewFrame.addView(videoViewLayout);

        mSystemVideoView = (SystemVideoView) videoViewLayout.findViewById(R.id.system_video_view);
        setVideoListeners(mSystemVideoView);
        mChromeCastVideoView = (ChromeCastVideoView) videoViewLayout.findViewById(R.id.chrome_cast_video_view);
        setVideoListeners(mChromeCastVideoView);
        mHlsSpecialVideoView = (VideoViewHLSSpecial) videoViewLayout.findViewById(R.id.hls_special_video_view);
        setVideoListeners(mHlsSpecialVideoView);
    }

    private void startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel engineSelectionLevel) {
        // Stored before anything else so onError knows which fallback level is being tried.
        mEngineSelectionLevel = engineSelectionLevel;

        // Only one init thread runs at a time; the interrupted predecessor drops its result
        // through its isInterrupted checks.
        if (mInitThread != null) {
            mInitThread.interrupt();
            mInitThread = null;
        }

        TagLogger.info("RP-Gallery", MARK + "Start resolving media item into asset at level: " + engineSelectionLevel + " pos: " + getPagePosition());

        // A destroyed page stops here, after interrupting any running thread.
        if (isPageDestroyed()) {
            return;
        }

        final VideoMediaItemResolver resolver;

        synchronized (mLock) {
            mIsInitThreadDoneResolving = false;

            MediaItem mediaItem = getBoundMediaItem();

            mInitialPlayerStartTime = System.currentTimeMillis();
            
            // An existing resolver is reused, so a fallback only changes its level, filter and
            // cast flag. A new one is created after each clean start with the current resume flag.
            if (mMediaItemResolveHandler == null)
                mMediaItemResolveHandler = new VideoMediaItemResolver(mediaItem, mInitialPlayerStartTime, isResumeOverrirde(), this);

            resolver = mMediaItemResolveHandler;
        }

        // The cloud fallback limits resolution to devices matching 8; the other levels pass -1.
        int deviceFilter = engineSelectionLevel == VideoMediaItemResolver.EngineSelectionLevel.CloudFallback ?
                8 : -1;

        resolver.setEngineSelectionLevel(engineSelectionLevel);
        resolver.setDeviceFilter(deviceFilter);
        resolver.setIsForChromeCast(ChromeController.getInstance().hasActiveDevice());

        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, normally the UI thread.
        mUriCompletionHanlder = new Handler();
        mInitThread = new Thread("VideoPlayerInit-" + System.currentTimeMillis()) {

            @Override
            public void run() {
                // Any failure inside resolve is expected to come back through the exception
                // callback, which checks the binding before reporting.
                resolver.resolve(); // Delivers to videoMediaItemResolverDidResolveItem() or videoMediaItemResolverDidRaiseException()
            }
        };

        mInitThread.start();
    }

    private void resetPlayerForCleanStart(boolean attachVideoView, boolean isUserExplicitlyRequestedUrlResolving) {
        // Convenience form that also resets the controls and allows resolving, which happens only
        // when views are attached too.
        resetPlayerForCleanStart(attachVideoView, isUserExplicitlyRequestedUrlResolving, true, true);
    }

    private void resetPlayerForCleanStart(boolean attachVideoIfNeeded, boolean isUserExplicitlyRequestedUrlResolving,
                                          boolean resetControls, boolean doResolveUri) {
        // Tears down the handler, init thread and resolver, clears the cast view's item data,
        // optionally attaches fresh views and resets every session flag under mLock, then starts
        // resolving outside the lock and rebinds the item.
        TagLogger.info("RP-Gallery", MARK + "resetPlayerForCleanStart: " + getPagePosition());

        boolean shouldStartResolving;
        setSubtitleText("");
        synchronized (mLock) {

            // With resetControls false, as in the resume and cast resets, the controls keep their
            // state and view.
            if (mVideoPlayerControlsView != null && resetControls) {
                mVideoPlayerControlsView.setPlayPauseButtonsEnabled(false);
                mVideoPlayerControlsView.releaseAudioFocus();
                mVideoPlayerControlsView.reset();
                mVideoPlayerControlsView.setVideoView(null);
                mPlayingInfoLayout.hide();
                mChromeCastVideoView.setTitleBarText(null);
            }

            if (mUriCompletionHanlder != null) {
                mUriCompletionHanlder.removeCallbacksAndMessages(null);
                mUriCompletionHanlder = null;
            }

            if (mInitThread != null) {
                mInitThread.interrupt();
                mInitThread = null;
            }

            if (mMediaItemResolveHandler != null) {
                mMediaItemResolveHandler.doCleanUp();
                mMediaItemResolveHandler = null;
            }

            // Resolution starts only when the views are reattached and resolving is allowed;
            // resume resets therefore start it themselves.
            shouldStartResolving = attachVideoIfNeeded && doResolveUri;

            if (mChromeCastVideoView != null) {
                mChromeCastVideoView.setLastKnownStreamDuration(0);
                mChromeCastVideoView.setDefaultDuration(0);
                mChromeCastVideoView.setPlaceholderImageURL(null);
                mChromeCastVideoView.setMediaItem(null);
            }

            if (attachVideoIfNeeded) {
                attachVideoViews(null);
                resetOverlay();
            }

            setPlaybackDuration(0);

            mIsPlaysPerSessionReported = false;
            mIsPlaybackReady = false;
            mIsVideoPaused = false;
            mIsVideoStarted = false;
            mIsPlaybackRequested = false;
            mIsInitThreadDoneResolving = false;
            // An explicit user request makes the next resolver resume from the saved position.
            mIsResumeFlagOverriden = isUserExplicitlyRequestedUrlResolving;
            mResetVideoUriOnPlaybackRequest = false;
            mFinalUriForMediaEngine = null;
            mAssetUrl = null;
            mMediaObjectUri = null;
            mIsVideoAutoScaled = false;
            // The window is reset to its defaults; extractAutoZoomParametersFromGPID replaces it
            // when the next result arrives.
            mAutoScalingStartTime = AUTO_SCALING_DEFAULT_START_TIME;
            mAutoScalingEndOffsetTime = AUTO_SCALING_DEFAULT_END_OFFSET_TIME;
            mIsVideoAutoScaled = false;
            mPlayerState = PLAYER_STATE_READY_FOR_CLEAN_START;
        }

        if (shouldStartResolving) {
            startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);
        }

        // init runs after the lock is released and rebinds the cast view and controls to the
        // still-bound item.
        init();
        showActionOverlay();
    }

    private void resetPlayerForErrorState() {
        TagLogger.info("RP-Gallery", MARK + "resetPlayerForErrorState: " + getPagePosition());
        // Fresh views are attached without resolving, and ERROR is set after the reset, which
        // itself sets CLEAN_START. The next play action therefore does a full clean start with
        // resolving.
        resetPlayerForCleanStart(true, false, true, false);
        synchronized (mLock) {
            mPlayerState = PLAYER_STATE_ERROR;
        }
    }

    private void resetPlayerForPause() {
        TagLogger.info("RP-Gallery", MARK + "resetPlayerForPause: " + getPagePosition());

        boolean isHeroError = false;
        synchronized (mLock) {
            mIsVideoStarted = false;

            // A visible hero frame means an error is being shown; the overlay is kept with its
            // error button instead of pausing.
            isHeroError = mHeroFrame.getVisibility() == View.VISIBLE;

            if (mIsVideoPaused || isHeroError) {
                showActionOverlay(isHeroError);
            } else {
                try {
                    if (mVideoPlayerControlsView != null) {
                        // Any exception from pausing is swallowed, so losing focus cannot break
                        // the page.
                        mVideoPlayerControlsView.pause(false);
                    }
                } catch (Exception e) {
                    // Exception should not be raised in player.
                }

                // Read again after pause, because a pause delivered on this thread runs
                // onPlaybackPaused, which sets the flag (mLock is reentrant). If no pause was
                // registered, the page resets for a restart.
                if (mIsVideoPaused) {
                    mPlayerState = PLAYER_STATE_PAUSED;
                    showActionOverlay();
                } else {
                    resetPlayerStateForRestart(false, false);
                }
            }
        }
    }

    private void resetPlayerForLocalResume() {
        TagLogger.info("RP-Gallery", MARK + "resetPlayerForLocalResume: " + getPagePosition());
        // The reset keeps the controls and attaches no views, so it does not resolve by itself;
        // the resolution is started explicitly below.
        resetPlayerForCleanStart(false, true, false, true);
        synchronized (mLock) {
            mIsResumeFlagOverriden = true;
            mPlayerState = PLAYER_STATE_READY_FOR_LOCAL_RESUME;
        }

        startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);
    }

    private void resetPlayerForChromeCast(boolean isUserExplicitlyRequestedUrlResolving) {
        TagLogger.info("RP-Gallery", MARK + "resetPlayerForChromeCast: " + getPagePosition());

        // Attach and resolve are both on, so resolving for the cast target starts inside the
        // reset; the controls are not reset.
        resetPlayerForCleanStart(true, true, false, true);
        if (isUserExplicitlyRequestedUrlResolving && mChromeCastVideoView != null) {
            mChromeCastVideoView.setMediaItem(getBoundMediaItem());
        }
        synchronized (mLock) {
            mPlayerState = PLAYER_STATE_READY_FOR_CASTING;
        }
    }

    /**
     * Stops local playback, leaves full screen, shows the action overlay and resets session flags.
     * mResetVideoUriOnPlaybackRequest makes the next start set the stored URI again and meanwhile
     * silences onError.
     */
    private void resetPlayerStateForRestart(boolean isHeroError, boolean isPlaybackFinishedCleanly) {
        TagLogger.info("RP-Gallery", MARK + "resetPlayerStateForRestart: " + getPagePosition() + " (" + isHeroError + ")");
        BaseVideoView videoView = getVideoView();

        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            setVideoFullScreenMode(false);

        } catch (Exception e) {
            // do not raise exception in player when current media can't be stopped.
        }

        showActionOverlay(isHeroError);

        synchronized (mLock) {
            if (mVideoPlayerControlsView != null) {
                mVideoPlayerControlsView.reset();
                mVideoPlayerControlsView.setPlayPauseButtonsEnabled(true);
                mPlayingInfoLayout.hide();
                mChromeCastVideoView.setTitleBarText(null);
            }

            mIsPlaysPerSessionReported = false;
            mIsVideoPaused = false;
            mIsVideoStarted = false;

            mResetVideoUriOnPlaybackRequest = true;
            mIsPlaybackReady = false;
            mIsErrorState = false;
            mInitialPlayerStartTime = 0;

            // Clearing the counter gives the next session its one automatic retry again.
            mOnErrorRestartCount = 0;

            mContinuousPlaybackStartTime = 0;
            mVideoPlaybackReadyStartTime = 0;

            mIsVideoAutoScaled = false;

            // The page waits for a local restart when playback finished cleanly, none was
            // requested, no view exists, or the view's player reset succeeded. If a requested
            // session's reset fails, it falls back to a clean start with fresh views and a new
            // resolution.
            if (isPlaybackFinishedCleanly || !mIsPlaybackRequested || videoView == null || videoView.resetMediaPlayer(null)) {
                mIsPlaybackRequested = false;
                mPlayerState = PLAYER_STATE_READY_FOR_LOCAL_RESTART;
            } else {
                TagLogger.error("RP-ChromeCast", "reset player for restart");
                resetPlayerForCleanStart(true, false);
            }
        }
    }

    private void setVideoListeners(BaseVideoView videoView) {
        if (videoView != null) {
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPlaybackListener(this);
        }
    }

    private void resetVideoListeners(BaseVideoView videoView) {
        if (videoView != null) {
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnPlaybackListener(null);
        }
    }

    private void requestPlayback() {
        // Marks the request and shows the spinner and controls; if resolution is still running,
        // handleVideoUriResolvingIsDone starts playback when it finishes.
        mIsPlaybackRequested = true;
        hideActionOverlay();

        // The image memory cache is cleared before each playback request.
        ImageManager.getInstance().clearMemoryCache();

        showProgress();
        setControlsFrameVisible(true);
        startPlaybackIfNeeded();
    }

    /**
     * The resolver side of the rendezvous: marks resolving done and starts playback if it was
     * already requested. Audio focus is taken before the start is scheduled.
     */
    protected void handleVideoUriResolvingIsDone() {
        TagLogger.info("RP-Gallery", MARK + "handleVideoUriResolvingIsDone " + getPagePosition());
        synchronized (mLock) {
            mIsInitThreadDoneResolving = true;

            if (mIsPlaybackRequested) {
                mVideoPlayerControlsView.acquireAudioFocus(false);
                doStartVideo();
            }
        }
    }

    /**
     * mIsVideoStarted makes only one start pending per session; stop and the reset methods clear
     * it.
     */
    private void doStartVideo() {
        synchronized (mLock) {
            TagLogger.info("RP-Gallery", MARK + "doStartVideo: " + getPagePosition() + " (" + mIsVideoStarted + ")");

            if (!mIsVideoStarted) {

                // The tracker event is keyed by the item's persistent ID followed by "Video_Play",
                // and tracking switches to offline mode for the session.
                EventTracker.getInstance().createEvent(getBoundMediaItem().getPersistentID() + "Video_Play");
                EventTracker.getInstance().setOfflineMode(true);
                if (mStartVideoDelayedHandler != null) {
                    mStartVideoDelayedHandler.removeCallbacksAndMessages(null);
                }

                if (!mIsPlaysPerSessionReported && mIsPlaybackReady) {
                    mIsPlaysPerSessionReported = true;
                    EventTracker.getInstance().incrementUploadsStarted();
                }

                mStartVideoDelayedHandler = new Handler();

                // Once a start is scheduled, the next start no longer needs to set the URI again,
                // and onError handles errors again.
                mResetVideoUriOnPlaybackRequest = false;
                mIsVideoStarted = true;
                mStartVideoDelayedHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        showVideoView();
                        if (startVideo()) {
                            // The spinner is dismissed here only when the player is already ready
                            // or is resuming from a pause; otherwise onPlaybackReady dismisses it.
                            if (mIsPlaybackReady || mIsVideoPaused) {
                                dismissProgress();
                            }
                        } else {
                            resetPlayerStateForRestart(false, false);
                        }
                    }
                }, VIDEO_START_DELEAY_TIME);
            }
        }
    }

    /**
     * The request side of the rendezvous. After a restart reset the stored URI is set on the view
     * again before starting.
     */
    protected void startPlaybackIfNeeded() {
        synchronized (mLock) {
            if (mIsInitThreadDoneResolving && mIsPlaybackRequested) {
                if (mResetVideoUriOnPlaybackRequest && mFinalUriForMediaEngine != null) {
                    getVideoView().setVideoURI(mFinalUriForMediaEngine, mDeliveryType);
                }

                doStartVideo();
            }
        }
    }

    private void setPlaybackDuration(int duration) {
        // Guards on the system view only, since attachVideoViews assigns all three views together.
        if (mSystemVideoView != null) {
            mSystemVideoView.setDefaultDuration(duration);
            mChromeCastVideoView.setDefaultDuration(duration);
            mHlsSpecialVideoView.setDefaultDuration(duration);
        }
    }

    private void setAditionalInfo(Device targetDevice, int deliveryType, boolean isForChromeCast) {
        // Skipped when the info layout is missing or finishing.
        if (mPlayingInfoLayout == null || mPlayingInfoLayout.isFinishing()) {
            return;
        }

        String mediaSource = getPlayFromString(targetDevice);
        if (!isForChromeCast) {
            // Locally, content counts as transcoded when the resolved device type is 8 and the
            // delivery type is 1.
            boolean isTranscoded = targetDevice.getType() == 8 && deliveryType == 1;
            mPlayingInfoLayout.setTitles(null, mediaSource, null, isTranscoded);
            mChromeCastVideoView.setTitleBarText(null);
        } else {
            // The cast title names the current device; any exception while building it is ignored,
            // leaving the titles as they were.
            try {
                ChromeController chromeController = ChromeController.getInstance();

                String titleBarText = String.format(getString(R.string.videoplayer_message_playingon), chromeController.getCurrentDevice().getFriendlyName());

                mPlayingInfoLayout.setTitles(null, mediaSource, null, true);
                mChromeCastVideoView.setTitleBarText(titleBarText);
            } catch (Exception exception) {
            }
        }
    }

    private void setInfoText(String infoText) {
        // Null or empty text hides the view instead of showing an empty line.
        if (infoText == null || infoText.length() == 0) {
            mInfoTextView.setVisibility(View.GONE);
        } else {

            mInfoTextView.setText(infoText);
            mInfoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the reset from the state. An error does a clean start with resolving. A cast-ready
     * page whose cast is gone resolves again locally. A page not set for casting while casting is
     * available resets for casting. Any other state, such as waiting for a local restart, keeps
     * the stored URI.
     */
    private void handlePlaybackAction() {
        if (mPlayerState == PLAYER_STATE_ERROR) {
            TagLogger.error("RP-ChromeCast", "reset player from handle playback error ");
            resetPlayerForCleanStart(true, false);
        } else if (mPlayerState == PLAYER_STATE_READY_FOR_CASTING && !ChromeController.isCastAvailable()) {
            resetPlayerForCleanStart(true, isResumeOverrirde());
        } else if (mPlayerState != PLAYER_STATE_READY_FOR_CASTING && ChromeController.isCastAvailable()) {
            resetPlayerForChromeCast(true);
        }

        // Each branch ends in a playback request, which starts once resolution, if any, completes.
        requestPlayback();
    }

    /**
     * Acts by upload state: a waiting item uploads when a cloud user is logged in, an ongoing
     * upload offers cancellation, and a finished upload shows a confirmation.
     */
    private void handleHeroUploadAction() {

        final ActionManager actionManager = ActionManager.getInstance();
        EventTracker.getInstance().setTrigger(17);

        final Device targetDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        if (getUploadingState() == UploadingStates.WaitForUpload) {
            if (DeviceHelper.isCloudUserLoggedIn()) {
                startUpload();
            }
        } else if (getUploadingState() == UploadingStates.Uploading) {
            AlertDialogController.showListAlertRes(R.string.videoplayer_title_upload, R.string.videoplayer_message_upload, R.string.videoplayer_button_cancelupload, R.string.dialog_button_ok,
                    null, new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController controller, int status) {
                            // Only status 1 from the list alert cancels the transfers to the
                            // target device.
                            if (status == 1) {
                                actionManager.cancelTransfersForDevice(getBoundMediaItem(), targetDevice);
                            }
                        }
                    });
        } else if (getUploadingState() == UploadingStates.UploadDone) {
            AlertDialogController.showSingleButtonAlertRes(R.string.videoplayer_title_uploaded, R.string.videoplayer_message_uploaded, R.string.dialog_button_ok, null);
        }
    }

    private void handleSingleTap(MotionEvent e) {
        // Single taps are confirmed after the double-tap timeout, so a double tap does not also
        // toggle the overlay.
        toggleOverlay();
    }

    private void handleDoubleTap(MotionEvent e) {
        // Double taps switch the video between full screen and its normal fit.
        toggleFullVideoScreenMode();
    }

    private void toggleFullVideoScreenMode() {
        setVideoFullScreenMode(!getVideoFullScreenMode());
    }

    /**
     * Does nothing without a valid zoom controller; a failure to change mode is only printed.
     */
    private void setVideoFullScreenMode(boolean visible) {
        BaseVideoView baseVideoView = getVideoView();
        if (baseVideoView != null) {
            VideoViewZoomController zoomController = baseVideoView.getVideoViewZoomController();
            if (zoomController != null && zoomController.isValid()) {
                try {
                    zoomController.useFullScreen(visible);
                } catch (VideoViewZoomController.VideoViewZoomControllerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports false when there is no valid zoom controller.
     */
    private boolean getVideoFullScreenMode() {
        BaseVideoView baseVideoView = getVideoView();
        if (baseVideoView != null) {
            VideoViewZoomController zoomController = baseVideoView.getVideoViewZoomController();
            if (zoomController != null && zoomController.isValid()) {
                return zoomController.isFullScreen();
            }
        }

        return false;
    }

    protected boolean isResumeOverrirde() {
        return mIsResumeFlagOverriden ? mIsResumeFlagOverriden : false;
    }

    private void resetOverlay() {
        // Does nothing before the layout exists. It hides all three video views and clears the
        // info text, so no previous engine's view stays visible.
        if (mSystemVideoView != null) {
            mSystemVideoView.setVisibility(View.GONE);
            mChromeCastVideoView.setVisibility(View.GONE);
            mHlsSpecialVideoView.setVisibility(View.GONE);
            mStartPresentationButton.setEnabled(true);
            mInfoText = "";
            mInfoTextView.setText(mInfoText);
            mInfoTextView.setVisibility(View.GONE);

            dismissProgress();
            hideActionOverlay();
        }
    }

    private void updateHeroMediaTransferObserver() {
        if (mHeroMediaTransferObserver != null) {
            // Binds the observer to the current item with the filtering display; doResetPage
            // unbinds both.
            mHeroMediaTransferObserver.setMediaEntity(getBoundMediaItem());
            mHeroMediaTransferObserver.setDisplay(mHeroTransferProgressObserver);
        }
    }

    /**
     * When showing, the error button appears only if the configuration allows player context,
     * isHeroError is true and canDisplayRtOptions agrees; then the hero frame replaces the start
     * button. With the configuration off, the start button shows even for an error. Hiding removes
     * both.
     */
    private void updateActionButtonState(boolean showMainStartButton, boolean isHeroError) {
        TagLogger.debug("RP-VideoPlayer", "updateActionButtonState show: " + showMainStartButton + " showHeroFrame: " + isHeroError);
        if (mStartupOverlay != null) {
            if (showMainStartButton) {
                boolean showErrorButton = false;
                if (ConfigManager2.getConfig().shouldShowContextInPlayer() && isHeroError) {
                    showErrorButton |= canDisplayRtOptions();
                    mHeroRestartPlaybackButton.setVisibility(showErrorButton ? View.VISIBLE : View.GONE);
                }

                mHeroFrame.setVisibility(showErrorButton ? View.VISIBLE : View.GONE);
                mStartPresentationButton.setVisibility(showErrorButton ? View.GONE : View.VISIBLE);

            } else {
                mHeroFrame.setVisibility(View.GONE);
                mStartPresentationButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted to the UI thread because resets call it from resolver and Handler callbacks; the
     * artwork is shown behind the buttons.
     */
    private void showActionOverlay(final boolean isHerroError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLogger.info("RP-Gallery", MARK + "showActionOverlay");
                if (mStartupOverlay != null) {
                    mStartupOverlay.setVisibility(View.VISIBLE);
                    mArtworkView.setVisibility(View.VISIBLE);
                    TagLogger.debug("RP-VideoPlayer", "show action overlay from showActionOverlay: " + isHerroError);
                    updateActionButtonState(true, isHerroError);
                }
            }
        });
    }

    private void showActionOverlay() {
        showActionOverlay(false);
    }

    /**
     * Hides the startup overlay, artwork and both buttons on the UI thread before playback
     * appears.
     */
    private void hideActionOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLogger.info("RP-Gallery", MARK + "hideActionOverlay");
                if (mStartupOverlay != null) {
                    mStartupOverlay.setVisibility(View.GONE);
                    mArtworkView.setVisibility(View.GONE);
                    updateActionButtonState(false, false);
                }
            }
        });
    }

    private void showProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLogger.info("RP-Gallery", MARK + "showProgress");
                if (mProgressBarOverlay != null) {
                    mProgressBarOverlay.setVisibility(View.VISIBLE);

                    // While casting the spinner background is transparent so the cast view stays
                    // visible; locally it is black.
                    if (ChromeController.getInstance().hasActiveDevice()) {
                        mProgressBarOverlay.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        mProgressBarOverlay.setBackgroundColor(Color.BLACK);
                    }

                    // Buffering start and end are reported only outside seeks.
                    if (!mIsSeekOperationOngoing) {
                        EventTracker.getInstance().onBufferingStarted();
                    }
                }

                if (mProgressBar != null) {
                    mProgressBar.show();
                }
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLogger.info("RP-Gallery", MARK + "dismissProgress");
                if (mProgressBarOverlay != null) {
                    mProgressBarOverlay.setVisibility(View.GONE);
                    if (!mIsSeekOperationOngoing) {
                        EventTracker.getInstance().onBufferingEnded();
                    }
                }

                if (mProgressBar != null) {
                    mProgressBar.hide();
                }
            }
        });
    }

    /**
     * Returns true when a fallback or an alert has taken over and false when the caller must show
     * an error. An item whose device type mask equals exactly 8, or a TV with an item
     * filterCastDevice does not match, gets false.
     */
    private boolean startCloudFallback() {

        boolean needFallback = false;

        TagLogger.debug("RP-Gallery", MARK + "startCloudFallback");

        MediaItem mediaItem = getBoundMediaItem();
        if (mediaItem.getDeviceTypeMask() != 8) {

            boolean isChromeCastCompatible = mediaItem.filterCastDevice() != null;

            // When filterCastDevice matches, resolution is restarted at the cloud fallback level
            // with the spinner shown.
            if (isChromeCastCompatible) {
                showProgress();
                startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.CloudFallback);

                needFallback = true;
            } else if (!DeviceClassifier.getInstance().isTv()) {
                // Off TV, transfer-related failures restart without transfers; otherwise the
                // upload alert decides.
                if (wasTranscoding()) {
                    restartPlaybackWithoutTranscode();
                    needFallback = true;
                } else {
                    needFallback = showUploadAlert();
                }
            }
        }

        return needFallback;
    }

    /**
     * The position is read before stopPlayback and saved in whole seconds, and the duration in
     * fractional seconds. The cast reset then starts resolving for the cast target, and the
     * controller receives the start position in milliseconds.
     */
    private synchronized void doSwitchToChromeCastVideoView() {
        MediaItem boundMediaItem;
        int currentPlaybackPosition = getVideoView().getCurrentPosition();
        boundMediaItem = getBoundMediaItem();
        boundMediaItem.setLastPlayedPosition((double) (currentPlaybackPosition / 1000)); /*seconds*/
        boundMediaItem.setPlaybackDuration(getVideoView().getDuration() / 1000.0);
        mChromeCastVideoView.setLastKnownStreamDuration((int) boundMediaItem.getPlaybackDuration() * 1000);
        mChromeCastVideoView.setDefaultDuration((int) boundMediaItem.getPlaybackDuration() * 1000);

        if (mVideoPlayerControlsView != null) {
            mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(false);
        }

        // Local playback is stopped first, so the cast reset and request start from a stopped
        // local player.
        getVideoView().stopPlayback();
        resetPlayerForChromeCast(false);
        requestPlayback();
        dismissProgress();
        hideActionOverlay();
        EventTracker.getInstance().setOfflineMode(false);
        ChromeController.getInstance().setStartPosition(currentPlaybackPosition);
    }

    /**
     * Reopens the stored URI on the current view without resolving again. The counter increment
     * uses up onError's single automatic retry, and clearing mIsVideoStarted lets doStartVideo
     * schedule a new start.
     */
    private void restartPlayback() {
        ++mOnErrorRestartCount;
        mResetVideoUriOnPlaybackRequest = false;
        mIsPlaybackReady = false;
        mInitialPlayerStartTime = 0;
        getVideoView().resetMediaPlayer(null);
        mIsErrorState = false;
        mIsVideoStarted = false;
        getVideoView().setVideoURI(mFinalUriForMediaEngine, mDeliveryType);
        requestPlayback();
    }

    private void restartPlaybackWithoutTranscode() {

        // All active transfers are cancelled, then the restart waits 500 ms on a Handler of the
        // calling thread.
        ActionManager.getInstance().cancelTransfers();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                VideoMediaPresenterPage.this.restartPlayback();
            }
        }, NO_TRANSCODE_PLAYBACK_RESTART_DELAY_TIME);
    }

    /**
     * Latches once a single interval exceeds 5000 ms: started at 10000 and ended at 16500 is 6500
     * and latches. Intervals are not summed, so two 3000 ms stretches do not. Only this method
     * sets the flag, and only to true.
     */
    private void calcContinuousPlaybackDuration() {
        if (mContinuousPlaybackStartTime == 0) {
            TagLogger.debug("RP-Gallery", MARK + "missing start time for continuous playback.");
            return;
        }

        if (!mContinuouslyPlayedOverTresholdTime) {
            long value = System.currentTimeMillis() - mContinuousPlaybackStartTime;
            TagLogger.debug("RP-Gallery", MARK + "continuous playback duration: " + value);
            if (value > CONTINUOUS_PLAYBACK_TRESHOLD) {
                mContinuouslyPlayedOverTresholdTime = true;
            }

            // The interval is closed, so a second call without a new start time does not measure
            // it again.
            mContinuousPlaybackStartTime = 0;
        }
    }

    private void showVideoView() {

        // Shows only the view matching mPlayerEngine, with the same mapping as getVideoView.
        synchronized (mLock) {
            if (mPlayerEngine == 1) {
                mChromeCastVideoView.setVisibility(VideoView.VISIBLE);
                mSystemVideoView.setVisibility(VideoView.GONE);
                mHlsSpecialVideoView.setVisibility(VideoView.GONE);
            } else if (mPlayerEngine == 2) {
                mChromeCastVideoView.setVisibility(VideoView.GONE);
                mSystemVideoView.setVisibility(VideoView.GONE);
                mHlsSpecialVideoView.setVisibility(VideoView.VISIBLE);
            } else {
                mChromeCastVideoView.setVisibility(VideoView.GONE);
                mSystemVideoView.setVisibility(VideoView.VISIBLE);
                mHlsSpecialVideoView.setVisibility(VideoView.GONE);
            }
        }
    }

    private void prepareVideoPlayerControls() {
        if (mVideoPlayerControlsView != null) {
            mVideoPlayerControlsView.prepare();
        }
    }

    private void updateTranscodingStatus() {

        ActionManager actionManager = ActionManager.getInstance();
        // Any active transfer counts, not only one for this item.
        mWasTranscoding = actionManager.hasActiveTransfers();
    }

    private boolean wasTranscoding() {
        return mWasTranscoding;
    }

    /**
     * Reports the session with the status, asset URL and time since ready. A status still 0
     * becomes 1, while an error code set earlier is kept. Any exception is only logged.
     */
    private void postPlaybackCompleted() {
        TagLogger.debug("RP-Gallery", MARK + "postPlaybackCompleted");

        if (mStatus == 0) {
            mStatus = 1;
        }

        try {
            synchronized (mLock) {
                mIsPlaybackSessionReported = true;
            }

            // A session that never became ready reports a time of 0.
            long time = mVideoPlaybackReadyStartTime > 0 ? System.currentTimeMillis() - mVideoPlaybackReadyStartTime : 0;
            MediaItem mediaItem = getBoundMediaItem();

            EventTracker.getInstance().setOfflineMode(false);
            EventTracker.getInstance().trackVideoPlay(mediaItem, mAssetUrl, time, mStatus);

            if (time > CONTINUOUS_PLAYBACK_TRESHOLD) {
                AnalyticsTracker.getInstance().trackEvent("first_play", true);
            }

            NotificationCenter.getInstance().postNotification(NOTIFICATION_VIDEO_PLAYER_CONTROLLER_DID_FINISH, null, this);

            BaseVideoView baseVideoView = getVideoView();
            // Progress is saved for local views only, and only if played long enough; a cast
            // session's position is not saved here.
            if (baseVideoView != null && !(baseVideoView instanceof ChromeCastVideoView)) {
                updateMediaInfo(false);
            }
        } catch (Exception e) {
            TagLogger.debug("RP-Gallery", MARK + "Exception during playback completion: " + e);
        }
    }

    /**
     * Saves the resume position in seconds. Unforced, with duration 60000 and position 20000 and
     * no latch, 25000 < 60000 so nothing is saved. At 56000 the 4000 ms remaining exceed 2000, so
     * 56 s is saved. At 58500 the 1500 ms remaining reset the saved position to 0.
     */
    private void updateMediaInfo(boolean forceUpdate) {
        BaseVideoView baseVideoView = getVideoView();
        if (baseVideoView != null) {
            int duration = baseVideoView.getDuration();
            TagLogger.debug("RP-Gallery", MARK + "updateMediaInfo media duration: " + duration);

            // A zero or negative duration means the player has no media length yet, so nothing is
            // saved.
            if (duration > 0) {

                calcContinuousPlaybackDuration();

                int currentPosition = baseVideoView.getCurrentPosition();
                TagLogger.debug("RP-Gallery", MARK + "updateMediaInfo current position: " + currentPosition);

                if (!forceUpdate && !mContinuouslyPlayedOverTresholdTime && (currentPosition + CONTINUOUS_PLAYBACK_TRESHOLD < duration)) {
                    TagLogger.debug("RP-Gallery", MARK + "media item not updated, because it wasn't played long enough.");
                    return;
                }

                if ((duration - currentPosition) <= PLAYBACK_END_TRESHOLD) {
                    currentPosition = 0;
                }

                // Transient local items get no saved progress.
                if (!isTransientLocalItem()) {
                    TagLogger.debug("RP-Gallery", MARK + "updateMediaInfo updated to position: " + currentPosition);
                    ActionManager.getInstance().setItemProgress(getBoundMediaItem(), currentPosition / 1000.0);
                }
            }
        }
    }

    private void resolvePlayerException(VideoPlayerException playerException) {
        // A null error type shows nothing. Otherwise the title, message and tracker status come
        // from the type, and any active cast item is cleared.
        Integer errorType = playerException.getErrorType();
        Object extras = playerException.getExtras();

        if (errorType != null) {
            final String title = getErrorTitle(errorType);
            final String message = getVideoErrorMessage(errorType, extras);

            this.mStatus = getEventTrackerErrorStatus(errorType);

            if (ChromeController.getInstance().hasActiveDevice()) {
                try {
                    ChromeController.getInstance().setCastItem(null, true);
                } catch (UncastableItemException e) {
                }
            }

            // An HlsNotReadyException cause makes the dialog finish the presentation instead of
            // resetting the player.
            final boolean shouldResetPlayback = !(playerException.getCause() instanceof HttpClientURLFinder.HlsNotReadyException);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(title, message, getString(R.string.dialog_button_ok), shouldResetPlayback);
                }
            });
        }
    }

    private void showError(String title, String message, String okTitle) {
        // Resetting the player after dismissal is the default.
        showError(title, message, okTitle, true);
    }

    private void showError(String title, String message, String okTitle, final boolean shouldResetPlayback) {

        dismissProgress();

        // Pages that are not primary go into the error state silently. The primary page shows at
        // most one alert at a time, guarded by mIsShowingErrorAlert and cleared when it closes.
        if (!isPrimaryPage()) {
            resetPlayerForErrorState();
        } else {
            synchronized (mLock) {
                if (mIsShowingErrorAlert) {
                    return;
                }

                mIsShowingErrorAlert = true;
            }

            AlertDialogController.showSingleButtonAlert(title,
                    message,
                    okTitle,
                    new ViewController.PresentationCompletionHandler() {

                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc, int action) {
                            synchronized (mLock) {
                                mIsShowingErrorAlert = false;

                                // On dismissal the page resets to the error state or, when no
                                // reset was asked for, finishes the presentation.
                                if (shouldResetPlayback) {
                                    resetPlayerForErrorState();
                                } else {
                                    finishPresentation();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Maps the error code, and for unknown errors the extra code, to a message resource and a
     * tracker status, then shows the playback error alert.
     */
    private void showMediaError(int what, int extra) {
        int messageCode;

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case -10:
                        messageCode = R.string.media_file_corrupted;
                        mStatus = 5;
                        break;
                    case -4:
                        messageCode = R.string.media_file_type_not_supported;
                        mStatus = 2;
                        break;
                    case -2:
                        messageCode = R.string.error_due_to_cancelation;
                        mStatus = 4;
                        break;
                    default:
                        messageCode = R.string.videoplayer_error_general;
                        mStatus = 2;
                        break;
                }
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                TagLogger.debug("RP-Gallery", MARK + " MediaPlayer.MEDIA_ERROR_SERVER_DIED !");
                messageCode = R.string.videoplayer_error_general;
                mStatus = 3;
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                TagLogger.debug("RP-Gallery", MARK + " MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK !");
                messageCode = R.string.videoplayer_error_general;
                mStatus = 3;
                break;
            default:
                messageCode = R.string.videoplayer_error_general;
                mStatus = 2;
                break;
        }

        Resources resources = mActivity.getResources();

        showError(resources.getString(R.string.videoplayer_title_playbackerror),
                resources.getString(messageCode),
                resources.getString(R.string.dialog_button_ok));
    }

    /**
     * Only the primary page shows an alert. It returns true when an alert took over: an upload
     * offer when the item can be sent, or an in-progress notice when a transfer is already
     * running. Each alert resets the page for a restart when it closes.
     */
    private boolean showUploadAlert() {
        if (isPrimaryPage()) {

            final MediaItem mediaItem = getBoundMediaItem();
            final Device targetDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
            final ActionManager actionManager = ActionManager.getInstance();

            if (actionManager.canSendToDevice((MediaEntity) mediaItem, targetDevice)) {
                dismissProgress();

                AlertDialogController.showListAlertRes(R.string.videoplayer_title_uploadrequired, R.string.videoplayer_message_uploadrequired, R.string.dialog_button_upload,
                        R.string.dialog_button_cancel, null, new ViewController.PresentationCompletionHandler() {

                            @Override
                            public void viewControllerDidFinishPresentation(ViewController controller, int action) {
                                // Any non-zero action starts the upload; cancelling and uploading
                                // both reset the page for a restart.
                                if (action != 0) {
                                    handleRequestUpload(mediaItem);
                                }
                                
                                resetPlayerStateForRestart(false, false);
                            }
                        });

                return true;
            }

            if (actionManager.hasActiveTransferTo(mediaItem, targetDevice)) {
                dismissProgress();

                String message = AppContext.getInstance().getResources().getString(R.string.videoplayer_message_uploading);
                AlertDialogController.showSingleButtonAlertMixed(R.string.videoplayer_title_uploadrequired,
                        message, R.string.dialog_button_ok, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController controller, int action) {
                                resetPlayerStateForRestart(false, false);
                            }
                        });

                return true;
            }
        }

        return false;
    }

    /**
     * Returns null, so no source label, for types 1 and 2 and for type 8 when the configuration
     * reports a free user. Type 8 otherwise gets the cloud label, and every other type gets the
     * device name.
     */
    private String getPlayFromString(Device targetDevice) {
        String mediaSource = null;
        Resources res = getResources();
        int type = targetDevice.getType();

        switch (type) {
            case 1:
            case 2:
                break;
            case 8:
                if (!ConfigManager2.getConfig().isCurrentUserFree()) {
                    String cloud = res.getString(R.string.videoplayer_message_playing_cloud);
                    mediaSource = String.format(res.getString(R.string.videoplayer_message_playingfrom), cloud);
                }
                break;
            default:
                String streamName = targetDevice.getName();
                mediaSource = String.format(res.getString(R.string.videoplayer_message_playingfrom), streamName);
                break;
        }

        return mediaSource;
    }

    /**
     * The spinner is dismissed on every page, but only the primary page shows a dialog. Off TV it
     * can open the URI with an ACTION_VIEW intent; TVs get a single OK button. Both reset for a
     * restart afterwards.
     */
    private void showOpenInBrowserAlert(final Uri uri) {
        dismissProgress();
        if (isPrimaryPage()) {
            if (!DeviceClassifier.getInstance().isTv()) {
                AlertDialogController.showListAlertRes(R.string.videoplayer_title_unable_to_play,
                        R.string.videoplayer_error_unable_to_play, R.string.videoplayer_button_open_in_web, R.string.cancel, null, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int action) {
                        // A non-zero action opens the URI; a failure to start the activity is only
                        // logged.
                        if (action != 0) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                AppContext.getInstance().startActivity(i);
                            } catch (Exception e) {
                                TagLogger.error("RP-Gallery", MARK + "showOpenInBrowserAlert: " + e.getMessage());
                            }
                        }
                        
                        resetPlayerStateForRestart(false, false);
                    }
                });
            } else {
                AlertDialogController.showSingleButtonAlertRes(R.string.videoplayer_title_unable_to_play, R.string.videoplayer_error_unable_to_play, R.string.ok, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController vc, int action) {
                        resetPlayerStateForRestart(false, false);
                    }
                });
            }
        }
    }

    private void startUpload() {
        final ActionManager actionManager = ActionManager.getInstance();

        final Device targetDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        final MediaItem mediaItem = getBoundMediaItem();

        // Transfers to the first device with flags 8 only when the action manager allows sending
        // there.
        if (actionManager.canSendToDevice((MediaEntity) mediaItem, targetDevice)) {
            actionManager.transferToDevice(mediaItem, targetDevice, null);
        }
    }

    private static void handleRequestUpload(final MediaItem mediaItem) {
        // The item is uploaded straight away only when a cloud user is logged in.
        if (DeviceHelper.isCloudUserLoggedIn()) {
            uploadItem(mediaItem);
        } else {
            Runnable callback = new Runnable() {

                @Override
                public void run() {
                    uploadItem(mediaItem);
                }
            };
        }
    }

    /**
     * Error type 1 maps to tracker status 3; every other type maps to 2.
     */
    private static int getEventTrackerErrorStatus(int errorType) {
        int errorStatus = 2;
        switch (errorType) {
            case 1:
                errorStatus = 3;
                break;
            default:
                break;
        }

        return errorStatus;
    }

    private void hideSubtitleView() {
        if (mSubtitleTextView != null) {
            mSubtitleTextView.setVisibility(View.GONE);
        }
    }

    private void showSubtitleView() {
        if (mSubtitleTextView != null) {
            mSubtitleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the subtitle up by the current height of the controls frame plus the footer info when
     * the overlay shows, and back when it hides. With heights 120 and 80 it animates from 0 to
     * -200 and back. Heights are read at call time, so before layout the distance is 0.
     */
    private void adjustSubtitlePostion(boolean showTranslation) {
        if (mVideoPlayerControlsView == null || mSubtitleTextView == null) {
            return;
        }

        int animationDistance = mPlayerControlsFrame.getHeight() + mPresenterFooterInfo.getHeight();

        if (showTranslation) {
            ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(mSubtitleTextView, "TranslationY", 0, -animationDistance);
            translationAnimation.setDuration(SUBTITLE_ANIMATION_DURATION);
            translationAnimation.start();
        } else {
            ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(mSubtitleTextView, "TranslationY", -animationDistance, 0);
            translationAnimation.setDuration(SUBTITLE_ANIMATION_DURATION);
            translationAnimation.start();
        }
    }

    @Override
    protected void onPageScrollingStarted() {
        // Scrolling to another page resets the artwork zoom and leaves video full screen.
        if (mArtworkView != null) {
            mArtworkView.zoomToFit(true);
        }
        setVideoFullScreenMode(false);
    }

    @Override
    protected boolean canScrollHorizontally(MotionEvent e1, float x, float y) {
        // Without a zoom controller the page reports it cannot scroll, so the pager handles the
        // gesture.
        VideoViewZoomController controller = getVideoView().getVideoViewZoomController();
        return controller != null && controller.canScrollHorizontally(e1, x, y);
    }

    @Override
    protected boolean canScrollVertically(MotionEvent e1, float x, float y) {
        VideoViewZoomController controller = getVideoView().getVideoViewZoomController();
        return controller != null && controller.canScrollVertically(e1, x, y);
    }

    @Override
    protected boolean isScrollableHorizontally() {
        VideoViewZoomController controller = getVideoView().getVideoViewZoomController();
        return controller != null && controller.isScrollableHorizontally();
    }

    @Override
    protected boolean isScrollableVertically() {
        VideoViewZoomController controller = getVideoView().getVideoViewZoomController();
        return controller != null && controller.isScrollableVertically();
    }

    /**
     * Types 1 and 5 get the optimising title, 2 and unknown types the playback error title, 3 the
     * upload-required text and 4 the playback error title resource.
     */
    private String getErrorTitle(int errorType) {
        String mainTitle;
        switch (errorType) {
            case 1:
            case 5:
                mainTitle = getString(R.string.videoplayer_title_optimising_video);
                break;

            case 2:
                mainTitle = getString(R.string.videoplayer_title_playbackerror);
                break;

            case 3:
                mainTitle = getString(R.string.videoplayer_message_uploadrequired);
                break;

            case 4:
                mainTitle = getString(R.string.playback_err_title);
                break;

            default:
                mainTitle = getString(R.string.videoplayer_title_playbackerror);
                break;
        }

        return mainTitle;
    }

    /**
     * Formats the retry estimate given in seconds. 45 gives "45" seconds, 60 one minute, 90 gives
     * ceil(1.5) = 2 minutes, 3600 one hour and 5400 gives "1.5" hours. Values from 1 to 6 use the
     * in-seconds string, and 0 or less the plain message.
     */
    @SuppressLint("DefaultLocale")
    private String getOptimisingVideoMessage(long retryTime) {
        String message;
        Resources res = getResources();

        if (retryTime > MIN_DISPLAY_RETRY_TIME_SECONDS) {
            String retryString;
            String retryUnits;

            if (retryTime < SECONDS_IN_MINUTE) {
                retryUnits = res.getString(R.string.unit_seconds);
                retryString = Long.toString(retryTime);
                message = res.getString(R.string.videoplayer_error_optimising_video_with_estimate, retryString, retryUnits);
            } else if (retryTime == SECONDS_IN_MINUTE) {
                retryUnits = res.getString(R.string.unit_minute);
                retryString = res.getString(R.string.value_one);
                message = res.getString(R.string.videoplayer_error_optimising_video_with_estimate, retryString, retryUnits);
            } else if (retryTime < SECONDS_IN_HOUR) {
                retryUnits = res.getString(R.string.unit_minutes);
                // Rounded up, so 61 seconds displays as 2 minutes rather than 1.
                retryTime = (long) Math.ceil((float) retryTime / SECONDS_IN_MINUTE);
                retryString = Integer.toString((int) retryTime);
                message = res.getString(R.string.videoplayer_error_optimising_video_with_estimate, retryString, retryUnits);
            } else {
                float hours = (float) retryTime / SECONDS_IN_HOUR;

                // The float is exactly 1 only at 3600 seconds; 3601 already shows "1.0" hours.
                if (hours == 1) {
                    retryUnits = res.getString(R.string.unit_hour);
                    retryString = res.getString(R.string.value_one);
                } else {
                    retryUnits = res.getString(R.string.unit_hours);
                    // Formatted with the default locale, so the decimal separator follows the
                    // device language.
                    retryString = String.format("%.1f", hours);
                }

                message = res.getString(R.string.videoplayer_error_optimising_video_with_estimate, retryString, retryUnits);
            }
        } else {
            if (retryTime > 0) {
                message = res.getString(R.string.videoplayer_error_optimising_video_in_seconds);
            } else {
                message = res.getString(R.string.videoplayer_error_optimising_video);
            }
        }

        return message;
    }

    /**
     * Maps error types to message texts; type 1 derives its retry estimate from the extras.
     */
    private String getVideoErrorMessage(int errorType, Object extras) {
        String message;

        switch (errorType) {
            case 1:
                // Extras must be a Long in milliseconds; anything else counts as 0, which gives the
                // plain message.
                long retryTime = (extras instanceof Long) ? ((Long) extras).longValue() / 1000L : 0;
                message = getOptimisingVideoMessage(retryTime);
                break;

            case 2:
                message = getString(R.string.videoplayer_error_legal);
                break;

            case 3:
                message = getString(R.string.pc_err_update_required);
                break;

            case 4:
                message = getString(R.string.playback_err_not_available);
                break;

            case 5:
                message = getString(R.string.videoplayer_error_optimising_video);
                break;

            default:
                message = getString(R.string.videoplayer_error_general);
                break;
        }

        return message;
    }

    /**
     * Shows the tip once: the static flag and the preference are both set before the toast
     * appears.
     */
    private void showCreateStoryTipIfNeeded() {
        if (!sDidShowCreateStoryTip && canDisplayCreateStoryTip()) {
            sDidShowCreateStoryTip = true;
            AppConfig.putBoolean(sCreateStoryTipPref, true);
            ToastNotifier.getInstance().showResourceToast(R.string.videoplayer_create_story_tip);
        }
    }

    /**
     * The tip needs an English locale, bit 8 in the item's local file location, an item that is
     * not a RealTimes video, and at least 20000 ms. The seconds are truncated before multiplying,
     * so 19.9 s counts as 19000 and gets no tip.
     */
    private boolean canDisplayCreateStoryTip() {
        if (!IMPUtil.isEnglishLocale()) {
            return false;
        }

        MediaItem item = getBoundMediaItem();
        long duration = (long) item.getPlaybackDuration() * 1000L;
        boolean isCloudItem = (item.getLocalFileLocation() & 8) != 0;
        boolean isRTGroupVideo = item.isRealTimesVideo();

        return isCloudItem && !isRTGroupVideo && duration >= TIP_DURATION_THRESHOLD;
    }

    /**
     * Reads the auto-zoom settings from query parameters of the item's global persistent ID parsed
     * as a URL. A missing mode gives none, and an out-of-range mode index throws into the catch
     * below.
     */
    private void extractAutoZoomParametersFromGPID() {
        MediaItem boundMediaItem = getBoundMediaItem();
        if (boundMediaItem != null) {
            try {
                URL gpidUrl = new URL(boundMediaItem.getGlobalPersistentID());
                mAutoScalingMode = EglVisualSurface.AutoScaling.values()[gpidUrl.getIntParameter(
                        RealTimesGroup.AUTO_SCALING_TYPE_GPID_PARAM_NAME, EglVisualSurface.AutoScaling.none.ordinal())];
                if (mAutoScalingMode != EglVisualSurface.AutoScaling.none) {
                    long startTime = gpidUrl.getLongParameter(RealTimesGroup.AUTO_SCALING_START_TIME_GPID_PARAM_NAME, -1L);
                    // A missing start time (-1) uses the 1500 ms default.
                    mAutoScalingStartTime = startTime == -1L ? AUTO_SCALING_DEFAULT_START_TIME : startTime;
                    long endOffsetTime = gpidUrl.getLongParameter(RealTimesGroup.AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME, -1L);
                    // A missing end offset gives duration minus 4500 ms, so a 30 s item zooms
                    // between 1500 and 25500 ms. A given value is used as the absolute end as it
                    // stands.
                    mAutoScalingEndOffsetTime = endOffsetTime == -1L
                            ? (long) (boundMediaItem.getPlaybackDuration() * MILLISECOND_IN_SECOND) - AUTO_SCALING_DEFAULT_END_OFFSET_TIME : endOffsetTime;
                }
            } catch (Exception e) {
                // Any parse failure disables auto zoom and restores the default window.
                TagLogger.warn("RP-Gallery", MARK + "Error extracting autoscaling parameters: " + e.getMessage());
                mAutoScalingMode = EglVisualSurface.AutoScaling.none;
                mAutoScalingStartTime = AUTO_SCALING_DEFAULT_START_TIME;
                mAutoScalingEndOffsetTime = AUTO_SCALING_DEFAULT_END_OFFSET_TIME;
            }
        }
    }

    private static void uploadItem(MediaItem item) {
        // The first device with flags 8 is cast to CloudDevice before the transfer starts.
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        ActionManager.getInstance().transferToDevice(item, cloudDevice, null);
    }

    /**
     * Taps and pans that the zoom controller did not consume in the page's touch listener.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the touch listener claim the gesture, so the
            // later tap, double-tap and scroll events are delivered.
            return true;
        }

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

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
            BaseVideoView baseVideoView = getVideoView();
            VideoViewZoomController controller = baseVideoView.getVideoViewZoomController();
            // Pans the video only when the controller is valid and pinch is enabled. The scroll
            // distances are passed on as received, and true is returned even without a pan, so the
            // scroll is consumed.
            if (controller != null && controller.isValid() && controller.isPinchEnabled()) {
                try {
                    controller.move(v, v1);
                } catch (VideoViewZoomController.VideoViewZoomControllerException e) {
                    TagLogger.errorWithStackTrace("RP-VideoPlayer", "Exception when panning", e);
                }
            }
            return true;
        }
    }

    /**
     * Static, so one dimension lookup serves every page until unloadResources clears the flag.
     */
    private static void loadResources(Resources res) {
        s_areResourcesReady = true;
        s_volumeBarBottomMargin = (int) res.getDimension(R.dimen.volume_bar_bottom_margin);
    }

    /**
     * Only the flag is cleared; the old margin stays until the next load overwrites it.
     */
    private static void unloadResources() {
        s_areResourcesReady = false;
    }
}
