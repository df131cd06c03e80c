/*
 * Holds a message string and a recipient list as keyed properties kept by CSObject. The message
 * has a getter and setter, while recipients are only read, as a Vector declared to hold strings.
 * getPropertyInfo gives each key's Java type to the serializer, and getPropertyNames lists the two
 * keys in array order.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A note to the members of a share.
 */
public class Notification extends CSObject {

    private static final String[] propertyNames = {"message", "recipient"};

    public Notification() {
        typeName = "notification";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getMessage() {
        return (String) getProperty("message");
    }

    public final void setMessage(String value) {
        setProperty("message", value);
    }

    /**
     * No setter exists for recipients; the getter returns whatever is stored under the recipient
     * key, cast to Vector.
     */
    public final Vector getRecipients() {
        return (Vector) getProperty("recipient");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("message".equals(key)) {
            property.name = "message";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("recipient".equals(key)) {
            property.name = "recipient";
            property.type = "java.util.Vector";
            property.elementType = "java.lang.String";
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
