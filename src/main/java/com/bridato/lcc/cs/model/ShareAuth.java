/*
 * Carries the tokens for opening a share as three keyed properties kept by CSObject: a share
 * token, a refresh token and an expiresIn count, each with a typed getter and setter.
 * getPropertyInfo flags all three as ELEMENT, and getPropertyNames reports them in array order.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The token that opens a share, and the one that renews it.
 */
public class ShareAuth extends CSObject {

    private static final String[] propertyNames = {"shareToken", "refreshToken", "expiresIn"};

    public ShareAuth() {
        typeName = "shareAuth";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getShareToken() {
        return (String) getProperty("shareToken");
    }

    public final void setShareToken(String value) {
        setProperty("shareToken", value);
    }

    public final String getRefreshToken() {
        return (String) getProperty("refreshToken");
    }

    public final void setRefreshToken(String value) {
        setProperty("refreshToken", value);
    }

    /**
     * expiresIn is a boxed Integer, stored on this object apart from Share's own expiresIn;
     * unboxing throws NullPointerException when it is null.
     */
    public final Integer getExpiresIn() {
        return (Integer) getProperty("expiresIn");
    }

    public final void setExpiresIn(Integer value) {
        setProperty("expiresIn", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("shareToken".equals(key)) {
            property.name = "shareToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("refreshToken".equals(key)) {
            property.name = "refreshToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("expiresIn".equals(key)) {
            property.name = "expiresIn";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Keys other than the three above are left to CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
