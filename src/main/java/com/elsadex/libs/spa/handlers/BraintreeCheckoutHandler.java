package com.elsadex.libs.spa.handlers;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

/**
 * Abstract Braintree checkout handler class
 */

public abstract class BraintreeCheckoutHandler implements BraintreeCancelListener, BraintreeErrorListener,
        PaymentMethodNonceCreatedListener {
    /**
     * abstract method to start checkout
     */
    public abstract void startCheckout();
}
