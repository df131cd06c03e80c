/*
 * Exchanges an authorization code for access and refresh tokens by sending an authorization_code
 * grant to the token endpoint through BriretecTask's POST. The JSON reply is parsed on the main
 * thread and delivered to the activity passed in, but only if that activity implements
 * AuthTokenListener.
 */
package com.minonia.api.token;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.minonia.api.token.listener.AuthTokenListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RetrieveTokensTask extends BriretecTask {
    /**
     * The REST api key of the client
     */
    private String clientId;

    /**
     * The REST api secret of the client
     */
    private String clientSecret;

    /**
     * The redirect URL used during the authorization request
     */
    private String redirectUri;

    private String authCode;
    /**
     * A second weak reference to the activity the base class also holds; this one is used only for
     * the token callback.
     */
    private WeakReference<Activity> activityRef;

    @Override
    protected void onPostExecute(Object xml) {
        String token = (String)xml;
        super.onPostExecute(token);

        // refresh_token is read first, so if it is missing both stay null. If only access_token is
        // missing, the refresh token is kept and the access token is null.
        String accessToken = null, refreshToken = null;
        // A null result, meaning the request failed or the status was not 200, produces no
        // callback.
        if (token != null) {
            try {
                JSONObject jObject = new JSONObject(token);
                refreshToken = jObject.getString("refresh_token");
                accessToken = jObject.getString("access_token");
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception reading tokens: " + e);
            }

            // An activity that has been collected, or that does not implement AuthTokenListener,
            // silently receives nothing.
            if (activityRef.get() != null && activityRef.get() instanceof AuthTokenListener) {
                ((AuthTokenListener) activityRef.get()).onTokensReceived(accessToken, refreshToken);
            }
        }
    }

    public RetrieveTokensTask(final String authCode, final String clientId, final String clientSecret,
                              final String redirectUri, final Activity activity) {
        super(activity);
        this.authCode = authCode;
        this.activityRef = new WeakReference<>(activity);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    @Override
    protected final String getPath() {
        return "/cloud/1/oauth2/token";
    }

    @Override
    protected final Uri getQueryParams() {
        // Each value is percent-encoded by Uri.Builder, so a space in redirectUri is sent as %20.
        return new Uri.Builder()
                .appendQueryParameter("client_secret", clientSecret)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", authCode)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("client_id", clientId)
                .build();
    }
}
