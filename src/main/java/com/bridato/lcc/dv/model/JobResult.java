/*
 * Holds what a finished job produced: one nested Files object under the files key, described to
 * the serializer as a child element of type Files.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * What a finished job made.
 */
public class JobResult extends DVObject {

    private static final String[] propertyNames = {"files"};

    /**
     * typeName is result, matching the key under which Job nests this object; files is also a
     * DVObject root name.
     */
    public JobResult() {
        typeName = "result";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final Files getFiles() {
        return (Files) getProperty("files");
    }

    public final void setFiles(Files value) {
        setProperty("files", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("files".equals(key)) {
            property.name = "files";
            property.type = "com.bridato.lcc.dv.model.Files";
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
