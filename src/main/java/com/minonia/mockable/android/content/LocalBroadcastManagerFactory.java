package com.minonia.mockable.android.content;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import javax.inject.Inject;

/**
 * A factory that provides access to {@link LocalBroadcastManager} methods
 */
public class LocalBroadcastManagerFactory {

	/**
	 * Instantiates a new LocalBroadcastManagerFactory.
	 */
	@Inject
	public LocalBroadcastManagerFactory() {

	}

	/**
	 * Retrieve the {@link LocalBroadcastManager} instance.
	 *
	 * @param context The current {@link Context}
	 * @return The {@link LocalBroadcastManager} instance for the given context
	 */
	public static LocalBroadcastManager getLocalBroadcastManager(Context context) {
		// getInstance keeps one manager per process, built from the application context, so
		// different contexts return the same object. This class is not @Singleton, so each
		// injection gets a new stateless instance.
		return LocalBroadcastManager.getInstance(context);
	}

}
