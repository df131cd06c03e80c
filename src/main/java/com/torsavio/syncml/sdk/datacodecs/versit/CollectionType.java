/*
 * Holds a list of objects by reference; getItems and getValues return the same list, so changes
 * made through either show in both.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import java.util.List;

public class CollectionType {
    private List<Object> items;

    public CollectionType(List<Object> list) {
        this.items = list;
    }

    public final List<Object> getItems() {
        return this.items;
    }

    public final List<Object> getValues() {
        return this.items;
    }
}
