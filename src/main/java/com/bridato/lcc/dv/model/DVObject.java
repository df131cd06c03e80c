package com.bridato.lcc.dv.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the DV model. It names the classes of the elements a DV reply can start with, which the
 * dispatcher's serializer looks up here; model classes hand keys they do not know on to it.
 */
public class DVObject extends LCCObject {

    private static final String[][] rootTypes = {
            {"files", "Files"}, {"file", "File"}, {"folder", "Folder"}, {"repositories", "Repositories"},
            {"repository", "Repository"}, {"errors", "Errors"}, {"error", "Error"}, {"contents", "Contents"},
            {"content", "Content"}, {"job", "Job"}, {"commands", "Commands"}, {"fullsync", "Commands"},
            {"changes", "Commands"}, {"author", "UserDetails"},
            {"contentChallengeResponses", "ContentChallengeResponses"}};

    public DVObject() {
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        for (int i = 0; i < rootTypes.length; i++) {
            if (rootTypes[i][0].equals(key)) {
                property.name = key;
                property.type = "com.bridato.lcc.dv.model." + rootTypes[i][1];
                property.flags = PropertyInfo.ELEMENT;
                return;
            }
        }
    }
}
