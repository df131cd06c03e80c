/*
 * Builds a GET for the account under "/wsg/public/nab/v2/" plus accountName plus "/account", on
 * top of the base builder and its device headers. Two Boolean flags in params add optional
 * headers. When the "X-SNCR-DVINFO" flag is set, the request also gets a Basic Authorization built
 * from the params' accountName, NAB_TOKEN and AUTHENTICATION_TYPE rather than from the device
 * properties.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class WsgAccountSummaryTask extends WsgAbstractTask {

    /**
     * The same table the base class holds, kept as a Map. It must be non-null, because containsKey
     * is called on it without a check.
     */
    private Map<String, Object> params;

    public WsgAccountSummaryTask(WsgService service, WsgManager manager, Hashtable<String, Object> params) {
        super(service, manager, params);
        this.params = params;
    }

    @Override
    public final WsgRequest buildRequest() {
        String method = "/wsg/public/nab/v2/" + accountName + "/account";
        // For example, a connectionUrl of "X" and an accountName of "a" give
        // "X/wsg/public/nab/v2/a/account".
        String serviceUrl = connectionUrl + method;
        WsgRequest.Builder builder = requestBuilder;

        builder = builder.setRequestType("GET");
        builder = builder.setUrl(serviceUrl);

        // A missing key gives false. A present value must be a Boolean; any other type throws
        // ClassCastException, and a null value cannot be stored in a Hashtable.
        boolean isSelectsClient = params.containsKey("vzwselects")
                ? (Boolean)params.get("vzwselects") : false;

        boolean isDVPartner = params.containsKey("X-SNCR-DVINFO") ? (Boolean)params
                .get("X-SNCR-DVINFO") : false;

        String user = params.containsKey("accountName") ? (String)params
                .get("accountName") : null;
        String accountPassword = params.containsKey("NAB_TOKEN") ? (String)params
                .get("NAB_TOKEN") : null;
        String authenticationMethod = params.containsKey("AUTHENTICATION_TYPE") ? (String)params
                .get("AUTHENTICATION_TYPE") : null;

        Map<String, String> extraHeaders = new HashMap<String, String>();

        if (isSelectsClient) {
            extraHeaders.put("X-F1-Client-Method", "vzwselects");
        }

        boolean willAddDvInfo = false;

        if (isDVPartner) {
            extraHeaders.put("X-SNCR-DVINFO", "true");
            willAddDvInfo = true;
        }

        // This is always equal to isDVPartner. Missing credentials reach buildAuthorization as
        // null and are encoded as the text "null".
        if (willAddDvInfo) {
            String authData = buildAuthorization(user, accountPassword, authenticationMethod);
            extraHeaders.put("Authorization", "Basic " + authData);
        }
        builder = builder.addHeaders(extraHeaders);

        return builder.build();
    }
}
