package com.bridato.syncdrive.android.model.util;

/**
 * A generic {@link AsyncTask} result wrapper object.
 *
 * <p>
 * In the event of an error while executing in the background, the wrapped error is present rather
 * than the result.
 * </p>
 *
 * @param <V> The result type.
 */
public class AsyncTaskResult<V> {

    private final V value;

    private final Throwable error;

    /**
     * The factories set exactly one of value and error. A null value from forResult still counts
     * as success.
     */
    private AsyncTaskResult(V value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Returns an {@link AsyncTaskResult} as a result of an asynchronous execution.
     *
     * @param value The result of an asynchronous execution.
     * @return The {@link AsyncTaskResult} object.
     */
    public static <V> AsyncTaskResult<V> forResult(V value) {
        return new AsyncTaskResult<V>(value, null);
    }

    /**
     * Returns an {@link AsyncTaskResult} because of asynchronous execution error.
     *
     * @param <V>   The result type.
     * @param error The wrapped error as the result of an asynchronous execution.
     * @return The {@link AsyncTaskResult} object.
     */
    public static <V> AsyncTaskResult<V> forError(Throwable error) {
        return new AsyncTaskResult<V>(null, error);
    }

    /**
     * Returns the result of successful {@link AsyncTask} execution.
     *
     * @return The result.
     * @throws Throwable The wrapped exception.
     */
    public final V get() throws Throwable {
        // The error takes precedence. The same Throwable instance is rethrown, so callers keep its
        // original type and stack trace.
        if (null != error) {
            throw error;
        }
        return value;
    }
}
