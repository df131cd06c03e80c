package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

/**
 * A share's owner or sharer, as the share cache keeps it (table owners).
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The name to show for the user: first and last name, else the email address, else the phone
     * number; with none of them the first fallback, or the second when the first is empty.
     */
    public String getDisplayedName(String fallback, String secondFallback) {
        StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        if (name.length() > 0) {
            return name.toString();
        }
        if (email != null && !email.isEmpty()) {
            return email;
        }
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        return fallback != null && !fallback.isEmpty() ? fallback : secondFallback;
    }
}
