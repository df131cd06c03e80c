package com.minonia.mockable.android.os;

import android.os.StatFs;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the {@link StatFs} constructor in a singleton which can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link StatFs} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 * </p>
 * 
 * @see StatFs
 */
@Singleton
public class StatFsFactory {

	/**
	 * Instantiates a new StatFsFactory.
	 *
	 */
	@Inject
	public StatFsFactory() {

	}

	/**
	 * Create a {@link StatFs} object for the given path.
	 *
	 * @param path a path in the file system to retrieve statistics for
	 *
	 * @see StatFs
	 */
	public static StatFs createStatFs(String path) {
		return new StatFs(path);
	}
}
