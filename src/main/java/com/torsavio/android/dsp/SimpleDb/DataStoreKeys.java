/*
 * Declares an interface that has no members of its own.
 */
package com.torsavio.android.dsp.SimpleDb;

public interface DataStoreKeys  {
}
