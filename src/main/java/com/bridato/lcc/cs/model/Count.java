/*
 * Models a count reply: one Integer held under the key "count", which the serializer is told to
 * read as an element.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A number of shares.
 */
public class Count extends CSObject {

    private static final String[] propertyNames = {"count"};

    public Count() {
        typeName = "count";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final Integer getCount() {
        return (Integer) getProperty("count");
    }

    public final void setCount(Integer value) {
        setProperty("count", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Inside Count the key "count" means this Integer. Only other keys reach CSObject, where
        // "count" would instead name the Count class itself.
        if ("count".equals(key)) {
            property.name = "count";
            property.type = "java.lang.Integer";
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
