package com.minonia.mockable.android.os;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link Looper} methods in a singleton which can be injected and mocked in unit tests.
 * 
 * Functionally this is identical to {@link Looper} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 */
@Singleton
public class LooperUtils {

	/**
	 * Instantiates a new LooperUtils.
	 *
	 */
	@Inject
	public LooperUtils() {

	}

	/**
	 * Returns the application's main looper, which lives in the main thread of the application.
	 * @return main looper
	 */
	public static Looper getMainLooper() {
		// In an app process the main looper always exists, unlike the result of getMyLooper.
		return android.os.Looper.getMainLooper();
	}

	/**
	 * Returns looper on this thread
	 * @return myLooper
	 */
	public static Looper getMyLooper() {
		// Null on a thread that has not called prepare, and passing null to a Handler constructor
		// throws.
		return android.os.Looper.myLooper();
	}

	/**
	 * Run the message queue in this thread.
	 * 
	 * {@link #prepare()} must be called before this method.
	 */
	public static void loop() {
		// Blocks the calling thread until its looper quits; code after this call runs only then.
		android.os.Looper.loop();
	}

	/**
	 * Initialize the current thread as a looper, so that handlers can be created for it
	 * before calling {@link #loop()}.
	 */
	public static void prepare() {
		// Each thread has at most one looper, so calling this twice on the same thread throws
		// RuntimeException.
		android.os.Looper.prepare();
	}

	/**
	 * Takes callback before looper, the reverse of the Handler constructor it calls.
	 */
	public static Handler createHandlerForLooper(Handler.Callback callback, Looper looper) {
		return new Handler(looper,callback);
	}

	/**
	 * Sets the current thread to background priority; the given priority is ignored.
	 */
	public static void setThreadPriority(int priority) {
		// Only the calling thread is affected, and the new priority stays for any later work run
		// on that thread.
		android.os.Process.setThreadPriority(10);
	}

}
