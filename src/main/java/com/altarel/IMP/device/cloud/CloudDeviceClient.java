/*
 * Talks to the cloud user service over Apache HttpClient. It signs and sends ping, status, account
 * creation and login requests, token renewal and exchange, logout, and fetches of the user's
 * profile, plans and consumables. Each request fills a header-field array (method at index 0, path
 * at 2, an extra value at 3, and where set, host at 1 and cloud id at 5), which is passed to
 * signRequest along with the current RPC token or authorization. Answers are parsed into one
 * shared static User, currentUser, which a login or create call replaces with a copy of the
 * request's user before sending. The parsers copy server fields into that user, set the status
 * code that callers and the retry logic read, and on success make the user's token the RPC token.
 * Failures are reported through setLastError and onMessage rather than thrown, except in
 * sendRenewTokenRequest.
 */
package com.altarel.IMP.device.cloud;

import android.content.ContentValues;
import android.util.Base64;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.User.AccountType;
import com.altarel.IMP.device.User.ExternaIdentityType;
import com.altarel.IMP.device.User.Status;
import com.altarel.IMP.device.cloud.CloudDevice.RenewTokenResponse;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.server.ServerRequest;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDeviceClient extends HttpClientBase implements CloudListener{
	
	/**
	 * Set from currentUser.getRegion() after a successful login parse, which parseUserFields fills
	 * from the response's "id" field; clearSession sets it back to null.
	 */
	static volatile String sessionToken = null;
	/**
	 * The one signed-in user shared by all instances. createUser and loginUser replace it with a
	 * copy of the request's user before sending, and every parse method writes into it, so the
	 * parsers assume it is non-null.
	 */
	static volatile User currentUser = null;
	
	/**
	 * Pause before the single delayed retry that sendRequest makes when one external login type
	 * gets HTTP 404.
	 */
	private static long retryDelayMs = 5000;
	/**
	 * Set to a success text after a 200 or 201 login answer and to null on every other status;
	 * unlike the other statics it is neither volatile nor read under a lock.
	 */
	private static String loginMessage = null;
	
	private int attemptCount = 0;

	private int lastStatusCode = -1;
	
	private int sessionFlags = 0;
	
	/**
	 * Read and written only through the synchronized accessors below; clearSession leaves it
	 * untouched.
	 */
	static volatile String currentUid = null;

	/** The id of the user signed in to the cloud, as the sign-in stored it. */
	public static synchronized String getCurrentUid() {
		return currentUid;
	}

	public static synchronized void setCurrentUid(String uid) {
		CloudDeviceClient.currentUid = uid;
	}

	public static synchronized String getSessionToken() {
		return sessionToken;
	}
	public synchronized static void setSessionToken(String sessionToken) {
		CloudDeviceClient.sessionToken = sessionToken;
	}
	public synchronized static User getCurrentUser() {
		return currentUser;
	}
	/**
	 * Keeps the RPC token in step with the user: the user's email slot, which the parsers fill
	 * from "user_token", becomes the token, and a null user clears it. Locks the class monitor, as
	 * every static accessor here does.
	 */
	public synchronized static void setCurrentUser(User user) {
		CloudDeviceClient.currentUser = user;

		if (CloudDeviceClient.currentUser != null){
            CloudDeviceClient.setRpcToken(CloudDeviceClient.currentUser.getEmail());
		}
		else {
            CloudDeviceClient.setRpcToken( (String) null );
		}
	}
	
	/**
	 * Returns the user's storage-limit slot, which parseUserFields fills from "used_storage"; 0
	 * when nobody is signed in. A server that omits the field leaves -1 here, the getLongField
	 * default.
	 */
	public synchronized static long getUsedStorage(){
		return currentUser != null ? currentUser.getStorageLimit() : 0;
	}
	
	/**
	 * Returns the storage-used slot, which is filled from "allocated_storage"; 0 when nobody is
	 * signed in.
	 */
	public synchronized static long getAllocatedStorage(){
		return currentUser != null ? currentUser.getStorageUsed() : 0;
	}

	/**
	 * The email goes into the user's token slot, the same one parseUserFields fills from "email".
	 * Like the other setters below, this does nothing when no user is signed in.
	 */
	public synchronized static void setEmailAndFirstName(String email, String firstName){
		if (currentUser != null) {
			currentUser.setToken(email);
			currentUser.setFirstName(firstName);
		}
	}
	
	/**
	 * Writes the storage-limit slot that getUsedStorage reads back; parseUserInfoResponse feeds it
	 * "used_storage".
	 */
	public synchronized static void setUsedStorage(long storage){
		if (currentUser != null) {
			currentUser.setStorageLimit(storage);
		}
	}
	
	/**
	 * Writes the storage-used slot that getAllocatedStorage reads back; parseUserInfoResponse
	 * feeds it "allocated_storage".
	 */
	public synchronized static void setAllocatedStorage(long storage){
		if (currentUser != null) {
			currentUser.setStorageUsed(storage);
		}
	}
	
	public synchronized static void setUserType(String type){
		if (currentUser != null) {
			currentUser.setUserTypeText(type);
		}
	}
	
	/**
	 * Returns the user-type text filled from "user_type", not a display name; null when no user is
	 * signed in or the field was absent.
	 */
	public synchronized static String getUserName(){
		return currentUser != null ? currentUser.getUserTypeText() : null;
	}
	
	/**
	 * Recomputes the account type from the user's current fields; the parsers call it after each
	 * batch of fields so getAccountType reflects them.
	 */
	public synchronized static void saveCurrentUser(){
		if (currentUser != null) {
			currentUser.updateAccountType();
		}
	}
		
	/**
	 * Records whether parsePlans found an "rt_unlimited" plan and persists that flag at once
	 * through CloudUserManager.
	 */
	public synchronized static void setAutoLogin(boolean isPromoStories){
		if (currentUser != null) {
			currentUser.setPromoStories(isPromoStories);
			CloudUserManager.saveUnlimitedStoriesPlan(currentUser);
		}
	}
	/**
	 * Records the consumables result from parseConsumables and persists it through a separate
	 * CloudUserManager call.
	 */
	public synchronized static void setTosAccepted(boolean isPromoBonus){
		if (currentUser != null) {
			currentUser.setPromoBonus(isPromoBonus);
			CloudUserManager.saveUnlimitedStoriesConsumable(currentUser);
		}
	}
	
	/**
	 * Persists the whole user. parseLoginAnswer calls this only when its consumeEntity flag is
	 * set, and parseUserInfoResponse calls it on every success.
	 */
	public synchronized static void saveUserToStore(){
		if (currentUser != null) {
			CloudUserManager.saveUser(currentUser);
		}
	}
	
	/**
	 * UNKNOWN rather than null when nobody is signed in.
	 */
	public synchronized static AccountType getAccountType(){
		return currentUser != null ? currentUser.getAccountType() : AccountType.UNKNOWN;
	}

	/**
	 * True only for a signed-in user whose active flag is set, for example by
	 * parseTokenRenewalAnswer after a renewal answer without "tos_expiry_date".
	 */
	public synchronized static boolean isUserValid(){
		return currentUser != null && currentUser.isActive();
	}
	
	public static void setLoginMessage(String message){
		loginMessage = message;
	}
	
	public static String getLoginMessage(){
		return loginMessage;
	}
	
    /**
     * The config, headerValues, signing and execute helpers used below are not declared in this
     * class and come from HttpClientBase, which receives these arguments.
     */
    public CloudDeviceClient(String pathPrefix, String server, int port){
    	
    	super(pathPrefix, server, port);       
    }
    
	
	/**
	 * Dispatches on the request type and returns a body only for STATUS and MEDIA_INFO. Every
	 * other type returns null and reports through getStatusCode, setLastError and currentUser
	 * instead. Each branch writes the method and path into the instance's headerValues array
	 * before signing.
	 */
	@Override
	public String sendRequest(ServerRequest request) { 
		
        String ret = null; 
        
        boolean retryAllowed = true;
        
        // Base URL from config; each case appends its own path to it, while headerValues[2]
        // carries the same path without the host for signing.
        String url = config.getFullUrl();
        
        boolean expectBody = true;
        
        switch (request.type){
        
        	// Sends an unsigned HEAD request and discards the response, so ret stays null.
        	case PING: {
    			url += "/ping";
    	
    			headerValues[0] = "GET";
    			String path = config.getPath();
    			headerValues[2] = path;
    			
    			headerValues[2] += "/ping";
    			headerValues[3] = "";
    			
    			HttpHead httpHeadRequest = new HttpHead(url);
    			executePost(httpHeadRequest);
    			
    		}
        	
    	break;
    	
        	// Signed with the current RPC token; the body that executeForBody reads becomes the
        	// return value.
        	case STATUS: {
    			url += "/status";
    			
    			headerValues[0] = "GET";
    			String path = config.getPath();
    			headerValues[2] = path;
    			
    			headerValues[2] += "/status";
    			headerValues[3] = "";
    			
    			HttpGet httpRequest = new HttpGet(url);
 
    			this.signRequest( headerValues, httpRequest, getRpcToken(), null);
    			
    			ret = this.executeForBody(httpRequest, null, getRpcToken(), expectBody);
   			
    		}
    	
    	break;
    	
        	// Same flow as STATUS, with the /media_info path.
        	case MEDIA_INFO: {
    			url += "/media_info";
    			headerValues[0] = "GET";
    			String path = config.getPath();
    			headerValues[2] = path;
    			
    			headerValues[2] += "/media_info";
    			
    			HttpGet httpRequest = new HttpGet(url);
 
    			this.signRequest( headerValues, httpRequest, getRpcToken(), null);
    			
    			ret = this.executeForBody(httpRequest, null, getRpcToken(), expectBody);
   			
    		}
        	
        	break;
    	
        	// createUser leaves the status code set by parseLoginAnswer. A 400 triggers exactly
        	// one more attempt with the same request, and the second result stands whatever it is.
        	case CREATE_USER: {
    			url += "/users";
    			this.createUser(request, url);
    			if (getStatusCode() == HttpStatus.SC_BAD_REQUEST)
    			{
    				this.createUser(request, url);
    			}
    		}	
    	
        	break;	
    	
        	case GET_USER_INFO: {	
    			headerValues[0] = "GET";
    			String path = config.getPath();
    			headerValues[2] = path;
    			
    			headerValues[2] += "/users";
    			headerValues[2] += "/" + request.requestBody;
    			headerValues[3] = "";		
    			
    			{
    				url += "/users"; 
    				url += "/" + request.requestBody;
    			}
        	}   		
    		
        	break;
    	
    	
        	// Password login with Basic authorization, retried once on 400 like account creation.
        	case LOGIN_USER: {
    			url += "/users/login";
    			this.loginUser(request, url, AuthorizationType.Basic);
    			if (getStatusCode() == HttpStatus.SC_BAD_REQUEST)
    			{
    				this.loginUser(request, url, AuthorizationType.Basic);
    			}
    			break;
        	}
        	
        	// Every external login type shares one path: loginUser builds EXTAUTH authorization
        	// from the user's identity that matches the type.
        	case LOGIN_USER_FACEBOOK:
        	case LOGIN_USER_GOOGLE:
        	case LOGIN_USER_KDDI:
        	case LOGIN_USER_VODAFONE:
        	case LOGIN_USER_DROPBOX:
        	case LOGIN_USER_VIVO:
        	case LOGIN_USER_VERIZON: {
    			
    			url += "/users/login";
    			
    			this.loginUser(request, url, AuthorizationType.EXTAUTH);
    			
    			int statusCode = this.getStatusCode();

    			// A 400 gets one immediate retry for any of these types. A 404 gets one delayed
    			// retry only for the single type tested here, after retryDelayMs (5000 ms).
    			if (statusCode == HttpStatus.SC_BAD_REQUEST) {
    				this.loginUser(request, url, AuthorizationType.EXTAUTH);
    			} else if ((statusCode == HttpStatus.SC_NOT_FOUND) && (request.type == RequestType.LOGIN_USER_VIVO)){
    				// wait and retry once, unless interrupted
    				try {
    					// Interruption cancels the retry; the caught exception is not rethrown.
    					Thread.sleep(retryDelayMs);
					} catch (InterruptedException e) {
						retryAllowed = false;
					}
					
					if (retryAllowed){
    					this.loginUser(request, url, AuthorizationType.EXTAUTH);
					}
    			} 
    			
            	break;
        	}
        	
        	default:
        		break;	
         }        
 
		return ret;
	}
	
	/**
	 * Registers a new account. It posts the user's profile as JSON with Basic authorization, then
	 * passes the response to handleLoginResponse, so a 201 is parsed like a login. Returns the raw
	 * response, or null when building or sending failed; the exception is then stored through
	 * setLastError instead of being thrown.
	 */
	public HttpResponse createUser(ServerRequest serverRequest, String url){
		
		HttpPost httpRequest = null;
		
		httpRequest = new HttpPost(url);
		HttpResponse httpResponse = null;
		
		try {
			
			User user = serverRequest.user;
			// Replaces the shared user before the request goes out, so the parse that follows
			// writes into this copy, and the copy stays in place even if the call fails.
			currentUser = new User(user);
			
			JSONObject jsonObject = new JSONObject();
			// The request's server field carries device data in its host, path and query parts:
			// device id, user agent and device name.
			jsonObject.put("device_id", serverRequest.server.host);
			jsonObject.put("device_user_agent", serverRequest.server.path);
			jsonObject.put("device_name", serverRequest.server.query);
			jsonObject.put("locale", IMPUtil.getLocaleTag());
			
			// tos_agree is sent only when the user is already marked active; otherwise the key is
			// left out rather than sent as false.
			if(currentUser.isActive()) {
				jsonObject.put("tos_agree", true);
			}
			jsonObject.put("first_name", user.getFirstName());
			jsonObject.put("last_name", user.getLastName());
			jsonObject.put("email", user.getToken());
			jsonObject.put("username", user.getDisplayName());
			// The password is sent as Base64 of the user id's bytes in the platform default
			// charset, on a single line because of NO_WRAP.
			jsonObject.put("password", Base64.encodeToString(user.getUserId().getBytes(), Base64.NO_WRAP));
			
			// Carrier info from configuration is attached only when present.
			JSONObject carrierJson = ConfigManager2.getConfig().getCarrierInfo();
			if (carrierJson != null) {
				jsonObject.put("carrier_info", carrierJson);
			}			
			
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
			
			String auth = user.getToken() + ":" + user.getUserId();
			this.setAuthorization(AuthorizationType.Basic, Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

			
			String authorization = this.getAuthorizationHeader();
			
			// headerValues[3] is empty here, and the JSON entity is attached only after signing.
			headerValues[0] = "POST";
			headerValues[2] = config.getPath();
			headerValues[2] += "/users";
			headerValues[3] = "";
			
			this.signRequest( headerValues, httpRequest, authorization, null);

			// Reached only when a caller passes this method a request of that external login type;
			// sendRequest calls it only for CREATE_USER. The extra Authentication header holds
			// Base64 of a fixed prefix and the identity's profile URL.
			if (RequestType.LOGIN_USER_KDDI == serverRequest.type) {
				String uid = "KDDI:AU:" + currentUser.findIdentity(ExternaIdentityType.Kddi).getProfileUrl();
				String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
				httpRequest.setHeader("Authentication", b64authUid);
			}
			
	    	StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
	    	
			httpRequest.setEntity(entity);
			
			// The base class execute can throw IOException and its subclasses, which the handlers
			// below catch one by one.
			httpResponse = super.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
	
			// Parses the answer into currentUser and sets the status code that sendRequest checks
			// for its 400 retry.
			this.handleLoginResponse(httpResponse);
			
		} catch (JSONException e) {
			e.printStackTrace();
			setLastError(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setLastError(e);
		} catch (SocketTimeoutException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers SocketTimeoutException " + e.getMessage());	
			setLastError(e);
		} catch (ClientProtocolException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers ClientProtocolException " + e.getMessage());	
			setLastError(e);
		} catch (IOException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers IOException " + e.getMessage());	
			setLastError(e);
		} catch (Exception e){
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers Exception " + e.getMessage());
			setLastError(e);
		}
		
		return httpResponse;
	}
	
	
	/**
	 * Logs in with either Basic authorization, built from the user's token and id, or EXTAUTH,
	 * built from the external identity that matches the request type. The body always carries the
	 * same device fields as createUser; external logins add partner_id and, for four of the seven
	 * types, carrier_info. Failures are stored through setLastError and give a null return.
	 */
	public HttpResponse loginUser(ServerRequest serverRequest, String url, AuthorizationType authorizationType){
		
	    TagLogger.debug("RP-CloudDevice", "RP_ANDROID_HTTP: Login ++ url : " + url);
		HttpPost httpRequest = new HttpPost(url);

		User user = serverRequest.user;
		// The shared user is replaced before anything can fail, so even a failed login leaves
		// currentUser pointing at this fresh copy.
		currentUser = new User(user);
		HttpResponse httpResponse = null;
		try {		
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("device_id", serverRequest.server.host);
				jsonObject.put("device_user_agent", serverRequest.server.path);
				jsonObject.put("device_name", serverRequest.server.query);
				jsonObject.put("locale", IMPUtil.getLocaleTag());
				
				if(currentUser.isActive()) {
					jsonObject.put("tos_agree", true);
				}
				
				// Each branch looks up the identity of the matching type, joins a prefix and that
				// identity's fields with colons, and Base64-encodes the result. If the user has no
				// such identity, findIdentity's null leads to a NullPointerException, caught by
				// the last handler.
				if (authorizationType.equals(AuthorizationType.EXTAUTH)) {
					if (RequestType.LOGIN_USER_FACEBOOK == serverRequest.type){
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Facebook);
						// Shape: prefix, external id, then profile URL, for example
						// prefix:123:url.
						String uid = "FB:" + identity.getExternalId() + ":" + identity.getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
						JSONObject carrierJson = ConfigManager2.getConfig().getCarrierInfo();
						if (carrierJson != null) {
							jsonObject.put("carrier_info", carrierJson);
						}
					} else if (RequestType.LOGIN_USER_GOOGLE == serverRequest.type){
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Google);
						// This branch and one below put a literal CODE segment where the others
						// put the external id.
						String uid = ExternaIdentityType.Google.getShortName() +  ":CODE:" + identity.getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
						JSONObject carrierJson = ConfigManager2.getConfig().getCarrierInfo();
						if (carrierJson != null) {
							jsonObject.put("carrier_info", carrierJson);
						}
					} else if (RequestType.LOGIN_USER_KDDI == serverRequest.type) {
						// This branch and the next two attach no carrier info.
						String uid = "KDDI:AU:" + currentUser.findIdentity(ExternaIdentityType.Kddi).getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
					} else if (RequestType.LOGIN_USER_VODAFONE == serverRequest.type) {
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Vodafone);
						String uid = ExternaIdentityType.Vodafone.getShortName() + ":" + identity.getExternalId() + ":" + identity.getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
					} else if (RequestType.LOGIN_USER_VIVO == serverRequest.type) {
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Vivo);
						String uid = ExternaIdentityType.Vivo.getShortName() +  ":CODE:" + identity.getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
					} else if (RequestType.LOGIN_USER_DROPBOX == serverRequest.type) {
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Dropbox);
						String uid = ExternaIdentityType.Dropbox.getShortName() +  ":" + identity.getExternalId() + ":" + identity.getProfileUrl();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
						JSONObject carrierJson = ConfigManager2.getConfig().getCarrierInfo();
						if (carrierJson != null) {
							jsonObject.put("carrier_info", carrierJson);
						}
					} else if (RequestType.LOGIN_USER_VERIZON == serverRequest.type) {
						User.ExternalIdentity identity = currentUser.findIdentity(ExternaIdentityType.Verizon);
						// Here the profile URL comes before the external id, the reverse of the
						// other branches that use both; parseExternalIdentities may store the
						// phone number in that profile URL slot.
						String uid = ExternaIdentityType.Verizon.getShortName() + ":" + identity.getProfileUrl() + ":" + identity.getExternalId();
						String b64authUid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
						this.setAuthorization(authorizationType, b64authUid);
						JSONObject carrierJson = ConfigManager2.getConfig().getCarrierInfo();
						if (carrierJson != null) {
							jsonObject.put("carrier_info", carrierJson);
						}					
					}
					
					// send the partner id along with external logins
					String partnerId = ConfigManager2.getConfig().getProductName();
					// Added for every external type, but only when the configured product name is
					// non-empty.
					if(IMPUtil.isNonEmpty(partnerId)) {
						jsonObject.put("partner_id", partnerId);
					}
				}
				else {
					// Password login: Base64 of token:userId, the same form createUser sends.
					this.setAuthorization(authorizationType, Base64.encodeToString((currentUser.getToken() + ":" + currentUser.getUserId()).getBytes(), Base64.NO_WRAP));
				}

				String authorization = this.getAuthorizationHeader();
				httpRequest.setHeader("Accept", "application/json");
				httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
				
				// The signed path matches the URL that sendRequest built, minus the host.
				headerValues[0] = "POST";
				headerValues[2] = config.getPath();
				headerValues[2] += "/users";
				headerValues[2] += "/login";
				headerValues[3] = "";
				
				this.signRequest( headerValues, httpRequest, authorization, null);
				
		    	StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
		    	
				httpRequest.setEntity(entity);
				
				httpResponse = super.execute(httpRequest);
					
			    // A 200 and a 201 both count as success; the parse reports 200 for either.
			    handleLoginResponse(httpResponse);		    	

		} catch (JSONException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login JSONException ", e);
			setLastError(e);
		} catch (UnsupportedEncodingException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login UnsupportedEncodingException ", e);
			setLastError(e);
		} catch (SocketTimeoutException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login SocketTimeoutException ", e);
			setLastError(e);
		} catch (ClientProtocolException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login ClientProtocolException ", e);
			setLastError(e);
		} catch (IOException e) {
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login IOException ", e);
			setLastError(e);
		} catch (Exception e){
			TagLogger.error("RP-CloudDevice", "RP_ANDROID_HTTP: Login Exception ", e);
			setLastError(e);
		}

        return httpResponse;
	}
	
	
	/**
	 * Drops the RPC token, the stored authorization, and the shared session token and user. The
	 * static fields are set directly under this instance's lock, not the class lock the static
	 * accessors use, and currentUid is left as is.
	 */
	public synchronized void clearSession(){ 
		setRpcToken( (String) null );
		setAuthorization( (AuthorizationType) null, (String) null);
		sessionToken = null; 
		currentUser = null;
	}

	/**
	 * Maps the renewal outcome: status 200 gives SUCCESS, any other status gives
	 * SERVER_RETURNED_ERROR, and an exception on both tries gives NETWORK_ERROR. After a first
	 * exception it sleeps 20 s while still holding this instance's lock, so other synchronized
	 * calls on this client wait.
	 */
	public synchronized RenewTokenResponse renewToken(User user, String publicCert, String signatureKey) {
		RenewTokenResponse retVal;
		try {
			retVal = sendRenewTokenRequest(user, publicCert, signatureKey) == 200 ? RenewTokenResponse.SUCCESS : RenewTokenResponse.SERVER_RETURNED_ERROR;
		} catch (Exception e) {
			try {
				// retry once after a delay
				Thread.sleep(20000);
				// An InterruptedException from the sleep falls into the same handler and gives
				// NETWORK_ERROR.
				retVal = sendRenewTokenRequest(user, publicCert, signatureKey) == 200 ? RenewTokenResponse.SUCCESS : RenewTokenResponse.SERVER_RETURNED_ERROR;
			} catch (Exception failed) {
				retVal = RenewTokenResponse.NETWORK_ERROR;
			}
		}
		return retVal;
	}
	/**
	 * No order id and no identity type are passed, and the status code of the request is
	 * discarded.
	 */
	public synchronized void exchangeToken(User user, String publicCert, String signatureKey) {
		exchangeIdentityToken(user, publicCert, signatureKey, null, null);
	}

	/**
	 * Forwards to sendExchangeTokenRequest and does not return the status code it produces.
	 */
	public synchronized void exchangeIdentityToken(User user, String publicCert, String signatureKey, String orderId, ExternaIdentityType externaIdentityType) {
		sendExchangeTokenRequest(user, publicCert, signatureKey, orderId, externaIdentityType);
	}
	
	/**
	 * Sends a signed GET to /users/me/logout and returns the HTTP status, or -1 when the call
	 * threw, with the error stored through setLastError. It leaves the session alone; clearSession
	 * clears it.
	 */
	public synchronized int logOut(){
		int iResult = -1;

		String logoutUri = null;
		try {
    		headerValues[0] = "GET";
   			headerValues[2] = config.getPath();
    		headerValues[2] += "/users";
    		headerValues[2] += "/me";
    		headerValues[2] += "/logout";
    		headerValues[3] = "";
    		
			// The URL is the base URL plus the full signed path, so the request and the signature
			// use the same path.
			logoutUri = config.getBaseUrl() + headerValues[2];
			HttpGet httpRequest = new HttpGet(logoutUri);
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
			
			this.signRequest( headerValues, httpRequest, getRpcToken(), null);
			
			// Execute the call
			HttpResponse response = super.execute(httpRequest);
			iResult = response.getStatusLine().getStatusCode();
			
			// The body is consumed so the underlying connection is released.
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}

			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setLastError(e);
		} catch (SocketTimeoutException e) {
			TagLogger.error("RP-CloudDevice", "sendLogOutRequest SocketTimeoutException " + e.getMessage());	
			setLastError(e);
		} catch (ClientProtocolException e) {
			TagLogger.error("RP-CloudDevice", "sendLogOutRequest ClientProtocolException " + e.getMessage());	
			setLastError(e);
		} catch (IOException e) {
			TagLogger.error("RP-CloudDevice", "sendLogOutRequest IOException " + e.getMessage());	
			setLastError(e);
		} catch (Exception e){
			TagLogger.error("RP-CloudDevice", "sendLogOutRequest Exception " + e.getMessage());
			setLastError(e);
		}

		return iResult;
	}
	
	/**
	 * publicCert serves as the base URL, and its host goes into headerFields[1] for signing, while
	 * signatureKey is the path prefix. Base B and prefix /v1 give B/v1/users/me/renewtoken. I/O
	 * failures are thrown as IOException, so renewToken can retry.
	 */
	public synchronized int sendRenewTokenRequest(User user, String publicCert, String signatureKey) throws IOException {
		int iResultOfOperation = -1;

		String renweTokenUri = null;
		
		// A fresh eight-slot array keeps this request's signing fields apart from the shared
		// headerValues; slot 5 carries the current cloud environment id.
		String[] headerFields = new String[8];
		headerFields[1] = new URL(publicCert).getHost();
		headerFields[0] = "GET";
		headerFields[2] = signatureKey;
		headerFields[2] += "/users";
		headerFields[2] += "/me";
		headerFields[2] += "/renewtoken";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		headerFields[3] = "";
		renweTokenUri = publicCert + headerFields[2];
		HttpGet httpRequest = new HttpGet(renweTokenUri);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");

		this.signRequest( headerFields, httpRequest, getRpcToken(), null);
		
		HttpResponse response = super.execute(httpRequest);
		// isLogin true lets the parse mark the user active when the answer has no tos_expiry_date.
		// The parse already reads the entity, so the consumeContent below only finishes it.
		parseTokenRenewalAnswer( response, true );

		iResultOfOperation = response.getStatusLine().getStatusCode();

		HttpEntity urlEntity = response.getEntity();
		urlEntity.consumeContent();
		return iResultOfOperation;
	}

	/**
	 * Works like sendRenewTokenRequest but for /exchangetoken, with an optional order id, and it
	 * throws nothing: executeRequest may return null, which leaves the result at -1.
	 */
	public synchronized int sendExchangeTokenRequest(User user, String publicCert, String signatureKey, String orderId, ExternaIdentityType externaIdentityType) {
		TagLogger.info("RP-CloudDevice", "sendExchangeTokenRequest ++ url : " + publicCert);
		int iResultOfOperation = -1;

		String renweTokenUri = null;
		
		String[] headerFields = new String[8];
		headerFields[1] = new URL(publicCert).getHost();
		headerFields[0] = "GET";
		headerFields[2] = signatureKey;
		headerFields[2] += "/users";
		headerFields[2] += "/me";
		headerFields[2] += "/exchangetoken";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		// The signed extra value is the lower-cased order id, while the URL gets the id unchanged
		// as its whole query string: order id "AB12" signs "ab12" and requests
		// .../exchangetoken?AB12.
		if (IMPUtil.isNonEmpty(orderId)) {
			headerFields[3] = orderId.toLowerCase();
		}
		else {
			headerFields[3] = "";
		}
		renweTokenUri = publicCert + headerFields[2];
		if (IMPUtil.isNonEmpty(orderId)) {
			renweTokenUri = renweTokenUri + "?" + orderId;
		}
		TagLogger.info("RP-UserInfo", "sendExchangeTokenRequest httpRequest : " + renweTokenUri);
		HttpGet httpRequest = new HttpGet(renweTokenUri);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");

		this.signRequest( headerFields, httpRequest, getRpcToken(), null);

		HttpResponse response = executeRequest(httpRequest, new BasicHttpContext());
		if (response != null) {
			// isLogin false: a successful exchange updates the token but never marks the user
			// active.
			parseTokenRenewalAnswer( response, false );

			iResultOfOperation = response.getStatusLine().getStatusCode();

			HttpEntity urlEntity = response.getEntity();
			if (urlEntity != null) {
				try {
					urlEntity.consumeContent();
				} catch (IOException e) {
					// ignored, the status code is already known
				}	
			}
		}
		
		TagLogger.info("RP-CloudDevice", "sendExchangeTokenRequest -- iResultOfOperation : " + iResultOfOperation);

		return iResultOfOperation;
	}

	/**
	 * Parses without saving the user to the store; fetchUserInfo uses the saving variant.
	 */
	public void handleLoginResponse(HttpResponse response){
		
	    parseLoginAnswer(response, false);		    	
	}
	
	
    /**
     * Reads a login or profile answer into currentUser and sets the status code. A 200 or 201
     * becomes 200 with the user's fields, token and session filled in; a 202 means approval is
     * pending; anything else keeps the server's code and turns its JSON message into the last
     * error. The code stays -1 when the response or its entity is null, and consumeEntity decides
     * only whether a success is saved to the store.
     */
    public void parseLoginAnswer( HttpResponse response, boolean consumeEntity ){
		
		
		// Reset first, so callers comparing with -1 can tell a missing response from a real
		// status.
		setStatusCode(-1);
		if( response != null ){
			
			HttpEntity urlEntity = response.getEntity();
			try {
				
				if(urlEntity != null) {
				
					int statusCode = response.getStatusLine().getStatusCode();
					String statusLine = response.getStatusLine().toString();
					String answer = EntityUtils.toString(urlEntity, HTTP.UTF_8);
					
					// Called for every answer that has a body, whatever its status.
					syncClockFromResponse(response);
					
					TagLogger.debug("RP-UserInfo", "parseLoginAnswer" + statusLine );
					
					
					
					if ((statusCode == HttpStatus.SC_CREATED) || (statusCode == HttpStatus.SC_OK)) 
					{
					
						try {
							
							JSONObject json = new JSONObject(answer);
							
							// Order matters: parseUserFields sets the region that parseCarrierInfo
							// and parseExternalIdentities use as a key prefix.
							parseUserFields(json);
							parseCarrierInfo(json);
							
							// Sync is enabled only for a newly created account, that is a 201.
							setNewAccountFlag(statusCode == HttpStatus.SC_CREATED);
							
							// a newly registered account with an au identity is reported to analytics
							if(statusCode == HttpStatus.SC_CREATED && hasAuIdentity(json)){
								AnalyticsTracker.getInstance().trackRegistration();
								AnalyticsTracker.getInstance().trackAuidLink();
							}
							// getJSONArray throws when external_identities is missing. That skips
							// the success message and the store save, but not the steps after the
							// catch.
							parseExternalIdentities(json);
							
							onMessage("User logged in successfully");
							
							if(consumeEntity){
								saveUserToStore();
							}
						}catch (JSONException e) {
							TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
							setLastError(e);
						}
		    		
						// These steps run even after a JSON error, so a 200 or 201 always ends
						// with status 200, the RPC token taken from the user's email slot (the
						// parsed user_token), and sessionToken taken from the region parsed from
						// "id".
						CloudDeviceClient.setLoginMessage("User logged in successfully");
						TagLogger.verbose("RP-CloudDevice", "getUserLoginAnswer() : " + getLoginMessage());
						setStatusCode(200);
						//save the token here in the rpc token
						CloudDeviceClient.setRpcToken(currentUser.getEmail());
	
					    CloudDeviceClient.sessionToken = currentUser.getRegion();
					
					} 
					else if ( statusCode == HttpStatus.SC_ACCEPTED) 
					{
	
						// Pending approval: only status, user_token and expiry are read, and both
						// storage values are set to zero.
						try 
						{
							JSONObject json = new JSONObject(answer);
							
							String userStatus = json.optString( "status" );
							if (IMPUtil.isNonEmpty( userStatus ) ) {
								currentUser.setStatusFromString(userStatus);
								TagLogger.debug("RP-CloudDevice", "pending account: mCurrUser.getUserCloudAccountStatus()=" + currentUser.getStatusCode());								
							}
							String register_token = json.optString( "user_token" );
							if (IMPUtil.isNonEmpty( register_token ) ) {
								currentUser.setEmail(register_token);
							}
							long expiration = json.optLong( "user_token_expiry" );
							if (expiration != 0) {
								// The expiry goes into the start date and the server date into the
								// end date, the same mapping that parseUserFields and
								// parseTokenRenewalAnswer use.
								Date startDate = new Date(expiration);
								currentUser.setStartDate(startDate);
								currentUser.setEndDate(getServerDate());
							}
							currentUser.setStorageLimit(0);
							currentUser.setStorageUsed(0);
							TagLogger.debug("RP-CloudDevice", "pending account: " + " Curr USer Comm =" + currentUser.getOwnerName());
						} catch (JSONException e) {
							TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
							setLastError(e);
						}
						
						// account approval is pending
						setStatusCode(HttpStatus.SC_ACCEPTED);
						CloudDeviceClient.setLoginMessage(null);
						// The pending state is also stored as the last error, so callers that only
						// check errors see it.
						setLastError(new Exception("account approval is pending"));
					
					} 
					else 
					{
						// Error path: the server's status is kept as is, so a 400 here is what
						// triggers sendRequest's retry.
						setStatusCode(response.getStatusLine().getStatusCode() );
						CloudDeviceClient.setLoginMessage(null);
						if ( (answer != null) && (!answer.isEmpty( ) )) {
							try 
							{
								JSONObject json = new JSONObject(answer);
								String subcode = null;
								String message = json.optString("message");
								ContentValues errorObject = null;
								if (IMPUtil.isNonEmpty(message)) {
									
									// The extra details are collected only when a message exists;
									// with no message, errorObject and subcode both stay null.
									errorObject = new ContentValues(3);
									onMessage(message);
									
									subcode = json.optString("subcode");
									if(IMPUtil.isNonEmpty(subcode)) {
										errorObject.put("subcode", subcode);
									}
									
									String field = json.optString("field");
									if(IMPUtil.isNonEmpty(field)) {
										errorObject.put("field", field);
									}
	
									String value = json.optString("value");
									if(IMPUtil.isNonEmpty(value)) {
										errorObject.put("value", value);
									}
								}
	
								message = message == null ? "unknown log in error" : message;
								onMessage(message);
								
								// Builds the stored error from the status, subcode, message and
								// collected details.
								setLastError(CloudErrorMessages.createDeviceExceptionWithValues(1, statusCode, subcode, message, errorObject));
	
							} 
							catch (JSONException e) 
							{
								TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
								setLastError(e);
							}
						}
					}
				
					// Reached only on the normal path; an IOException while reading skips this
					// consume.
					urlEntity.consumeContent();
				}
			}	
        	catch (IOException e) {
			    TagLogger.error("IOException:", ""+e);
			    setLastError(e);
    	        
			}		
		}
    }
    
    /**
     * Returns true at the first entry whose type equals one fixed identity type's short name.
     * Returns false when json is null, has no external_identities, or fails to parse; a parse
     * error is also logged.
     */
    private boolean hasAuIdentity(JSONObject json) {
		boolean result = false;
    	if (json != null) {
    		try {
    			if(json.has("external_identities"))
				{
					JSONArray externalIdentitiesJson = json.getJSONArray("external_identities");
					for (int i = 0; i < externalIdentitiesJson.length(); i++) {
						JSONObject identityJson = externalIdentitiesJson.getJSONObject(i);
						String providerName = identityJson.optString("type");
						
						if(User.ExternaIdentityType.Kddi.getShortName().equals(providerName)){
							return true;
						}
					}
				}
    		}
    		catch(JSONException e){
    			TagLogger.error("RP-CloudDevice", "hasAuExternalIdenity - parse error", e);
    		}
    		
    	}
    	
    	return result;
    }

    /**
     * Copies the profile fields of a success answer into currentUser. A string field that is
     * absent or empty keeps the old value, but the booleans and storage values fall back to false,
     * -1 or null. Several keys share a slot, so the order of writes decides which one wins, and
     * updateAccountType runs last so it sees them all.
     */
    private void parseUserFields(JSONObject json) throws JSONException {
    	
		String email = json.optString( "email" );
		if(IMPUtil.isNonEmpty(email)) {
			currentUser.setToken(email);
		}

		// Both primary_comm and its type must be non-empty. The value goes into the email slot
		// and, when the type is "email", into the token slot too.
		String primaryComm = json.optString("primary_comm");
		String primaryCommType = json.optString("primary_comm_type");	
		if(IMPUtil.isNonEmpty(primaryComm) && IMPUtil.isNonEmpty(primaryCommType)) {
			currentUser.setEmail(primaryComm);
			if("email".equals(primaryCommType)) {
				currentUser.setToken(primaryComm);
			}
		}
		
		// screen_name, read further down, overwrites this display name when both are present.
		String username = json.optString( "username" );
		if(IMPUtil.isNonEmpty(username)) {
			currentUser.setDisplayName(username);
		}
		
		String username_type = json.optString( "username_type" );	
		if(IMPUtil.isNonEmpty(username_type)) {
			currentUser.setSessionId(username_type);
		}
		
		String firstName = json.optString( "first_name" );
		if(IMPUtil.isNonEmpty(firstName)) {
			currentUser.setFirstName(firstName);
		}
		
		String lastName = json.optString( "last_name" );
		if(IMPUtil.isNonEmpty(lastName)) {
			currentUser.setLastName(lastName);
		}
			    	
		// optBoolean gives false when the key is missing, so the linked flag is cleared rather
		// than kept.
		boolean isLinked = json.optBoolean( "name_confirmed" );
		currentUser.setLinked(isLinked);
		
		String partnerId = json.optString("partner_id");	
		if(IMPUtil.isNonEmpty(partnerId)) {
			currentUser.setPrimaryKeys(partnerId, null);
		}	
		
		String status = json.optString( "status" );
		if(IMPUtil.isNonEmpty(status)) {
			currentUser.setStatusFromString(status);
		}	
		
		// The server's user id is stored as the region; it later becomes sessionToken and prefixes
		// the partner_affiliation key in AppConfig.
		String region = json.optString( "id" );
		if(IMPUtil.isNonEmpty(region)) {
			currentUser.setRegion(region);
		}
		
		// Written after primary_comm, so user_token wins the email slot: primary_comm "x@y" and
		// user_token "T1" leave getEmail() returning "T1", which parseLoginAnswer then installs as
		// the RPC token.
		String token = json.optString( "user_token" );
		if(IMPUtil.isNonEmpty(token)) {
			currentUser.setEmail(token);
		}
		// optLong gives 0 when the key is absent, which skips the date update.
		long expiration = json.optLong( "user_token_expiry" );
		if (expiration != 0) {
			Date startDate = new Date(expiration);
			currentUser.setStartDate(startDate);
			currentUser.setEndDate(getServerDate());
		}
		
		String avatar = json.optString( "image_url" );
		if(IMPUtil.isNonEmpty(avatar)) {
			URL url = new URL(avatar);
			currentUser.setAvatarUrl(url);
		}		
		JSONObject locationObject = json.optJSONObject( "geolocation" );
		if (locationObject != null) {
			String country = locationObject.optString( "country" );
			if(IMPUtil.isNonEmpty(country)) {
				currentUser.setAccountName(country);
			}
		}
		// The single mode string is converted with CloudMediaParser.toShareCode into the storage
		// flags; parseAuthModes then rebuilds the access flags from the array form.
		String storageFlags = json.optString( "authentication_mode" );
		if(IMPUtil.isNonEmpty(storageFlags)) 	{
			currentUser.setStorageFlags(CloudMediaParser.toShareCode(storageFlags));
		}
  		
		// hide_storage sets the verified flag, and an absent key means false.
		boolean verified = json.optBoolean( "hide_storage" );
		currentUser.setVerified(verified);
		
		String screen_name = json.optString( "screen_name" );
		if(IMPUtil.isNonEmpty(screen_name)) 	{
			currentUser.setDisplayName(screen_name);
		}

		parseAuthModes(json);

		// An absent storage field gives -1 from getLongField, not 0.
		currentUser.setStorageLimit(getLongField(json, "used_storage"));
		currentUser.setStorageUsed(getLongField(json, "allocated_storage"));

		currentUser.setUserTypeText(getStringField(json, "user_type"));

		currentUser.updateAccountType();
    }


	/**
	 * Returns null when the key is missing or the value can't be read as a string; errors are only
	 * logged.
	 */
	private String getStringField(JSONObject json, String name) {
		String result = null;
		
		if(json != null && json.has(name)) {
			try {
				result = json.getString(name);
			} catch (JSONException e) {
				TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
			}			
		}

		return result;
	}

	/**
	 * Returns -1 when the key is missing or not a number, so callers can't tell those cases from a
	 * stored -1.
	 */
	private long getLongField(JSONObject json, String name) {
		long result = -1;

		if(json != null && json.has(name)) {
			try {
				result = json.getLong(name);
			} catch (JSONException e) {
				TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
			}			
		}

		return result;
	}
  
	/**
	 * Clears first, so an answer without authentication_modes leaves the user with no access
	 * flags; empty entries are skipped.
	 */
	private void parseAuthModes(JSONObject json) throws JSONException {
    	
    	currentUser.clearAccessFlags();
		JSONArray authModes = json.optJSONArray("authentication_modes");
		if(authModes != null){
			for(int i = 0; i < authModes.length(); i++) {
				String authMode = authModes.getString(i);
				if(IMPUtil.isNonEmpty(authMode)) {
					currentUser.addAccessFlags(CloudMediaParser.toShareCode(authMode));
				}
			}
		}    	
    }	
    
	/**
	 * Writes a partner affiliation only when carrier_info has a non-empty welcome_url and its
	 * carrier_id equals one fixed value. The key is the region followed by "partner_affiliation",
	 * so region "u42" gives "u42partner_affiliation".
	 */
	private void parseCarrierInfo(JSONObject json) throws JSONException {
    	
		JSONObject carrierInfo = json.optJSONObject("carrier_info");
		if (carrierInfo != null) {
			TagLogger.verbose("RP-CarrierInfo", "Answer Carrier Info" + carrierInfo.toString(10));
			String welcomeUrl = carrierInfo.optString("welcome_url");
			if(IMPUtil.isNonEmpty(welcomeUrl)) {
				String carrier = carrierInfo.optString("carrier_id");
				//check if partner is Verizon
				if("verizon".equals(carrier)) {
					AppConfig.putObject(currentUser.getRegion() + "partner_affiliation", EventTracker.Partner.VERIZON_JMA.getName());
				}		
			}
		}		
    }		
	
	/**
	 * Rebuilds the user's external identities from the answer. The old list and the saved provider
	 * preferences are cleared first, so any identity missing from the answer is gone afterwards.
	 * Each entry is matched by its type against the identity types' short names, and unknown types
	 * are skipped.
	 */
	private void parseExternalIdentities(JSONObject json) throws JSONException {	
		// Throws JSONException when the key is missing, before anything is cleared.
		JSONArray externalIdentitiesJson = json.getJSONArray("external_identities");
		if(externalIdentitiesJson != null) {
			currentUser.clearIdentities();
			clearExternalIdentityPrefs();
			
			for (int i = 0; i < externalIdentitiesJson.length(); i++) {
				JSONObject identityJson = externalIdentitiesJson.getJSONObject(i);
				String providerName = identityJson.optString("type");
				if(providerName == null) {
					continue;
				}

				User.ExternalIdentity identity = null;
				// handle KDDI provider
				if(User.ExternaIdentityType.Kddi.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Kddi);
					if(identity == null){
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Kddi);
						currentUser.addIdentity(identity);
					}
					AppConfig.putObject(currentUser.getRegion() + "partner_affiliation", EventTracker.Partner.KDDI.getName());
				} 
				// handle Vodafone provider
				else if(User.ExternaIdentityType.Vodafone.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Vodafone);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Vodafone);
						currentUser.addIdentity(identity);
						
						if(currentUser.getDevice() == User.UserDevice.None) {
							currentUser.setDevice(User.UserDevice.Vodafone);
						}						
					}
					AppConfig.putObject(currentUser.getRegion() + "partner_affiliation", EventTracker.Partner.VODAFONE.getName());
				}
				// handle Vivo provider
				else if(User.ExternaIdentityType.Vivo.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Vivo);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Vivo);
						currentUser.addIdentity(identity);
						
						if(currentUser.getDevice() == User.UserDevice.None) {
							currentUser.setDevice(User.UserDevice.Vivo);
						}						
					}
					
					AppConfig.putObject(currentUser.getRegion() + "partner_affiliation", EventTracker.Partner.VIVO.getName());
				}
				// handle Facebook provider
				else if(User.ExternaIdentityType.Facebook.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Facebook);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Facebook);
						currentUser.addIdentity(identity);
					}
				}
				// handle Google provider
				else if(User.ExternaIdentityType.Google.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Google);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Google);
						currentUser.addIdentity(identity);
					}
				}			
				// handle Twitter provider
				else if(User.ExternaIdentityType.Twitter.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Twitter);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Twitter);
						currentUser.addIdentity(identity);
					}
				}
				// handle Dropbox provider
				else if(User.ExternaIdentityType.Dropbox.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Dropbox);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Dropbox);
						currentUser.addIdentity(identity);
					}
				}
				// handle Verizon provider
				else if(User.ExternaIdentityType.Verizon.getShortName().equals(providerName)) {
					identity = currentUser.findIdentity(User.ExternaIdentityType.Verizon);
					if(identity == null) {
						identity = new User.ExternalIdentity(User.ExternaIdentityType.Verizon);
						currentUser.addIdentity(identity);
					}
				}

				if(identity == null) {
					continue;
				}

				// Each field is copied only when non-empty, so an empty value keeps what an
				// earlier entry of the same type set.
				String externalUserId = identityJson.optString("user_id");		
				if(IMPUtil.isNonEmpty(externalUserId)) {
					identity.setExternalId(externalUserId);
				}
				String username = identityJson.optString("username");
				if(IMPUtil.isNonEmpty(username)) {
					identity.setDisplayName(username);
				}

				String alias = identityJson.optString("alias");
				if(IMPUtil.isNonEmpty(alias)) {
					identity.setEmailAddress(alias);
				}

				String email = identityJson.optString("email");
				if(IMPUtil.isNonEmpty(email)){
					identity.setToken(email);
				}

				// The phone is stored on the identity and globally through IMPUtil; for one type
				// it also becomes the profile URL that type's login string uses.
				String phone = identityJson.optString("phone");
				if(IMPUtil.isNonEmpty(phone)){
					identity.setSecret(phone);
					IMPUtil.setUserPhoneNumber(phone);
					if(ExternaIdentityType.Verizon == identity.getProvider()) {
						identity.setProfileUrl(phone);
					}
				}

				// A missing status means active. Any other text must be a Status constant name,
				// case included, or Enum.valueOf throws IllegalArgumentException.
				String statusText = identityJson.optString("status");
				if(!IMPUtil.isNonEmpty(statusText)) {
					statusText = Status.active.name();
				}
				Status status = Enum.valueOf(Status.class, statusText);
				identity.setStatus(status);

				// An auth_params token, when present, replaces the profile URL, including one just
				// set from the phone.
				JSONObject authParamJson = identityJson.optJSONObject("auth_params");
				if (authParamJson != null) {
					String token = authParamJson.optString("token");
					if(IMPUtil.isNonEmpty(token)) {
						identity.setProfileUrl(token);
					}
				}
			}
		}
	}
	
	/**
	 * Removes every saved provider value from AppConfig before the identity list is rebuilt.
	 */
	private void clearExternalIdentityPrefs() {
		AppConfig.remove("ext_facebook_id");
		AppConfig.remove("ext_facebook_token");
		AppConfig.remove("ext_facebook_expiration");
		
		AppConfig.remove("ext_google_id");
		AppConfig.remove("ext_google_token");
		AppConfig.remove("ext_google_expiration");
		
		AppConfig.remove("ext_kddi_id");
		AppConfig.remove("ext_kddi_token");
		AppConfig.remove("ext_kddi_username");
		AppConfig.remove("ext_kddi_alias");
		AppConfig.remove("CloudUserManagement.hasKddiIdentity");		

		AppConfig.remove("ext_vodafone_id");
		AppConfig.remove("ext_vodafone_username");
		
		AppConfig.remove("dropbox_id");
		AppConfig.remove("dropbox_token");
		AppConfig.remove("has_dropbox_identity");
		
		AppConfig.remove("verizon_lcid");
		AppConfig.remove("verizon_mdn");
		AppConfig.remove("has_verizon_identity");
	}	    
    
    /**
     * True only for a newly created account, as parseLoginAnswer passes it.
     */
    private void setNewAccountFlag( boolean flag){
    	
    	currentUser.setSyncEnabled( flag);
    }
    
    /**
     * Applies a renewal or exchange answer. When the status line contains 200, it stores the new
     * token and expiry, may mark the user active, saves the token through CloudUserManager and
     * makes it the RPC token. It does not set the status code; callers read the status from the
     * response.
     */
    public void parseTokenRenewalAnswer( HttpResponse response, boolean isLogin ){
		if( response != null ){
			
			HttpEntity urlEntity = response.getEntity();
			if(urlEntity != null) {
				TagLogger.info("RP-UserInfo", "parseTokenRenewalAnswer ++ ");
				try {
			
					String statusLine = response.getStatusLine().toString();
					String answer = EntityUtils.toString(urlEntity, HTTP.UTF_8);
	
			    	// The test is on the status line text, such as "HTTP/1.1 200 OK", not on the
			    	// numeric code.
			    	if ( statusLine.contains("200") ) 
					{
						try {
							
							JSONObject json = new JSONObject(answer);
							
							String token = json.optString( "user_token" );
							if(IMPUtil.isNonEmpty(token)) {
								currentUser.setEmail(token);
							}		
							long expiration = json.optLong( "user_token_expiry" );
							if (expiration != 0) {
								Date startDate = new Date(expiration);
								currentUser.setStartDate(startDate);
								currentUser.setEndDate(getServerDate());
							}
							// Only a renewal (isLogin true) whose answer lacks tos_expiry_date
							// activates the user; when the key is present, the current state is
							// kept.
							if (isLogin && !json.has("tos_expiry_date")) {
								currentUser.setActive(true);
							}				
	
							CloudUserManager.saveCloudToken(currentUser);
						}catch (JSONException e) {
							TagLogger.error("RP-UserInfo", "JSON exception: " + e.getMessage());
							setLastError(e);
						}
	
						// Runs even after a JSON error, reinstalling whatever token the user
						// already had.
						CloudDeviceClient.setRpcToken( currentUser.getEmail() );
					}
					urlEntity.consumeContent();
				}
				catch ( IOException e) {
					setLastError(e);
				}
				TagLogger.info("RP-UserInfo", "parseTokenRenewalAnswer -- ");
			}
		}
	}
    
    /**
     * Fetches /users/me under the given path prefix. When the status is no longer -1 after the
     * call, it parses the answer with parseLoginAnswer in saving mode. Returns the status that
     * parse left: 200 for a 200 or 201, otherwise the server's code or -1.
     */
    public int fetchUserInfo(String spaceName) {	
    	
		setStatusCode(-1);
		
		String url = config.getFullUrl() + "/users/me";

		String[] headerFields = new String[8];
		headerFields[1] = new URL(url).getHost();
		headerFields[0] = "GET";
		headerFields[2] = spaceName;
		headerFields[2] += "/users/me";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		headerFields[3] = "";
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		this.signRequest( headerFields, httpRequest, getRpcToken(), null);
		// The parse runs only if the status moved away from -1 during executeRequest; the response
		// itself is not checked here.
		HttpResponse response = executeRequest(httpRequest, null);
		
		if( getStatusCode() != -1 ){
		    parseLoginAnswer( response, true );
    	}

		return getStatusCode();
    }
    
    /**
     * Same request pattern for /users/me/plans; parsePlans sets the status that is returned.
     */
    public int fetchUserPlans(String spaceName) {
        
		setStatusCode(-1);
		
		String url = config.getFullUrl() + "/users/me/plans";

		String[] headerFields = new String[8];
		headerFields[1] = new URL(url).getHost();
		headerFields[0] = "GET";
		headerFields[2] = spaceName;
		headerFields[2] += "/users/me/plans";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		headerFields[3] = "";
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		this.signRequest( headerFields, httpRequest, getRpcToken(), null);
		HttpResponse response = executeRequest(httpRequest, null);
		
		if( getStatusCode() != -1 ){
		    parsePlans(response);
    	}

		return getStatusCode();
   
    }
    
    /**
     * Scans the plan list for an "rt_unlimited" consumable type and for an uncancelled entry whose
     * transaction_type equals one fixed billing value. It stores the first result through
     * setAutoLogin, refreshes the account type, and clears the saved cancelable purchase when no
     * such entry was seen. The status is the server's code; any exception is printed, and the
     * entity is always consumed in finally.
     */
    private void parsePlans(HttpResponse response){
		
		setStatusCode(-1);
		if (response != null){
			
			HttpEntity urlEntity = response.getEntity();
			if(urlEntity != null) {
				
				try {
						int statusCode = response.getStatusLine().getStatusCode();
						String statusLine = response.getStatusLine().toString();
						String answer = EntityUtils.toString(urlEntity, HTTP.UTF_8);
						
						syncClockFromResponse(response);
						
						setStatusCode(statusCode);	
					
						if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_CREATED)) 
						{
							JSONObject json = new JSONObject(answer);
							JSONArray planList = json.getJSONArray("results");
							
							boolean autoLogin = false;
							boolean verizonPurchase = false;
							JSONObject entJson;
							if(planList != null){
								// The loop ends as soon as either flag becomes true; for plans
								// [unlimited, billing], the scan stops after the first entry with
								// no purchase saved.
								for (int i = 0; !autoLogin && !verizonPurchase && i < planList.length(); i++) {
									
									entJson = planList.getJSONObject(i);
																
									String ctype = entJson.optString("consumable_type");
									if ("rt_unlimited".equals(ctype)) {
										autoLogin = true;
									}
									String transactionType = entJson.optString("transaction_type");
									if(!verizonPurchase && transactionType != null) {
										if (!entJson.has("cancel_reason") ) {
											if ("verizonbilling".equals(transactionType)) {
												String ent_plan_name = entJson.optString("plan_name");
												// A missing plan name, partner id or transaction id
												// becomes an empty string before saving.
												if(!IMPUtil.isNonEmpty(ent_plan_name)) 	{
													ent_plan_name = "";
												}
												String ent_partner_id = entJson.optString("partner_id");
												if(!IMPUtil.isNonEmpty(ent_partner_id)) 	{
													ent_partner_id = "";
												}
												String ent_transaction_id = entJson.optString("transaction_id");
												if(!IMPUtil.isNonEmpty(ent_transaction_id)) 	{
													ent_transaction_id = "";
												}
												VerizonPartnerBilling.saveCancelablePurchase(ent_plan_name, ent_partner_id, ent_transaction_id, transactionType);
												verizonPurchase = true;
											}
										}
									}
								}
							}
							
							// Runs only for a 200 or 201 answer; an exception part-way through
							// skips all of these steps.
							setAutoLogin(autoLogin);
							saveCurrentUser();
							if (!verizonPurchase) {
								VerizonPartnerBilling.clearCancelablePurchase();
							}
							
						}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try { EntityUtils.consume(urlEntity); } catch (IOException e) { TagLogger.debug("RP-CloudDevice", "entity not consumed"); }
        		}
			}
		}		
	}
    
    
    /**
     * Same request pattern for /users/me/consumables; parseConsumables sets the status that is
     * returned.
     */
    public int fetchConsumables(String spaceName) {
        
		setStatusCode(-1);
		
		String url = config.getFullUrl() + "/users/me/consumables";

		String[] headerFields = new String[8];
		headerFields[1] = new URL(url).getHost();
		headerFields[0] = "GET";
		headerFields[2] = spaceName;
		headerFields[2] += "/users/me/consumables";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		headerFields[3] = "";
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		this.signRequest( headerFields, httpRequest, getRpcToken(), null);
		HttpResponse response = executeRequest(httpRequest, null);
		
		if( getStatusCode() != -1 ){
		    parseConsumables(response);
    	}

		return getStatusCode();
   
    }
    
    /**
     * Looks for any consumable of type "rt_unlimited", stops at the first match, and stores the
     * result through setTosAccepted; each entry it visits is logged at debug level.
     */
    private void parseConsumables(HttpResponse response){
		
		setStatusCode(-1);
		if (response != null){
			
			HttpEntity urlEntity = response.getEntity();
			if(urlEntity != null) {
				
				try {
						int statusCode = response.getStatusLine().getStatusCode();
						String statusLine = response.getStatusLine().toString();
						String answer = EntityUtils.toString(urlEntity, HTTP.UTF_8);
						
						syncClockFromResponse(response);
						
						setStatusCode(statusCode);	
					
						if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_CREATED)) 
						{
							JSONObject json = new JSONObject(answer);
							JSONArray consList = json.getJSONArray("results");
							
							boolean ctypePromoStories = false; 
							
							JSONObject entJson;
							if(consList != null){
								for (int i = 0; !ctypePromoStories && i < consList.length(); i++) {
									
									entJson = consList.getJSONObject(i);
									
									TagLogger.debug("RP-UserInfo", 
									"ent[" + i + "] start --------------------------------");
									TagLogger.debug("RP-UserInfo", entJson.toString(10));
									TagLogger.debug("RP-UserInfo", 
									"ent[" + i + "] end --------------------------------");
																
									String ctype = entJson.optString("consumable_type");
									if ("rt_unlimited".equals(ctype)) {
										ctypePromoStories = true;
									}
								}
							}
							
							// Runs only for a 200 or 201 answer; false when the list holds no
							// match.
							setTosAccepted(ctypePromoStories);
							saveCurrentUser();
						}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try { EntityUtils.consume(urlEntity); } catch (IOException e) { TagLogger.debug("RP-CloudDevice", "entity not consumed"); }
        		}
			}
		}		
	}
    
    
    /**
     * Posts the new email and names to /users/me. When the status has moved from -1, it parses the
     * answer with parseUserInfoResponse. The request is signed with an empty extra value before
     * the body is attached, and exceptions are only printed, so the return is then the status as
     * it stood.
     */
    public int updateUserInfo(String email, String firstName, String lastName, String spaceName) {
        
		setStatusCode(-1);
		
		String url = config.getFullUrl() + "/users/me";

		String[] headerFields = new String[8];
		headerFields[1] = new URL(url).getHost();
		headerFields[0] = "POST";
		headerFields[2] = spaceName;
		headerFields[2] += "/users/me";
		headerFields[5] = CloudEnvironment.getCurrent().getCloudId();
		headerFields[3] = "";
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		this.signRequest( headerFields, httpRequest, getRpcToken(), null);
		
		JSONObject jsonObject = new JSONObject();
    	try {			
			// The email is sent as contact info of type email rather than under an email key.
			jsonObject.put("contact_info_type", "email");
			jsonObject.put("contact_info", email);
			
			jsonObject.put("first_name", firstName);
    		jsonObject.put("last_name", lastName);

	    	StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
			httpRequest.setEntity(entity);
			
			// executeGet is the helper that sends this POST.
			HttpResponse response = executeGet(httpRequest, null);
			
			if( getStatusCode() != -1 ){
			    parseUserInfoResponse(response);
			}  	
    	}
	    catch (Exception e){
	    	e.printStackTrace();
	    }

		return getStatusCode();
   
    }
    
    
    /**
     * Applies the answer to a profile update to currentUser, covering fewer fields than
     * parseUserFields, then saves the account type and the user and sets status 200. Other
     * statuses are kept and their message becomes the last error. The status stays -1 for a null
     * response or entity.
     */
    public void parseUserInfoResponse( HttpResponse response ){
		
    	TagLogger.debug("RP-UserInfo", "RP_ANDROID_HTTP: parseUserInfoAnswerShort ++ ");
		setStatusCode(-1);
		
		if( response != null ){
			
			HttpEntity urlEntity = response.getEntity();
			try {
				
				if(urlEntity != null) {
				
					int statusCode = response.getStatusLine().getStatusCode();
					String statusLine = response.getStatusLine().toString();
					String answer = EntityUtils.toString(urlEntity, HTTP.UTF_8);
					
					syncClockFromResponse(response);
					
					TagLogger.debug("RP-UserInfo", "parseUserInfoAnswerShort" + statusLine );
					TagLogger.debug("RP-UserInfo", "parseUserInfoAnswerShort" + answer );
					
					if ((statusCode == HttpStatus.SC_CREATED) || (statusCode == HttpStatus.SC_OK)) 
					{
					
						try {
							
							JSONObject json = new JSONObject(answer);
							
							// The field updates run under this instance's lock; the static setters
							// called inside also take the class lock.
							synchronized (this) {
								
								String last_name = json.optString( "last_name" );
								if (IMPUtil.isNonEmpty(last_name) ) {
									currentUser.setLastName(last_name);
								}
								
								String email = json.optString( "email" );
								String first_name = json.optString( "first_name" );
								// Email and first name are applied only as a pair.
								if ( (IMPUtil.isNonEmpty(email)) && (IMPUtil.isNonEmpty(first_name)) ) {
										setEmailAndFirstName(email, first_name);
								}								
							    	
								boolean name_confirmed = json.optBoolean( "name_confirmed" );
								currentUser.setLinked(name_confirmed);
								
								String primary_keys = json.optString("partner_id");	
								if ( (IMPUtil.isNonEmpty(primary_keys) )) {
									currentUser.setPrimaryKeys(primary_keys, null);
								}						
				
								parseAuthModes(json);		
								
								// Throws when external_identities is missing, which skips the
								// storage, user-type and save steps; the status still becomes 200.
								parseExternalIdentities(json);						
								
								String storageFlags = json.optString( "authentication_mode" );
								if(IMPUtil.isNonEmpty(storageFlags)) 	{
									currentUser.setStorageFlags(CloudMediaParser.toShareCode(storageFlags));
								}
								
								setUsedStorage( getLongField(json, "used_storage") );
								setAllocatedStorage( getLongField(json, "allocated_storage") );

								setUserType( getStringField(json, "user_type") );
								
								saveCurrentUser();
								saveUserToStore();
							}			    		
						}catch (JSONException e) {
							TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
							setLastError(e);
						}
		    		
						setStatusCode(HttpStatus.SC_OK);
					
					} 
					else 
					{
						setStatusCode(response.getStatusLine().getStatusCode() );
						CloudDeviceClient.setLoginMessage(null);
						if ( (answer != null) && (!answer.isEmpty( ) )) {
							try 
							{
								JSONObject json = new JSONObject(answer);
								
								String message = json.optString("message");
								// Unlike parseLoginAnswer, the subcode is read whether or not a
								// message exists, and it may be empty.
								String subcode = json.optString("subcode");								
								if (IMPUtil.isNonEmpty(message)) {									
								
									onMessage(message);
								
								} else {
									// With no message, a fixed fallback text is reported.
									message = "unknown log in error";
								}
	
								onMessage(message);
								
								setLastError(CloudErrorMessages.createDeviceException(1, statusCode, subcode, message));
	
							} 
							catch (JSONException e) 
							{
								TagLogger.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
								setLastError(e);
							}
						}
					}
				
					// Consumed only when no IOException was thrown while reading.
					urlEntity.consumeContent();
				}
			}	
        	catch (IOException e) {
			    TagLogger.error("IOException:", ""+e);
			    setLastError(e);
    	        
			}		
		}
    }
    
    
}
