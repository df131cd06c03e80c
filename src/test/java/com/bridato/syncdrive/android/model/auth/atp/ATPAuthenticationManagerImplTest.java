package com.bridato.syncdrive.android.model.auth.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The token the cloud calls carry, as the transport asks the authentication manager for it: a
 * signed-in account without a valid access token gets one through its refresh token at the auth
 * service (the cloud stand-in), keeps it until a refresh is forced, and a signed-out app asks
 * nothing. The manager is the running app's own, from SyncDrive's graph.
 */
@RunWith(RobolectricTestRunner.class)
public class ATPAuthenticationManagerImplTest {

    private CloudServer server;
    private AuthenticationStorage authenticationStorage;
    private ATPAuthenticationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("lcid-5", "+15550105", "refresh-5");
        // The account signed in before: its id, refresh token and configuration (with the auth
        // service's address) are kept.
        SncConfiguration sncConfiguration = AppGraph.get(SncConfiguration.class);
        sncConfiguration.setDefaultConfigUrl(server.configUrl());
        sncConfiguration.setLocationUri(server.configUrl());
        AppGraph.get(ApiConfigUpdater.class).downloadConfig(false);
        authenticationStorage = AppGraph.get(AuthenticationStorage.class);
        authenticationStorage.setDvUserUid("lcid-5");
        authenticationStorage.setContextToken("refresh-5");
        manager = AppGraph.get(ATPAuthenticationManagerImpl.class);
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
        // The spent refresh token was replaced by the one the service answered.
        assertNotEquals("refresh-5", authenticationStorage.getContextToken());

        // Kept while valid; a forced refresh gets a new one with the new refresh token.
        assertNotNull(manager.getAuthToken());
        assertEquals(token, manager.getShortLivedToken());
        assertNotNull(manager.getAuthToken(true, false));
        assertNotEquals(token, manager.getShortLivedToken());

        // Signed out: nothing is asked.
        AppGraph.get(ApiConfigManager.class).setLoggedOut(true);
        assertNull(manager.getAuthToken(true, false));
    }

    @Test
    public void anAccountMarkedSignedInGetsItsToken() throws Exception {
        // as the sign-in paths mark it (AtpHelper, NabBaseActivity)
        authenticationStorage.setLoggedIn(true);
        assertNotNull(manager.getAuthToken());
    }
}
