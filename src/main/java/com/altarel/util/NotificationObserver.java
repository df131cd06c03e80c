package com.altarel.util;

/**
 * Notification observers provide a simple means of responding to generic notificartions
 * posted by notification centers.
 * 
 */

public interface NotificationObserver {
	/**
	 * Called on the posting thread, outside the center's lock, so it may call back into the
	 * center.
	 */
	public void handleNotification(String name, Object userInfo, Object source);
}
