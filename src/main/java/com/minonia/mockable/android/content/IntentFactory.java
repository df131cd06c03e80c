package com.minonia.mockable.android.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides methods to create intents.
 */
@Singleton
public class IntentFactory {

	/**
	 * Instantiates a new IntentFactory.
	 *
	 */
	@Inject
	public IntentFactory() {

	}

	/**
	 * Create a new empty intent.
	 * 
	 * @return empty intent
	 * 
	 * @see Intent#Intent()
	 */
	public static Intent createIntent() {
		// Static methods are not dispatched through the instance, so replacing this injected
		// singleton with a mock does not change what these return.
		return new Intent();
	}

	/**
	 * Create a new intent with the given action.
	 * 
	 * @param action the intent action
	 * @return the new intent
	 *
	 * @see Intent#Intent(String)
	 */
	public static Intent createIntentWithAction(String action) {
		return new Intent(action);
	}

	/**
	 * Create a new intent for a specific component class.
	 *
	 * @param context the context of the application package
	 * @param cls the component class to be used for the intent
	 * @return the new intent
	 *
	 * @see Intent#Intent(Context, Class)
	 */
	public static Intent createIntentForClass(Context context, Class<?> cls) {
		// The intent is explicit: the component comes from the context's package and the class, so
		// only that component receives it.
		return new Intent(context, cls);
	}

	/**
	 * Create a new intent with the given action and data uri.
	 *
	 * @param action the intent action
	 * @param uri the intent data uri
	 * @return the new intent
	 *
	 * @see Intent#Intent(String, Uri)
	 */
	public static Intent createIntentWithActionAndUri(String action, Uri uri) {
		return new Intent(action, uri);
	}

}
