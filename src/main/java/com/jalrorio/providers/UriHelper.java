/*
 * Maps content URIs under a single authority to the integer codes declared below using Android's
 * UriMatcher; a bare section path such as Music gives its plain code, and a path ending in a
 * numeric segment gives the matching ID code.
 */
package com.jalrorio.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class UriHelper {
	public final static String MUSIC = "Music";
	public final static String PHOTOS = "Photos";
	public final static String VIDEOS = "Videos";
	public final static String PLAYLISTS = "Playlists";
	public final static int MUSIC_INDICATOR = 1;
	public final static int MUSIC_ID_INDICATOR = 2;
	public final static int PHOTO_INDICATOR = 3;
	public final static int PHOTO_ID_INDICATOR = 4;
	public final static int VIDEO_INDICATOR = 5;
	public final static int VIDEO_ID_INDICATOR = 6;
	public final static int PLAYLIST_ID_INDICATOR = 7;
	
	// the content matcher used to parse the URIs
	private UriMatcher uriMatcher = null;
	
	public UriHelper(String authority) {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, MUSIC, MUSIC_INDICATOR);
		uriMatcher.addURI(authority, PHOTOS, PHOTO_INDICATOR);
		uriMatcher.addURI(authority, VIDEOS, VIDEO_INDICATOR);
		uriMatcher.addURI(authority, MUSIC + "/#", MUSIC_ID_INDICATOR);
		uriMatcher.addURI(authority, PHOTOS + "/#", PHOTO_ID_INDICATOR);
		uriMatcher.addURI(authority, VIDEOS + "/#", VIDEO_ID_INDICATOR);
		uriMatcher.addURI(authority, PLAYLISTS + "/#", PLAYLIST_ID_INDICATOR);
	}
	
	/**
	 * Returns one of the codes above, or UriMatcher.NO_MATCH (-1) when nothing fits; for example
	 * Videos/42 gives VIDEO_ID_INDICATOR, while Playlists alone gives NO_MATCH because only
	 * Playlists/# is registered.
	 */
	public int match(Uri uri) {
		return uriMatcher.match(uri);
	}
}
