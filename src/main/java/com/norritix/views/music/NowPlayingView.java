/*
 * Drives a now-playing screen from the shared PlaybackService instance. The constructor looks up
 * the widgets, fills the track labels and wires the seek bar and buttons; each button handler
 * calls into the service, then refreshes the prev/next buttons and stamps an interaction time.
 * init syncs the toggle states and registers callbacks on the playback object, whose time-progress
 * callback sizes and moves the seek bar and fills the time label. The seek bar listener and that
 * callback share the needUpdateProgress flag. The click handlers and init use
 * PlaybackService.singletone and its playback without null checks, so both must exist before they
 * run.
 */
package com.norritix.views.music;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norritix.NorriTixActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.core.Helper;
import com.norritix.core.OnEvent;
import com.norritix.core.OnPlaybackTimeProgress;
import com.norritix.views.DefaultView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.MemoryCache;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

/**
 * This class is a "Now Playing" UI chrome view.
 * @category Views
 */
public class NowPlayingView extends DefaultView {
	private SeekBar progressBar;
	/**
	 * Wall-clock milliseconds of the last user action, set by bumpTimer and read through
	 * getLastBump; it stays 0 until the first action.
	 */
	long lastBump = 0;
	private ToggleButton playPauseBtn;
	private Button prevBtn;
	private Button nextBtn;
	private Button stopBtn;
	private ToggleButton repeatBtn;
	private ToggleButton shuffleBtn;
	private ImageView coverIV;
	private TextView songTV;
	private TextView artistTV;
	private TextView albumTV;
	private TextView timeTV;
	/**
	 * False while the user drags the seek bar. The progress callback then moves only the secondary
	 * progress, so the thumb is not pulled away mid-drag.
	 */
	private boolean needUpdateProgress;
	
	public NowPlayingView(View rootView, RelativeLayout globalLayout) {
		super(rootView, globalLayout);
		progressBar = (SeekBar)rootView.findViewById(R.id.ProgressBar01);
		needUpdateProgress = true;
		playPauseBtn = (ToggleButton)rootView.findViewById(R.id.PlayPauseButton);
		prevBtn = (Button)rootView.findViewById(R.id.PrevButton);
		nextBtn = (Button)rootView.findViewById(R.id.NextButton);
		stopBtn = (Button)rootView.findViewById(R.id.StopButton);
		repeatBtn = (ToggleButton)rootView.findViewById(R.id.RepeatButton);
		shuffleBtn = (ToggleButton)rootView.findViewById(R.id.ShuffleButton);
		coverIV = (ImageView)rootView.findViewById(R.id.CoverImageView);
		songTV = (TextView)rootView.findViewById(R.id.SongTextView);
		artistTV = (TextView)rootView.findViewById(R.id.ArtistTextView);
		albumTV = (TextView)rootView.findViewById(R.id.AlbumTextView);
		timeTV = (TextView)rootView.findViewById(R.id.TimeTextView);
		
		
		// Each link of the chain is checked because the view may be built before playback exists.
		// Without a current song the labels show the no-media text and the cover is left as it is.
		if (PlaybackService.singletone != null &&
			PlaybackService.singletone.getPlayback() != null &&
			PlaybackService.singletone.getPlayback().getCurrentSong() != null) {
			SongItem song = PlaybackService.singletone.getPlayback().getCurrentSong();
			songTV.setText(song.getTitle());
    		artistTV.setText(song.getArtist());
    		albumTV.setText(song.getAlbum());
    		timeTV.setVisibility(View.VISIBLE);
    		setAlbumArt(song.getAlbumArt());
		} else {
			songTV.setText(songTV.getContext().getString(R.string.label_no_media));
    		artistTV.setText("");
    		albumTV.setText("");
    		timeTV.setText("");
		}

//		progressBar
		if (progressBar != null) {
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Reset before anything else, so the progress callback resumes thumb updates
					// even when no seek happens.
					needUpdateProgress = true;
					Playback playback = PlaybackService.singletone.getPlayback();
					SongItem song = playback.getCurrentSong();
					int maxValue = seekBar.getMax();
					// Read before seeking, so the track is only resumed if it was already playing.
					// A max of 0 means no duration has been reported yet, and the seek is then
					// skipped.
					boolean needResume = playback.isPlaying();
					if (song != null && maxValue != 0) {
						// The bar's max is set from the reported duration, so its progress value
						// is passed to seekTo unchanged.
						playback.seekTo(seekBar.getProgress());
						seekBar.setSecondaryProgress(seekBar.getProgress());
						
						if (needResume) {
							PlaybackService.singletone.play();
						}
					}
					bumpTimer();
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					needUpdateProgress = false;
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});
		}
