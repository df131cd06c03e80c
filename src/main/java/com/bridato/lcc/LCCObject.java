package com.bridato.lcc;

import com.bridato.serialization.PropertyInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of every model object the library reads from and writes to the cloud. A subclass names its
 * properties (getPropertyNames, getPropertyInfo); values it does not keep in fields of its own are
 * kept here, a list property gathering each value set under its name.
 */
public class LCCObject {
    protected String typeName;
    protected String namespace;
    private final Hashtable properties = new Hashtable();

    public String getTypeName() {
        return typeName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setProperty(String key, Object value) {
        PropertyInfo info = new PropertyInfo();
        getPropertyInfo(key, info);
        if ("java.util.Vector".equals(info.type)) {
            Vector list = (Vector) properties.get(key);
            if (list == null) {
                list = new Vector();
                properties.put(key, list);
            }
            if (value instanceof Vector) {
                list.addAll((Vector) value);
            } else if (value != null) {
                list.addElement(value);
            }
        } else if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Object getProperty(String key) {
        Object value = properties.get(key);
        if (value == null) {
            PropertyInfo info = new PropertyInfo();
            getPropertyInfo(key, info);
            if ("java.util.Vector".equals(info.type)) {
                value = new Vector();
                properties.put(key, value);
            }
        }
        return value;
    }

    public void getPropertyInfo(String key, PropertyInfo property) {
    }

    public String[] getPropertyNames() {
        return new String[0];
    }
}
