/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
