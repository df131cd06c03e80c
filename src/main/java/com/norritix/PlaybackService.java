/*
 * Background service that owns a Playback player and publishes itself in a static singletone while
 * alive. onCreate builds the Playback, fires onCreateEvent, and when Helper.isAndroid40() holds it
 * registers a media-button receiver and a RemoteControlClient. Transport methods forward to
 * Playback. When the client exists, they also request or abandon audio focus and push the play
 * state and the current song's metadata. onDestroy releases the player and unregisters both.
 */
package com.norritix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.IBinder;

import com.norritix.core.Helper;
import com.norritix.core.OnEvent;
import com.norritix.views.music.Playback;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Set in onCreate and nulled in onDestroy, so it is null whenever the service is not running.
	 */
	public static PlaybackService singletone = null;

	private Playback playback;
	RemoteControlClient myRemoteControlClient;
	AudioManager myAudioManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service through singletone.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		singletone = this;
		playback = new Playback(this);
		// Fired after playback exists, so the listener can already call getPlayback.
		if (onCreateEvent != null)
			onCreateEvent.event();

		if(Helper.isAndroid40())
		{
			initRemoteControlClient();
		}

	}

	private void initRemoteControlClient() {
		// Built once; myAudioManager is set only here, so it stays null when this never runs.
		if (myRemoteControlClient == null) {
			ComponentName myEventReceiver = new ComponentName(this, RemoteControlEventReceiver.class);
			myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);
			// build the PendingIntent for the remote control client
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// Broadcast intent targeting RemoteControlEventReceiver, with request code 0 and no
			// flags.
			mediaButtonIntent.setComponent(myEventReceiver); PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
			// create and register the remote control client
			myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
			// Only the previous, next and play/pause keys are offered to the remote control.
			myRemoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
							RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
							RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

			myAudioManager.registerRemoteControlClient(myRemoteControlClient);
		}
		}




		@Override
	public void onDestroy() {
		super.onDestroy();
		singletone = null;

		playback.release();
		// Skipped when the remote control was never set up.
		if (myAudioManager != null) {
			myAudioManager.abandonAudioFocus(this);
			myAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
			myAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlEventReceiver.class));
		}
	}

	public Playback getPlayback() {
		return playback;
	}

	public void play() {
		if (playback != null) {
			playback.play();
			setRemoteClientPlay();
		}
	}

	public void next() {
		if (playback != null)
		{
			playback.next();
			setRemoteClientPlay();
		}
	}

	public void prev() {
		if (playback != null) {
			playback.prev();
			setRemoteClientPlay();
		}
	}

	public void play(SimplePlaylist playlist, int item) {
		if (playback != null) {
			playback.setNewPlaylist(playlist);
			playback.play(item);
			setRemoteClientPlay();
		}
	}

	/**
	 * Requests focus on every call and rewrites metadata; editMetadata(true) clears old values
	 * first, and a current song must exist.
	 */
	public void setRemoteClientPlay()
	{
		if (myRemoteControlClient != null)
		{
			myAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			SongItem item = playback.getCurrentSong();
			myRemoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, item.getArtist())
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.getAlbum())
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.getTitle())
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, item.getDuration())
					.apply();
		}

	}

	/**
	 * Pausing keeps audio focus; only stop abandons it.
	 */
	public void pause() {
		if (playback != null)
			playback.pause();
		if (myRemoteControlClient != null)
			myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
	}

	public void stop() {
		if (playback != null)
			playback.stop();
		if(myRemoteControlClient!=null)
		{
			myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			myAudioManager.abandonAudioFocus(this);
		}
	}

	public void showPlayingNotification(int notificationId, Notification notification) {
		// Runs the service in the foreground while the notification is shown.
		startForeground(notificationId, notification);
	}

	public void removePlayingNotification() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

	@Override
	public void onAudioFocusChange(int i) {

	}

	public ContentItem getCurrentSong()
	{
		return  playback.getCurrentSong();
	}

	public void updateCurrentSongIdx(int idx)
	{
		playback.updateCurrentSongIdx(idx);
	}

	/**
	 * Must be assigned before the service is created to be fired by onCreate.
	 */
	public static OnEvent onCreateEvent;

}
