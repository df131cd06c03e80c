package com.minonia.android.util;

public interface Log {
    String getTag(final String tag);

    boolean isEnabled();

    void setEnabled(boolean isEnabled);

    int debug(String tag, String format, Object... args);

    void setDebugEnabled(boolean isEnabled);

    int error(String tag, String format, Object... args);

    int info(String tag, String format, Object... args);

    /**
     * Unlike debug, error and info, this takes a plain message; use verboseFormat when format
     * arguments are needed.
     */
    int verbose(String tag, String message);

    int verboseError(String tag, Throwable tr);

    int verboseFormat(String tag, String format, Object... args);

    int verboseWithThrowable(String tag, String message, Throwable tr, Object... args);

    int warn(String tag, String message, Object... args);

    int warnWithThrowable(String tag, String message, Throwable tr, Object... args);
}
