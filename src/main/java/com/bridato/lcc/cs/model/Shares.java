/*
 * Wraps a list of Share objects under share and a list of Link objects under link. Both are
 * declared to the serializer as Vectors with their element types, and neither has a setter in this
 * class.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A page of shares.
 */
public class Shares extends CSObject {

    private static final String[] propertyNames = {"share", "link"};

    public Shares() {
        typeName = "shares";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final Vector getShares() {
        return (Vector) getProperty("share");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("share".equals(key)) {
            property.name = "share";
            property.type = "java.util.Vector";
            // Share is named as elementType, so each item of this list is typed as a whole nested
            // share with all its own keys.
            property.elementType = "com.bridato.lcc.cs.model.Share";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Link";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Other keys are described by CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
