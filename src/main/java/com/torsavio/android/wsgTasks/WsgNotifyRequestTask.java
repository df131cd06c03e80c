/*
 * Builds a POST to the account's notify path that registers a push registration id. The id is read
 * from params in the constructor, and a fixed X-F1-Client-Method header is added.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgNotifyRequestTask extends WsgAbstractTask {

    /**
     * The field is set once from the "gcm_registration_id" param. It is null when the key is
     * absent, and it is then written into the body as "null".
     */
    String gcmRegistrationId;

    /**
     * Task to Make WSG Notification Request
     */
    public WsgNotifyRequestTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
        gcmRegistrationId = (String)params.get("gcm_registration_id");
    }

    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
        String endPath = "/wsg/public/nab/v1/" + accountName + "/notify";
        String urlString = connectionUrl + endPath;

        // The id goes unescaped into the id attribute of a password element with type "register"
        // and format "id".
        return requestBuilder
            .setRequestType("POST")
            .setUrl(urlString)
            .addHeader("X-F1-Client-Method", "vzwselects")
            .appendBody(""
                    + "<f1:notify-request "
                    + "xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 NotificationRequest.xsd\">"
                    + "<f1:notifications>"
                    + "<f1:password id=\"" + gcmRegistrationId +"\" type=\"register\" format=\"id\"/>"
                    + "</f1:notifications>"
                    + "</f1:notify-request>"
            ).build();
	}
}
