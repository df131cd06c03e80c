package com.norritix.views.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.core.NotificationHelper;
import com.norritix.core.OnChangePlayableSource;
import com.norritix.core.OnEvent;
import com.norritix.core.OnPlaybackTimeProgress;
import com.norritix.core.StreamMedia;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.io.IOException;
import java.util.Random;

public class Playback {

	private Context context;

	private int lastSongInd = -1;
	private MediaPlayer mediaPlayer;
	private int pausePosition = 0;
	private OnEvent onPause; // maybe need array of onPause event. will listen
								// on pause button event and notify that play was
								// pressed
	// to all others
	private OnEvent onPlay; // maybe need array of onPlay event. will listen on
							// play button event and notify that pause was
							// pressed
	// to all others
	private OnEvent onStop;
	private OnEvent onError;
	private OnEvent onPrevious;
	private OnEvent onNext;
	private OnEvent onRelease;
	private OnChangePlayableSource onChangePlayableSource;
	private OnPlaybackTimeProgress onPlaybackTimeProgress;
	private boolean resetAfterError = false;
	// Kept so a replacement player can be given the same listeners.
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
	private MediaPlayer.OnInfoListener infoListener;

	private Handler playbackHandler;

	private boolean dontUpdateProgress = false;
	private long delayUntil = 0;

	private static final int TIME_PROGRESS_EVENT = 0;

	private static final int TIME_RESET_PROGRESS_EVENT = 1;
	private static final int SEEK_STARTED_EVENT = 2;
	private static final int SEEK_FINISHED_EVENT = 3;
	private static final int BUFFERING_START_EVENT = 4;
	private static final int BUFFERING_END_EVENT = 5;

	private Random rnd = new Random();

	private SimplePlaylist currentPlaylist;

	// Streaming player used for nodes that need stream media playback
	private StreamMedia streamingMediaPlayer;

