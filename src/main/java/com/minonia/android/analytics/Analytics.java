/*
 * Declares an analytics contract that does not depend on any one provider: a readiness check,
 * session start, end and flush, a user id, and overloads for recording pages, screens, events,
 * timings, exceptions, and data carried by Intents or Bundles. Callers depend only on this
 * interface, so any backend that implements it can be used without changing call sites.
 */
package com.minonia.android.analytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Generic abstraction for analytics.
 *
 */
public interface Analytics {

    boolean isReady();

    void startSession();

    void endSession();

    void flush();

    void setUserId(String userId);

    void trackPageWithParams(String pageName, Map<String, String> params);

    void trackScreen(String screenName);

    /**
     * The numeric value sits between category and action, unlike trackEventWithLabel, where the
     * extra argument comes last.
     */
    void trackEventWithValue(String category, int value, String action);

    void trackEvent(String category, String action);

    void trackEventWithLabel(String category, String action, String label);

    void trackEventFlagged(final String category, final String action, final String label, final boolean flag);

    void trackEventWithParams(String eventName, Map<String, String> params);

    void trackElapsed(String category, long elapsedMillis);

    void trackSocialEvent(String tag, String eventName, String target);

    void trackException(String exceptionId);

    void trackReferrer(Intent intent);

    void trackIntent(Intent intent);

    void trackActivityIntent(Activity activity, Intent intent);

    void trackBundle(Bundle bundle);

    void trackTiming(String category, long time);

    void trackCode(int status, String intentAction);
}
