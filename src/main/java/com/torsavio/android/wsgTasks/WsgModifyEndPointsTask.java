/*
 * Builds a PUT request that updates this device's endpoint under the account. Like the add task,
 * it chooses the endpoint type and the device.mdn value by device kind. When a phone has no server
 * mdn, it writes the account name rather than the client key. buildModifyEndPointXml wraps the
 * endpoint in a MODIFY operation and escapes the name with WsgAddEndPointsTask.escapeXml.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**
 * Task to Make WSG EndPoint Modify Request
 */
public class WsgModifyEndPointsTask extends WsgAbstractTask{
	
	public WsgModifyEndPointsTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }
    
    
    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
        
        String endPath = "/wsg/public/nab/v1/" + accountName + "/endpoints";
        String urlString = connectionUrl + endPath;
        // The method and URL are set on the builder before the payload is built. The body is
        // appended only at the end.
        WsgRequest.Builder builder = requestBuilder
            .setRequestType("PUT")
            .setUrl(urlString);

        boolean isTablet = deviceProperties.isTablet();
        String gedAccountName = resolveAccountName();
        String clientVersion = deviceProperties.getSoftwareVersion();
        String deviceId = deviceProperties.getDeviceId();  
        String deviceName = deviceProperties.getDeviceName();
        String deviceModel = deviceProperties.getDeviceModel();
        String baseModel = deviceProperties.getBaseModel();
        String serverMdn = getAccountMdn();
        String payloadXml = null;

        // A tablet uses "cloud.tablet" and resolveMdn(serverMdn). A phone uses "cloud" with the
        // server mdn, or with the inherited accountName when the server mdn is null.
        if (isTablet) {
            payloadXml = buildModifyEndPointXml(clientVersion, resolveMdn(serverMdn), "cloud.tablet", deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        }
        else if(serverMdn != null) {
            payloadXml = buildModifyEndPointXml(clientVersion, serverMdn, "cloud", deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        }else{ 
            payloadXml = buildModifyEndPointXml(clientVersion, accountName, "cloud",deviceId, deviceName, deviceModel, baseModel, gedAccountName);
        }

        // The payload is logged before it is appended as the request body.
        log.logPayload("Modify EndPoints", payloadXml);
        return builder.appendBody(payloadXml).build();
    }


    /**
     * xml for end point request. device.mdn attribute will have value depending on device type.
     */
    private String buildModifyEndPointXml(String clientVersion, String mdn, String type , String id, String name,  String model , String deviceBaseModel, String accountName) {

        StringBuilder sb = new StringBuilder();
        // Wraps a single endpoint inside a MODIFY operation. Unlike the add payload, the name
        // element is always written, so a null name becomes "null". The name is XML-escaped.
        sb.append("<f1:access-point-opers-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 EndPointOperations.xsd\" ")
                .append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:MODIFY>")
                .append("<f1:endpoint endpointtype=\"").append(type).append("\"")
                .append("\tendpointid=\"").append(id).append("\">")
                .append("<f1:name>").append(WsgAddEndPointsTask.escapeXml(name)).append("</f1:name>")
                .append("<f1:attributes>")
                .append("<f1:attribute name=\"device.mdn\" value=\"").append(mdn).append("\"/>")
                .append("<f1:attribute name=\"device.model\"  value=\"").append(model).append("\"/>")
                .append("<f1:attribute name=\"device.base.model\"  value=\"").append(deviceBaseModel).append("\"/>")
	        .append("<f1:attribute name=\"app.install.date\"  value=\"").append(formatGmtDate()).append(" GMT").append("\"/>");

        // The optional attributes are appended after the install date, as in the add payload. Each
        // is left out when null.
        if (clientVersion != null) {
            sb.append("<f1:attribute name=\"device.client.version\"  value=\"").append(clientVersion).append("\"/>");
        }

        // Inside this method, accountName is the parameter, which buildRequest fills with
        // gedAccountName. It is not the inherited account name field used in the URL.
        if (accountName != null) {
            sb.append("<f1:attribute name=\"ged.account.name\" value=\"").append(accountName).append("\"/>");
        }

        // Closes the endpoint, then the MODIFY element, then the root element, in that order.
        sb.append("</f1:attributes></f1:endpoint>").append(
                "</f1:MODIFY></f1:access-point-opers-request>"
                );

        return sb.toString();
    }

}
