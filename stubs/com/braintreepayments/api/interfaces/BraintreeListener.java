/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.interfaces;

/** Any listener a BraintreeFragment may hold. */
public interface BraintreeListener {
}
