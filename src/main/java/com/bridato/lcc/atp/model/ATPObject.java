package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the auth model. It names the classes of the elements an auth reply can start with.
 */
public class ATPObject extends LCCObject {

    private static final String[][] rootTypes = {
            {"auth", "Auth"}, {"token", "Token"}, {"errors", "Errors"}, {"error", "Error"}};

    public ATPObject() {
        namespace = "http://sng.bridato.com/ns/2.0";
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        for (int i = 0; i < rootTypes.length; i++) {
            if (rootTypes[i][0].equals(key)) {
                property.name = key;
                property.type = "com.bridato.lcc.atp.model." + rootTypes[i][1];
                property.flags = PropertyInfo.ELEMENT;
                return;
            }
        }
    }
}
