/*
 * Models a server job: uid and status as child elements, plus a nested JobResult and a nested
 * Error, all read and written by key through getProperty and setProperty. getPropertyInfo tells
 * the serializer which model classes those two nested children become.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A job the server runs; its status is scheduled, running, success, error or cancelled.
 */
public class Job extends DVObject {

    private static final String[] propertyNames = {"uid", "status", "result", "error"};

    public Job() {
        typeName = "job";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * getId and setId use the key uid. Here uid is a child element, whereas File and Folder write
     * it as an attribute.
     */
    public final String getId() {
        return (String) getProperty("uid");
    }

    public final void setId(String value) {
        setProperty("uid", value);
    }

    public final String getStatus() {
        return (String) getProperty("status");
    }

    public final void setStatus(String value) {
        setProperty("status", value);
    }

    public final JobResult getResult() {
        return (JobResult) getProperty("result");
    }

    public final void setResult(JobResult value) {
        setProperty("result", value);
    }

    /**
     * Error is this package's model class, which shadows java.lang.Error here; the cast throws
     * ClassCastException on any other stored type.
     */
    public final Error getError() {
        return (Error) getProperty("error");
    }

    public final void setError(Error value) {
        setProperty("error", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("uid".equals(key)) {
            property.name = "uid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("status".equals(key)) {
            property.name = "status";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("result".equals(key)) {
            // The type is a model class and no elementType is set, unlike the Vector properties
            // elsewhere in the model.
            property.name = "result";
            property.type = "com.bridato.lcc.dv.model.JobResult";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("error".equals(key)) {
            property.name = "error";
            property.type = "com.bridato.lcc.dv.model.Error";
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