//		repeatBtn
		repeatBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle's checked state is read back from playback after the change, so the
				// button shows the real repeat state rather than whatever the click toggled it to.
				PlaybackService.singletone.getPlayback().changeRepeat();
				repeatBtn.setChecked(PlaybackService.singletone.getPlayback().isRepeat());
				updateButtons();
				bumpTimer();
			}
		});
//    	shuffleBtn
    	shuffleBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			PlaybackService.singletone.getPlayback().changeShuffle();
    			shuffleBtn.setChecked(PlaybackService.singletone.getPlayback().isShuffle());
    			updateButtons();
    			bumpTimer();
    		};
		});
//    	playPauseBtn
    	playPauseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The branch follows the playback state, not the toggle's own checked state, which
				// the click has already flipped.
				if (PlaybackService.singletone.getPlayback().isPlaying()) {
					PlaybackService.singletone.pause();
					playPauseBtn.setChecked(false);
					updateButtons();
				} else {
					PlaybackService.singletone.play();
					playPauseBtn.setChecked(true);
				}
				bumpTimer();
			}
		});
//    	stopBtn
    	stopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlaybackService.singletone.stop();
				playPauseBtn.setChecked(false);
				updateButtons();
				bumpTimer();
			}
		});
//    	prevBtn
    	prevBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				// A playing track whose progress is above 1000 is restarted instead of skipped.
				// For example, progress 4500 seeks to 0, while progress 800, or a paused track,
				// calls prev().
				if (PlaybackService.singletone.getPlayback().isPlaying() &&
					PlaybackService.singletone.getPlayback().getPlaybackTimeProgress() > 1000) {
					PlaybackService.singletone.getPlayback().seekTo(0);
				} else {
					PlaybackService.singletone.prev();
				}
				updateButtons();
				bumpTimer();
    			
    		};
		});
