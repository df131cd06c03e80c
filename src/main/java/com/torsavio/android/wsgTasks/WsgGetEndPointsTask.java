/*
 * Builds a GET request listing the account's endpoints, with no query string, extra headers or
 * body.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**
 * Task to Make WSG Get EndPoints Request
 */
public class WsgGetEndPointsTask extends WsgAbstractTask {
	
	public WsgGetEndPointsTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
		super(wsgService, wsgManager, params);
	}

	/**
	 * Build the Request for the wsg service
	 */
	@Override
	final public WsgRequest buildRequest() {
		
        // This is the same endpoints path that the add task posts to and the modify task sends PUT
        // requests to.
        String endPath ="/wsg/public/nab/v1/" + accountName + "/endpoints";
        
		String urlString = connectionUrl + endPath;

		return requestBuilder
		.setRequestType("GET")
		.setUrl(urlString)
		.build();
	}
}
