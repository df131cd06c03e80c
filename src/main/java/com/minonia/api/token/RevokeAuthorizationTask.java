/*
 * Asks the revoke endpoint to invalidate a token, reusing BriretecTask's POST but replacing the
 * body reader with a status check. readResponse turns the HTTP status into the string "true" or
 * "false", and onPostExecute converts it back to a boolean for the weakly held listener.
 */
package com.minonia.api.token;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.minonia.api.token.listener.AuthTokenListener;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class RevokeAuthorizationTask extends BriretecTask {
    /**
     * Weak so the task does not keep the listener alive after its owner is gone.
     */
    private WeakReference<AuthTokenListener> listener;
    private String token;
    private String clientId;
    private String clientSecret;

    public RevokeAuthorizationTask(final String clientId, final String clientSecret,
                               final String token, final Context context,
                               final AuthTokenListener listener) {
        super(context);

        this.token = token;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected final String getPath() {
        return "/cloud/1/oauth2/revoke";
    }

    @Override
    protected final Uri getQueryParams() {
        return new Uri.Builder()
                .appendQueryParameter("token", token)
                .appendQueryParameter("client_secret", clientSecret)
                .appendQueryParameter("client_id", clientId)
                .build();
    }

    @Override
    protected void onPostExecute(Object xml) {
        String status = (String) xml;

        super.onPostExecute(status);
        // Called on every outcome, failure included, as long as the listener is still reachable.
        if (listener.get() != null) {
            // A null status, from a request that failed before any response was read, does not
            // equal "true" and so is reported as false.
            boolean wasRevoked = Boolean.TRUE.toString().equals(status);
            listener.get().onRevoked(wasRevoked);
        }
    }

    @Override
    protected final String readResponse(HttpsURLConnection connection) {
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return Boolean.TRUE.toString();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception processing the response: " + e);
        }

        return Boolean.FALSE.toString();
    }
}
