/*
 * Declares an empty interface with no constants or methods.
 */
package com.bridato.syncdrive.android.model.util.sync;

public interface SyncConstants {
}
