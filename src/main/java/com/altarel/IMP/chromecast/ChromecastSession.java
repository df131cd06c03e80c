/*
 * Owns one connection to a cast device and its receiver application, and turns device callbacks
 * into PlaybackListener events. connect builds a GoogleApiClient for the target; onConnected then
 * launches the receiver, joins an existing session, or after a suspension re-registers message
 * handlers. Once the application connects, three custom-namespace channels and a RemoteMediaPlayer
 * are registered, capabilities are sent and the listener learns the session is up. Media status
 * updates are compared with the last known player state, volume and content info to decide which
 * events to raise.
 */
package com.altarel.IMP.chromecast;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastSession extends Cast.Listener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
	private final static String TAG = "RP-ChromeCast";

	private CastDeviceInfo target;
	private PlaybackListener listener;
	private GoogleApiClient apiClient;
	private ControlChannel controlChannel;
	private CaptionChannel captionChannel;
	private GalleryChannel galleryChannel;
	private RemoteMediaPlayer mediaPlayer;
	private ChromeContentInfo contentInfo;
	/**
	 * Last volume reported by reportVolume; it starts at 0, so the first reading above 0.001 is
	 * reported.
	 */
	private double lastVolume;
	private Uri imageUrl;
	/**
	 * Player state from the latest status update that carried a media status; 0 until then.
	 */
	private int playerState;
	private String mediaTitle;
    /**
     * Non-null from load until its result arrives or cancelLoad runs; while set, a move to IDLE is
     * not reported as playback end.
     */
    private PendingResult<RemoteMediaPlayer.MediaChannelResult> pendingLoad;
	private boolean firstContentUpdate = true;
	/**
	 * Set when the first status is requested; the first update without a media status clears it
	 * instead of raising onPlaybackEnded.
	 */
	private boolean awaitingInitialStatus;
	/**
	 * True between onConnectionSuspended and the next onConnected or onConnectionFailed; it picks
	 * the reattach path and the exception thrown by ensureConnected.
	 */
	private boolean connectionSuspended;

	/**
	 * Chooses joinApplication over launchApplication and onSessionJoined over onSessionLaunched.
	 */
	private boolean joinExisting = false;
	private String joinSessionId;
	private String sessionId = null;

	public ChromecastSession(CastDeviceInfo target, PlaybackListener listener) {
		this.target = target;
		this.listener = listener;
	}

	/**
	 * Stores the receiver session id that connectAndJoin joins; the other constructor leaves it
	 * null.
	 */
	public ChromecastSession(CastDeviceInfo target, PlaybackListener listener, String joinSessionId) {
		this.target = target;
		this.listener = listener;
		this.joinSessionId = joinSessionId;
	}

	/**
	 * The flag must be set before connect, because onConnected reads it.
	 */
	public void connectAndJoin() {
		joinExisting = true;
		connect();
	}

	public void connect() {
		// Publish Chrome connecting notification
		NotificationCenter.getInstance().postNotification("chrome_connecting", null, this);

		Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
				.builder(target.getCastDevice(), this);

		apiClient = new GoogleApiClient.Builder(AppContext.getInstance().getApplicationContext())
				.addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		apiClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Exceptions from launching, joining or reattaching are only logged; the listener is not
		// told.
		if (apiClient != null) {
			try {
				if (connectionSuspended) {
					connectionSuspended = false;
					// After a suspension the receiver session and channels are still held, so only
					// their handlers are registered again instead of launching anew.
					reattachChannels();
				} else if (joinExisting) {
					joinApplication();
				} else {
					launchApplication();
				}
			} catch (Exception ex) {
				TagLogger.error(TAG, "Failed to launch application", ex);
			}
		}
	}

	private void reattachChannels() throws IllegalStateException, IOException {
		TagLogger.info(TAG, "onConnectivityRecovered called");
		// Does nothing unless the player and all three channels exist, as they do once the
		// application has connected.
		if (apiClient != null && mediaPlayer != null
				&& controlChannel != null
				&& captionChannel != null
				&& galleryChannel != null) {

			Cast.CastApi.setMessageReceivedCallbacks(apiClient,
					mediaPlayer.getNamespace(),
					mediaPlayer);

			Cast.CastApi.setMessageReceivedCallbacks(apiClient,
					controlChannel.getNamespace(),
					controlChannel);

			Cast.CastApi.setMessageReceivedCallbacks(apiClient,
					captionChannel.getNamespace(),
					captionChannel);

			Cast.CastApi.setMessageReceivedCallbacks(apiClient,
					galleryChannel.getNamespace(),
					galleryChannel);
		}
	}

	private void joinApplication() throws TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		Cast.CastApi.joinApplication(apiClient, AppEnvironment.getReceiverAddress(), joinSessionId).
				setResultCallback(new ApplicationConnectCallback());
	}

	private void launchApplication() throws TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		// false: an already running receiver is not relaunched.
		Cast.CastApi.launchApplication(apiClient, AppEnvironment.getReceiverAddress(), false).
				setResultCallback(new ApplicationConnectCallback());
	}

	private class ApplicationConnectCallback implements ResultCallback {

		@Override
		public void onResult(Result result) {
			onApplicationConnected((Cast.ApplicationConnectionResult) result);
		}

		public void onApplicationConnected(Cast.ApplicationConnectionResult connectionResult) {
			TagLogger.info(TAG, "ConnectionResultCallback.onResult called");
			Status status = connectionResult.getStatus();
			if (status.isSuccess()) {
				sessionId = connectionResult.getSessionId();

				// Channels are created anew on every successful launch or join; a failure
				// registering them is logged and setup carries on.
				controlChannel = new ControlChannel();
				captionChannel = new CaptionChannel();
				galleryChannel = new GalleryChannel();

				try {
					Cast.CastApi.setMessageReceivedCallbacks(
							apiClient,
							controlChannel.getNamespace(),
							controlChannel);

					Cast.CastApi.setMessageReceivedCallbacks(
							apiClient,
							captionChannel.getNamespace(),
							captionChannel);

					Cast.CastApi.setMessageReceivedCallbacks(
							apiClient,
							galleryChannel.getNamespace(),
							galleryChannel);
				} catch (Exception ex) {
					TagLogger.error(TAG, "Exception while creating channel", ex);
				}

				// Capabilities go out on the control channel before the player is set up; if
				// either step throws, the listener gets onError and no joined or launched event.
				try {
					sendCapabilities();
					initMediaPlayer();
				} catch (Exception ex) {
					listener.onError(ex);
					return;
				}

				if (joinExisting) {
					listener.onSessionJoined();
				} else {
					listener.onSessionLaunched();
				}
			} else {
				listener.onError(new Exception(status.toString()));
			}
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void onConnectionSuspended(int i) {
		TagLogger.info(TAG, "onConnectionSuspended called");
		// Until the next onConnected, ensureConnected throws TransientDisconnectionException
		// rather than NoConnectionException.
		connectionSuspended = true;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Ends any suspended state, so later calls get NoConnectionException.
		connectionSuspended = false;
		if (listener != null) {
			TagLogger.error(TAG, connectionResult.toString());
			listener.onError(new Exception(connectionResult != null ? connectionResult.toString() : ""));
		}
	}

	@Override
	public void onApplicationDisconnected(int i) {
		// Raised when the receiver application ends; the listener is told which device it ran on.
		TagLogger.debug(TAG, "onSessionEnded called");

		if (listener != null) {
			listener.onSessionEnded(target);
		}
	}

	@Override
	public void onApplicationStatusChanged() {
		super.onApplicationStatusChanged();
	}

	@Override
	public void onVolumeChanged() {
		try {
			listener.onVolumeUpdated(getVolume());
		} catch (Exception ex) {
			// Volume updates are best effort; errors are ignored
		}
	}


	/**
	 * The stop message and the player detach run before apiClient.disconnect because both check
	 * for a connected client; apiClient itself is not cleared.
	 */
	public void disconnect(boolean sendExplicitStopMsg) throws IOException {
		if (apiClient != null) {
			if (sendExplicitStopMsg) {
				try {
					sendDisconnectIntent();
				} catch(Exception ex) {
					TagLogger.error(TAG, "sendEplicitStopMessage failed", ex);
				}
			}
			// Clears mediaPlayer even if unregistering fails, so a later application connect
			// builds a fresh player.
			detachMediaPlayer();

			apiClient.disconnect();
		}
	}

	public JSONObject getCustomData() {
		if (mediaPlayer != null && mediaPlayer.getMediaInfo() != null) {
			return mediaPlayer.getMediaInfo().getCustomData();
		}
		return null;
	}

	/**
	 * Throws if not connected; a failure reading the volume itself yields 0.
	 */
	public double getVolume() throws TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		double volume = 0;
		try {
			volume = Cast.CastApi.getVolume(apiClient);
		} catch (Exception ispe) {

		}
		return volume;
	}

	public void setVolume(double volume) throws IllegalStateException, IOException, TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		if (apiClient != null) {
			Cast.CastApi.setVolume(apiClient, volume);
		}
	}

	/**
	 * Any failure, including no connection or no player, yields 0 instead of an exception; the
	 * value is the player's estimate in milliseconds.
	 */
	public double getStreamPosition() {
		double pos = 0;
		try {
			ensureConnected();
			pos = mediaPlayer.getApproximateStreamPosition();
		}
		catch (Exception e) {
		}
		return pos;
	}

	/**
	 * Same fallback to 0 as getStreamPosition.
	 */
	public double getStreamDuration() {
		double dur = 0;
		try {
			ensureConnected();
			dur = mediaPlayer.getStreamDuration();
		} catch (Exception e) {
		}
		return dur;
	}

	/**
	 * position is in milliseconds and truncated to a whole number; a negative value also takes the
	 * play branch, where resume is ignored.
	 */
	public void seek(double position, boolean resume) throws IllegalStateException, IOException {
		// Seek unless the target and the current position are both at the start; then just play
		final long seekPosition = (long)position;
		final int resumeState = resume ?
				RemoteMediaPlayer.RESUME_STATE_PLAY :
				RemoteMediaPlayer.RESUME_STATE_UNCHANGED;

		if (seekPosition > 0 || (seekPosition == 0 && getStreamPosition() != 0)) {
			// onPlaybackResumed is raised once the seek result arrives, whether it succeeded or
			// not and even when resume is false.
			mediaPlayer.seek(apiClient, seekPosition, resumeState).setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
					handleResult((RemoteMediaPlayer.MediaChannelResult) result);
				}

				public void handleResult(RemoteMediaPlayer.MediaChannelResult result) {
					if (listener != null) {
						listener.onPlaybackResumed();
					}
				}
			});
		} else {
			// Here the listener is told at once, without waiting for the receiver.
			mediaPlayer.play(apiClient);
			listener.onPlaybackResumed();
		}
	}

	public void play()  throws IllegalStateException, IOException {
		if (mediaPlayer != null) {
			mediaPlayer.play(apiClient);
		}

		if (listener != null) {
			listener.onPlaybackResumed();
		}
	}

	/**
	 * Raises no event here; a change to PAUSED reaches the listener through the status listener.
	 */
	public void pause() throws IllegalStateException, IOException {
		if (mediaPlayer != null) {
			mediaPlayer.pause(apiClient);
		}
	}

	/**
	 * Throws if not connected; loads a generic item titled title without autoplay, its content
	 * type derived from delivery and customData kept in the media info that reportContentInfo
	 * reads.
	 */
	public void load(String uri, String title, JSONObject customData, int delivery) throws Exception {
		ensureConnected();
		MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		meta.putString(MediaMetadata.KEY_TITLE, title);

		MediaInfo info = new MediaInfo.Builder(uri)
				.setContentType(ChromeDeliveryType.mimeTypeForCode(delivery))
				.setStreamType(MediaInfo.STREAM_TYPE_NONE)
				.setMetadata(meta)
				.setCustomData(customData)
				.build();

		pendingLoad = mediaPlayer.load(apiClient, info, false);

		pendingLoad.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result result) {
				handleResult((RemoteMediaPlayer.MediaChannelResult) result);
			}

			public void handleResult(RemoteMediaPlayer.MediaChannelResult result) {
				if (listener != null) {
					boolean failed = !result.getStatus().isSuccess();

					if (failed) {
						TagLogger.error(TAG, "Error while executing load request: " + result.getStatus().toString());
					}

					listener.onLoadFinished(failed);
				}

				// Cleared after the listener hears the result, so from here a move to IDLE counts
				// as playback end again.
				pendingLoad = null;
			}
		});
	}

	/**
	 * Only the local callback is dropped: the load already sent is not withdrawn and the listener
	 * gets no onLoadFinished.
	 */
	public void cancelLoad() {
		if (pendingLoad != null) {
			pendingLoad.setResultCallback(null);
		}
		pendingLoad = null;
	}


	/**
	 * Returns true or throws, never false; the exception type tells a suspended connection from a
	 * missing or closed one.
	 */
	private boolean ensureConnected() throws TransientDisconnectionException, NoConnectionException {
		if (apiClient != null && apiClient.isConnected()) {
			return true;
		} else if (connectionSuspended) {
			throw new TransientDisconnectionException();
		} else {
			throw new NoConnectionException();
		}
	}

	/**
	 * Does nothing once a player exists, so its listeners are set at most once per player.
	 */
	private void initMediaPlayer() throws TransientDisconnectionException, NoConnectionException {
		if (mediaPlayer == null) {
			ensureConnected();
			mediaPlayer = new RemoteMediaPlayer();
			// Request status right after the player is created to learn the current state of the device
			mediaPlayer.requestStatus(apiClient);
			awaitingInitialStatus = true;

			mediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
				@Override
				public void onStatusUpdated() {
					TagLogger.verbose(TAG, "MediaControlChannel.onStatusUpdated");
					// Any exception, including a lost connection, drops the whole update silently.
					try {
						ensureConnected();
						reportVolume();

						if (mediaPlayer != null && mediaPlayer.getMediaStatus() != null) {
							// Example: PLAYING then IDLE raises onPlaybackEnded unless a load is
							// pending; BUFFERING then PLAYING raises onPlayerStateChanged; PLAYING
							// then BUFFERING raises nothing.
							int previousState = playerState;
							playerState = mediaPlayer.getMediaStatus().getPlayerState();

							TagLogger.verbose(TAG, "Current state: " + playerState + " newState: " + playerState);

							if ((previousState == MediaStatus.PLAYER_STATE_PLAYING
									|| previousState == MediaStatus.PLAYER_STATE_PAUSED)
									&& playerState == MediaStatus.PLAYER_STATE_IDLE) {
								// When the previous state is PLAYING or PAUSED and new one is IDLE, playback has ended
								if (pendingLoad == null) {
									listener.onPlaybackEnded();
								}
							} else if (playerState == MediaStatus.PLAYER_STATE_PLAYING
									&& previousState != MediaStatus.PLAYER_STATE_PLAYING) {
								listener.onPlayerStateChanged(playerState);
							} else if (playerState == MediaStatus.PLAYER_STATE_PAUSED
									&& previousState != MediaStatus.PLAYER_STATE_PAUSED) {
								listener.onPlayerStateChanged(playerState);
							}
							reportContentInfo();

						} else if (awaitingInitialStatus == false) {
							// Only once the initial flag is cleared does an update without media
							// status count as playback end.
							listener.onPlaybackEnded();
						} else {
							awaitingInitialStatus = false;
						}
					} catch (Exception ex) {
					}
				}
			});

			mediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
				@Override
				public void onMetadataUpdated() {
					TagLogger.verbose(TAG, "MediaControlChannel.onMetadataUpdated");
					// Caches the title and first image URL; the URL keeps its old value when the
					// image list is null or empty.
					if (mediaPlayer != null) {
						MediaInfo info = mediaPlayer.getMediaInfo();

						if (info != null) {
							MediaMetadata meta = info.getMetadata();

							if (meta != null) {
								mediaTitle = meta.getString(MediaMetadata.KEY_TITLE);
								List<WebImage> images = meta.getImages();

								if (images != null && !images.isEmpty()) {
									WebImage image = images.get(0);

									imageUrl = image.getUrl();
								}
							}
						}
					}
				}
			});

			// Registers the player for its media namespace so media messages reach it; a failure
			// is only logged.
			try {
				Cast.CastApi.setMessageReceivedCallbacks(
						apiClient,
						mediaPlayer.getNamespace(),
						mediaPlayer);
			} catch (IOException e) {
				TagLogger.error(TAG, "Exception while launching application", e);
			}
		}
	}

	private void reportVolume() throws TransientDisconnectionException, NoConnectionException {
		double volume = getVolume();
		// Changes of 0.001 or less are not reported: from 0.5, a reading of 0.5004 is ignored,
		// while 0.51 is reported and stored.
		if (Math.abs(volume - lastVolume) > 0.001) {
			listener.onVolumeUpdated(volume);
			lastVolume = volume;
		}
	}

	private void reportContentInfo() {
		try {
			ChromeContentInfo newContentInfo = ChromeContentInfo.fromJson(getCustomData());
			// A value that differs by equals is stored and reported; only the first one reported
			// is flagged initial.
			if (newContentInfo != null && !newContentInfo.equals(contentInfo)) {
				contentInfo = newContentInfo;
				listener.onContentChanged(contentInfo, firstContentUpdate);
				firstContentUpdate = false;
			} else if (newContentInfo == null && contentInfo != null) {
				// A switch to no content is reported once as null, leaving the initial flag as it
				// is.
				contentInfo = null;
				listener.onContentChanged(contentInfo, firstContentUpdate);
			}

		} catch (JSONException jsone) {
			TagLogger.error(TAG, "Unable to get the new Content Info", jsone);
		}
	}

	private void detachMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				ensureConnected();
				Cast.CastApi.removeMessageReceivedCallbacks(
						apiClient,
						mediaPlayer.getNamespace());
			} catch (Exception e) {
				TagLogger.error(TAG, "Exception while detaching media player", e);
			}
		}
		mediaPlayer = null;
	}

	private void sendDisconnectIntent() throws TransientDisconnectionException, NoConnectionException {
		// The control channel exists only after the application connected; throws if the client is
		// not connected, and send failures are logged.
		if (controlChannel != null) {
			ensureConnected();
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", "DISCONNECT_INTENT");
				Cast.CastApi.sendMessage(apiClient, controlChannel.getNamespace(), obj.toString());
			} catch (Exception jse) {
				TagLogger.error(TAG, "Disconnecting the message stream failed!", jse);
			}
		}
	}

	/**
	 * Tells the receiver this sender supports disconnect intents and approximate stream
	 * positioning; send failures are logged, not thrown.
	 */
	private void sendCapabilities() throws TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("type", "CAPABILITIES");
			jsobj.put("capabilities", buildCapabilities());
			Cast.CastApi.sendMessage(apiClient, controlChannel.getNamespace(), jsobj.toString());
		} catch (Exception ex) {
			TagLogger.error(TAG, "Disconnecting the message stream failed!", ex);
		}
	}

	private JSONObject buildCapabilities() throws JSONException {
		JSONObject jsobj = new JSONObject();
		jsobj.put("disconnect_intent", true);
		jsobj.put("approximateStreamPositioning", true);
		return jsobj;
	}

	public void sendMessage(JSONObject message) throws JSONException, TransientDisconnectionException, NoConnectionException {
		ensureConnected();
		Cast.CastApi.sendMessage(apiClient, galleryChannel.getNamespace(), message.toString());
	}

	public MediaInfo getMediaInfo() {
		if (mediaPlayer != null) {
			return mediaPlayer.getMediaInfo();
		} else {
			return null;
		}
	}

	public int getPlayerState() {
		return playerState;
	}

	/**
	 * Incoming control messages are only logged; the namespace also carries the outgoing
	 * capabilities and disconnect messages.
	 */
	private class ControlChannel implements Cast.MessageReceivedCallback {
		public String getNamespace() {
			return "urn:x-cast:cloudcast.control";
		}

		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
			TagLogger.debug(TAG, "onMessageReceived: " + message);
		}
	}

	private class CaptionChannel implements Cast.MessageReceivedCallback {
		public String getNamespace() {
			return "urn:x-cast:cloudcast.caption";

		}

		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

		}
	}

	private class GalleryChannel implements Cast.MessageReceivedCallback {
		public String getNamespace() {
			return "urn:x-cast:cloudcast.gallery";

		}

		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
			TagLogger.debug(TAG, "onMessageReceived: " + message);
			try {
				JSONObject msg = new JSONObject(message);
				// Only a TOKEN_REQUEST_RENEW type advances the playlist; other messages are
				// ignored and unparseable ones are logged.
				if (msg.has("type") && msg.getString("type").equals(MessageType.TOKEN_REQUEST_RENEW.name())) {
					ChromeController.getInstance().advancePlaylist();
				}
			} catch (Exception ex) {
				TagLogger.error(TAG, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Events raised by the session, from Cast result and status callbacks as well as directly from
	 * play and seek.
	 */
	public interface PlaybackListener {
		void onVolumeUpdated(double volume);
		void onSessionEnded(CastDeviceInfo device);
		void onPlaybackEnded();
		void onPlaybackResumed();
		void onContentChanged(ChromeContentInfo info, boolean initial);
		void onError(Exception e);
		void onPlayerStateChanged(int state);
		void onLoadFinished(boolean error);
		void onSessionJoined();
		void onSessionLaunched();
	}
}
