package com.minonia.mockable.android.media;

import android.content.Context;
import android.widget.MediaController;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link MediaController} methods in a singleton which can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link MediaController} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you
 * originating source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 */
@Singleton
public class MediaControllerFactory {

	/**
	 * Instantiates a new MediaControllerFactory.
	 *
	 */
	@Inject
	public MediaControllerFactory() {

	}

	/**
	 * Create a {@link MediaController} instance
	 *
	 * @param context the current context
	 * @return the media controller instance
	 */
	public static MediaController createMediaController(Context context) {
		// The controller is a View, so create and use it on the UI thread. It stays hidden until
		// an anchor view is set and show is called.
		return new MediaController(context);
	}

}
