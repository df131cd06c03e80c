package com.minonia.mockable.android.net;

import android.content.ContentUris;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link Uri} methods in a singleton which can be injected and mocked in unit tests.
 * 
 * Functionally this is identical to {@link Uri} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 */
@Singleton
public class UriUtils {

	/**
	 * Instantiates a new UriUtils.
	 *
	 */
	@Inject
	public UriUtils() {
	}

	/**
	 * Parses an "escaped" URI string into a Uri object.
	 *
	 * @param uriString an RFC 2396-compliant, URI string
	 * @return Uri for this given uri string
	 *
	 * @see Uri#parse(String)
	 */
	public static Uri parseUri(String uriString) {
		// Parsing is lazy and lenient: a malformed string does not throw here, and parts are split
		// only when first read. A null string throws NullPointerException.
		return Uri.parse(uriString);
	}

	/**
	 * Appends the given ID to the end of the path.
	 *
	 * @param contentUri The uri to append the ID onto.
	 * @param id The ID to be appended.
	 * @return Uri that now has the ID appended to the path.
	 *
	 */
	public static Uri appendId(Uri contentUri, long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

	/**
	 * Create a new Uri.Builder.
	 *
	 * @return a new uri builder
	 *
	 * @see Uri.Builder
	 */
	public static Uri.Builder createUriBuilder() {
		// The builder starts empty; set the scheme, authority and path before build yields a
		// usable Uri.
		return new Uri.Builder();
	}

	/**
	 * Create a Uri from a file.
	 *
	 * @return a file uri for the given file
	 *
	 * @see Uri#fromFile(File)
	 */
	public static Uri fromFile(File file) {
		return Uri.fromFile(file);
	}
}
