/*
 * Starts a PayPal checkout through Braintree for a given tokenization key and amount, run as a
 * Runnable against the activity. It builds a Braintree fragment, stores a new
 * PayPalCheckoutHandler in the activity, passes it to the fragment and then starts checkout. A
 * rejected key is reported to the activity as a failed checkout result instead.
 */
package com.elsadex.libs.spa;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.elsadex.libs.spa.handlers.PayPalCheckoutHandler;
import com.elsadex.libs.spa.models.BraintreeStatus;

class BraintreeCheckoutRunnable implements Runnable {
    final FujifilmSPASDKActivity activity;
    final String tokenizationKey;
    final String amount;

    BraintreeCheckoutRunnable(FujifilmSPASDKActivity activity, String tokenizationKey, String amount) {
        super();
        this.activity = activity;
        this.tokenizationKey = tokenizationKey;
        this.amount = amount;
    }

    @Override
    public void run() {
        try {
            String isReadyToPay = this.activity.getString(R.string.paypal_checkout_text);
            BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(this.activity, tokenizationKey);
            // Stored in the activity field, the new handler replaces any earlier one.
            this.activity.braintreeHandler = new PayPalCheckoutHandler(braintreeFragment, this.amount, isReadyToPay, this.activity);
            braintreeFragment.a(this.activity.braintreeHandler);
            this.activity.braintreeHandler.startCheckout();
        } catch (InvalidArgumentException e) {
            // Failure goes through the same onCheckoutResult path as a real result, with a false
            // status and a null second argument.
            this.activity.onCheckoutResult(new BraintreeStatus(false, "Bad Tokenization Key"), null);
        }

    }
}
