/*
 * Models one repository: name, etag, size and versionCreated, each a child element read and
 * written by key through getProperty and setProperty. getPropertyInfo gives the serializer their
 * XML names and types and passes other keys to DVObject, where repository is itself a root name
 * mapped to this class.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;

/**
 * A repository of the user; its etag changes with every change in it.
 */
public class Repository extends DVObject {

    private static final String[] propertyNames = {"name", "etag", "size", "versionCreated"};

    public Repository() {
        typeName = "repository";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    /**
     * The Java accessor is named ETag, but the key and XML name are the lowercase etag. Renaming
     * the key here would break the match with getPropertyInfo and propertyNames.
     */
    public final String getETag() {
        return (String) getProperty("etag");
    }

    public final void setETag(String value) {
        setProperty("etag", value);
    }

    /**
     * size is a Long; a value of another type under this key throws ClassCastException.
     */
    public final Long getSize() {
        return (Long) getProperty("size");
    }

    public final void setSize(Long value) {
        setProperty("size", value);
    }

    public final Date getVersionCreated() {
        return (Date) getProperty("versionCreated");
    }

    public final void setVersionCreated(Date value) {
        setProperty("versionCreated", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("etag".equals(key)) {
            property.name = "etag";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("size".equals(key)) {
            property.name = "size";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("versionCreated".equals(key)) {
            property.name = "versionCreated";
            property.type = "java.util.Date";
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
