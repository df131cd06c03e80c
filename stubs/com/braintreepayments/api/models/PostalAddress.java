/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.models;

/** Street lines, city, region and postal code of a payer's address (b() to f()). */
public class PostalAddress {
    private final String line1;
    private final String line2;
    private final String city;
    private final String region;
    private final String postalCode;

    public PostalAddress(String line1, String line2, String city, String region, String postalCode) {
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
    }

    public String b() { return line1; }
    public String c() { return line2; }
    public String d() { return city; }
    public String e() { return region; }
    public String f() { return postalCode; }
}
