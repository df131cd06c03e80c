/*
 * Drives the login activity against a local HTTPS token server: each test opens the activity with
 * a registered client id, secret and callback, then feeds its web client a callback URL by hand.
 * The setup points the default HTTPS socket factory at the server, and the teardown puts it back,
 * so the activity's token calls reach the server. One test follows the login page's redirect to
 * the callback and checks that the tokens it gets are valid and the screen closes. The other sends
 * a denial and checks for a toast and no tokens.
 */
package com.minonia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.minonia.api.token.listener.AuthTokenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import token.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class SAMAuthActivityTest {
    /**
     * The redirect URI given to the activity; the denied-login test builds its error URL on it.
     */
    private static final String CALLBACK = "sdapp://oauth/done";
    private final Context context = RuntimeEnvironment.getApplication();
    private TokenServer server;
    private SSLSocketFactory previous;
    /**
     * Stays null until the listener fires, so the polling loop reads null as "not yet"; once set
     * it holds the access token and then the refresh token.
     */
    private String[] received;

    private final AuthTokenListener listener = new AuthTokenListener() {
        @Override
        public void onTokensReceived(String accessToken, String refreshToken) {
            received = new String[] {accessToken, refreshToken};
        }

        @Override
        public void onRevoked(boolean success) {
        }
    };

    @Before
    public void startServer() throws Exception {
        // The server serves the base URL and the path part of the auth base URL, so both the login
        // page and the token calls land on it.
        server = new TokenServer(context.getString(R.string.base_url),
                URI.create(context.getString(R.string.auth_base_url)).getPath());
        // Matches the client id and secret that open() passes in; any other pair would not be a
        // client the server knows.
        server.addClient("app-1", "secret-1");
        // Saved so the teardown can restore it; the default factory is static and would otherwise
        // leak into later tests.
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.stop();
    }

    private WebView open() {
        Intent intent = SAMAuthActivity.createIntent(context, "app-1", "secret-1", CALLBACK, listener);
        // setup() runs the lifecycle through resume, so by the time it returns the login URL has
        // been loaded into the web view.
        ActivityController<SAMAuthActivity> controller = Robolectric.buildActivity(SAMAuthActivity.class, intent).setup();
        return (WebView) controller.get().findViewById(R.id.web_view);
    }

    @Test
    public void loginPageRedirectWithCodeGetsTokensFromTheTokenService() throws Exception {
        WebView webView = open();
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loginUrl, loginUrl.startsWith(context.getString(R.string.auth_base_url) + "/authorizesilent?"));

        // the login page: the authorization site answers with a redirect to the callback carrying a code
        HttpsURLConnection page = (HttpsURLConnection) new URL(loginUrl).openConnection();
        // Redirects must not be followed, so the 302 and its Location header, the callback URL
        // with the code, stay readable.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // Polls for up to 200 × 25 ms = 5 s, idling the main looper each time so the token result
        // posted back can reach the listener.
        for (int i = 0; i < 200 && received == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.isValid(received[0]));
        assertTrue(server.isValid(received[1]));
        assertTrue(((android.app.Activity) webView.getContext()).isFinishing());
    }

    @Test
    public void deniedLoginClosesTheScreenWithoutTokens() {
        WebView webView = open();
        // A callback carrying error=access_denied and no code; no token request should follow.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CALLBACK + "?error=access_denied");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.access_denied_message), ShadowToast.getTextOfLatestToast());
        assertTrue(((android.app.Activity) webView.getContext()).isFinishing());
        assertNull(received);
    }
}
