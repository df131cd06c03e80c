/*
 * Spots authentication failures in HTTP responses or LCC errors and reports the token that was
 * used to AuthenticationStorage as expired. Both public entry points reduce their input to a token
 * and a status code, then share checkStatusCode: 401 always counts as an auth failure, 403 only
 * when the caller asks for it, and -1 means no status. The only effects are logging and the
 * storage call.
 */
package com.bridato.syncdrive.android.model.transport.http;

import android.text.TextUtils;

import com.bridato.lcc.LCCException;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.minonia.android.util.Log;

import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class HttpRequestHelper {

	private final Log log;
	private final AuthenticationStorage authStorage;

	@Inject
	public HttpRequestHelper(Log aLog, AuthenticationStorage authStorage) {
		log = aLog;
		this.authStorage = authStorage;
	}

	public final void checkAuthentication (Request request, Response response){
		String token = null;

		String tokenHeader = null;
		if(request != null) {
			tokenHeader = request.header("Authorization");
		}
		if(!TextUtils.isEmpty(tokenHeader)){
			// The token is capture group 1 of AuthenticationStorage.tokenPattern. When the header
			// is absent, empty or does not match, the token stays null and no token is marked
			// expired.
			Matcher m = AuthenticationStorage.tokenPattern.matcher(tokenHeader);
			if(m.find()){
				token = m.group(1);
			}
		}
		int statusCode = response.code();

		// We check if the response has an error due to a wrong token
		checkStatusCode(token, statusCode, true);
	}

	public final void checkLccError(LCCException e, String token, boolean treat403AsAuthError) {
		// A null exception maps to -1, which checkStatusCode only logs as an invalid response.
		int statusCode = e != null ? e.getStatusCode() : -1;
		checkStatusCode(token, statusCode, treat403AsAuthError);
	}

	private void checkStatusCode( String token, int statusCode, boolean treat403AsAuthError ) {

		if(-1 != statusCode){
			if(401 == statusCode
					|| ( 403 == statusCode && treat403AsAuthError )) {
				log.verboseFormat("HttpRequestHelper", "checkForAuthenticationError: Authentication error, statusCode:%d", statusCode);
				if (!TextUtils.isEmpty(token)) {
					log.verboseFormat("HttpRequestHelper","checkForAuthenticationError: Request NWB value:%s", token);
					authStorage.addExpiredAccessToken(token);
				} else {
					log.verboseFormat("HttpRequestHelper","checkForAuthenticationError: NWB Token not found");
				}
			} else {
				log.verboseFormat("HttpRequestHelper","checkForAuthenticationError: No auth error detected, statusCode:%d, treat403AsAuthError=%b", statusCode, treat403AsAuthError);
			}
		} else {
			log.verboseFormat("HttpRequestHelper","checkForAuthenticationError: Invalid response");
		}
	}
}
