/*
 * Posts tweets for a TwitterDevice, either text alone or text with photos taken from media items.
 * Text goes straight to a TextTweetTask. For media, shareItems resolves and loads each item's
 * photo one at a time, from the last index down to zero, then postMediaStatus hands the text,
 * images and items to a MediaTweetTask. Both tasks call Twitter through the TwitterManager session
 * in the background and report to the callback field, which the share methods set just before
 * starting a task.
 */
package com.altarel.IMP.device.twitter;

import android.os.AsyncTask;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.util.TagLogger;

import java.util.List;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;

public class TweetSender {
	private TwitterDevice device;
	/**
	 * Shared by both task kinds; each shareText or postMediaStatus call replaces it, so a task
	 * that finishes after a later share on this sender reports to the newer callback.
	 */
	private TwitterDevice.ConnectCallback callback;
	private TwitterManager session;

	public TweetSender(TwitterDevice device) {
		super();
		session = TwitterManager.getInstance();
		this.device = device;
	}

	public void shareText(String text, TwitterDevice.ConnectCallback callback) {
		this.callback = callback;

		if (device.isConnected()) {
		new TextTweetTask().execute(text);
		} else {
			callback.onFinished(device, new Exception("Sharing failed because twitter device isn't connected"));
		}
	}

	/**
	 * Handles the item at index i, then recurses with i - 1; once i is below zero every image is
	 * loaded and the tweet is posted. For example, three items start at i = 2, so images ends up
	 * as [photo of item 2, item 1, item 0], the reverse of items. A failure while resolving or
	 * loading stops the chain and goes to callback when it is not null.
	 */
	public void shareItems(final List<MediaItem> items, final List<Image> images, final int i, final String text, final TwitterDevice.ConnectCallback callback) {
		if (i < 0) {
			postMediaStatus(items, images, text, callback);
			return;
		}
		MediaItem item = items.get(i);

		item.resolvePhotoAsset(-1, false, 2048, 2048, new MediaItem.ResolveCallback() {		
			@Override
			public void mediaItemDidResolvePlayableAsset(MediaItem item, MediaItem.ResolvedAsset asset, Exception ex) {
				if (ex != null) {
					if (callback != null){
						callback.onFinished(device, ex);
					}
					return;
				}

				final ImageOptions options = new ImageOptions();
				options.setCacheOnDisk(false);
				options.setQuality(0);
				ImageManager.getInstance().loadAsync(asset.getUrl(), 2048, 2048, 1, options,
						new ImageRequestListener() {
					@Override
					public void imageRequestDidComplete(ImageRequest request, Image image, Throwable ex) {

						if (ex != null) {
							if (callback != null){
								callback.onFinished(device, new Exception("Unable to obtain bitmap from ImageManager"));
							}
							return;
						}
						// The next item starts only after this image arrives, so loads run one at
						// a time and images stays in reverse item order.
						images.add(image);
						shareItems(items, images, i - 1, text, callback);
					} 
				}
						);
			}
		});
	}

	private void postMediaStatus(final List<MediaItem> items, final List<Image> images, final String text, final TwitterDevice.ConnectCallback callback){
		this.callback = callback;
		if (device.isConnected()) {
		new MediaTweetTask().execute(text, images, items);
		} else {
			callback.onFinished(device, new Exception("Sharing failed because twitter device isn't connected"));
		}
	}

	/**
	 * Expects its arguments as the text, the image list and the item list, in the order
	 * postMediaStatus passes them.
	 */
	class MediaTweetTask extends AsyncTask<Object, Void, TwitterException>{
		@Override
		protected TwitterException doInBackground(Object...objects) {
			return postWithMedia(objects);
		}

		@Override
		protected void onPostExecute(TwitterException result) {
			reportResult(result);
		}

		protected TwitterException postWithMedia(Object...objects){
			String text = (String) objects[0];
			@SuppressWarnings("unchecked")
			List<Image> images = (List<Image>) objects[1];

			@SuppressWarnings("unchecked")
			List<MediaItem> items = (List<MediaItem>) objects[2];
			TwitterException exception = null;

			int numImages = images.size();
			long mediaIds[] = new long[numImages];

			StatusUpdate statusUpdate = new StatusUpdate(text);

			try {
				// Because images was filled in reverse, index numImages - 1 - i picks the bitmap
				// of items.get(i); with three images, i = 0 reads images.get(2). Each bitmap is
				// uploaded as PNG under its item's title, and the returned id is stored at the
				// same index.
				for (int i = 0; i < numImages; i++){
					UploadedMedia media = session.getTwitter().uploadMedia(items.get(i).getTitle(), TwitterManager.getInstance().toPngStream(images.get(numImages - 1 - i).getBitmap()));
					mediaIds[i] = media.getMediaId();
				}
				statusUpdate.setMediaIds(mediaIds);
				twitter4j.Status status = session.getTwitter().updateStatus(statusUpdate);
				TagLogger.info("RP-Twitter", "id = " + status.getId());
			} catch (TwitterException e) {
				exception = e;
				TagLogger.error("RP-Twitter", exception.getMessage());
			}
			// Null means the tweet was posted; any TwitterException from an upload or from the
			// status update skips the remaining steps and is returned instead.
			return exception;
		}

		/**
		 * Runs from onPostExecute on the main thread. Twitter error codes 186 and 187 become
		 * ShareException codes 4 and 2; any other error becomes a plain Exception carrying its
		 * message.
		 */
		protected void reportResult(TwitterException result){
			super.onPostExecute(result);
			if (result == null) {
				callback.onFinished(device, null);
			} else {
				if (result.getErrorCode() == 186) {
					callback.onFinished(device, new ShareException("",
							4));
				} else if (result.getErrorCode() == 187) {
					callback.onFinished(device,
							new ShareException("", 2));
				} else {
					callback.onFinished(device, new Exception("Sharing failed, result: " + result.getMessage()));
				}
			}
		}
	}

	class TextTweetTask extends AsyncTask<String, Void, TwitterException>{

		@Override
		protected TwitterException doInBackground(String...strings) {
			return postText(strings);
		}

		@Override
		protected void onPostExecute(TwitterException result) {
			reportResult(result);
		}

		/**
		 * Returns null when the status is posted, otherwise the caught exception, which
		 * reportResult maps the same way as for media tweets.
		 */
		protected TwitterException postText(String...strings){
			String text = strings[0];
			StatusUpdate statusUpdate = new StatusUpdate(text);
			TwitterException exception = null;

			try {
				twitter4j.Status status = session.getTwitter().updateStatus(statusUpdate);
				TagLogger.info("RP-Twitter", "id = " + status.getId());
			} catch (TwitterException e) {
				exception = e;
				TagLogger.error("RP-Twitter", exception.getMessage());
				return exception;
			}
			return null;
		}

		protected void reportResult(TwitterException result){
			super.onPostExecute(result);
			if (result == null) {
				callback.onFinished(device, null);
			} else {
				if (result.getErrorCode() == 186) {
					callback.onFinished(device, new ShareException("",
							4));
				} else if (result.getErrorCode() == 187) {
					callback.onFinished(device,
							new ShareException("", 2));
				} else {
					callback.onFinished(device, new Exception("Sharing failed, result: " + result.getMessage()));
				}
			}
		}
	}

}
