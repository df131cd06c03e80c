/*
 * Builds a GET request for the account's tokens on the v3 path, with Basic authorization and
 * client identification headers. The account name in both the URL and the Authorization header
 * passes through resolveAccountNameForDomain, which depends on the AUTH_DOMAIN_HEADER param. An
 * optional updateURL param extends the path. An optional lb-cookie param is forwarded as a header.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.DeviceProperties;
import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.HashMap;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgGetTokensTask extends WsgAbstractTask {
	private static final String TAG = WsgGetTokensTask.class.getSimpleName();

    public WsgGetTokensTask(WsgService wsgService, WsgManager wsgManager, Hashtable<String, Object> params) {
        super(wsgService, wsgManager, params);
    }
/**
 * For the vzw.portal.sso and vz.domain auth domains, drops the leading "1" of an
 * 11-digit account name; otherwise returns the account name unchanged.
*/
	private String resolveAccountNameForDomain(String fAuthDomainHeader){
		// fAuthDomainHeader must be non-null, because equals is called on it. For example, with
		// one of the two listed domains, "12345678901" becomes "2345678901". A 10-digit name, or
		// any other domain, is returned unchanged.
		String newAccName = accountName;
		if ((fAuthDomainHeader.equals("vzw.portal.sso") || fAuthDomainHeader.equals("vz.domain"))
				&& 11 == newAccName.length() && newAccName.startsWith("1")) {
			newAccName = accountName.substring(1);
			log.debug(TAG, " Updated WSG accountName :: " +accountName);
		}
		
		return newAccName;
	}

    /**
     * Build the Request for the wsg service
     */
    @Override
    final public WsgRequest buildRequest() {
    	
        WsgRequest.Builder builder =  requestBuilder.setRequestType("GET");

		// updateURL is appended straight after "/tokens" with no separator. For example, "?x=1"
		// gives ".../account/tokens?x=1".
		String fUpdateURL = (String) getParam("updateURL");
		String fAuthDomainHeader = (String)getParam("AUTH_DOMAIN_HEADER");
		String fAccountName = resolveAccountNameForDomain(fAuthDomainHeader);
		
		log.debug(TAG, "FAccountName is %s", accountName);
		
		String endPath;
		
		// A null or empty updateURL gives the bare tokens path.
		if(fUpdateURL != null && !fUpdateURL.isEmpty()){
			
				log.debug(TAG, "Wsg Get url for PIN is : /wsg/public/nab/v3/" + fAccountName + "/account/tokens"+ fUpdateURL);
				endPath = "/wsg/public/nab/v3/" + fAccountName + "/account/tokens" + fUpdateURL;
			
		}
		else{
			endPath = "/wsg/public/nab/v3/" + fAccountName + "/account/tokens";
		}
		
        builder = builder.setUrl(connectionUrl + endPath);
        
        HashMap<String,String> headerParams = new HashMap<String, String>();
        fAuthDomainHeader = (String) getParam("AUTH_DOMAIN_HEADER");
        String accountToken = (String) getParam("TOKEN");
        String clientAuthCode ;
        String accountAuth = (String) getParam("authType");

		log.debug(TAG, " WSG fAuthDomainHeader :: "+fAuthDomainHeader);

        // The presence of the use_nab_token key alone picks the inherited buildAuthorization,
        // which receives the resolved name, the token and authType. Otherwise the credential is
        // Base64 of "name:token". For example, "a" and "b" give "a:b" before encoding.
        if(params.containsKey("use_nab_token")){
            headerParams.put("Authorization", "Basic " + buildAuthorization(resolveAccountNameForDomain(fAuthDomainHeader),accountToken,accountAuth));
        }
        else{
            StringBuffer s = new StringBuffer();
            s.append(resolveAccountNameForDomain(fAuthDomainHeader)).append(":").append(accountToken);
            headerParams.put("Authorization", "Basic " + new String(Base64.encode(s.toString().getBytes())));
        }

        headerParams.put("Content-type", "application/xml");

        // The device kind picks which of the two fixed client authorization values is sent.
        if(deviceProperties.isTablet()){
            clientAuthCode = "Basic "+"YzJoaGNwScmLfwQpXY63eMHLARtnHsXuEwp9WZSMAepFkH84Nk6YrQWcXj6dR6kqWCkPiGZUTyCSUa0rZXlNdEEXJN50CU5GxislKSQ1TjCLp6THUgQYcHqLjK9TTaYwkkDWnqrDgMARCYBB";
        }
        else{
            clientAuthCode = "Basic "+"YzJoaGNlKexAecXmNiB0gLaqFtSxcxSmLz3Va6YJYXIBMzy5MBvFzFZTpJJZvYa2JTp5bJyRZEtnJ0khAj9MDWaKYFr1z8xtMi45CBUZUmCkYyWoVcMLKqPNWLX7WWY1HhvHPUWsZ3DJvGsw";
        }

        String deviceModel = deviceProperties.getDeviceModel();
        String softwareVersion = deviceProperties.getSoftwareVersion();

        // Unlike the model and version, the platform value comes from a static DeviceProperties
        // method, not from the deviceProperties instance.
        String platformVersion = DeviceProperties.getDeviceType();



        headerParams.put("X-F1-Client-Authorization", clientAuthCode);
        // The Authorization-Domain header repeats the AUTH_DOMAIN_HEADER param, which also drives
        // the account name trimming.
        headerParams.put("Authorization-Domain", fAuthDomainHeader);


        headerParams.put("X-SNCR-Client-Model-Mapping", deviceModel);
        headerParams.put("X-SNCR-Client-Version", softwareVersion);
        headerParams.put("X-SNCR-Client-Platform", platformVersion);

        String lbCookie = (String) getParam("lb-cookie");
        // lb-cookie is forwarded only when the caller put it in params.
        if(lbCookie != null){
            headerParams.put("lb-cookie", lbCookie);
        }
        
        builder = builder.addHeaders(headerParams);
        return builder.build();
    }
    
}
