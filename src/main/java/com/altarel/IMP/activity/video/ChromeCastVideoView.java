/*
 * Shows a thumbnail and title bar in place of video while a cast device plays the media, and
 * forwards playback commands to the ChromeController singleton. The player screen sets the item
 * with setMediaItem and the source with setVideoURI. Then start registers this view and the source
 * with the controller and asks it to play. The controller reports back through playbackReady,
 * playbackFinished, setIsPlaying and setLastKnownStreamDuration, which become listener callbacks
 * and cached state. Position and duration are cached so the last values can still be returned
 * after the cast session disconnects.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromeSessionDisconnectedException;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;
import com.altarel.util.Logger;

/**
 * Used to display ChromeCast information and control the player.
 */

public class ChromeCastVideoView extends RelativeLayout implements BaseVideoView, VolumeSeekBarControl.VolumeController
{
    public final static int VOLUME_RATIO  = 100;
    private static final String MARK = "chromecast: ";
	private URL mPlaceholderImageUrl;
	private View mChromeCastTextBar;
	private TextView mChromeCastTextBarText;
	private ImageView mChromeCastThumbnail;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private Uri mVideoUri;
	private int mDeliveryType;
	private BaseVideoView.OnPlaybackListener mOnPlaybackListener;
	private BaseVideoView.OnPlaybackReadyListener mOnPlaybackReadyListener;
	/**
	 * Last values read from the controller, returned while the session is disconnected.
	 */
	private int lastKnownStreamPosition = 0;
	private int lastKnownStreamDuration = 0;
    private MediaItem mItemToCast;
    /**
     * Time the last volume was sent to the device, or 0 before the first setVolume call; used to
     * throttle updates.
     */
    private long mTimeSinceLastVolumeUpdate = 0;
    /**
     * Starts true, so isPlaying reports false until setIsPlaying(true) is called; start does not
     * change it.
     */
    private boolean isPaused = true;
	
	private int mDefaultDuration = 0;
	
