/*
 * Describes one auth server error. It holds a code, a message, an optional nested Captcha, an
 * account uid and a numeric status. Every value is kept in LCCObject's property table.
 * getPropertyInfo gives the serializer the type of each value, so the strings, the Captcha object
 * and the Integer are read back with matching types.
 */
package com.bridato.lcc.atp.model;

import com.bridato.serialization.PropertyInfo;

/**
 * An error of the auth server: code, message and what it adds (captcha, account, status).
 */
public class Error extends ATPObject {

    /**
     * Order in which getPropertyNames reports the five properties.
     */
    private static final String[] propertyNames = {"code", "message", "captcha", "snsUid", "statusCode"};

    public Error() {
        typeName = "error";
        namespace = "http://sng.bridato.com/ns/2.0";
    }

    public final String getCode() {
        return (String) getProperty("code");
    }

    public final void setCode(String value) {
        setProperty("code", value);
    }

    public final String getMessage() {
        return (String) getProperty("message");
    }

    public final void setMessage(String value) {
        setProperty("message", value);
    }

    public final Captcha getCaptcha() {
        // Is null unless the server sent a captcha with this error.
        return (Captcha) getProperty("captcha");
    }

    public final void setCaptcha(Captcha value) {
        setProperty("captcha", value);
    }

    public final String getSnsUid() {
        return (String) getProperty("snsUid");
    }

    public final void setSnsUid(String value) {
        setProperty("snsUid", value);
    }

    public final Integer getStatusCode() {
        // Returns an Integer, not an int, so a missing status comes back as null instead of
        // failing on unboxing.
        return (Integer) getProperty("statusCode");
    }

    public final void setStatusCode(Integer value) {
        // Setting null removes the status, since the type is not a Vector.
        setProperty("statusCode", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("code".equals(key)) {
            property.name = "code";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("message".equals(key)) {
            property.name = "message";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("captcha".equals(key)) {
            property.name = "captcha";
            property.type = "com.bridato.lcc.atp.model.Captcha";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("snsUid".equals(key)) {
            property.name = "snsUid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("statusCode".equals(key)) {
            property.name = "statusCode";
            // Declaring java.lang.Integer lets the serializer convert the element text to a
            // number.
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Other keys go to ATPObject, which knows the root element names.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
