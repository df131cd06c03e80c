package com.bridato.syncdrive.android.model.auth.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.datalayer.snc.CloudModelGraph;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The token the cloud calls carry, as the transport asks the authentication manager for it: a
 * signed-in account without a valid access token gets one through its refresh token at the auth
 * service (the cloud stand-in), keeps it until a refresh is forced, and a signed-out app asks
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ATPAuthenticationManagerImplTest {

    private CloudServer server;
    private CloudModelGraph graph;
    private ATPAuthenticationManagerImpl manager;
    private int succeeded;
    private int failed;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("lcid-5", "+15550105", "refresh-5");
        graph = new CloudModelGraph();
        // The account signed in before: its id, refresh token and configuration address are kept.
        graph.sncConfiguration.setLocationUri(server.baseUrl() + "/snc/config");
        graph.authenticationStorage.setDvUserUid("lcid-5");
        graph.authenticationStorage.setContextToken("refresh-5");
        AtpHelper atpHelper = graph.atpHelper(server.baseUrl() + "/atp");
        AuthenticationListener listener = new AuthenticationListener() {
            @Override
            public void onAuthenticationSucceeded() {
                succeeded++;
            }

            @Override
            public void onAuthenticationFailed() {
                failed++;
            }
        };
        manager = new ATPAuthenticationManagerImpl(atpHelper, graph.apiConfigManager, graph.context, graph.log,
                listener, graph.authenticationStorage, new TextUtils(), new ThreadUtils());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokensAreRefreshedKeptAndNotAskedForWhenSignedOut() throws Exception {
        assertNotNull(manager.getAuthToken());
        String token = manager.getShortLivedToken();
        assertTrue(token != null && !token.isEmpty());
        assertEquals("lcid-5", manager.getDvUserId());
        assertEquals(1, succeeded);
        // The spent refresh token was replaced by the one the service answered.
        assertNotEquals("refresh-5", graph.authenticationStorage.getContextToken());

        // Kept while valid; a forced refresh gets a new one with the new refresh token.
        assertNotNull(manager.getAuthToken());
        assertEquals(token, manager.getShortLivedToken());
        assertNotNull(manager.getAuthToken(true, false));
        assertNotEquals(token, manager.getShortLivedToken());
        assertEquals(3, succeeded);
        assertEquals(0, failed);

        // Signed out: nothing is asked and nobody is told.
        graph.apiConfigManager.setLoggedOut2(true);
        assertNull(manager.getAuthToken(true, false));
        assertEquals(3, succeeded);
        assertEquals(0, failed);
    }
}
