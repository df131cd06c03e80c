/*
 * Holds the two lists a contents reply can carry: content items and content challenges. Each is a
 * Vector described to the serializer with its element class, and both are read-only here, fetched
 * by key through getProperty.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * Content found by checksum, or the challenges to answer first.
 */
public class Contents extends DVObject {

    private static final String[] propertyNames = {"content", "contentChallenge"};

    public Contents() {
        typeName = "contents";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final Vector getContents() {
        return (Vector) getProperty("content");
    }

    public final Vector getContentChallenges() {
        return (Vector) getProperty("contentChallenge");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // The key names the repeated child element and elementType gives the class each child
        // becomes. A key matching neither goes to DVObject, where contents and content are
        // themselves root names.
        if ("content".equals(key)) {
            property.name = "content";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Content";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentChallenge".equals(key)) {
            property.name = "contentChallenge";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.ContentChallenge";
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
