package com.minonia.mockable.android.os;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A wrapper class for {@link android.os.Environment}.
 */
@Singleton
public class Environment {

	/**
	 * Instantiates a new Environment.
	 *
	 */
	@Inject
	public Environment() {
	}

	/**
	 * Get the user data directory.
	 *
	 * @return a file pointing to the directory
	 *
	 * @see android.os.Environment#getDataDirectory()
	 */
	public static File getDataDirectory() {
		return android.os.Environment.getDataDirectory();
	}

	/**
	 * Get the path to primary external storage basically /sdcard
	 *
	 * @return a file
	 *
	 * @see android.os.Environment#getExternalStorageDirectory()
	 */
	public static File getExternalStorageDirectory() {
		// Check getExternalStorageState before using this directory, since storage may be
		// unmounted or read-only.
		return android.os.Environment.getExternalStorageDirectory();
	}

	/**
	 * Returns the current state of the primary external storage.
	 *
	 * @return String representing the state of the external media storage
	 *
	 * @see android.os.Environment#getExternalStorageState()
	 */
	public static String getExternalStorageState() {
		// Compare the result with the MEDIA_* constants of android.os.Environment; MEDIA_MOUNTED
		// means read-write access.
		return android.os.Environment.getExternalStorageState();
	}

	/**
	 * Returns the {@link android.os.Environment} class.
	 * @return the wrapped environment class
	 */
	public static Class<?> getEnvironmentClass() {
		// Returns the framework class, not this wrapper, which has the same simple name.
		return android.os.Environment.class;
	}
}
