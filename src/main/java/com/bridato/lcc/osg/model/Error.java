/*
 * Carries one error's code and message as string properties; OSGJSONConvertor.errorsFromJSON
 * builds one for each object in an "errors" array and adds it to an Errors.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

/**
 * An error the object store reports: its code and message.
 */
public class Error extends OSGObject {

    /**
     * The getter, setter and getPropertyInfo keys repeat these names as strings, so they must stay
     * in step.
     */
    private static final String[] propertyNames = {"code", "message"};

    public Error() {
        typeName = "error";
        namespace = "http://osg.vendor.example/ns/1.0";
    }

    public final String getCode() {
        return (String) getProperty("code");
    }

    public final void setCode(String value) {
        // A numeric code in the JSON still arrives as text, for example 404 as "404", because the
        // reader uses optString.
        setProperty("code", value);
    }

    public final String getMessage() {
        return (String) getProperty("message");
    }

    public final void setMessage(String value) {
        setProperty("message", value);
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
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
