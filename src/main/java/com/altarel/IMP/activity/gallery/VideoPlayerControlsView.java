/*
 * Drives a video overlay of play and pause buttons, a media seek bar with position and duration
 * labels, and a volume button, all acting on the BaseVideoView passed to setVideoView. Clicks,
 * seek-bar drags and rewind or fast-forward keys feed one shared seek state (mIsSeeking,
 * mTargetSeekPosition, mLastSeekPosition, mSavedSeekPosition). With scrubbing on it seeks live;
 * otherwise it pauses, records a target and seeks once on release, and onPlaybackSeekCompleted
 * closes each cycle. A MessageHandler re-posts a progress message while playback runs, refreshing
 * the bar and notifying an OnVideoProgressUpdateListener. Audio focus is requested before play and
 * abandoned on pause, with focus callbacks guarded by mAudioFocusLock. Showing and hiding are
 * delegated to a VideoControlsVisibilityController; the expected order is reset, prepare once
 * media is ready, and shutdown at the end.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.video.BaseVideoView;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.activity.video.VideoViewZoomController;
import com.altarel.IMP.activity.video.VolumeSeekBarControl;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.ui.viewcontroller.VolumeDialogController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

public class VideoPlayerControlsView extends RelativeLayout
	implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener
{
	private static final String MARK = "VideoPlayerControlsView ";

	/**
	 * Passed to the visibility controller when pausing with the bar shown, during a seek-bar drag,
	 * and by show() while mIsChromecasting is set.
	 */
	protected static final int NO_OVERLAY_TIMEOUT = -1;
	private static final int DEFAULT_OVERLAY_TIMEOUT = 6000;
	/**
	 * Fade delay for the volume bar in ms, installed by the volume keys and used when a volume
	 * drag ends.
	 */
	private static final int DEFAULT_VOLUME_TIMEOUT = 2000;

	/**
	 * Gap in ms between two runs of the progress loop in MessageHandler.
	 */
	private static final int DEFAULT_MSG_UPDATE_MEDIA_PROGRESS_DELAY = 500;
	private static final float ONE_PERCENT = 0.01f;
	private static final long KEY_SEEK_INTERVAL_MS = 1000;
	/**
	 * Minimum gap in ms between two key seek steps while a rewind or fast-forward key is held.
	 */
	private static final long SEEK_KEY_PROCESSING_INTERVAL_MS = 250;
	/**
	 * With ONE_PERCENT, sets the key seek step in handleKeySeek: the larger of ten seconds and one
	 * percent of the duration.
	 */
	private static final long TEN_SECONDS_MS = 10 * 1000;
	/**
	 * A focus loss arriving sooner than this many ms after focus was gained is ignored by
	 * handleAudioFocusLoss.
	 */
	private static final long IGNORE_FOCUS_LOSS_TIMEOUT = 400L;
	
	private static final int MSG_UPDATE_MEDIA_PROGRESS = 1;
	private static final int MSG_FADE_OUT_VOLUME = 3;

	/**
	 * Set when a seek session starts and cleared in doSeekPostprocess; while set, the progress
	 * loop neither moves the bar nor re-posts itself.
	 */
	private boolean mIgnoreMediaProgressUpdates;
	private View mRootView;

	private View mPlayButton;
	private View mPauseButton;
	private SeekBar mMediaSeekBar;
	private Drawable mMediaSeekBarKnob;
	
	private String mInfoText;
	private TextView mInfoTextView;
	private TextView mMediaCurrentTimeView;
	private TextView mMediaDurationTimeView;

	/**
	 * Set by prepare and cleared by reset; updateUI and the normal path of updateProgress do
	 * nothing while it is false.
	 */
	private boolean mIsMediaPrepared;
	/**
	 * True during a seek-bar drag, so onPlaybackPaused does not redraw the buttons for the pause
	 * that doSeekPreprocess issues.
	 */
	private boolean mIsTrackingTouch;
	private boolean mIsEnabled = true;
	/**
	 * When scrubbing is off, makes doSeekPreprocess pause playback and lets the seek-completion
	 * path resume it.
	 */
	private boolean mUseScrubbingWithExplicitPause = true;
	/**
	 * When true, each drag move or key step seeks at once; when false, the target is stored and a
	 * single seek is issued after release.
	 */
	private boolean mIsScrubbingEnabled;
	/**
	 * Playing state captured before the explicit pause of a seek; togglePlayPause flips it during
	 * a seek so the later resume follows the user's choice.
	 */
	private boolean mWasMediaPlaying;
	
	private boolean mCanDisplayVolumeBar;
	private int mVolumeTimeout;
	private int mControllerTimeout;
	
	/**
	 * Target kept for the single seek that doSeekPostprocess issues when scrubbing is off.
	 */
	private int mLastSeekPosition;
	/**
	 * True from a seekTo call until onPlaybackSeekCompleted ends the cycle; new positions
	 * requested meanwhile are queued instead of sent.
	 */
	private boolean mIsSeeking;
	
	/**
	 * Latest position requested while a seek was in flight, replayed on completion; -1 means
	 * nothing is queued, and only the newest request is kept.
	 */
	private int mSavedSeekPosition = -1;

	/**
	 * When non-null, getDuration returns this instead of the view's duration.
	 */
	private Integer mOverridenDuration;
	private boolean mUseBufferingProgress;
	/**
	 * mIsRewinding and mIsFastForwarding mark an active key seek session and exclude each other;
	 * doPostSeekCleanUp clears them only once both keys are up.
	 */
	private boolean mIsRewinding;
	private boolean mIsFastForwarding;
	private boolean mIsFinishing;
    /**
     * True only while the physical key is held, unlike mIsRewinding which lasts until the seek
     * finishes.
     */
    private boolean mIsRewindKeyDown;
	private boolean mIsFastForwardKeyDown;
	private boolean mSingleTapHidesOverlay = true;
	
	private long mLastSeekTime;
	/**
	 * Accumulated key seek target, so repeated steps add up even before the player has reached the
	 * previous one.
	 */
	private int mTargetSeekPosition;

	/**
	 * Created on first use by doSeekPostProcessDelayed and set to null again by doPostSeekCleanUp.
	 */
	private Handler mKeySeekHandler;
	private boolean mCloseVolumeDoesNotRestartOverlay;
	private Runnable mPlayButtonActionRunnable;
	private boolean mIsChromecasting = false;

	private ImageButton mVolumeButton;
	private VolumeSeekBarControl mVolumeControl;

	private MessageHandler mMessageHandler;

	private VideoControlsVisibilityController mVisibilityController;
	// onAudioFocusChange() will be called from a thread other than the one there the rest is accessed 
	private volatile boolean mShouldPausePlaybackOnFocusLoss = true;
	/**
	 * Set when a focus request is denied, so a later AUDIOFOCUS_GAIN starts playback; cleared by
	 * releaseAudioFocus.
	 */
	private volatile boolean mShouldRequestPlaybackOnFocusGain;
	private final Object mAudioFocusLock = new Object();
	/**
	 * Time focus was last gained, or 0 when focus is not held or a loss has already been handled.
	 */
	private volatile long mFocusGainTimeStamp;

	private BaseVideoView mVideoView;
	
	// This listener will be notified of the video progress updates.
	public interface OnVideoProgressUpdateListener
	{
		public void videoProgressUpdated(int positionMS);
	}
	private OnVideoProgressUpdateListener mVideoProgressUpdateListener;

	/**
	 * The view never changes its own visibility; every show or hide request goes through this
	 * controller, and requests are dropped while none is set.
	 */
	public interface VideoControlsVisibilityController
	{
		public void videoPlayerControlsRequestShow(final int timeout);
		public void videoPlayerControlsRequestHide();
		public boolean videoPlayerControlsIsOverlayShown();
	}

	/**
	 * All three constructors end in initialize, which inflates the layout unless in edit mode.
	 */
	public VideoPlayerControlsView(Context context)
	{
		super(context);
		initialize(context);
	}

	public VideoPlayerControlsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public VideoPlayerControlsView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Returns the controls to idle: abandons focus, disables the widgets, zeroes both labels and
	 * the bar, and stops the progress loop. Does nothing when the layout was never inflated.
	 */
	public void reset()
	{
		TagLogger.debug("RP-Gallery",
				"VideoPlayerControlsView media controller: resetting the media controller.");
		if (mRootView != null)
		{
			releaseAudioFocus();
			mIsMediaPrepared = false;
			setEnabled(false);
			if (mMediaDurationTimeView != null)
				mMediaDurationTimeView.setText(IMPUtil.formatDuration(0));
			if (mMediaCurrentTimeView != null)
				mMediaCurrentTimeView.setText(IMPUtil.formatDuration(0));
			if (mMediaSeekBar != null)
				mMediaSeekBar.setProgress(0);
			// Removing the queued message is what stops the progress loop; it restarts from play,
			// updateUI or seek completion.
			mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);
			updatePausePlayUI();
		}
	}

	/**
	 * Marks media as ready, enables the widgets and calls updateUI, which fills the labels and
	 * starts the progress loop.
	 */
	public void prepare()
	{
		TagLogger.debug("RP-Gallery",
				"VideoPlayerControlsView media controller: preparing the media controller.");
		if (mRootView != null)
		{
			mIsMediaPrepared = true;
			setEnabled(true);
			updateUI();
		}
	}

	public void update()
	{
		updateUI();
	}

	public void setPlayButtonActionRunnable(Runnable runnable)
	{
		mPlayButtonActionRunnable = runnable;
	}
	
	public void setVisibilityController(VideoControlsVisibilityController controller)
	{
		mVisibilityController = controller;
	}

	/**
	 * While a seek is in flight the player is left alone and only mWasMediaPlaying is flipped, so
	 * finishSeekAndResumePlayback decides whether playback resumes.
	 */
	public void togglePlayPause()
	{
		if (mVideoView != null)
		{
			if (mIsSeeking)
			{
				updatePausePlayUI();
				mWasMediaPlaying = !mWasMediaPlaying;
			}
			else
			{
				if (mVideoView.isPlaying())
				{
					pause();
				}
				else
				{
					play();
				}
			}
		}
	}

	/**
	 * Returns false when there is no view, it is already playing, or focus is denied; on denial
	 * acquireAudioFocus(true) records that a later focus gain should call play again.
	 */
	public boolean play()
	{
		boolean result = true;
		if (mVideoView != null && !mVideoView.isPlaying())
		{
			if (!acquireAudioFocus(true))
				return false;
			// The message is queued, so the first refresh runs after start() below; from then on
			// the loop re-posts itself only while playing.
			mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
			mVideoView.start();
			updatePausePlayUI();
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Returns false when there is no view or nothing is playing; otherwise stops the progress
	 * loop, pauses and redraws the buttons.
	 */
	public boolean pause(boolean showControlerBar)
	{
		boolean result = true;
		if (mVideoView != null && mVideoView.isPlaying())
		{
			if (showControlerBar)
				show(NO_OVERLAY_TIMEOUT);
			mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);
			mVideoView.pause();
			updatePausePlayUI();
			
			// Focus is kept when the config enables casting and ChromeController reports an active
			// device; in every other case it is abandoned.
			if (!(ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice()))
			{
				releaseAudioFocus();
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	public boolean pause()
	{
		return pause(true);
	}

	/**
	 * Once set, this value wins in getDuration; no method here sets it back to null.
	 */
	public void setDuration(int duration)
	{
		mOverridenDuration = duration;
	}

	/**
	 * Flips the full-screen state of the zoom controller when it exists and is valid; a controller
	 * exception is logged and the state is left as it was.
	 */
	public void toggleVideoZoom()
	{
		if (mVideoView != null)
        {
        	VideoViewZoomController videoZoomController = mVideoView.getVideoViewZoomController();
        	if (videoZoomController != null && videoZoomController.isValid())
        	{
        		try
        		{
        			videoZoomController.useFullScreen(!videoZoomController.isFullScreen());
                }
        		catch (VideoViewZoomController.VideoViewZoomControllerException ex)
        		{
        			TagLogger.error("RP-Gallery", MARK + "Exception toggleVideoZoom", ex);
        		}
        	}
        }
	}

    /**
     * The first call of a press starts a session (overlay, seek preprocess, one step at once);
     * repeated calls from key auto-repeat step again only after more than 250 ms. Ignored while
     * fast-forwarding. Example: repeats at 0, 100, 200 and 300 ms give steps at 0 and 300.
     */
    public void keyRewindDown()
    {
    	if (mVideoView != null && !mIsFastForwarding)
        {
            mIsRewindKeyDown = true;

            if (!mIsRewinding)
            {
                mIsRewinding = true;

                show();
                doSeekPreprocess();

                handleKeySeek(false);
                mLastSeekTime = System.currentTimeMillis();
            }

            // Right after the first step mLastSeekTime equals now, so this check does not add a
            // second step in the same call.
            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastSeekTime > SEEK_KEY_PROCESSING_INTERVAL_MS)
            {
                mLastSeekTime = currentTime;
                handleKeySeek(false);
            }
        }
    }

    /**
     * With scrubbing on, the final seek cleanup runs 1 s after release; with scrubbing off, each
     * step in handleKeySeek has already scheduled it.
     */
    public void keyRewindUp()
    {
    	if (mVideoView != null && mIsRewindKeyDown)
        {
            mIsRewindKeyDown = false;
            if (mIsScrubbingEnabled)
            	doSeekPostProcessDelayed();
        }
    }

    /**
     * Mirror of keyRewindDown for the forward direction, ignored while a rewind session is active.
     */
    public void keyFastForwardDown()
    {
    	if (mVideoView != null && !mIsRewinding)
        {
            mIsFastForwardKeyDown = true;

            if (!mIsFastForwarding)
            {
                mIsFastForwarding = true;

                show();
                doSeekPreprocess();

                handleKeySeek(true);
                mLastSeekTime = System.currentTimeMillis();
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastSeekTime > SEEK_KEY_PROCESSING_INTERVAL_MS)
            {
                mLastSeekTime = currentTime;
                handleKeySeek(true);
            }
        }
    }

    public void keyFastForwardUp()
    {
    	if (mVideoView != null && mIsFastForwardKeyDown)
        {
            mIsFastForwardKeyDown = false;
            if (mIsScrubbingEnabled)
            	doSeekPostProcessDelayed();
        }
    }

	/**
	 * Requests lasting focus for the music stream; a missing AudioManager counts as granted. A
	 * grant records the time that handleAudioFocusLoss checks; a denial stores whenAcquired so a
	 * later gain can start playback.
	 */
	public boolean acquireAudioFocus(boolean whenAcquired)
	{
		boolean result;
		AudioManager audioManager = getAudioManager();
        result = audioManager == null || 
			audioManager.requestAudioFocus(
				this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (!result)
		{
			synchronized (mAudioFocusLock)
			{
				mShouldRequestPlaybackOnFocusGain = whenAcquired;
			}
		}
		else
		{
			synchronized (mAudioFocusLock)
			{
				mFocusGainTimeStamp = System.currentTimeMillis();
			}
		}
		return result;
	}

	/**
	 * The pending-play flag is cleared first so a late focus gain cannot restart playback; the
	 * timestamp is zeroed only when abandoning is granted.
	 */
	public void releaseAudioFocus()
	{
		synchronized (mAudioFocusLock)
		{
			mShouldRequestPlaybackOnFocusGain = false;
		}

		AudioManager audioManager = getAudioManager();
		if (audioManager != null)
		{
			if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				synchronized (mAudioFocusLock)
				{
					mFocusGainTimeStamp = 0;
				}
				return;
			}
		}
	}
	
	public void setShouldRequestPlaybackOnFocusGain(boolean shouldRequestPlaybackOnFocusGain)
	{
		synchronized (mAudioFocusLock)
		{
			mShouldRequestPlaybackOnFocusGain = shouldRequestPlaybackOnFocusGain;
		}
	}

	public boolean shouldRequestPlaybackOnFocusGain()
	{
		synchronized (mAudioFocusLock)
		{
			return mShouldRequestPlaybackOnFocusGain;
		}
	}
	
	public void setShouldPausePlaybackOnFocusLoss(boolean shouldPausePlaybackOnFocusLoss)
	{
		synchronized (mAudioFocusLock)
		{
			mShouldPausePlaybackOnFocusLoss = shouldPausePlaybackOnFocusLoss;
		}
	}
	
	public boolean shouldPausePlaybackOnFocusLoss()
	{
		synchronized (mAudioFocusLock)
		{
			return mShouldPausePlaybackOnFocusLoss;
		}
	}	

	/**
	 * While true, show() requests the overlay with NO_OVERLAY_TIMEOUT.
	 */
	public void setIsChromeCasting(boolean value)
	{
		mIsChromecasting = value;
	}

	@Override
	public boolean isEnabled()
	{
		return mIsEnabled;
	}

	/**
	 * The flag changes at once, so isEnabled and the listeners see it immediately, while the
	 * widgets are updated in a posted runnable. Repeating the current value posts nothing.
	 */
	@Override
	public void setEnabled(boolean isEnabled)
	{
		if (mIsEnabled != isEnabled)
		{
			mIsEnabled = isEnabled;
			
			post(new Runnable()
			{
				@Override
				public void run()
				{
					enabledStateDidChange();
				}
			});
		}
	}
	
	public void setCanDisplayVolumeBar(boolean canDisplayVolumeBar)
	{
		mCanDisplayVolumeBar = canDisplayVolumeBar;
	}
	
	/**
	 * Posted like enabledStateDidChange, so whichever of the two runs later decides the buttons'
	 * state.
	 */
	public void setPlayPauseButtonsEnabled(final boolean enabled)
	{		
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mRootView != null)
				{
					mPlayButton.setEnabled(enabled);
					mPauseButton.setEnabled(enabled);
				}
			}
		});
		
	}

	/**
	 * A null text hides the info view; any other text shows it.
	 */
	public void setInfoText(String infoText)
	{
		mInfoText = infoText;
		initInfoTextView();
		updateInfoTextView();
	}

	/**
	 * Abandons focus and hides first, then sets mIsFinishing so pending runnables and the progress
	 * loop stop, and detaches MessageHandler so queued messages do nothing.
	 */
	public void shutdown()
	{
		releaseAudioFocus();
		hide();
		mIsFinishing = true;
		if (mMessageHandler != null)
			mMessageHandler.doCleanUp();

		mMediaSeekBarKnob = null;
	}

	/**
	 * Moves the buffering listener from the old view to the new one and disables the controls
	 * until prepare is called; passing the current view changes nothing.
	 */
	public void setVideoView(BaseVideoView videoView)
	{
		if (mVideoView != videoView)
		{
			if (mVideoView != null)
				mVideoView.setOnBufferingUpdateListener(null);
			
			mVideoView = videoView;

			if (mVideoView != null)
				mVideoView.setOnBufferingUpdateListener(this); 

			setEnabled(false);
		}
	}
	
	/**
	 * When false the buffered track is drawn full at once; when true it starts at 0 and
	 * onBufferingUpdate grows it.
	 */
	public void setUseBufferingProgress(boolean useBufferingProgress)
	{
		mUseBufferingProgress = useBufferingProgress;
		fillInitialBufferingProgess();
	}

	public void enableScrubbing(boolean enable)
	{
		TagLogger.debug("RP-Gallery", MARK + "enableScrubbing: " + enable);
		mIsScrubbingEnabled = enable;
	}

	public void enableUseScrubbingWithExplicitPause(boolean enable)
	{
		mUseScrubbingWithExplicitPause = enable;
	}
	
	public void setSingleTapHidesOverlay(boolean singleTapHidesOverlay)
	{
		mSingleTapHidesOverlay = singleTapHidesOverlay;
	}
	
	public boolean getSingleTapHidesOverlay()
	{
		return mSingleTapHidesOverlay;
	}

	/**
	 * Installs the 2000 ms fade used when a volume drag ends, then raises the level by one step of
	 * the volume control.
	 */
	public void keyVolumeUp()
	{
		mVolumeTimeout = DEFAULT_VOLUME_TIMEOUT;
		if (mCanDisplayVolumeBar)
		{
			showVolumeControl(mControllerTimeout);
		}
		mVolumeControl.volumeUp();
	}

	public void keyVolumeDown()
	{
		mVolumeTimeout = DEFAULT_VOLUME_TIMEOUT;
		if (mCanDisplayVolumeBar)
		{
			showVolumeControl(mControllerTimeout);
		}
		mVolumeControl.volumeDown();
	}
	
	public float getVolumeAsPercentage()
	{
		return mVolumeControl.getVolumeAsPercentage();
	}

	public void setVolumeAsPercentage(float percentage)
	{
		mVolumeControl.setVolumeAsPercentage(percentage);
	}
	/**
	 * percent is a fraction of the maximum, truncated and clamped to 0..max. Example: max 15,
	 * current 14, percent 0.1 gives 14 + 1 = 15; percent 0.05 gives (int) 0.75 = 0, so no change.
	 */
	public void changeVolumeLevelByPercent(float percent)
	{
		int maxVolume = mVolumeControl.getMaxVolume();
		int curVolume = mVolumeControl.getVolume();
		int newVolume = curVolume + (int)(maxVolume * percent);
		if (newVolume < 0)
			newVolume = 0;
		if (newVolume > maxVolume)
			newVolume = maxVolume;
		
		TagLogger.debug("RP-Gallery", MARK + "volume level change resulted in: " + curVolume + "->" + newVolume);
		mVolumeControl.setVolume(newVolume);
	}

	/**
	 * The timeout argument is not read; the overlay uses the default timeout from show().
	 */
	public void showVolumeControl(int timeout)
	{
		show();
		if (!mVolumeControl.isShowing())
		{
			displayVolumeControl(true);
		}
	}

	public void hideVolumeControl()
	{
		if (mVolumeControl.isShowing())
		{
			displayVolumeControl(false);
		}
	}

	public void setCloseVolumeDoesNotRestartOverlay(boolean value)
	{
		mCloseVolumeDoesNotRestartOverlay = value;
	}

	/**
	 * Gain records the time and plays if a denied request is pending; a lasting or transient loss
	 * goes to handleAudioFocusLoss; ducking and other values are ignored.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
	    {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        {
	        	boolean startPlack;
	        	synchronized (mAudioFocusLock)
				{
					mFocusGainTimeStamp = System.currentTimeMillis();
					startPlack = mShouldRequestPlaybackOnFocusGain;
				}
	        	if (startPlack)
	        		play();
	            break;
	        }
	        case AudioManager.AUDIOFOCUS_LOSS:
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	        {
	            handleAudioFocusLoss(focusChange);
	            break;
	        }
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	        default:
	            break;
	    }
	}

	/**
	 * Player callbacks like this one are ignored once shutdown has set mIsFinishing.
	 */
	public void onPlaybackStarted()
	{
		if (!mIsFinishing)
		{
			if (mVideoView != null)
	        	updatePausePlayUI();
		}
	}

	/**
	 * Button refresh is skipped during a drag, since the drag's own pause would flip the buttons.
	 */
	public void onPlaybackPaused()
	{
		if (!mIsFinishing)
		{
			if (mVideoView != null && !mIsTrackingTouch)
	        	updatePausePlayUI();
		}
	}

	/**
	 * Three cases. A position queued during the seek is sent and the seek stays open, so the chain
	 * runs until it catches up. If playback was paused just for the seek, it resumes after 500 ms.
	 * Otherwise the seek ends here and the progress loop restarts.
	 */
	public void onPlaybackSeekCompleted()
	{
		if (!mIsFinishing)
		{
			if (mVideoView != null)
	        {
	            if (mIsSeeking && mSavedSeekPosition != -1)
	            {
	                int seekPos = mSavedSeekPosition;

	                mSavedSeekPosition = -1;

	                // make sure we don't seek past current position of buffered video
	                if (mVideoView.isHLSPlaybackMode())
	                {
	                	// In HLS mode a target within the last second is moved back by 1 s.
	                	// Example: duration 60000, target 59500 gives 58500.
	                	if (mVideoView.getDuration() - seekPos < 1000)
	                		seekPos -= 1000;
	                }
	                mVideoView.seekTo(seekPos);
	                updateSeekTimeView(seekPos);
	            }
	            else if (mWasMediaPlaying && mUseScrubbingWithExplicitPause)
	            {	
	            	// finish the seek and resume playback after a short delay
	            	postDelayed(new Runnable() {
						@Override
						public void run()
						{
							if (!mIsFinishing)
								finishSeekAndResumePlayback();
						}
					}, 500);
	            }
	            else if (mVideoView != null)
	            {
	            	mIsSeeking = false;
	                updateProgress();
	                updatePausePlayUI();
	                doPostSeekCleanUp();
	                show();

	                mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
	            }
	        }
		}
	}

	/**
	 * The conditions are checked again because togglePlayPause can flip mWasMediaPlaying during
	 * the 500 ms delay, while mIsSeeking is still true.
	 */
	private void finishSeekAndResumePlayback()
	{
		if (mVideoView != null && mWasMediaPlaying && mUseScrubbingWithExplicitPause)
		{
			mVideoView.start();
		}
		updateProgress();
		updatePausePlayUI();
		mIsSeeking = false;

		doPostSeekCleanUp();

		show();
		mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
		TagLogger.verbose("RP-Gallery", MARK + "media controller onBufferingUpdate: percent = " + percent);
		if (mMediaSeekBar != null)
		{
			// Maps the buffered percentage onto the bar's range in long arithmetic. Example: max
			// 1000, percent 40 gives 400.
			long maxBufferingPosition = (mMediaSeekBar.getMax() * (long)percent) / 100;
	    	mMediaSeekBar.setSecondaryProgress((int) maxBufferingPosition);
		}
    }

	public void setOnVideoProgressUpdateListener(OnVideoProgressUpdateListener listener)
	{
		mVideoProgressUpdateListener = listener;
	}
	
	/**
	 * For a ChromeCastVideoView the playing state comes from ChromeController instead of the view.
	 */
	protected boolean isPlaying()
	{
		return mVideoView != null ? (mVideoView instanceof ChromeCastVideoView ? 
			ChromeController.getInstance().isPlaying() : mVideoView.isPlaying()) : false;
	}

	/**
	 * Shows VolumeDialogController's dialog when ChromeController reports casting available;
	 * otherwise shows the system volume UI with ADJUST_SAME, leaving the level unchanged.
	 */
	protected void showNativeVolumeControl()
	{
		if (ChromeController.isCastAvailable())
		{
			VolumeDialogController.showVolumeDialog();
		}
		else
		{
			AudioManager aManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			aManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * In edit mode nothing is created and mRootView stays null, so the methods guarded by it do
	 * nothing. The final setEnabled(false) posts a widget update that needs every view looked up
	 * above.
	 */
	private void initialize(Context context)
	{
		if (!isInEditMode())
		{
			mUseBufferingProgress = true;
			mMessageHandler = new MessageHandler(this);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRootView = inflater.inflate(
					R.layout.video_player_controls_layout, this);

			initPlayPauseButtons();
			initVolumeControl();
			initMediaSeekBarControl(context);
			
			setEnabled(false);
		}
	}

	/**
	 * Both play and pause buttons run mPlayButtonActionRunnable when one is set, and only
	 * otherwise toggle playback directly.
	 */
	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == mPlayButton || v == mPauseButton)
			{
				if (mPlayButtonActionRunnable != null)
				{
					mPlayButtonActionRunnable.run();
				}
				else
				{
					togglePlayPause();
				}
			}
			else if (v == mVolumeButton)
			{
				showNativeVolumeControl();
			}
		}
	};

	private void initPlayPauseButtons()
	{
		if (mRootView != null)
		{
			mPlayButton = mRootView.findViewById(R.id.play_button);
			mPlayButton.setOnClickListener(mButtonOnClickListener);
			mPauseButton = mRootView.findViewById(R.id.pause_button);
			mPauseButton.setOnClickListener(mButtonOnClickListener);
			
			updatePausePlayUI();
		}
	}

	/**
	 * Exactly one of the two buttons is visible, chosen from isPlaying(); INVISIBLE keeps the
	 * hidden one's layout space.
	 */
	private void updatePausePlayUI()
	{
		if (mPlayButton != null && mPauseButton != null)
		{
			displayVolumeControl(false);
			if (isPlaying())
			{
				mPlayButton.setVisibility(View.INVISIBLE);
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Runs only at the start of a seek session: stores the current position as the key seek base
	 * and suspends the progress loop. With scrubbing off and explicit pause on, it records whether
	 * playback was running, pauses, and seeds mLastSeekPosition.
	 */
	private void doSeekPreprocess()
	{
		if (!mIsSeeking && mVideoView != null)
		{
			mTargetSeekPosition = mVideoView.getCurrentPosition();
			displayVolumeControl(false);
			show();

			mIgnoreMediaProgressUpdates = true;
			mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);

			if (!mIsScrubbingEnabled && mUseScrubbingWithExplicitPause)
			{
				mWasMediaPlaying = mVideoView.isPlaying();
				mVideoView.pause();
				mLastSeekPosition = mVideoView.getCurrentPosition();
			}
		}
	}
	
	/**
	 * With scrubbing on and no seek in flight it seeks now; during a seek it overwrites
	 * mSavedSeekPosition; with scrubbing off it only stores the target. The time label follows
	 * every request.
	 */
	private void doPerfomSeek(int position)
	{
		if (mIsScrubbingEnabled && !mIsSeeking)
		{
			mIsSeeking = true;
			mVideoView.seekTo(position);
		}
		else if (mIsSeeking)
			mSavedSeekPosition = position;
		else
			mLastSeekPosition = position;
		
		updateSeekTimeView(position);
	}
	
	/**
	 * Requires mVideoView. Lifts the progress suspension; with scrubbing off it issues the single
	 * stored seek, and with scrubbing on it runs the completion path directly since seeks were
	 * already sent.
	 */
	private void doSeekPostprocess()
	{
		mIgnoreMediaProgressUpdates = false;
		if (!mIsScrubbingEnabled)
		{
			// make sure we don't seek past current position of buffered video
			if (mVideoView.isHLSPlaybackMode())
			{
				if (mVideoView.getDuration() - mLastSeekPosition < 1000)
					mLastSeekPosition -= 1000;
			}
			mIsSeeking = true;
			mVideoView.seekTo(mLastSeekPosition);
		}
		else
		{
			onPlaybackSeekCompleted();
		}
	}

	private void updateSeekTimeView(int time)
	{
		String duration = IMPUtil.formatDuration(time);
		if (mMediaCurrentTimeView != null)
			mMediaCurrentTimeView.setText(duration);
	}

	/**
	 * Picks the overlay timeout: none while mIsChromecasting is set, DEFAULT_OVERLAY_TIMEOUT
	 * otherwise.
	 */
	private void show()
	{
		if (mIsChromecasting)
		{
			show(NO_OVERLAY_TIMEOUT);	
		}
		else
		{	
			show(DEFAULT_OVERLAY_TIMEOUT);	
		}
	}
	
	private void show(int timeout)
	{
		if (mVisibilityController != null)
		{
			mVisibilityController.videoPlayerControlsRequestShow(timeout);
		}
	}

	private void hide()
	{
		if (mVisibilityController != null)
		{
			mVisibilityController.videoPlayerControlsRequestHide();
		}
	}

	/**
	 * Runs from the runnable posted by setEnabled and applies the latest mIsEnabled.
	 */
	private void enabledStateDidChange()
	{
		if (mRootView != null)
		{
			mPlayButton.setEnabled(mIsEnabled);
			mPauseButton.setEnabled(mIsEnabled);
			mVolumeButton.setEnabled(mIsEnabled);
			mMediaSeekBar.setEnabled(mIsEnabled);
		}
	}

	/**
	 * Looks the view up only once; later calls just refresh it.
	 */
	private void initInfoTextView()
	{
		if (mRootView != null)
		{
			if (mInfoTextView == null)
			{
				mInfoTextView = (TextView)mRootView.findViewById(R.id.info_text_view);
				updateInfoTextView();
			}
		}
	}

	private void updateInfoTextView()
	{
		if (mInfoTextView != null)
		{
			if (mInfoText != null)
			{
				mInfoTextView.setText(mInfoText);
				mInfoTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mInfoTextView.setVisibility(View.GONE);
			}
		}
	}

	private void initVolumeControl()
	{
		if (mRootView != null)
		{
			mVolumeButton = (ImageButton) mRootView.findViewById(R.id.volume_button);
			if (mVolumeButton != null)
			{
				mVolumeButton.setOnClickListener(mButtonOnClickListener);
				mVolumeButton.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Returning true for an ACTION_UP that ends a press longer than 4000 ms
						// consumes that event, so such a long press does not reach the click
						// listener.
						return event.getAction() == MotionEvent.ACTION_UP &&
								event.getEventTime() - event.getDownTime() > 4000L; 
					}
				});
				mVolumeControl = (VolumeSeekBarControl) mRootView
						.findViewById(R.id.volume_control_bar);
				mVolumeControl.setOnSeekBarChangeListener(mVolumeSeekBarListener);
				displayVolumeControl(false);
			}
		}
	}

	private void displayVolumeControl(boolean displayVC)
	{
	}

	private void initMediaSeekBarControl(Context context)
	{
		if (mRootView != null)
		{
			mMediaSeekBar = (SeekBar)mRootView.findViewById(R.id.media_seek_bar);
			if (mMediaSeekBar != null)
			{
				mMediaSeekBar.setOnSeekBarChangeListener(mVideoSeekBarListener);
				mMediaSeekBar.setVisibility(View.VISIBLE);
				
				// setThumb can change the thumb offset to suit the new drawable, so the previous
				// offset is restored after it.
				int prevThumbOffset = mMediaSeekBar.getThumbOffset();

				mMediaSeekBarKnob = context.getResources().getDrawable(R.drawable.seek_thumb);
				mMediaSeekBar.setThumb(mMediaSeekBarKnob);
				
				mMediaSeekBar.setThumbOffset(prevThumbOffset);
				TagLogger.debug("RP-Gallery", MARK + "media controler re-sets thumbOffset back to: " + 
					mMediaSeekBar.getThumbOffset() + " pix.");

				fillInitialBufferingProgess();
				// The bar stays disabled until prepare enables the controls.
				mMediaSeekBar.setEnabled(false);
			}
			mMediaCurrentTimeView = (TextView) mRootView.findViewById(R.id.media_position_text_view);
			if (mMediaCurrentTimeView != null)
				mMediaCurrentTimeView.setVisibility(View.VISIBLE);
			mMediaDurationTimeView = (TextView) mRootView.findViewById(R.id.media_duration_text_view);
			if (mMediaDurationTimeView != null)
				mMediaDurationTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SeekBar.OnSeekBarChangeListener mVideoSeekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			// The overlay stays up for the whole drag; a seek session starts only when enabled and
			// no seek is already in flight.
			show(NO_OVERLAY_TIMEOUT);
			if (mIsEnabled && !mIsSeeking)
			{
				TagLogger.verbose("RP-Gallery", MARK + "onStartTrackingTouch(isScrubbingEnabled=" + mIsScrubbingEnabled + ")");
				mIsTrackingTouch = true;
				doSeekPreprocess();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			// The overlay timeout restarts when the drag ends, before the seek is finished.
			show();
			if (mIsEnabled)
			{
				TagLogger.verbose("RP-VideoPlayer", "onStopTrackingTouch");
				mIsTrackingTouch = false;
				doSeekPostprocess();
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser)
		{
			if (fromuser && mMediaSeekBar != null && mIsEnabled)
			{
				TagLogger.verbose("RP-Gallery", MARK + "onProgressChanged");
				// Maps bar progress to ms in long arithmetic. Example: duration 120000, max 1000,
				// progress 250 gives 30000.
				int newposition = (int)(((long)getDuration() * progress) / bar.getMax());
				doPerfomSeek(newposition);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			if (mIsEnabled)
			{
				show(NO_OVERLAY_TIMEOUT);
				// A delay of 0 only cancels a pending fade, keeping the volume bar up during the
				// drag.
				startVolumeFadeOutTimer(0);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			if (mIsEnabled)
			{
				show();
				// mVolumeTimeout stays 0 until a volume key sets it, and in that case this call
				// only cancels.
				startVolumeFadeOutTimer(mVolumeTimeout);
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
		{
		}
	};

	private void updateProgress()
	{
		updateProgress(mVideoView != null ? mVideoView.getCurrentPosition() : 0);
	}

	/**
	 * During a key seek session the bar follows the given target even while progress updates are
	 * ignored; otherwise it needs a view, an unfinished, prepared state and no suspension. A
	 * position of 0 is shown only when isPlaybackReady() is true. Example: max 1000, duration
	 * 200000, position 50000 gives progress 250.
	 */
	private void updateProgress(int position)
	{
		if (mIsFastForwarding || mIsRewinding
			|| (mVideoView != null && !mIsFinishing && !mIgnoreMediaProgressUpdates && mIsMediaPrepared))
		{
			if (position != 0 || mVideoView.isPlaybackReady())
			{
				int duration = getDuration();
				if (mMediaSeekBar != null && duration > 0)
				{
					long currentProgress = ((long) mMediaSeekBar.getMax() * position) / duration;
			        mMediaSeekBar.setProgress((int) currentProgress);
				}
				if (mMediaCurrentTimeView != null)
					mMediaCurrentTimeView.setText(IMPUtil.formatDuration(position));
				if (mVideoProgressUpdateListener != null)
					mVideoProgressUpdateListener.videoProgressUpdated(position);
			}
		}
	}

	/**
	 * Any pending fade is removed first, so only the newest delay counts; 0 means cancel only.
	 */
	private void startVolumeFadeOutTimer(int delayMillis)
	{
		Message msg = mMessageHandler.obtainMessage(MSG_FADE_OUT_VOLUME);
		if (delayMillis != 0)
		{
			mMessageHandler.removeMessages(MSG_FADE_OUT_VOLUME);
			mMessageHandler.sendMessageDelayed(msg, delayMillis);
		}
		else
		{
			mMessageHandler.removeMessages(MSG_FADE_OUT_VOLUME);
		}
	}

	private void fillInitialBufferingProgess()
	{
		if (mMediaSeekBar != null)
		{
			if (mUseBufferingProgress)
			{
				mMediaSeekBar.setSecondaryProgress(0);
				TagLogger.debug("RP-Gallery", MARK + "media controller: buffering progress = 0");
			}
			else
			{
				mMediaSeekBar.setSecondaryProgress(mMediaSeekBar.getMax());
				TagLogger.debug("RP-Gallery", MARK + "media controller: buffering progress = " + mMediaSeekBar.getMax());
			}
		}
	}

	/**
	 * Skipped during a key seek session, so the labels keep showing the target instead of the
	 * player's position.
	 */
	private void updateUI()
	{
		if (mIsMediaPrepared && !mIsFastForwarding && !mIsRewinding)
		{
            if (mMediaDurationTimeView != null)
                mMediaDurationTimeView.setText(IMPUtil.formatDuration(getDuration()));
            if (mMediaCurrentTimeView != null)
                mMediaCurrentTimeView.setText(IMPUtil.formatDuration(mVideoView != null ? mVideoView.getCurrentPosition() : 0));
            updateProgress();
            mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
            updatePausePlayUI();
        }
    }

	/**
	 * Order: the override, then the view's duration, then its default duration when that is 0 or
	 * less; 0 when there is no view.
	 */
	private int getDuration()
	{
		int duration = 0;
		if (mOverridenDuration != null)
		{
			duration = mOverridenDuration;
		}
		else if (mVideoView != null)
		{
			duration = mVideoView.getDuration();
			if (duration <= 0)
				duration = mVideoView.getDefaultDuration();
		}
		return duration;
	}

	/**
	 * Example: a 3600000 ms video steps 36000 ms, a 600000 ms video steps 10000 ms. Forward starts
	 * from the larger of position and previous target and is clamped to the duration; backward
	 * starts from the smaller and is clamped to 0. With scrubbing off, each step restarts the 1 s
	 * wait before the single seek.
	 */
	private void handleKeySeek(boolean isForward)
	{
		if (mVideoView != null)
		{
			long totalDuration = getDuration();
			// skip ten seconds or one percent of the duration, whichever is larger
			long keySeekInterval = Math.max(TEN_SECONDS_MS, ((long) (ONE_PERCENT * totalDuration)));
			long currentDuration = mVideoView.getCurrentPosition();
		
			if (isForward)
			{
				mTargetSeekPosition = (int) (Math.min(totalDuration, 
						((currentDuration > mTargetSeekPosition ? currentDuration : mTargetSeekPosition) + keySeekInterval)));
			}
			else
			{
				mTargetSeekPosition = Math.max(0, (int) ((currentDuration < mTargetSeekPosition ? 
							currentDuration : mTargetSeekPosition) - keySeekInterval));
			}
			
			updateProgress(mTargetSeekPosition);
			doPerfomSeek(mTargetSeekPosition);
			if (!mIsScrubbingEnabled)
            	doSeekPostProcessDelayed();
		}
	}
	
	/**
	 * Ends the key seek session only when neither key is held, cancelling any delayed post-process
	 * still queued.
	 */
	private void doPostSeekCleanUp()
    {
    	if (!mIsFastForwardKeyDown && !mIsRewindKeyDown)
    	{
    		//remove any queued up seek requests
    		if (mKeySeekHandler != null)
    			mKeySeekHandler.removeCallbacksAndMessages(null);
    		mKeySeekHandler = null;
    		mIsFastForwarding = false;
    		mIsRewinding = false;
    	}
    }
	
	/**
	 * Each call cancels the pending post-process and posts a new one 1000 ms later, so only the
	 * last call within a second runs it. The Handler uses the looper of the thread that first
	 * calls this.
	 */
	private void doSeekPostProcessDelayed()
    {
    	if (mKeySeekHandler != null)
    		mKeySeekHandler.removeCallbacksAndMessages(null);
    	else
    		mKeySeekHandler = new Handler();
    	
    	mKeySeekHandler.postDelayed(new Runnable() 
    	{
        	public void run()
        	{ 
        		if (!mIsFinishing)
        			doSeekPostprocess();
        	}
    	}, 1000); 
    }
	
	private AudioManager getAudioManager()
	{
		return (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Holds the view only through mParent, which doCleanUp nulls, so messages handled after
	 * shutdown do nothing.
	 */
	private static class MessageHandler extends Handler
	{
		private VideoPlayerControlsView mParent;

		public MessageHandler(VideoPlayerControlsView parent)
		{
			mParent = parent;
		}

		public void doCleanUp()
		{
			mParent = null;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_UPDATE_MEDIA_PROGRESS:
				
				if (mParent !=null && mParent.mVideoView != null)
				{
					mParent.updateProgress();
					
					// The loop re-posts itself only while playing, not suspended and not
					// finishing; otherwise it stops until something sends the message again.
					if (!mParent.mIgnoreMediaProgressUpdates && mParent.isPlaying() && !mParent.mIsFinishing)
					{
						Message newmsg = obtainMessage(MSG_UPDATE_MEDIA_PROGRESS);
						sendMessageDelayed(newmsg, DEFAULT_MSG_UPDATE_MEDIA_PROGRESS_DELAY);
					}
				}
				break;
				
			case MSG_FADE_OUT_VOLUME:
				if (mParent != null)
				{
					mParent.displayVolumeControl(false);
				}
				break;
			}
		}
	}

	/**
	 * Pauses only when focus has been held for at least 400 ms and pausing on loss is allowed. The
	 * timestamp is zeroed on every loss, so later losses are ignored until focus is gained again.
	 * Example: gain at t, loss at t+300 is ignored; loss at t+500 pauses and shows the bar.
	 */
	private void handleAudioFocusLoss(int focusChange)
	{
		boolean needToPause = false;
        synchronized (mAudioFocusLock)
        {
        	// ignore focus loss right after gaining focus or while focus is not held
        	if (mFocusGainTimeStamp != 0 && 
        		System.currentTimeMillis() - mFocusGainTimeStamp >= IGNORE_FOCUS_LOSS_TIMEOUT)
        	{
        		needToPause = mShouldPausePlaybackOnFocusLoss;
        	}
        	mFocusGainTimeStamp = 0;
        }
        if (needToPause)
        {
            pause();
        }
	}
}
