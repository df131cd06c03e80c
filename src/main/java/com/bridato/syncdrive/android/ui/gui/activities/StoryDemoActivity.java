/*
 * Plays a demo video with playback controls, keeps a progress bar visible until the video is
 * ready, and closes the screen when the video ends. On the first resume it also starts and binds
 * MusicService. Background music is paused once the service is connected and the video is
 * prepared, whichever happens last, because both onPrepared and onServiceConnected call
 * pauseMusicIfPlaying after checking the other's state. onDestroy releases the binding.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.minonia.mockable.android.media.MediaControllerFactory;
import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;

/**
 * This Activity runs the story Demo Video.
 */
public class StoryDemoActivity extends AbstractActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Set in onResume, so it is null if onPrepared runs earlier; onPrepared checks for that.
	 */
	protected ProgressBar progressBar;

	@Inject
	ApiConfigManager mApiConfigManager;

	@Inject
    MediaControllerFactory mMediaControllerFactory;
    
    @Inject
    UriUtils mUriUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs);
    }

    /**
     * Null until the service connects, and null again after a disconnect or onDestroy;
     * pauseMusicIfPlaying checks it before use.
     */
    MusicService musicService;
    /**
     * Set once the video is prepared and never reset; onServiceConnected reads it to pause music
     * when preparation happened before the connection.
     */
    public boolean prepared;
    /**
     * Non-null exactly while bound, which keeps repeated onResume calls from binding twice and
     * onDestroy from unbinding twice.
     */
    private MyServiceConnection mServiceConnection;

    @Override
	protected void onResume() {
		super.onResume();

		final VideoView videoView = (VideoView) findViewById(R.id.fl);

		progressBar = (ProgressBar) findViewById(R.id.gB);
        progressBar.setVisibility(View.VISIBLE);
		
		//create a media controller
        final MediaController controller = MediaControllerFactory.createMediaController(this);
		videoView.setOnPreparedListener(this);
	    videoView.setOnCompletionListener(this);

		//link the video view and the controller
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

        videoView.setVideoPath(mApiConfigManager.getConfigStringAL());

		videoView.start();
        
        // The service is started and bound once; the connection is kept and released in onDestroy.
        if (mServiceConnection == null) {
            Context context = getApplicationContext();
            // Because the service is started as well as bound, the later unbind does not by itself
            // stop it.
            context.startService(new Intent(context, MusicService.class));
            mServiceConnection = new MyServiceConnection(this);
            // Binding goes through the application context, so onDestroy must unbind through that
            // same context.
            context.bindService(new Intent(context, MusicService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
	}
    
    public static class MyServiceConnection implements ServiceConnection {
        public StoryDemoActivity activity;
        
        public MyServiceConnection(StoryDemoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.mLog.d("demoActivity", "MusicService Connected");
            // The cast expects the service's LocalBinder; any other binder type throws a
            // ClassCastException.
            activity.musicService = ((MusicService.LocalBinder)binder).getService();
            
            if (activity.prepared) {
                activity.pauseMusicIfPlaying();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.mLog.d("demoActivity", "MusicService Disconnected");
            activity.musicService = null;
        }
    };


    @Override
    protected void onDestroy() {
        if (mServiceConnection != null) {
            getApplicationContext().unbindService(mServiceConnection);
            mServiceConnection = null;
            musicService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The screen closes as soon as the video reaches its end.
        finish();
    }

    public final void pauseMusicIfPlaying() {
        if (musicService != null) {
            // Only a player reported as Playing is toggled, so music that is paused or stopped is
            // left alone.
            if (MusicPlayerListener.State.Playing == musicService.getPlayState()) {
                mLog.d("demoActivity", "MusicService Paused");
                musicService.togglePlayback();
            }            
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        prepared = true;
        
        pauseMusicIfPlaying();
    }
}
