package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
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
 * The sign-in the splash screen starts, the app's UserEndPoint (from SyncDrive's graph) authenticate with the configuration
 * download: in the background the snc configuration comes from the cloud stand-in and the auth
 * token is refreshed through ATPAuthenticationManagerImpl; the callback hears the token on the
 * main thread. A signed-out user gets no token and hears the error.
 */
@RunWith(RobolectricTestRunner.class)
public class UserEndPointSignInTest {

    private CloudServer cloud;
    private ApiConfigManager apiConfigManager;
    private AuthenticationStorage authenticationStorage;
    private UserEndPoint userEndPoint;
    private Object result;
    private Exception error;
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.addAccount("lcid-7", "+15550107", "refresh-7");
        SncConfiguration sncConfiguration = AppGraph.get(SncConfiguration.class);
        sncConfiguration.setDefaultConfigUrl(cloud.configUrl());
        // the account signed in before: its id, refresh token and configuration address are kept
        sncConfiguration.setLocationUri(cloud.configUrl());
        authenticationStorage = AppGraph.get(AuthenticationStorage.class);
        authenticationStorage.setDvUserUid("lcid-7");
        authenticationStorage.setContextToken("refresh-7");
        apiConfigManager = AppGraph.get(ApiConfigManager.class);
        userEndPoint = AppGraph.get(UserEndPoint.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signInLoadsTheConfigurationAndRefreshesTheToken() throws Exception {
        userEndPoint.authenticate(callback(), true);
        awaitAnswer();

        assertNull(error);
        assertNotNull(result);
        assertEquals(cloud.baseUrl() + "/dv/", apiConfigManager.getServerHost());
        String token = authenticationStorage.getShortLivedToken();
        assertTrue(token != null && !token.isEmpty());
        // the spent refresh token was replaced by the one the service answered
        assertNotEquals("refresh-7", authenticationStorage.getContextToken());
    }

    @Test
    public void signedOutUserGetsNoToken() throws Exception {
        apiConfigManager.setLoggedOut(true);

        userEndPoint.authenticate(callback(), false);
        awaitAnswer();

        assertNull(result);
        assertTrue(error instanceof ModelException);
        assertEquals(ModelException.ERR_CANNOT_LOGIN, ((ModelException) error).getCode());
    }

    private SimpleGuiCallback<Object> callback() {
        return new SimpleGuiCallback<Object>() {
            @Override
            public void onResult(Object value) {
                result = value;
                answered = true;
            }

            @Override
            public boolean onError(Exception e) {
                error = e;
                answered = true;
                return true;
            }
        };
    }

    /** The task runs in the background and answers on the main looper. */
    private void awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200 && !answered; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the sign-in did not answer", answered);
    }
}
