package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.models.BraintreeStatus;

import java.util.Map;

/**
 * Braintree checkout listener used to receive callbacks when checkout is complete
 */
public interface BraintreeCheckoutListener {
    /**
     * Receive results from Braintree payment processing.
     *
     * @param status  status, notifying of failure or success
     * @param vars  variables indicating the user's shipping/billing address, etc. Default to empty strings.
     *              Only applies if success.
     *
     */
    void onCheckoutResult(BraintreeStatus status, Map<String, String> vars);
}
