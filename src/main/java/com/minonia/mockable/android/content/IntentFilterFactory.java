package com.minonia.mockable.android.content;

import android.content.IntentFilter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>
 * A factory class wrapping the originally static {@link IntentFilter} methods in a singleton which can be
 * injected and mocked in unit tests.
 * </p>
 * <p>
 * Functionally this is identical to {@link IntentFilter} in all respects and methods should behave as per the
 * corresponding API. It is strongly recommended that for documentation of these methods you originating source
 * is checked for behaviour, side effects and other information such as exceptions rather than using the
 * information here so that it properly matches the API.
 * </p>
 *
 */
@Singleton
public class IntentFilterFactory {

	/**
	 * Instantiates a new IntentFilterFactory.
	 *
	 */
	@Inject
	IntentFilterFactory() {

	}

	/**
	 * Create a new IntentFilter, referencing an existing action, as per {@link IntentFilter#IntentFilter(String)}.
	 *
	 * @param action name of the action to match
	 *
	 * @return the newly constructed IntentFilter
	 */
	public IntentFilter createIntentFilterWithAction(String action) {
		// An instance method, like every method here, so a mock of this class intercepts it. The
		// constructor is package-private, so instances come only from injection or this package.
		return new IntentFilter(action);
	}

	/**
	 * Create a new empty IntentFilter, as per {@link IntentFilter#IntentFilter()}
	 *
	 * @return the newly constructed IntentFilter
	 */
	public IntentFilter createIntentFilter() {
		// The filter starts with no actions, categories or data; the caller adds them before
		// registering it.
		return new IntentFilter();
	}
}
