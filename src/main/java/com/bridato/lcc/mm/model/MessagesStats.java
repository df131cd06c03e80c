/*
 * Groups usage statistics into three lists of Stat entries, sms, mms and calls, plus a granularity
 * string, all exposed through the key-based property methods. Writing a list key appends one
 * element rather than replacing the list, so repeated calls with the same key build the list up
 * one entry at a time. addStat is the typed shortcut onto that same path.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class MessagesStats extends MMObject {

    private static final String[] propertyNames = { "granularity", "sms",
            "mms", "calls" };

    protected String granularity;
    /**
     * The lists start empty and are never replaced, so the Vectors returned by getSms, getMms and
     * getProperty are the live lists, and later appends change them too.
     */
    protected Vector sms = new Vector();
    protected Vector mms = new Vector();
    protected Vector calls = new Vector();

    public MessagesStats() {
        typeName = "MessagesStats";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final Vector getSms() {
        return sms;
    }
    public final Vector getMms() {
        return mms;
    }

    /**
     * Appends stat to the list named by key ("sms", "mms" or "calls").
     */
    public final void addStat(String key, Stat stat) {
        // This goes through setProperty, so "granularity" would try to cast the Stat to String and
        // throw ClassCastException, and any other unmatched key goes to MMObject.
        setProperty(key, stat);
    }
    
    @Override
    public final void setProperty(String key, Object value) {
        if ("granularity".equals(key)) {
            granularity = (String) value;
        } else if ("sms".equals(key)) {
            // Elements are not type-checked here, so any object is appended, even though
            // getPropertyInfo declares Stat as the element type.
            sms.addElement(value);
        } else if ("mms".equals(key)) {
            mms.addElement(value);
        } else if ("calls".equals(key)) {
            calls.addElement(value);
        } else {
            super.setProperty(key, value);
        }
    }

    /**
     * A list key returns the Vector itself, and getProperty("calls") is the only way to reach
     * calls from outside the class.
     */
    @Override
    public final Object getProperty(String key) {
        return ("granularity".equals(key)) ? granularity
                        : ("sms".equals(key)) ? sms
                        : ("mms".equals(key)) ? mms
                        : ("calls".equals(key)) ? calls
                        : super.getProperty(key);
    }

    @Override
    public final void getPropertyInfo(String key, PropertyInfo property) {
        property.className = "com.bridato.lcc.mm.model.MessagesStats";
        property.namespace = "http://mm.provider.example/ns/1.0";
        if ("granularity".equals(key)) {
            property.name = "granularity";
            property.type = "java.lang.String";
            property.flags = 8;
        } else if ("sms".equals(key)) {
            property.name = "sms";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Stat";
            property.flags = 8;
        } else if ("mms".equals(key)) {
            property.name = "mms";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Stat";
            property.flags = 8;
        } else if ("calls".equals(key)) {
            property.name = "calls";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.mm.model.Stat";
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
