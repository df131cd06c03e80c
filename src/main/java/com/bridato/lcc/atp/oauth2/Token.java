/*
 * Builds the POST request to the OAuth 2 token endpoint at {base}/oauth2/token. One method covers
 * every grant: password login, refresh token, SMS text, CHAP and captcha. The constructor fixes
 * the path. buildOperation maps its fourteen arguments to query pairs, builds the URI, signs the
 * method, URI and pairs into an Authorization header and returns an unstarted operation from the
 * dispatcher.
 */
package com.bridato.lcc.atp.oauth2;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/oauth2/token: the OAuth 2 token endpoint: tokens for a login, a refresh token or a one-time text.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Token {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Empty because the token path has no placeholders to fill.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Token(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("oauth2/token");
    }

    public final RESTOperation buildOperation(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String clientId, String service, String msisdn, String username,
            String password, String grantType, String loginIdentity, String smsText, String refreshToken,
            String chapPassword, String chapChallenge, String scope, String captcha, String contentType) {
        // Gives the wire name of each argument, several of them in snake case, such as "client_id"
        // or "refresh_token". The arguments are plain strings taken by position, so a swapped
        // argument still compiles and is sent under the wrong name.
        KeyValuePair[] queryParams = HttpUtils.pairs("client_id", clientId, "service", service, "msisdn", msisdn, "username", username, "password", password, "grant_type", grantType, "login_identity", loginIdentity, "sms_text", smsText, "refresh_token", refreshToken, "chap_password", chapPassword, "chap_challenge", chapChallenge, "scope", scope, "captcha", captcha);
        String uri = uriBuilder.buildUri(pathParams, null);
        // The signature is computed over the same method, URI and pairs that are sent, so it is
        // built after both are final.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        // The dispatcher returns an operation that has not been started.
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
