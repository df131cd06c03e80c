package com.minonia.mockable.android.os;

import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the {@link Bundle} methods in a singleton which can be injected and mocked
 * in unit tests.
 */
@Singleton
public class BundleFactory {

	/**
	 * Instantiates a new BundleFactory.
	 *
	 */
	@Inject
	public BundleFactory() {

	}

	/**
	 * Creates a new empty bundle.
	 *
	 * @return a new bundle
	 *
	 * @see Bundle#Bundle()
	 */
	public static Bundle createBundle() {
		// A new Bundle is empty. Reading a missing key returns that type's default, such as null
		// or 0, rather than throwing.
		return new Bundle();
	}

	/**
	 * Creates a new Bundle containing a copy of the mappings from the given bundle.
	 *
	 * @param bundle bundle to copy.
	 *
	 * @return a new bundle
	 *
	 * @see Bundle#Bundle(Bundle)
	 */
	public static Bundle copyBundle(Bundle bundle) {
		// The copy is shallow: the key set is new, but mutable values such as lists or nested
		// bundles are shared with the original.
		return new Bundle(bundle);
	}
}
