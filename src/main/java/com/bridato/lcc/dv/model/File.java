/*
 * Models a file entry of a repository as a file element. uid is an XML attribute, and the other
 * scalar fields (name, path, size, checksum and so on) are child elements, each read and written
 * by key through getProperty and setProperty. Attributes live in two separate Vector properties,
 * clientAttribute and systemAttribute, both holding Attribute objects: getAttributes merges them
 * into one new list, and addAttribute writes into either by key. getPropertyInfo gives the
 * serializer each key's XML name, Java type and flag, and passes unknown keys to DVObject.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A file of a repository: its name and place, size, checksum, content and attributes.
 */
public class File extends DVObject {

    /**
     * Serializer key list, returned as the one shared static array. The attribute lists use the
     * singular element names, not the getter names.
     */
    private static final String[] propertyNames = {"uid", "name", "path", "parentPath", "repository", "size", "versionCreated", "checksum", "contentToken", "description", "uploadFolder", "systemAttribute", "clientAttribute"};

    public File() {
        typeName = "file";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getUid() {
        return (String) getProperty("uid");
    }

    public final void setUid(String value) {
        setProperty("uid", value);
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getPath() {
        return (String) getProperty("path");
    }

    public final void setPath(String value) {
        setProperty("path", value);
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

    /**
     * size is a Long and versionCreated a Date; the casts throw ClassCastException if another type
     * was stored under these keys.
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

    public final String getChecksum() {
        return (String) getProperty("checksum");
    }

    public final void setChecksum(String value) {
        setProperty("checksum", value);
    }

    public final String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public final void setContentToken(String value) {
        setProperty("contentToken", value);
    }

    public final String getDescription() {
        return (String) getProperty("description");
    }

    public final void setDescription(String value) {
        setProperty("description", value);
    }

    public final String getUploadFolder() {
        return (String) getProperty("uploadFolder");
    }

    public final void setUploadFolder(String value) {
        setProperty("uploadFolder", value);
    }

    /**
     * Only the system attributes, cast straight from the property with no copy made here.
     */
    public final Vector getSystemAttributes() {
        return (Vector) getProperty("systemAttribute");
    }

    /** The client attributes, then the system ones the server gives (Timeline-Date, ContentPermissions). */
    public final Vector getAttributes() {
        // new Vector(Collection) copies the client list, so later changes to the returned Vector
        // leave the file's lists alone. It throws NullPointerException if no clientAttribute
        // Vector is set, and addAll does the same for a missing systemAttribute. Example: client
        // [a, b] and system [c] give [a, b, c].
        Vector all = new Vector((Vector) getProperty("clientAttribute"));
        all.addAll(getSystemAttributes());
        return all;
    }

    /**
     * kind is "clientAttribute" or "systemAttribute".
     */
    public final void addAttribute(String kind, Attribute attribute) {
        // The kind string is used as the property key without a check, so a misspelled kind passes
        // a different key to setProperty. StoreFile's getAttributes view, by contrast, writes new
        // items into its client list.
        setProperty(kind, attribute);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // uid is the only attribute; every other key here is a child element. The two attribute
        // lists declare Attribute as elementType so each repeated child becomes an Attribute.
        // repository is a String here, and this branch takes precedence over DVObject's root
        // entry, which would make it a Repository.
        if ("uid".equals(key)) {
            property.name = "uid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("path".equals(key)) {
            property.name = "path";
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
        } else if ("size".equals(key)) {
            property.name = "size";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("versionCreated".equals(key)) {
            property.name = "versionCreated";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("checksum".equals(key)) {
            property.name = "checksum";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("description".equals(key)) {
            property.name = "description";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("uploadFolder".equals(key)) {
            property.name = "uploadFolder";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("systemAttribute".equals(key)) {
            property.name = "systemAttribute";
            property.type = "java.util.Vector";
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
