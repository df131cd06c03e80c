package com.altarel.IMP.device.twitter;

import android.graphics.Bitmap;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter session of the player: the signed-in account's access token (kept in the settings),
 * the twitter4j client that posts for it, and the user it stands for. A login with a stored token
 * signs in at once and posts "twitter_login_complete_notification" (sender null); without one the
 * login fails, since no sign-in page of Twitter is reached from here.
 */
public class TwitterManager
{
	private static final String KEY_TOKEN = "twitter.access.token";
	private static final String KEY_SECRET = "twitter.access.secret";
	private static final String KEY_NAME = "twitter.screen.name";
	private static final String KEY_ID = "twitter.user.id";

	private static TwitterManager instance;

	private Twitter twitter;

	public static synchronized TwitterManager getInstance()
	{
		if (instance == null)
		{
			instance = new TwitterManager();
		}
		return instance;
	}

	public boolean isConnected()
	{
		return AppConfig.getString(KEY_TOKEN, null) != null && AppConfig.getString(KEY_SECRET, null) != null;
	}

	/** signs in with the stored account; without one, a failure is posted (or thrown when interactive) */
	public void login(boolean interactive)
	{
		Exception failure = isConnected() ? null : new IllegalStateException("no Twitter account signed in");
		if (failure != null && interactive)
		{
			throw (IllegalStateException) failure;
		}
		NotificationCenter.getInstance().postNotification("twitter_login_complete_notification", failure, null);
	}

	public void logout()
	{
		AppConfig.putString(KEY_TOKEN, null);
		AppConfig.putString(KEY_SECRET, null);
		AppConfig.putString(KEY_NAME, null);
		AppConfig.putLong(KEY_ID, 0);
		twitter = null;
	}

	/** the signed-in account as a user with its Twitter identity */
	public User buildUser()
	{
		if (!isConnected())
		{
			throw new IllegalStateException("no Twitter account signed in");
		}
		User user = new User();
		String name = AppConfig.getString(KEY_NAME, null);
		user.setUsername(name);
		user.setDisplayName(name);
		User.ExternalIdentity identity = new User.ExternalIdentity(User.ExternaIdentityType.Twitter, String.valueOf(AppConfig.getLong(KEY_ID, 0)));
		identity.setUsername(name);
		user.addIdentity(identity);
		return user;
	}

	/** the client that posts for the signed-in account */
	public synchronized Twitter getTwitter()
	{
		if (twitter == null)
		{
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthAccessToken(new AccessToken(AppConfig.getString(KEY_TOKEN, null), AppConfig.getString(KEY_SECRET, null)));
		}
		return twitter;
	}

	/** photos go to Twitter as they are; anything else is shared through a link */
	public boolean isUploadable(MediaEntity entity)
	{
		return entity != null && entity.isPhoto();
	}

	public InputStream toPngStream(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		TagLogger.debug("RP-Twitter", "image of " + out.size() + " bytes");
		return new ByteArrayInputStream(out.toByteArray());
	}
}
