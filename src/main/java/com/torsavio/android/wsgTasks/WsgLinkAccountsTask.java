/*
 * Builds a POST to the account-independent linkaccounts path whose XML body carries an mdn, a user
 * id and a deactivate type. All three values are read from params once in the constructor, and
 * buildRequest uses those fields.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgLinkAccountsTask extends WsgAbstractTask{

	private String vztUserId ; 
	private String mdn; 
	private String deactivateAccType; 
	
    public WsgLinkAccountsTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
        // Each value is cast to String. A missing key leaves the field null, and string
        // concatenation then writes it into the body as "null".
        mdn                  = (String)params.get("mdn");
        vztUserId            = (String)params.get("vztUserId");
        deactivateAccType    = (String)params.get("deactivateacctype");
    }
    
    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
	// Unlike the other tasks, this path contains no account name.
	String endPath = "/wsg/public/nab/v1/linkaccounts";
	String urlString = connectionUrl + endPath;

	// mdn, vztUserId and deactivateAccType are inserted into the body as given, in that order.
	return requestBuilder
	.setRequestType("POST")
	.setUrl(urlString)
	.appendBody("<f1:link-account-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 LinkAccountRequest.xsd\" xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:linkaccounts><f1:mdn>"+mdn+"</f1:mdn><f1:vztUserId>"+vztUserId+"</f1:vztUserId><f1:deactivate_cloud_type>"+deactivateAccType+"</f1:deactivate_cloud_type></f1:linkaccounts></f1:link-account-request>")
	.build();

    }
}
