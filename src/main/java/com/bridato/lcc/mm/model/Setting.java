/*
 * Describes one stored setting tied to a device: identifiers, an update time, a version, a string
 * payload and any number of attachments, all handled through the key-based property methods. Seven
 * keys hold a single value that is overwritten on each set, while "attachment" appends to a list.
 * The class has no typed getters or setters, so every read and write goes by key.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class Setting extends MMObject {

    /**
     * The list key is the singular "attachment" while the field is attachments; setProperty,
     * getProperty and getPropertyInfo all match the key, not the field name.
     */
    private static final String[] propertyNames = { "correlationId",
            "type", "deviceUid", "deviceIdentifier", "updated",
            "version", "payload", "attachment" };

    protected String correlationId;
    protected String type;
    protected String deviceUid;
    protected String deviceIdentifier;
    /**
     * This is held as a java.util.Date, so the value set under "updated" must already be a Date; a
     * string holding the time fails the cast.
     */
    protected Date updated;
    protected String version;
    protected String payload;
    protected Vector attachments = new Vector();

    public Setting() {
        typeName = "Setting";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    /**
     * Setting "attachment" three times leaves three elements in attachments, whereas setting
     * "version" twice keeps only the second value. A value of the wrong type for any single-value
     * key throws ClassCastException.
     */
    @Override
    public final void setProperty(String key, Object value) {
        if ("correlationId".equals(key)) {
            correlationId = (String) value;
        } else if ("type".equals(key)) {
            type = (String) value;
        } else if ("deviceUid".equals(key)) {
            deviceUid = (String) value;
        } else if ("deviceIdentifier".equals(key)) {
            deviceIdentifier = (String) value;
        } else if ("updated".equals(key)) {
            updated = (Date) value;
        } else if ("version".equals(key)) {
            version = (String) value;
        } else if ("payload".equals(key)) {
            payload = (String) value;
        } else if ("attachment".equals(key)) {
            // This appends without checking the type, so any object lands in the list even though
            // getPropertyInfo names Attachment as the element type.
            attachments.addElement(value);
        } else {
            super.setProperty(key, value);
        }
    }

    /**
     * Asking for "attachment" returns the whole live Vector, not one element.
     */
    @Override
    public final Object getProperty(String key) {
        return ("correlationId".equals(key)) ? correlationId
                        : ("type".equals(key)) ? type
                        : ("deviceUid".equals(key)) ? deviceUid
                        : ("deviceIdentifier".equals(key)) ? deviceIdentifier
                        : ("updated".equals(key)) ? updated
                        : ("version".equals(key)) ? version
                        : ("payload".equals(key)) ? payload
                        : ("attachment".equals(key)) ? attachments
                        : super.getProperty(key);
    }

    /**
     * className and namespace are filled before the match, so delegated keys also report this
     * class.
     */
    @Override
    public final void getPropertyInfo(String key, PropertyInfo property) {
        property.className = "com.bridato.lcc.mm.model.Setting";
        property.namespace = "http://mm.provider.example/ns/1.0";
        if ("correlationId".equals(key)) {
            property.name = "correlationId";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("type".equals(key)) {
            property.name = "type";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("deviceUid".equals(key)) {
            property.name = "deviceUid";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("deviceIdentifier".equals(key)) {
            property.name = "deviceIdentifier";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("updated".equals(key)) {
            property.name = "updated";
            property.type = "java.util.Date";
            property.flags = 8;
        } else if ("version".equals(key)) {
            property.name = "version";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("payload".equals(key)) {
            property.name = "payload";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("attachment".equals(key)) {
            property.name = "attachment";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Attachment";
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
