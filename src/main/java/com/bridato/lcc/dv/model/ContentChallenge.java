/*
 * Holds one content challenge as four XML attributes of a contentChallenge element: token,
 * checksum, offset and length. The typed getters and setters read and write each value by key
 * through getProperty and setProperty. The serializer learns each key's XML name, Java type and
 * attribute flag from getPropertyInfo, which passes any other key on to DVObject's root-element
 * table.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The server's request to prove holding content: hash the token with the given range of it.
 */
public class ContentChallenge extends DVObject {

    /**
     * The keys the serializer walks; every caller gets this same static array, not a copy.
     */
    private static final String[] propertyNames = {"token", "checksum", "offset", "length"};

    public ContentChallenge() {
        typeName = "contentChallenge";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getToken() {
        return (String) getProperty("token");
    }

    public final void setToken(String value) {
        setProperty("token", value);
    }

    public final String getChecksum() {
        return (String) getProperty("checksum");
    }

    public final void setChecksum(String value) {
        setProperty("checksum", value);
    }

    /**
     * offset is a Long and length an Integer. The typed setters cannot store the wrong type, but a
     * value put under these keys by other code is only checked by the cast here, which throws
     * ClassCastException on a mismatch.
     */
    public final Long getOffset() {
        return (Long) getProperty("offset");
    }

    public final void setOffset(Long value) {
        setProperty("offset", value);
    }

    public final Integer getLength() {
        return (Integer) getProperty("length");
    }

    public final void setLength(Integer value) {
        setProperty("length", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // All four keys are attributes of the element. A key not matched here, such as "files",
        // falls to DVObject, which fills in root element names and leaves property unchanged for
        // anything else.
        if ("token".equals(key)) {
            property.name = "token";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("checksum".equals(key)) {
            property.name = "checksum";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("offset".equals(key)) {
            property.name = "offset";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("length".equals(key)) {
            property.name = "length";
            property.type = "java.lang.Integer";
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
