/*
 * Runs the token refresh operation against a local CloudServer started per test and checks the
 * success and refusal paths. setUp builds the platform and factory from one configuration pointing
 * at the server's /atp path, with the authorization header off. The helper refresh() runs each
 * operation synchronously so its callback can be read right after. The server remembers accounts
 * and spent tokens across calls within a test, so the order of calls matters.
 */
package com.bridato.lcc.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.atp.model.Error;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token refresh the app makes at start (its refresh token and lcid for a new access token),
 * through the auth factory.
 */
@RunWith(RobolectricTestRunner.class)
public class AtpTokenRefreshTest {

    private CloudServer server;
    private ATPOperationFactory factory;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        MapConfiguration configuration = new MapConfiguration(server.baseUrl() + "/atp", false);
        Platform platform = AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration);
        factory = new ATPOperationFactory(platform, configuration);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshTokenBuysANewAccessTokenOnce() {
        // A second account means the server has to pick the account by lcid rather than take the
        // only one.
        server.addAccount("lcid-2", "+15550102", "refresh-2");
        String refresh = "refresh-3";
        server.addAccount("lcid-3", "+15550103", refresh);

        ResultCallback first = refresh("lcid-3", refresh);
        assertNull(first.error);
        AccessToken token = (AccessToken) first.response.getData();
        assertEquals("lcid-3", token.getLcid());
        assertNotNull(token.getAccessToken());
        assertEquals("3600", token.getTokenLifetime());
        // The refresh hands back a new refresh token, which the next call uses.
        assertNotEquals(refresh, token.getRefreshToken());

        ResultCallback second = refresh("lcid-3", token.getRefreshToken());
        assertNull(second.error);

        // The refresh token already spent is refused, with the server's error.
        ResultCallback spent = refresh("lcid-3", refresh);
        // The failure comes as an LCCException carrying the status and the parsed error list,
        // whose first entry holds the server's code.
        LCCException e = (LCCException) spent.error;
        assertEquals(401, e.getStatusCode());
        assertEquals("4010", ((Error) ((Errors) e.getObject()).getErrors().elementAt(0)).getCode());
    }

    @Test
    public void anXmlErrorReachesTheCallerWithItsStatus() {
        MapConfiguration configuration = new MapConfiguration(server.baseUrl() + "/atp", false);
        configuration.put("useJSON", "false");
        // Same server and path as setUp but with useJSON false, so the error body is read as XML;
        // lcid-4 was never added, which gives 401.
        factory = new ATPOperationFactory(
                AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration), configuration);

        ResultCallback refused = refresh("lcid-4", "never-given");
        assertEquals(401, ((LCCException) refused.error).getStatusCode());
    }

    private ResultCallback refresh(String lcid, String refreshToken) {
        ResultCallback callback = new ResultCallback();
        // Runs on this thread, so the callback holds the outcome when run() returns.
        factory.requestToken(lcid, null, "refresh_token", null, null, refreshToken, null, null, "photos", null, null,
                callback).run();
        return callback;
    }
}
