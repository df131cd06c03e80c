/*
 * Serializable model for an attribute. Values are stored through DVObject's getProperty and
 * setProperty under the keys listed in propertyNames, and getPropertyInfo tells the serializer
 * each key's name, type and flags, so that "name" is an attribute and "#text" is the element's
 * text content.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A named attribute of a file or folder, its value the element's text.
 */
public class Attribute extends DVObject {

    /**
     * getPropertyNames returns this shared array itself, so callers must not modify it.
     */
    private static final String[] propertyNames = {"name", "#text"};

    public Attribute() {
        // typeName and namespace set the element name and namespace used when the object is
        // serialized.
        typeName = "attribute";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getValue() {
        return (String) getProperty("#text");
    }

    public final void setValue(String value) {
        setProperty("#text", value);
    }

    /**
     * Keys other than these two are passed to DVObject, so any property it defines still gets its
     * own info.
     */
    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("#text".equals(key)) {
            property.name = "#text";
            property.type = "java.lang.String";
            // The TEXT flag maps the value to the element's character content instead of to a
            // child element.
            property.flags = PropertyInfo.TEXT;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
