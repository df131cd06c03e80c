package com.minonia.mockable.android.os;

import android.annotation.SuppressLint;
import android.os.UserHandle;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link android.os.Process} methods in a singleton which can be injected and mocked in unit tests.
 * 
 * Functionally this is identical to {@link android.os.Process} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 */
@Singleton
public class Process {

	/**
	 * Instantiates a new Process wrapper.
	 *
	 */
	@Inject
	public Process() {

	}

	/**
	 * Returns the unique handle of the owner of your application process.
	 * @return userHandle
	 */
	@SuppressLint("NewApi")
	public static UserHandle getMyUserHandle()
	{
		// The lint API-level check is suppressed, so nothing here guards this call on devices
		// older than the level that added myUserHandle.
		return android.os.Process.myUserHandle();
	}

}
