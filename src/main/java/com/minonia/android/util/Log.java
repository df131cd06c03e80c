/*
 * A logging facade with an overall enable switch and a separate debug switch. Short default
 * methods route d, e, verbose with arguments, print and logPayload to the abstract formatting
 * methods, and mask shortens secrets before they are written.
 */
package com.minonia.android.util;

public interface Log {
    String getTag(final String tag);

    boolean isEnabled();

    void setEnabled(boolean isEnabled);

    int debug(String tag, String format, Object... args);

    void setDebugEnabled(boolean isEnabled);

    int error(String tag, String format, Object... args);

    int info(String tag, String format, Object... args);

    int verbose(String tag, String message);

    int verboseError(String tag, Throwable tr);

    int verboseFormat(String tag, String format, Object... args);

    int verboseWithThrowable(String tag, String message, Throwable tr, Object... args);

    int warn(String tag, String message, Object... args);

    int warnWithThrowable(String tag, String message, Throwable tr, Object... args);

    default int d(String tag, String message) {
        // Passing the message as the argument of "%s" keeps any percent sign in it from being read
        // as a format specifier.
        return debug(tag, "%s", message);
    }

    default int e(String tag, String message) {
        return error(tag, "%s", message);
    }

    default int d(String tag, String format, Object... args) {
        return debug(tag, format, args);
    }

    default int e(String tag, String format, Object... args) {
        return error(tag, format, args);
    }

    /**
     * A call with exactly two strings resolves to the abstract verbose(tag, message), because Java
     * prefers fixed-arity methods over varargs ones.
     */
    default int verbose(String tag, String format, Object... args) {
        return verboseFormat(tag, format, args);
    }

    /**
     * A secret (token, password) as it may be logged: its first and last two characters only.
     */
    default String mask(String secret) {
        // Masking example: "abcdefgh" gives "ab****gh". Any secret of four or fewer characters
        // becomes "****", which reveals none of it.
        if (secret == null) {
            return null;
        }
        return secret.length() <= 4 ? "****" : secret.substring(0, 2) + "****" + secret.substring(secret.length() - 2);
    }

    /**
     * Logs a request or response body (verbose).
     */
    default int logPayload(String tag, String payload) {
        // Resolves to the fixed-arity verbose(tag, message), so the payload is never treated as a
        // format string.
        return verbose(tag, payload);
    }

    default int print(String tag, String format, Object... args) {
        return verboseFormat(tag, format, args);
    }
}
