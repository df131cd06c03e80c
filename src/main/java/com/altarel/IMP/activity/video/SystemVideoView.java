package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController;
import com.altarel.util.URL;
import com.altarel.util.TagLogger;

/**
 * Video player based on the system video player. In HLS playback mode emulates existence of pausing/resuming/playing
 * state.
 */
public final class SystemVideoView extends VideoView implements OnCompletionListener, OnErrorListener, OnPreparedListener, OnSeekCompleteListener,
        OnVideoSizeChangedListener, BaseVideoView, VolumeController {
    /**
     * Break virtual playback after if it is not restarted
     */
    private static final long BREAK_VIRTUAL_PLAYBACK_TIMEOUT = 3000L;

    /**
     * Default delay after which the play back error would be forced. This also allows any currently playing videos to
     * stop before another video is ready to play.
     */
    private static final int FORCE_PLAYBACK_ERROR_DELAY = 2000;

    /**
     * Mark for logging.
     */
    private static final String MARK = "system: ";

    /**
     * Tag for logging.
     */
    private static final String TAG = "RP-VideoPlayer";

    /**
     * Defines delay between HLS seek checks.
     */
    private static final int HLS_CHECK_SEEK_DELAY = 250;

    /**
     * Defines delay to check playback equality(prev and curr) after HLS seek, push event if there is no timing
     * change(larger than 0.5 sec) and we got exact timing compare to seek value(deficiency less than 10 sec) or
     * already timed out(>5sec) yet same timing detected
     */
    private static final int HLS_SEEK_FAILED_TIMEOUT = 5000;

    /**
     * Time diff used in HLS seek algorithm.
     */
    private static final int HLS_ALLOWED_SEEK_MISS = 10000;

    /**
     * Message hit to check seek in HLS playback setup.
     */
    private static final int MSG_HLS_CHECK_SEEK = 1;

    /**
     * Message hit to force playback error.
     */
    private static final int MSG_FORCE_PLAYBACK_ERROR = 2;

    /**
     * Message to defer checking for video size change.
     */
    private static final int MSG_CHECK_VIDEO_SIZE_CHANGED = 3;

    /**
     * Defers first check for video size changes. This is additional handshake to ensure playback is working.
     */
    private static final int CHECK_VIDEO_SIZE_CHANGED_DELAY_MS = 1200;

    /**
     * Delay between deferred checks for video size changes.
     */
    private static final int DEFFERED_CHECK_VIDEO_SIZE_CHANGED_DELAY_MS = 200;

    /**
     * Defines time check point used in diferred checks for video size changes and decides will playback error be forced.
     */
    private static final int DEFFERED_CHECK_VIDEO_SIZE_CHECK_POINT = 800;

    /**
     * Audio manager.
     */
    private AudioManager mAudioManager;

    /** Handler for on prepared event. */
    private OnPreparedListener mOnPreparedListener;

    /** Handler for on completion event. */
    private OnCompletionListener mOnCompletionListener;

    /** Handler forr on error event. */
    private OnErrorListener mOnErrorListener;

    /**
     * Handler for on buffering-update events.
     */
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * Media player received on prepared.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Indicates that HLS video player is in virtual playback state.
     */
    private boolean mIsVirtual;

    /**
     * Indicates that HLS player is playing or not.
     */
    private boolean mVirtualIsPlaying;

    /**
     * Virtual seek position.
     */
    private int mVirtualCurrentSeekToPosition;

    /**
     * Virtual seek position.
     */
    private int mVirtualLastSeekToPosition;

    /**
     * Indicates that playback is in HLS mode.
     */
    private boolean mIsHLSPlayback;

    /**
     * Indicates that playback is in local file playback mode.
     */
    private boolean mIsLocalPlayback;

    /**
     * Are we running on a Nexus device.
     */
    private boolean mIsSpecialNexusHandling;

    /**
     * Indicates that the player is ready for playback.
     */
    private boolean mIsPlaybackReady;

    /**
     * Flag indicating one time seek in HLS playback, default value is false
     */
    private boolean mIsOneTimeSeek;

    /**
     * When playback is stopped, this contains playing state of player (isPlaying call on media player).
     */
    private Boolean mHLSRestartIsPlaying;

    /**
     * We don't pass exception - cached the start/pause time to avoid Illegal state exception. Break virtual play after
     * some time if we didn't get restart call
     */
    private long mBreakVirtualTimer;

    /**
     * Stores last volume used with this player.
     */
    private int mVirtualVolume = -1;

    /** Indicates the last position - used to estimate playback duration */
    private int mLastPos = 0;

    /**
     * This holds the first nonzero position reported by getCurrentPosition; -1 means none has been
     * seen yet. Together with mLastPos it estimates how far playback has advanced.
     */
    private int mStartingPos = -1;

    /**
     * Handler for the player message loop.
     */
    private MessageHandler mMessageHandler = new MessageHandler(this);

    /**
     * Handler used for HLS player message loop.
     */
    private static class MessageHandler extends Handler {

        /**
         * Current position of the playback - used to detect stop of playback.
         */
        private int mCurrentPosition;

        /**
         * Previous position - used to detect stop of playback.
         */
        private int mPreviousPosition;

        /**
         * Parent player.
         */
        private SystemVideoView mParent;

        /**
         * Time when playback started - used to break out when it restarts for larger amount of times.
         */
        private long mPlayStartTime;

        /**
         * This single counter is shared by MSG_FORCE_PLAYBACK_ERROR and
         * MSG_CHECK_VIDEO_SIZE_CHANGED, so retries used by one reduce the budget of the other. It
         * is reset only in resetMediaPlayer.
         */
        private int mDeferErrorRetryCount;

        /**
         * With the 2000 ms delay, a forced error fires at the earliest about 2000 + 5 × 2000 =
         * 12000 ms after onPrepared.
         */
        private static final int DEFAULT_FORCE_PLAYBACK_ERROR_RETRY_COUNT = 5;
        /**
         * With a first delay of 1200 ms and 200 ms between checks, this check gives up after at
         * most about 1200 + 10 × 200 = 3200 ms.
         */
        private static final int DEFAULT_CHECK_VIDEO_SIZE_CHANGE_RETRY_COUNT = 10;

        /**
         * Constructor
         * 
         * @param parent
         *            Parent player.
         */
        public MessageHandler(SystemVideoView parent) {
            mParent = parent;
        }

        /**
         * Clean on exit. Note that handle is not disposed at this point.
         */
        public void doCleanUp() {
            // MSG_CHECK_VIDEO_SIZE_CHANGED is not removed here, but every case checks mParent, so
            // any message still pending does nothing once mParent is null.
            removeMessages(MSG_HLS_CHECK_SEEK);
            removeMessages(MSG_FORCE_PLAYBACK_ERROR);
            mParent = null;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HLS_CHECK_SEEK:
                if (mParent != null) {
                    mPreviousPosition = mCurrentPosition;
                    mCurrentPosition = mParent.currentPos();
                    TagLogger.verbose(TAG, MARK + "message hit: pos=" + mCurrentPosition + ", prev pos=" + mPreviousPosition + ", seek pos=" + mParent.mVirtualLastSeekToPosition
                            + ", engine=" + mParent.currentIsPlay());

                    // Checks run every 250 ms, so a position change under 500 ms means the engine
                    // is advancing at normal speed rather than jumping; for example, 1000 then
                    // 1240 counts as playing. Both positions come from the engine, not from the
                    // virtual state.
                    if (mPreviousPosition != mCurrentPosition && Math.abs(mPreviousPosition - mCurrentPosition) < 500) { // engine is playing (seek started)
                        // The seek counts as complete within 10000 ms of the target; for example,
                        // a seek to 60000 that is playing at 52000 (a miss of 8000) ends the loop.
                        if (Math.abs(mParent.mVirtualLastSeekToPosition - mCurrentPosition) < HLS_ALLOWED_SEEK_MISS) { // close enough to the seek position

                            TagLogger.verbose(TAG, MARK + "------------------------------------------------");

                            // seek reached its position, stop the loop
                            removeMessages(MSG_HLS_CHECK_SEEK);
                            mPlayStartTime = 0;
                            mParent.onSeekCompleteHLS();
                        } else { // we are at different position already
                            // The timer starts at the first sample that advances away from the
                            // target. If more than 5000 ms later the position is still off target,
                            // the seek is treated as complete anyway, so virtual playback cannot
                            // last forever.
                            if (mPlayStartTime == 0) {
                                mPlayStartTime = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - mPlayStartTime > HLS_SEEK_FAILED_TIMEOUT) {

                                TagLogger.verbose(TAG, MARK + "------------------------------------------------");

                                TagLogger.warn(TAG, MARK + "failed to complete the seek, continuing with playback...");

                                removeMessages(MSG_HLS_CHECK_SEEK);
                                mPlayStartTime = 0;
                                mParent.onSeekCompleteHLS();
                                // This break leaves the switch so that no further check is
                                // scheduled once the seek has been given up.
                                break;
                            }

                            // consume next message
                            sendMessageDelayed(obtainMessage(MSG_HLS_CHECK_SEEK), SystemVideoView.HLS_CHECK_SEEK_DELAY);
                        }
                    } else if (mPreviousPosition == mCurrentPosition && mCurrentPosition == mParent.mVirtualLastSeekToPosition && mParent.mVirtualIsPlaying) {
                        TagLogger.warn(TAG, MARK + "MSG_HLS_CHECK_SEEK handler breaking message loop - on exact position!");
                        mPlayStartTime = 0;
                    } else {
                        // playback not moving yet, keep checking
                        Message message = obtainMessage(MSG_HLS_CHECK_SEEK);
                        // The engine is not advancing, so the give-up timer is cleared; the 5000
                        // ms limit only counts time spent advancing off target.
                        mPlayStartTime = 0;
                        sendMessageDelayed(message, SystemVideoView.HLS_CHECK_SEEK_DELAY); // slow down checking
                    }
                }
                break;

            case MSG_FORCE_PLAYBACK_ERROR:
                if (mParent != null) {
                    // The message only has an effect while the size is still unknown.
                    // onVideoSizeChanged also removes it when the size first arrives.
                    final boolean videoDimensionsInvalid = (mParent.mVideoHeight == 0 || mParent.mVideoWidth == 0);
                    if (videoDimensionsInvalid) {
                        final boolean isVideoTranscoded = mParent.mIsSpecialTranscodeHandling;
                        if (mDeferErrorRetryCount < getMaxDeferErrorRetryCount(MSG_FORCE_PLAYBACK_ERROR)) {
                            mDeferErrorRetryCount++;
                            // OnPrepared was not received
                            TagLogger.error(TAG, "MSG_FORCE_PLAYBACK_ERROR rescheduling the check (" + mDeferErrorRetryCount + ").");
                            mParent.mMessageHandler.sendEmptyMessageDelayed(MSG_FORCE_PLAYBACK_ERROR, SystemVideoView.FORCE_PLAYBACK_ERROR_DELAY);
                        } else {
                            // If the video is not transcoded then the error codes are 1776 and 1783
                            // If the video is transcoded then the error code is 1001
                            mParent.onError(mParent.mMediaPlayer, isVideoTranscoded ? 1001 : 1776, !isVideoTranscoded ? 1783 : Integer.MIN_VALUE);
                        }
                    }
                }
                break;

            case MSG_CHECK_VIDEO_SIZE_CHANGED:
                if (mParent != null && !mParent.mIsOnVideoSizeChangedCallbackDone) {
                    long playbackElapsed = 0L;
                    // Elapsed time stays 0 until a nonzero position has been observed. For
                    // example, starting at 4000 with a last position of 4600 gives 600, which is
                    // under 800, so the check is rescheduled; at 4900 it gives 900, which raises
                    // the error.
                    if (mParent.mStartingPos != -1) {
                        playbackElapsed = mParent.mLastPos - mParent.mStartingPos;
                    }

                    TagLogger.error(TAG, "MSG_CHECK_VIDEO_SIZE_CHANGED message handler playbackEllapsed: " + playbackElapsed);
                    // The error is raised once retries run out, or once playback has advanced 800
                    // ms or more without any onVideoSizeChanged callback.
                    if (mDeferErrorRetryCount < getMaxDeferErrorRetryCount(MSG_CHECK_VIDEO_SIZE_CHANGED)
                            && playbackElapsed < DEFFERED_CHECK_VIDEO_SIZE_CHECK_POINT) {
                        mDeferErrorRetryCount++;
                        TagLogger.error(TAG, "MSG_CHECK_VIDEO_SIZE_CHANGED rescheduling the check (" + mDeferErrorRetryCount + ").");
                        mParent.mMessageHandler.sendEmptyMessageDelayed(MSG_CHECK_VIDEO_SIZE_CHANGED,
                                DEFFERED_CHECK_VIDEO_SIZE_CHANGED_DELAY_MS);
                    } else {
                        mParent.onError(mParent.mMediaPlayer, 1001, Integer.MIN_VALUE);
                    }
                }
                break;
            }
        }

        /**
         * A message type not listed here gets 0 retries, so its first check goes straight to the
         * error.
         */
        private int getMaxDeferErrorRetryCount(int msg) {
            int maxRetryCount = 0;

            switch (msg) {
            case MSG_FORCE_PLAYBACK_ERROR:
                maxRetryCount = DEFAULT_FORCE_PLAYBACK_ERROR_RETRY_COUNT;
                break;

            case MSG_CHECK_VIDEO_SIZE_CHANGED:
                maxRetryCount = DEFAULT_CHECK_VIDEO_SIZE_CHANGE_RETRY_COUNT;
                break;
            }

            return maxRetryCount;
        }
    }

    /**
     * Video display size controller.
     */
    private VideoViewZoomController mVideoViewZoomController = new VideoViewZoomController(this);

    /**
     * Transcoded media selects the forced-error codes and enables the onVideoSizeChanged check.
     */
    private boolean mIsSpecialTranscodeHandling;

    /**
     * Constructor.
     * 
     * @param context
     *            Context.
     */
    public SystemVideoView(Context context) {
        super(context);

        initialize(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            Context.
     * @param attrs
     *            Attributes.
     */
    public SystemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            Context.
     * @param attrs
     *            Attributes.
     * @param defStyle
     *            Style.
     */
    public SystemVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    /**
     * Initializes the class.
     * 
     * @param context
     *            Context.
     */
    private void initialize(Context context) {
        // In the layout editor no audio manager is fetched and no listeners are registered.
        if (!isInEditMode()) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Any model name containing "nexus" enables the one-time seek in start.
            mIsSpecialNexusHandling = Build.MODEL.toLowerCase().contains("nexus");

            // register listeners
            super.setOnPreparedListener(this);
            super.setOnCompletionListener(this);
            super.setOnErrorListener(this);
        }
    }

    /**
     * Implements setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#setVideoURI(Uri, int)
     */
    @Override
    public void setVideoURI(Uri uri, int supportedFeatures) {
        super.setVideoURI(uri);

        // determine local playback state
        mIsLocalPlayback = uri.getScheme().startsWith("file");
    }

    /**
     * Implements setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#useHLSPlaybackMode()
     */
    @Override
    public void useHLSPlaybackMode() {
        TagLogger.debug(TAG, MARK + "using HLS playback mode.");
        mIsHLSPlayback = true;
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#isHLSPlaybackMode()
     */
    @Override
    public boolean isHLSPlaybackMode() {
        return mIsHLSPlayback;
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController#isUseVolumeController()
     */
    @Override
    public boolean isUseVolumeController() {
        return mIsHLSPlayback;
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#start()
     */
    @Override
    public void start() {
        TagLogger.verbose(TAG, MARK + "start (" + mIsVirtual + ")");
        // The wanted state is recorded before any branch, so resyncPlayback can apply it even when
        // the engine is not started here.
        this.mVirtualIsPlaying = true;

        // in HLS playback mode we really want to have everything emulated for transcoding
        if (mIsHLSPlayback) {
            // Before HLS is ready, the view goes virtual but still starts the engine so that
            // preparation and buffering continue.
            if (!mIsPlaybackReady) {
                TagLogger.verbose(TAG, MARK + "HLS start");
                mIsVirtual = true;
                super.start();

            } else if (!mIsVirtual) {
                TagLogger.verbose(TAG, MARK + "HLS start");
                super.start();

                if (mIsPlaybackReady) {
                    if (mOnPlaybackListener != null) {
                        mOnPlaybackListener.onPlaybackStarted();
                    }
                } else {
                    mIsVirtual = true;
                }

            } else { // we created virtual and it was last seek done

                // on Nexus devices perform a one time seek (mIsOneTimeSeek, false by default),
                // only when we are on other than first video frame
                if (mIsSpecialNexusHandling && this.mVirtualCurrentSeekToPosition > 0) {
                    mIsOneTimeSeek = true;
                    super.start();
                }
            }

            // normal player
        } else {

            // the playback ready event may not have arrived yet - stay virtual until it does
            if (!mIsVirtual) {
                super.start();

                if (mIsPlaybackReady) {
                    if (mOnPlaybackListener != null) {
                        mOnPlaybackListener.onPlaybackStarted();
                    }
                } else {
                    mIsVirtual = true;
                }
            }
        }
    }

    /**
     * Method that does actual start in HLS mode.
     */
    private void doStart() {
        TagLogger.verbose(TAG, MARK + "doStart.");
        this.mVirtualIsPlaying = true;
        super.start();

        if (mOnPlaybackListener != null) {
            mOnPlaybackListener.onPlaybackStarted();
        }
    }

    /**
     * Do in place replacement for suspend player.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#suspendPlayer()
     */
    @Override
    public void suspendPlayer() {
        pause();
    }

    /**
     * Redirects setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#restart(boolean, int)
     */
    @Override
    public void restart(boolean autoPlay, int position) {
        TagLogger.verbose(TAG, MARK + "restart: (" + autoPlay + ", " + position + "," + mIsHLSPlayback + ")");

        // in HSL mode we take special flow
        if (mIsHLSPlayback) {

            // in HLS playback mode make sure we get re-seeks done
            mIsPlaybackReady = false;

            seekTo(position);

            // get playback ready to handle resyncs
            mHLSRestartIsPlaying = autoPlay;

            // in HLS mode, we do this to get playback started, see start call
            start();

            // if there is no auto play then pause
            if (!autoPlay) {
                pause();
            }
        } else {

            seekTo(position);

            if (autoPlay) {
                start();
            } else {
                pause();
            }
        }
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#seekTo(int)
     */
    @Override
    public void seekTo(int msec) {
        TagLogger.verbose(TAG, MARK + "seekTo: (" + mIsVirtual + ", " + msec + "," + mIsPlaybackReady + ")");
        // The latest requested position is always recorded. While the view is virtual nothing
        // reaches the engine, and restartSeek later reissues this position if it differs from
        // mVirtualLastSeekToPosition, the last position actually sent.
        mVirtualCurrentSeekToPosition = msec;

        if (!mIsVirtual) {
            if (mIsHLSPlayback) {
                mIsVirtual = true;
                // If HLS playback is not ready yet, the view only becomes virtual and remembers
                // the position; onPlaybackReady performs the seek.
                if (mIsPlaybackReady) {
                    mVirtualLastSeekToPosition = msec;
                    TagLogger.verbose(TAG, MARK + "do seekTo(HLS):" + mVirtualLastSeekToPosition);
                    super.seekTo(mVirtualLastSeekToPosition);
                    if (mOnPlaybackListener != null) {
                        mOnPlaybackListener.onPlaybackSeekStarted();
                    }

                    // mute sound while seeking
                    mVirtualVolume = getVolume();
                    // This changes the device-wide STREAM_MUSIC volume. It is restored through
                    // setVolume in onSeekCompleteHLS, onError and onDestroy.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                    // creates new playback - we have to detect it start and then pause
                    TagLogger.verbose(TAG, MARK + "do seekTo: sendEmptyMessage(MSG_HLS_CHECK_SEEK)");
                    mMessageHandler.sendEmptyMessage(MSG_HLS_CHECK_SEEK);
                }
            } else {
                mIsVirtual = true;
                mVirtualLastSeekToPosition = msec;
                TagLogger.verbose(TAG, MARK + "do seekTo:" + mVirtualLastSeekToPosition);
                super.seekTo(mVirtualLastSeekToPosition);
                if (mOnPlaybackListener != null) {
                    mOnPlaybackListener.onPlaybackSeekStarted();
                }
            }
        }
    }

    /**
     * Redirects getter.
     * 
     * @see com.altarel.IMP.activity.video.SystemVideoView.getCurrentPosition()
     */
    @Override
    public int getCurrentPosition() {
        int pos;
        // While virtual, the requested seek position is reported so that the UI does not jump back
        // to the engine's position.
        if (mIsVirtual) {
            pos = mVirtualCurrentSeekToPosition;
        } else {
            pos = super.getCurrentPosition();

            // A 0 from the engine is replaced by the last nonzero value. For example, 5000
            // followed by 0 reports 5000.
            if (pos != 0) {
                mLastPos = pos;
            } else {
                pos = mLastPos;
            }
        }

        if (pos != 0 && mStartingPos == -1) {
            mStartingPos = pos;
        }

        TagLogger.verbose(TAG, "system: getCurrentPosition(" + mIsVirtual + ")" + ": " + pos);

        return pos;
    }

    /**
     * Redirects getter.
     * 
     * @see com.altarel.IMP.activity.video.SystemVideoView.getDuration()
     */
    @Override
    public int getDuration() {
        int duration = super.getDuration();
        // A zero or negative engine duration falls back to the default, which is -1 unless
        // setDefaultDuration was called.
        return duration > 0 ? duration : getDefaultDuration();
    }

    /**
     * Redirects getter.
     * 
     * @see com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController#getVolume()
     */
    @Override
    public int getVolume() {
        // always use stored value if in HLS virtual playback
        int volume = (mIsVirtual && mVirtualVolume >= 0) ? mVirtualVolume : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Every read overwrites the stored volume that onError, onDestroy and onSeekCompleteHLS
        // later restore.
        this.mVirtualVolume = volume;

        TagLogger.verbose(TAG, MARK + "getVolume(" + mIsVirtual + "): " + volume);
        return volume;
    }

    /**
     * Implements setter.
     * 
     * @see com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController#setVolume(int)
     */
    @Override
    public void setVolume(int volume) {
        TagLogger.verbose(TAG, MARK + "setVolume(" + mIsVirtual + "): " + volume);

        // While virtual, the volume is only stored; it is applied when virtual state is left.
        this.mVirtualVolume = volume;
        if (!mIsVirtual) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.VolumeSeekBarControl.VolumeController#getMaxVolume()
     */
    @Override
    public int getMaxVolume() {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        TagLogger.verbose(TAG, MARK + "getMaxVolume:" + maxVolume);

        return maxVolume;
    }

    /**
     * Redirects setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#setMediaController(android.widget.MediaController)
     */
    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
    }

    /**
     * Redirects getter.
     * 
     * @see android.widget.VideoView#pause()
     */
    @Override
    public void pause() {
        TagLogger.verbose(TAG, MARK + "pause(" + mIsVirtual + ")");

        this.mVirtualIsPlaying = false;
        // While virtual, pause only records the wish and does not notify onPlaybackPaused.
        if (!mIsVirtual) {
            super.pause();
            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackPaused();
            }
        }
    }

    /**
     * Redirects getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#stopPlayback()
     */
    @Override
    public void stopPlayback() {
        TagLogger.debug(TAG, MARK + "stopPlayback.");

        this.mVirtualIsPlaying = false;
        // The forced-error check and any pending seek check are cancelled here; the volume muted
        // for a seek is restored.
        mMessageHandler.removeMessages(MSG_FORCE_PLAYBACK_ERROR);
        if (mMessageHandler.hasMessages(MSG_HLS_CHECK_SEEK)) {
            mMessageHandler.removeMessages(MSG_HLS_CHECK_SEEK);
            if (mVirtualVolume >= 0) {
                mIsVirtual = false;
                setVolume(mVirtualVolume);
            }
        }

        super.stopPlayback();
        TagLogger.debug(TAG, MARK + "playback stopped.");

        if (mOnPlaybackListener != null) {
            mOnPlaybackListener.onPlaybackStopped();
        }
    }

    /**
     * Redirects getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#onDestroy()
     */
    @Override
    public void onDestroy() {
        TagLogger.debug(TAG, MARK + "on destroy.");

        mVideoViewZoomController.onDestroy();

        if (mMediaPlayer != null) {
            mMediaPlayer.setOnVideoSizeChangedListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnInfoListener(null);
        }

        // kill message handle
        if (mMessageHandler != null) {
            mMessageHandler.doCleanUp();
        }

        // stop virtual playback and switch to the real player
        if (mVirtualVolume >= 0) {
            // mIsVirtual is cleared before setVolume so that the stored volume reaches the audio
            // manager.
            mIsVirtual = false;
            setVolume(mVirtualVolume);
        }
    }

    /**
     * Redirects getter.
     * 
     * @see android.widget.VideoView#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        // return virtual flag, otherwise start playing in HLS mode
        boolean playing = mIsVirtual ? mVirtualIsPlaying : super.isPlaying();

        // observe leave of virtual state and try to resolve it
        // it could be that we waited enough in MSG_HLS_CHECK_SEEK and android released playback anyways
        if (mIsHLSPlayback && this.mVirtualIsPlaying && mIsVirtual && super.isPlaying()) { // we are in transition, broke
                                                                                           // virtual playback
            if (mBreakVirtualTimer == 0) {
                TagLogger.verbose(TAG, MARK + "isPlaying initialize timer");
                mBreakVirtualTimer = System.currentTimeMillis();
            } else {
                long millis = System.currentTimeMillis() - mBreakVirtualTimer;
                TagLogger.verbose(TAG, MARK + "isPlaying timer: " + millis);
                if (millis > BREAK_VIRTUAL_PLAYBACK_TIMEOUT) {
                    mBreakVirtualTimer = 0;
                    TagLogger.verbose(TAG, MARK + "isPlaying sending MSG_HLS_CHECK_SEEK");
                    mMessageHandler.sendEmptyMessage(MSG_HLS_CHECK_SEEK);
                }
            }
        }

        TagLogger.verbose(TAG, MARK + "isPlaying(" + mIsVirtual + "): " + playing + ", engine=" + super.isPlaying());
        return playing;
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener)
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        this.mOnPreparedListener = l;
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#setOnBufferingUpdateListener(android.media.MediaPlayer.OnBufferingUpdateListener)
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
        // If there is no player yet, onPrepared attaches the listener.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        }
    }

    /**
     * Redirects getter.
     * 
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        TagLogger.debug(TAG, MARK + "onPrepared()");

        // The player is stored first, because later listener setters and the forced-error message
        // use it.
        mMediaPlayer = mp;

        // port the OnBufferingUpdateListener
        if (mOnBufferingUpdateListener != null) {
            mp.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        }

        // listeners are set on prepared, since the media player is only available here
        if (mOnInfoListener != null) {
            mp.setOnInfoListener(mOnInfoListener);
        }

        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();

        mVideoViewZoomController.setVideoSize(mVideoWidth, mVideoHeight);

        TagLogger.debug(TAG, MARK + "Natural video size: " + mVideoWidth + "," + mVideoHeight);

        mp.setOnVideoSizeChangedListener(this);
        mp.setOnSeekCompleteListener(this);

        // The client is notified before onPlaybackReady, so it sees the prepared event before the
        // ready event.
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mMediaPlayer);
        }

        // if the video size is not known yet, force a playback error unless it becomes known in time
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            TagLogger.info(TAG, " Setting the MSG_FORCE_PLAYBACK_ERROR message");
            mMessageHandler.sendEmptyMessageDelayed(MSG_FORCE_PLAYBACK_ERROR, SystemVideoView.FORCE_PLAYBACK_ERROR_DELAY);
        } else {
            onPlaybackReady(mp);

            // This check only applies to transcoded, non-HLS, remote playback.
            if (mIsSpecialTranscodeHandling && !mIsHLSPlayback && !mIsLocalPlayback) {
                // schedule a check that the onVideoSizeChanged callback is received
                TagLogger.info(TAG, " Setting the MSG_CHECK_VIDEO_SIZE_CHANGED message");
                mMessageHandler.sendEmptyMessageDelayed(MSG_CHECK_VIDEO_SIZE_CHANGED,
                        CHECK_VIDEO_SIZE_CHANGED_DELAY_MS);
            }
        }
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener)
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * Redirects getter.
     * 
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    /**
     * Redirects setter.
     * 
     * @see android.widget.VideoView#setOnErrorListener(android.media.MediaPlayer.OnErrorListener)
     */
    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Redirects getter.
     * 
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // error stops the player to continue playback
        if (mVirtualVolume >= 0) {
            // Virtual state is left first so that the restored volume is actually applied.
            // Returning false without a listener reports the error as unhandled.
            mIsVirtual = false;
            setVolume(mVirtualVolume);
        }

        return mOnErrorListener != null ? mOnErrorListener.onError(mp, what, extra) : false;
    }

    /**
     * Intercepts errors thrown on window visibility change by surrounding the call with try/catch.
     * 
     * @see android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        try {
            // Exceptions from VideoView during visibility changes are logged and swallowed.
            super.onWindowVisibilityChanged(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interface used to register playback listeners.
     */
    private OnPlaybackListener mOnPlaybackListener;

    /**
     * Implements setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#setOnPlaybackListener(com.altarel.IMP.activity.video.BaseVideoView.
     *      OnPlaybackListener)
     */
    @Override
    public void setOnPlaybackListener(OnPlaybackListener listener) {
        mOnPlaybackListener = listener;
    }

    /**
     * Media playback ready listener.
     */
    private OnPlaybackReadyListener mOnPlaybackReadyListener;

    /**
     * Redirects setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#setOnPlaybackReadyListener(com.altarel
     *      .IMP.activity.video.BaseVideoView.OnPlaybackReadyListener)
     */
    @Override
    public void setOnPlaybackReadyListener(OnPlaybackReadyListener listener) {
        mOnPlaybackReadyListener = listener;
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#getVideoViewZoomController()
     */
    @Override
    public VideoViewZoomController getVideoViewZoomController() {
        return mVideoViewZoomController;
    }

    /** Player video width. */
    private int mVideoWidth;

    /** Player video height. */
    private int mVideoHeight;

    /** Indicates that the onVideoSizeChanged callback was received. */
    private boolean mIsOnVideoSizeChangedCallbackDone;

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        int lastVideoWidth = mVideoWidth;
        int lastVideoHeight = mVideoHeight;

        mIsOnVideoSizeChangedCallbackDone = true;

        // The size is read back from the player rather than taken from the callback arguments.
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();

        TagLogger.debug(TAG, MARK + "onVideoSizeChanged(" + mVideoWidth + "," + mVideoHeight + ")");
        mVideoViewZoomController.setVideoSize(mVideoWidth, mVideoHeight);

        // if the previous video dimensions were zero and the new ones are not, then playback becomes ready now and the
        // forced playback error message is cancelled.
        if ((lastVideoWidth == 0 || lastVideoHeight == 0) && mVideoWidth != 0 && mVideoHeight != 0) {
            // onMeasure uses the video size only when both dimensions are positive, so the view
            // must be measured again now.
            requestLayout();
            mMessageHandler.removeMessages(MSG_FORCE_PLAYBACK_ERROR);
            onPlaybackReady(mp);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        TagLogger.verbose(TAG, MARK + "onSeekComplete(" + mIsVirtual + "):" + mp.getCurrentPosition());

        if (mIsHLSPlayback) {
            // A re-seek issued here keeps the view virtual and muted until its own completion
            // arrives.
            restartSeek();

            // make sure playback starts playing
            if (!super.isPlaying()) {
                TagLogger.verbose(TAG, MARK + "HLS (seek) start");
                super.start();
            }

            // A one-time Nexus seek completes immediately instead of waiting for the position
            // check loop.
            if (mIsOneTimeSeek) {
                onSeekCompleteHLS();
            }

        } else {
            if (!restartSeek()) {
                resyncPlayback();
            } else {
                // keep machine in started state... don't pass virtual out to the player
                mIsVirtual = false;
            }

            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackSeekCompleted();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ((mVideoWidth > 0) && (mVideoHeight > 0)) {
            int width;
            int height;

            // The view fills its parent's size when it has a parent. The zoom controller's scale
            // then applies; for example, 1280x720 at 0.5 gives 640x360.
            View v = (View) getParent();

            if (v != null) {
                width = v.getWidth();
                height = v.getHeight();
            } else {
                width = getDefaultSize(mVideoWidth, widthMeasureSpec);
                height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            }

            // stores the size, if ever needed
            mVideoViewZoomController.setSurfaceSize(width, height);

            TagLogger.verbose(TAG, MARK + "onMeasure surface size: " + width + "," + height);
            TagLogger.verbose(TAG, MARK + "onMeasure video size: " + mVideoWidth + "," + mVideoHeight);

            float scaleFactor = mVideoViewZoomController.getScaleForMeasurement();
            int w = (int) ((float) mVideoWidth * scaleFactor);
            int h = (int) ((float) mVideoHeight * scaleFactor);

            TagLogger.verbose(TAG, MARK + "onMeasure: new dimension: " + w + "," + h);
            setMeasuredDimension(w, h);
        } else {
            TagLogger.verbose(TAG, MARK + "onMeasure: not known video size");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Called when playback is ready.
     * 
     * @param mp
     *            MediaPlayer.
     */
    private void onPlaybackReady(MediaPlayer mp) {
        TagLogger.verbose(TAG, MARK + "onPlaybackReady(" + mIsVirtual + ")");

        mIsPlaybackReady = true;

        if (mIsHLSPlayback) {
            if (mHLSRestartIsPlaying != null) {
                // This restores the play/pause wish captured in restart, which the pause() in
                // restart may have overwritten.
                this.mVirtualIsPlaying = mHLSRestartIsPlaying; // restore playback state after
                // resynchronization
                mHLSRestartIsPlaying = null;
            }

            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackReady();
            }

            if (mOnPlaybackReadyListener != null) {
                mOnPlaybackReadyListener.onPlaybackReady();
            }

            if (mVirtualCurrentSeekToPosition > 0) {
                TagLogger.verbose(TAG, MARK + "onPlaybackReady - seek to:" + mVirtualCurrentSeekToPosition);
                // super.seekTo bypasses the tracking in seekTo and leaves
                // mVirtualLastSeekToPosition unchanged. Unless the two already match, restartSeek
                // in onSeekComplete then issues a second, tracked seek to the same position.
                super.seekTo(mVirtualCurrentSeekToPosition);
                if (mOnPlaybackListener != null) {
                    mOnPlaybackListener.onPlaybackSeekStarted();
                }
            } else {
                resyncPlayback();
            }

            // normal player
        } else {
            if (!restartSeek()) {
                resyncPlayback();
            }

            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackReady();
            }

            if (mOnPlaybackReadyListener != null) {
                mOnPlaybackReadyListener.onPlaybackReady();
            }
        }
    }

    /**
     * Restarts seek if needed after virtual to non-virtual playback switch.
     * 
     * @return true if seek has been restarted, false otherwise.
     */
    private boolean restartSeek() {
        boolean restarted = false;
        TagLogger.verbose(TAG, MARK + "restartSeek(" + mVirtualLastSeekToPosition + ", " + mVirtualCurrentSeekToPosition + ")");

        // enforce re-seeks
        if (!mIsOneTimeSeek && mVirtualCurrentSeekToPosition != 0 && mVirtualLastSeekToPosition != mVirtualCurrentSeekToPosition) {
            TagLogger.verbose(TAG, MARK + "seek restarting to:" + mVirtualCurrentSeekToPosition);
            // mIsVirtual is cleared first, because otherwise seekTo would only record the
            // position.
            mIsVirtual = false;
            seekTo(mVirtualCurrentSeekToPosition);
            restarted = true;
        }

        return restarted;
    }

    /**
     * Resynchonize playback after virtual playback (HLS).
     */
    private void resyncPlayback() {
        TagLogger.verbose(TAG, MARK + "resyncPlayback(" + mIsVirtual + "):" + mVirtualIsPlaying);
        // This does nothing outside virtual state. mIsVirtual is cleared before pause() so the
        // pause reaches the engine and notifies the listener.
        if (mIsVirtual) {
            mIsVirtual = false;

            // enforce virtual playback out to video player
            if (mVirtualIsPlaying) {
                if (!super.isPlaying()) {
                    TagLogger.verbose(TAG, MARK + "resyncPlayback - doStart");
                    doStart();
                } else {
                    if (mOnPlaybackListener != null) {
                        mOnPlaybackListener.onPlaybackStarted();
                    }
                }
            } else {
                if (super.isPlaying()) {
                    TagLogger.verbose(TAG, MARK + "resyncPlayback - pause");
                    pause();
                }
            }
        }
    }

    /**
     * Get current position of media player.
     * 
     * @return Playback position.
     */
    private int currentPos() {
        // This reads the engine directly, past the virtual overrides, for the message handler.
        return super.getCurrentPosition();
    }

    /**
     * Check if media player is playing or not.
     * 
     * @return true if it is playing, false otherwise.
     */
    private boolean currentIsPlay() {
        return super.isPlaying();
    }

    /** Handler called when seek is completed. */
    public void onSeekCompleteHLS() {
        TagLogger.verbose(TAG, MARK + "onSeekCompleteHLS(" + mIsVirtual + ")");

        if (mIsHLSPlayback) {
            // If a re-seek was issued, the view stays virtual and muted. This method runs again
            // when that seek completes.
            if (!restartSeek()) {
                resyncPlayback();

                if (mIsOneTimeSeek) {
                    mIsOneTimeSeek = false;
                }

                // leave virtual state
                mIsVirtual = false;

                // restore volume - things are nice and quiet :)
                if (mVirtualVolume >= 0) {
                    setVolume(mVirtualVolume);
                }

                if (mOnPlaybackListener != null) {
                    mOnPlaybackListener.onPlaybackSeekCompleted();
                }
            }
        }
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#isPlaybackReady()
     */
    @Override
    public boolean isPlaybackReady() {
        return mIsPlaybackReady;
    }

    /**
     * On info listener.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Implements setter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#setOnInfoListener(android.media.MediaPlayer.OnInfoListener)
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;

        if (mMediaPlayer != null) {
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
        }
    }

    /**
     * Sets the isVirtual flag.
     */
    public void setIsVirtual(boolean value) {
        // This sets the flag directly, skipping the virtual/real transitions (volume, seek,
        // resync).
        this.mIsVirtual = value;
    }

    /**
     * Sets the isPlaybackReady flag.
     */
    public void setIsPlaybackReady(boolean value) {
        this.mIsPlaybackReady = value;
    }

    /**
     * Sets if Transcoding special handling should be enabled or not.
     * 
     * @param enabled
     *            boolean.
     */
    public void setIsSpecialTranscodingHandling(boolean enabled) {
        this.mIsSpecialTranscodeHandling = enabled;
    }

    /**
     * Holds the default duration to use if media.duration returns 0.
     */
    private int mDefaultDuration = -1;

    /**
     * Implements setter.
     * 
     * @see BaseVideoView#setDefaultDuration(int)
     */
    @Override
    public void setDefaultDuration(int durationMs) {
        mDefaultDuration = durationMs;
    }

    /**
     * Implements getter.
     * 
     * @see com.altarel.IMP.activity.video.BaseVideoView#getDefaultDuration()
     */
    @Override
    public int getDefaultDuration() {
        return mDefaultDuration;
    }

    @Override
    public void setPlaceholderImageURL(URL placeHolderImageUrl) {
    }

    @Override
    public boolean resetMediaPlayer(MediaPlayer player) {
        boolean isReset = false;
        try {
            // The given player takes priority; otherwise the one stored in onPrepared is used.
            // Exceptions from reset are swallowed, and the state below is cleared whether or not a
            // reset happened.
            MediaPlayer mediaPlayer = (player != null) ? player : mMediaPlayer;

            if (mediaPlayer != null) {
                mediaPlayer.reset();
                isReset = true;
            }
        } catch (Exception ex) {
            // swallow
        }

        if (mMessageHandler != null) {
            // The retry counter and seek loop values are cleared so that a new playback gets full
            // retry budgets.
            mMessageHandler.mDeferErrorRetryCount = 0;
            mMessageHandler.mCurrentPosition = 0;
            mMessageHandler.mPlayStartTime = 0;
            mMessageHandler.mPreviousPosition = 0;

            // kill pending messages
            mMessageHandler.removeMessages(MSG_FORCE_PLAYBACK_ERROR);
            mMessageHandler.removeMessages(MSG_HLS_CHECK_SEEK);
            mMessageHandler.removeMessages(MSG_CHECK_VIDEO_SIZE_CHANGED);
        }

        mLastPos = 0;
        mStartingPos = -1;
        mIsPlaybackReady = false;
        mVirtualIsPlaying = false;
        mIsOneTimeSeek = false;
        mVirtualCurrentSeekToPosition = 0;

        mIsOnVideoSizeChangedCallbackDone = false;

        mIsVirtual = false;
        mVirtualIsPlaying = false;

        return isReset;
    }
}