	public ChromeCastVideoView(Context context)
	{
		super(context);
		initialize(context);
	}
	public ChromeCastVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}
	public ChromeCastVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	public void setVideoURI(Uri videoUri, int deliveryType) 
	{
        mVideoUri = videoUri;
        mDeliveryType = deliveryType;
	}
	
	public void useHLSPlaybackMode() {
	}
	
	public boolean isHLSPlaybackMode() {
		return false;
	}
	
	public boolean isUseVolumeController() {
		return true;
	}

	@Override
	public void start() 
	{
        try {
            ChromeController cc = ChromeController.getInstance();

            // Set the current cast object.
            MediaItem currentItem = cc.getMediaItem();
            // Replaces the controller's cast item only when none is set or its persistent ID
            // differs, so starting the same item again does not reload it.
            if (currentItem == null || (!currentItem.getPersistentID().equals(mItemToCast.getPersistentID()))) {
                cc.setCastItem(mItemToCast, true);
            }

            // Tell the controller where to get media.
            cc.setVideoView(this);
            cc.setPlaybackSource(mVideoUri, mDeliveryType);

            // Tell the controller to play.
            cc.play();

            // Make the UI visible.
            createPlayerUI();

            cc.resumePlayback();
        } catch (Exception e) {
            Logger.error("RP-ChromeCast", e.getMessage(), e);
        }
	}
	
	public void suspendPlayer() {
		pause();
	}
	
	public void restart(boolean isPlay,int progressMSec) {
		seekTo(progressMSec);
		if (isPlay) {
			start();
		} else {
			pause();
		}
	}

	@Override
	public void seekTo(int miliseconds) 
	{
		Logger.debug("RP-VideoPlayer", "chromecast: seeking to:" + miliseconds);
        
        try {
        	// The seek-completed callback fires as soon as the controller accepts the request; if
        	// the controller throws, the listener is not told.
        	ChromeController.getInstance().seekTo(miliseconds);
            mOnPlaybackListener.onPlaybackSeekCompleted();
        } catch (Exception e) {
            Logger.error("RP-ChromeCast", "SeekTo failed!", e);
        }
	}

	@Override
	public int getCurrentPosition() 
	{
        try {
            // The controller's position is narrowed to int; a ChromeSessionDisconnectedException
            // leaves the cached value in place.
            lastKnownStreamPosition = (int)ChromeController.getInstance().getPosition();
        } catch (ChromeSessionDisconnectedException ex) {
            Logger.debug("RP-ChromeCast", "+returning position: " + lastKnownStreamPosition);
        }
        return lastKnownStreamPosition;
	}

	@Override
	public int getDuration() 
	{
        try {
        	int position = (int) ChromeController.getInstance().getDuration();
        	
        	// Non-positive durations are ignored, so a report of 0 while the stream loads does not
        	// wipe a known duration: 0 after 120000 still returns 120000.
        	if (position > 0)
        	{
        		lastKnownStreamDuration = position;
        	}
        	
            return lastKnownStreamDuration;
        } catch (ChromeSessionDisconnectedException ex) {
            Logger.debug("RP-ChromeCast", "*returning duration: " + lastKnownStreamDuration);
        }
        return lastKnownStreamDuration;
	}
	
	/**
	 * Lets the controller push a duration it learned itself, without the positive check that
	 * getDuration applies.
	 */
	public void setLastKnownStreamDuration(int duration)
	{
		lastKnownStreamDuration = duration;
	}

	@Override
	public void setMediaController(MediaController mediaController) 
	{
	}

	@Override
	public void pause() 
	{
		ChromeController.getInstance().pause();
        isPaused = true;
	}

	@Override
	public void stopPlayback() 
	{
        try {
		    ChromeController.getInstance().disconnect();
        } catch (Exception e) {
            Logger.error("RP-ChromeCast", e.getMessage(), e);
        }
	}

	@Override
	public void onDestroy() {
		Logger.debug("RP-ChromeCast", "chromecast: on destroy.");
	}

	@Override
	public boolean isPlaying() {
        return !isPaused;
	}

    public void setIsPlaying(boolean isPlaying) {
        isPaused = !isPlaying;
    }

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) 
	{
	}

	@Override
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) 
	{
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener)
	{
		mOnCompletionListener = onCompletionListener;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) 
	{
	}

	@Override
	public void setOnPlaybackListener(BaseVideoView.OnPlaybackListener listener) {
		mOnPlaybackListener = listener;
	}

	@Override
	public void setOnPlaybackReadyListener(BaseVideoView.OnPlaybackReadyListener listener) {
		mOnPlaybackReadyListener = listener;
	}
	
	@Override
	public VideoViewZoomController getVideoViewZoomController() {
		return null;
	}

	/**
	 * Calls onPlaybackReady on both listeners first and onPlaybackStarted last, so listeners see
	 * readiness before the start.
	 */
	public void playbackReady() 
	{
		if (mOnPlaybackListener != null)
		{
			mOnPlaybackListener.onPlaybackReady();
		}
		
		if (mOnPlaybackReadyListener != null)
		{
			mOnPlaybackReadyListener.onPlaybackReady();
		}
		
		if (mOnPlaybackListener != null)
		{
			mOnPlaybackListener.onPlaybackStarted();
		}
	}

    public void playbackFinished()
    {
        if (mOnCompletionListener != null)
        {
            // Passes null for the MediaPlayer because playback runs on the cast device, so
            // completion listeners must not dereference the argument.
            mOnCompletionListener.onCompletion(null);
        }
    }

	private void initialize(Context context) 
	{
		Logger.debug("RP-ChromeCast", "Initializing ChromeCast view.");
		
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates directly into this layout, so the views found below are this view's own
        // descendants.
        View v = li.inflate(R.layout.chromecast_layout, this);

        mChromeCastThumbnail = (ImageView)v.findViewById(R.id.chromeCastThumbnail);
		mChromeCastTextBar = v.findViewById(R.id.chromeCastTextBar);
		mChromeCastTextBarText = (TextView)v.findViewById(R.id.chromeCastTextBarText);
	}

	private void createPlayerUI() 
	{
        mChromeCastThumbnail.setVisibility(View.VISIBLE);
        mChromeCastThumbnail.setContentMode(2);
        mChromeCastThumbnail.setPlaceholderContentMode(1);
        mChromeCastThumbnail.setImageURL(mPlaceholderImageUrl);
	}

	@Override
	public boolean isPlaybackReady() 
	{
		return true;
	}

	public void setTitleBarText(String text) 
	{
		// A null title hides the bar with GONE so it takes no space; any non-null text, even an
		// empty one, shows it.
		if (text != null) {
            mChromeCastTextBarText.setText(text);
            mChromeCastTextBar.setVisibility(View.VISIBLE);
        } else {
            mChromeCastTextBar.setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        int orientation = this.getResources().getConfiguration().orientation;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Portrait gives a square at 70% of the width: width 1000 yields 700 by 700. Landscape
        // derives both sides from the height: height 1000 yields 700 wide by 600 high. The
        // incoming measure modes are kept.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = (int)(width * 0.7f);
            width = height;
        } else {
            width = (int)(height * 0.7f);
            height = (int)(height * 0.6f);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));   
    }

    public void setVolume(int volume) {
        // The first call only records the time, so that update is never sent because its delta is
        // 0.
        if (mTimeSinceLastVolumeUpdate == 0) {
            mTimeSinceLastVolumeUpdate = System.currentTimeMillis();
        }

        long currentTime = System.currentTimeMillis();
        long delta = currentTime - mTimeSinceLastVolumeUpdate;

        // Throttle volume updates sent to the cast device.
        if (delta > 100) {
            // Maps the 0 to 100 scale to the controller's fraction, so 45 becomes 0.45; getVolume
            // reverses this, truncating 0.456 to 45.
            double volumeRatio = ((double)volume)/100.0;
            ChromeController.getInstance().setVolume(volumeRatio);
            mTimeSinceLastVolumeUpdate = currentTime;
        }
    }

    public int getVolume() {
        return (int)(ChromeController.getInstance().getVolume()*VOLUME_RATIO);
    }

    public int getMaxVolume() {
        return VOLUME_RATIO;
    }

	public void setDefaultDuration(int duration) 
	{
		mDefaultDuration  = duration;
	}
	
	public int getDefaultDuration()
	{
		return mDefaultDuration;
	}

	public void setPlaceholderImageURL(URL url) 
	{
		mPlaceholderImageUrl = url;
	}

	public boolean resetMediaPlayer(MediaPlayer mp) {
		return true;
	}

    /*
    Sets the item that the chromecast component will play.
     */
    public void setMediaItem(MediaItem item) {
        mItemToCast = item;
    }

    /**
     * Clears the controller's view reference only if it still points at this view, so a view
     * registered later stays attached; the cast item is cleared in every case.
     */
    public void reset() {
        ChromeController cc = ChromeController.getInstance();
        if (cc != null && cc.getVideoView() == this) {
            cc.setVideoView(null);
        }
        mItemToCast = null;
    }
}
