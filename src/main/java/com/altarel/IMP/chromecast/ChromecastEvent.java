package com.altarel.IMP.chromecast;

/**
 * Kinds of cast events delivered to listeners through onEvent.
 */
public enum ChromecastEvent {
	CHROMECAST_LOAD_ERROR,
	CHROME_CAST_PLAYING_SESSION_CHANGED,
	SESSION_DISCONNECTED,
	CASTING_DEVICE_SELECTED, 
	SESSION_CONNECTED
}
