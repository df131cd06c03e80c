/*
 * Stores a name and a value, both strings, as two properties; getPropertyInfo marks each as an
 * ELEMENT of type String and hands any other key to the parent.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A named value of a message or attachment.
 */
public class Attribute extends MMObject {

    /**
     * getPropertyNames returns this array as is, and all instances share it.
     */
    private static final String[] propertyNames = {"name", "value"};

    public Attribute() {
        typeName = "attribute";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getValue() {
        return (String) getProperty("value");
    }

    public final void setValue(String value) {
        setProperty("value", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Keys are compared by calling equals on the literal, so a null key falls through to the
        // parent without an exception.
        if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("value".equals(key)) {
            property.name = "value";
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
