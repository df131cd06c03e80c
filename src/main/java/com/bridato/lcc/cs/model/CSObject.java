package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the share model. It names the classes of the elements a share reply can start with,
 * which the dispatcher's serializer looks up here; model classes hand keys they do not know on to
 * it.
 */
public class CSObject extends LCCObject {

    private static final String[][] rootTypes = {
            {"share", "Share"}, {"shares", "Shares"}, {"members", "Members"}, {"member", "Member"},
            {"resources", "Resources"}, {"resource", "Resource"}, {"errors", "Errors"}, {"error", "Error"},
            {"count", "Count"}, {"shareAuth", "ShareAuth"}, {"notification", "Notification"}, {"link", "Link"}};

    public CSObject() {
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        for (int i = 0; i < rootTypes.length; i++) {
            if (rootTypes[i][0].equals(key)) {
                property.name = key;
                property.type = "com.bridato.lcc.cs.model." + rootTypes[i][1];
                property.flags = PropertyInfo.ELEMENT;
                return;
            }
        }
    }
}
