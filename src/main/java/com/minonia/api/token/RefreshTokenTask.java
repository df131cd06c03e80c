/*
 * Exchanges a refresh token for a new token pair by sending a refresh_token grant to the token
 * endpoint through BriretecTask's POST. The JSON reply is parsed on the main thread, and both
 * tokens go to a listener that is held weakly.
 */
package com.minonia.api.token;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.minonia.api.token.listener.AuthTokenListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RefreshTokenTask extends BriretecTask {
    /**
     * Weak so the task does not keep the listener alive; a collected listener simply gets no
     * callback.
     */
    private WeakReference<AuthTokenListener> listener;
    private String refreshToken;
    private String clientId;
    private String clientSecret;

    public RefreshTokenTask(final String clientId, final String clientSecret,
                            final String refreshToken, final Context context,
                            final AuthTokenListener listener) {
        super(context);

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected final String getPath() {
        return "/cloud/1/oauth2/token";
    }

    @Override
    protected final Uri getQueryParams() {
        // Uri.Builder percent-encodes each value, and only the encoded query is sent, as the form
        // body.
        return new Uri.Builder()
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", refreshToken)
                .appendQueryParameter("client_secret", clientSecret)
                .appendQueryParameter("client_id", clientId)
                .build();
    }

    @Override
    protected void onPostExecute(Object xml) {
        // The background result is the raw response body, or null if the request failed or the
        // status was not 200.
        String token = (String)xml;

        super.onPostExecute(token);
        String accessToken = null, refreshToken = null;
        // A null result means the listener is not called at all.
        if (token != null) {
            try {
                JSONObject jObject = new JSONObject(token);
                // If refresh_token is missing, getString throws here and both tokens stay null. If
                // only access_token is missing, refreshToken is already set when the exception is
                // thrown.
                refreshToken = jObject.getString("refresh_token");
                accessToken = jObject.getString("access_token");

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception reading tokens: " + e);
            }
            // Reached even after a parse failure, so the listener may receive null for one or both
            // tokens.
            if (listener.get() != null) {
                listener.get().onTokensReceived(accessToken, refreshToken);
            }
        }
    }
}
