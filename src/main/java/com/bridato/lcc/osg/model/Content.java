/*
 * Holds a stored object's five properties through the inherited getProperty and setProperty, keyed
 * by the same strings that the getters, setters, propertyNames and getPropertyInfo use.
 * OSGJSONConvertor.fromJSON fills it. A serializer can walk getPropertyNames and ask
 * getPropertyInfo for each name's Java type.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A stored object: its token, type, size and checksum.
 */
public class Content extends OSGObject {

    /**
     * Each name here is repeated as a string in its getter, its setter and its getPropertyInfo
     * branch, so a rename must change all of them together.
     */
    private static final String[] propertyNames = {"contentToken", "contentType", "size", "checksum", "name"};

    public Content() {
        // This namespace is the same one the OSGObject constructor already set.
        typeName = "content";
        namespace = "http://osg.vendor.example/ns/1.0";
    }

    public final String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public final void setContentToken(String value) {
        setProperty("contentToken", value);
    }

    public final String getContentType() {
        return (String) getProperty("contentType");
    }

    public final void setContentType(String value) {
        setProperty("contentType", value);
    }

    /**
     * Storing anything but a Long under "size" would make this cast throw ClassCastException.
     */
    public final Long getSize() {
        return (Long) getProperty("size");
    }

    public final void setSize(Long value) {
        setProperty("size", value);
    }

    public final String getChecksum() {
        return (String) getProperty("checksum");
    }

    public final void setChecksum(String value) {
        setProperty("checksum", value);
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Fills the caller's PropertyInfo in place with the name, the Java type name and the
        // ELEMENT flag. Keys not listed here go to the superclass.
        if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentType".equals(key)) {
            property.name = "contentType";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("size".equals(key)) {
            property.name = "size";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("checksum".equals(key)) {
            property.name = "checksum";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("name".equals(key)) {
            property.name = "name";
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
