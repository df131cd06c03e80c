/*
 * Callback whose event gets a source URL, track, artist and cover art.
 */
package com.norritix.core;

public abstract class OnChangePlayableSource {
	public abstract void event(String sourceURL, String trackname, String artistname, String coverart);
}
