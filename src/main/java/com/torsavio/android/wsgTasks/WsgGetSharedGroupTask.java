/*
 * Builds a GET request for one group in an external share, authorized with the share's uid and
 * token. buildAuthorization is overridden to form that Basic credential. buildRequest sets the URL
 * from shareUid and resource_guid, then adds the authorization, domain and client authorization
 * headers.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.HashMap;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgGetSharedGroupTask extends WsgAbstractTask{
	
	
    public WsgGetSharedGroupTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }
    
    
    @Override
    final public String buildAuthorization(final String username, final String password,
            final String oauthtoken) {
    	// The oauthtoken argument is not used. For example, uid "u1" and token "t1" give
    	// "LC_ID|u1:t1", which is then Base64 encoded with the platform default charset.
    	String value = "LC_ID|" + username + ":" + password; 
    	return new String(Base64.encode(value.getBytes()));
    }
   
    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
    	
        WsgRequest.Builder builder =  requestBuilder.setRequestType("GET");
		String endPath = null;
		// The type param must be set, because equals is called on it. The group path is built only
		// when type is "groups", giving ".../extshares/" + shareUid + "/groups/" + resource_guid.
		if(getParam("type").equals("groups")){
			endPath = "/wsg/public/nab/v1/extshares/"+getParam("shareUid")+"/groups/" + getParam("resource_guid");
		}
		String urlString = null;
		urlString = connectionUrl + endPath;
		builder = builder.setUrl(urlString);
        HashMap<String,String> headerParams = new HashMap<String, String>();
        // The Basic credential comes from this class's own buildAuthorization, not the inherited
        // one. The Authorization-Domain value is fixed, so every shared-group request sends the
        // same domain.
        headerParams.put("Authorization", "Basic " + buildAuthorization((String) getParam("shareUid"),(String) getParam("shareToken"),null));
        headerParams.put("Authorization-Domain", "sncr.shared.token");
        String clientAuthCode = "Basic " + "YzJoaGNlKexAecXmNiB0gLaqFtSxcxSmLz3Va6YJYXIBMzy5MBvFzFZTpJJZvYa2JTp5bJyRZEtnJ0khAj9MDWaKYFr1z8xtMi45CBUZUmCkYyWoVcMLKqPNWLX7WWY1HhvHPUWsZ3DJvGsw";
        headerParams.put("X-F1-Client-Authorization", clientAuthCode);
        
		return builder.addHeaders(headerParams).build();
    }

}
