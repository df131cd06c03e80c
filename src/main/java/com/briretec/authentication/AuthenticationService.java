/*
 * A bound Android service exposes AuthenticationInterface to client apps and sends results back
 * through their registered AuthenticationCallback. startAuthentication saves the app id, app
 * secret and callback URL in fields, then either launches SAMAuthActivity at once with a stored
 * SSO token or asks SPCTokenHandler for one; onTokenReceived then launches the activity using
 * those saved fields. Token results from the activity or from a refresh, and revoke results,
 * arrive through this service's listener methods and are forwarded to the callback. A client has
 * to register its callback before results arrive, because results that come while no callback is
 * set are dropped. All clients share one callback and one set of credentials, and each call
 * overwrites them.
 */
package com.briretec.authentication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.minonia.api.SAMAuthActivity;
import com.minonia.api.SPCTokenHandler;
import com.minonia.api.helper.ConfigurationToolHelper;
import com.minonia.api.token.RefreshTokenTask;
import com.minonia.api.token.RevokeAuthorizationTask;
import com.minonia.api.token.listener.AuthTokenListener;

/**
 * This is designed to be a call back mechanism from briretec apps in order to
 * authenticate against a briretec oauth provider.
 * 
 */
public class AuthenticationService extends Service implements SPCTokenHandler.SPCTokenListener, AuthTokenListener {

    /**
     * Holds the most recent non-null callback registered; it is replaced, never cleared.
     */
    private AuthenticationCallback callback;
    /**
     * These are set by startAuthentication and read later by onTokenReceived, so a second start
     * before the token arrives makes the earlier request use the newer values.
     */
    private String appId;
    private String appSecret;
    private String callbackUrl;

    /**
     * The service is its own Context; it is used for the helper lookups and when building activity
     * intents.
     */
    private Context context = this;

    /**
     * Passed to SAMAuthActivity so that tokens it obtains come back to onTokensReceived here.
     */
    private AuthTokenListener tokenListener = this;

    private final AuthenticationInterface.Stub binder = new AuthenticationInterface.Stub() {
        @Override
        public final boolean startAuthentication(String appId, String appSecret, String callbackUrl) throws RemoteException {
            // Each null argument is rejected before any field is changed.
            if (appId == null) {
                throw new IllegalArgumentException("'app id' cannot be null");
            }
            if (appSecret == null) {
                throw new IllegalArgumentException("'app secret' cannot be null");
            }
            if (callbackUrl == null) {
                throw new IllegalArgumentException("'callback url' cannot be null");
            }

            AuthenticationService.this.appId = appId;
            AuthenticationService.this.appSecret = appSecret;
            AuthenticationService.this.callbackUrl = callbackUrl;

            // If an SSO token is already stored, fetching one is skipped and the activity is
            // launched straight away.
            String spcToken = ConfigurationToolHelper.getSsoToken(context);
            if (spcToken != null) {
                String phoneNumber = ConfigurationToolHelper.getLine1Number(context);
                if (phoneNumber == null) {
                    TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = tMgr.getLine1Number();
                }
                Intent i = SAMAuthActivity.createIntentWithSpcToken(context, AuthenticationService.this.appId, AuthenticationService.this.appSecret, AuthenticationService.this.callbackUrl, tokenListener, spcToken, phoneNumber);

                // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                // fetch SPC token and launch SAM authentication.
                SPCTokenHandler spcTokenHandler = new SPCTokenHandler(getApplicationContext(), AuthenticationService.this);
                // The token request is asynchronous; the flow continues in onTokenReceived.
                spcTokenHandler.requestToken();
            }
            // Returns true on every path that gets past the null checks, so true means only that
            // the flow was started, not that it succeeded.
            return true;
        }

        @Override
        public final void registerCallback(AuthenticationCallback callback) {
            // A null callback is ignored, so it never removes the one already registered.
            if (callback != null) {
                AuthenticationService.this.callback = callback;
            }
        }

        @Override
        public final void refreshToken(String clientId, String clientSecret, String refreshToken) throws RemoteException {
            // The service itself is the listener, so the result arrives in onTokensReceived.
            RefreshTokenTask refreshTokenTask = new RefreshTokenTask(clientId, clientSecret, refreshToken, context, (AuthTokenListener) context);
            refreshTokenTask.execute();
        }

        @Override
        public final void revokeToken(String clientId, String clientSecret, String accessToken) throws RemoteException {
            // The outcome arrives in onRevoked, which passes it to the registered callback.
            RevokeAuthorizationTask revokeAuthorizationTask = new RevokeAuthorizationTask(clientId, clientSecret, accessToken, context, (AuthTokenListener) context);
            revokeAuthorizationTask.execute();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onTokensReceived(String accessToken, String refreshToken) {
        // When no callback is registered the tokens are dropped rather than kept.
        if (callback == null) {
            return;
        }
        try {
            callback.onTokensReceived(accessToken, refreshToken);
        } catch (RemoteException r) {
            // A RemoteException from the client is logged and not thrown again, so the service
            // keeps running.
            Log.e(getClass().getSimpleName(), "Exception sending tokens thru callbacks: " + r);
        }
    }

    @Override
    public final void onTokenReceived(String spcToken) {
        Intent i;
        // With an SPC token the intent carries the token and the TelephonyManager line number;
        // without one the plain intent is used. Both read the credentials saved by
        // startAuthentication.
        if (spcToken != null) {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = tMgr.getLine1Number();
            i = SAMAuthActivity.createIntentWithSpcToken(context, AuthenticationService.this.appId, AuthenticationService.this.appSecret, AuthenticationService.this.callbackUrl, tokenListener, spcToken, phoneNumber);
        } else {
            i = SAMAuthActivity.createIntent(context, AuthenticationService.this.appId, AuthenticationService.this.appSecret, AuthenticationService.this.callbackUrl, tokenListener);
        }

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    @Override
    public final void onRevoked(boolean success) {
        // Revoke results with no registered callback are dropped.
        if (callback == null) {
            return;
        }
        try {
            callback.onRevokeResult(success);
        } catch (RemoteException r) {
            Log.e(getClass().getSimpleName(), "Exception sending revoke response thru callback: " + r);
        }
    }

}
