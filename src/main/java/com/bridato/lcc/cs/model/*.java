package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * kept in the share's members element.
 */
public class * extends members, {

    public *() {
        typeName = "The";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }
}
