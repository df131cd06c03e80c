/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.interfaces;

/** Told when the buyer leaves the checkout without paying. */
public interface BraintreeCancelListener extends BraintreeListener {
    void a();
}
