/*
 * Describes a token whose creation time, expiry time and expired flag arrive as XML attributes and
 * whose value is the element's text. All four are kept in LCCObject's property table under the
 * names getPropertyInfo declares. The flags in getPropertyInfo tell the serializer where each
 * value is found.
 */
package com.bridato.lcc.atp.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;

/**
 * A token with its lifetime.
 */
public class Token extends ATPObject {

    /**
     * "#text" is the key under which the element's text content is stored.
     */
    private static final String[] propertyNames = {"created", "expires", "expired", "#text"};

    public Token() {
        typeName = "token";
        namespace = "http://sng.bridato.com/ns/2.0";
    }

    public final Date getCreated() {
        return (Date) getProperty("created");
    }

    public final void setCreated(Date value) {
        setProperty("created", value);
    }

    public final Date getExpires() {
        return (Date) getProperty("expires");
    }

    public final void setExpires(Date value) {
        setProperty("expires", value);
    }

    public final Boolean getExpired() {
        // Returns a Boolean, so an absent attribute reads as null rather than false.
        return (Boolean) getProperty("expired");
    }

    public final void setExpired(Boolean value) {
        setProperty("expired", value);
    }

    public final String getValue() {
        // The token string itself is the element text, not an attribute.
        return (String) getProperty("#text");
    }

    public final void setValue(String value) {
        setProperty("#text", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("created".equals(key)) {
            property.name = "created";
            // Declaring java.util.Date lets the serializer convert the attribute text into a date.
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("expires".equals(key)) {
            property.name = "expires";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("expired".equals(key)) {
            property.name = "expired";
            property.type = "java.lang.Boolean";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("#text".equals(key)) {
            property.name = "#text";
            property.type = "java.lang.String";
            // The TEXT flag maps this key to the element body instead of an attribute.
            property.flags = PropertyInfo.TEXT;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
