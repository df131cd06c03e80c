/*
 * Holds one backed-up message as eighteen named properties, read and written through the inherited
 * getProperty and setProperty. Scalar fields have a typed getter and setter that cast on read,
 * while the four lists (recipient, attribute, attachment, link) have getters only. getPropertyInfo
 * gives each key's Java type and, for lists, the item type. Keys it does not know go to the
 * parent.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A text or multimedia message, or a call, as backed up.
 */
public class Message extends MMObject {

    /**
     * This array is shared and returned as is by getPropertyNames. It holds the list keys in the
     * singular form used with getProperty, not the plural getter names.
     */
    private static final String[] propertyNames = {"id", "correlationId", "type", "subType", "deviceId", "duration", "sent", "received", "direction", "status", "sender", "recipient", "title", "body", "language", "attribute", "attachment", "link"};

    public Message() {
        // Both inherited fields are set before any property is touched, so every instance carries
        // them from construction on.
        typeName = "message";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final String getId() {
        return (String) getProperty("id");
    }

    public final void setId(String value) {
        setProperty("id", value);
    }

    /**
     * correlationId is a separate string property from id, and both are stored as given with no
     * format check here.
     */
    public final String getCorrelationId() {
        return (String) getProperty("correlationId");
    }

    public final void setCorrelationId(String value) {
        setProperty("correlationId", value);
    }

    public final String getType() {
        return (String) getProperty("type");
    }

    public final void setType(String value) {
        setProperty("type", value);
    }

    public final String getSubType() {
        return (String) getProperty("subType");
    }

    public final void setSubType(String value) {
        setProperty("subType", value);
    }

    public final String getDeviceId() {
        return (String) getProperty("deviceId");
    }

    public final void setDeviceId(String value) {
        setProperty("deviceId", value);
    }

    public final Long getDuration() {
        // The cast throws ClassCastException if the value under duration is not a Long, for
        // example if an Integer was stored there.
        return (Long) getProperty("duration");
    }

    public final void setDuration(Long value) {
        setProperty("duration", value);
    }

    public final Date getSent() {
        // sent and received are separate Date properties; nothing in this class relates or orders
        // them.
        return (Date) getProperty("sent");
    }

    public final void setSent(Date value) {
        setProperty("sent", value);
    }

    public final Date getReceived() {
        return (Date) getProperty("received");
    }

    public final void setReceived(Date value) {
        setProperty("received", value);
    }

    public final String getDirection() {
        return (String) getProperty("direction");
    }

    public final void setDirection(String value) {
        setProperty("direction", value);
    }

    public final String getStatus() {
        return (String) getProperty("status");
    }

    public final void setStatus(String value) {
        setProperty("status", value);
    }

    public final String getSender() {
        return (String) getProperty("sender");
    }

    public final void setSender(String value) {
        setProperty("sender", value);
    }

    public final Vector getRecipients() {
        // Recipients are a Vector of String items, as getPropertyInfo declares, and this class has
        // no setter for them.
        return (Vector) getProperty("recipient");
    }

    public final String getTitle() {
        return (String) getProperty("title");
    }

    public final void setTitle(String value) {
        setProperty("title", value);
    }

    public final String getBody() {
        return (String) getProperty("body");
    }

    public final void setBody(String value) {
        setProperty("body", value);
    }

    public final String getLanguage() {
        return (String) getProperty("language");
    }

    public final void setLanguage(String value) {
        setProperty("language", value);
    }

    public final Vector getAttributes() {
        return (Vector) getProperty("attribute");
    }

    public final Vector getAttachments() {
        // Each item is described as an Attachment, which in turn has its own attribute and link
        // lists.
        return (Vector) getProperty("attachment");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("id".equals(key)) {
            property.name = "id";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("correlationId".equals(key)) {
            property.name = "correlationId";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("type".equals(key)) {
            property.name = "type";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("subType".equals(key)) {
            property.name = "subType";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("deviceId".equals(key)) {
            property.name = "deviceId";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("duration".equals(key)) {
            property.name = "duration";
            // java.lang.Long here agrees with the Long cast in getDuration; changing one without
            // the other breaks reading this property.
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("sent".equals(key)) {
            property.name = "sent";
            // The Date properties are described as java.util.Date, which matches the casts in
            // getSent and getReceived.
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("received".equals(key)) {
            property.name = "received";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("direction".equals(key)) {
            property.name = "direction";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("status".equals(key)) {
            property.name = "status";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("sender".equals(key)) {
            property.name = "sender";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("recipient".equals(key)) {
            property.name = "recipient";
            property.type = "java.util.Vector";
            // For recipient the item type is String, not a model class as it is for the other
            // three lists.
            property.elementType = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("title".equals(key)) {
            property.name = "title";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("body".equals(key)) {
            property.name = "body";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("language".equals(key)) {
            property.name = "language";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("attribute".equals(key)) {
            property.name = "attribute";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Attribute";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("attachment".equals(key)) {
            property.name = "attachment";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Attachment";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Link";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // The parent handles any key not among the eighteen above.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
