package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

/**This class is for making the Get/alerts request
 *
 */
public class WsgGetAlertsTask extends WsgAbstractTask {
	public WsgGetAlertsTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
		super(wsgService, wsgManager, params);
	}

	/**
	 * Build the Request for the wsg service
	 */
	@Override
	final public WsgRequest buildRequest() {
		
		// The alert type is fixed to syncauth and is never taken from params. No body or extra
		// headers are sent.
		String endPath = "/wsg/public/nab/v1/" + accountName + "/alerts?type=syncauth";
		String urlString = connectionUrl + endPath;

		return requestBuilder
		.setRequestType("GET")
		.setUrl(urlString)
		.build();
	}

}
