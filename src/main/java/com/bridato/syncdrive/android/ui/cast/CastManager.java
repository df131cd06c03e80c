/*
 * Connects a cast controller to an on-screen play/pause control and to the music service. It
 * listens to the controller for app-connection and media events. It keeps a small playback state
 * (Stopped, Playing, Paused) together with the item being cast, and mirrors that state into the
 * optional ImageView and ProgressBar supplied by setViews. connect registers the listener and
 * binds to MusicService, and disconnect undoes both. selectItem and cast decide whether to start
 * casting a new item or to play, pause or toggle the current one.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.MediaDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.minonia.mockable.android.content.IntentFactory;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;

import javax.inject.Inject;

public class CastManager implements ServiceConnection, CastControllerListener {

	protected Context context;

	private final CastController castController;

	protected IntentFactory intentFactory;

	ImageView imageView;

	protected ProgressBar progressBar;

	/**
	 * Counts successful bindService calls so that unbindFromService only unbinds when a binding
	 * exists; onServiceDisconnected resets it to zero.
	 */
	private int bindCount = 0;

	MediaDescriptionItem castItem;

	private State state = State.Stopped;

	/**
	 * Flipped by toggle. While it is true, selecting the current item flips it back instead of
	 * playing or pausing.
	 */
	private boolean toggled;

	MusicService musicService;

	private BaseActivityUtils activityUtils;

	public ApiConfigManager apiConfigManager;

	@Inject
	public CastManager(CastController castController, ApiConfigManager apiConfigManager, IntentFactory intentFactory,
			BaseActivityUtils activityUtils, Context context) {
		this.castController = castController;
		this.apiConfigManager = apiConfigManager;
		this.activityUtils = activityUtils;
		this.intentFactory = intentFactory;
		// Only the application context is kept, so the manager does not hold on to the activity or
		// service that supplied the context.
		this.context = context.getApplicationContext();
	}

	@Override
	public final void onAppStatusChanged(CastControllerListener.AppStatus status) {
		if (CastControllerListener.AppStatus.APP_CONNECTED == status) {
			if (castItem != null) {
				// When the receiver app connects after casting was requested, the pending item is
				// sent again through startCasting.
				startCasting(castItem);
			}
		} else if (CastControllerListener.AppStatus.APP_DISCONNECTED == status) {
			if (imageView != null) {
				setStateImage(R.drawable.cast_disconnected, State.Stopped);
				// After the view shows the disconnected icon it is dropped, so later events update
				// only state until setViews is called again.
				imageView = null;
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onTvStatusChanged(CastControllerListener.TVStatus status) {
		// no-op
	}

	@Override
	public final void onMediaEvent(MediaEvent event, Device device) {
		Log.d("CastGalleryManager", event.getEventName());
		switch (event.getEventName()) {
		case "play":
			setStateImage(R.drawable.cast_pause, State.Playing);
			break;
		case "pause":
			setStateImage(R.drawable.cast_play, State.Paused);
			break;
		case "ended":
			setStateImage(R.drawable.cast_play, State.Stopped);
			break;
		case "error":
			// Both "error" and "canplaythrough" make the control clickable again and hide the
			// progress bar that selectItem shows when playback starts from Stopped.
			enableControls();
			break;
		case "canplaythrough":
			enableControls();
			break;
		case "playing":
			// On Tizen devices, the first "playing" event for an item clears initialPlayback and
			// sends one explicit play; later "playing" events do nothing.
			if (Device.Type.TIZEN == device.getType() && castItem.initialPlayback) {
				castItem.initialPlayback = false;
				castController.play();
			}
			break;
		}
	}

	private void setStateImage(int imageId, State state) {
		// State is recorded even when no view is attached, so selectItem still sees the right
		// state later.
		this.state = state;
		if (imageView != null) {
			imageView.setImageResource(imageId);
		}

	}

	@Override
	public final void onError(com.pelvatix.smartview.event.Error error) {
		// no-op
	}

	public final void cast(MediaDescriptionItem item) {
		if (item != null) {
			// Casting the item already held in castItem is ignored; the match is decided by
			// MediaDescriptionItem.equals.
			if (!isCurrentItem(item)) {
				startCasting(item);
			}
		}
	}

	public final void startPlayback() {
		if (musicService != null) {
			// Local music playback is stopped only when a music service is bound and the
			// controller reports a connection.
			if (castController.isConnected()) {
				musicService.stopPlayback();
			}
		}
	}

	public final void selectItem(MediaDescriptionItem item) {
		if (item != null) {
			if (isCurrentItem(item)) {
				if (toggled) {
					toggle();
					if (State.Playing == state && imageView != null) {
						imageView.setImageResource(R.drawable.cast_pause);
					}
				} else if (State.Playing == state) {
					castController.pause();
				} else {
					// The size divided by 1024 is compared with the configured threshold. For
					// example, a size of 2,097,152 gives 2048, so any threshold of 2048 or less
					// shows the large-file dialog instead of playing.
					boolean showUpsell = (castItem.getSize() / 1024L) >= apiConfigManager.getConfigIntQ();
					if (showUpsell) {
						activityUtils.showLargeFileDialog(castItem);
					} else {
						// Starting from Stopped locks the control and shows progress until
						// enableControls runs on "error" or "canplaythrough"; resuming from Paused
						// skips this step.
						if (State.Stopped == state) {
							if (imageView != null) {
								imageView.setClickable(false);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.VISIBLE);
							}
						}
						castController.play();
					}
				}
			} else {
				// A different item resets state to Stopped before casting, so its next selection
				// takes the play path.
				state = State.Stopped;
				startCasting(item);
			}
		}
	}

	private void startCasting(MediaDescriptionItem item) {
		// castItem is recorded first so that isCurrentItem and later media events refer to the new
		// item; if the receiver app is not yet connected, onAppStatusChanged sends the item again
		// once it connects.
		castItem = item;
		startPlayback();
		castController.castItem(castItem);
	}

	public final void setViews(ImageView control, ProgressBar progress) {
		this.imageView = control;
		this.progressBar = progress;
	}

	public final void clearViews() {
		this.imageView = null;
		this.progressBar = null;
	}

	enum State {
		Stopped, Playing, Paused
	}

	private void enableControls() {
		if (imageView != null) {
			imageView.setClickable(true);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public final void toggle() {
		toggled = !toggled;
	}

	private boolean isCurrentItem(MediaDescriptionItem item) {
		return item.equals(castItem);
	}

	public final boolean isConnected() {
		return castController.isConnected();
	}

	public final void connect() {
		castController.addControllerListener(this);
		bindToService();
	}

	public final void bindToService() {
		// BIND_AUTO_CREATE creates MusicService if it is not already running; onServiceConnected
		// delivers its binder later.
		boolean bindSuccessful = context.bindService(IntentFactory.createIntentForClass(context, MusicService.class), this,
				Context.BIND_AUTO_CREATE);
		if (bindSuccessful) {
			bindCount++;
		}
	}

	public final void disconnect() {
		castController.removeControllerListener(this);
		unbindFromService();
		if (musicService != null) {
			// This still reaches the service after unbinding, because Android does not call
			// onServiceDisconnected on a normal unbind, so musicService stays set.
			musicService.stopCastIfConnected();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to MusicService.LocalBinder, so this only works for the in-process
		// MusicService bound by bindToService.
		musicService = ((MusicService.LocalBinder) service).getService();
		if (musicService != null) {
			musicService.registerCastListener();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (musicService != null) {
			musicService = null;
		}
		bindCount = 0;
	}

	public final void unbindFromService() {
		// The guard stops unbindService from being called without a matching successful bind,
		// which Android rejects with an IllegalArgumentException.
		if (bindCount > 0) {
			context.unbindService(this);
			bindCount--;
		}
	}

	public final boolean supportsFeature(int keyCode) {
		// Passes the key code to the controller's volume-key handling and returns its result.
		return castController.handleVolumeKey(keyCode);
	}

	public final boolean isMovie() {
		return castItem instanceof MovieDescriptionItem;
	}
}
