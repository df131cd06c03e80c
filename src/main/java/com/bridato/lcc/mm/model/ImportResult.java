/*
 * Holds the outcome of one import as five named properties that can be read and written by key as
 * well as through typed accessors. setProperty, getProperty and getPropertyInfo each match the key
 * against the same five names and pass any other key to MMObject. getPropertyNames supplies the
 * list a caller can walk to drive those methods. Only id and error have both a getter and a
 * setter. status and correlationId can be set directly but read only through getProperty, and
 * parentId can be reached only by key.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class ImportResult extends MMObject {

    /**
     * getPropertyNames returns the names in this order, and every instance and caller receives
     * this same static array.
     */
    private static final String[] propertyNames = { "status",
            "correlationId", "id", "parentId", "error" };

    protected String status;
    protected String correlationId;
    protected String id;
    protected String parentId;
    protected Error error;

    public ImportResult() {
        typeName = "ImportResult";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final void setStatus(String status) {
        this.status = status;
    }
    public final void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
    public final String getId() {
        return id;
    }
    public final void setId(String id) {
        this.id = id;
    }
    public final Error getError() {
        return error;
    }
    public final void setError(Error error) {
        this.error = error;
    }
    
    /**
     * Each value is cast to its field's type, so a mismatched object such as an Integer under "id"
     * throws ClassCastException, while null simply clears the field.
     */
    @Override
    public final void setProperty(String key, Object value) {
        if ("status".equals(key)) {
            status = (String) value;
        } else if ("correlationId".equals(key)) {
            correlationId = (String) value;
        } else if ("id".equals(key)) {
            id = (String) value;
        } else if ("parentId".equals(key)) {
            parentId = (String) value;
        } else if ("error".equals(key)) {
            error = (Error) value;
        } else {
            super.setProperty(key, value);
        }
    }

    @Override
    public final Object getProperty(String key) {
        return ("status".equals(key)) ? status
                        : ("correlationId".equals(key)) ? correlationId
                        : ("id".equals(key)) ? id
                        : ("parentId".equals(key)) ? parentId
                        : ("error".equals(key)) ? error
                        : super.getProperty(key);
    }

    /**
     * className and namespace are written before the key is tested, so even a key passed on to
     * MMObject comes back labelled with this class.
     */
    @Override
    public final void getPropertyInfo(String key, PropertyInfo property) {
        property.className = "com.bridato.lcc.mm.model.ImportResult";
        property.namespace = "http://mm.provider.example/ns/1.0";
        if ("status".equals(key)) {
            property.name = "status";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("correlationId".equals(key)) {
            property.name = "correlationId";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("id".equals(key)) {
            property.name = "id";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("parentId".equals(key)) {
            property.name = "parentId";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("error".equals(key)) {
            property.name = "error";
            property.type = "com.bridato.lcc.mm.model.Error";
            property.flags = 8;
            
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public final String[] getPropertyNames() {
        return propertyNames;
    }
}
