/*
 * A command object whose six properties (a folder's name, parent path, repository, creation time
 * and two lists of Attribute values) live in the inherited property store and are read or written
 * by key through getProperty and setProperty. The typed accessors only cast or pass values under
 * those keys. getPropertyNames and getPropertyInfo describe the same six keys, with their Java
 * type names, so serialization code can walk them. Any key this class does not know is handed on
 * to Command.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * Creates or updates the folder at the path.
 */
public class StoreFolder extends Command {

    /**
     * Spelling must match the keys used by the accessors and by getPropertyInfo; a key listed here
     * but not handled there falls through to the superclass description.
     */
    private static final String[] propertyNames = {"name", "parentPath", "repository", "versionCreated", "systemAttribute", "clientAttribute"};

    public StoreFolder() {
        // typeName and namespace are inherited fields; the constructor fixes them to storeFolder
        // and the namespace URI for every instance.
        typeName = "storeFolder";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getParentPath() {
        return (String) getProperty("parentPath");
    }

    public final void setParentPath(String value) {
        setProperty("parentPath", value);
    }

    public final String getRepository() {
        return (String) getProperty("repository");
    }

    public final void setRepository(String value) {
        setProperty("repository", value);
    }

    public final Date getVersionCreated() {
        return (Date) getProperty("versionCreated");
    }

    public final void setVersionCreated(Date value) {
        setProperty("versionCreated", value);
    }

    /**
     * The two attribute lists have getters only, and the cast throws ClassCastException if
     * something other than a Vector was stored under the key.
     */
    public final Vector getSystemAttributes() {
        return (Vector) getProperty("systemAttribute");
    }

    /**
     * This getter reads the clientAttribute key, so its method name and its key differ.
     */
    public final Vector getAttributes() {
        return (Vector) getProperty("clientAttribute");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("parentPath".equals(key)) {
            property.name = "parentPath";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("repository".equals(key)) {
            property.name = "repository";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("versionCreated".equals(key)) {
            property.name = "versionCreated";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("systemAttribute".equals(key)) {
            property.name = "systemAttribute";
            property.type = "java.util.Vector";
            // elementType names the class of each Vector item, and only the two list properties
            // set it.
            property.elementType = "com.bridato.lcc.dv.model.Attribute";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("clientAttribute".equals(key)) {
            property.name = "clientAttribute";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Attribute";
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
