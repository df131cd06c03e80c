/*
 * Runs RemoteShareTokenController against a local CloudServer. setUp creates an account, issues it
 * an access token and builds a CSOperationFactory on the server's base URL. The controller gets a
 * proxied AuthenticationManager and a no-op Log. The test makes two shares through the factory,
 * then checks that each gets its own token, that a refresh returns one, and that an unknown share
 * uid fails with ERR_SHARE_NOT_FOUND. The static share helper is reused by ShareTokenManagerTest.
 */
package com.bridato.syncdrive.android.model.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.minonia.android.util.Log;

import java.lang.reflect.Proxy;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Share tokens for the shares a user may see, fetched and refreshed from the share service (the
 * cloud stand-in) as the share screens ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteShareTokenControllerTest {

    private CloudServer server;
    private CSOperationFactory factory;
    private RemoteShareTokenController controller;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown, so no share or token carries over between
        // tests.
        server = CloudServer.start();
        server.addAccount("lcid-9", "+15550109", "refresh-9");
        String accessToken = server.issueAccessToken("lcid-9");
        MapConfiguration configuration = new MapConfiguration(server.baseUrl(), true);
        factory = new CSOperationFactory(
                AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration),
                configuration, null, null);
        // The signed-in user, as the app's authentication manager gives it.
        AuthenticationManager user = (AuthenticationManager) Proxy.newProxyInstance(
                AuthenticationManager.class.getClassLoader(), new Class<?>[] {AuthenticationManager.class},
                (proxy, method, args) -> {
                    // Only these three methods are answered; any other method called on the proxy
                    // throws UnsupportedOperationException naming it.
                    switch (method.getName()) {
                        case "getDvUserId":
                            return "lcid-9";
                        case "getShortLivedToken":
                            return accessToken;
                        case "getAuthTokenIfNeeded":
                            return Boolean.FALSE;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Int-returning methods give 0 because a proxy returning null for a primitive int would
        // throw; every other method returns null.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        controller = new RemoteShareTokenController(log, user, null, factory);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shareTokensAreIssuedRefreshedAndRefusedForAnUnknownShare() throws Exception {
        String first = share("beach.jpg");
        String second = share("dune.jpg");

        // The three trailing arguments are null and a token still comes back, so this lookup needs
        // none of them.
        String token = controller.getAuthTokenOfShare(first, null, null, null);
        assertNotNull(token);
        // Two different shares must not be given the same token.
        assertNotEquals(token, controller.getAuthTokenOfShare(second, null, null, null));
        // Only a non-null result is checked here, not that it differs from the first token.
        String refreshed = controller.refreshShareTokenOfShare(first);
        assertNotNull(refreshed);

        try {
            // A uid the server never issued: the call must throw a ModelException carrying
            // ERR_SHARE_NOT_FOUND, and returning normally reaches fail.
            controller.getAuthTokenOfShare("no-such-share", null, null, null);
            fail("unknown share");
        } catch (ModelException expected) {
            assertEquals(ModelException.ERR_SHARE_NOT_FOUND, expected.getCode());
        }
    }

    private String share(String name) {
        return share(factory, server, "lcid-9", name);
    }

    /** A private share of one picture, made on the cloud stand-in by the account userUid. */
    static String share(CSOperationFactory factory, CloudServer server, String userUid, String name) {
        // The shared factory's user and a newly issued token are set before every share, so the
        // share is made as userUid and later calls on this factory also run as that user.
        factory.setUserUid(userUid);
        factory.setToken(server.issueAccessToken(userUid));
        Share share = new Share();
        share.setType("private");
        Resource resource = new Resource();
        resource.setType("file");
        resource.setName(name);
        resource.setPath("/2024/" + name);
        resource.setMimeType("image/jpeg");
        share.getResources().add(resource);
        ResultCallback made = new ResultCallback();
        // The operation is run directly and the callback's response is read right after; its
        // object is cast to Share to get the new uid.
        factory.putShare(share, null, made).run();
        return ((Share) made.response.getObject()).getShareUid();
    }
}
