/*
 * Models the error list of a failed request: every "error" entry is gathered into a Vector of
 * Error objects, which getErrors reads back.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The errors of a failed request.
 */
public class Errors extends CSObject {

    private static final String[] propertyNames = {"error"};

    public Errors() {
        typeName = "errors";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final Vector getErrors() {
        return (Vector) getProperty("error");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // This override makes "error" a Vector with Error elements here. CSObject alone would map
        // the same key to a single Error.
        if ("error".equals(key)) {
            property.name = "error";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Error";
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
