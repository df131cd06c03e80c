/*
 * Plays the current list video full screen in a VideoView, either by giving its URI straight to
 * the view or, when the current node asks for streaming, by starting a StreamMedia helper and then
 * loading whatever path reaches playStreamFile. A Handler loop, playbackUpdater, refreshes the
 * seek bar and time text once a second; while streaming, it pauses playback and restarts the
 * helper whenever hitBuffer reports true. pausePosition carries state between calls: -1 makes
 * play() load the current item from scratch, and any other value makes it resume the video already
 * loaded. The activity observes the current node and stops itself on a disconnect message, and the
 * static singletone field lets dialog callbacks reach the live instance.
 */
package com.norritix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.norritix.core.Helper;
import com.norritix.core.StreamMedia;
import com.norritix.views.videos.VideoPlaybackHelper;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeMessage;

import java.util.Observable;
import java.util.Observer;

public class VideoFullscreenActivity extends Activity implements Observer {

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int DIALOG_MEDIA_LOADING_PROGRESS = 1000;
	/**
	 * Milliseconds between runs of playbackUpdater, passed to postDelayed.
	 */
	private static final int UPDATE_DELAY = 1000;

	static long lastPlayedVid = 0;
	/**
	 * Static, so it outlives this instance; set to System.nanoTime() each time play() or
	 * playStreamFile treats the video as a fresh load.
	 */
	static long lastLoadedPlayedVid = 0;

	private RelativeLayout rl1, rl2, rl3;
	private SurfaceView sv;
	private VideoView vv;
	private ImageView iv;
	private TextView timeTV;
	private SeekBar pb;
	private ToggleButton playPauseBtn, shuffleBtn, repeatBtn;
	private Button prevBtn, nextBtn;
	private Handler handler;
	/**
	 * Position in milliseconds to resume from; -1 means the current item has not been loaded yet,
	 * and init and stop set it that way.
	 */
	private int pausePosition = 0;
	/**
	 * Cleared in onPause so playbackUpdater stops posting itself, and set again in onResume.
	 */
	private boolean isActive = true;
	/**
	 * Tracks whether the managed loading dialog is up, so show and dismiss each run only on a real
	 * change.
	 */
	private boolean loadingMediaIsShown = false;

	private PowerManager.WakeLock wl;
	private StreamMedia streamingMediaPlayer;
	private NodeBase observedNode;

