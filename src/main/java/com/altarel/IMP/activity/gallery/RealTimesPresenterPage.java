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
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.widget.FadingProgressBar;
import java.io.File;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.NetworkMonitor2;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.RemixDialog;
import android.opengl.GLES20;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.UpsellLauncher;
import com.altarel.IMP.ui.viewcontroller.prompts.NarrationExitPrompt;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.transcoder.TranscodingException;
import java.util.concurrent.CancellationException;
import android.animation.Animator;
import java.util.ArrayList;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.viewcontroller.purchase.FinalPremiumAndUnlimitedView;
import java.util.List;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import android.os.Build;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealtimeEventData;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.IMPUtil;
import java.util.Date;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.TouchDelegate;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController.AlertListItem;
import java.util.HashMap;


/**
 * One page object serves as the listener for the surface, the player controls, the configuration
 * panel, the purchase flow, the notification center and the composition player. mPlayerMode
 * decides which overlays appear and what happens when playback ends: in PLAYING a finished story
 * shows the completion overlay, while in VOICE_RECORDING it shows the recording completion
 * overlay.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    private static final String MARK = "RealTimesPresenterPage ";

    /**
     * startCompositionInitialization writes true under this key right before it schedules the
     * coach mark popup, and shouldShowCoachmarkPopover reads it. The rest of the class spells the
     * same key out as a literal string.
     */
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY = "rtcreator.should.skip.coachmark.popup";
    /**
     * This key is written true after a successful purchase, after the two already-paid purchase
     * results, or when the user dismisses the upsell header, and shouldShowUpsellHeaderOverlayView
     * reads it. The class spells it out as a literal string.
     */
    public static final String SHOULD_SKIP_UPSELL_HEADER_OVERLAY_PREF_KEY = "rtcreator.should.skip.upsell.header.overlay";

    /**
     * These labels match the values that getSelectedMusicType returns for the creator analytics
     * event. That method writes the same strings out as literals.
     */
    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";

    /**
     * onPlaybackProgressUpdate uses the same 5000 ms threshold as a literal when it decides that
     * the last-played date is worth updating.
     */
    private static final long FIVE_SECONDS_MILIS = 5000;

    private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
    private static final float ALPHA_OFF = 0.0f;
    private static final float ALPHA_ON = 1.0f;
    /**
     * The 330 ms delay used before a configuration change is applied matches the literal delays in
     * the config callbacks and in restartPlayerAfterReleaseIfNeeded.
     */
    private static final long CONFIG_APPLY_DELAY = 330;
    private static final long CENTER_OVERLAY_ANIM_DURATION = 350;
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150;
    private static final long DESTROY_CONFIG_CONTROLLER_DELAY = 300;
    private static final int PROGRESS_MAX = 100;
    private static final long SECONDS_IN_HOUR = 3600;
    private static final long SECONDS_IN_MINUTE = 60;
    /**
     * This is the sentinel for mOnSuspendPosition and mOnReleaseResourcesPosition. The methods
     * that read and reset those fields compare against the literal -1.
     */
    private static final int POSITION_UNINITIALIZED = -1;

    /**
     * onPlaybackStarted shows the overlay for 1500 ms, written as a literal, when playback starts
     * while the page is active and not being edited.
     */
    protected static final int AFTER_START_OVERLAY_TIMEOUT = 1500;

    /**
     * initEgl sets this flag and doEngineCleanup clears it when the surface is destroyed.
     * initCompositionPlayer will not build a player while it is false.
     */
    private boolean mIsEglInitComplete = false;
    private CompositionPlayer mCompositionPlayer;
    /**
     * This flag is true while the flow wants video running. startVideoIfNeeded needs it together
     * with mIsPlaybackReady and a player. requestPause and the engine resets clear it, and
     * requestPlayback sets it.
     */
    private boolean mIsPlaybackRequested;
    /**
     * The flag starts true and is cleared by onPlaybackStarted and set by onPlaybackStopped.
     * surfaceChanged and toggleAspectMode only touch the player while it is false; otherwise
     * surfaceChanged defers the resize.
     */
    private boolean mIsPlaybackStopped = true;
    /**
     * resetEngineForRestart sets this flag when a story has played to its end.
     * restartPlayerAfterReleaseIfNeeded does nothing while it is true, and requestPlayback clears
     * it.
     */
    private boolean mIsPlaybackCompleted;
    /**
     * onPrepared sets this flag for a composition player. Every doEngineCleanup clears it, so it
     * is true only between a prepare and the next release.
     */
    private boolean mIsPlaybackReady;
    /**
     * This flag is set under mLock when a resolve fails with anything other than a cancellation.
     * handlePlaybackAction then resolves the story again instead of starting playback. doResetPage
     * clears it.
     */
    private boolean mIsErrorState;
    /**
     * This flag keeps error alerts to one at a time. It is set under mLock before an alert is
     * shown and cleared in that alert's completion handler.
     */
    private boolean mIsDisplayingError;
    /**
     * The flag holds the result of showPresenterForGroup. showPurchasedStorySavedDialogIfNeeded
     * consumes it after a save, showing the confirmation and running mPostPurchaseRunnable.
     */
    private boolean mIsPurchaseExecuted;
    /**
     * The music picker notifications set this flag. It makes the next resume after a pause or
     * suspend skip the normal restart logic, because the picker result drives the restart.
     */
    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    /**
     * The flag is true between onDoSeekPreprocess and onDoSeekPostprocess. requestPlayback,
     * requestPause and onPlaybackPaused do nothing meanwhile, so a drag on the seek bar is not
     * undone by state callbacks.
     */
    private boolean mIsUserSeeking;
    /**
     * This flag marks a seek that was sent to the player. onSeekComplete reacts only when it is
     * set: it re-enables the controls and decides whether to resume. onPlaybackStarted leaves the
     * controls disabled while a seek is pending.
     */
    private boolean mIsSeekToPositionIssued;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    /**
     * dialogDidActivated records the overlay timeout here so that dialogDidDeactivated can restore
     * it once the dialog closes.
     */
    private int mOverlayTimeoutOnDialogActivation;
    /**
     * dialogDidActivated sets this flag only when its own pause succeeded. dialogDidDeactivated
     * then restarts playback 350 ms later, and onMenuItemChoice can hand the restart over to the
     * preview popover instead.
     */
    private boolean mRestartPlaybackOnDialogDeactivated;
    /**
     * This flag ensures trackView is sent once per binding, on the first onPlaybackStarted after
     * doBindPageToMediaEntity clears it.
     */
    private boolean mDidReportPlaybackActivity;
    /**
     * While this flag is set, requestPlayback restarts composition initialization, which includes
     * the connectivity check, instead of starting the video.
     */
    private boolean mIsNetworkDisconnected;
    /**
     * These two flags make pausePresentation and suspendPresentation idempotent. Each resume
     * method returns at once unless its matching flag is set, and then clears it.
     */
    private boolean mIsPaused;
    /**
     * The flag is true only for a pause the user asked for. onPlaybackPaused shows the paused
     * overlay only in that case, and requestPause shows the recording paused overlay only in that
     * case.
     */
    private boolean mIsUserRequestedPause;
    private boolean mIsSuspended;
    /**
     * setWasPausedBeforeEdit sets this flag before an edit begins. After the edit,
     * restartPlayerAfterReleaseIfNeeded and configAudioTracksDidCancelChange resume playback only
     * when it is false. A change that comes from a purchase forces it to true.
     */
    private boolean mWasPausedBeforeEdit;
    /**
     * This is a copy of the theme at the last save or stable resolve. hasUnsavedChanges compares
     * against it, and getNewItems uses its scene list as the baseline.
     */
    private Theme mLastSavedTheme;
    private EglCore mEglCore;
    private EglWindowSurface mDisplaySurface;
    private SurfaceHolder mSurfaceHolder;
    /**
     * handleConfigButtonClick creates this controller lazily and reuses it.
     * onConfigurationFrameWillClose cleans it up 300 ms later, but only if no editing session has
     * started again by then.
     */
    private RealTimesConfigurationController mConfigController;
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;
    /**
     * The flag records whether playback was running before a seek, a lifecycle pause or the music
     * picker. onSeekComplete uses it to decide whether to call start or show the paused overlay.
     */
    private boolean mWasPlayingPriorToSeek;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;
    /**
     * These counters count user edits during one binding. reportRealTimesCreatorEvent reports them
     * and resetRealTimesCreatorEventCountersAndFlags zeroes them.
     */
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mRemixCount;
    private int mSelectTransitionCount;
    private GestureDetector mGestureDetector;
    /**
     * The field is null while the watermark is disabled or not configured, and every watermark
     * helper checks for null first.
     */
    private ImageView mWatermarkOverlay;
    /**
     * This reference keeps the watermark view after disableWatermarkOverlay nulls
     * mWatermarkOverlay, so that restoreWatermarkOverlay can bring it back.
     */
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
     * This is the editing depth. Editing mode is on while the count is non-zero. It is changed
     * only through the synchronized setIsEditingMode, and the field is volatile so that reads from
     * other threads see the latest value.
     */
    private volatile int mIsEditingCount;
    /**
     * The flag is false while a dialog covers the page. onPlaybackStarted pauses immediately in
     * that case, and onSeekComplete shows the paused overlay instead of resuming.
     */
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
    /**
     * onRecordingProgressUpdate writes the latest amplitude here under mLock, and
     * mAnimateRecordingButtonRunnable reads it on the UI thread.
     */
    private int mCurrentRecordingMaxAmplitude;
    private Runnable mAnimateRecordingButtonRunnable;
    /**
     * startRecordingCountdown creates this three-second countdown once the recording engine is
     * prepared. It is cleaned up when the countdown finishes, when recording is committed, and
     * when recording is canceled.
     */
    private CountdownTimer mCountDownTimer;
    /**
     * onPrepared captures the duration here. The content filter receives it as an int, and the
     * analytics event reports it in seconds.
     */
    private long mCurrentDuration;
    /**
     * configRequestVoiceNarrationAudioTrack creates this narration item.
     * resetEngineForRecordingMode records into its asset URL and handleCommitRecordingAction
     * stores its GPID. resetEngineForCompositionChange nulls it.
     */
    private MediaItem mRecordingAudioItem;
    /**
     * The field is non-null while a narration commit is running. It blocks a second commit and
     * stops dialogDidDeactivated from restarting playback meanwhile.
     */
    private HelperAsyncTask mSaveRecordingAsyncTask;

    private ViewGroup mUpsellHeaderOverlay;
    private Button mUpsellHeaderOverlayButton;
    private View mCancelUpsellHeaderOverlayButton;
    /**
     * setWatermarkPosition creates this runnable lazily on the first playback size update, so it
     * stays null until a video has been laid out.
     */
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    /**
     * onExitOptionSelected sets this flag. Save completions then call dismissPlayer, so the page
     * closes after the save the user picked on exit.
     */
    private boolean mUserHasConfirmedIntentionToExit;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * surfaceChanged sets this flag when no prepared, running player can take the new size.
     * mStartPlaybackRunnable applies the size just before the next start.
     */
    private boolean mResetSurfaceSizeBeforePlayback;
    /**
     * The flag is true when auto-start is off. resumePresentationAfterPause then shows the startup
     * overlay again instead of playing, and onPlayButtonClick clears it.
     */
    private boolean mShouldConsumeAutoStartMode;
    /**
     * startCompositionInitialization creates the wake lock unless one is already held,
     * prepareAsync receives it, and doDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    /**
     * resetEngineForCompositionChange sets this flag when it releases a live player. The next
     * onPlaybackStopped then requests playback and resolves again instead of treating the stop as
     * an end.
     */
    private boolean mShouldRestartPlaybackOnStop;
    /**
     * The flag is true when the bound entity is a GalleryRealTimesGroupWithSpinner. Most engine,
     * EGL and resolve work is skipped for it, and the back key dismisses directly.
     */
    private boolean mIsSpecialGroupType;
    /**
     * handleStorySettingChangedWithPurchase stores the follow-up action here. It runs either at
     * once or after the purchased-story confirmation.
     */
    private Runnable mPostPurchaseRunnable;
    /**
     * The flag is set once at least 5000 ms have played. doResetPage then writes the last-played
     * date.
     */
    private boolean mShouldUpdateLastPlayedPosition;
    /**
     * A save-as whose saved copy has no audio GPID sets this flag. The next resolve callback then
     * saves the group to the library before anything else.
     */
    private boolean mSaveResetGroupOnCompositionResolve;
    /**
     * This counts resolves that are still outstanding. Only the completion that brings it back to
     * 0 is applied. With two requests in flight the count is 2: the first completion drops it to 1
     * and is skipped, and the second drops it to 0 and is applied.
     */
    private int mCompositionResolveRequestCnt;
    /**
     * The count starts at 1 and grows on each engine rebuild and on each replay from the
     * completion overlay. It is reported to analytics.
     */
    private int mVideoPlayCount = 1;

    /**
     * These heights pad the paused overlay while the pager overlay is shown. The footer height
     * also gives the watermark its vertical offset.
     */
    private int mHeaderTotalHeight;
    private int mFooterTotalHeight;

    private CompositionAvailabilityValidatorAsyncTask mCompositioinValidator;

    private boolean mSaved;
    private boolean mSavedAs;
    private Composition mComposition;
    /**
     * This is the entity exactly as it was handed to bindPageToMediaEntity, before it is copied.
     * onMediaTitleDidChange updates it when its sub-group type is 4.
     */
    private RealTimesGroup mOriginalRTGroup;
    /**
     * saveStableState takes this copy before the first edit after a stable state.
     * handleCompositionDidResolved clears it. Save and unsaved-change checks prefer it over the
     * bound group, which may hold edits not yet rendered.
     */
    private RealTimesGroup mLastStableGroup;

    /**
     * This flag becomes true when the pre-recording countdown ends. Recording start and pause
     * buttons are ignored until then, and the cancel prompt uses it.
     */
    protected boolean mIsRecordingIntroDone;

    private boolean mTitleEdited;

    /**
     * This lock guards the player, EGL objects, composition, error flags and resolve counter,
     * which the UI thread, async tasks and resolve callbacks all touch.
     */
    private final Object mLock = new Object();
    /**
     * These hold a playback position to restore. pausePresentation fills mOnSuspendPosition and
     * resetEngineForResourceRelease fills mOnReleaseResourcesPosition. onPlaybackStarted seeks to
     * each one and resets it to -1.
     */
    private int mOnSuspendPosition = POSITION_UNINITIALIZED;
    private int mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;

    /**
     * This holds the frame time in nanoseconds of the last throttled update in doFrame. It starts
     * at -1, so the first running frame always updates it.
     */
    private long mLastSeekBarUpdate = -1;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    /**
     * The flag is true until the first resolve callback has run. Purchase and duration enforcement
     * apply only on that first resolve, and hasUnsavedChanges reports nothing while it holds.
     */
    private boolean mIsInitialResolve = true;
    /**
     * When this flag is set, the next resolve callback re-snapshots mLastSavedTheme, so edits paid
     * for by a purchase count as saved.
     */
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

        /**
         * This method runs on a background thread and onPostExecute runs on the UI thread.
         * handleCommitRecordingAction uses the task to prepare the watermark off the UI thread and
         * then return to playing mode.
         */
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

        /**
         * When the device is offline, the group decides whether it can play without the network.
         * When the device is connected the result is always true.
         */
        @Override
        protected final Boolean doInBackground(RealTimesGroup... groups) {
            RealTimesGroup group = groups[0];
            if (!NetworkMonitor2.getInstance().isConnected()) {
                return group.isPlayableInOfflineMode();
            }
            return true;
        }

        /**
         * A true result continues to requestResolvePlayableComposition. A false result shows the
         * not-connected alert, whose dismissal leaves the engine in the disconnected state.
         */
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
         * Returning true from onDown lets the GestureDetector keep tracking the gesture, so single
         * taps and double taps are recognized on the root view.
         */
        @Override
        public boolean onDown(MotionEvent e) {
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

    };

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    /**
     * The page registers for five notifications here, and doDestroy removes exactly these five.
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
        // This method inflates the page, wires the buttons to onClick, shows or hides each action
        // button by its config flag, sets up the watermark, and builds the runnables that other
        // methods post later. doDestroy nulls every view and runnable created here.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_page_layout, null, false);
        Resources res = rootView.getResources();

        mPlayerSurfaceView = (RealTimesSurfaceView) rootView.findViewById(R.id.player_surface);

        // The surface callbacks drive the engine: surfaceCreated builds the player when a
        // composition is ready, surfaceChanged resizes, and surfaceDestroyed drops EGL.
        mPlayerSurfaceView.getHolder().addCallback(this);
        mPlayerSurfaceView.setZOrderOnTop(false);
        
        // A tap on the surface toggles the overlay only in playing mode, so the recording header
        // and controls stay put while recording.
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
            // When theme options are enabled, the footer grows by the options frame height. For
            // example, an overlay height of 150 px and a frame height of 120 px give a footer of
            // 270 px, and the paused overlay padding and the watermark offset both use that value.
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
        // The startup overlay starts fully transparent. showStartupOverlay animates its alpha to 1
        // over 350 ms, and hideStartupOverlay sets it back to 0.
        mStartUpOverlay.setAlpha(ALPHA_OFF);
        mArtworkThumbnail = (ImageView) rootView.findViewById(R.id.artwork_image);

        // paused overlay with share button
        mPlaybackPausedOverlay = (ViewGroup) rootView.findViewById(R.id.playback_paused_overlay);
        mPlaybackPausedOverlay.setVisibility(View.GONE);

        mShareYourStoryActionButton = (TextView) rootView.findViewById(R.id.share_your_story_button);
        
        // The share button gets a background and a click listener only when sharing is enabled;
        // otherwise it is hidden, so onClick never sees it.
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

            // The configured watermark is either a drawable resource id or an image file. Any
            // other type leaves the view's image as inflated.
            Object drawableId = ConfigManager2.getConfig().getWatermarkDrawableId();

            if (drawableId instanceof Integer) {
                mWatermarkOverlay.setImageResource((Integer) drawableId);
            } else if (drawableId instanceof File) {
                String filePath = ((File) drawableId).getAbsolutePath();
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);

                Drawable d = new BitmapDrawable(res, myBitmap);
                float initHeight = (float) d.getIntrinsicHeight();
                float requestedHeight = res.getDimension(R.dimen.player_watermark_height);

                // The file image is scaled to the configured height while keeping its aspect. For
                // a 400x100 image and a requested height of 50, the ratio is 0.5 and the view
                // becomes 200x50.
                float ratio = requestedHeight / initHeight;

                mWatermarkOverlay.getLayoutParams().height = (int) (d.getIntrinsicHeight() * ratio);
                mWatermarkOverlay.getLayoutParams().width = (int) (d.getIntrinsicWidth() * ratio);

                mWatermarkOverlay.setImageDrawable(d);
            }

            // In playing mode a watermark tap either shows the enforce-purchase dialog, when the
            // free story has non-free options, or starts the watermark removal flow.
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
            // A null watermark turns every watermark helper into a no-op, because each of them
            // checks for null first.
            mWatermarkOverlay = null;
        }
        // The backup is taken after the branch above, so it is null whenever the watermark is not
        // enabled, and restoreWatermarkOverlay then restores nothing.
        mWatermarkOverlayBackupRef = mWatermarkOverlay;
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());

        // Every touch on the root view goes to the gesture detector, which calls handleSingleTap
        // and handleDoubleTap.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        
        // handleConfigButtonClick posts this runnable, so the pause happens after the current
        // click has been handled.
        mDoPauseRunnable = new Runnable() {
        	public void run() {
        		requestPause(false);
        	};
    	};
    	
    	// After an edit, this runnable resumes the existing player if it is prepared, and
    	// otherwise rebuilds the composition and engine.
    	mDoPlayRunnable = new Runnable() {
    		public void run() {
                if (mIsPlaybackReady) {
                    requestPlaybackInternal();
                } else {
                    resetEngineForCompositionChange();
                }
    		};
    	};

        // dismissProgress(true) posts this runnable. It starts the player only from PAUSED or
        // PREPARED, so a stopped or already playing state is left alone. A resize that
        // surfaceChanged deferred is applied just before the start.
        mStartPlaybackRunnable = new Runnable() {
        	public void run() {
                if (mIsSpecialGroupType || mCompositionPlayer == null || mPlayerControlsView == null) {
                    return;
                }

                PlaybackState state = mPlayerControlsView.getPlaybackState();

                if (state == PlaybackState.PAUSED || state == PlaybackState.PREPARED) {
                    TagLogger.debug("RP-RealTimes", "Requesting system garbage collection..");
                    System.gc();

                    if (mResetSurfaceSizeBeforePlayback) {
                        mResetSurfaceSizeBeforePlayback = false;
                        setNewSurfaceSize();
                    }

                    mCompositionPlayer.start();
                }

        	}
    	};
        
        // This runnable runs on the UI thread with the amplitude that onRecordingProgressUpdate
        // last stored.
        mAnimateRecordingButtonRunnable = new Runnable() {
        	public void run() {
        		mPlayerControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
        	}
        };

        
        return rootView;
    }
    
    /**
     * The controls start in STOPPED with seek, title, remix, config and filter buttons disabled.
     * dismissProgress(true) and showPlaybackCompletionOverlay enable them.
     */
    @Override
	protected final View createFooterOverlayLayout(LayoutInflater inflater) {
        ViewGroup overlayLayout = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_footer_layout, null, false);
        
        mPlayerControlsView = (RealTimesPlayerControlsView) overlayLayout.findViewById(R.id.media_overlay);
        mPlayerControlsView.setPlayerControlsHandler(this);
        mPlayerControlsView.setVisibilityController(this);
        mPlayerControlsView.setPlaybackState(PlaybackState.STOPPED);

        mControlsFrame = (ViewGroup) overlayLayout.findViewById(R.id.controls_frame);

        mPlayerControlsView.setSeekBarEnabled(false);
        mPlayerControlsView.setTitleButtonEnabled(false);
        mPlayerControlsView.setRemixButtonEnabled(false);

        mPlayerControlsView.setConfigButtonEnabled(false);
        mPlayerControlsView.setFilterMusicButtonEnabled(false);
        mPlayerControlsView.setFilterContentButtonEnabled(false);

        mPlayerControlsView.setCanDisplayVolumeBar(true);
        
        // The header share, menu and cast buttons stay disabled until playback starts or the
        // completion overlay appears.
        setHeaderOptionsEnabled(false);
        
        return overlayLayout;
	}

    /**
     * The header can be created after the footer, so its options are disabled again here to keep
     * them off until playback is ready.
     */
    @Override
    protected final void onHeaderOverlayLayoutCreated(final View header) {
        super.onHeaderOverlayLayoutCreated(header);
        setHeaderOptionsEnabled(false);
    }

    /**
     * The entity was already copied in bindPageToMediaEntity, so the check here only rejects
     * non-story entities with an exception.
     */
    @Override
    protected final void doBindPageToMediaEntity(final MediaEntity item) {
        // Since this presenter page can be bound only to real-times items,
        // we expect item to be non-null and isRealTimesGroup() call return true.
        if (!item.isRealTimesGroup()) {
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + item);
        }

        // If auto-start is enabled for this presenter, it is consumed once
        // the page is shown; otherwise the startup overlay lets the user
        // trigger playback.
        mShouldConsumeAutoStartMode = !isAutoStartModeEnabled();
        // Clearing the flag makes the first onPlaybackStarted after this binding report a view.
        mDidReportPlaybackActivity = false;

        if (!isAutoStartModeEnabled()) {
            showStartupOverlay();
        }
    }

    /**
     * This method decides whether the story's audio track needs a background existence check
     * before composition initialization. Special group types only get a progress bar without text.
     */
    @Override
    protected final void startMediaUrlResolving(final MediaEntity item, final boolean shouldPreparePlayback) {
        boolean isStoryType;
        if (mIsSpecialGroupType) {
            showProgress(false);
        } else {

            if (shouldPreparePlayback) {
                // When playback was requested, the request is recorded and the startup and
                // completion overlays give way to a progress bar with text.
                mIsPlaybackRequested = shouldPreparePlayback;
                hidePlaybackCompletionOverlay();
                hideStartupOverlay();
                showProgress(true);
            }

            final Theme theme = ((RealTimesGroup) item).getTheme();
            final String audioGpid = theme.getAudioGpid();

            // A track that is not bundled (also not as .m4a) has to be checked for existence first.
            isStoryType = false;
            // A track that is not bundled is checked in the background. An mp3 GPID containing
            // "rt_" is first rewritten to its m4a name. For example, "rt_song.mp3" becomes
            // "rt_song.m4a", and if that name is bundled the theme switches to it and no check is
            // needed.
            if (!Theme.getBundledTrackGpids().contains(audioGpid)) {
                isStoryType = true;
                if (audioGpid != null && audioGpid.endsWith(".mp3") && audioGpid.contains("rt_")) {
                    final String gpidReplacement = audioGpid.substring(0, audioGpid.lastIndexOf(".mp3")) + ".m4a";
                    if (Theme.getBundledTrackGpids().contains(gpidReplacement)) {
                        theme.setAudioTrack(gpidReplacement, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                        isStoryType = false;
                    }
                }
            }

            // The check task ends by calling startCompositionInitialization itself, after it has
            // possibly replaced a missing track.
            if (isStoryType) {
                new CheckIfRealTimesAudioTrackExistsAsyncTask(audioGpid).execute();
            } else {
                startCompositionInitialization();
            }
        }
    }

    /**
     * This method cancels any running connectivity check, makes sure a wake lock exists, and
     * starts a new check that leads to the resolve. It may also schedule the coach mark popup
     * once.
     */
    private void startCompositionInitialization() {
        if (!mIsSpecialGroupType) {
            if (mCompositioinValidator != null) {
                mCompositioinValidator.cancel(true);
            }

            // A new wake lock is created only when none is held, so repeated initializations reuse
            // the one already held.
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                mWakeLock = CompositionPlayer.createWakeLock();
            }

            mCompositioinValidator = new CompositionAvailabilityValidatorAsyncTask();
            mCompositioinValidator.execute((RealTimesGroup) getBoundMediaEntity());

            // Show the coach mark popup once and remember that it has been shown.
            if (mPlayerControlsView != null
                    && shouldShowCoachmarkPopover() && isAutoStartModeEnabled()) {
                // The skip key is written before the popup is posted, so the popup is shown at
                // most once even if initialization runs again.
                AppConfig.putBoolean("rtcreator.should.skip.coachmark.popup", true);
                // The popup is posted 200 ms later and the controls view is checked again at that
                // time, because the page may have been destroyed in between.
                mPlayerControlsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerControlsView != null) {
                            mPlayerControlsView.showCoachMarkPopup(RealTimesPresenterPage.this);
                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public final void startResolvingArtwork(final MediaPresenterAdapter adapter) {
        if (!mIsSpecialGroupType) {
            // The artwork is reported as resolved at once. The actual thumbnail arrives later
            // through onLastFrameSaved.
            adapter.mediaPresenterPageDidResolveArtwork(this);
        }
    }

    @Override
    public final void cancelResolvingArtwork() {
        // Noop.
    }

    @Override
    protected final void onPresenterPrimaryFocusReceived(final int viewMode) {
        // Paging is disabled while this story has focus, so horizontal swipes cannot leave the
        // story being played or edited.
        setIsPagingEnabled(false);
        // The upsell header is built fresh from its layout each time it is needed.
        if (shouldShowUpsellHeaderOverlayView()) {
            loadStoryUpsellHeaderOverlay();
            setUpsellHeaderView(getUpsellOverlayHeaderView());
        }
    }

    /**
     * Analytics are reported before the counters are reset, so the event covers the whole binding.
     * Any pending theme preparation is canceled, and the last-played date is written only when at
     * least five seconds were watched.
     */
    @Override
    protected final void doResetPage() {
        if (!mIsSpecialGroupType &&
                getBoundMediaEntity() instanceof RealTimesGroup) {
            reportRealTimesCreatorEvent();
            resetRealTimesCreatorEventCountersAndFlags();

            // cancel any previously pending preparations
            final Theme theme = ((RealTimesGroup) getBoundMediaEntity()).getTheme();
            theme.cancelPreparation();
            theme.setCustomized(false);

            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        // Make sure to reset stored state.
        mOriginalRTGroup = null;
        mOnReleaseResourcesPosition = -1;
        mOnSuspendPosition = -1;
        mIsPlaybackReady = false;
        mIsPlaybackRequested = false;
        mIsErrorState = false;
        mIsDisplayingError = false;

        // Passing true for the surface flag also drops the EGL core and surface holder, so the
        // next binding starts from a new surface.
        doEngineCleanup(true, false, false);
    }

    private void resetRealTimesCreatorEventCountersAndFlags() {
        mSelectContentCount = 0;
        mSelectFilterCount = 0;
        mSelectMusicCount = 0;
        mSelectTransitionCount = 0;
        mRemixCount = 0;
        mVideoPlayCount = 1;
        mTitleEdited = false;
        mSavedAs = false;
        mSaved = false;
    }

    /**
     * Two stories are compared by signature, because bindPageToMediaEntity binds a copy and
     * identity would never match the caller's group. Either side being null counts as not bound.
     */
    @Override
    public final boolean isPageBoundToMediaEntity(final MediaEntity item) {
        final MediaEntity boundMediaEntity = getBoundMediaEntity();
        if(boundMediaEntity == null || item == null) {
            return false;
        }
        return boundMediaEntity.isRealTimesGroup() && item.isRealTimesGroup() ?
                ((RealTimesGroup) boundMediaEntity).getSignature().compareTo(((RealTimesGroup) item).getSignature()) == 0
                : super.isPageBoundToMediaEntity(item);
    }

    @Override
    protected final boolean shouldReceiveDialogActivationCallbacks(final Object dialog) {
        // Special group pages receive dialog callbacks only for Prompt dialogs, while normal
        // stories receive them for every dialog.
        return dialog instanceof Prompt || !mIsSpecialGroupType;
    }

    /**
     * When the dialog completed, the page is active again, and playback restarts 350 ms later if
     * dialogDidActivated had paused it. A new restart replaces any pending one. The overlay gets
     * back its earlier timeout, or -1 while playback is paused.
     */
    @Override
    protected final void dialogDidDeactivated(final Object dialog, final boolean completed) {
        if (!shouldShowUpsellHeaderOverlayView()) {
            setUpsellHeaderView(null);
        }

        mIsGalleryPageActive = completed;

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
            showOverlay(mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED ?
                                    -1 : mOverlayTimeoutOnDialogActivation);
        }
    }

    @Override
    protected final void dialogDidActivated(final Object dialog) {
        // A dialog opening cancels any restart still pending from a previous dialog closing.
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        // The timeout is recorded only while the page is active, so a dialog opened on top of
        // another one does not overwrite the value saved by the first.
        if (mIsGalleryPageActive) {
             mOverlayTimeoutOnDialogActivation = getOverlayTimeOut();
        }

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

    /**
     * The header text is formatted from the count of selected scenes and the count of all scenes.
     * It is empty when no group or theme is bound.
     */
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

    /**
     * The engine is rebuilt 330 ms after a title change so the title slide is rendered again. The
     * title is written to the library only for a bound group with sub-group type 64, or else for
     * the original group when its sub-group type is 4. The stable snapshot and the last saved
     * theme are updated too, so the rename alone does not count as an unsaved change.
     */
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
        if (group.getSubGroupType()!= 64) {
            group = mOriginalRTGroup.getSubGroupType() == 4 ?
                    mOriginalRTGroup : null;
        }

        if (group != null) {
            updateGroupTitle(group, title);
            if (mLastStableGroup != null) {
                mLastStableGroup.setTitle(title);
                mLastStableGroup.getTheme().setPresentationTitle(title);
            }

            if (mLastSavedTheme != null) {
                mLastSavedTheme.setPresentationTitle(title);
            }
        }
    }

    /**
     * The base action set is extended: 38, the id performSaveAsAction uses, is always added; 40 is
     * added when samples are enabled; 37, the id performSaveAction uses, is added for sub-group
     * type 64 unless the config forbids the save menu. 1, the id performShareAction uses, is
     * removed.
     */
    @Override
    protected final ActionSet createAllowedActionSet(final int actionContext) {
        final ActionSet set = super.createAllowedActionSet(actionContext);

        final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        set.add(38);

        if (ConfigManager2.getConfig().isSampleEnabled()) {
            set.add(40);
        }

        if (group.getSubGroupType() == 64) {
            set.add(37);
        }

        set.remove(1);

        final AppConfig config = ConfigManager2.getConfig();
        TransferManager.getInstance().findTransfers(group);

        if (!config.allowsRealTimesSaveMenu()) {
            set.remove(37);
        }
        return set;
    }

    /**
     * For preview stories the share and save ids are intercepted and the upgrade popover is shown
     * instead. The popover takes over any restart that a dialog had scheduled, so playback
     * restarts when the popover is dismissed.
     */
    @Override
    protected final void onMenuItemChoice(final MenuItem item) {
        switch (item != null ? item.getItemId() : 0) {
            case 1:
            case 37:
            case 38:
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

    /**
     * The method always returns false, so the base class goes on handling the item. Id 1 pauses
     * with timeout -1, and id 37 gets the newly added scene items attached as data.
     */
    @Override
    protected final boolean onMenuItemSelected(final MenuItem item) {
        switch (item != null ? item.getItemId() : 0) {

            case 1:
                requestPause(false);
                showOverlay(-1);
                break;

            case 37:
                item.setData(getNewItems());
                break;
        }
        return false;
    }

    /**
     * Save-as (38) runs its own handling and then falls through into the save handling (37). For
     * save-as, the engine is rebuilt after saving when the saved copy lost its audio GPID or when
     * its non-free options differ from the bound group's. For example, if the bound group has
     * non-free options and the saved copy has none, the rebuild is needed.
     */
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
                    final boolean hadAudioTrackCleanedUp = group.getTheme().getAudioGpid() == null;
                    final boolean shouldIncreaseNumberOfNonFreeEditionsCounter = hadAudioTrackCleanedUp ||
                            ((RealTimesGroup) getBoundMediaEntity()).hasNonFreeOptionsSet() !=
                                    group.hasNonFreeOptionsSet();
                    shouldResetCompositionAfterSave = shouldIncreaseNumberOfNonFreeEditionsCounter;

                    mSaveResetGroupOnCompositionResolve = hadAudioTrackCleanedUp;
                    mUpdateLastSavedDataOnCompositionResolve = shouldIncreaseNumberOfNonFreeEditionsCounter;

                    // Note: the user explicitly chose to save the story as a new copy.
                    mSavedAs = true;

                    // In the configurations checked here, the bound group's premium flag is
                    // cleared, the config is restarted and a rebuild is forced. Otherwise a saved
                    // copy replaces the bound entity and its watermark is checked again.
                    final boolean isPartnerConfig =
                            ConfigManager2.getConfig() instanceof VerizonConfiguration ||
                            ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration;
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
                 // The rebuild is skipped when the purchased-story dialog is shown, because that
                 // dialog's completion runs the post-purchase action and restarts playback.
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

    /**
     * Returning false keeps the pager overlay while the configuration frame is open; the frame is
     * closed instead of the overlay.
     */
    @Override
    protected final boolean onPagerOverlayWillHide() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setVolumeControlVisibility(false);
            if (mPlayerControlsView.isConfigurationFrameOpen()) {
                mPlayerControlsView.hideConfigurationFrame(false);
                return false;
            }
        }

        return true;
    }

    @Override
    protected final void onPagerOverlayDidShow() {
        // When the pager overlay appears or disappears, the watermark moves above or below the
        // controls and the paused overlay padding follows.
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

    /**
     * The back key first closes an open configuration frame, then cancels a recording in progress.
     * After that it persists a premium flag, then either asks about unsaved changes or dismisses
     * the player. It always reports the key as handled.
     */
    @Override
    protected final boolean onBackKeyPressed() {
        if (mIsSpecialGroupType) {
            dismissPlayer();
        } else {
            // Check if playback settings are currently shown.
            // If that's the case, hide playback settings popup.
            if (mPlayerControlsView != null) {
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
                // A premium story's flag is written to storage before the exit decision, so it
                // survives whether or not the user saves.
                group.setAndSavePremiumFlag(true);
            }

            // The exit dialog appears only when there are unsaved changes and the config asks for
            // it. Otherwise the player closes directly.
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

    /**
     * The prompt offers save (37) only for an already saved story, save-as or save (38) always,
     * and exit without saving (0). The chosen value goes to onExitOptionSelected, and dismissing
     * without a choice does nothing.
     */
    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();
        prompt.setTitle(R.string.realtimes_exitdialog_title);

        final RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (group.isSavedRealTimesGroup()) {
            prompt.addChoice(group.isSavedRealTimesGroup() ? R.string.action_save_story : R.string.action_save_story_to_album,
                                    37);
        }

        prompt.addChoice(group.isAdHocRtGroup() || group.isSuggestedRealTimesGroup() ? R.string.action_save_story : R.string.action_save_story_as,
                                    38);
        prompt.addChoice(R.string.realtimes_exitdialog_exit_without_saving, 0);
        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController viewController, final int result) {
                final Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice != null)
                    onExitOptionSelected((Integer) choice.getValue());
            }
        });
    }

    /**
     * This method marks the exit as confirmed, so save completions dismiss the player. It then
     * runs the chosen action against the stable group.
     */
    public final void onExitOptionSelected(final int action) {
        final MediaActionViewController controller = new MediaActionViewController();

        RealTimesGroup lastStableGroup = (RealTimesGroup) getBoundMediaEntity();
        // Prefer the last stable group over the bound group when saving.
        if (mLastStableGroup != null) {
            TagLogger.debug("RP-RealTimes", "Using last stable group for save instead of bound group");
            lastStableGroup = mLastStableGroup;
        }

        mUserHasConfirmedIntentionToExit = true;
        controller.reloadSelection(new Selection(lastStableGroup), null);
        controller.setListener(this);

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
        // A timeout of -1 from the controls is replaced by the page's current overlay timeout.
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

    /**
     * A disconnect makes the next requestPlayback rerun composition initialization. An orientation
     * change re-lays out the controls holder, rebuilds the upsell header and recomputes the
     * display size for the watermark. The music picker notifications mark the next resume as
     * coming from the picker.
     */
    @Override
    public final void handleNotification(final String notificationType, final Object observedObject, final Object userData) {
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
            mIsResumedAfterMusicPicker = true;
            mWasMusicPickerCanceled = true;
        }
    }
    
    /**
     * Clicks are dispatched by comparing the view against the stored button references. The
     * save-it button overwrites an already saved story when overwriting is allowed, and otherwise
     * saves a copy.
     */
    @Override
    public final void onClick(View v) {
        if (v == mStartPresentationButton) {
            handlePlaybackAction();
        }
        else if (v == mShareActionButton || v == mShareYourStoryActionButton) {
            handleShareAction();
        }
        else if (v == mSaveItActionButton) {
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

    /**
     * The engine is released with destroyAll under mLock, so its listeners are detached and no
     * callback reaches the page afterwards. The views and runnables are nulled so that runnables
     * already posted find null and return. The wake lock, observers and cast listener are released
     * last.
     */
    @Override
    public final void doDestroy() {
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

        CompositionPlayer.releaseWakeLock(mWakeLock);

        NotificationCenter nc = NotificationCenter.getInstance();
        nc.removeObserver(this, "com.altarel.nm.didConnect");
        nc.removeObserver(this, "com.altarel.nm.didDisconnect");
        nc.removeObserver(this, "app.screen_orientation_changed");
        nc.removeObserver(this, "actvitiy.music_picker.did_finish");
        nc.removeObserver(this, "activity.music_picker.canceled");

        ChromeController.getInstance().removeListener(this);
    }
    
    /**
     * The fraction becomes a whole percent; for example, 0.374 shows as "37%". The update is run
     * on the activity, because the callback can come from another thread.
     */
    @Override
    public final void realTimesGroupDidUpdateProgress(RealTimesGroup group, final int version, final float progress) {
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (getRootView() != null) {
                    mFadingProgressBar.setText((int) (progress * 100) + "%");
                }
            }
        });
    }

    /**
     * This method returns false unless playback is requested, prepared and a player exists. When
     * it returns true it hides the progress, completion and startup overlays and keeps the screen
     * on. The actual start happens in mStartPlaybackRunnable, which dismissProgress(true) posts.
     */
    public final boolean startVideoIfNeeded() {
        boolean didStart = true;
        if (!mIsPlaybackRequested || !mIsPlaybackReady || mCompositionPlayer == null) {
            didStart = false;
        }
        else if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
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
                // Without a root view the page cannot show playback, so the start is reported as
                // failed.
                didStart = false;
            }
        }

        return didStart;
    }

    /**
     * Each vsync syncs the player to the frame time and re-posts the callback, so frames keep
     * coming only while a player exists. doEngineCleanup removes the callback.
     */
    @Override
    public final void doFrame(long frameTimeNanos) {	
        if (mCompositionPlayer != null) {
            mCompositionPlayer.syncPlayback(frameTimeNanos);
        }
        else {
            return;
        }

        if (mCompositionPlayer != null) {
            final CompositionPlayer vp = mCompositionPlayer;

            // remember the frame time at most every 100 ms while playing
            if (vp.isRunning() && frameTimeNanos - mLastSeekBarUpdate > 100000000L) {
                mLastSeekBarUpdate = frameTimeNanos;
            }

            Choreographer.getInstance().postFrameCallback(this);
        }

    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The size is always stored. It is applied at once only to a prepared, running player, and
        // otherwise deferred until the next start.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if(mCompositionPlayer == null || !mIsPlaybackReady || mIsPlaybackStopped) {
        	mResetSurfaceSizeBeforePlayback = true;
        } else {
        	setNewSurfaceSize();
    	}
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {  	
        mSurfaceHolder = holder;

        // A player is built here only when a composition has already resolved in playing mode.
        // Otherwise handleCompositionDidResolved builds it once the composition arrives.
        if (mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // The surface going away drops EGL too, so the next surfaceCreated must run initEgl again
        // before a player can be built.
        doEngineCleanup(true, false);
    }

    /**
     * A lifecycle pause records whether playback was running and saves the position for
     * onPlaybackStarted to seek back to. A player that was not running flushes pending work.
     * Screen-keep-on is left alone while recording and only the button animation stops.
     */
    @Override
    public final void pausePresentation() {
        if (mIsPaused) {
            return;
        }
        mIsPaused = true;
        mIsUserRequestedPause = false;

        if (!mIsPlaybackReady || mCompositionPlayer == null) {
            return;
        }

        mWasPlayingPriorToSeek = mCompositionPlayer.isRunning();
        mCompositionPlayer.pause();

        if (mComposition != null) {
            mOnSuspendPosition = mCompositionPlayer.getCurrentTime();
            
            if (!mWasPlayingPriorToSeek) {
                mCompositionPlayer.flushPending();
            }
        }

        if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
            if (mPlayerControlsView != null) {
                mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
            }
        }
        else {
            setKeepScreenOn(false);
        }
    }

    /**
     * A suspend releases the engine and resets the controls without rebuilding. In recording mode
     * the recording is canceled completely.
     */
    @Override
    public final void suspendPresentation() {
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

    /**
     * After the music picker, playback is meant to resume. A canceled pick rebuilds the player if
     * EGL is ready and goes through the canceled-change path. Otherwise, unless the completion
     * overlay is up, the startup overlay returns when auto-start was not consumed, or playback
     * restarts when no dialog is active.
     */
    @Override
    public final void resumePresentationAfterPause() {
        if (!mIsPaused) {
            return;
        }
        mIsPaused = false;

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

        // The progress overlay is hidden on every resume. A resume following the music picker is
        // then ignored, because the picker's own flow restarts playback.
        dismissProgress(false);

        if (mIsResumedAfterMusicPicker) {
            // ignore this resume
        }
        else if (mPlayerMode == PlayerMode.PLAYING) {
            if (mComposition == null) {
                startCompositionInitialization();
            }
        }
    }

    /**
     * This method shows the remix dialog and records the pause state first. Confirming snapshots
     * the stable group, applies shuffle, track and duration settings, saves, and rebuilds 400 ms
     * later, possibly after a purchase. Canceling resumes as it was before. It returns false only
     * when the controls view is gone.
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
                    
                    if (modalResult == 1) {
                        
                        final RemixDialog dialog = (RemixDialog) viewController;
                        final Integer purchaseResult = dialog.getPurchaseResult();
                        saveStableState(rtg);
                     
                        final Theme theme = getTheme();
                        theme.setSceneOrderShuffledOnRemix(dialog.isShuffleScenes());
                        theme.setTrackChangedOnRemix(dialog.isRandomizeMusic());
                        theme.updateTargetDuration(dialog.getDuration());
                        saveThemeSettings();

                        final Runnable onSuccessAction = new Runnable() {
                            @Override
                            public void run() {
                                getRootView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartPlaybackWithRemix();
                                    }
                                }, 400);
                            }
                        };

                        // A purchase made inside the dialog refreshes the saved-data snapshot on
                        // the next resolve, so the paid settings do not count as unsaved.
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
    
    /**
     * The remix count increases only when a composition exists to rebuild.
     */
    private void restartPlaybackWithRemix() {
    	if (mComposition == null) {
    		return;
    	}
    	mRemixCount++;
    	resetEngineForCompositionChange();
    }

    /**
     * After an edit is closed, a story that had been playing resumes 330 ms later through
     * mDoPlayRunnable. A story that was paused is rebuilt and asked to play only when no prepared
     * player exists. A completed story is left at its completion overlay.
     */
    private void restartPlayerAfterReleaseIfNeeded() {       
    	if (!mIsPlaybackCompleted) {      
    	    
            if (!mWasPausedBeforeEdit) {
                getRootView().postDelayed(mDoPlayRunnable, 330);
            }
            else if (!mIsPlaybackReady) {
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
     * isSurfaceDestroyed drops the EGL core and surface holder and tells the player whether to
     * play on resume. resetEngine blocks until the player has freed its resources. destroyAll
     * detaches every listener. Without destroyAll the listeners stay attached, and
     * resetEngineForCompositionChange relies on a later onPlaybackStopped to restart.
     */
    private void doEngineCleanup(boolean isSurfaceDestroyed, boolean destroyAll, boolean resetEngine) {
        synchronized (mLock) {
            mIsPlaybackReady = false;

            if (isSurfaceDestroyed) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                Choreographer.getInstance().removeFrameCallback(this);

                mCompositionPlayer.setPlayOnResume(isSurfaceDestroyed);
                mCompositionPlayer.releaseAsync();
                
                if (resetEngine) {
                	mCompositionPlayer.awaitResourceRelease();
                }

                if (destroyAll) {
                    mCompositionPlayer.setErrorListener((ErrorListener2) null);
                    mCompositionPlayer.setStateListener((PlaybackListener) null);
                    mCompositionPlayer.setPreparedListener((PreparedListener) null);
                    mCompositionPlayer.setCompletionListener((InfoListener) null);
                    mCompositionPlayer.setLoadListener((LastFrameListener) null);
                }

                mCompositionPlayer = null;
            }
        }
    }

    /**
     * This method deletes any earlier narration and switches the UI to recording. It then stops
     * the player, waits for its resources to be released, and rebuilds a player on a composition
     * whose audio now records into the narration item. The order matters: the new player must not
     * start before the old one has freed its resources.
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
                mCompositionPlayer.stop();
                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }

            initCompositionPlayer();

            showCountdownOverlay();
        }
    }

    /**
     * This method clears the countdown and recording overlays, returns to playing mode, restores
     * the original audio track, drops the narration from the theme and rebuilds the engine.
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
     * When playback reaches its end, the player is released, the completion overlay is shown and
     * any configured post-roll popup is offered.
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
    
    /**
     * The popup is shown only when the config supplies popup info. A result of 1 runs the confirm
     * action and 0 runs the cancel action, and the player is dismissed after either result.
     */
    private void showPostRollPopupIfNeeded() {
    	final AppConfig config = ConfigManager2.getConfig();
        final PostrollPopupInfo ppi = config.getPopupInfo(mActivity);
        
        if (ppi != null) {
        	final ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
                    try {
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
     * This method stops playback and releases the player. It builds a new player only when asked
     * to and a player existed before.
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

    /**
     * The controls are stopped, any player is released and the page is marked disconnected, so the
     * next play request reruns the connectivity check.
     */
    private void resetEngineForDisconnectedState() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }
        dismissProgress(false);

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }

        mIsNetworkDisconnected = true;
        showOverlay(-1);
    }

    /**
     * This is the common rebuild after any change. It clears the composition, narration item and
     * saved positions. A live player is released and the restart happens in onPlaybackStopped.
     * Without a player, playback is requested and initialization starts right away. In both cases
     * a progress bar replaces the completion overlay.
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
    
    /**
     * This method builds the wait estimate from whole seconds. For example, 45 gives "45" seconds,
     * 60 gives one minute, 61 rounds up to 2 minutes, 3599 gives 60 minutes, 3600 gives one hour,
     * and 5400 gives "1.5" hours.
     */
    private String getOptimisingVideoMessage(long theseSeconds) {
        Resources r = getResources();
        int theResId;
        String theArgument;
        
        if (theseSeconds < 60) {
            theResId = R.string.unit_seconds;
            theArgument = Long.toString(theseSeconds);      

        } 
        
        else if (theseSeconds == 60) {
            theResId = R.string.unit_minute;
            theArgument = r.getString(R.string.value_one);
        } 
        
        else if (theseSeconds < 3600) {
            theResId = R.string.unit_minutes;
            theArgument = Integer.toString((int) Math.ceil(theseSeconds / 60.0f)); 
        }
        
        else if (theseSeconds == 3600) {
            theResId = R.string.unit_hour;
            theArgument = r.getString(R.string.value_one);
        } 
        
        else {
            theResId = R.string.unit_hours;
            theArgument = String.format("%.1f", theseSeconds / 3600.0f);
        }
        
        return r.getString(R.string.realtimes_incomplete_story_with_estimate, theArgument, r.getString(theResId));
    }

    /**
     * EGL is created at most once per surface and only when a surface holder exists, with vsync
     * swap interval, depth testing and face culling turned off.
     */
    private void initEgl() {
        synchronized (mLock) {
        	if (!mIsSpecialGroupType && !mIsEglInitComplete && mSurfaceHolder != null) {
				mEglCore = new EglCore(null, 3);
            	mDisplaySurface = new EglWindowSurface(mEglCore,
            			mSurfaceHolder.getSurface(), true, false);
            				
            	mDisplaySurface.setSwapInterval(false);
            	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            	GLES20.glDisable(GLES20.GL_CULL_FACE);
            
            	EglCore.checkError("Main Activity EGL check");
            	mIsEglInitComplete = true;
        	}
        }
    }
	
	/**
	 * A player is built only when none exists, the app is available, the page is not a special
	 * group and EGL is ready. The prepared and completion listeners are set before prepareAsync
	 * and the rest after it. A frame callback then starts doFrame.
	 */
	private void initCompositionPlayer(){
		
		boolean isAppUnabled = AppContext.getInstance().isUnavailable();
		
		synchronized (mLock) {
        	if (!mIsSpecialGroupType && !isAppUnabled && mCompositionPlayer == null && (mComposition != null || mDisplaySurface != null)) {
        		if (!mIsEglInitComplete)
                	initEgl();
        		
        		if (!mIsEglInitComplete) {
        			TagLogger.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
        			return;
        		}
        		
            	mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, mActivity);
            	mCompositionPlayer.setPreparedListener(this);
            	mCompositionPlayer.setCompletionListener(this);
            	mCompositionPlayer.prepareAsync(mWakeLock);
            	mCompositionPlayer.setStateListener(this);
            	mCompositionPlayer.setErrorListener(this);
            	mCompositionPlayer.setLoadListener(this);
            	Choreographer.getInstance().postFrameCallback(this);
            }
		}
	}
	
    /**
     * Each call increments the request counter under mLock before resolving, and
     * handleCompositionDidResolved decrements it, so only the newest request's result is applied.
     * Memory caches are cleared and the screen is kept on during preparation.
     */
    private void requestResolvePlayableComposition() {
    	
    	if (mIsSpecialGroupType) {
    		return;
    	}
    	
        setKeepScreenOn(true);
        
        ImageManager.getInstance().clearMemoryCache();
        
        RealTimesGroup theGroup;
        
        synchronized (mLock) {
        	mCompositionResolveRequestCnt++;
        	theGroup = (RealTimesGroup) getBoundMediaEntity();
        	if (theGroup == null) {
        		return;
        	}
        }

        theGroup.resolvePlayableComposition(this,
                new RealTimesGroup.CompletionHandler() {
                    @Override
                    public void realTimesGroupDidResolvePlayableComposition(
                            final RealTimesGroup group,
                            final Composition mComposition, 
                            final Throwable error) {
						// The result is handled on the UI thread. A pending reset save runs first,
						// and a failed save is ignored.
						runOnUiThread(new Runnable() {
							public void run() {
								if (mSaveResetGroupOnCompositionResolve) {
									mSaveResetGroupOnCompositionResolve = false;
									try {
										MediaLibrary.getInstance().saveEntity(group, null);
									}
									catch(Exception ex) {
										// a failed save is ignored
									}
								}
								
								if (getBoundMediaEntity() != null) {
									if (mUpdateLastSavedDataOnCompositionResolve) {
										updateLastSavedData(group);
										mUpdateLastSavedDataOnCompositionResolve = false;
									}
									
									// Duration limits are enforced only on the first resolve, for
									// ad-hoc groups or when account checks are enforced, and only
									// if the config says so. A paid premium account over the
									// maximum gets an upsell and then a capped resolve. A free
									// account 1000 ms or more over the configured duration gets
									// the purchase flow unless the story is premium and within the
									// maximum. For example, with 30000 ms configured, a free 31500
									// ms story triggers it.
									if (mIsInitialResolve) {
										if (ConfigManager2.getConfig().keepTrackOfInitiallyResolvedGroup()) {
											PlayerInvocationManager.getInstance().setOriginalGroup(group);
										}
										
										if (group.isAdHocRtGroup() || ConfigManager2.getConfig().isAccountTypeCheckingEnforced()) {
											if (null != mComposition) {
												if (ConfigManager2.getConfig().shouldEnforcePlaybackDuration(group)) {
													User.AccountType aType = AccountManager2.getAccountType();
													int theRealizedDuration = mComposition.getTotalDuration();
													
													if (aType != User.AccountType.UNLIMITED && 
														aType != User.AccountType.UNLIMITED_STORIES) {
														if (aType == User.AccountType.PREMIUM &&
															 AccountManager2.isPaidAccount() && 
															 theRealizedDuration > Theme.getMaxDuration()) {
                                                            new UpsellLauncher().presentUpgrade(2,
                                                                                                 new ViewController.PresentationCompletionHandler() {
                                                                                                     @Override
                                                                                                     public void viewControllerDidFinishPresentation(ViewController vc,
                                                                                                                                                     int result) {
                                                                                                         requestResolvePlayableCompositionWithLimitedOptions(group);       	
                                                                                                     }
                                                                                                 });		
														} else if ( (aType == User.AccountType.FREE && theRealizedDuration > (Theme.getConfiguredDuration() + 1000L)) ||
																	(aType == User.AccountType.PREMIUM && AccountManager2.isFreeAccount() && theRealizedDuration > Theme.getMaxDuration())) {
															
															if (!group.getPremiumFlag() || theRealizedDuration > Theme.getMaxDuration()) {
																int thePurchaseUpgradeAtDuration = 2;
																
																// The purchase flow opens at level 2, or at level 3
																// when the story also exceeds the maximum.
																if (theRealizedDuration > Theme.getMaxDuration()) {
																	thePurchaseUpgradeAtDuration = 3;
																}
																
																new PurchaseFlow2(thePurchaseUpgradeAtDuration, new PurchaseViewController.PurchaseViewListener() {

																	@Override
																	public void purchaseViewDidFinish(int purchaseResultCode) {

																		// Result 2 falls back to a capped resolve. Result 0
																		// runs the purchase follow-up, which requests
																		// playback. Any result other than 2 then continues
																		// with the availability check on the uncapped
																		// composition.
																		if (purchaseResultCode == 2) {
																			requestResolvePlayableCompositionWithLimitedOptions(group);
																		} else {
																			if (purchaseResultCode == 0) {
																				handleStorySettingChangedWithPurchase(purchaseResultCode, new Runnable() {
																					
																					@Override
																					public void run() {
																						requestPlayback();																		}
																				});
																			}
																			handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);

																		}

																	}

																}).present();

															} else {
																handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
															}																															
														} else {
															handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
														}
													
													} else {
														handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
													}													
												} else {
													handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
												}
											} else {
												handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
											}
										} else {
											// When no enforcement applies on the first resolve,
											// the resolved theme becomes the saved baseline for
											// unsaved-change checks.
											updateLastSavedData(group);
											handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
										}
										
										mIsInitialResolve = false;
									} else {
										handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
									}									
								}
							}
						});
                    }
                }, mActivity);
	}
	
	/**
	 * The abandoned resolve never reaches handleCompositionDidResolved, so its count is removed
	 * here before a new resolve adds one. The target duration is then capped at the configured
	 * duration for free accounts and at the maximum otherwise.
	 */
	private void requestResolvePlayableCompositionWithLimitedOptions(RealTimesGroup group) {
		synchronized (mLock) {
			mCompositionResolveRequestCnt--;
		}
		
		User.AccountType aType = AccountManager2.getAccountType();
		
		if (aType == User.AccountType.FREE) { // Force Free duration
			group.getTheme().updateTargetDuration(Theme.getConfiguredDuration());
		} else { // Force the maximum duration
			group.getTheme().updateTargetDuration(Theme.getMaxDuration());
		}			
		
		requestResolvePlayableComposition();
	}
	
	private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup group, final Composition mComposition, final Throwable error) {
		// A composition with missing scenes is applied only after the user acknowledges the alert.
		if (mComposition != null && !mComposition.isEnabled()) {
			// Tell the user that some scenes are missing
			AlertDialogController.showSingleButtonAlertRes(R.string.realtimes_missing_scenes_title,
					R.string.realtimes_missing_scenes_message, 
					R.string.ok, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(
						ViewController vc, int result) {
					handleCompositionDidResolved(group, mComposition, error);										
				}

			});
		} else {
			handleCompositionDidResolved(group, mComposition, error);
		}
	}
	
	/**
	 * This method applies a result only when it is the last outstanding request and the page is
	 * still live, bound to this group and the app is available. Errors map to alerts: transcoding
	 * gives -2008, HLS not ready gives -2007 with its retry time, a cloud error gives -2007 or
	 * -2009, low storage gives -2010, and anything else gives -2006. After an error alert the
	 * engine is reset without rebuilding. Success stores the composition and builds the player.
	 */
	private void handleCompositionDidResolved(RealTimesGroup group, Composition mComposition, Throwable error) {
		boolean doUpdate = false;
		synchronized (mLock) {
			mCompositionResolveRequestCnt--;
			if (mCompositionResolveRequestCnt == 0) {
				doUpdate = true;
			}
		}
		if (doUpdate && !mIsSuspended && !isPageDestroyed() && isPageBoundToMediaEntity(group) && !AppContext.getInstance().isUnavailable()) {
			if (mComposition == null || error != null) {
				
				// A cancellation is only logged and does not set the error state.
				if(error != null && error instanceof CancellationException) {
					TagLogger.warn("RP-RealTimes", "Composition preparation was cancelled");
				} else {
					TagLogger.error("RP-RealTimes", "RealTimesPresenterPage handleCompositionDidResolved composition: " + mComposition + " error: " + error);
					
					if (error != null) {
						error.printStackTrace();
					}
					
					synchronized(mLock) {
						mIsErrorState = true;
					}
				}
	
				
				if(mIsErrorState) {
					// The wrapper holds the current player, which may be null here; the alert
					// methods only read its type.
					MediaProducerWrapper producer = new MediaProducerWrapper(mCompositionPlayer);
					
					//check for a special set of errors to show to the user
					if (error != null && error instanceof TranscodingException) {
						onError(producer, -2008, -1L);
					} else if(error != null && error instanceof HttpClientURLFinder.HlsNotReadyException){
						// After the first resolve, the HLS wait alert offers only OK instead of
						// Play and Cancel.
						if(mIsInitialResolve){
							onDismissableError(mComposition,producer, -2007,
									((HttpClientURLFinder.HlsNotReadyException) error).getRetryTime());
						}else{
							onDismissableError(mComposition,producer, -2007,
									((HttpClientURLFinder.HlsNotReadyException) error).getRetryTime(),false);
						}
						
					}else if (error != null && error instanceof ACMCloudException && mComposition != null) {
						Throwable innerException = error.getCause();
						if(innerException != null && innerException instanceof HttpClientURLFinder.HlsNotReadyException){
							if(mIsInitialResolve){
								onDismissableError(mComposition,producer, -2007,
										((HttpClientURLFinder.HlsNotReadyException) innerException).getRetryTime());
							}else{
								onDismissableError(mComposition,producer, -2007,
										((HttpClientURLFinder.HlsNotReadyException) innerException).getRetryTime(),false);
							}
						}else{
							onDismissableError(mComposition,producer, -2009, -1L);
						}
					} else if (error != null && error instanceof NotEnoughStorageException) {

						onError(producer, -2010, -1L);
					}else {
						onError(producer, -2006, -1L);
					} 
	
					resetEngineForCleanStart(false);
					return;
				}
			}
			// A successful resolve unlocks the theme, clears the stable snapshot because the bound
			// group is now rendered, resets the disconnected flag, updates the scene counts in the
			// header and builds the player.
			getTheme().setLocked(false);
			this.mComposition = mComposition;
			TagLogger.debug("RP-RealTimes", "Bound group reached stable state (composition generation complete)");
			mLastStableGroup = null;
			mIsNetworkDisconnected = false;
			setHeaderTitle(composeTextForHeaderTitle());
			initCompositionPlayer();
		} else {
			TagLogger.debug("RP-RealTimes", "Skipping handleCompositionDidResolved: cnt: " + mCompositionResolveRequestCnt + " susp: " + mIsSuspended);
		}	
	}
	
    /**
     * Nothing happens while the user is seeking. Otherwise playback is marked as requested and the
     * controls are shown. When disconnected, initialization runs again. Otherwise a progress bar
     * without text appears and startVideoIfNeeded tries to start, turning screen-keep-on off again
     * if it cannot.
     */
    private boolean requestPlayback() {
        boolean theRetValue = false;

        if (!mIsUserSeeking) {
            setKeepScreenOn(true);
            
            mIsPlaybackCompleted = false;
            mIsPlaybackRequested = true;
            
            ImageManager.getInstance().clearMemoryCache();
            
            setControlsFrameVisible(true);

            if (mIsNetworkDisconnected) {
            	startCompositionInitialization();
            } else {
            
                showProgress(false);
                
        		theRetValue = startVideoIfNeeded();
		    	if (!theRetValue) {
		            setKeepScreenOn(false);
		    	}
        	}
    	}
        
        return theRetValue;
	}
	
    /**
     * The flag is always applied on the UI thread and skipped once the root view is gone.
     */
    private void setKeepScreenOn(final boolean needsOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootVW = getRootView();
            	if (rootVW != null) {
                	TagLogger.debug("RP-RealTimes", "Screen Keep On -> " + needsOn);
            		rootVW.setKeepScreenOn(needsOn);
            	}
            }
        });
    }
    
    /**
     * A pause happens only while playback is requested, prepared, not seeking and a player exists,
     * and then the method returns true. In recording mode a user pause shows the recording paused
     * overlay and stops the button animation; in playing mode the screen may turn off.
     */
    private boolean requestPause(boolean isUserRequested) {
    	boolean theRetValue = false;
		
    	if (!mIsUserSeeking && mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null) {
    		mIsUserRequestedPause = isUserRequested;
	    	
	    	showOverlay(-1);
    		mIsPlaybackRequested = false;
	    	
	    	mCompositionPlayer.pause();
	    		
			if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
			    if (mIsUserRequestedPause) {
			        showRecordingPausedOverlay();
			    }

	    		if (mPlayerControlsView != null) {
	    			mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
	    		}
			} else {
		        setKeepScreenOn(false);
			}
			theRetValue = true;
    	}
    	
        return theRetValue;
    }
	
	/**
	 * The countdown is paused while the exit prompt is open. Choice 0 cancels the recording, 1
	 * commits it, and anything else resumes the countdown.
	 */
	private void handleCancelRecordingAction() {
        if (!mIsRecordingIntroDone && mCountDownTimer != null) {
            mCountDownTimer.pause();
        }

        new NarrationExitPrompt(mIsRecordingIntroDone).setListener(new NarrationExitPrompt.ExitListener() {
            @Override
            public void handleExitNarrationRecordingPromptSelection(int theSelectionIndex) {
                switch (theSelectionIndex) {
                case 0:
                    resetEngineForCanceledRecording();
                    break;
                case 1:
                    handleCommitRecordingAction();
                    break;
                default: // resume the paused countdown
                    if (!mIsRecordingIntroDone && mCountDownTimer != null) {
                        mCountDownTimer.resume();
                    }
                    break;
                }
            }
        });
    }
	
    /**
     * The commit button is disabled at once, and a second commit is ignored while one is running.
     * The watermark is prepared in the background. Then, on the UI thread, the page leaves
     * recording mode, stores the narration GPID in the theme, saves it and rebuilds the engine.
     */
    private void handleCommitRecordingAction() {
    	if (mCommitRecordingActionButton != null) {
    		mCommitRecordingActionButton.setEnabled(false);
    	}
    	
    	if (mSaveRecordingAsyncTask == null) {
    		showProgress(false);
    		mSaveRecordingAsyncTask = new HelperAsyncTask(new Runnable() {
    	    	
				@Override
				public void run() {
					if (mCompositionPlayer != null) {
						mCompositionPlayer.prepareWatermark();
					}
				}
			}, new Runnable() {

				@Override
				public void run() {
	                if (mCountDownTimer != null) {
	                    mCountDownTimer.doCleanup();
	                    mCountDownTimer = null;
	                }

	                setAlternateHeaderView(null);

	                setCurrentMode(PlayerMode.PLAYING);
	                hideRecordingCompletionOverlay();
	                hideRecordingPausedOverlay();
	                hideCountdownOverlay();

	                RealTimesGroup byReferenceGroup = (RealTimesGroup) getBoundMediaEntity();
	                
	                byReferenceGroup.getTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentID());

	                saveThemeSettings();

	                resetEngineForCompositionChange();
	                
	                mSaveRecordingAsyncTask = null;
				}
			});
    		
    		mSaveRecordingAsyncTask.execute();
    	}
    }

    private void handleResumeRecordingAction() {
        requestPlaybackInternal();
    }

    private void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }
    
    /**
     * After an error, the play button resolves the story again instead of playing, because no
     * usable composition exists.
     */
    private void handlePlaybackAction() {
    	boolean isInErrorState;
    	
        synchronized (mLock) {
            isInErrorState = mIsErrorState;
        }
    
    	if (isInErrorState) {
        	startMediaUrlResolving(getBoundMediaEntity(), true);
        } else {
	        requestPlayback();
     	}
    }

	private void handleEditScenesAction() {
		onFilterContentButtonClick();
	}
	
    /**
     * Sharing without a cloud login shows an error alert, and a preview shows the upgrade popover.
     * When user-controlled sharing is enabled, a confirmation comes before sharing. Otherwise the
     * share action runs directly.
     */
    private void handleShareAction() {
    	if (!AccountManager2.isCloudUserLoggedIn()) {
            // user not logged into any account
            int errorCodeResourceId = R.string.sharing_disabled_not_signed_in;

          AlertDialogController.showSingleButtonAlertRes(R.string.actionmanager_errortitle_share,
                                                               errorCodeResourceId,
                                                               R.string.ok,
                                                               null);
    	}
    	else	if(isStoryPreview()){
			showStoryPreviewUpgradePopover(false);
		}
    	else if (ConfigManager2.getConfig().isSharingEnabledByUser()) {
    		if (AccountManager2.isCloudUserLoggedIn())
    			shareIfUserAllowedRTSharing();
    		else {
    			EventTracker.getInstance().setTrigger(14);
    		    EventTracker.getInstance().setOrigination(8);
    		}
    	}
    	else
    		performShareAction();
    }
	
    /**
     * A preview shows the upgrade popover; otherwise action 1 runs on a controller bound to the
     * current story.
     */
    private void performShareAction() {
    	if(isStoryPreview()){
			showStoryPreviewUpgradePopover(false);
		}
		else{
			MediaActionViewController vc = new MediaActionViewController();
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(1);
		}
    }

    /**
     * The page is the controller's listener, so completion lands in
     * onMediaActionViewControllerActionDidComplete with id 38.
     */
    private void performSaveAsAction() {
    		if(isStoryPreview()){
    			showStoryPreviewUpgradePopover(false);
    		}
    		else{
	    	MediaActionViewController vc = new MediaActionViewController();
	    	vc.setListener(this);
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(38);
    		}
    }
    
    /**
     * This completes through onMediaActionViewControllerActionDidComplete with id 37, which
     * records the saved state.
     */
    private void performSaveAction() {
    		if(isStoryPreview()){
    			showStoryPreviewUpgradePopover(false);
    		}
    		else{
	    	MediaActionViewController vc = new MediaActionViewController();
	    	vc.setListener(this);
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(37);
    		}
    }

	@Override
	protected final void handleShareButton() {
		handleShareAction();		
	}
	
	@Override
    protected final Menu getMenu() {
        return getMenuForMediaEntity(getBoundMediaEntity());
    }
	
	/**
	 * The player adjusts its view to the stored surface size and returns the scaling it settled
	 * on, which is kept for the next adjustment.
	 */
	private void setNewSurfaceSize() {
		//Put the new view data into effect.
		
		mScaleMode = mCompositionPlayer.adjustView(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.0f);
		
	}

    // gesture interface
    private void toggleAspectMode() {
        // The current scaling is read back only from a prepared, running player.
        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            mScaleMode = mCompositionPlayer.getScaling();
        }
    }

    private void handleSingleTap(MotionEvent e) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleOverlay();
        }
    }

    private void handleDoubleTap(MotionEvent e) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    /**
     * A saved copy replaces the bound entity, and the watermark is checked again for the story now
     * shown.
     */
    private void handleRealtimesSaveAsDidComplete(RealTimesGroup rtObject) {
        if (rtObject != null) {

            if (rtObject.isSavedRealTimesGroup()) {
                xSetBoundMediaEntity(rtObject);
            }

            checkWatermarkVisibility(rtObject);
        }
    }

    /**
     * Playback pauses and the overlay stays up while the choice is made. A free account with a
     * non-premium story in a paying config goes through the purchase flow first: result 2 just
     * resumes, and other results continue to the removal alert. Other users get the alert
     * directly.
     */
    private void handleWatermarkClick() {
        int watermarkTimeOut = 0;
        if (isOverlayShown()) {
            watermarkTimeOut = getOverlayTimeOut();
            showOverlay(-1);
        }

        requestPause(false);

        boolean isFreeAccountAndNotPremium = (AccountManager2.getAccountType() == User.AccountType.FREE && !((RealTimesGroup) getBoundMediaEntity()).getPremiumFlag() && !ConfigManager2.getConfig().areAllAccountsNonFree());
        if (isFreeAccountAndNotPremium) {
            final int finalWatermarkTimeOut = watermarkTimeOut;
            new PurchaseFlow2(6, new PurchaseViewController.PurchaseViewListener() {
                @Override
                public void purchaseViewDidFinish(final int result) {
                    if (result == 2) {
                        resumePlaybackAfterWatermarkCompletion(finalWatermarkTimeOut);
                    } else {
                        handleStorySettingChangedWithPurchase(result, new Runnable() {
                            @Override
                            public void run() {
                                boolean isFreeUser = (result == 0);
                                showRemoveWatermarkAlert(finalWatermarkTimeOut, isFreeUser);
                            }
                        });
                    }
                }
            }).present();
        } else {
            // Only a free account with a premium story, where removal is a premium feature, sees
            // the free-user alert.
            boolean isFreeUser = AccountManager2.getAccountType() == User.AccountType.FREE && ((RealTimesGroup) getBoundMediaEntity()).getPremiumFlag() && ConfigManager2.getConfig().isWatermarkRemovalPremium();
            showRemoveWatermarkAlert(watermarkTimeOut, isFreeUser);
        }
    }

    private void showRemoveWatermarkAlert(int watermarkTimeOut, boolean isFreeUser) {
        if (isFreeUser) {
            showRemoveWatermarkAlertForFreeUser(watermarkTimeOut);
        } else {
            showRemoveWatermarkAlertForPremiumUser(watermarkTimeOut);
        }
    }

    /**
     * List items report their index plus 1000. For example, 1001 ("every time") clears the
     * watermark and may also store the choice as the default. It then falls into case 1000, which
     * clears it for this story and hides it. Cancel skips both. Playback resumes in every case.
     */
    private void showRemoveWatermarkAlertForPremiumUser(final int watermarkTimeOut) {
        final ArrayList<AlertDialogController.AlertListItem> list = new ArrayList<AlertDialogController.AlertListItem>();

        final AlertDialogController.AlertListItem thisTimeButton = new AlertDialogController.AlertListItem(R.string.this_time_only, false);
        final AlertDialogController.AlertListItem everyTimeButton = new AlertDialogController.AlertListItem(R.string.every_time, false);

        thisTimeButton.setLines(1);
        everyTimeButton.setLines(1);

        list.add(thisTimeButton);
        list.add(everyTimeButton);

        Resources resources = getResources();

        AlertDialogController alert = new AlertDialogController();
        alert.setTitleText(resources.getString(R.string.remove_watermark));
        alert.setMessageText(resources.getString(R.string.remove_wm_msg_premium_user));
        alert.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        alert.setItems(list);
        alert.setSingleSelect(true);
        alert.setChoiceMode(0);

        alert.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                switch (result - 1000) {
                    case 1:
                        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                        group.getTheme().setHasWatermark(false);

                        boolean saveAsDefault = (AccountManager2.getAccountType() != User.AccountType.FREE && !group.getPremiumFlag() || ConfigManager2.getConfig().areAllAccountsNonFree());
                        if (saveAsDefault) {
                            AppConfig.putBoolean("useWatermark", false);
                        }
                    case 0:
                        getTheme().setHasWatermark(false);
                        disableWatermarkOverlay();
                    default:
                }
                resumePlaybackAfterWatermarkCompletion(watermarkTimeOut);
            }
        });
    }

    /**
     * Only button 1 removes the watermark, and playback resumes either way.
     */
    private void showRemoveWatermarkAlertForFreeUser(final int watermarkTimeOut) {
        Resources resources = getResources();
        AlertDialogController alert = new AlertDialogController();
        alert.setTitleText(resources.getString(R.string.remove_watermark));
        alert.setMessageText(resources.getString(R.string.remove_wm_msg_free_user));
        alert.setButtonLabel(resources.getString(R.string.dialog_button_remove), 1);
        alert.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        alert.setChoiceMode(0);

        alert.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                if (result == 1) {
                    RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                    group.getTheme().setHasWatermark(false);
                    disableWatermarkOverlay();
                }
                resumePlaybackAfterWatermarkCompletion(watermarkTimeOut);
            }
        });
    }

    /**
     * A prepared player resumes and an unprepared one is rebuilt. The overlay timeout saved before
     * the alert is restored if there was one.
     */
    private void resumePlaybackAfterWatermarkCompletion(int watermarkTimeOut) {
        if (mIsPlaybackReady) {
            requestPlaybackInternal();
        } else {
            resetEngineForCompositionChange();
        }

        if (watermarkTimeOut != 0) {
            showOverlay(watermarkTimeOut);
        }
    }

    /**
     * The share, menu and cast header buttons are enabled or disabled together.
     */
    private void setHeaderOptionsEnabled(boolean flag) {
        setShareButtonEnabled(flag);
        setMenuButtonEnabled(flag);
        setChromeCastButtonEnabled(flag);
    }

    /**
     * The change is posted to the UI thread and checked against the controls view again, because
     * it may be destroyed by then.
     */
    private void setControlsEnabled(final boolean flag) {
        if (mPlayerControlsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerControlsView != null) {
                        mPlayerControlsView.setControlsEnabled(flag);
                        setHeaderOptionsEnabled(flag);
                    }
                }
            });
        }
    }

    /**
     * Timeout mode follows visibility. The volume bar is allowed only while the controls are
     * visible in playing mode.
     */
    private void setControlsFrameVisible(boolean visible) {
        if (mPlayerControlsView != null) {
            setIsTimeoutModeEnabled(visible);
            mPlayerControlsView.setControlsHolderVisibility(visible ? View.VISIBLE : View.GONE);
            mControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            mPlayerControlsView.setCanDisplayVolumeBar(visible && mPlayerMode == PlayerMode.PLAYING);
        }
    }

    /**
     * Each show and hide helper posts to the view and checks the field again inside the runnable,
     * because doDestroy may null it first. Shows fade alpha to 1 over 350 ms. Hides set alpha to 0
     * at once, so a later show fades in from transparent.
     */
    private void showRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showRecordingCompletionOverlay");
                    if (mRecordingCompletionOverlay != null) {
                        setKeepScreenOn(false);
                        mRecordingCompletionOverlay.setVisibility(View.VISIBLE);
                        mRecordingCompletionOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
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

    private void hideRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideRecordingCompletionOverlay");
                    if (mRecordingCompletionOverlay != null && mRecordingCompletionOverlay.getVisibility() != View.GONE) {
                        mRecordingCompletionOverlay.setAlpha(0.0f);
                        mRecordingCompletionOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The startup and completion overlays are hidden first, so the recording paused overlay is the
     * only one visible.
     */
    private void showRecordingPausedOverlay() {
        hideStartupOverlay();
        hidePlaybackCompletionOverlay();
        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showRecordingPausedOverlay");
                    if (mRecordingPausedOverlay != null) {
                        setKeepScreenOn(true);
                        mRecordingPausedOverlay.setVisibility(View.VISIBLE);
                        mRecordingPausedOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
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

    private void hideRecordingPausedOverlay() {
        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideRecordingPausedOverlay");
                    if (mRecordingPausedOverlay != null && mRecordingPausedOverlay.getVisibility() != View.GONE) {
                        mRecordingPausedOverlay.setAlpha(0.0f);
                        mRecordingPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showCountdownOverlay() {
        hideStartupOverlay();
        hidePlaybackCompletionOverlay();
        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showCountdownOverlay");
                    if (mCountdownOverlay != null) {
                        setKeepScreenOn(true);
                        mCountdownOverlay.setVisibility(View.VISIBLE);
                        mCountdownOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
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

    private void hideCountdownOverlay() {
        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideCountdownOverlay");
                    if (mCountdownOverlay != null && mCountdownOverlay.getVisibility() != View.GONE) {
                        mCountdownOverlay.setAlpha(0.0f);
                        mCountdownOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The overlay counts as active only while VISIBLE. Dialog and resume handling read this to
     * avoid restarting a story that has finished.
     */
    private boolean isPlaybackCompletionOverlayActive() {
        return mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() == View.VISIBLE;
    }

    private void showPlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showPlaybackPausedOverlay");
                    if (mPlaybackPausedOverlay != null) {
                        mPlaybackPausedOverlay.setVisibility(View.VISIBLE);
                        mPlaybackPausedOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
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

    /**
     * Hiding the paused overlay also clears the user-pause flag, so a later engine pause will not
     * show it again by mistake.
     */
    private void hidePlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mIsUserRequestedPause = false;
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hidePlaybackPausedOverlay");
                    if (mPlaybackPausedOverlay != null && mPlaybackPausedOverlay.getVisibility() != View.GONE) {
                        mPlaybackPausedOverlay.setAlpha(0.0f);
                        mPlaybackPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * While the pager overlay is shown, the paused overlay is padded by the header and footer
     * heights so its content stays between them.
     */
    private void updateOnPausedOverlayPosition(boolean visible) {
        if (mPlaybackPausedOverlay != null) {
            int topPadding = visible ? mHeaderTotalHeight : 0;
            int bottomPadding = visible ? mFooterTotalHeight : 0;
            mPlaybackPausedOverlay.setPadding(mPlaybackPausedOverlay.getPaddingLeft(), topPadding, mPlaybackPausedOverlay.getPaddingRight(), bottomPadding);
        }
    }

    /**
     * The completion overlay enables the editing buttons and the header options but disables the
     * seek bar. Previews also get the upgrade popover.
     */
    private void showPlaybackCompletionOverlay() {
        dismissProgress(false);
        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null) {
                        setKeepScreenOn(false);
                        mPlaybackCompletionOverlay.setVisibility(View.VISIBLE);
                        mPlaybackCompletionOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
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
                        mPlayerControlsView.setSeekBarEnabled(false);
                        mPlayerControlsView.setTitleButtonEnabled(true);
                        mPlayerControlsView.setRemixButtonEnabled(true);
                        mPlayerControlsView.setConfigButtonEnabled(true);
                        mPlayerControlsView.setFilterMusicButtonEnabled(true);
                        mPlayerControlsView.setFilterContentButtonEnabled(true);
                        setHeaderOptionsEnabled(true);
                    }
                }
            });
        }

        // if we're playing a story preview, show the upgrade popover
        if (isStoryPreview()) {
            showStoryPreviewUpgradePopover(false);
        }
    }

    /**
     * Hiding the completion overlay also dismisses any preview popover tied to it.
     */
    private void hidePlaybackCompletionOverlay() {
        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() != View.GONE) {
                        mPlaybackCompletionOverlay.setAlpha(0.0f);
                        mPlaybackCompletionOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }

        hideStoryPreviewUpgradePopover();
    }

    /**
     * From anything other than the play button, playback pauses and restarts when the popover is
     * dismissed. Reset clears the preview flag, snapshots the stable state, restores theme
     * defaults, refreshes the saved baseline on the next resolve and rebuilds 400 ms later if a
     * composition exists.
     */
    private void showStoryPreviewUpgradePopover(boolean fromPlayButton) {
        boolean doRestartPlayback = true;

        if (!fromPlayButton) {
            boolean isPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;

            doRestartPlayback = (mIsPlaybackRequested && !isPaused && requestPause(false));
        }

        mStoryPreviewUpgradePopover = new StoryPreviewUpgradePopover();
        final boolean finalDoRestartPlayback = doRestartPlayback;

        mStoryPreviewUpgradePopover.presentFromView(getRootView(), new StoryPreviewUpgradePopover.CompletionHandler() {
            @Override
            public void onDismissed(StoryPreviewUpgradePopover popover) {
                mStoryPreviewUpgradePopover = null;
                if (finalDoRestartPlayback) {
                    requestPlayback();
                }
            }

            @Override
            public void onUpgrade(StoryPreviewUpgradePopover popover) {
                upgradePreviewStory();
            }

            @Override
            public void onReset(StoryPreviewUpgradePopover popover) {
                popover.dismiss();
                RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

                // update the state
                updatePreviewState(group, false);

                // save the current state
                saveStableState(group);

                // reset the current theme selection
                getTheme().resetToDefaults();

                // save it off
                saveThemeSettings();

                // refresh the last saved data once the composition resolves
                mUpdateLastSavedDataOnCompositionResolve = true;

                // restart the engine for the changed composition after a short delay
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mComposition != null) {
                            resetEngineForCompositionChange();
                        }
                    }
                }, 400);
            }
        });
    }

    private void hideStoryPreviewUpgradePopover() {
        if (mStoryPreviewUpgradePopover != null) {
            mStoryPreviewUpgradePopover.dismiss();
        }
    }

    /**
     * Any result other than 2 is treated as a completed purchase: the popover is dismissed and the
     * story stops being a preview.
     */
    private void upgradePreviewStory() {
        final FinalPremiumAndUnlimitedView finalView = new FinalPremiumAndUnlimitedView();
        finalView.putTrackingParam("Origination", "Player_Banner");
        finalView.setPurchaseListener(new PurchaseViewController.PurchaseViewListener() {
            @Override
            public void purchaseViewDidFinish(int i) {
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
     * The in-memory flag and the stored flags are changed together. beginChanges is matched by
     * endChanges only in the async save callback, and a failure before the save is only logged.
     */
    private void updatePreviewState(final RealTimesGroup group, boolean isPreview) {
        try {
            group.beginChanges();
            group.setIsPreview(isPreview);

            MediaQuery query = new MediaQuery(1);
            query.addPredicate(new MediaPropertyPredicate(group.getPersistentID(), MediaItemGroup.PROPERTY_PERSISTENT_ID, 0));
            List<UpdateOperation> operations = new ArrayList<UpdateOperation>(1);
            // 8388608 is the preview bit in the entity flags
            if (isPreview) {
                UpdateOperation op = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_SET);
                operations.add(op);
            } else {
                UpdateOperation op = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR);
                operations.add(op);
            }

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

    private boolean isStoryPreview() {
        MediaEntity group = getBoundMediaEntity();
        if (group != null) {
            return group.isPreview();
        } else {
            return false;
        }
    }

    /**
     * The bitmap is applied on the UI thread only if the thumbnail view still exists; a null
     * bitmap leaves the old image.
     */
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


    private void restoreWatermarkOverlay() {
        mWatermarkOverlay = mWatermarkOverlayBackupRef;
        showWatermarkOverlay();
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    /**
     * The position runnable is removed first, so a posted update cannot touch a view that is being
     * disabled.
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

    /**
     * The runnable is created on first use. It stores the video size and is posted so the layout
     * happens on the UI thread after measurement.
     */
    private void setWatermarkPosition(int x, int y) {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(x, y);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    /**
     * The progress overlay is hidden before the startup overlay fades in with its start button.
     */
    private void showStartupOverlay() {
        dismissProgress(false);
        if (mStartUpOverlay != null) {
            mStartUpOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showStartupOverlay");
                    if (mStartUpOverlay != null) {
                        mStartPresentationButton.setVisibility(View.VISIBLE);
                        mStartUpOverlay.setVisibility(View.VISIBLE);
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
     * Showing progress hides the startup and paused overlays. The bar and text are reset only when
     * the overlay was not already visible, and the text is made INVISIBLE rather than GONE when
     * not wanted.
     */
    private void showProgress(final boolean showProgressText) {
        hideStartupOverlay();
        hidePlaybackPausedOverlay();
        if (mProgressBarOverlay != null) {
            mProgressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showProgress");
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

    /**
     * Passing true also enables the header and editing buttons and posts mStartPlaybackRunnable,
     * which starts the player. This is the path startVideoIfNeeded uses.
     */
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
                resetEngineForDisconnectedState();
            }
        });
    }

    /**
     * The page finishes its presentation first. A special group cancels the invocation. Otherwise,
     * when the config asks for a result, casting is disconnected and the story is handed back as
     * the result.
     */
    private void dismissPlayer() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        finishPresentation();
        if (mIsSpecialGroupType) {
            PlayerInvocationManager.getInstance().cancelAndFinish();
        } else if (!mIsSpecialGroupType && ConfigManager2.getConfig().sendsResultOnPlayerDismiss()) {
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
     * Calls must be balanced: every true needs a matching false, or the page stays in editing mode
     * and playback restarts keep pausing.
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

    /**
     * Theme changes are persisted through the group's prepareForSave.
     */
    private void saveThemeSettings() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        group.prepareForSave();
    }

    /**
     * Only composition player events mark the page ready. Playing mode tries to start at once,
     * while recording mode starts the countdown 500 ms later.
     */
    @Override
    public final void onPrepared(final MediaProducerWrapper wrapper, boolean startImmediate) {
        TagLogger.debug("RP-RealTimes", "Playback prepared. StartImmediate=" + startImmediate);
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            mIsPlaybackReady = true;
            if (mPlayerControlsView != null) {
                mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PREPARED);
            }
            mCurrentDuration = getDuration();
            if (mPlayerMode == PlayerMode.PLAYING) {
                startVideoIfNeeded();
            } else {
                mPlayerControlsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRecordingCountdown();
                    }
                }, 500);
            }

        }
    }

    /**
     * The countdown runs three ticks 1000 ms apart and updates the text on the UI thread. When it
     * ends, the commit button is enabled, the intro is marked done, the overlays are hidden and
     * playback starts, which begins recording.
     */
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
                        if (null != mCountDownTimer) {
                            mCommitRecordingActionButton.setEnabled(true);
                            mCountdownTextView.setText("");
                            mCountDownTimer.doCleanup();
                            mCountDownTimer = null;
                        }
                    }
                });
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
        // A copy of the bitmap is stored for the thumbnail rather than the one the engine passed
        // in.
        setArtworkImage(null != bitmap ? Bitmap.createBitmap(bitmap) : null);
    }

    /**
     * The overlay stays for the full timeout while recording or editing, for 1500 ms while active,
     * and with -1 otherwise. Saved positions are sought back to. Controls are enabled here only
     * when no seek is pending and no coach mark is due. Editing or an inactive page, or an open
     * coach mark popup, pauses again.
     */
    @Override
    public final void onPlaybackStarted(boolean isResuming) {
        TagLogger.debug("RP-RealTimes", "Playback started. IsResuming=" + isResuming);
        mIsPlaybackStopped = false;

        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PLAYING);
            if (mPlayerMode == PlayerMode.VOICE_RECORDING || getIsEditingMode()) {
                showOverlay(getOverlayTimeOut());
            } else if (mIsGalleryPageActive) {
                showOverlay(1500);
            } else {
                showOverlay(-1);
            }
            showWatermarkOverlay();
        }
        // Both saved positions are sought to if both exist, and onSeekComplete then enables the
        // controls.
        if (-1 != mOnSuspendPosition) {
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seek(mOnSuspendPosition);
            mOnSuspendPosition = -1;
        }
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
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    requestPause(false);
                }
            });
        }
        if (false == mDidReportPlaybackActivity) {
            mDidReportPlaybackActivity = true;
            EventTracker.getInstance().trackView(getBoundMediaEntity());
        }
    }

    @Override
    public final void onPlaybackPaused() {
        TagLogger.debug("RP-RealTimes", "Playback paused.");
        // A pause during a user seek is not reflected, so the seek bar keeps its drag state.
        if (mPlayerControlsView != null && !mIsUserSeeking) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PAUSED);
            if (mPlayerMode != PlayerMode.VOICE_RECORDING) {
                if (mIsUserRequestedPause) {
                    showPlaybackPausedOverlay();
                }
            }
        }
    }

    /**
     * Both hiding the watermark and marking playback stopped happen for every stop. A planned
     * rebuild requests playback and resolves again. A natural end shows the recording completion
     * or the playback completion overlay.
     */
    @Override
    public final void onPlaybackStopped(boolean completed) {
        TagLogger.debug("RP-RealTimes", "Playback stopped. Completed=" + completed);
        hideWatermarkOverlay();
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(completed ? RealTimesPlayerControlsView.PlaybackState.COMPLETED : RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }
        mIsPlaybackStopped = true;

        if (mShouldRestartPlaybackOnStop) {
            mShouldRestartPlaybackOnStop = false;
            if (mPlayerMode == PlayerMode.PLAYING) {
                requestPlayback();
                startMediaUrlResolving(getBoundMediaEntity(), true);
            }
        } else if (completed) {
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                showRecordingCompletionOverlay();
            } else {
                resetEngineForRestart();
            }
        }
    }

    /**
     * Only seeks issued by this page are handled. Playback resumes when it was running before and
     * the page is active and not editing; otherwise the paused overlay is shown.
     */
    @Override
    public final void onSeekComplete(MediaProducerWrapper wrapper) {
        TagLogger.debug("RP-RealTimes", "Seek completed. Was playing prior to seek=" + mWasPlayingPriorToSeek);
        if (mIsSeekToPositionIssued) {
            setControlsEnabled(true);
            if (mWasPlayingPriorToSeek) {
                mWasPlayingPriorToSeek = false;
                if (!getIsEditingMode()) {
                    if (mIsGalleryPageActive && null != mCompositionPlayer) {
                        mCompositionPlayer.start();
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

    @Override
    public final int viewCountIncrease(String id) {
        // The page reports no view-count increase.
        return 0;
    }

    @Override
    public final void onRecordingPauseButtonClick() {
        // Recording buttons are ignored until the countdown has finished.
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

    /**
     * When casting is available, the story is handed to the cast path instead of the local player.
     * A replay from the completion overlay counts a play and builds a player first.
     */
    private boolean requestPlaybackInternal() {
        boolean isPlaybackRequestSuccess;
        if (ChromeController.isCastAvailable()) {
            switchToChromeCastPresentation();
            isPlaybackRequestSuccess = true;
        } else {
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
        // Pressing play consumes the auto-start state, so later resumes no longer bring back the
        // startup overlay.
        mShouldConsumeAutoStartMode = false;
        return requestPlaybackInternal();
    }

    @Override
    public final void onTitleButtonClick() {
        if (isStoryPreview()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            // The title editor is offered only for a theme that has a presentation title.
            // Confirming saves and rebuilds the engine.
            if (getTheme().getPresentationTitle() != null) {
                TitleSlideEditController titleSlideController = new TitleSlideEditController();
                titleSlideController.setGroup((RealTimesGroup) getBoundMediaEntity());
                titleSlideController.showModal(new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int completionStatus) {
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
        // A free story with non-free options must be upgraded or reset before remixing.
        if (shouldDisplayEnforcePurchaseDialog()) {
            displayEnforcePurchaseDialog();
        } else {
            handleRemixOptions();
        }

    }

    @Override
    public final boolean onConfigButtonClick(final RealTimesPlayerControlsView.ConfigurationSelection button, final ViewGroup popoverParentView) {
        // The method returns true only when the configuration panel was opened. Without a
        // composition, or for a preview or a story needing purchase, it returns false.
        boolean rv = false;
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

    /**
     * Pauses playback, enters editing mode and creates or updates the RealTimes configuration panel.
     * @param selection
     * @param closeRelativeToView          The tapped view to use for animating to frame relative to
     */
    private void handleConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection selection, ViewGroup closeRelativeToView) {
        // The pause is posted so it runs after this click. Editing mode is entered only if not
        // already active, so repeated button taps do not raise the count.
        getRootView().post(mDoPauseRunnable);

        // set "is editing" flag
        if (!getIsEditingMode()) {
            setIsEditingMode(true);
        }

        // un-init mConfigController, configuration completion triggers cleanup
        if (mConfigController == null) {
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

    /**
     * The pause state is recorded before the frame opens, so closing it knows whether to resume.
     */
    @Override
    public final void onConfigurationFrameWillOpen() {
        setWasPausedBeforeEdit();
    }

    /**
     * Sets the wasPausedBeforeEdit flag according to player state
     */
    private void setWasPausedBeforeEdit() {
        // The expression is true when there is no player, or when the controls report PAUSED; &&
        // binds tighter than ||.
        mWasPausedBeforeEdit = mCompositionPlayer == null
                || mPlayerControlsView != null && mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
    }

    /**
     * Closing the frame ends one editing level and re-enables the config controls. In playing mode
     * playback resumes as it was, and the controller is cleaned up 300 ms later unless editing has
     * started again.
     */
    @Override
    public final void onConfigurationFrameWillClose() {
        setIsEditingMode(false);
        mPlayerControlsView.setConfigControlsEnabled(true);

        if (mPlayerMode == PlayerMode.PLAYING) {
            // restart engine for playing mode 
            restartPlayerAfterReleaseIfNeeded();

            // clean up the configuration controller after a delay
            if (mConfigController != null) {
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

    /**
     * The frame closes and the change is applied 330 ms later. The angle is the theme's random
     * seed modulo 4, for example seed 10 gives angle 2. A live player takes the transition
     * directly; otherwise the engine is rebuilt. Exceptions are swallowed.
     */
    @Override
    public final void configTransitionTypeDidChange(final RealTimesTransition transition, final boolean isResultOfPurchase, final int executedPurchaseResult) {
        mSelectTransitionCount++;

        if (isResultOfPurchase) {
            // A change that came from a purchase treats the story as paused before the edit, so
            // the purchase follow-up decides when playback resumes.
            mWasPausedBeforeEdit = true;
        }

        // apply the change once the configuration frame has closed
        mPlayerControlsView.hideConfigurationFrame(false);
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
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

    /**
     * A live player takes the filter directly without a rebuild; otherwise the engine is rebuilt.
     * Errors are ignored.
     */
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

    /**
     * Audio changes always rebuild the engine after 330 ms. A completed purchase, meaning any
     * result other than 2, also records the track as bought once.
     */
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

    /**
     * Without a change, playback resumes if it was running before the edit. A completed purchase
     * still runs the purchase follow-up 330 ms later, which rebuilds.
     */
    @Override
    public final void configAudioTracksDidCancelChange(final boolean isResultOfPurchase,
                                                       final int featuredTrackPurchaseResult) {
        mPlayerControlsView.hideConfigurationFrame(false);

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

    /**
     * The user picks one of the story's videos. A video with a playback duration below 3.0 is
     * rejected with an alert that offers a new pick. Otherwise its audio is set as the track and
     * the engine is rebuilt after 330 ms.
     */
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

    /**
     * The narration item is created before the permission check. Recording waits for the audio
     * permission and continues 300 ms after it is granted; a denial does nothing further.
     */
    @Override
    public final void configRequestVoiceNarrationAudioTrack() {
        mRecordingAudioItem = MediaItemResolver.createNarration((RealTimesGroup) getBoundMediaEntity());

        // recording audio requires permission granted by user
        AppContext appContext = AppContext.getInstance();
        if (appContext.isPermissionMissing("android.permission.RECORD_AUDIO")) {
            appContext.requestPermission(
                    "android.permission.RECORD_AUDIO",
                    new PermissionRequestManager.PermissionCallback() {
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
        // Only an existing narration file that the theme still references asks for confirmation
        // before recording over it.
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
        // The narration file is deleted and the theme saved on the UI thread, without a rebuild.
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
        // The preference key here is the one SHOULD_SKIP_UPSELL_HEADER_OVERLAY_PREF_KEY names.
        if (!mIsSpecialGroupType &&
                !AppConfig.getBoolean("rtcreator.should.skip.upsell.header.overlay", false) &&
                ConfigManager2.getConfig().isFreeAccount() &&
                !isStoryPreview()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The UI switches only when the mode actually changes.
     */
    private void setCurrentMode(PlayerMode mode) {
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
    /**
     * Editing mode is entered and playback paused before the content filter opens. Downloaded
     * items are always swapped into the scene list. Confirming with a different selection updates
     * the story's items and seed and rebuilds. An unchanged selection only resumes after 330 ms.
     * Canceling restores the earlier play state.
     */
    protected final void handleFilterContentButtonClick() {
        setIsEditingMode(true);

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
                        if (resultCode == 1) {
                            saveStableState(story);

                            final List<SceneSelection> sceneSelectionList = contentController.getSelections();
                            Integer purchaseResult = contentController.getPurchaseResult();

                            if (!theme.sceneSelectionsMatch(sceneSelectionList)) {
                                reconcileContent(story, sceneSelectionList);

                                // The seed is reset together with the new selection, so the
                                // rebuilt composition does not reuse the previous random order.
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

                        mTrimCount += contentController.getEditCount();
                        mDuplicateSceneCount += contentController.getDuplicateCount();
                    }
                });
    }

    /**
     * Each scene with real media whose item was downloaded gets the fresh item, looked up by its
     * GPID; other scenes are left as they are.
     */
    private void reconcileDownloadedItems(Map<String, MediaItem> downloadedItems, List<SceneSelection> scenes) {
        // replace each scene's media item with its downloaded copy, matched by GPID
        for (SceneSelection selection : scenes) {
            if (!selection.hasRealMedia()) {
                continue;
            }

            String gpid = selection.getSegment().getMediaItem().getGlobalPersistentID();
            MediaItem freshItem = downloadedItems.get(gpid);
            if (freshItem != null) {
                selection.getSegment().setMediaItem(freshItem);
            }
        }
    }

    /**
     * The item sets are compared. For example, a story holding {A, B, C} and a selection of {B, C,
     * D} removes A and adds D, while B and C are untouched.
     */
    private void reconcileContent(final RealTimesGroup story, final List<SceneSelection> sceneSelectionList) {
        // Add new (unique) items, remove stale items.
        Set<MediaItem> scObjects = extractMediaItems(sceneSelectionList);
        Set<MediaItem> soObjects = extractMediaItems(story);

        Set<MediaItem> objectsToRemove = new HashSet<>(soObjects);
        objectsToRemove.removeAll(scObjects); // items no longer selected


        Set<MediaItem> objectsToAdd = new HashSet<>(scObjects);
        objectsToAdd.removeAll(soObjects); // newly selected items

        for (MediaItem item : objectsToRemove) {
            story.removeMediaItem(item);
        }
        for (MediaItem item : objectsToAdd) {
            story.addMediaItem(item);
        }
    }

    /**
     * Scenes without a media item are skipped, and duplicates collapse in the set.
     */
    private Set<MediaItem> extractMediaItems(List<SceneSelection> sceneSelectionList) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (SceneSelection item : sceneSelectionList) {
            MediaItem myItem = item.getSegment().getMediaItem();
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
        // The duration and position read 0 when there is no player.
        return mCompositionPlayer!=null 
                ? mCompositionPlayer.getDuration() : 0;
    }
    @Override
    public final void onDoPerfomSeek(int currentProgress) {
    }
    /**
     * The seek goes out only with a player, and the thumbnail is cleared so a stale frame is not
     * shown. The seeking flag is cleared in every case, so later play and pause requests work
     * again.
     */
    @Override
    public final void onDoSeekPostprocess(int currentProgress) {
        if (mCompositionPlayer != null) {
            mWasPlayingPriorToSeek = (mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PLAYING);
            TagLogger.debug("RP-RealTimes", "Seeking to=" + currentProgress + ". Was playing prior to seek=" + mWasPlayingPriorToSeek);
            mIsSeekToPositionIssued = true;
            mArtworkThumbnail.setImageBitmap(null);
            mCompositionPlayer.seek(currentProgress);
        }
        mIsUserSeeking = false;
    }
    /**
     * The seeking flag is set first, so the pause callback does not change the control state
     * mid-drag.
     */
    @Override
    public final void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }
    @Override
    public final long getCurrentPosition() {
        return mCompositionPlayer!=null 
                ? mCompositionPlayer.getCurrentTime() : 0;
    }
    @Override
    public final void onPlaybackProgressUpdate(long currentTimeMs, long durationMs) {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.onPlaybackProgressUpdate(currentTimeMs, durationMs);
        }

        // Once playback passes 5000 ms, the flag stays set until reset, so doResetPage writes the
        // last-played date.
        if (!mShouldUpdateLastPlayedPosition && currentTimeMs >= 5000) {
            mShouldUpdateLastPlayedPosition = true;
        }
    }


    /**
     * Forwards to the five-argument overload, passing {@code true}.
     */
    public final boolean onDismissableError(Composition composition, MediaProducerWrapper failedItem, int what, long timeMs) {
        return onDismissableError(composition, failedItem, what, timeMs, true);
    }
    /**
     * This is the log tag for player errors and updates.
     */
    private static final String RT_LOG_TAG = "RP-RealTimes";

//***********************************************************************************************************
// CompositionPlayer Listeners
//***********************************************************************************************************

    public final boolean onDismissableError(Composition composition, MediaProducerWrapper mpw, int errorCode, long milliseconds,
                                            final boolean hasAlternate) {
        // Only one alert is shown at a time, and none without a surface. -2007 shows the wait
        // estimate in seconds from milliseconds, and -2009 shows the connection message. Any other
        // code dismisses the player. With an alternate, Play (button 1) applies the composition
        // locked and builds the player, and Cancel resets and dismisses. Without one, only OK
        // applies it.
        TagLogger.error(RT_LOG_TAG, "Error has occured in player. MPW=" + mpw.getType() + " What=" + errorCode + " Extra=" + milliseconds);

        // if we're already showing an alert, or our surface went away, do nothing.
        synchronized (mLock) {
            if (mIsDisplayingError || (mSurfaceHolder == null)) {
                return true;
            }
            mIsDisplayingError = true;
        }

        String message = null;
        int title = 0;
        if (mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (errorCode == -2007) {
                message = getOptimisingVideoMessage(milliseconds / 1000L);
                title = R.string.videoplayer_title_optimising_video;
            } else if (errorCode == -2009) {
                // Indicates a network connection interruption.
                message = getString(R.string.realtimes_incomplete_story);
                title = R.string.realtimes_inadequate_connection_title;
            }
        }

        if ((message == null) || (title == 0)) {
            dismissPlayer();
        } else {
            if (hasAlternate) {
                final Composition compositionToSave = composition;
                AlertDialogController.showTwoButtonAlertMixed(title, message, R.string.action_play, R.string.cancel,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                                if (buttonIndex == 1) {
                                    mComposition = compositionToSave;

                                    mIsNetworkDisconnected = false;

                                    String thumbTitle = composeTextForHeaderTitle();
                                    setHeaderTitle(thumbTitle);

                                    Theme currentTheme = getTheme();
                                    currentTheme.setLocked(true);

                                    initCompositionPlayer();
                                } else {
                                    resetEngineForCleanStart(false);
                                    dismissPlayer();
                                }
                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            } else {
                AlertDialogController.showSingleButtonAlertMixed(title, message, R.string.ok,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                                if (buttonIndex == 1) {
                                    mComposition = composition;

                                    mIsNetworkDisconnected = false;

                                    String thumbTitle = composeTextForHeaderTitle();
                                    setHeaderTitle(thumbTitle);

                                    Theme currentTheme = getTheme();
                                    currentTheme.setLocked(true);

                                    initCompositionPlayer();
                                }
                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            }
        }

        return true;
    }

    // implements ErrorListener2
    @Override
    public final boolean onError(MediaProducerWrapper mpw, int errorCode, long milliseconds) {

        // Some visual-extractor and player codes are ignored. -1001 and -1002 release and
        // reacquire resources without an alert. Any other error shows one alert that dismisses the
        // player when acknowledged.
        if (((mpw.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor)
                && ((errorCode == -4007) || (errorCode == -4001)))
                || ((mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) && (errorCode == -2003))) {
            return true;
        }

        // the engine reports releasing and reacquiring its resources as errors.
        if (errorCode == -1001) {
            resetEngineForResourceRelease();
        } else if (errorCode == -1002) {
            resetEngineForResourceAcquire();
        } else {
            TagLogger.error(RT_LOG_TAG, "Error has occured in player. MPW=" + mpw.getType() + " What=" + errorCode + " Extra=" + milliseconds);

            // if we're already showing an alert, or our surface went away, do nothing.
            synchronized (mLock) {
                if (mIsDisplayingError || (mSurfaceHolder == null)) {
                    return true;
                }
                mIsDisplayingError = true;
            }

            String errorMsg = mActivity.getString(R.string.videoplayer_error_general);
            int errorTitle = R.string.videoplayer_title_playbackerror;

            if (mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
                if (errorCode == -2007) {
                    // The milliseconds value is boxed to a Long here, which getVideoErrorMessage
                    // expects for the wait estimate.
                    errorMsg = getVideoErrorMessage(RealTimesPresenterPage.VERR_LINK_OPTIMIZING_VIDEO, milliseconds);
                    errorTitle = R.string.videoplayer_title_optimising_video;
                } else if (errorCode == -2008) {
                    errorMsg = mActivity.getString(R.string.realtimes_prep_transcoding_fail);
                } else if (errorCode == -2006) {
                    errorMsg = mActivity.getString(R.string.realtimes_prep_general_fail);
                } else if (errorCode == -2010) {
                    String deviceName = "";
                    if (DeviceClassifier.getInstance().isPhone()) {
                        deviceName = mActivity.getString(R.string.phone);
                    } else {
                        deviceName = mActivity.getString(R.string.device);
                    }
                    errorTitle = R.string.device_storage_low;
                    errorMsg = String.format(mActivity.getString(R.string.device_storage_low_creation_details), deviceName);
                }
            }

            AlertDialogController.showSingleButtonAlertMixed(errorTitle, errorMsg, R.string.ok,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                            dismissPlayer();

                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }
                    });
        }

        return true;
    }

    /**
     * The extra value is used only for the wait message; a non-Long extra counts as 0 ms.
     */
    private String getVideoErrorMessage(int errorType, Object extra) {
        String message;

        switch (errorType) {
            case VERR_LINK_OPTIMIZING_VIDEO:
                long milliseconds = 0;
                if (extra instanceof Long) {
                    milliseconds = (Long) extra;
                }
                message = getOptimisingVideoMessage(milliseconds / 1000L);
                break;
            case VERR_ILLEGAL_SOURCE:
                message = getString(R.string.videoplayer_error_legal);
                break;
            case VERR_MEDIAPLAYER_UPDATE:
                message = getString(R.string.pc_err_update_required);
                break;
            case VERR_ILLEGAL_TIME_SETTING:
                message = getString(R.string.playback_err_not_available);
                break;
            case VERR_CHOICE_VIDEO_OPTIMIZATION:
                message = getString(R.string.videoplayer_error_optimising_video);
                break;
            default:
                message = getString(R.string.videoplayer_error_general);
        }

        return message;
    }

    /**
     * Reacquired resources request playback and rebuild the player on the next UI pass, unless the
     * page is suspended.
     */
    private void resetEngineForResourceAcquire() {
        if (!mIsSuspended) {
            mIsNetworkDisconnected = false;

            requestPlayback();

            if (mPlayerControlsView != null) {
                mPlayerControlsView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerControlsView != null) {
                            initCompositionPlayer();
                        }
                    }
                });
            }
        }
    }

    /**
     * The position is saved and the listeners detached before the player reference is dropped, so
     * the released player can no longer call back. onPlaybackStarted seeks back to that position.
     */
    private void resetEngineForResourceRelease() {
        mShouldRestartPlaybackOnStop = false;

        mWasPlayingPriorToSeek = false;
        mShouldRestartPlaybackOnStop = false;
        mIsPlaybackRequested = false;
        mIsNetworkDisconnected = false;

        if (mCompositionPlayer != null) {
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentTime();

            mCompositionPlayer.setErrorListener(null);
            mCompositionPlayer.setStateListener(null);
            mCompositionPlayer.setPreparedListener(null);
            mCompositionPlayer.setCompletionListener(null);
            mCompositionPlayer.setLoadListener(null);
            mCompositionPlayer = null;
        }

        if (mPlayerControlsView != null) {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerControlsView != null) {
                        mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);

                        setControlsEnabled(false);

                        showProgress(false);

                        showOverlay(-1);
                    }
                }
            });
        }
    }

    /**
     * The event covers the whole binding: generation and selection types, save flags, edit
     * counters, play count, content length in seconds, photo and video counts, music type and
     * filter name.
     */
    private void reportRealTimesCreatorEvent() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        RealtimeEventData data = new RealtimeEventData();

        RTEventTrackerWrapper.GenerationType generationType = group.getGenerationType();
        RTEventTrackerWrapper.SelectionType selectionType = group.getSelectType();
        RTEventTrackerWrapper.GenerationType baseGenerationType = group.getBaseType();
        String sourceId = group.getPersistentID();
        int videoCount = getSelectedVideosCount();
        int photoCount = getSelectedPhotosCount();
        String musicType = getSelectedMusicType();
        Theme theme = group.getTheme();
        String filterType = theme.getFilterType().toString();

        data.setGenerationType(generationType);
        data.setSelectionType(selectionType);
        data.setBaseType(baseGenerationType);
        data.setSaved(mSaved);
        data.setSavedAs(mSavedAs);
        data.setSourceId(sourceId);
        data.setContentLength(mCurrentDuration / 1000L);
        data.setRemixCount(mRemixCount);
        data.setSelectContentCount(mSelectContentCount);
        data.setSelectFilterCount(mSelectFilterCount);
        data.setSelectMusicCount(mSelectMusicCount);
        data.setSelectTransitionCount(mSelectTransitionCount);
        data.setTitleEdited(mTitleEdited);
        data.setVideoPlayCount(mVideoPlayCount);
        data.setPhotoCount(photoCount);
        data.setVideoCount(videoCount);
        data.setSelectPhotoCount(group.getCount());
        data.setMusicType(musicType);
        data.setFilterName(filterType);
        data.setTrimCount(mTrimCount);
        data.setCopySceneCount(mDuplicateSceneCount);

        EventTracker.getInstance().trackRealTimeCreator(group, data);
    }

    private String getSelectedMusicType() {
        String musicType = null;
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) mediaEntity;
            Theme theme = group.getTheme();

            // Local tracks, music and any unlisted type all report as personal music.
            switch (theme.getAudioAssetType()) {
                case ASSET_TYPE_NARRATION:
                    musicType = "Voice_over";
                    break;
                case ASSET_TYPE_LOCAL_TRACK:
                case ASSET_TYPE_MUSIC:
                    musicType = "Personal_music";
                    break;
                case ASSET_TYPE_FEATURED_TRACK:
                    musicType = "Premium_Track";
                    break;
                case ASSET_TYPE_BUNDLED_TRACK:
                    musicType = "Free_Track";
                    break;
                case ASSET_TYPE_VIDEO:
                    musicType = "Audio_from_video";
                    break;
                default:
                    musicType = "Personal_music";
                    break;
            }
        }

        return musicType;
    }

    private int getSelectedPhotosCount() {
        return getSelectedItemsNumberByType(65536);
    }

    private int getSelectedVideosCount() {
        return getSelectedItemsNumberByType(65280);
    }

    /**
     * An item counts when its media type shares any bit with the mask passed in. There is no theme
     * or no group, the count is 0.
     */
    private int getSelectedItemsNumberByType(int itemType) {
        int count = 0;
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) mediaEntity;
            Theme theme = group.getTheme();
            List<MediaItem> mediaItems = null;
            if (theme != null) {
                mediaItems = theme.getSelectedMediaItems();
            }
            if (mediaItems != null) {
                for (MediaItem item : mediaItems) {
                    if ((item.getMediaType() & itemType) != 0) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

	// implements RealTimesConfigurationController.OnConfigChangeListener
    @Override
    public final void configMusicSelectorWillEnterEditMode() {
        // Config controls are disabled while the music selector is in edit mode, and the frame's
        // close re-enables them.
        mPlayerControlsView.setConfigControlsEnabled(false);
    }

	// implements RealTimesConfigurationController.OnConfigChangeListener
    @Override
    public final void configEditAudioStartTime() {
        // The editor gets a one-section copy of the current track that spans its whole source, so
        // any start point can be chosen. The stored start time in seconds is multiplied by 1000,
        // so 12 becomes 12000. Confirming stores the new start time and rebuilds.
        final Theme theme = getTheme();
        int startTime = theme.getAudioStartTime();

        AudioTrack clone = mComposition.getAudioTrack();
        AudioTrackSection audioSection = clone.getAudioSectionAt(0L);
        clone = new AudioTrack(clone.getType());

        AudioTrackSection sectionCopy =
                new AudioTrackSection(audioSection.getUrl(), 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);

        int sourceDur = AudioExtractor.getSourceDuration(audioSection, mActivity);
        sectionCopy.setTargetEnd(sourceDur);
        sectionCopy.setSourceEnd(sourceDur);

        clone.addSection(sectionCopy);

        final WaveformViewController wfvc = new WaveformViewController();

        MediaItem item = MediaItemResolver.resolveMediaItem(theme.getAudioGpid(), theme.getAudioAssetType());
        String artist = item.getArtist();
        String name = item.getTitle();
        boolean hasName = IMPUtil.isNonEmpty(name);
        boolean hasArtist = IMPUtil.isNonEmpty(artist);
        // The label is "title - artist" when both exist, the title alone when there is no artist,
        // and the artist alone when only the artist exists.
        if (hasArtist && hasName) {
            artist = name + " - " + artist;
        } else if (!hasArtist) {
            artist = name;
        }

        wfvc.setTrackName(artist);
        wfvc.setAudioTrack(clone);
        wfvc.setAudioStartPosition(startTime * 1000);
        wfvc.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                if (buttonIndex == 1) {
                    theme.setAudioStartTime(wfvc.getStartTime());
                    resetEngineForCompositionChange();
                }
            }
        });

        mPlayerControlsView.hideConfigurationFrame(false);
    }

    @Override
    public final void onRecordingProgressUpdate(int maxAmplitude) {
        // The amplitude is stored under mLock and the animation posted, so the UI thread sees the
        // newest value.
        if (mPlayerControlsView != null) {
            synchronized (mLock) {
                mCurrentRecordingMaxAmplitude = maxAmplitude;
                mPlayerControlsView.post(mAnimateRecordingButtonRunnable);
            }
        }
    }

    /**
     * A normal story is bound as a copy so that edits do not touch the caller's group. Its target
     * duration is raised to the default minimum unless it is ad hoc. For example, a 20000 ms
     * target with a 30000 ms default becomes 30000. Special groups are bound as they are.
     */
    @Override
    public final synchronized void bindPageToMediaEntity(MediaEntity mediaEntity, ShareEvent event, MediaItemGroup collection, boolean limitToApp, int resetFlags) {
        mOriginalRTGroup = (RealTimesGroup) mediaEntity;

        mIsSpecialGroupType = (mediaEntity instanceof GalleryRealTimesGroupWithSpinner);
        final RealTimesGroup inputGroup;
        if (!mIsSpecialGroupType) {
            inputGroup = new RealTimesGroup(mOriginalRTGroup);

            Theme rtTheme = inputGroup.getTheme();
            long spec = Theme.getDefaultTargetDuration();

            if (!inputGroup.isAdHocRtGroup() && (rtTheme.getTargetDuration() < spec)) {
                rtTheme.setTargetDuration(spec);
            }
            checkWatermarkVisibility(inputGroup);
        } else {
            inputGroup = mOriginalRTGroup;
        }
        super.bindPageToMediaEntity(inputGroup, event, collection, limitToApp, resetFlags);
    }

    /**
     * For a free user with a non-premium story, where removal is premium, the watermark shows
     * unless the theme has non-free options and no watermark. Premium stories keep the theme's
     * choice, and everyone else follows the global setting.
     */
    private void checkWatermarkVisibility(RealTimesGroup group) {
        boolean addLogo = false;

        // we need to insert the logo if we were configured to do so.
        boolean isFreeUser = (DeviceHelper.getAccountType() == User.AccountType.FREE) && !group.getPremiumFlag();
        Theme theme = group.getTheme();
        theme.setCustomized(false);
        if (isFreeUser && ConfigManager2.getConfig().isWatermarkRemovalPremium()) {
            boolean hasModifiedTheme = !group.hasNonFreeOptionsSet();

            // if we're already using it; keep it!
            if (!hasModifiedTheme) {
                addLogo = theme.hasWatermark();
            } else {
                addLogo = true;
            }
            AppConfig.putBoolean("useWatermark", true);
        } else if (group.getPremiumFlag()) {
            // if we're already using it; keep it!
            addLogo = theme.hasWatermark();
        } else {
            addLogo = IMPUtil.shouldUseWatermark();
        }

        if (addLogo) {
            restoreWatermarkOverlay();
        } else {
            disableWatermarkOverlay();
        }
    }

    /**
     * Only stories with at least one non-external item get a last-played update. The date is set
     * in memory and stored asynchronously, with endChanges closing the bracket when the save
     * finishes.
     */
    private void updateLastPlayedInfo() {
        try {
            final MediaEntity boundMediaEntity = getBoundMediaEntity();
            RealTimesGroup group = (RealTimesGroup)boundMediaEntity;

            if (IMPUtil.areAllExternal(group.getItems())) {
                return;
            }

            boundMediaEntity.beginChanges();
            Date date = new Date();
            group.setLastPlayedDate(date);
            boundMediaEntity.setLastModificationDate(date);

            MediaQuery query = new MediaQuery(1);
            MediaPropertyPredicate predicate = new MediaPropertyPredicate(boundMediaEntity.getPersistentID(),
                    MediaItemGroup.PROPERTY_PERSISTENT_ID, 0);
            query.addPredicate(predicate);
            List<UpdateOperation> operationList = new ArrayList<>(2);

            UpdateOperation updateOp = new UpdateOperation(date, RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE,
                    UpdateOperation.OperationType.SET);

            UpdateOperation lastModifiedOp = new UpdateOperation(date, MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE,
                    UpdateOperation.OperationType.SET);

            operationList.add(updateOp);
            operationList.add(lastModifiedOp);

            MediaLibrary.getInstance().updateQueryAsync(query, operationList, new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    boundMediaEntity.endChanges();
                }
            });
        } catch (Exception e) {
            TagLogger.error(RT_LOG_TAG, "updateLastPlayedInfo error " + e);
        }

    }

    /**
     * The title is set in memory and written by persistent ID; endChanges runs when the
     * asynchronous save finishes.
     */
    private void updateGroupTitle(RealTimesGroup group, String title) {
        // the title is also written explicitly through an update query on the persistent id.
        try {
            group.beginChanges();
            group.setTitle(title);

            MediaQuery query = new MediaQuery(1);
            MediaPropertyPredicate predicate = new MediaPropertyPredicate(group.getPersistentID(),
                    MediaItemGroup.PROPERTY_PERSISTENT_ID, 0);
            query.addPredicate(predicate);
            List<UpdateOperation> operationList = new ArrayList<>(1);
            UpdateOperation updateOp = new UpdateOperation(title, RealTimesGroup.PROPERTY_TITLE,
                    UpdateOperation.OperationType.SET);

            operationList.add(updateOp);
            MediaLibrary.getInstance().updateQueryAsync(query, operationList, new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    group.endChanges();
                }
            });
        } catch (Exception e) {
            TagLogger.error(RT_LOG_TAG, "updateTitle error " + e);
        }
    }

    private void updateLastSavedData(RealTimesGroup group) {
        // A separate Theme is made from the group's theme and kept as the saved baseline.
        mLastSavedTheme = new Theme(group.getTheme());
    }

    private void saveStableState(RealTimesGroup group) {
        // Only the first snapshot is kept until a resolve clears it, so several edits still save
        // back to the state before the first one.
        if (mLastStableGroup == null) {
            mLastStableGroup = new RealTimesGroup(group);
        }
    }

    /**
     * Nothing counts as unsaved before the first resolve. After it, a missing baseline counts as
     * unsaved, and otherwise the stable group's theme is compared with the baseline.
     */
    private boolean hasUnsavedChanges() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        boolean unsaved = false;

        // First, check for an initial resolve and return false if it is, otherwise,
        // check if last saved local theme is null and return true.
        if (mIsInitialResolve) {
            unsaved = false;
        } else {
            RealTimesGroup stableGroup = mLastStableGroup != null ? mLastStableGroup : group;
            if (mLastSavedTheme == null) {
                unsaved = true;
            } else {
                unsaved = !mLastSavedTheme.isSameAs(stableGroup.getTheme()) ? true : false;
            }
        }

        return unsaved;
    }

    /**
     * Scenes with real media whose item GPID was not in the baseline's scene list are returned.
     * Without a baseline, every real scene counts as new.
     */
    private List<MediaItem> getNewItems() {
        List<MediaItem> newItems = new ArrayList<MediaItem>();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        Set<String> origItemIds = new HashSet<String>();
        if (mLastSavedTheme != null) {
            List<SceneSelection> origSels = mLastSavedTheme.getSceneSelectionList();
            for (SceneSelection ss : origSels) {
                origItemIds.add(ss.getSegment().getMediaItemGPID());
            }
        }

        List<SceneSelection> currentSels = group.getTheme().getSceneSelectionList();
        for (SceneSelection ss : currentSels) {
            if (ss.hasRealMedia() && !origItemIds.contains(ss.getSegment().getMediaItemGPID())) {
                newItems.add(ss.getSegment().getMediaItem());
            }
        }

        return newItems;
    }

    @Override
    public final void onPlaybackSizeUpdate(int width, int height) {
        // Each size update moves the watermark to match the new video size.
        setWatermarkPosition(width, height);
    }

    /**
     * These types are used only by getVideoErrorMessage, and onError passes the first one.
     */
    private static final int VERR_LINK_OPTIMIZING_VIDEO = 1;
    private static final int VERR_ILLEGAL_SOURCE = 2;
    private static final int VERR_MEDIAPLAYER_UPDATE = 3;
    private static final int VERR_ILLEGAL_TIME_SETTING = 4;
    private static final int VERR_CHOICE_VIDEO_OPTIMIZATION = 5;


    /****************************************************/
    /*                      Events                      */
    /****************************************************/

    // chromecast controller events
    @Override
    public final void onEvent(ChromecastEvent event) {
        // Selecting a cast device hands the story to the cast path.
        switch (event) {
            case CASTING_DEVICE_SELECTED:
                switchToChromeCastPresentation();
                break;
            default:
                break;
        }
    }


    /****************************************************/
    /*                     Compositions                 */
    /****************************************************/

    private boolean shouldDisplayEnforcePurchaseDialog() {
        // The dialog applies to a free account playing a non-premium story that has non-free
        // options.
        RealTimesGroup g = (RealTimesGroup) getBoundMediaEntity();
        return (DeviceHelper.getAccountType() == User.AccountType.FREE) && !g.getPremiumFlag() && g.hasNonFreeOptionsSet();
    }

    /**
     * A purchase result of 0 opens the group presenter. When the config opens nothing, the
     * follow-up runs at once; otherwise it waits for the purchased-story dialog after saving. Any
     * other result runs the follow-up immediately, and a null follow-up is skipped.
     */
    private void handleStorySettingChangedWithPurchase(int purchaseResult, final Runnable runAfterResolve) {
        if (purchaseResult == 0) {
            mPostPurchaseRunnable = runAfterResolve;
            RealTimesGroup originalG = (RealTimesGroup) getBoundMediaEntity();
            mIsPurchaseExecuted = ConfigManager2.getConfig().showPresenterForGroup(originalG, this /*purchaseListener*/);
            if (!mIsPurchaseExecuted) {
                if (mPostPurchaseRunnable != null) {
                    mPostPurchaseRunnable.run();
                }
            }
        }
        else if (runAfterResolve != null) {
            runAfterResolve.run();
        }
    }

    /**
     * The flag is consumed here, so the dialog shows once per purchase. Its completion runs the
     * follow-up and plays, falling back to a rebuild when playback cannot start.
     */
    private boolean showPurchasedStorySavedDialogIfNeeded() {
        if (mIsPurchaseExecuted) {
            mIsPurchaseExecuted = false;
            requestPause(false);

            AlertDialogController.showConfirmAlertRes(R.string.purchased_story_saved_title,
                                    R.string.purchased_story_saved_message,
                                    R.string.ok,
                                    new ViewController.PresentationCompletionHandler() {
                                        @Override
                                        public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                                            if (mPostPurchaseRunnable != null) {
                                                mPostPurchaseRunnable.run();
                                                mPostPurchaseRunnable = null;
                                                if (!requestPlaybackInternal()) {
                                                    resetEngineForCompositionChange();
                                                }
                                            }
                                        }
                                    });

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The message includes the default target duration in seconds; 30000 ms shows as 30. Item
     * results are offset by 1000: 1000 opens the purchase and 1001 resets to the free version,
     * while cancel (0) does nothing.
     */
    private void displayEnforcePurchaseDialog() {
        requestPause(false);

        ArrayList<AlertListItem> alertItems = new ArrayList<AlertListItem>();
        AlertListItem upgradeItem = new AlertListItem(R.string.upgrade, false);
        AlertListItem resetToFreeItem = new AlertListItem(R.string.reset_to_free, false);
        upgradeItem.setLines(1);
        resetToFreeItem.setLines(1);
        alertItems.add(upgradeItem);
        alertItems.add(resetToFreeItem);

        Resources resources = getResources();
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setMessageText(resources.getString(ConfigManager2.getConfig().getEnforcePurchaseTitleId(),
                                                                Theme.getDefaultTargetDuration() / 1000L));
        alertDialogController.setTitleText(getString(ConfigManager2.getConfig().getPurchasedStoryTitleId()));
        alertDialogController.setButtonLabel(getString(R.string.dialog_button_cancel), 0);
        alertDialogController.setItems(alertItems);
        alertDialogController.setSingleSelect(true);
        alertDialogController.setChoiceMode(ListView.CHOICE_MODE_NONE);
        alertDialogController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                if (result != 0) {
                    // list items report their index offset by 1000
                    switch (result - 1000) {
                        case 0:
                            showPurchaseDialog();
                            break;
                        case 1:
                            resetStoryToFreeVersion();
                            break;
                    }
                }
            }
        });
    }

    private void showPurchaseDialog() {
        ConfigManager2.getConfig().applyPurchaseOffer(new PurchaseFlow.PurchaseListener() {
            @Override
            public void onPurchaseFinished(final int result) {
                // Only a completed purchase (0) continues, with no follow-up action.
                if (result == 0) {
                    handleStorySettingChangedWithPurchase(result, null);
                }
            }
        });
    }

    /**
     * The free version is bound as a new copy, its watermark is checked again and the engine is
     * rebuilt.
     */
    private void resetStoryToFreeVersion() {
        RealTimesGroup boundG = (RealTimesGroup) getBoundMediaEntity();
        RealTimesGroup newG = new RealTimesGroup(boundG);
        newG.resetToFree();
        xSetBoundMediaEntity(newG);
        checkWatermarkVisibility(newG);
        resetEngineForCompositionChange();
    }

    /**
     * The group is shared to the cast target, and it is optionally recorded as pending when the
     * config tracks cast groups.
     */
    private synchronized void switchToChromeCastPresentation() {
        if (ConfigManager2.getConfig().keepTrackOfCastedGroup()) {
            // Hand the group to the player invocation manager as the pending one
            PlayerInvocationManager invocationManager = PlayerInvocationManager.getInstance();
            invocationManager.setPendingGroup((RealTimesGroup) getBoundMediaEntity());
        }

        ActionManager.getInstance().shareGroup((RealTimesGroup) getBoundMediaEntity());
    }


    /****************************************************/
    /*                       Coachmark                  */
    /****************************************************/

    private  boolean shouldShowCoachmarkPopover() {
        // The key here is the one SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY names, and coach
        // marks must also be enabled.
        return ConfigManager2.getConfig().isCoachmarkEnabled() && !AppConfig.getBoolean("rtcreator.should.skip.coachmark.popup", false);
    }

    @Override
    public final void coachmarkPopupDidDismiss(final boolean userTapped) {
        // Playback starts only when the user tapped the popup away.
        if (userTapped) {
            requestPlayback();
        }
    }

    @Override
    public final void coachmarkPopupDidShow() {
    }


    /****************************************************/
    /*                   Upsell header view             */
    /****************************************************/

    private void loadStoryUpsellHeaderOverlay() {
        // The header is inflated fresh each time. After layout, a touch delegate gives the button
        // the hit area of its surrounding layout, so taps anywhere on that row buy. Buy and
        // dismiss both go to onClick.
        mUpsellHeaderOverlay = (ViewGroup) mActivity
                                                  .getLayoutInflater()
                                                  .inflate(R.layout.realtimes_presenter_page_upsell_header_overlay_layout, null, false);

        mUpsellHeaderOverlayButton = (Button) mUpsellHeaderOverlay
                                                      .findViewById(R.id.top_upsell_view_button_buy);
        mUpsellHeaderOverlay.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout layoutUseCloudContent = (LinearLayout) mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_linear_layout_buy);
                if (layoutUseCloudContent != null) {
                    Rect hitRect = new Rect();
                    layoutUseCloudContent.getHitRect(hitRect);

                    TouchDelegate touchDelegate = new TouchDelegate(hitRect, mUpsellHeaderOverlayButton);
                    if (View.class.isInstance(mUpsellHeaderOverlayButton.getParent())) {
                        ((View) mUpsellHeaderOverlayButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            }
        });
        mUpsellHeaderOverlayButton.setOnClickListener(this);

        String formatedButtonLabelString = String.format(
                                                                mActivity.getString(R.string.realtimes_upsel_header_overlay_button_text),
                                                                ConfigManager2.getConfig().getPurchaseProductName()
                                                        );
        mUpsellHeaderOverlayButton.setText(formatedButtonLabelString);

        mCancelUpsellHeaderOverlayButton = mUpsellHeaderOverlay
                                                   .findViewById(R.id.top_upsell_view_button_dismiss);
        mCancelUpsellHeaderOverlayButton.setOnClickListener(this);
    }

    /**
     * A user who is not logged in is sent to sign-in first, and the purchase is not resumed after
     * it.
     */
    private void handleUpsellHeaderOverlayButtonClick() {
        if (!DeviceHelper.isCloudUserLoggedIn()) {
            ConfigManager2.getConfig().presentSignIn(mActivity, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                }
            });
        } else {
            ConfigManager2.getConfig().applyPurchaseOffer(this);
        }
    }

    /**
     * Success (0) and the two already-paid results (9, 10) hide the upsell header for good.
     * Cancels and failures are tracked, and 4 offers an update from the store. Other codes are
     * ignored.
     */
    @Override
    public final void onPurchaseFinished(final int resultCode) {

        Map<String, String> callBackParam= new HashMap<String, String>();
        String origination = "Player_Banner";
        callBackParam.put("Origination",origination);
        Offer offer= GooglePlayPurchaseFlow.getInstance().getStoriesPremiumMonthlyOffer();

        switch (resultCode) {
            case 0:
                AppConfig.putBoolean("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                EventTracker.getInstance().trackSuccessfulPurchase(offer, callBackParam);
                break;

            case 1:
                EventTracker.getInstance().trackCancelPurchase(offer, callBackParam);
                break;

            case 2:
                AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 3:
                AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_deliver_purchase, R.string.ok, null);
                break;

            case 4:
                AlertDialogController.showListAlertRes(R.string.offer_expired, R.string.offer_not_available, R.string.update, R.string.cancel_uppercase,
                        null, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                                if (result == 1) {
                                    gotoPlaystore();
                                }
                            }
                        });
                break;

            case 6:
                AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 7:
                AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 11:
                AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 9:
                AppConfig.putBoolean("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                AlertDialogController.showConfirmAlertNoMessage(R.string.verizon_billing_already_purchased, R.string.verizon_billing_this_story_is_already_purchased, null);
                break;

            case 10:
                AppConfig.putBoolean("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                AlertDialogController.showConfirmAlertRes(R.string.verizon_billing_your_account_is_already_paid, R.string.verizon_billing_you_already_have_paid_account, R.string.ok, null);
                break;

            default:
                break;
        }
    }

    /**
     * Dismissing the header also stores the skip preference, so it does not come back.
     */
    private void handleCancelUpsellHeaderOverlayButtonClick() {
        AppConfig.putBoolean("rtcreator.should.skip.upsell.header.overlay", true);
        setUpsellHeaderView(null);
    }



    /****************************************************/
    /*                         Watermark                */
    /****************************************************/

    private class UpdateWatermarkPositionRunnable implements Runnable {

        /**
         * The runnable keeps the display size and navigation bar offsets and places the watermark
         * at the bottom right of the video, above the controls while the pager overlay is shown.
         */
        private boolean mHasNavBar;
        private int mControlsOffset;

        private int mNavBarVerticalOffset;
        private int mNavBarHorizontalOffset;
        private int mHeightOffset;
        private int mWidthOffset;

        private Point mDisplayPosition;


        public UpdateWatermarkPositionRunnable() {
            mHasNavBar = DeviceHelper.hasSoftNavigationBar(mActivity);
            initDisplay(false);
        }

        /**
         * A navigation bar wider than tall is taken as portrait and offsets vertically; otherwise
         * it offsets horizontally. The footer height gives the controls offset.
         */
        public void initDisplay(boolean refresh) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();

            mDisplayPosition = new Point();
            display.getRealSize(mDisplayPosition);

            if (mHasNavBar) {
                // get the navigation bar dimension
                Point p = DeviceHelper.getNavigationBarSize(mActivity);
                if (p.x > p.y) {
                    // portrait
                    mNavBarVerticalOffset = p.y;
                    mNavBarHorizontalOffset = 0;
                }
                else {
                    // landscape
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = p.x;
                }
            }

            mControlsOffset = mFooterTotalHeight;

            if (refresh) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }

        /**
         * This writes the page's own surface size fields, which setNewSurfaceSize also reads.
         */
        public void setSurfacePosition(int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }

        /**
         * The video is taken as vertically centered. For example, a 1080x1920 display with a 608
         * high video, a 200x60 watermark and a 150 footer gives a top margin of 656 and a maximum
         * of 1204. With the overlay shown the target is 1710, so the watermark goes at 1204, the
         * video's bottom edge, and left at 880 minus the right margin.
         */
        private void updatePosition() {
            if (mWatermarkOverlay == null || mActivity == null) {
                return;
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            int rightMargin = (int) getResources().getDimension(R.dimen.player_watermark_right_margin);
            int topMargin = (mDisplayPosition.y -  mSurfaceHeight) / 2;

            int maxTopMargin = mDisplayPosition.y - topMargin - mHeightOffset;
            int maxLeftMargin = mDisplayPosition.x - mWidthOffset;

            int topMarginAdjust;
            int leftMarginAdjust;

            if (isOverlayShown()) {
                if (mHasNavBar) {
                    topMarginAdjust = mDisplayPosition.y - mControlsOffset - mNavBarVerticalOffset - mHeightOffset;
                    leftMarginAdjust = mDisplayPosition.x - mNavBarHorizontalOffset - mWidthOffset;
                }
                else {
                    topMarginAdjust = mDisplayPosition.y - mControlsOffset - mHeightOffset;
                    leftMarginAdjust = mDisplayPosition.x - mWidthOffset;
                }
            }
            else {
                topMarginAdjust = mDisplayPosition.y - mHeightOffset;
                leftMarginAdjust = mDisplayPosition.x - mWidthOffset;

            }

            int topMarginNew = Math.min(topMarginAdjust, maxTopMargin);
            int leftMarginNew = Math.min(leftMarginAdjust, maxLeftMargin);

            lp.topMargin = topMarginNew;
            lp.leftMargin = leftMarginNew - rightMargin;

            mWatermarkOverlay.setLayoutParams(lp);
        }

    }


    /****************************************************/
    /*                      Common                      */
    /****************************************************/

    private void gotoPlaystore() {
        // The store app's market link is tried first and the web link used when no activity
        // handles it.
        if (mActivity != null) {
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_MARKET_URI));
            }
            catch (ActivityNotFoundException e) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_WEB_URI));
            }
        }
    }

    private void shareIfUserAllowedRTSharing() {
        ConfigManager2.getConfig().showShareConfirmation(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                // Sharing continues only when the confirmation returns 1.
                if (resultCode == 1) {
                    performShareAction();
                }
            }
        });
    }


    /****************************************************/
    /*                Asynchronous utilities            */
    /****************************************************/

    private final class CheckIfRealTimesAudioTrackExistsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This task checks in the background whether the story's audio asset still exists. A
         * missing asset is replaced before composition initialization continues.
         */
        private String mAudioAssetGpid;

        public CheckIfRealTimesAudioTrackExistsAsyncTask(String audioAssetGpid) {
            super();
            mAudioAssetGpid = audioAssetGpid;
        }

        /**
         * An "ext" asset found among the story's videos exists. Otherwise the library is queried:
         * a video exists, and a missing asset is removed from the three selected-track lists and
         * reported missing. A present non-video counts as existing if any list is missing or
         * contains it. Any exception, including a null GPID, reports missing.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Boolean success;

            try {
                // Validate that the audio asset still exists.
                boolean shouldLookForVideoItem = mAudioAssetGpid.startsWith("ext");
                if (shouldLookForVideoItem) {
                    RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                    if (group == null) {
                        return false; // pick new music below if we think it doesn't exist anymore at all
                    }
                    List<MediaItem> items = group.getItems();
                    for (MediaItem item : items) {
                        if (item.isVideo() && item.getGlobalPersistentID().equals(mAudioAssetGpid)) {
                            return true;
                        }
                    }
                }
                // Not found among the story's videos: look the asset up in the media library
                MediaEntity audioAsset = null;
                List<MediaEntity> audioAssetList = MediaLibrary.getInstance().executeBlockingQuery(MediaQuery.forPersistentId(mAudioAssetGpid));
                if (audioAssetList != null && audioAssetList.size() > 0) {
                    audioAsset = audioAssetList.get(0);
                }
                if (audioAsset != null && audioAsset.isVideo()) {
                    success = true;
                } else {
                    // Check the audio track against the lists of selected tracks
                    List<String> selectedBundledTracks = AppConfig.getStringList("selected_bundled_tracks_gpids");
                    List<String> selectedFeaturedTracks = AppConfig.getStringList("selected_featured_tracks_gpids");
                    List<String> selectedLocalTracks = AppConfig.getStringList("selected_local_tracks_gpids");
                    if (audioAsset == null) {
                        // Remove selected asset from the list
                        if (selectedBundledTracks != null && selectedBundledTracks.contains(mAudioAssetGpid)) {
                            selectedBundledTracks.remove(mAudioAssetGpid);
                            AppConfig.putStringList("selected_bundled_tracks_gpids", selectedBundledTracks);
                        }
                        if (selectedFeaturedTracks != null && selectedFeaturedTracks.contains(mAudioAssetGpid)) {
                            selectedFeaturedTracks.remove(mAudioAssetGpid);
                            AppConfig.putStringList("selected_featured_tracks_gpids", selectedFeaturedTracks);
                        }
                        if (selectedLocalTracks != null && selectedLocalTracks.contains(mAudioAssetGpid)) {
                            selectedLocalTracks.remove(mAudioAssetGpid);
                            AppConfig.putStringList("selected_local_tracks_gpids", selectedLocalTracks);
                        }

                        // Set flag to false so that a new track is picked
                        success = false;
                    } else {
                        // Check to see if the track is still in the list of selected tracks
                        if ((selectedBundledTracks == null || selectedBundledTracks.contains(mAudioAssetGpid)) ||
                                (selectedFeaturedTracks == null || selectedFeaturedTracks.contains(mAudioAssetGpid)) ||
                                (selectedLocalTracks == null || selectedLocalTracks.contains(mAudioAssetGpid))) {
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                }

            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        /**
         * A missing narration is cleared only if its file is gone, and a missing video audio is
         * cleared. Anything else gets a random bundled track, saved before the engine is reset.
         * Initialization continues whatever the result.
         */
        @Override
        protected final void onPostExecute(Boolean audioTrackExists) {
            // Reset the engine if the audio track no longer exists
            if (!audioTrackExists) {
                try {
                    Theme theme = getTheme();

                    if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getVoiceNarrationGpid())) {
                        // Verify that the narration still exists
                        if (!MediaItemResolver.narrationExists(mAudioAssetGpid)) {
                            theme.clearVoiceNarration();
                        }
                    } else if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getAudioFromVideoGpid())) {
                        theme.clearAudioFromVideo();
                    } else {
                        theme.setAudioTrack(Theme.pickRandomTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                    }
                    saveThemeSettings();
                    resetEngineForCleanStart(true);
                } catch (Exception e) {
                }
            }

            startCompositionInitialization();
        }
    }
}
