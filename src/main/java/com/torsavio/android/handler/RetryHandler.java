package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;

/**
 * Handles two topics, told apart by the service description rather than the event name. Any other
 * description does nothing.
 */
public class RetryHandler extends AbstractHandler {

    public static final String PRE_RETRY_TOPIC = RetryHandler.class.getName() + "/pre_retry";
    public static final String POST_RETRY_TOPIC = RetryHandler.class.getName() + "/post_retry";

    private static final String TAG = RetryHandler.class.getSimpleName();

    public RetryHandler() {
        super(null);
    }

    /**
     * <ul>
     * <li>Handling of {@link RetryHandler#PRE_RETRY_TOPIC} does:
     * <ol>
     * <li>Clearing failure indications from context
     * <li>Loading network retry parameters into context from environment
     * </ol>
     * </li>
     * <li>Handling of {@link RetryHandler#POST_RETRY_TOPIC} does:
     * <ol>
     * <li>Loading network retry parameters into context from environment
     * <li>Analyzing failure. If failed due to network lost, marking it for retry in context
     * </ol>
     * </ul>
     */

    @Override
    public void handleEventInternal(Event event, ServiceReference service) throws Exception {

        if (RetryHandler.PRE_RETRY_TOPIC.equals(service.getDescription())) {
            // Cleared at the start of every attempt so that a NeedRetry set by an earlier failure
            // does not carry over into this one.
            getSession().putBoolean("NeedRetry", false);

            if (isRetryEnabled(event)) {
                log.debug(TAG, "RetryHandler|RETRY|SYNC: retry operation");
                // override default values if retrying synchronization
                loadRetryCount();
            } else {
                // When the event is not a retry, the retry count is zeroed instead of loaded from
                // configuration.
                getSession().putInt("network_retries_count_int", 0);
            }
        } else if (RetryHandler.POST_RETRY_TOPIC.equals(service.getDescription())) {
            // update retry count after the failure
            loadRetryCount();
            // Marks a retry only for a failed parent (priority 3) on an event that is not itself a
            // retry, so an operation is never re-marked from its own retry.
            if (event.getParent() != null && 3 == event.getParent().getPriority()
                    && !RetryHandler.isRetryEnabled(event)) {
                Object f1ExceptionObj = event.getParent().getAttribute("exception");
                // network failures and connection timeouts are retried
                boolean retryRequired =
                        (f1ExceptionObj instanceof F1Exception
                                && (1 == ((F1Exception)f1ExceptionObj)
                                        .getExceptionDetail() || (((F1Exception)f1ExceptionObj).getCause() instanceof ConnectionTimeoutException)) ? true
                                : false);
                if (retryRequired) {
                    // A forced full sync is never marked for retry, and NeedRetry stays false.
                    if (event.getAttributes().containsKey("FORCEFULL_SYNC") &&  (Boolean)event.getAttributes().get("FORCEFULL_SYNC")) {
                        log.debug(TAG,"Manual Sync -- Not going to retry");
                    }
                    else
                    {
                        log.debug(TAG, "RetryHandler|RETRY|SYNC: network lost detected, operation retry pending");
                        event.getParent().getAttributes().put("failure.retry", Boolean.TRUE);
                        getSession().putBoolean("NeedRetry", true);
                    }

                }
            }
        }
    }

    private void loadRetryCount() {
        // Throws NumberFormatException if the property is missing or not a number. It is not
        // caught here.
        int netRetries = Integer.valueOf(bundleContext.getProperty("network_retries_count")).intValue();
        getSession().putInt("network_retries_count_int", netRetries);
    }

    private static boolean isRetryEnabled(Event event) {
        // Only a Boolean TRUE attribute counts. A missing attribute or the string "true" gives
        // false.
        return Boolean.TRUE.equals(event.getAttribute("retryEnabled"));
    }

}
