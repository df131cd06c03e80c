/*
 * Builds a GET request for the single endpoint of this account whose id is this device's id from
 * deviceProperties.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**
 * Task to Make WSG Get EndPoint Request
 */
public class WsgGetEndPointTask extends WsgAbstractTask {
	
	public WsgGetEndPointTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
		super(wsgService, wsgManager, params);
	}

	/**
	 * Build the Request for the wsg service
	 */
	@Override
	final public WsgRequest buildRequest() {

		String deviceId = deviceProperties.getDeviceId();
        // The device id is the last path segment and is added as it is, giving ".../" +
        // accountName + "/endpoints/" + deviceId.
        String endPath ="/wsg/public/nab/v1/" + accountName + "/endpoints/"+deviceId;
        
		String urlString = connectionUrl + endPath;

		return requestBuilder
		.setRequestType("GET")
		.setUrl(urlString)
		.build();
	}
}
