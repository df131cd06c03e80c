/*
 * Holds a list of results under the single key importResult, with getImportResultList as a second
 * name for getImportResults.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * What became of each message of an import.
 */
public class ImportResults extends MMObject {

    private static final String[] propertyNames = {"importResult"};

    public ImportResults() {
        typeName = "importResults";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final Vector getImportResults() {
        return (Vector) getProperty("importResult");
    }

    public final Vector getImportResultList() {
        return getImportResults();
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("importResult".equals(key)) {
            property.name = "importResult";
            property.type = "java.util.Vector";
            // The items are named by their fully qualified class name, so moving or renaming that
            // class means changing this string.
            property.elementType = "com.bridato.lcc.mm.model.ImportResult";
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
