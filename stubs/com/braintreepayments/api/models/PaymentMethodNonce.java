/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.models;

/** The one-time token a completed payment method gives; g() its value. */
public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String g() {
        return nonce;
    }
}
