/*
 * Marker type with no methods, implemented by the cached and SharedPreferences-based queue
 * classes.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

public interface ActivityEventQueue {
}
