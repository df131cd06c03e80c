/*
 * Builds a GET request for one contact in an external share, authorized with the share's uid and
 * token rather than the account credentials. buildAuthorization is overridden to form the Basic
 * credential from those two values. buildRequest sends it with a fixed Authorization-Domain and
 * client authorization header, then sets the URL from shareUid and resource_guid.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.HashMap;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgGetSharedContactTask extends WsgAbstractTask{
	
	
    public WsgGetSharedContactTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }
    
    
    @Override
    final public String buildAuthorization(final String username, final String password,
            final String oauthtoken) {
    	// The oauthtoken argument is not used. For example, uid "u1" and token "t1" give
    	// "LC_ID|u1:t1" before Base64 encoding, and getBytes() uses the platform default charset.
    	String value = "LC_ID|" + username + ":" + password; 
    	return new String(Base64.encode(value.getBytes()));
    }
   
    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
    	
        WsgRequest.Builder builder =  requestBuilder.setRequestType("GET");
        HashMap<String,String> headerParams = new HashMap<String, String>();
        // shareUid and shareToken are cast to String, so they must be stored as strings in params.
        headerParams.put("Authorization", "Basic " + buildAuthorization((String) getParam("shareUid"),(String) getParam("shareToken"),null));
        headerParams.put("Authorization-Domain", "sncr.shared.token");
        String clientAuthCode = "Basic " + "YzJoaGNlKexAecXmNiB0gLaqFtSxcxSmLz3Va6YJYXIBMzy5MBvFzFZTpJJZvYa2JTp5bJyRZEtnJ0khAj9MDWaKYFr1z8xtMi45CBUZUmCkYyWoVcMLKqPNWLX7WWY1HhvHPUWsZ3DJvGsw";
        headerParams.put("X-F1-Client-Authorization", clientAuthCode);
        
        builder = builder.addHeaders(headerParams);
        
		String endPath = null;
		// getParam("type") has equals called on it, so the type param must be set. The contact
		// path is built only when type is "contacts".
		if(getParam("type").equals("contacts")){
			endPath = "/wsg/public/nab/v1/extshares/"+getParam("shareUid")+"/contacts/" + getParam("resource_guid");
		}
		String urlString = null;
		urlString = connectionUrl + endPath;

		return builder .setUrl(urlString).build();
    }

}
