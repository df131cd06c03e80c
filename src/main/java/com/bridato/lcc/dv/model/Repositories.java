/*
 * Lists the user's repositories as a Vector of Repository objects under the repeated repository
 * key; repositories is a DVObject root name for this class.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The user's repositories.
 */
public class Repositories extends DVObject {

    private static final String[] propertyNames = {"repository"};

    public Repositories() {
        typeName = "repositories";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final Vector getRepositories() {
        return (Vector) getProperty("repository");
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // This branch runs before DVObject's, so inside Repositories the key repository means a
        // Vector of Repository, not the single Repository the root table would give.
        if ("repository".equals(key)) {
            property.name = "repository";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Repository";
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
