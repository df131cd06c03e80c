/*
 * Holds eight immutable strings for a person's name, contact details and postal address, set once
 * in the constructor and only read by toJson. toJson turns them into a JSON object whose keys
 * match the field names.
 */
package com.elsadex.libs.spa.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name, address and contact details read from the device's contacts (SPAAdressHelper), handed to
 * the print page to fill in the shipping form.
 */
public class FFUserInfo {
    private final String email;
    private final String street;
    private final String city;
    private final String state;
    private final String zip;
    private final String phone;
    private final String firstName;
    private final String lastName;

    public FFUserInfo(String email, String street, String city, String state, String zip, String phone,
                      String firstName, String lastName) {
        this.email = email;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Builds a new object on each call. With org.json, putting a null value removes that key, so a
     * field that is null is left out of the result rather than written as null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("street", street);
        json.put("city", city);
        json.put("state", state);
        json.put("zip", zip);
        json.put("phone", phone);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        return json;
    }
}
