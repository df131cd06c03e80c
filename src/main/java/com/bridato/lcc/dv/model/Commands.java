/*
 * Serializable container for three lists of commands, one for each kind: delete, storeFile and
 * storeFolder. Each list is a raw Vector held under its key, and getPropertyInfo tells the
 * serializer which model class each entry deserializes to.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The changes of a repository, by kind.
 */
public class Commands extends DVObject {

    /**
     * The order here is the order the property names are reported to the serializer.
     */
    private static final String[] propertyNames = {"delete", "storeFile", "storeFolder"};

    public Commands() {
        typeName = "commands";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * There are no setters, so the lists are filled by deserialization and read through these
     * getters. Each result is cast to Vector without a check.
     */
    public final Vector getDeletes() {
        return (Vector) getProperty("delete");
    }

    public final Vector getStoreFiles() {
        return (Vector) getProperty("storeFile");
    }

    public final Vector getStoreFolders() {
        return (Vector) getProperty("storeFolder");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // elementType names the class of each entry, so each "delete" child becomes a Delete, each
        // "storeFile" a StoreFile, and each "storeFolder" a StoreFolder.
        if ("delete".equals(key)) {
            property.name = "delete";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Delete";
            // The ELEMENT flag marks each entry as a child element, and repeated children with the
            // same name collect into one Vector.
            property.flags = PropertyInfo.ELEMENT;
        } else if ("storeFile".equals(key)) {
            property.name = "storeFile";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.StoreFile";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("storeFolder".equals(key)) {
            property.name = "storeFolder";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.StoreFolder";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Keys that are not listed go to DVObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