	/**
	 * Last position read by updatePlaybackStatus, already clamped to 0..duration; the error
	 * listener uses it to resume a broken stream.
	 */
	private int lastPos = 0;
	/**
	 * Set in onPause; onResume then seeks back to pausePosition and plays.
	 */
	private boolean paused = false;
	/**
	 * Set in onCreate and cleared in onDestroy, so callbacks that run after destruction see null
	 * and do nothing.
	 */
	public static VideoFullscreenActivity singletone;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_fullscreen);

		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE only exists from API level 9, so older versions keep
		// the default orientation.
		if (Helper.getSdkVersion() > 8) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		singletone = this;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on during playback; acquired in onResume and released in onPause.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"VideoFullscreenActivity");

		rl1 = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		rl2 = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		rl3 = (RelativeLayout) findViewById(R.id.RelativeLayout03);

		sv = (SurfaceView) findViewById(R.id.SurfaceView01);
		vv = (VideoView) findViewById(R.id.VideoView01);
		iv = (ImageView) findViewById(R.id.imageView1);

		pb = (SeekBar) findViewById(R.id.ProgressBar01);

		// The node is kept in observedNode so onDestroy removes the observer from this same node,
		// even if the current node changes later.
		NodeBase node = NorriTixActivity.singletone.getCurrentNode();
		node.addObserver(this);
		observedNode = node;
		// Seeking is offered only for local nodes; remote nodes get a hidden thumb and a disabled
		// bar.
		if (node.isLocalNode()) {
			pb.setEnabled(true);
		} else {
			pb.setThumb(new ColorDrawable(android.R.color.transparent));
			pb.setEnabled(false);
		}

		pb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; the progress that updatePlaybackStatus sets has fromUser
				// false, so the periodic refresh never feeds back into seekTo.
				if (NorriTixActivity.singletone.getCurrentNode()
						.isLocalNode() && fromUser)
					vv.seekTo(progress);
			}
		});
		timeTV = (TextView) findViewById(R.id.TimeTextView);
		shuffleBtn = (ToggleButton) findViewById(R.id.ShuffleButton);
		repeatBtn = (ToggleButton) findViewById(R.id.RepeatButton);

		handler = new Handler();

		// Starts with only the VideoView visible; the control panels rl2 and rl3 appear on tap or
		// when the video ends.
		sv.setVisibility(View.GONE);
		vv.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);

		rl2.setVisibility(View.GONE);
		rl3.setVisibility(View.GONE);

		shuffleBtn.setVisibility(View.GONE);
		repeatBtn.setVisibility(View.GONE);

		timeTV.setText("");

		repeatBtn.setChecked(VideoPlaybackHelper.isRepeat());
		shuffleBtn.setChecked(VideoPlaybackHelper.isShuffle());

		rl1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the video toggles both control panels; when they are shown, the play
				// button is synced to the view's real playing state.
				if (rl2.getVisibility() == View.GONE) {
					rl2.setVisibility(View.VISIBLE);
					rl3.setVisibility(View.VISIBLE);
					playPauseBtn.setChecked(vv.isPlaying());
				} else {
					rl2.setVisibility(View.GONE);
					rl3.setVisibility(View.GONE);
				}
			}
		});

		playPauseBtn = (ToggleButton) findViewById(R.id.PlayPauseButton);
		playPauseBtn.setChecked(true);

		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (vv.isPlaying()) {
						pause();
					} else
						play();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		Button btn = (Button) findViewById(R.id.StopButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stop(true, true);
			}
		});

		prevBtn = (Button) findViewById(R.id.PrevButton);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev();
			}
		});
		// Prev is enabled everywhere except index 0; updateButtons later applies the same rule
		// after each track change.
		prevBtn.setEnabled(VideoPlaybackHelper.current != 0);

		nextBtn = (Button) findViewById(R.id.NextButton);
		// Next is disabled only on the last index, e.g. with 5 videos and current 4; later updates
		// use VideoPlaybackHelper.canMoveNext instead.
		nextBtn.setEnabled(VideoPlaybackHelper.current == NorriTixActivity
				.getVideoList().count() - 1 ? false : true);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});

		shuffleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeShuffle();
			}
		});

		repeatBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeRepeat();
			}
		});

		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					// Rewinds to 0 and sets pausePosition to 0 rather than -1, so pressing play
					// restarts the same loaded video instead of reloading it.
					vv.seekTo(pausePosition = 0);
					vv.pause();

					updatePlaybackStatus();

					playPauseBtn.setChecked(false);
					rl2.setVisibility(View.VISIBLE);
					rl3.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// For async nodes, play() shows the loading spinner and this closes it once the
				// player is ready.
				if (NorriTixActivity.singletone != null
						&& NorriTixActivity.singletone.getCurrentNode()
								.isAsync())
					toggleLoadingDialog(false);
			}
		});

		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Every path returns true, which marks the error as handled so MediaPlayer does
				// not also call the completion listener.
				mp.reset();

				if (NorriTixActivity.singletone != null
						&& NorriTixActivity.singletone.getCurrentNode()
								.isAsync())
					toggleLoadingDialog(false);

				// For a streamed video, bufferStream tries to restart from the last known
				// position; if it does, no dialog is shown.
				if (bufferStream(lastPos))
					return true;

				// An unknown error with an IO extra is dropped without a dialog.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
						&& extra == MediaPlayer.MEDIA_ERROR_IO)
					return true;

				showErrorDialog(what);
				
				return true;
			}
		});
		init();
	}

	/**
	 * Builds the dialog on singletone, so nothing is shown after onDestroy; both OK and cancel
	 * finish the activity. A what of 0, as play() passes, gets the generic message.
	 */
	public void showErrorDialog(int what) {
		if (singletone == null)
			return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(singletone);
		
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) 
			alert.setMessage(getString(R.string.message_cant_play_video_format));
		else
			alert.setMessage(getString(R.string.message_cant_play_video));

		String sPath = NorriTixActivity.singletone
				.getVideoUri(VideoPlaybackHelper.current);

		Log.d("JalrorioVideo", "can't play: " + sPath);

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (singletone != null) {
					singletone.finish();
				}
			}
		});

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (singletone != null) {
							singletone.finish();
						}
					}
				});

		alert.show();
		return;
	}

	/**
	 * Restarts streaming from pos only for streaming nodes, with pos above 0 and more than 3 s
	 * before the end. With dur 60000, pos 58000 fails because 58000 >= 57000, while pos 30000
	 * pauses and stores 30000 in pausePosition for playStreamFile to seek to. It returns true even
	 * when restartPlayback reports false; only the spinner depends on that result.
	 */
	private boolean bufferStream(int pos) {
		if (!useStreaming() || pos <= 0)
			return false;

		int dur = streamingMediaPlayer.getDuration();

		if (pos >= dur - 3000)
			return false;

		vv.pause();

		pausePosition = pos;

		playPauseBtn.setChecked(false);

		if (streamingMediaPlayer.restartPlayback())
			toggleLoadingDialog(true);

		return true;
	}

	public void updateButtons() {
		prevBtn.setEnabled(VideoPlaybackHelper.current > 0);
		nextBtn.setEnabled(VideoPlaybackHelper.canMoveNext());
	}

	/**
	 * Re-posts itself only while isActive; an exception from updatePlaybackStatus skips the
	 * re-post and ends the loop until the next onResume.
	 */
	Runnable playbackUpdater = new Runnable() {
		public void run() {
			try {
				updatePlaybackStatus();

				if (isActive) {
					handler.postDelayed(playbackUpdater, UPDATE_DELAY);
				}
			} catch (Exception ex) {
			}
		}
	};

	protected void onPause() {
		super.onPause();

		isActive = false;
		paused = true;

		// Saved so onResume can seek back to the same spot.
		pausePosition = vv.getCurrentPosition();

		wl.release();

		// Closes the spinner so the flag and the managed dialog stay in step while the activity is
		// in the background.
		toggleLoadingDialog(false);

		NorriTixActivity.singletone.getVideosFullsizeView().reloadPreview();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so dialog callbacks still pending find no instance.
		singletone = null;

		if (observedNode != null) {
			observedNode.deleteObserver(this);
			observedNode = null;
		}
		if (streamingMediaPlayer != null)
			streamingMediaPlayer.interrupt();

		super.onDestroy();
	}

	public boolean fromResume = false;

	@Override
	protected void onResume() {
		super.onResume();

		// Makes stop() relaunch NorriTixActivity. prev and next clear it so track changes don't
		// relaunch.
		fromResume = true;

		isActive = true;
		// Starts the refresh loop; onPause stops it from re-posting itself.
		handler.post(playbackUpdater);

		wl.acquire();

		System.out.println("onResume 1");

		// Only after an earlier onPause; the first resume after onCreate relies on init() having
		// already started playback.
		if (paused) {
			System.out.println("onResume 2");
			vv.seekTo(pausePosition);
			play();
		}

		System.out.println("onResume 3");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through stop, which relaunches the main activity when fromResume is set and
		// then finishes.
		case KeyEvent.KEYCODE_BACK: {
			stop(true, true);
			return false;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void init() {
		// A fresh StreamMedia bound to this activity; pausePosition -1 makes the following play()
		// load the current item.
		streamingMediaPlayer = new StreamMedia();
		streamingMediaPlayer.setVideo(this);

		pausePosition = -1;
		System.out.println("init videofullscreen");
		play();
	}

	private void updatePlaybackStatus() {
		// Duration comes from the streaming helper for streaming nodes and from the VideoView
		// otherwise.
		int dur = !useStreaming() ? vv.getDuration() : streamingMediaPlayer
				.getDuration();

		if (pb.getMax() != dur) {
			pb.setMax(dur);
		}

		lastPos = vv.getCurrentPosition();
		// Out-of-range positions are treated as 0, e.g. dur 60000 with a reported 70000 gives
		// lastPos 0.
		if (lastPos < 0 || lastPos > dur)
			lastPos = 0;

		if (useStreaming() && vv.isPlaying()) {
			// When hitBuffer reports true, playback pauses at lastPos and startMediaPlayer is
			// called; playStreamFile seeks back to pausePosition.
			if (streamingMediaPlayer.hitBuffer(lastPos, dur)) {
				vv.pause();

				pausePosition = lastPos;

				streamingMediaPlayer.startMediaPlayer();
			}
		}

		pb.setProgress(lastPos);
		timeTV.setText(Helper.parseTime(pb.getProgress()) + "/"
				+ Helper.parseTime(pb.getMax()));

	}

	/**
	 * Pauses the background PlaybackService first so audio and video do not play together. It then
	 * resumes, starts streaming, or loads a URI, depending on pausePosition and useStreaming.
	 */
	public void play() {
		try {
			if (PlaybackService.singletone.getPlayback().isPlaying()) {
				PlaybackService.singletone.pause();
			}

			System.out.println("play 1 " + pausePosition);

			if (pausePosition != -1) {
				System.out.println("play 2");
				vv.start();
			} else {
				// Any previous stream is interrupted before a new one starts; the spinner stays up
				// until playStreamFile or an error closes it.
				if (useStreaming()) {
					String sPath = NorriTixActivity.singletone
							.getVideoUri(VideoPlaybackHelper.current);

					if (sPath.length() == 0) {
						Toast.makeText(this,
								getString(R.string.media_stream_failure),
								Toast.LENGTH_LONG).show();
						return;
					}

					ContentItem item = NorriTixActivity.singletone
							.getVideoItem(VideoPlaybackHelper.current);
					streamingMediaPlayer.interrupt();
					if (!streamingMediaPlayer.startStreaming(item)) {
						Toast.makeText(this,
								getString(R.string.media_stream_failure),
								Toast.LENGTH_LONG).show();
						return;
					}

					lastPos = 0;

					toggleLoadingDialog(true);
				} else {

					System.out.println("play 3");

					String sPath = NorriTixActivity.singletone
							.getVideoUri(VideoPlaybackHelper.current);

					// An empty path returns before the control panels and buttons are updated.
					if (sPath.length() == 0)
						return;

					lastLoadedPlayedVid = System.nanoTime();
					// From here on pausePosition is not -1, so later play() calls resume this
					// video instead of reloading it.
					pausePosition = 0;

					if (NorriTixActivity.singletone != null
							&& NorriTixActivity.singletone.getCurrentNode()
									.isAsync())
						toggleLoadingDialog(true);

					ContentItem item = NorriTixActivity.singletone.getVideoItem(VideoPlaybackHelper.current);

					// An item without a thumbnail shows the generic error dialog instead of being
					// loaded.
					if (!item.hasThumbnail()) {
						showErrorDialog(0);
					} else {
						Uri videoUri = Uri.parse(sPath);

						Log.d("JalrorioVideo", videoUri.toString());

						vv.setVideoURI(videoUri);
						vv.requestFocus();
						vv.start();
					}
				}
			}

			// Reached only when no early return happened: shows the playing state and hides the
			// controls.
			playPauseBtn.setChecked(true);
			rl2.setVisibility(View.GONE);
			rl3.setVisibility(View.GONE);

			updateButtons();
		} catch (Exception ex) {
			if (NorriTixActivity.singletone != null
					&& NorriTixActivity.singletone.getCurrentNode()
							.isAsync())
				toggleLoadingDialog(false);
			ex.printStackTrace();
		}
	}

	/**
	 * Loads sPath into the VideoView. A pausePosition above 0, as set by bufferStream or the
	 * hitBuffer branch, is kept and sought to after start; otherwise the video counts as a fresh
	 * load from 0.
	 */
	public void playStreamFile(String sPath) {
		try {
			toggleLoadingDialog(false);

			if (pausePosition <= 0) {
				lastLoadedPlayedVid = System.nanoTime();
				pausePosition = 0;
			}

			vv.setVideoURI(Uri.parse(sPath));
			vv.requestFocus();
			vv.start();

			if (pausePosition > 0) {
				vv.seekTo(pausePosition);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void pause() {
		try {
			// The position is read before pausing so that play() resumes from it.
			pausePosition = vv.getCurrentPosition();
			vv.pause();

			updatePlaybackStatus();

			playPauseBtn.setChecked(false);
		} catch (Exception ex) {
		}
	}

	/**
	 * isInterrupt also stops the streaming helper and its spinner; pausePosition -1 makes the next
	 * play() reload. Exceptions are swallowed, so a failure part-way may skip the relaunch or
	 * finish.
	 */
	public void stop(boolean withFinish, boolean isInterrupt) {
		try {
			if (isInterrupt && useStreaming()) {
				streamingMediaPlayer.interrupt();

				toggleLoadingDialog(false);
			}

			pausePosition = -1;
			vv.seekTo(0);
			vv.pause();

			updatePlaybackStatus();

			playPauseBtn.setChecked(false);

			if (fromResume) {
				Intent norriTix = new Intent(this, NorriTixActivity.class);
				startActivity(norriTix);
			}

			if (withFinish)
				finish();
		} catch (Exception ex) {
		}
	}

	public void prev() {
		try {
			// Cleared so the stop() below does not relaunch the main activity on a track change.
			fromResume = false;

			stop(false, true);

			// Shuffle jumps to a random item; otherwise it steps back one, and at index 0 playback
			// simply stays stopped.
			if (VideoPlaybackHelper.isShuffle()) {
				VideoPlaybackHelper.random();
				play();
			} else if (VideoPlaybackHelper.current > 0) {
				--VideoPlaybackHelper.current;
				pausePosition = -1;

				play();
			}

			updateButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void next() {
		try {
			fromResume = false;

			stop(false, true);
			pausePosition = -1;

			// VideoPlaybackHelper.next() decides whether there is a next item; when it returns
			// false, playback stays stopped.
			if (VideoPlaybackHelper.next()) {
				play();
			}

			updateButtons();
		} catch (Exception ex) {
		}
	}

	/**
	 * Falls back to direct VideoView playback when the main activity instance is gone.
	 */
	private boolean useStreaming() {
		return NorriTixActivity.singletone != null ? (NorriTixActivity.singletone
				.getCurrentNode().useStreamMediaPlayer()) : false;
	}

	private void changeShuffle() {
		// The button is set from the helper's state afterwards rather than from its own toggle, so
		// the two cannot drift apart.
		VideoPlaybackHelper.changeShuffle();
		shuffleBtn.setChecked(VideoPlaybackHelper.isShuffle());
	}

	private void changeRepeat() {
		VideoPlaybackHelper.changeRepeat();
		repeatBtn.setChecked(VideoPlaybackHelper.isRepeat());
	}

	/**
	 * Each call changes the dialog only if the flag differs, since dismissDialog throws
	 * IllegalArgumentException for a managed dialog that was never shown.
	 */
	public void toggleLoadingDialog(boolean val) {
		if (val) {
			if (!this.loadingMediaIsShown) {
				showDialog(DIALOG_MEDIA_LOADING_PROGRESS);
				this.loadingMediaIsShown = true;
			}
		} else {
			if (this.loadingMediaIsShown) {
				dismissDialog(DIALOG_MEDIA_LOADING_PROGRESS);
				this.loadingMediaIsShown = false;
			}
		}
	}

	private Dialog createMediaLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable, so only toggleLoadingDialog(false) closes it.
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.message_media_loading));
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {
		case DIALOG_MEDIA_LOADING_PROGRESS:
			dialog = createMediaLoadingDialog();
			break;
		default:
			// Ids other than the loading dialog go to the one-argument base version.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only NodeMessage payloads matter here; anything else, including null, is ignored.
		if (data == null || !(data instanceof NodeMessage))
			return;

		NodeMessage msg = (NodeMessage) data;

		if (msg.messageType == NodeMessage.NodeMessageType.NodeDisconnected) {
			// The spinner is closed only when the disconnected node is the current one, but
			// stop(true, true) runs for every disconnect message.
			if (NorriTixActivity.singletone != null
					&& NorriTixActivity.singletone.getCurrentNode() == msg.sourceNode)
				toggleLoadingDialog(false);

			stop(true, true);
		}
	}
}
