/*
 * Serves as the base for the model types: it supplies shared property descriptions for container
 * keys and sets the namespace, which each subclass shown here also sets in its own constructor.
 * Subclasses pass keys they do not own to getPropertyInfo here, which fills only name, type and
 * flags for nine collection-style keys.
 */
package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

public class MMObject extends LCCObject {

    public MMObject() {
        namespace = "http://mm.provider.example/ns/1.0";
    }

    /**
     * Keys such as "messages" or "settings" are not fields of this class and only get a name and
     * type here. A key matching none of the nine leaves property untouched and is not passed on to
     * LCCObject. className and namespace are never set here, so they keep whatever the caller or
     * subclass wrote.
     */
    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("message".equals(key)) {
            property.name = "message";
            property.type = "com.bridato.lcc.mm.model.Message";
            property.flags = 8;
        } else if ("messages".equals(key)) {
            property.name = "messages";
            property.type = "com.bridato.lcc.mm.model.Messages";
            property.flags = 8;
        } else if ("importResults".equals(key)) {
            property.name = "importResults";
            property.type = "com.bridato.lcc.mm.model.ImportResults";
            property.flags = 8;
        } else if ("errors".equals(key)) {
            property.name = "errors";
            property.type = "com.bridato.lcc.mm.model.Errors";
            property.flags = 8;
        } else if ("messagesCounts".equals(key)) {
            property.name = "messagesCounts";
            property.type = "com.bridato.lcc.mm.model.MessagesCounts";
            property.flags = 8;
        } else if ("messagesStats".equals(key)) {
            property.name = "messagesStats";
            property.type = "com.bridato.lcc.mm.model.MessagesStats";
            property.flags = 8;
        } else if ("transactions".equals(key)) {
            property.name = "transactions";
            property.type = "com.bridato.lcc.mm.model.Transactions";
            property.flags = 8;
        } else if ("setting".equals(key)) {
            property.name = "setting";
            property.type = "com.bridato.lcc.mm.model.Setting";
            property.flags = 8;
        } else if ("settings".equals(key)) {
            property.name = "settings";
            property.type = "com.bridato.lcc.mm.model.Settings";
            property.flags = 8;
        }
    }
}
