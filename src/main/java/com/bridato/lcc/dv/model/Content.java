/*
 * Serializable model for stored content: a token, a checksum and a size, each kept under its own
 * key in DVObject and described as a child element by getPropertyInfo.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Stored content, named by its token.
 */
public class Content extends DVObject {

    /**
     * These strings are the keys that the getters and setters use, so a typo in any one of them
     * breaks both access and serialization for that value.
     */
    private static final String[] propertyNames = {"contentToken", "checksum", "size"};

    public Content() {
        typeName = "content";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * The token is stored under "contentToken", not under "token", because the property key must
     * match the element name.
     */
    public final String getToken() {
        return (String) getProperty("contentToken");
    }

    public final void setToken(String value) {
        setProperty("contentToken", value);
    }

    public final String getChecksum() {
        return (String) getProperty("checksum");
    }

    public final void setChecksum(String value) {
        setProperty("checksum", value);
    }

    /**
     * size is stored as a boxed Long and cast back on read, so a size that was never set returns
     * null instead of 0.
     */
    public final Long getSize() {
        return (Long) getProperty("size");
    }

    public final void setSize(Long value) {
        setProperty("size", value);
    }

    /**
     * Unlike Attribute's "name", all three properties here are ELEMENT, so each becomes a child
     * element of content.
     */
    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("checksum".equals(key)) {
            property.name = "checksum";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("size".equals(key)) {
            property.name = "size";
            // The declared type java.lang.Long tells the serializer to build a Long, which the
            // cast in getSize relies on.
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Keys that are not listed fall back to DVObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
