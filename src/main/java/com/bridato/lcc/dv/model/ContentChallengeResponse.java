/*
 * Carries one answer to a content challenge: the token it answers and the response string. Both
 * are read and written by key through getProperty and setProperty and described to the serializer
 * by getPropertyInfo.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The answer to a content challenge.
 */
public class ContentChallengeResponse extends DVObject {

    private static final String[] propertyNames = {"token", "response"};

    public ContentChallengeResponse() {
        typeName = "contentChallengeResponse";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getToken() {
        return (String) getProperty("token");
    }

    public final void setToken(String value) {
        setProperty("token", value);
    }

    public final String getResponse() {
        return (String) getProperty("response");
    }

    public final void setResponse(String value) {
        setProperty("response", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Both fields here are child elements, unlike ContentChallenge, where token is an
        // attribute; unknown keys go to DVObject's root table.
        if ("token".equals(key)) {
            property.name = "token";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("response".equals(key)) {
            property.name = "response";
            property.type = "java.lang.String";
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
