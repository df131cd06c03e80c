/*
 * Offers a static open entry point that builds a SharedPreferences document store by name.
 */
package com.torsavio.android.dsp.SimpleDb;

import android.content.Context;

public final class Treasure {

	private Treasure() {
	};

	public static SharedPreferenceDocumentStore open(Context context, String name) {
		return SharedPreferenceDocumentStore.create2(context, name);
	}
	
}
