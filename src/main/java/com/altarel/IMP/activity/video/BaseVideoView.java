/*
 * Declares the contract the player screen uses to drive a video surface, whether it renders
 * locally or hands playback to a cast device. Callers supply a URI with a delivery type, then
 * control playback through start, pause, seekTo and stopPlayback, with times in milliseconds. They
 * learn about progress through the MediaPlayer listener setters and the two nested listener
 * interfaces. Lifecycle hooks such as suspendPlayer, restart and onDestroy let the screen carry
 * the view through pauses and teardown.
 */
package com.altarel.IMP.activity.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;

import com.altarel.util.URL;

public interface BaseVideoView
{	
	static public final int ERROR_LOCALLY_NOT_PLAYABLE = 1776;
	static public final int ERROR_LOCALLY_NOT_PLAYABLE_EXTRA = 1783;
	static public final int ERROR_MEDIA_ERROR_UNKNOWN = 1;
	static public final int ERROR_MEDIA_ERROR_UNKNOWN_TRANSCODE_ISSUE = 1001;
	static public final int ERROR_MEDIA_ERROR_UNKNOWN_EXTRA_UNKNOWN = Integer.MIN_VALUE;
	
    /**
     * Receives playback state changes, seek progress, readiness and subtitle text;
     * ChromeCastVideoView fires onPlaybackReady before onPlaybackStarted.
     */
    public interface OnPlaybackListener
    {
        void onPlaybackStarted();
        void onPlaybackStopped();
        void onPlaybackPaused();

        void onPlaybackSeekStarted();
        void onPlaybackSeekCompleted();

        void onPlaybackReady();

        void showSubtitle(String subtitle);
    }
    
    public interface OnPlaybackReadyListener
    {
    	void onPlaybackReady();
    }
    
    void setDefaultDuration( int durationMSec );
    int getDefaultDuration();
    
    void setPlaceholderImageURL(URL url);
    
    int getDuration();
    
    int getCurrentPosition();
    
    void seekTo(int positionMSec);
    
    void start();
    
    void setVideoURI(Uri videoUri, int deliveryType);
    
    void useHLSPlaybackMode();
    
    boolean isHLSPlaybackMode();
    
    boolean isUseVolumeController();
    
    /**
     * Resumes at progressMSec and then plays or stays paused according to isPlay.
     */
    void restart(boolean isPlay,int progressMSec);
    
    void suspendPlayer();

    void setMediaController(MediaController mediaController);

    boolean isPlaying();

    void pause();

    void stopPlayback();

    void onDestroy();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    
    void setOnPlaybackListener(OnPlaybackListener listener);
    
    void setOnPlaybackReadyListener(OnPlaybackReadyListener listener);

    void setVisibility(int visibility);
    
    VideoViewZoomController getVideoViewZoomController();
    
    boolean isPlaybackReady();
    
    boolean resetMediaPlayer(MediaPlayer mp);
}
