/*
 * Holds one page of Message items and its Link items under the keys message and link, with
 * getMessageList as a second name for getMessages.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A page of messages, with the link to the next.
 */
public class Messages extends MMObject {

    private static final String[] propertyNames = {"message", "link"};

    public Messages() {
        typeName = "messages";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final Vector getMessages() {
        return (Vector) getProperty("message");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    public final Vector getMessageList() {
        return getMessages();
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("message".equals(key)) {
            property.name = "message";
            property.type = "java.util.Vector";
            // elementType names Message and Link so that each list item is described by its own
            // model class.
            property.elementType = "com.bridato.lcc.mm.model.Message";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Link";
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
