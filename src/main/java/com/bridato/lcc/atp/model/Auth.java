/*
 * Holds the result of a login with three properties: the user id, the number and a nested Token.
 * All three are kept in LCCObject's property table through getProperty and setProperty.
 * getPropertyInfo tells the serializer each property's name, its Java type and that it is an
 * element.
 */
package com.bridato.lcc.atp.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The result of a login: the account, its number and its token.
 */
public class Auth extends ATPObject {

    /**
     * Gives the order in which getPropertyNames reports the properties.
     */
    private static final String[] propertyNames = {"userUid", "msisdn", "token"};

    public Auth() {
        typeName = "auth";
        namespace = "http://sng.bridato.com/ns/2.0";
    }

    public final String getUserUid() {
        // Yields null while the property was never set, because the type is not a Vector.
        return (String) getProperty("userUid");
    }

    public final void setUserUid(String value) {
        setProperty("userUid", value);
    }

    public final String getMsisdn() {
        return (String) getProperty("msisdn");
    }

    public final void setMsisdn(String value) {
        setProperty("msisdn", value);
    }

    public final Token getToken() {
        return (Token) getProperty("token");
    }

    public final void setToken(Token value) {
        // Passing null removes the entry instead of storing null.
        setProperty("token", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("userUid".equals(key)) {
            property.name = "userUid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("msisdn".equals(key)) {
            property.name = "msisdn";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("token".equals(key)) {
            property.name = "token";
            property.type = "com.bridato.lcc.atp.model.Token";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Unknown keys fall through to ATPObject, so root names such as "errors" still
            // resolve.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
