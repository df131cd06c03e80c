package com.bridato.lcc.osg.model;

import com.bridato.lcc.LCCObject;

/**
 * Base of the object store's model. Its replies are JSON, read by OSGJSONConvertor.
 */
public class OSGObject extends LCCObject {

    public OSGObject() {
        namespace = "http://osg.vendor.example/ns/1.0";
    }
}
