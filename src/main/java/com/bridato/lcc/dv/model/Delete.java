package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Removes what is at the path.
 */
public class Delete extends Command {

    public Delete() {
        typeName = "delete";
        namespace = "http://dv.bridato.com/ns/1.0";
    }
}
