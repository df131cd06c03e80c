/*
 * Revokes tokens through the revoke task against a local HTTPS token server and collects each
 * reported result in order. The setup and teardown swap the default HTTPS socket factory to reach
 * the server and then restore it. Each revoke waits for its own result before the next one starts,
 * so the results line up with the calls.
 */
package com.minonia.api.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.minonia.api.R;
import com.minonia.api.token.listener.AuthTokenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import token.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class RevokeAuthorizationTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TokenServer server;
    private SSLSocketFactory previous;
    /**
     * Each onRevoked result appended in arrival order; its size tells the polling loop how many
     * tasks have finished.
     */
    private final List<Boolean> results = new ArrayList<>();

    private final AuthTokenListener listener = new AuthTokenListener() {
        @Override
        public void onTokensReceived(String accessToken, String refreshToken) {
        }

        @Override
        public void onRevoked(boolean success) {
            results.add(success);
        }
    };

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

    /**
     * Waits until the result list reaches the expected count, polling for up to 200 × 25 ms = 5 s
     * and idling the main looper so the task's result is delivered.
     */
    private void revoke(String token, int expectedResults) throws Exception {
        new RevokeAuthorizationTask("app-1", "secret-1", token, context, listener).execute();
        for (int i = 0; i < 200 && results.size() < expectedResults; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void revokesIssuedTokensAndReportsAnUnknownOneAsNotRevoked() throws Exception {
        // Each call returns an access token and a refresh token for the client.
        String[] first = server.issueTokens("app-1");
        String[] second = server.issueTokens("app-1");
        revoke(first[0], 1);
        // The second pair's refresh token, so revoking works for both kinds of token.
        revoke(second[1], 2);
        // A token the server never issued: the task reports false rather than failing.
        revoke("never-issued", 3);

        assertEquals(3, results.size());
        assertTrue(results.get(0));
        assertTrue(results.get(1));
        assertFalse(results.get(2));
        assertFalse(server.isValid(first[0]));
        // Revoking the first access token left its refresh token valid, so each revoke removes
        // only the token it names.
        assertTrue(server.isValid(first[1]));
        assertFalse(server.isValid(second[1]));
    }
}
