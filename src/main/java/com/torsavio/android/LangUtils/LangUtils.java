/*
 * Static helper that treats a null string and a zero-length string alike as empty.
 */
package com.torsavio.android.LangUtils;

public final class LangUtils {

	private LangUtils() {
	}
	
	public static boolean isNullOrEmpty(String string) {
		return (string == null || string.isEmpty());
	}

}
