/*
 * Stores a relation and an address as two string properties. Both are flagged ATTRIBUTE rather
 * than ELEMENT, unlike the properties of the other model classes here.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A link of a message or a list: its relation and address.
 */
public class Link extends MMObject {

    private static final String[] propertyNames = {"rel", "href"};

    public Link() {
        typeName = "link";
        namespace = "http://mm.provider.example/ns/1.0";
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
     * Only rel and href are described here; any other key goes to the parent's getPropertyInfo.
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
