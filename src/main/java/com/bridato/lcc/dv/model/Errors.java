/*
 * Collects the error elements of a failed reply into one Vector of Error objects; errors is a
 * DVObject root name mapped to this class.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The errors of a failed request.
 */
public class Errors extends DVObject {

    private static final String[] propertyNames = {"error"};

    public Errors() {
        typeName = "errors";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final Vector getErrors() {
        return (Vector) getProperty("error");
    }

    /**
     * Hands any key and value straight to setProperty without checking that the key is "error".
     */
    public final void add(String key, Object value) {
        setProperty(key, value);
    }

    /**
     * Returns the same Vector as getErrors, unchanged.
     */
    public final Vector getErrorList() {
        return getErrors();
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("error".equals(key)) {
            property.name = "error";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Error";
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
