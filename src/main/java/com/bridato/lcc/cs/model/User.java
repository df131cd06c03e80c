/*
 * Holds a person's first and last name, email and phone number as four string properties kept by
 * CSObject, each with a getter and setter. getPropertyInfo declares all four as ELEMENT strings,
 * and Share nests one of these under its owner key.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A person: the owner of a share.
 */
public class User extends CSObject {

    private static final String[] propertyNames = {"firstName", "lastName", "email", "phoneNumber"};

    public User() {
        // The type name is set to owner, the same string Share uses as the key for its User.
        typeName = "owner";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getFirstName() {
        return (String) getProperty("firstName");
    }

    public final void setFirstName(String value) {
        setProperty("firstName", value);
    }

    public final String getLastName() {
        return (String) getProperty("lastName");
    }

    public final void setLastName(String value) {
        setProperty("lastName", value);
    }

    /**
     * These accessors are named EmailAddress but read and write the key email, which is also the
     * name getPropertyInfo reports.
     */
    public final String getEmailAddress() {
        return (String) getProperty("email");
    }

    public final void setEmailAddress(String value) {
        setProperty("email", value);
    }

    public final String getPhoneNumber() {
        return (String) getProperty("phoneNumber");
    }

    public final void setPhoneNumber(String value) {
        setProperty("phoneNumber", value);
    }

    /**
     * setEmail writes the same email key as setEmailAddress, so either call sets the same
     * property.
     */
    public final void setEmail(String value) {
        setProperty("email", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("firstName".equals(key)) {
            property.name = "firstName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("lastName".equals(key)) {
            property.name = "lastName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("email".equals(key)) {
            property.name = "email";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("phoneNumber".equals(key)) {
            property.name = "phoneNumber";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Any key other than the four above is described by CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