//		nextBtn
    	nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlaybackService.singletone.next();
				updateButtons();
				bumpTimer();
			}
		});
	}
	
	@Override
	public void init() {
		super.init();
		
		// The toggles are brought in line with the current playback before the callbacks are
		// registered.
		repeatBtn.setChecked(PlaybackService.singletone.getPlayback().isRepeat());
		shuffleBtn.setChecked(PlaybackService.singletone.getPlayback().isShuffle());
		playPauseBtn.setChecked(PlaybackService.singletone.getPlayback().isPlaying());
		setPlaybackListeners();
	}

	@Override
	public void cancelMultipleSelect() {

	}

	@Override
	public void deselectAll() {

	}

	@Override
	protected ArrayList<ContentItem> getSelected() {
		return null;
	}
	
	/**
	 * Album art from an async node is fetched by an ImageDownloader after the old image is
	 * cleared. Other art is parsed as a URI and loaded synchronously. A null or empty URL gives
	 * the default art, and any exception is only logged.
	 */
	private void setAlbumArt(String aaUrl) {
		try {
			boolean needDefault = true;
			if (aaUrl != null && aaUrl.length() > 0) {
				if (NorriTixActivity.singletone.getCurrentNode().isAsync()) {
					coverIV.setImageBitmap(null);
					ImageDownloader idl = new ImageDownloader(coverIV, NorriTixActivity.singletone);
					idl.execute(NorriTixActivity.singletone.getCurrentNode(), aaUrl, MemoryCache.ImageType.THUMBNAIL);
				} else {
					Uri albumArt = Uri.parse(aaUrl);
		    		coverIV.setImageURI(albumArt);
				}

				needDefault = false;
			}

    		// This also covers a synchronous load that produced no drawable. In the async branch
    		// the image was cleared just above, so the default is set there as well.
    		if (needDefault || coverIV.getDrawable() == null) {
    			coverIV.setImageResource(R.drawable.default_album);
    		}

			
		} catch (Exception e) {
			Log.e("SetAlbumArt", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * If the service or its playback is missing, this shows no-media and returns before
	 * registering any callback. If there is no current song, the labels keep their text but the
	 * callbacks are still registered.
	 */
	public void setPlaybackListeners() {
		if (PlaybackService.singletone != null &&
		    PlaybackService.singletone.getPlayback() != null) {
		    SongItem song = PlaybackService.singletone.getPlayback().getCurrentSong();
		    if (song != null) {
    			songTV.setText(song.getTitle());
    			artistTV.setText(song.getArtist());
    			albumTV.setText(song.getAlbum());
    			timeTV.setVisibility(View.VISIBLE);
    			setAlbumArt(song.getAlbumArt());
		    }
		} else {
			setNoMedia();
			return;
		}
		PlaybackService.singletone.getPlayback().setOnPlaybackTimeProgress(new OnPlaybackTimeProgress() {
			
			@Override
			public void event(int currentPosition, int duration) {
				// Durations above 10000000 hide the time label and zero the bar instead of being
				// shown.
				if (duration > 10000000) {
					timeTV.setVisibility(View.INVISIBLE);
					progressBar.setProgress(0);
					return;
				}
				// The max is changed only when the duration differs, so it is set once per track
				// rather than on every tick.
				if (progressBar.getMax() != duration) {
					progressBar.setMax(duration);
				}
				// The secondary progress always follows playback, so the real position stays
				// visible while the user drags the thumb.
				progressBar.setSecondaryProgress(currentPosition);
				if (needUpdateProgress) {
					progressBar.setProgress(currentPosition);
				}
				timeTV.setVisibility(View.VISIBLE);
				timeTV.setText(Helper.parseTime(currentPosition) + "/" + Helper.parseTime(duration));
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnPlay(new OnEvent() {
			
			@Override
			public void event() {
				onPlay();
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnPause(new OnEvent() {
			
			@Override
			public void event() {
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnStop(new OnEvent() {
			
			@Override
			public void event() {
			}
		});
		
		// On a playback error the title stays, the artist line shows the unsupported-format
		// message, the time is hidden and the play toggle is unchecked. The same text also appears
		// in a long toast.
		PlaybackService.singletone.getPlayback().setOnError(new OnEvent() {
			
			@Override
			public void event() {
				ContentItem song = PlaybackService.singletone.getPlayback().getCurrentSong();
				String title = "";
				if (song != null) {
					title = song.getTitle();
				}
				String message = songTV.getContext().getString(R.string.message_format_not_supported);
				songTV.setText(title);
				artistTV.setText(message);
				albumTV.setText("");
				timeTV.setVisibility(View.INVISIBLE);
				playPauseBtn.setChecked(false);
				String toastMessage = title + ": " + message;
				Toast.makeText(songTV.getContext(), toastMessage, Toast.LENGTH_LONG).show();
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnPrevious(new OnEvent() {
			
			@Override
			public void event() {
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnNext(new OnEvent() {
			
			@Override
			public void event() {
			}
		});
		
		PlaybackService.singletone.getPlayback().setOnRelease(new OnEvent() {
			
			@Override
			public void event() {
			}
		});
	}

	@Override
	public BaseAdapter getAdapter() {
		// stub function.
		return null;
	}
    
    public void setNoMedia() {
    	songTV.setText(songTV.getContext().getString(R.string.label_no_media));
		artistTV.setText("");
		albumTV.setText("");
		timeTV.setText("");
		// Resource id 0 leaves the cover empty instead of showing the default art used by
		// setAlbumArt.
		coverIV.setImageResource(0);
    }

	public void onPlay() {
		System.out.println("play");
		playPauseBtn.setChecked(true);
		updateButtons();
	}
	
	public void onChangePlayableSource(String song, String artist, String album, String albumArt) {
		songTV.setText(song);
		artistTV.setText(artist);
		albumTV.setText(album);
		timeTV.setVisibility(View.VISIBLE);
		// The play toggle is taken from the playback state, not assumed to be on after a source
		// change.
		playPauseBtn.setChecked(PlaybackService.singletone.getPlayback().isPlaying());
		setAlbumArt(albumArt);
	}

	@Override
	public void resetData() {
		// This method is not used.
		
	}
	
	@Override
	public void showView() {
		super.showView();
		updateButtons();
	}
	
	public void bumpTimer() {
		lastBump = System.currentTimeMillis();
	}
	
	public long getLastBump() {
		return lastBump;
	}
	/**
	 * Next is enabled when the current song is before the last playlist entry, and prev when it is
	 * after the first. Repeat or shuffle enables both. For example, with 5 songs and index 4, next
	 * is disabled and prev is enabled. A song missing from the playlist gives index -1 and
	 * disables both unless repeat or shuffle is on.
	 */
	public void updateButtons() {
		if (PlaybackService.singletone == null ||
			PlaybackService.singletone.getPlayback() == null) {
				return;
		}
		SimplePlaylist spl = PlaybackService.singletone.getPlayback().getCurrentPlaylist();
		int index = -1;
		SongItem song = PlaybackService.singletone.getPlayback().getCurrentSong();
		if (spl != null && song != null) {
			index = spl.getSongs().indexOf(song);
		}
		boolean cyrcling = false;
		if (PlaybackService.singletone.getPlayback().isRepeat() ||
			PlaybackService.singletone.getPlayback().isShuffle()) {
				cyrcling = true;
		}
		
		boolean enableNext = false;
		boolean enablePrev = false;
		
		// An index of 0 or more can only come from a non-null playlist, so count() is not reached
		// with a null spl.
		if (index >= 0 && index < (spl.count() - 1)) {
			enableNext = true;
		}
		if (index > 0) {
			enablePrev = true;
		}
		nextBtn.setEnabled(enableNext || cyrcling);
		prevBtn.setEnabled(enablePrev || cyrcling);
		
	}
}
