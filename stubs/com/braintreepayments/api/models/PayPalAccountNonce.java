/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.models;

/** A PayPal payment's nonce with the payer: a() email, b() address, c() first, d() last name, e() phone. */
public class PayPalAccountNonce extends PaymentMethodNonce {
    private final String email;
    private final PostalAddress address;
    private final String firstName;
    private final String lastName;
    private final String phone;

    public PayPalAccountNonce(String nonce, String email, PostalAddress address, String firstName, String lastName, String phone) {
        super(nonce);
        this.email = email;
        this.address = address;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
    }

    public String a() { return email; }
    public PostalAddress b() { return address; }
    public String c() { return firstName; }
    public String d() { return lastName; }
    public String e() { return phone; }
}
