package com.minonia.mockable.android.os;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the {@link Handler} constructors in a singleton which can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link Handler} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 * </p>
 * 
 * @see Handler
 */
@Singleton
public class HandlerFactory {

	/**
	 * Instantiates a new HandlerFactory.
	 *
	 */
	@Inject
	public HandlerFactory() {

	}

	/**
	 * Constructor associates this handler with the {@link Looper} for the
	 * current thread and takes a callback interface in which you can handle
	 * messages.
	 *
	 * If this thread does not have a looper, this handler won't be able to receive messages
	 * so an exception is thrown.
	 *
	 * @param callback The callback interface to use if needed
	 */
    public static Handler createHandlerWithCallback(Handler.Callback callback) {
		// A null callback is allowed. Messages then go to handleMessage, which does nothing on a
		// plain Handler.
		return new Handler(callback);
    }

	/** Default constructor associates this handler with the {@link Looper} for the
	 * current thread.
	 *
	 * If this thread does not have a looper, this handler won't be able to receive messages
	 * so an exception is thrown.
	 */
    public static Handler createHandlerDefault() {
		// Binds to the calling thread, so calling this from a worker thread delivers messages
		// there, not on the main thread.
		return new Handler();
    }


	/**
	 * Use the provided {@link Looper} instead of the default one.
	 *
	 * @param looper The looper, must not be null.
	 */
	public static Handler createHandler(Looper looper) {
		// Messages run on the looper's thread whatever thread calls this; passing
		// LooperUtils.getMainLooper() posts to the main thread.
		return new Handler(looper);
	}

	/** Use the provided {@link Looper} instead of the default one and take a callback
	 * interface in which to handle messages.
	 *
	 */
    public static Handler createHandlerWithLooperAndCallback(Looper looper, Handler.Callback callback) {
		// If the callback returns true the message stops there. If it returns false, handleMessage
		// runs as well.
		return new Handler(looper,callback);
    }

}
