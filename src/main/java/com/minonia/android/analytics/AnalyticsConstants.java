/*
 * An empty interface that declares no constants.
 */
package com.minonia.android.analytics;

public interface AnalyticsConstants {
}
