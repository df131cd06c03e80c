/*
 * Builds a POST request that registers this device as an endpoint under the account. buildRequest
 * reads device values from deviceProperties and account values from the base class. It picks the
 * endpoint type and the value for the device.mdn attribute, then passes them to
 * buildAddEndPointXml. It logs the resulting payload and posts it to the account's endpoints path
 * with accountInfo=true. escapeXml is package-visible and static, and the modify task also calls
 * it to escape the endpoint name.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**
 * Task to Make WSG Add EndPoint Request
 */
public class WsgAddEndPointsTask extends WsgAbstractTask {

    public WsgAddEndPointsTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }

    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {

        log.debug("AddEndPoint", "Building request for Add Endpoint");

        boolean isTablet = deviceProperties.isTablet();
        String clientVersion = deviceProperties.getSoftwareVersion();
        String deviceId = deviceProperties.getDeviceId();
        String deviceModel = deviceProperties.getDeviceModel();
        String baseModel = deviceProperties.getBaseModel();
        String deviceName = deviceProperties.getDeviceName();
        // A null result from resolveAccountName leaves the ged.account.name attribute out of the
        // payload.
        String gedAccountName = resolveAccountName();
        String serverMdn = getAccountMdn();
        String payloadXml = null;

        // There are three cases. A tablet gets type "cloud.tablet" and the mdn from
        // resolveMdn(serverMdn). A phone with a server mdn gets type "cloud" and that mdn. A phone
        // without one gets type "cloud" and the client key in the device.mdn attribute.
        if (isTablet) {
            payloadXml = buildAddEndPointXml(clientVersion, resolveMdn(serverMdn), "cloud.tablet", deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        } else if (serverMdn != null) {                                                                  // if mdn
            payloadXml = buildAddEndPointXml(clientVersion, serverMdn, "cloud", deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        } else {                                                                                      // if null mdn
            payloadXml = buildAddEndPointXml(clientVersion, deviceProperties.getClientKey(), "cloud", deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        }

        log.logPayload("AddEndPoint", payloadXml);

        // accountName is concatenated as it is, giving connectionUrl + "/wsg/public/nab/v1/" +
        // accountName + "/endpoints?accountInfo=true".
        String endPath = "/wsg/public/nab/v1/" + accountName + "/endpoints" +
                "?accountInfo=true";
        String urlString = connectionUrl + endPath;
        return requestBuilder
                .setRequestType("POST")
                .setUrl(urlString)
                .appendBody(payloadXml)
                .build();
    }

    /**
     * Builds xml for end point request. device.mdn attribute will have value depending on device type.
     */
    private String buildAddEndPointXml(String clientVersion, String mdn, String type, String id, String name, String model, String deviceBaseModel, String gedAccountName) {

        StringBuilder sb = new StringBuilder();
        // Builds the add payload as one string. The name is XML-escaped, other values are inserted
        // as given, and a null mdn, model or base model is written as the text "null".
        sb.append("<f1:end-point-add-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 EndPointAddRequest.xsd\" ")
                .append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:endpoint endpointtype=\"")
                .append(type).append("\" \tendpointid=\"")
                .append(id)
                .append("\">");

        // The add payload leaves out the whole name element when the device name is null.
        if (name != null) {
            sb.append("<f1:name>").append(escapeXml(name))
                    .append(
                            "</f1:name>"
                    );
        }

        // The attributes are written in a fixed order: mdn, model, base model, then install date.
        // The install date is the formatGmtDate() text followed by " GMT".
        sb.append("<f1:attributes>")
                .append("<f1:attribute name=\"device.mdn\" value=\"").append(mdn).append("\"/>")
                .append("<f1:attribute name=\"device.model\"  value=\"").append(model).append("\"/>")
                .append("<f1:attribute name=\"device.base.model\"  value=\"").append(deviceBaseModel).append("\"/>")
                .append("<f1:attribute name=\"app.install.date\"  value=\"").append(formatGmtDate()).append(" GMT").append("\"/>");

        // The client version and account name attributes come after the install date. Each is
        // written only when it is non-null.
        if (clientVersion != null) {
            sb.append("<f1:attribute name=\"device.client.version\"  value=\"").append(clientVersion).append("\"/>");
        }

        if (gedAccountName != null) {
            sb.append("<f1:attribute name=\"ged.account.name\" value=\"").append(gedAccountName).append("\"/>");
        }

        sb.append("</f1:attributes></f1:endpoint>")
                .append(
                        "</f1:end-point-add-request>"
                );

        return sb.toString();
    }

    /**
     * A null name stays null, so it is still appended as the text "null".
     */
    static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
