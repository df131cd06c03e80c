package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgGetDeviceAttributesTask extends WsgAbstractTask{

	/**
	 * A Task Class for the Get Device Attributes
	 * @param wsgService
	 * @param wsgManager
	 * @param params
	 */
    public WsgGetDeviceAttributesTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }


    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
        
	// No encoding is applied here, so accountName goes into the path unchanged. Only endpoints of
	// type google.portal are listed.
	String encodedAccountName = accountName;
	String endPath = "/wsg/public/nab/v1/" + encodedAccountName +
	"/endpoints?endpointtype=google.portal";
	String urlString = connectionUrl + endPath;
	return requestBuilder
	.setRequestType("GET")
	.setUrl(urlString)
	.build();
	}

}
