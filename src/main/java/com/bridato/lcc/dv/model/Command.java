/*
 * Serializable model for one command that carries a single path, which is stored as an attribute.
 * Its subclasses or the Commands lists supply the specific kinds.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A change to apply to the local copy of a repository, at a path.
 */
public class Command extends DVObject {

    /**
     * Only "path" is listed, so it is the only property this class declares for serialization.
     */
    private static final String[] propertyNames = {"path"};

    public Command() {
        typeName = "command";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getPath() {
        return (String) getProperty("path");
    }

    public final void setPath(String value) {
        setProperty("path", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // "path" is flagged ATTRIBUTE, so it is written on the element rather than as a child
        // element.
        if ("path".equals(key)) {
            property.name = "path";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else {
            // Other keys fall back to DVObject's property info.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
