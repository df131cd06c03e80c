/*
 * Wraps android.util.Log with a fixed tag per instance. getLogger derives the tag from a class's
 * simple name.
 */
package com.garvevo.mobilesdk.publisher.log;

import android.util.Log;

/**
 * The SDK's log, one per class, tagged with the class's simple name.
 */
public final class SDKLogger {
    private final String tag;

    private SDKLogger(String tag) {
        // Tags are cut to 23 characters, the length older Android versions accept for log tags. A
        // 30-character class name keeps only its first 23.
        this.tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /**
     * Each call builds a new instance. Classes hold theirs in a static field.
     */
    public static SDKLogger getLogger(Class<?> type) {
        return new SDKLogger(type.getSimpleName());
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void debug(String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
