package com.minonia.mockable.android.content;

import android.content.UriMatcher;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link UriMatcher} methods in a singleton which can be injected and mocked in unit tests.
 * 
 * Functionally this is identical to {@link UriMatcher} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 */
@Singleton
public class UriMatcherFactory {

	/**
	 * Instantiates a new UriMatcherFactory.
	 *
	 */
	@Inject
	public UriMatcherFactory() {
	}

	/**
	 * Creates a new URI matcher object for the root node.
	 *
	 * @param code the code to match for the root URI
	 * @return a new matcher object
	 *
	 * @see UriMatcher#UriMatcher(int)
	 */
	public static UriMatcher createUriMatcher(int code) {
		// match(Uri) returns this root code for any URI that was not added with addURI.
		return new UriMatcher(code);
	}
}
