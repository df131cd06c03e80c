/*
 * Holds a Vector of Resource under resource and a Vector of Link under link, both read through
 * getters with no setters. Share creates one of these on demand in its getResources and returns
 * this object's resource Vector.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * Resources of a share, with the links to the pages before and after.
 */
public class Resources extends CSObject {

    private static final String[] propertyNames = {"resource", "link"};

    public Resources() {
        typeName = "resources";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final Vector getResources() {
        return (Vector) getProperty("resource");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    /**
     * It passes key and value straight to setProperty, with no check that key is one of the two
     * names in propertyNames.
     */
    public final void add(String key, Object value) {
        setProperty(key, value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("resource".equals(key)) {
            property.name = "resource";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Resource";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Link";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Keys other than resource and link are described by CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
