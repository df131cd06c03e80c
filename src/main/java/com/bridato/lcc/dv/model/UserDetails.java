/*
 * A data object for a person's phone, email, first name and last name, each a String kept in the
 * inherited property store under the same key its accessors use. getPropertyNames and
 * getPropertyInfo list and describe those four keys for serialization code, and pass unknown keys
 * on to DVObject.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Who made a change.
 */
public class UserDetails extends DVObject {

    private static final String[] propertyNames = {"phone", "email", "firstName", "lastName"};

    public UserDetails() {
        // The type name is author, not the class name, and the constructor sets it together with
        // the namespace on every instance.
        typeName = "author";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getPhone() {
        return (String) getProperty("phone");
    }

    public final void setPhone(String value) {
        setProperty("phone", value);
    }

    public final String getEmail() {
        return (String) getProperty("email");
    }

    public final void setEmail(String value) {
        setProperty("email", value);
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

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Each branch fills only name, type and flags; no property here sets elementType, because
        // none of them is a Vector.
        if ("phone".equals(key)) {
            property.name = "phone";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("email".equals(key)) {
            property.name = "email";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("firstName".equals(key)) {
            property.name = "firstName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("lastName".equals(key)) {
            property.name = "lastName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
