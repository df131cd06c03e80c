/*
 * Turns Braintree callbacks for a PayPal checkout into one
 * BraintreeCheckoutListener.onCheckoutResult call per outcome. The constructor stores the
 * fragment, amount, currency and listener, and startCheckout uses them to build and submit a
 * request. A created nonce yields a success status plus a map of string fields. An
 * ErrorWithResponse yields a failure status carrying nested field errors, and any other exception
 * yields a generic failure status. The override a() reports null for both arguments.
 */
package com.elsadex.libs.spa.handlers;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.models.BraintreeFieldError;
import com.elsadex.libs.spa.models.BraintreeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A Braintree checkout handler for PayPal
 */
public class PayPalCheckoutHandler extends BraintreeCheckoutHandler {
    private BraintreeFragment braintreeFragment;
    private BraintreeCheckoutListener listener;
    /**
     * Amount kept as a string; it builds the request and is echoed back under the "cost" key on
     * success.
     */
    private String amount;
    private String currencyCode;

    /**
     * Constructor
     * @param braintreeFragment Braintree fragment
     * @param amount amount
     * @param currencyCode currency code e.g. USD
     * @param listener braintree checkout listener
     */
    public PayPalCheckoutHandler(BraintreeFragment braintreeFragment,
                                 String amount,
                                 String currencyCode,
                                 BraintreeCheckoutListener listener) {
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.braintreeFragment = braintreeFragment;
        this.listener = listener;
    }

    @Override
    public final void startCheckout() {
        final PayPalRequest request = new PayPalRequest(amount)
                .a(currencyCode);
        PayPal.b(braintreeFragment, request);
    }

    @Override
    public final void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        final String nonceValue = paymentMethodNonce.g();

        // Every field starts as an empty string, so the map keeps the same keys with non-null
        // defaults when the nonce is not a PayPalAccountNonce.
        String firstName = "";
        String lastName = "";
        String phoneNumber = "";
        String email = "";
        String line1 = "";
        String line2 = "";
        String city = "";
        String state = "";
        String zip = "";

        // Only a PayPalAccountNonce supplies contact and address values; other nonce types keep
        // the empty defaults.
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            final PayPalAccountNonce accountNonce = (PayPalAccountNonce)paymentMethodNonce;
            firstName = accountNonce.c();
            lastName = accountNonce.d();
            phoneNumber = accountNonce.e();
            email = accountNonce.a();
            final PostalAddress address = accountNonce.b();
            line1 = address.b();
            line2 = address.c();
            city = address.d();
            state = address.e();
            zip = address.f();
        }

        // build return variables response
        final Map<String, String> vars = new HashMap<>();
        // The map holds 11 keys: the nonce value, nine contact and address fields, and the
        // original amount as "cost".
        vars.put("nonceValue", nonceValue);
        vars.put("firstName", firstName);
        vars.put("lastName", lastName);
        vars.put("phoneNumber", phoneNumber);
        vars.put("email", email);
        vars.put("line1", line1);
        vars.put("line2", line2);
        vars.put("city", city);
        vars.put("state", state);
        vars.put("zip", zip);
        vars.put("cost", amount);

        // notify the consumer through callback
        listener.onCheckoutResult(new BraintreeStatus(true), vars);
    }

    /**
     * Reports an outcome with neither a status nor variables, so the listener receives null for
     * both and must handle that case apart from success and failure.
     */
    @Override
    public final void a() {
        // notify the consumer through callback
        listener.onCheckoutResult(null, null);
    }

    @Override
    public final void onError(Exception error) {
        BraintreeStatus status;

        // Only ErrorWithResponse carries a message, status code, raw response and field errors,
        // and all of these are copied into the failure status.
        if (error instanceof ErrorWithResponse) {
            final ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;

            final ArrayList<BraintreeFieldError> fieldErrors =
                    new ArrayList<>();
            // Each top-level field error is converted recursively, so nested errors keep their
            // tree shape.
            for (BraintreeError err : errorWithResponse.getFieldErrors()) {
                fieldErrors.add(toFieldError(err));
            }

            status = new BraintreeStatus(false,
                    errorWithResponse.getMessage(), errorWithResponse.getStatusCode(),
                    errorWithResponse.getErrorResponse(), fieldErrors);

        } else {
            // Any other exception becomes a failure with a fixed message and no details; the
            // exception itself is not passed to the listener.
            status = new BraintreeStatus(false,
                    "Non-user data error");
        }

        // notify the consumer of the failure
        listener.onCheckoutResult(status, null);
    }

    /**
     * Recursive helper function to help convert errors
     * @param error Braintree error
     * @return BraintreeFieldError
     */
    private BraintreeFieldError toFieldError(BraintreeError error) {
        BraintreeFieldError fieldError;

        // An error with no child field errors becomes a BraintreeFieldError built from a() and b()
        // alone. Otherwise its children are converted first and attached. Example: an error with
        // two childless children produces one field error holding a list of two field errors.
        if (error.getFieldErrors().size() == 0) {
            fieldError = new BraintreeFieldError(error.a(),
                    error.b());
        } else {
            final ArrayList<BraintreeFieldError> fieldErrors =
                    new ArrayList<>();
            for (BraintreeError err : error.getFieldErrors()) {
                fieldErrors.add(toFieldError(err));
            }
            fieldError = new BraintreeFieldError(error.a(),
                    error.b(), fieldErrors);
        }

        return fieldError;
    }
}
