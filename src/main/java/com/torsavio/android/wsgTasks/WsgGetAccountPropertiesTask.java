/*
 * Builds a GET request for the account's properties, with the type query value taken from params
 * or set to "all" when absent.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**
 * Task to get the Account properties using WSG
 */
public class WsgGetAccountPropertiesTask extends WsgAbstractTask{

    public WsgGetAccountPropertiesTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }

    
    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
	    String encodedAccountName = accountName;
	    WsgRequest.Builder builder = requestBuilder.setRequestType("GET");
	    String endPath = "/wsg/public/nab/v1/" + encodedAccountName +
	    "/account/properties?type=";
	    // The type param is appended with no encoding. For example, type "x" gives
	    // ".../account/properties?type=x", and a missing type gives "?type=all".
	    if(params.get("type") != null){
	    	endPath += params.get("type");
	    } else {
	    	endPath += "all";
	    }
	    String urlString = connectionUrl + endPath;
	    return builder.setUrl(urlString).build();
	    }

}
