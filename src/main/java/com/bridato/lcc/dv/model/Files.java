/*
 * Holds a list of File objects under the repeated file key. files is a DVObject root name, and
 * JobResult also nests one Files object.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A list of files.
 */
public class Files extends DVObject {

    private static final String[] propertyNames = {"file"};

    public Files() {
        typeName = "files";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final Vector getFiles() {
        return (Vector) getProperty("file");
    }

    /**
     * add and addProperty make the same call: both hand any key and value to setProperty without
     * checking the key.
     */
    public final void add(String key, Object value) {
        setProperty(key, value);
    }

    public final void addProperty(String key, Object value) {
        setProperty(key, value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("file".equals(key)) {
            property.name = "file";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.File";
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
