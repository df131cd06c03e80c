/*
 * Models a link with two String attributes, rel and href. Other keys go on to CSObject.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A link of a share or a list: its relation and address.
 */
public class Link extends CSObject {

    /**
     * Lists the keys that getPropertyInfo maps here, so a new property needs an entry both in this
     * array and in getPropertyInfo.
     */
    private static final String[] propertyNames = {"rel", "href"};

    public Link() {
        typeName = "link";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getRel() {
        return (String) getProperty("rel");
    }

    public final void setRel(String value) {
        setProperty("rel", value);
    }

    public final String getHref() {
        return (String) getProperty("href");
    }

    public final void setHref(String value) {
        setProperty("href", value);
    }

    /**
     * Both properties are flagged ATTRIBUTE. Any other key, including "link" itself, falls through
     * to CSObject, which maps "link" to this class.
     */
    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("rel".equals(key)) {
            property.name = "rel";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("href".equals(key)) {
            property.name = "href";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
