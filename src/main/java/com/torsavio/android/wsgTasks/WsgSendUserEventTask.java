/*
 * Builds a POST to the account's events path whose XML body describes one user event.
 * buildUserEventXml takes the event type from the shared params table and drops the accountName
 * entry. It then writes every remaining entry as a name/value attribute, so callers control the
 * attributes through params.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;
import java.util.Map;

public class WsgSendUserEventTask extends WsgAbstractTask {

    public WsgSendUserEventTask(WsgService wsgService, WsgManager wsgManager,
            Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }

    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {

        String endPath = "/wsg/public/nab/v1/" + accountName + "/events";

        String urlString = connectionUrl + endPath;

        return requestBuilder
                .setRequestType("POST")
                .setUrl(urlString)
                .appendBody(buildUserEventXml())
                .build();
    }

    /**
     * The method removes "type" and "accountName" from params itself, so a second call finds no
     * type and writes type="null". For example, {type=login, screen=home, accountName=a} gives an
     * event of type "login" with the single attribute screen="home".
     */
    private String buildUserEventXml() {

        StringBuilder sb = new StringBuilder();
        sb.append(

                "<f1:add-user-event "
                        + "xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 UserEventsRequest.xsd\" "
                        + "xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" "
                        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> "
                        + "<f1:event " + "type=\"" + params.remove("type") + "\">");

        // Dont want to build attribute for accountName as we got it by default in url..
        params.remove("accountName");

        // The Hashtable gives no fixed iteration order, so attribute order can vary. Keys and
        // values are written as text without XML escaping.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            sb.append("<f1:attribute name=\"" + e.getKey() + "\" value=")
                    .append("\"" + e.getValue() + "\"" + "/>");
        }

        sb.append("</f1:event>").append("</f1:add-user-event>");
        String payloadXml = sb.toString();
        // The payload is logged, then the same string is returned as the request body.
        log.logPayload("SendUserEvent", payloadXml);
        return sb.toString();
    }
}
