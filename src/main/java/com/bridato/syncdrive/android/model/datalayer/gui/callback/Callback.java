/*
 * Smallest callback contract: it only reports whether its work was cancelled.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

public interface Callback<T> {

    boolean isCancelled();

}
