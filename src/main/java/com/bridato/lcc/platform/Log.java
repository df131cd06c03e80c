package com.bridato.lcc.platform;

/**
 * The library's log. Levels follow android.util.Log (2 verbose ... 6 error).
 */
public interface Log {
    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message, Throwable t);

    void log(String tag, String message);

    boolean isLoggable(int level);
}
