/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a checkout's listeners and tells them its outcome. Nothing is paid here: a checkout ends
 * unpaid (cancelled) unless a test's own call (setNextOutcome) says otherwise.
 */
public class BraintreeFragment {
    private static Object nextOutcome;

    private final String tokenizationKey;
    private final List<BraintreeListener> listeners = new ArrayList<>();

    private BraintreeFragment(String tokenizationKey) {
        this.tokenizationKey = tokenizationKey;
    }

    /** A key has the form environment_merchant (e.g. sandbox_abc_123); anything else is refused. */
    public static BraintreeFragment newInstance(Activity activity, String tokenizationKey) throws InvalidArgumentException {
        if (tokenizationKey == null || !tokenizationKey.matches("(sandbox|production|development)_[A-Za-z0-9]+_[A-Za-z0-9]+")) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        return new BraintreeFragment(tokenizationKey);
    }

    /** For tests only: the outcome of the next checkout, a PaymentMethodNonce or an Exception. */
    public static void setNextOutcome(Object outcome) {
        nextOutcome = outcome;
    }

    public void a(BraintreeListener listener) {
        listeners.add(listener);
    }

    final void finishCheckout() {
        Object outcome = nextOutcome;
        nextOutcome = null;
        for (BraintreeListener listener : listeners) {
            if (outcome instanceof PaymentMethodNonce && listener instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated((PaymentMethodNonce) outcome);
            } else if (outcome instanceof Exception && listener instanceof BraintreeErrorListener) {
                ((BraintreeErrorListener) listener).onError((Exception) outcome);
            } else if (outcome == null && listener instanceof BraintreeCancelListener) {
                ((BraintreeCancelListener) listener).a();
            }
        }
    }
}
