/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.models;

/** A one-time PayPal payment of an amount; a(code) sets its currency. */
public class PayPalRequest {
    private final String amount;
    private String currencyCode;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest a(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}
