/*
 * Models one shared item as a set of keyed properties stored through CSObject. Each getter reads a
 * key with getProperty and casts it, each setter writes it with setProperty, and getPropertyInfo
 * gives the serializer the name, Java type and flag of each key. getPropertyNames supplies the
 * fifteen keys in a fixed order. Every key except link has a typed setter; links are only read, as
 * a Vector declared to hold Link objects.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A shared file, folder, contact or group.
 */
public class Resource extends CSObject {

    /**
     * This order is the order getPropertyNames reports; every entry has a matching branch in
     * getPropertyInfo, so adding a key means adding both.
     */
    private static final String[] propertyNames = {"resourceUid", "resourceId", "name", "type", "subtype", "path", "uri", "contentUri", "contentToken", "mimeType", "size", "location", "creationDate", "lastModifiedDate", "link"};

    public Resource() {
        typeName = "resource";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    /**
     * Each getter casts the stored value to its declared type, so a value of another type under
     * the key makes the getter throw ClassCastException.
     */
    public final String getResourceUid() {
        return (String) getProperty("resourceUid");
    }

    public final void setResourceUid(String value) {
        setProperty("resourceUid", value);
    }

    public final String getResourceId() {
        return (String) getProperty("resourceId");
    }

    public final void setResourceId(String value) {
        setProperty("resourceId", value);
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getType() {
        return (String) getProperty("type");
    }

    public final void setType(String value) {
        setProperty("type", value);
    }

    public final String getSubtype() {
        return (String) getProperty("subtype");
    }

    public final void setSubtype(String value) {
        setProperty("subtype", value);
    }

    public final String getPath() {
        return (String) getProperty("path");
    }

    public final void setPath(String value) {
        setProperty("path", value);
    }

    public final String getUri() {
        return (String) getProperty("uri");
    }

    public final void setUri(String value) {
        setProperty("uri", value);
    }

    public final String getContentUri() {
        return (String) getProperty("contentUri");
    }

    public final void setContentUri(String value) {
        setProperty("contentUri", value);
    }

    public final String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public final void setContentToken(String value) {
        setProperty("contentToken", value);
    }

    public final String getMimeType() {
        return (String) getProperty("mimeType");
    }

    public final void setMimeType(String value) {
        setProperty("mimeType", value);
    }

    /**
     * size is a boxed Long: unboxing it throws NullPointerException when the stored value is null.
     */
    public final Long getSize() {
        return (Long) getProperty("size");
    }

    public final void setSize(Long value) {
        setProperty("size", value);
    }

    public final String getLocation() {
        return (String) getProperty("location");
    }

    public final void setLocation(String value) {
        setProperty("location", value);
    }

    public final Date getCreationDate() {
        return (Date) getProperty("creationDate");
    }

    public final void setCreationDate(Date value) {
        setProperty("creationDate", value);
    }

    public final Date getLastModifiedDate() {
        return (Date) getProperty("lastModifiedDate");
    }

    public final void setLastModifiedDate(Date value) {
        setProperty("lastModifiedDate", value);
    }

    /**
     * There is no setter for link; the list is declared in getPropertyInfo with Link as its
     * element type, so items placed in it should be Link objects.
     */
    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("resourceUid".equals(key)) {
            property.name = "resourceUid";
            property.type = "java.lang.String";
            // resourceUid is the one key in this class flagged ATTRIBUTE; the fourteen others are
            // all ELEMENT, so moving a key between the two changes how the serializer is told to
            // write it.
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("resourceId".equals(key)) {
            property.name = "resourceId";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("type".equals(key)) {
            property.name = "type";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("subtype".equals(key)) {
            property.name = "subtype";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("path".equals(key)) {
            property.name = "path";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("uri".equals(key)) {
            property.name = "uri";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentUri".equals(key)) {
            property.name = "contentUri";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("mimeType".equals(key)) {
            property.name = "mimeType";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("size".equals(key)) {
            property.name = "size";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("location".equals(key)) {
            property.name = "location";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("creationDate".equals(key)) {
            property.name = "creationDate";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("lastModifiedDate".equals(key)) {
            property.name = "lastModifiedDate";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            // link is the only Vector-typed key here and so the only branch that sets elementType;
            // the single-value keys leave it untouched.
            property.elementType = "com.bridato.lcc.cs.model.Link";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Keys not listed above are described by CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
