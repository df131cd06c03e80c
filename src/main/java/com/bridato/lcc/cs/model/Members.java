/*
 * Describes a share's member list to the serialization layer: one key, member, read back as a
 * Vector whose elements are declared as Member.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The members of a share.
 */
public class Members extends CSObject {

    private static final String[] propertyNames = {"member"};

    public Members() {
        typeName = "members";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final Vector getMembers() {
        return (Vector) getProperty("member");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // A new key needs both an entry in propertyNames and a branch here; any key not matched is
        // handed to CSObject.
        if ("member".equals(key)) {
            property.name = "member";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Member";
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
