/*
 * Runs AuthenticationService against a local TokenServer through its binder, as another app would.
 * Before each test the server starts at the path of auth_base_url with client app-1 registered.
 * HttpsURLConnection's default socket factory is pointed at the server's TLS context, so the
 * service's HTTPS calls land there. After each test the previous factory is restored and the
 * server is stopped. Results arrive off the calling thread, so both tests poll with sleeps and
 * main-looper idles.
 */
package com.briretec.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.minonia.api.R;
import com.minonia.api.SAMAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import token.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private TokenServer server;
    private SSLSocketFactory previous;
    private String[] tokens;

    @Before
    public void startServer() throws Exception {
        server = new TokenServer(context.getString(R.string.base_url),
                URI.create(context.getString(R.string.auth_base_url)).getPath());
        server.addClient("app-1", "secret-1");
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.stop();
    }

    /** A client in another process: its binder is not the service's own object. */
    private AuthenticationInterface connect() {
        final IBinder service = Robolectric.buildService(AuthenticationService.class).create().get()
                .onBind(new Intent(context, AuthenticationService.class));
        // Wrapping the service binder in a new Binder that only forwards transact makes
        // asInterface return a proxy instead of the local stub, so every call is marshalled
        // through Parcels.
        return AuthenticationInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void clientStartsLoginWithTheEmulatedSsoTokenAndRefreshesTokens() throws Exception {
        // These two system settings give the service an emulated SSO token and line number to
        // start the login with.
        Settings.System.putString(context.getContentResolver(), "f1.emulate.sso_token", "sso-1");
        Settings.System.putString(context.getContentResolver(), "f1.emulate.line1Number", "5550100");
        AuthenticationInterface client = connect();
        client.registerCallback(new AuthenticationCallback.Stub() {
            @Override
            public void onTokensReceived(String accessToken, String refreshToken) {
                tokens = new String[] {accessToken, refreshToken};
            }

            @Override
            public void onRevokeResult(boolean success) {
            }
        });

        assertTrue(client.startAuthentication("app-1", "secret-1", "sdapp://oauth/done"));
        Intent login = shadowOf(context).getNextStartedActivity();
        assertEquals(SAMAuthActivity.class.getName(), login.getComponent().getClassName());

        // Tokens are issued directly by the server, so the refresh can be tested without going
        // through the login screen; issued[1] is the refresh token.
        String[] issued = server.issueTokens("app-1");
        client.refreshToken("app-1", "secret-1", issued[1]);
        // Up to 200 rounds of 25 ms, about 5 s, waiting for the callback to fill tokens.
        for (int i = 0; i < 200 && tokens == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(tokens);
        assertTrue(server.isValid(tokens[0]));
        // The refresh token that was used is rejected afterwards, so the refresh replaced it.
        assertFalse(server.isValid(issued[1]));
    }

    @Test
    public void clientWithoutCallbackRevokesItsToken() throws Exception {
        AuthenticationInterface client = connect();
        String[] issued = server.issueTokens("app-1");
        client.revokeToken("app-1", "secret-1", issued[0]);
        // once revoked, the service takes the answer on its main thread, with no callback to pass it to
        for (int i = 0, after = 0; i < 240 && after < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            after += server.isValid(issued[0]) ? 0 : 1;
        }
        assertFalse(server.isValid(issued[0]));
        assertTrue(server.isValid(issued[1]));
    }
}
