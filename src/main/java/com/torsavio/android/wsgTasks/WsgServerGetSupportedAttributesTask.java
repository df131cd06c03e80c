/*
 * Builds a GET request for the account's endpoints with view=available, with no body or extra
 * headers.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerGetSupportedAttributesTask extends WsgAbstractTask {
    public WsgServerGetSupportedAttributesTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }

    
    @Override
    public final WsgRequest buildRequest() {
        // For example, this produces connectionUrl + "/wsg/public/nab/v1/" + accountName +
        // "/endpoints?view=available", with accountName inserted unencoded.
        String endPath = "/wsg/public/nab/v1/" + accountName + "/endpoints?view=available";
        String urlString = connectionUrl + endPath;
        return requestBuilder
                .setRequestType("GET")
                .setUrl(urlString)
                .build();
    }


}
