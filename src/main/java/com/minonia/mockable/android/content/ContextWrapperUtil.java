package com.minonia.mockable.android.content;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides utility methods for {@link Context}.
 */
@Singleton
public class ContextWrapperUtil {

	/**
	 * Instantiates a new ContextWrapperUtil.
	 *
	 */
	@Inject
	public ContextWrapperUtil() {

	}

    /** Broadcast the given intent to all interested BroadcastReceivers.
     * 
     * @param context the current context
     * 
     * @param intent the intent to broadcast
     *
     * @see Context#sendBroadcast(Intent)
     */
    public static void broadcast(Context context, Intent intent) {
        // Delivery is asynchronous and system-wide: sendBroadcast returns before any receiver
        // runs, unlike the in-process LocalBroadcastManager wrapper.
        context.sendBroadcast(intent);
    }
}
