/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

/** Starts a one-time PayPal payment; here it ends at once with the fragment's outcome (unpaid by default). */
public class PayPal {
    public static void b(BraintreeFragment fragment, PayPalRequest request) {
        fragment.finishCheckout();
    }
}
