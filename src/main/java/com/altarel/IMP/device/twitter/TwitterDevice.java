/*
 * Represents a Twitter account as a Device that transfers no media itself but can post a link or
 * photos as a tweet. Connecting goes through TwitterManager: fetchDetails either reports an
 * existing connection at once or sets the connecting flag, stores the callback and starts a login.
 * The login's outcome arrives later as a twitter_login_complete_notification, which
 * handleNotification receives. A successful login stores the user and sets state 3, which
 * isConnected treats as connected, while onStart logs out and sets state 0. Sharing builds the
 * tweet text with the hashtag and passes it to a TweetSender.
 */
package com.altarel.IMP.device.twitter;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitterDevice extends Device implements NotificationObserver {
	/**
	 * The hash tag for the tweet
	 */
	private static String hashTag = "#SharedMoments";

	/**
	 * This callback will be invoked once the connect operation finishes.
	 */
	private ErrorCallback connectCallback;

	/**
	 * Used to see if the device is connecting as opposed to being fully connected
	 */
	private boolean connecting = false;

	/**
	 * Reused by every shareMedia call; shareUrl creates its own sender instead.
	 */
	private TweetSender tweetSender;

	public TwitterDevice(Context context) {
		super(context, 4096, "TwitterDevice", "Twitter", 0);
		// The login result comes back through this notification, so fetchDetails relies on this
		// registration to finish a connect.
		NotificationCenter.getInstance().addObserver(this, "twitter_login_complete_notification");
		// State 3 is what isConnected checks, so a device created while the manager already has a
		// session can share at once.
		if (TwitterManager.getInstance().isConnected()) {
			setState(3);
		}

		tweetSender = new TweetSender(this);
	}

	@Override
	protected void onExtraChanged(Object newValue, String extraName) {
		// Enabling tries a restore through fetchDetails, which logs in only when the autoconnect
		// extra is also TRUE; disabling signs out through onStart.
		if (extraName.equals("dev.prop.enabled")) {
			if (newValue == Boolean.TRUE) {
				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("connection_restore", true);
				this.fetchDetails(options, null);
			} else {
				onStart();
			}
		}
	}

	@Override
	public void handleNotification(String aName, Object aSender, Object aData) {
		if ("twitter_login_complete_notification".equals(aName)) {
			// A null sender signals success; otherwise the sender is the login exception.
			if (aSender == null) {
				completeLogin();
			} else {
				handleFailedLogin((Exception) aSender);
			}
		}
		// Cleared after every notification, so a new connect can start and the finished callback
		// is not called again.
		connectCallback = null;
		connecting = false;
	}

	private void completeLogin() {
		Exception ex = null;
		NotificationCenter.getInstance().postNotification("twitter.user.did.sign.in", null, this);

		try {
			setUser(TwitterManager.getInstance().buildUser());
			setState(3);

		} catch (Exception e) {
			ex = e;
			TagLogger.error("RP-Twitter", "Error when getting the user data");
		}

		// ex stays null when the user data was built, so the callback sees success; a failure
		// there is passed on even though the sign-in notification was already posted.
		if (connectCallback != null) {
			connectCallback.onFinished(this, ex);
		}
	}

	private void handleFailedLogin(Exception ex) {
		if (connectCallback != null) {
			// Exceptions thrown by the callback are logged here so they do not propagate out of
			// the notification handler.
			try {
				connectCallback.onFinished(this, ex);
			} catch (Exception e) {
				TagLogger.error("RP-Twitter", "handleFailedLogin() ->", e);
			}
		}
	}

	@Override
	public void fetchDetails(Map<String, Object> options, ErrorCallback callback) {
		super.fetchDetails(options, callback);

		TagLogger.info("RP-Twitter", "connectWithOptions called");

		// A login already in progress is refused, and the callback stored for that attempt is left
		// in place.
		if (connecting) {
			if (callback != null) {
				callback.onFinished(this, new Exception("Device already connecting."));
			}
			return;
		}

		boolean isRestore = false;
		if (getExtra("dev.prop.autoconnect") == Boolean.TRUE)
			isRestore = true;

		// Restore needs both the connection_restore option and the autoconnect extra to be TRUE.
		// It then logs in with false only if the manager already reports a connection, and
		// otherwise returns without calling callback.
		if (options != null && Boolean.valueOf(true).equals(options.get("connection_restore")) && isRestore) {
			if (TwitterManager.getInstance().isConnected()) {
				connecting = true;
				this.connectCallback = callback;

				try {
					TwitterManager.getInstance().login(false);
				} catch (Exception e) {
					TagLogger.error("RP-Twitter", e.getMessage(), e);
					connecting = false;
					this.connectCallback = null;
					if (callback != null) {
						callback.onFinished(this, e);
					}
				}
			}
		}

		else if (TwitterManager.getInstance().isConnected()) {
			// Already connected: progress 1 is reported and the callback succeeds right away
			// without a login.
			this.onProgress(1);
			if (callback != null) {
				callback.onFinished(this, null);
			}
		} else {
			connecting = true;
			this.connectCallback = callback;

			TwitterManager session = TwitterManager.getInstance();
			// On a synchronous failure the flag and the stored callback are reset and the error
			// goes straight to callback, so a later fetchDetails is not refused.
			try {
				session.login(true);
			} catch (Exception e) {
				connecting = false;
				this.connectCallback = null;
				if (callback != null) {
					callback.onFinished(this, e);
				}
			}
		}
	}

	public interface ConnectCallback {
		/**
		 * Called when the operation completes.
		 * 
		 * @param ex
		 *            an exception object, or null if successful.
		 */
		public void onFinished(Device device, Exception ex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// make sure we are signed out
		try {
			TwitterManager.getInstance().logout();
		} catch (Exception e) {
			TagLogger.error("RP-Twitter", "Sign out failed", e);
		}

		setState(0);
		NotificationCenter.getInstance().postNotification("twitter.user.did.sign.out", null, this);
	}

	public boolean isConnected() {
		return getState() == 3;
	}

	@Override
	public boolean canTransferPhoto(MediaItem item) {
		return false;
	}

	@Override
	public boolean canTransferVideo(MediaItem item) {
		return false;
	}

	@Override
	protected boolean canTransferAudio(MediaItem item) {
		return false;
	}

	@Override
	public boolean supportsItem(MediaItem item) {
		return false;
	}

	@Override
	public boolean supportsEntity(MediaEntity entity) {
		return false;
	}

	@Override
	public boolean canTransferEntity(MediaEntity entity) {
		return false;
	}

	/**
	 * For example, text "Hi" with GroupIndex 2 and GroupCount 5 gives "2/5 Hi #SharedMoments "
	 * followed by the URL; without text the tweet starts with the hashtag. A fresh TweetSender is
	 * used, so its callback field is separate from the one shareMedia uses.
	 */
	public void shareUrl(URL photoHubUrl, String text, HashMap<String, Object> options, ConnectCallback callback) {
		String textString;
		if (text != null && !text.isEmpty()){
			textString = text + " " + hashTag + " " + photoHubUrl.toString();
		} else {
			textString = hashTag + " " + photoHubUrl.toString();
		}
		
		if (options != null && !options.isEmpty()) {
			textString = options.get("GroupIndex") + "/" + options.get("GroupCount") + " " + textString;
		}

		new TweetSender(this).shareText(textString, callback);
	}

	public void shareMedia(List<MediaItem> items, String text, ConnectCallback callback) {

		String textString;
		if (text != null && !text.isEmpty()){
			textString = text + " " + hashTag;
		} else {
			textString = hashTag;
		}

		// Starting at the last index makes TweetSender load photos backwards; an empty list gives
		// -1, which posts the text at once with no media.
		tweetSender.shareItems(items, new ArrayList<Image>(), items.size() - 1, textString, callback);

	}
}
