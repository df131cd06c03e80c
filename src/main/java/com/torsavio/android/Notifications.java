/*
 * Declares an empty interface that has no methods.
 */
package com.torsavio.android;

public interface Notifications {
}
