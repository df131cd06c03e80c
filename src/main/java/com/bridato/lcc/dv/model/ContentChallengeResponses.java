/*
 * Wraps a list of ContentChallengeResponse objects under the repeated child key
 * contentChallengeResponse. contentChallengeResponses is also one of the root names DVObject maps
 * to this class, so a reply can start with it.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * Answers to content challenges.
 */
public class ContentChallengeResponses extends DVObject {

    private static final String[] propertyNames = {"contentChallengeResponse"};

    public ContentChallengeResponses() {
        typeName = "contentChallengeResponses";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * There is no setter. The Vector is cast straight from getProperty with no copy made here, and
     * each element is expected to be a ContentChallengeResponse, as the elementType in
     * getPropertyInfo says.
     */
    public final Vector getContentChallengeResponses() {
        return (Vector) getProperty("contentChallengeResponse");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("contentChallengeResponse".equals(key)) {
            property.name = "contentChallengeResponse";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.ContentChallengeResponse";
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