	public Playback(Context context) {

		Log.d("Jalrorio", "creating Playback");
		this.context = context;
		mediaPlayer = new MediaPlayer();
		if (NorriTixActivity.singletone != null) {
			this.streamingMediaPlayer = NorriTixActivity.singletone
					.getMediaStreamer();
			this.streamingMediaPlayer.setPlayback(this);

			// TODO - maybe need to call notifyOnPlay etc. from stream mplayer -
			// need to see how the events will be delayed

			currentPlaylist = NorriTixActivity.singletone
					.getMusicPlaylist_temp();
		}

		mediaPlayer.setOnCompletionListener(completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				trackComplete();

			}

		});

		mediaPlayer
				.setOnSeekCompleteListener(seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Re-enable progress events once seeking is done.
						playbackHandler.sendEmptyMessage(SEEK_FINISHED_EVENT);
					}
				});

		// Suspend progress updates while the player is buffering.
		mediaPlayer.setOnInfoListener(infoListener = new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				boolean handled = false;
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					playbackHandler.sendEmptyMessage(BUFFERING_START_EVENT);
					handled = true;
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					playbackHandler.sendEmptyMessage(BUFFERING_END_EVENT);
					handled = true;
				}

				return handled;
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("Jalrorio", "mediaPlayer error: what=" + what
						+ " extra=" + extra);
				// Returning true marks the error handled: no reset and no completion callback
				// follow.
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					mp.release();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
					mediaPlayer.setOnInfoListener(infoListener);
					mediaPlayer.setOnErrorListener(this);
					resetAfterError = true;
					notifyOnError();
					return true;
				}

				// try to redo the buffering of the stream
				if (bufferStream(lastPos)) {
					return true;
				}

				// indicate to the players that we're in trouble but
				// be sure to reset the mplayer in case we're in error state
				mediaPlayer.reset();
				// The player was just reset and holds no data source, so the next play() must
				// re-prepare through _play(pausePosition) rather than seekTo/start.
				resetAfterError = true;
				notifyOnError();
				// Returning false makes MediaPlayer call the OnCompletionListener next, so
				// trackComplete runs and may move on to another song.
				return false;
			}

		});

		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// listener callbacks and the update thread both reach the player through this thread.
		playbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIME_PROGRESS_EVENT:

					// Progress ticks are dropped while a seek or buffering is in progress, and
					// until the delayUntil wall-clock deadline passes (5 s after a seek on a
					// non-local node, 2 s after buffering ends).
					if (dontUpdateProgress || delayUntil > System.currentTimeMillis()) {
						break;
					}
					try {
						synchronized (onPlaybackTimeProgress) {
							int duration;
							if (mediaPlayer != null
									&& onPlaybackTimeProgress != null
									&& lastSongInd != -1) { // this
															// prevents monitor
															// issues with
															// incorrect usage
															// of mplayer when
															// still loading
															// the initial song
								if (useStreaming()) {
									duration = streamingMediaPlayer
											.getDuration();
								} else {
									Log.d("Jalrorio",
											"mediaPlayer.getDuration");
									duration = mediaPlayer.getDuration();
								}

								// lastPos is also the position onError hands to bufferStream, so
								// it must hold the last sane value; anything outside 0..duration,
								// such as -1, becomes 0.
								lastPos = mediaPlayer.getCurrentPosition();
								if (lastPos < 0 || lastPos > duration) {
									lastPos = 0; // mediaplayer sometimes
													// provides broken values
								}
								onPlaybackTimeProgress.event(lastPos, duration);
							}
						}
					} catch (Exception e) {
						// event can be changed to null
					}
					break;
				case TIME_RESET_PROGRESS_EVENT:
					try {
						if (onPlaybackTimeProgress != null) {
							onPlaybackTimeProgress.event(0, 0);
						}
					} catch (Exception e) {
						// event can be changed to null
					}
					break;

				case SEEK_STARTED_EVENT:
					dontUpdateProgress = true;
					break;

				case SEEK_FINISHED_EVENT:
					dontUpdateProgress = false;
					ContentItem item =  currentPlaylist.getSongs().get(0);
					boolean isLocalNode = item.getNode().isLocalNode();
					if(!isLocalNode) {
						// Whether the node is local is taken from the first song in the playlist.
						delayUntil = System.currentTimeMillis()+5000;	
					}
					break;
					
				case BUFFERING_START_EVENT:
					dontUpdateProgress = true;
					break;
					
				case BUFFERING_END_EVENT:
					dontUpdateProgress = false;
					delayUntil = System.currentTimeMillis()+2000;
					break;
				}
			}
		};

		// Posts a progress tick about every second once the activity and its current node exist,
		// and polls every 500 ms until then. It exits when release() sets ended, or after more
		// than 5 consecutive failures.
		mUpdateThread = new Thread() {
			public void run() {
				int errors = 0;
				try {
					while (true) {
						if (ended) {
							break;
						}

						// The activity and its node may not be set up yet,
						// so we may have null here.
						// We need to wait for a valid node link.

						boolean nodeNotReady = false;
						if (NorriTixActivity.singletone != null) {
								synchronized (NorriTixActivity.singletone) {
									// Re-checks singletone inside the lock because the static
									// field can change between the outer check and acquiring it.
									nodeNotReady = NorriTixActivity.singletone == null
											|| NorriTixActivity.singletone
													.getCurrentNode() == null;
								}
						} else {
							nodeNotReady = true;
						}
						if (nodeNotReady) {
							sleep(500);
							// If we're not good to go, do not enter the
							// real processing loop.
							continue;
						}

						try {
							playbackHandler.sendEmptyMessage(TIME_PROGRESS_EVENT);
							sleep(1000);
							errors = 0;
						} catch (Exception e) {
							if (++errors > 5) {
								break; // abort. Can't recover.
							}

							// Try to salvage the app.
							Log.e("Playback Update Thread", e.toString());
							e.printStackTrace();

							// don't jump into a tight loop
							sleep(500);
						}
					}
				} catch (Exception e) {
					Log.e("Playback Update Thread", e.toString());
					e.printStackTrace();
				}
			}
		};

		// Kick the updater thread up as soon as every other piece of the
		// initialization has been completed
		mUpdateThread.start();
	}

	private int lastPos = 0;

	Thread mUpdateThread = null;

	/**
	 * Re-buffers a stream only when pos is past the start and more than 3 s before the end. With
	 * duration 180000, pos 178000 is past 177000, so this returns false. It returns true whether
	 * or not the restart succeeded.
	 */
	private boolean bufferStream(int pos) {
		if (useStreaming() && pos > 0) {
			int duration = streamingMediaPlayer.getDuration();
			if (pos < duration - 3000) {
				pause();
				// Overrides the position pause() just stored with the last progress-tick value, so
				// playStreamFile resumes from there.
				pausePosition = lastPos;
				boolean restarted = streamingMediaPlayer.restartPlayback();
				if (restarted) {
					NorriTixActivity.singletone.toggleLoadingDialog(true);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing when no song is selected. With shuffle it always moves on. At the last index it
	 * wraps to 0 with repeat and stops otherwise.
	 */
	public void trackComplete() {

		try {
			if (lastSongInd != -1) {
				if (isShuffle()) { // random anyway
					next();
				} else {
					if (lastSongInd == currentPlaylist.count() - 1) {
						if (isRepeat()) {
							play(0);
						} else {
							stop();
						}
					} else {
						next();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private boolean ended = false;

	/**
	 * The activity's current node decides when the activity exists. Otherwise the selected song's
	 * node decides. Returns false when there is no playlist or no song is selected.
	 */
	private boolean useStreaming() {
		boolean useStreaming = false;

		if (NorriTixActivity.singletone != null) {
			useStreaming = (NorriTixActivity.singletone.getCurrentNode()
					.useStreamMediaPlayer());
		} else if (currentPlaylist != null && lastSongInd >= 0) {
			ContentItem item = currentPlaylist.getSongs().get(lastSongInd);

			useStreaming = item.getNode().useStreamMediaPlayer();
		}

		return useStreaming;
	}

	public void setNewPlaylist(SimplePlaylist sp) {
		// Passing the same playlist instance does nothing. A different one stops playback before
		// the swap.
		if (sp != currentPlaylist) {
			stop();
			currentPlaylist = sp;
		}
	}

	public void release() {
		// The update thread notices this on its next loop pass and exits.
		ended = true;
		if (onRelease != null) {
			onRelease.event();
		}
		mediaPlayer.release();
	}

	public void play(int ind) {
		try {
			// Out-of-range indexes are ignored, and any exception, such as a null playlist, is
			// swallowed.
			if ((ind > -1 && ind < currentPlaylist.count())) {
				lastSongInd = ind;
				_play();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The first song whose URI matches is played. With no match, nothing changes.
	 */
	public void play(SongItem si) {
		int ind = -1;
		try {
			for (int i = 0; i < currentPlaylist.count(); i++) {
				if (currentPlaylist.getSongs().get(i).getUri().equals(si.getUri())) {
					ind = i;
					break;
				}
			}
			if (ind > -1 && ind < currentPlaylist.count()) {
				lastSongInd = ind;
				_play();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * If we have successfully buffered the a file locally, play it
	 * 
	 * @param mediaPath
	 */
	public void playStreamFile(String mediaPath) {
		try {
			NorriTixActivity.singletone.toggleLoadingDialog(false);

			Log.d("Jalrorio", "playStreamFile - mediaPlayer reset et al");
			mediaPlayer.reset();
			resetAfterError = false;

			mediaPlayer.setDataSource(mediaPath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Seeks after start() so playback resumes at the position saved by bufferStream or set
			// by _play(seekToPosition).
			if (pausePosition > 0) {
				mediaPlayer.seekTo(pausePosition);
			}
			notifyOnPlay();
			playbackHandler.sendEmptyMessage(TIME_PROGRESS_EVENT);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			notifyOnError();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			notifyOnError();
		} catch (IOException e) {
			e.printStackTrace();
			notifyOnError();
		} catch (Exception e) {
			e.printStackTrace();
			notifyOnError();
		}
	}

	private void notifyOnError() {
		if (onError != null) {
			onError.event();
		}

	}

	private void notifyOnPlay() {
		if (onPlay != null) {
			onPlay.event();
		}
		
		ContentItem song = getCurrentSong();		
		String songName = "";
		if (song != null)
			songName = song.getTitle();

		//Show the playback notification for the current song
		NotificationHelper.createSongPlaybackNotification(context, songName);
	}

	public void play() {
		boolean b = mediaPlayer.isPlaying();

		try {
			if (currentPlaylist.getSongs().size() > 0 && !b) {
				// With no song selected yet, shuffle picks a random one and otherwise playback
				// starts at the first.
				if (lastSongInd == -1) {
					if (isShuffle()) {
						random();
					} else {
						lastSongInd = 0;
						_play();
					}
				} else {
					if (resetAfterError) {
						_play(pausePosition);
					} else {

						Log.d("Jalrorio", "play - seekTo et al");
						// Resumes the still-prepared player at the saved position.
						mediaPlayer.seekTo(pausePosition); // this can take its
															// time
						mediaPlayer.start();
						notifyOnPlay();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _play() {
		_play(0);
	}

	// Resets the media player (or restarts streaming) before playing the
	// current song.
	private void _play(int seekToPosition) {
		ContentItem item;
		String mediaPath = "";
		try {
			if (useStreaming()) {
				// for streams, we need to stop existing stream playback
				if (isPlaying()) {
					streamingMediaPlayer.interrupt();
					// stop() sets pausePosition to 0, so it is assigned below only after this
					// call.
					stop(); // in some error cases, the reset
							// doesn't get called properly.
				}

				// and instead of setting a data source to a playback stream,
				// issue a request to start stream processing.
				mediaPath = currentPlaylist.getSongs().get(lastSongInd).getUri();

				if (mediaPath.length() == 0) {
					return; // Technically this is an error case we want to
							// catch in playlist prep.
				}

				item = currentPlaylist.getSongs().get(lastSongInd);

				// Streaming the new item will eventually call
				// playStreamFile to start playback.
				if (!streamingMediaPlayer.startStreaming(item)) {
					Toast.makeText(
							NorriTixActivity.singletone,
							NorriTixActivity.singletone
									.getString(R.string.media_stream_failure),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Read by playStreamFile once buffering finishes and playback can seek.
				pausePosition = seekToPosition;
				lastPos = 0;
				playbackHandler.sendEmptyMessage(TIME_RESET_PROGRESS_EVENT);
				NorriTixActivity.singletone.toggleLoadingDialog(true);

			} else {
				Log.d("Jalrorio", "_play - reset et al");
				// The player must be reset before setDataSource can be called again. This also
				// clears the after-error flag.
				mediaPlayer.reset();
				resetAfterError = false;

				item = null;
				// sanity check to avoid null pointer problems on the local
				// node.

				if (currentPlaylist != null
						&& currentPlaylist.getSongs() != null
						&& currentPlaylist.getSongs().size() > lastSongInd)
					item = currentPlaylist.getSongs().get(lastSongInd);

				if (item == null) {
					return;
				}
				mediaPath = item.getStreamingUri();

				if (mediaPath.length() == 0) {
					return; // Technically this is an error case we want to
							// catch in playlist prep.
				}

				// set data source
				mediaPlayer.setDataSource(mediaPath);
				mediaPlayer.prepare();
				if(seekToPosition>0) {
					Log.d("Jalrorio", "_play - seekTo");
					mediaPlayer.seekTo(seekToPosition); 
				}
						
				mediaPlayer.start();

				// for local media playing, we don't need indeterminate progress
				playbackHandler.sendEmptyMessage(TIME_PROGRESS_EVENT);

			}
			requestOnChangePlayableSource();
		} catch (Exception ex) {
			ex.printStackTrace();
			return; // avoid issuing a play notification
		}

		notifyOnPlay();
	}

	public void pause() {
		try {
			if (lastSongInd != -1) {
				// The position is only recorded once a song has been selected.
				pausePosition = mediaPlayer.getCurrentPosition();
			}
			Log.d("Jalrorio", "mediaPlayer.pause");
			mediaPlayer.pause();
		} catch (Exception e) {
			// ignore that the player is not yet started (still buffering);
		}
		if (onPause != null) {
			onPause.event();
		}
		
		//Remove Playback notification if present
		NotificationHelper.removeSongPlaybackNotification(context);
	}

	public void stop() {
		try {

			if (useStreaming()) {
				NorriTixActivity.singletone.toggleLoadingDialog(false);
			}
			pausePosition = 0;
			if (isPlaying()) {
				Log.d("Jalrorio", "stop - mediaPlayer seekTo 0 et al");
				// Stopping seeks to 0 and pauses rather than calling MediaPlayer.stop(). The
				// player stays prepared, so play() can resume with seekTo/start.
				mediaPlayer.seekTo(0);
				mediaPlayer.pause();
			}
			playbackHandler.sendEmptyMessage(TIME_PROGRESS_EVENT);
		} catch (Exception e) {
			// ignore that the player is not yet started (still buffering);
		}
		notifyOnStop();
	}

	private void notifyOnStop() {
		if (onStop != null) {
			onStop.event();
		}
		//Remove Playback notification if present
		NotificationHelper.removeSongPlaybackNotification(context);
	}

	public void random() {
		try {
			int ind = rnd.nextInt(currentPlaylist.count());
			// Draws again until the index differs from the current one. A one-song playlist exits
			// at once, and an empty one makes nextInt throw, which is swallowed.
			while (ind == lastSongInd && currentPlaylist.count() > 1) {
				ind = rnd.nextInt(currentPlaylist.count());
			}
			lastSongInd = ind;
			_play();
		} catch (Exception e) {
		}
	}

	public void prev() {
		try {
			if (isShuffle()) {
				random();
			} else {
				// At the first song this replays it rather than wrapping.
				if (lastSongInd > 0) {
					lastSongInd--;

				}
				_play();
			}
		} catch (Exception e) {
		}
		// Fires even when switching songs failed.
		if (onPrevious != null) {
			onPrevious.event();
		}
	}

	public void next() {
		try {
			if (isShuffle()) {
				random();
			} else {

				// At the end of the list, repeat wraps to the first song. Otherwise playback stops
				// and the index stays put.
				if (lastSongInd == currentPlaylist.count() - 1) {
					if (isRepeat()) {
						lastSongInd = 0;
						_play();
					} else {
						stop();
					}
				} else {
					lastSongInd++;
					_play();
				}

			}
		} catch (Exception e) {
		}
		if (onNext != null) {
			onNext.event();
		}
	}

	// currently for UI use
	public SongItem getCurrentSong() {
		// Returns null when nothing is selected or the index lies past the end of the playlist.
		// The cast assumes every entry is a SongItem.
		return (lastSongInd != -1 && lastSongInd < currentPlaylist.count()) ? 
				(SongItem) currentPlaylist.getSongs().get(lastSongInd): null;
	}

	// currently valid not for stop state (useless)
	public void requestOnChangePlayableSource() {
		if (onChangePlayableSource != null && currentPlaylist != null
				&& currentPlaylist.getSongs() != null && lastSongInd >= 0
				&& lastSongInd < currentPlaylist.getSongs().size()) {
			SongItem ss = (SongItem) currentPlaylist.getSongs().get(lastSongInd);
			onChangePlayableSource.event(ss.getTitle(), ss.getArtist(),
					ss.getAlbum(), ss.getAlbumArt());
		}
	}

	// on activity recreate
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void setCurrentPlaylist(SimplePlaylist currentPlaylist) {
		this.currentPlaylist = currentPlaylist;
	}

	public SimplePlaylist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void setOnPlaybackTimeProgress(
			OnPlaybackTimeProgress onPlaybackTimeProgress) {
		synchronized (this) {
			this.onPlaybackTimeProgress = onPlaybackTimeProgress;
		}
	}

	public OnPlaybackTimeProgress getOnPlaybackTimeProgress() {
		return onPlaybackTimeProgress;
	}

	public void setOnPlay(OnEvent onPlay) {
		this.onPlay = onPlay;
	}

	public OnEvent getOnPlay() {
		return onPlay;
	}

	public void setOnPause(OnEvent onPause) {
		this.onPause = onPause;
	}

	public OnEvent getOnPause() {
		return onPause;
	}

	public void setOnStop(OnEvent onStop) {
		this.onStop = onStop;
	}

	public void setOnError(OnEvent onError) {
		this.onError = onError;
	}

	public OnEvent getOnStop() {
		return onStop;
	}

	public void setOnPrevious(OnEvent onPrevious) {
		this.onPrevious = onPrevious;
	}

	public OnEvent getOnPrevious() {
		return onPrevious;
	}

	public void setOnNext(OnEvent onNext) {
		this.onNext = onNext;
	}

	public OnEvent getOnNext() {
		return onNext;
	}

	public void setOnRelease(OnEvent onRelease) {
		this.onRelease = onRelease;
	}

	public OnEvent getOnRelease() {
		return onRelease;
	}

	public void setShuffle(boolean isShuffle) {
		// Shuffle and repeat are persisted through the activity's preferences editor and read back
		// from NorriTixActivity.preferences.
		NorriTixActivity.singletone.editor.putBoolean("shuffle", isShuffle);
		NorriTixActivity.singletone.editor.commit();
	}

	public void changeShuffle() {
		setShuffle(!isShuffle());
	}

	public boolean isShuffle() {
		return NorriTixActivity.preferences.getBoolean("shuffle", false);
	}

	public void setRepeat(boolean isRepeat) {
		NorriTixActivity.singletone.editor.putBoolean("repeat", isRepeat);
		NorriTixActivity.singletone.editor.commit();
	}

	public void changeRepeat() {
		setRepeat(!isRepeat());
	}

	public boolean isRepeat() {
		return NorriTixActivity.preferences.getBoolean("repeat", false);
	}

	public void setOnChangePlayableSource(
			OnChangePlayableSource onChangePlayableSource) {
		this.onChangePlayableSource = onChangePlayableSource;
	}

	public OnChangePlayableSource getOnChangePlayableSource() {
		return onChangePlayableSource;
	}

	public void removeListeners() {
		playbackHandler.removeCallbacks(Thread.currentThread());
		playbackHandler.removeCallbacks(mUpdateThread);

		setOnPlaybackTimeProgress(null);

		setOnChangePlayableSource(null);
		setOnPlay(null);
		setOnPause(null);
		setOnStop(null);
		setOnPrevious(null);
		setOnNext(null);
		setOnRelease(null);

	}

	void seekTo(int msec) {

		if (mediaPlayer != null) {
			Log.d("Jalrorio", "seekTo");
			mediaPlayer.seekTo(msec);
			playbackHandler.sendEmptyMessage(SEEK_STARTED_EVENT);
		}
	}

	public int getPlaybackTimeProgress() {
		// Returns 0 while paused or stopped, not the paused position.
		return (mediaPlayer != null && mediaPlayer.isPlaying()) ? 
				mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Changes the selection and notifies listeners without starting playback.
	 */
	public void updateCurrentSongIdx(int lastSongInd) {
		this.lastSongInd = lastSongInd;
		requestOnChangePlayableSource();
	}

}
