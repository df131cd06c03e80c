/*
 * Holds one message attachment as named properties stored through the inherited getProperty and
 * setProperty, and each typed getter casts what is stored under its key. getPropertyNames and
 * getPropertyInfo describe the same eight keys with their Java types. Keys not listed here fall
 * through to the parent's description.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A part of a message kept apart: stored content, or the content inline.
 */
public class Attachment extends MMObject {

    /**
     * This array is shared by every instance and returned as is by getPropertyNames; the list keys
     * are singular (attribute, link) while their getters are plural.
     */
    private static final String[] propertyNames = {"contentToken", "content", "filename", "contentType", "size", "checksum", "attribute", "link"};

    public Attachment() {
        // typeName and namespace are inherited fields, and every model class in this package sets
        // them in its constructor.
        typeName = "attachment";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public final void setContentToken(String value) {
        setProperty("contentToken", value);
    }

    public final String getContent() {
        return (String) getProperty("content");
    }

    public final void setContent(String value) {
        setProperty("content", value);
    }

    public final String getFilename() {
        return (String) getProperty("filename");
    }

    public final void setFilename(String value) {
        setProperty("filename", value);
    }

    public final String getContentType() {
        return (String) getProperty("contentType");
    }

    public final void setContentType(String value) {
        setProperty("contentType", value);
    }

    public final Long getSize() {
        // The cast throws ClassCastException if anything other than a Long was stored under size.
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

    public final Vector getAttributes() {
        // The attribute and link lists have getters but no setters in this class.
        return (Vector) getProperty("attribute");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("content".equals(key)) {
            property.name = "content";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("filename".equals(key)) {
            property.name = "filename";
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
        } else if ("attribute".equals(key)) {
            property.name = "attribute";
            property.type = "java.util.Vector";
            // For Vector properties, elementType names the class of the items, since the Vector
            // type alone does not carry it.
            property.elementType = "com.bridato.lcc.mm.model.Attribute";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Link";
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
