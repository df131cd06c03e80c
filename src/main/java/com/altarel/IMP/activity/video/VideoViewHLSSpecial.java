/*
 * Wraps a video view so that seeks and startup on a streamed source appear instant to callers.
 * While a seek is pending or playback is not yet ready, the view is in a virtual mode. In that
 * mode, position, play state and volume queries return the values the caller last asked for, not
 * the engine's. During a seek the music stream is muted. A polling handler watches the engine's
 * position to decide when the seek has really landed, then restores the volume and aligns the
 * engine's play state with the requested one. A second poll detects end of video when the engine
 * stalls near the duration and reports completion.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

/**
 * Registers itself with the parent view as prepared, completion and error listener in initialize.
 * The caller's listeners are held in fields and invoked from these callbacks.
 */
public final class VideoViewHLSSpecial extends VideoViewSpecial implements
		OnCompletionListener, OnErrorListener, OnPreparedListener,
		OnSeekCompleteListener, OnVideoSizeChangedListener, BaseVideoView,
		VolumeController {
	private static final String MARK = "sys-hls: ";

	/**
	 * Latest seek target requested by the caller. Zero means no pending seek.
	 */
	private int mVirtualCurrentSeekToPosition;
	/**
	 * Target last handed to the engine. restartSeek compares it with the latest request to spot
	 * seeks that arrived meanwhile.
	 */
	private int mVirtualLastSeekToPosition;
	private boolean mVirtualIsPlaying;
	/**
	 * Play state saved by restart and applied once in onPlaybackReady. Null means no restart is
	 * pending.
	 */
	private Boolean mHLSRestartIsPlaying;
	private boolean mIsVirtual;
	/**
	 * Stream volume saved before a seek mutes the music stream. -1 means nothing has been saved
	 * yet.
	 */
	private int mVirtualVolume = -1;
	/**
	 * Set when start resumes after a seek made in virtual mode, so onSeekComplete finishes the
	 * seek directly instead of waiting for the poll.
	 */
	private boolean mIsOneTimeSeek;
	private boolean mIsPlaybackReady;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mDefaultDuration;
	/**
	 * Engine position just before the last seek. onSeekComplete uses it to detect a backward seek.
	 */
	private int mSeekStartCurrentPosition;

	private AudioManager mAudioManager;
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnPlaybackListener mOnPlaybackListener;
	private OnPlaybackReadyListener mOnPlaybackReadyListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	private MessageHandler mMessageHandler = new MessageHandler(this);;

	private VideoViewZoomController mVideoViewZoomController = new VideoViewZoomController(
			this);

	private MediaPlayer mMediaPlayer;

	/**
	 * The seek poll runs every 250 ms. It gives up 5 s after the position starts advancing without
	 * reaching the target.
	 */
	private static final int HLS_CHECK_SEEK_DELAY = 250;
	private static final int HLS_SEEK_FAILED_TIMEOUT = 5000;
	private static final int MSG_HLS_CHECK_SEEK = 1;

	/**
	 * The completion poll runs every second while playback is far from the end or still moving,
	 * and every 150 ms while it sits still near the end.
	 */
	private static final int HLS_COMPLETION_CHECK_DELAY = 1000;
	private static final int HLS_COMPLETION_CHECK_SHORT_DELAY = 150;
	private static final int MSG_COMPLETION_CHECK = 2;
	private static final int END_OF_VIDEO_DELTA = 5000;

	/**
	 * An advancing position within 10 s of the requested target counts as a completed seek.
	 */
	private static final int HLS_ALLOWED_SEEK_MISS = 10000;

	/**
	 * Runs both polls on the thread that created the view. Counters persist between messages, so
	 * each poll's state lives here rather than in the message.
	 */
	private static class MessageHandler extends Handler {
		private VideoViewHLSSpecial mParent;
		/**
		 * Time the position first started advancing away from the target. Zero means the timeout
		 * clock is not running.
		 */
		private long mPlayStartTime;

		private int mPreviousPosition;
		private int mCurrentPosition;

		/**
		 * Consecutive completion checks that found the position unchanged near the end.
		 */
		private int mSamePositionHitCount;
		private int mPreviousVideoPosition;

		public MessageHandler(VideoViewHLSSpecial parent) {
			super();
			mParent = parent;
		}

		/**
		 * After this, pending polls are dropped and any message still delivered is ignored,
		 * because both cases test mParent for null.
		 */
		public void doCleanUp() {
			removeMessages(MSG_HLS_CHECK_SEEK);
			removeMessages(MSG_COMPLETION_CHECK);
			mParent = null;
		}

		@Override
		public void handleMessage(Message msg) {
			int currentPosition;
			switch (msg.what) {
			case MSG_HLS_CHECK_SEEK:
				if (mParent != null) {
					mPreviousPosition = mCurrentPosition;
					// Reads the engine's own position, bypassing the virtual value that
					// getCurrentPosition would return.
					mCurrentPosition = mParent.currentPos();

					TagLogger.verbose("RP-VideoPlayer", MARK + "message hit: pos="
							+ mCurrentPosition + ", prev pos="
							+ mPreviousPosition + ", seek pos="
							+ mParent.mVirtualLastSeekToPosition + ", engine="
							+ mParent.currentIsPlay());

					// check if we didn't have too big jump to the new position
					if (mPreviousPosition != mCurrentPosition
							&& Math.abs(mPreviousPosition - mCurrentPosition) < 500) {

						// Example: target 60000, and the position moves from 59800 to 60050. The
						// step of 250 is under 500, and the distance from target is 50, under
						// 10000, so the seek is treated as done.
						if (Math.abs(mParent.mVirtualLastSeekToPosition
								- mCurrentPosition) < HLS_ALLOWED_SEEK_MISS) {
							TagLogger.verbose("RP-VideoPlayer", MARK
									+ "------------------------------------------------");

							removeMessages(MSG_HLS_CHECK_SEEK);
							mPlayStartTime = 0;
							mParent.onSeekCompleteHLS();
							break;
						}

						// First advancing tick outside the allowed window starts the 5 s timeout
						// clock.
						if (mPlayStartTime == 0) {
							mPlayStartTime = System.currentTimeMillis();
							sendMessageDelayed(
									obtainMessage(MSG_HLS_CHECK_SEEK),
									HLS_CHECK_SEEK_DELAY);
							break;
						}

						// Playback has advanced for more than 5 s without nearing the target, so
						// the seek is finished anyway rather than polled forever.
						if (System.currentTimeMillis() - mPlayStartTime > HLS_SEEK_FAILED_TIMEOUT) {
							TagLogger.verbose("RP-VideoPlayer", MARK
									+ "------------------------------------------------");
							TagLogger
									.warn("RP-VideoPlayer",
											MARK
													+ ("failed to complete the seek, continuing with playback..."));

							removeMessages(MSG_HLS_CHECK_SEEK);
							mPlayStartTime = 0;

							mParent.onSeekCompleteHLS();
							break;
						}

						sendMessageDelayed(obtainMessage(MSG_HLS_CHECK_SEEK),
								HLS_CHECK_SEEK_DELAY);
						break;
					}

					// position unchanged or jumped too far: check again later
					Message msgHLSCheckSeek = obtainMessage(MSG_HLS_CHECK_SEEK);
					// A standing or jumping position resets the timeout, so the clock only counts
					// time spent advancing steadily.
					mPlayStartTime = 0;

					sendMessageDelayed(msgHLSCheckSeek, HLS_CHECK_SEEK_DELAY);
				}
				break;

			case MSG_COMPLETION_CHECK:
				if (mParent == null) {
					break;
				}

				currentPosition = mParent.currentPos();
				int duration = mParent.getDuration();

				// A negative duration, a position more than 5 s before the end, or a moving
				// position resets the stall count. Example: with duration 120000, any position
				// under 115000 keeps polling at 1 s.
				if ((duration < 0)
						|| (currentPosition < duration - END_OF_VIDEO_DELTA)
						|| (mPreviousVideoPosition != currentPosition)) {
					sendMessageDelayed(obtainMessage(MSG_COMPLETION_CHECK),
							HLS_COMPLETION_CHECK_DELAY);
					mPreviousVideoPosition = currentPosition;
					mSamePositionHitCount = 0;
					break;
				}

				mSamePositionHitCount++;
				// Example: a position stuck at 117000 of 120000 is counted once after the next 1 s
				// check, then every 150 ms. The fifth match, about 1.6 s after the stall, reports
				// completion, and polling stops.
				if (mSamePositionHitCount >= 5) {
					mParent.onCompletion(mParent.mMediaPlayer);
					break;
				}

				sendMessageDelayed(obtainMessage(MSG_COMPLETION_CHECK),
						HLS_COMPLETION_CHECK_SHORT_DELAY);
				break;

			default:
				break;
			}
		}
	};

	public VideoViewHLSSpecial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public VideoViewHLSSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public VideoViewHLSSpecial(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		// Skipped in the layout editor, where no audio service or playback exists.
		if (isInEditMode()) {
			return;
		}

		mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

		// Calls the parent setters directly, because this class's own setters only store the
		// caller's listener.
		super.setOnPreparedListener(this);
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);

	}

	public final void useHLSPlaybackMode() {

	}

	public final boolean isHLSPlaybackMode() {
		return true;
	}

	public final void setPlaceholderImageURL(URL url) {

	}

	public final void setVideoURI(Uri uri, int position) {
		super.setVideoURI(uri);
	}

	public final boolean isUseVolumeController() {
		return true;
	}

	/**
	 * Records the wish to play first, so isPlaying reports it in virtual mode. Before readiness
	 * the engine is started in virtual mode, and onPlaybackReady later reconciles the state.
	 */
	public final void start() {
		TagLogger.verbose("RP-VideoPlayer", MARK + "start (" + mIsVirtual
				+ ")");
		mVirtualIsPlaying = true;
		if (!mIsPlaybackReady) {
			TagLogger.verbose("RP-VideoPlayer", MARK + "HLS start");
			mIsVirtual = true;
			super.start();
			return;
		}

		if (!mIsVirtual) {
			TagLogger.verbose("RP-VideoPlayer", MARK + "HLS start");
			super.start();
			if (mIsPlaybackReady) {
				if (mOnPlaybackListener != null) {
					mOnPlaybackListener.onPlaybackStarted();
				}
			} else {
				mIsVirtual = true;
			}
			return;
		}

		// Ready but still in virtual mode: resuming with a pending target restarts the engine and
		// marks the seek as one-time, so onSeekComplete completes it.
		if (mVirtualCurrentSeekToPosition > 0) {
			mIsOneTimeSeek = true;
			super.start();
		}
	}

	/**
	 * Starts the engine even in virtual mode and notifies the listener. Used by resyncPlayback
	 * once virtual mode has been cleared.
	 */
	private void doStart() {
		TagLogger.verbose("RP-VideoPlayer", MARK + "doStart.");
		mVirtualIsPlaying = true;
		super.start();

		if (mOnPlaybackListener != null) {
			mOnPlaybackListener.onPlaybackStarted();
		}
	}

	public final void suspendPlayer() {
		pause();
	}

	/**
	 * Clearing readiness makes start enter virtual mode. The pause that follows only clears the
	 * virtual play flag, and the saved isPlaying is applied in onPlaybackReady.
	 */
	public final void restart(boolean isPlaying, int playbackPosition) {
		mIsPlaybackReady = false;
		mHLSRestartIsPlaying = Boolean.valueOf(isPlaying);
		mVirtualCurrentSeekToPosition = 0;
		start();

		if (!isPlaying) {
			pause();
		}
	}

	/**
	 * Only the first seek of a virtual period reaches the engine. Later calls just update the
	 * target, and restartSeek reissues it when the current seek completes. Before readiness,
	 * onPlaybackReady applies the target.
	 */
	public final void seekTo(int milis) {
		TagLogger.verbose("RP-VideoPlayer", MARK + "seekTo: (" + mIsVirtual
				+ ", " + milis + ")");

		if (mMediaPlayer != null) {
			// Captured before the seek so onSeekComplete can tell a backward seek by comparing
			// positions.
			mSeekStartCurrentPosition = mMediaPlayer.getCurrentPosition();
		}

		mVirtualCurrentSeekToPosition = milis;

		if (!mIsVirtual) {
			mIsVirtual = true;
			if (mIsPlaybackReady) {
				mVirtualLastSeekToPosition = mVirtualCurrentSeekToPosition;
				TagLogger.verbose("RP-VideoPlayer", MARK + "do seekTo:"
						+ mVirtualLastSeekToPosition);
				super.seekTo(mVirtualLastSeekToPosition);
				if (mOnPlaybackListener != null) {
					mOnPlaybackListener.onPlaybackSeekStarted();
				}

				// mIsVirtual is already set, so a volume saved by an earlier seek is reused. This
				// keeps the muted 0 from being recorded as the user's volume on a reissued seek.
				mVirtualVolume = getVolume();
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				mMessageHandler.sendEmptyMessage(MSG_HLS_CHECK_SEEK);
			}
		}
	}

	/**
	 * In virtual mode the requested seek target is returned, so a seek bar stays where the user
	 * dropped it while the engine catches up.
	 */
	public final int getCurrentPosition() {
		int res = 0;
		if (mIsVirtual) {
			res = mVirtualCurrentSeekToPosition;
		} else {
			res = super.getCurrentPosition();
		}

		TagLogger.verbose("RP-VideoPlayer", MARK + "getCurrentPosition("
				+ mIsVirtual + "): " + res);
		return res;
	}

	/**
	 * Reading the stream also refreshes the saved value, which a later seek reuses as the pre-mute
	 * volume.
	 */
	public final int getVolume() {
		int res;
		if ((mIsVirtual) && (mVirtualVolume >= 0)) {
			res = mVirtualVolume;
		} else {
			res = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mVirtualVolume = res;
		}

		TagLogger.verbose("RP-VideoPlayer", MARK + "getVolume(" + mIsVirtual
				+ "): " + res);
		return res;
	}

	/**
	 * In virtual mode the stream stays muted, and only the saved value changes. It is written out
	 * when the seek finishes.
	 */
	public final void setVolume(int volume) {
		TagLogger.verbose("RP-VideoPlayer", MARK + "setVolume(" + mIsVirtual
				+ "): " + volume);

		mVirtualVolume = volume;
		if (!mIsVirtual) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume, 0);
		}
	}

	public final int getMaxVolume() {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		TagLogger.verbose("RP-VideoPlayer", MARK + "getMaxVolume:" + max );

		return max;
	}

	public final void setMediaController(MediaController controller) {
		super.setMediaController(controller);
	}

	/**
	 * In virtual mode only the wish is recorded. resyncPlayback pauses the engine once the seek or
	 * startup completes.
	 */
	public final void pause() {
		TagLogger.verbose("RP-VideoPlayer", MARK + "pause(" + mIsVirtual + ")");

		mVirtualIsPlaying = false;
		if (!mIsVirtual) {
			super.pause();

			if (mOnPlaybackListener != null) {
				mOnPlaybackListener.onPlaybackPaused();
			}
		}
	}

	/**
	 * Cancels both polls and resets their counters first, so no stale message acts on the next
	 * source.
	 */
	public final void stopPlayback() {
		TagLogger.debug("RP-VideoPlayer", MARK + "stopPlayback.");
		mMessageHandler.removeMessages(MSG_HLS_CHECK_SEEK);
		mMessageHandler.removeMessages(MSG_COMPLETION_CHECK);
		mMessageHandler.mPlayStartTime = 0L;
		mMessageHandler.mSamePositionHitCount = 0;
		boolean wasVirtual = mIsVirtual;
		mVirtualIsPlaying = false;
		mIsPlaybackReady = false;
		mIsOneTimeSeek = false;
		// Virtual mode is cleared before setVolume, so the saved volume is written to the stream
		// instead of only cached.
		mIsVirtual = false;
		if (wasVirtual && (mVirtualVolume >= 0)) {
			setVolume(mVirtualVolume);
		}
		mMediaPlayer = null;
		mVideoWidth = 0;
		mVideoHeight = 0;

		super.stopPlayback();

		TagLogger.debug("RP-VideoPlayer", MARK + "playback stopped.");
		if (mOnPlaybackListener != null) {
			mOnPlaybackListener.onPlaybackStopped();
		}
	}

	/**
	 * Detaches this view's callbacks from the player, stops the handler, then restores any saved
	 * volume. mIsVirtual is cleared first so setVolume reaches the stream.
	 */
	public final void onDestroy() {
		TagLogger.debug("RP-VideoPlayer", MARK + "on destroy.");
		mVideoViewZoomController.onDestroy();

		if (mMediaPlayer != null) {
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnInfoListener(null);
		}

		if (mMessageHandler != null) {
			mMessageHandler.doCleanUp();
		}

		if (mVirtualVolume >= 0) {
			mIsVirtual = false;
			setVolume(mVirtualVolume);
		}
	}

	/**
	 * Virtual mode reports the caller's requested play state, not the engine's.
	 */
	public final boolean isPlaying() {
		boolean res = false;
		if (mIsVirtual) {
			res = mVirtualIsPlaying;
		} else {
			res = super.isPlaying();
		}

		TagLogger.verbose("RP-VideoPlayer", MARK + "isPlaying(" + mIsVirtual
				+ "): " + res + ", engine=" + super.isPlaying());

		return res;
	}

	public final void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	/**
	 * Applied now if a player exists. Otherwise onPrepared attaches it.
	 */
	public final void setOnBufferingUpdateListener(
			OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		}
	}

	/**
	 * Keeps the prepared player for later listener updates and seeks, and passes the natural size
	 * to the zoom controller. Readiness is declared here only when both dimensions are known.
	 * Otherwise onVideoSizeChanged declares it.
	 */
	public final void onPrepared(MediaPlayer mediaPlayer) {
		TagLogger.debug("RP-VideoPlayer", MARK + "onPrepared:");

		mMediaPlayer = mediaPlayer;

		if (mOnBufferingUpdateListener != null) {
			mMediaPlayer
					.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		}

		if (mOninfoListener != null) {
			mMediaPlayer.setOnInfoListener(mOninfoListener);
		}

		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();
		mVideoViewZoomController.setVideoSize(mVideoWidth, mVideoHeight);

		TagLogger.debug("RP-VideoPlayer", MARK + "Natural video size: "
				+ mVideoWidth + "," + mVideoHeight);

		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);

		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mediaPlayer);
		}

		if ((mVideoWidth != 0) && (mVideoHeight != 0)) {
			onPlaybackReady(mediaPlayer);
		}
	}

	public final void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Also called by the completion poll when the engine stalls near the end.
	 */
	public final void onCompletion(MediaPlayer mediaPlayer) {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mediaPlayer);
		}
	}

	public final void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * Leaves virtual mode and restores any saved volume before telling the caller, so an error
	 * during a seek does not leave the stream muted. Returns false when no listener is set.
	 */
	public final boolean onError(MediaPlayer mediaPlayer, int error,
			int errorCode) {
		boolean handled = false;

		if (mVirtualVolume >= 0) {
			mIsVirtual = false;
			setVolume(mVirtualVolume);
		}

		if (mOnErrorListener != null) {
			handled = mOnErrorListener.onError(mediaPlayer, error, errorCode);
		}

		return handled;
	}

	public final void setOnPlaybackListener(OnPlaybackListener listener) {
		mOnPlaybackListener = listener;
	}

	public final void setOnPlaybackReadyListener(
			OnPlaybackReadyListener listener) {
		mOnPlaybackReadyListener = listener;
	}

	public final VideoViewZoomController getVideoViewZoomController() {
		return mVideoViewZoomController;
	}

	public final void onVideoSizeChanged(MediaPlayer mediaPlayer,
			int width, int height) {
		int previousVideoWidth = mVideoWidth;
		int previousVideoHeight = mVideoHeight;

		mVideoWidth = mediaPlayer.getVideoWidth();
		mVideoHeight = mediaPlayer.getVideoHeight();

		TagLogger.debug("RP-VideoPlayer", MARK
				+ "Video size changed. New natural video size: " + mVideoWidth
				+ "," + mVideoHeight);
		mVideoViewZoomController.setVideoSize(mVideoWidth, mVideoHeight);

		// Readiness is signalled once, on the change from an unknown to a known size. Later size
		// changes only update the zoom controller.
		if (((previousVideoWidth == 0) || (previousVideoHeight == 0))
				&& (mVideoWidth != 0) && (mVideoHeight != 0)) {
			requestLayout();
			onPlaybackReady(mediaPlayer);
		}
	}

	public final void onSeekComplete(MediaPlayer mediaPlayer) {
		TagLogger.verbose("RP-VideoPlayer", MARK + "onSeekComplete(" + mIsVirtual
				+ "):" + mediaPlayer.getCurrentPosition());

		// Landing before the pre-seek position means the seek went backwards, and the surface
		// holder is reconnected.
		if (mediaPlayer.getCurrentPosition() < mSeekStartCurrentPosition) {
			reconnectSurfaceHolder();
		}

		// A newer target requested during this seek is issued at once.
		restartSeek();

		// The engine is started so the seek poll can see the position advance. resyncPlayback
		// pauses it later if the caller asked for pause.
		if (!super.isPlaying()) {
			TagLogger.verbose("RP-VideoPlayer", MARK + "HLS (seek) start");
			super.start();
		}

		if (mIsOneTimeSeek) {
			mIsOneTimeSeek = false;
			onSeekCompleteHLS();
		}
	}

	/**
	 * Once the video size is known, the parent's size, or the default size without a parent,
	 * becomes the surface size for the zoom controller. The measured size is the video size times
	 * the controller's scale. Example: 1280x720 at scale 1.5 measures 1920x1080.
	 */
	protected final void onMeasure(int widthSpec, int heightSpec) {
		int actualWidth;
		int actualHeight;

		if ((mVideoWidth > 0) && (mVideoHeight > 0)) {
			View view = (View) getParent();
			if (view != null) {
				actualWidth = view.getWidth();
				actualHeight = view.getHeight();
			} else {
				actualWidth = getDefaultSize(mVideoWidth, widthSpec);
				actualHeight = getDefaultSize(mVideoHeight, heightSpec);
			}

			mVideoViewZoomController.setSurfaceSize(actualWidth, actualHeight);

			TagLogger.verbose("RP-VideoPlayer", MARK + "onMeasure surface size: "
					+ actualWidth + "," + actualHeight);
			TagLogger.verbose("RP-VideoPlayer", MARK + "onMeasure video size: "
					+ mVideoWidth + "," + mVideoHeight);

			float scale = mVideoViewZoomController.getScaleForMeasurement();
			actualWidth = (int) (mVideoWidth * scale);
			actualHeight = (int) (mVideoHeight * scale);

			TagLogger.verbose("RP-VideoPlayer", MARK
					+ "onMeasure: new dimension: " + actualWidth + ","
					+ actualHeight);

		} else {
			TagLogger.verbose("RP-VideoPlayer", MARK
					+ "onMeasure: not known video size");
			super.onMeasure(widthSpec, heightSpec);
			return;
		}
		setMeasuredDimension(actualWidth, actualHeight);
	}

	/**
	 * Marks readiness, starts the completion poll, applies a restart's saved play state, and
	 * notifies both listeners. It then either seeks to a pending target or aligns the engine's
	 * play state.
	 */
	private void onPlaybackReady(MediaPlayer mediaPlayer) {
		TagLogger.verbose("RP-VideoPlayer", MARK + "onPlaybackReady("
				+ mIsVirtual + ")");

		mIsPlaybackReady = true;
		// The completion poll starts here, so end detection begins only after readiness.
		mMessageHandler.sendEmptyMessage(MSG_COMPLETION_CHECK);

		if (mHLSRestartIsPlaying != null) {
			mVirtualIsPlaying = mHLSRestartIsPlaying;
			mHLSRestartIsPlaying = null;
		}

		if (mOnPlaybackListener != null) {
			mOnPlaybackListener.onPlaybackReady();
		}

		if (mOnPlaybackReadyListener != null) {
			mOnPlaybackReadyListener.onPlaybackReady();
		}

		// The pending target is applied here. Virtual mode continues until onSeekComplete resolves
		// it.
		if (mVirtualCurrentSeekToPosition > 0) {
			TagLogger.verbose("RP-VideoPlayer", MARK
					+ "onPlaybackReady - seek to:"
					+ mVirtualCurrentSeekToPosition);

			super.seekTo(mVirtualCurrentSeekToPosition);
			if (mOnPlaybackListener != null) {
				mOnPlaybackListener.onPlaybackSeekStarted();
			}
		} else {
			resyncPlayback();
		}
	}

	/**
	 * Reissues the latest target when it differs from the one last sent and is non-zero. Returns
	 * whether a new seek began. One-time seeks are excluded.
	 */
	private boolean restartSeek() {
		boolean res = false;

		TagLogger.verbose("RP-VideoPlayer", MARK + "restartSeek("
				+ mVirtualLastSeekToPosition + ", "
				+ mVirtualCurrentSeekToPosition + ")");

		if ((!mIsOneTimeSeek) && (mVirtualCurrentSeekToPosition != 0)
				&& (mVirtualLastSeekToPosition != mVirtualCurrentSeekToPosition)) {

			TagLogger.verbose("RP-VideoPlayer", MARK + "seek restarting to:"
					+ mVirtualCurrentSeekToPosition);

			// Cleared so seekTo takes its first-seek branch and really issues the seek. That
			// branch sets virtual mode again.
			mIsVirtual = false;
			seekTo(mVirtualCurrentSeekToPosition);
			res = true;
		}

		return res;
	}

	/**
	 * Ends virtual mode, then starts or pauses the engine to match the requested play state.
	 * Nothing happens outside virtual mode.
	 */
	private void resyncPlayback() {
		TagLogger.verbose("RP-VideoPlayer", MARK + "resyncPlayback("
				+ mIsVirtual + "):" + mVirtualIsPlaying);

		if (mIsVirtual) {
			mIsVirtual = false;
			if (mVirtualIsPlaying) {
				if (!super.isPlaying()) {
					TagLogger.verbose("RP-VideoPlayer", MARK
							+ "resyncPlayback - doStart");

					doStart();
				}
			} else if (super.isPlaying()) {
				TagLogger.verbose("RP-VideoPlayer", MARK
						+ "resyncPlayback - pause");
				// Reached with virtual mode already cleared, so pause acts on the engine and
				// notifies the listener.
				pause();
			}
		}
	}

	/**
	 * Engine position and state without the virtual overrides, used by the handler.
	 */
	private int currentPos() {
		return super.getCurrentPosition();
	}

	private boolean currentIsPlay() {
		return super.isPlaying();
	}

	/**
	 * Called by the seek poll or a one-time seek. If no newer target is pending, it aligns the
	 * play state, leaves virtual mode, restores the saved volume and reports the seek as
	 * completed.
	 */
	public final void onSeekCompleteHLS() {
		TagLogger.verbose("RP-VideoPlayer", MARK + "onSeekCompleteHLS("
				+ mIsVirtual + ")");

		boolean restarted = restartSeek();
		if (!restarted) {
			resyncPlayback();
			mIsVirtual = false;
			if (mVirtualVolume >= 0) {
				setVolume(mVirtualVolume);
			}

			if (mOnPlaybackListener != null) {
				mOnPlaybackListener.onPlaybackSeekCompleted();
			}
		}
	}

	public final boolean isPlaybackReady() {
		return mIsPlaybackReady;
	}

	/**
	 * Kept so onPrepared can attach it to a player that is prepared after it was set.
	 */
	MediaPlayer.OnInfoListener mOninfoListener;

	/**
	 * Register a callback to be invoked when an info/warning is available.
	 */
	public final void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		this.mOninfoListener = l;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnInfoListener(mOninfoListener);
		}
	}

	public final void setDefaultDuration(int duration) {
		mDefaultDuration = duration;
	}

	public final int getDefaultDuration() {
		return mDefaultDuration;
	}

	/**
	 * A null argument falls back to the current player. The return value is true only if a player
	 * was reset without throwing. Poll state and virtual flags are cleared in either case.
	 */
	public final boolean resetMediaPlayer(MediaPlayer player) {
		boolean result = false;
		if (player == null)
			player = mMediaPlayer;

		// Any exception from reset is swallowed, and only the false result reports it.
		try {
			if (player != null) {
				player.reset();
				result = true;
			}
		} catch (Exception e) {
			// reset failed; report false
		}

		if (mMessageHandler != null) {
			mMessageHandler.mCurrentPosition = 0;
			mMessageHandler.mPlayStartTime = 0L;
			mMessageHandler.mPreviousPosition = 0;
			mMessageHandler.mSamePositionHitCount = 0;

			mMessageHandler.removeMessages(MSG_COMPLETION_CHECK);
			mMessageHandler.removeMessages(MSG_HLS_CHECK_SEEK);
		}

		mVirtualCurrentSeekToPosition = 0;
		mIsPlaybackReady = false;
		mVirtualIsPlaying = false;
		mIsOneTimeSeek = false;
		mIsVirtual = false;

		return result;
	}

}
