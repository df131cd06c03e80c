/*
 * The tests wrap an Android platform in an AtpPlatform, together with the app's Log and a Client
 * built from the app's resources, against a local CloudServer's /atp path. The first test drives
 * refresh_token grants through an ATPOperationFactory over that wrapper. A good refresh token
 * returns an access token for the account with a new refresh token, reusing the spent one gets
 * 401, and another account still refreshes. The second test calls the wrapper's AtpHttpManager
 * modifyHeaders directly to check which client headers are added and that none appears twice.
 */
package com.bridato.syncdrive.android.model.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;

/**
 * The atp token refresh as the module builds it: the auth factory over the AtpPlatform that wraps
 * the Android platform, so each request goes out with the client's headers.
 */
@RunWith(RobolectricTestRunner.class)
public class AtpPlatformTest {

    private CloudServer server;
    private Client client;
    private AtpPlatform platform;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Log log = AppGraph.get(Log.class);
        MapConfiguration configuration = new MapConfiguration(server.baseUrl() + "/atp", false);
        client = new Client(context.getResources());
        Platform android = AndroidPlatformFactory.createPlatform(context, configuration);
        // The factory in the first test is given this wrapper rather than the Android platform, so
        // its requests go through the wrapper's HTTP manager.
        platform = new AtpPlatform(android, log, client);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenRefreshThroughTheAtpPlatform() {
        server.addAccount("lcid-1", "+15550101", "refresh-1");
        server.addAccount("lcid-2", "+15550102", "refresh-2");
        ATPOperationFactory factory = new ATPOperationFactory(platform,
                new MapConfiguration(server.baseUrl() + "/atp", false));

        ResultCallback first = refresh(factory, "lcid-2", "refresh-2");
        assertNull(first.error);
        AccessToken token = (AccessToken) first.response.getData();
        assertEquals("lcid-2", token.getLcid());
        assertNotNull(token.getAccessToken());
        // The answer carries a new refresh token, and the old one is spent by this call.
        assertNotEquals("refresh-2", token.getRefreshToken());

        // The spent refresh token is refused through the wrapped manager as well.
        ResultCallback spent = refresh(factory, "lcid-2", "refresh-2");
        // refresh-2 was used by the first call, so the same grant is now refused.
        assertEquals(401, ((LCCException) spent.error).getStatusCode());
        // Spending lcid-2's token leaves lcid-1's refresh token usable.
        assertNull(refresh(factory, "lcid-1", "refresh-1").error);
    }

    @Test
    public void reusedParamsCollectTheClientHeadersOnce() {
        AtpHttpManager manager = (AtpHttpManager) platform.getHttpManager();
        AtpAdditionalHttpParams params = new AtpAdditionalHttpParams();
        KeyValuePair[] caller = {new KeyValuePair("Accept", "application/json")};

        manager.modifyHeaders(params, caller);
        // The same params object goes through twice. The asserts below read the second result, so
        // a header collected again on reuse would show up as extra entries.
        KeyValuePair[] second = manager.modifyHeaders(params, caller);

        // Accept, the platform, the identifier, the encoding and one User-Agent.
        assertEquals(5, second.length);
        // After two calls the params still hold three entries, not six.
        assertEquals(3, params.getParams().size());
        assertEquals(client.getDeviceType(), value(second, "X-Client-Platform"));
        assertEquals(client.getUserAgent(), value(second, "X-Client-Identifier"));
        // Both the identifier and the User-Agent take client.getUserAgent().
        assertEquals(client.getUserAgent(), value(second, "User-Agent"));
        // A caller's own User-Agent is kept and no second one is added.
        KeyValuePair[] own = manager.modifyHeaders(null, new KeyValuePair[] {new KeyValuePair("User-Agent", "x")});
        // With null params the result is the caller's User-Agent plus the platform, identifier and
        // encoding headers: 4 in all.
        assertEquals(4, own.length);
        assertEquals("x", value(own, "User-Agent"));
    }

    /**
     * Returns the value of the one header with this name, or null if it is absent. It fails the
     * test if the name occurs twice, which is how duplicate headers are caught.
     */
    private static String value(KeyValuePair[] headers, String name) {
        String found = null;
        for (KeyValuePair h : headers) {
            if (h.getKey().equals(name)) {
                assertNull("twice: " + name, found);
                found = h.getValue();
            }
        }
        return found;
    }

    /**
     * Sends a refresh_token grant for the given account with the given refresh token and "photos"
     * in its fixed position; the other arguments are null. It runs synchronously and returns the
     * callback for the caller to inspect.
     */
    private static ResultCallback refresh(ATPOperationFactory factory, String lcid, String refreshToken) {
        ResultCallback callback = new ResultCallback();
        factory.requestToken(lcid, null, "refresh_token", null, null, refreshToken, null, null, "photos", null, null,
                callback).run();
        return callback;
    }
}
