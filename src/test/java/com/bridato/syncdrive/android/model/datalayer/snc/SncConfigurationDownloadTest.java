package com.bridato.syncdrive.android.model.datalayer.snc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The snc configuration download as the sign-in runs it (the app's own ApiConfigUpdater.downloadConfig
 * over SncConfiguration and the cloud transport, from SyncDrive's graph) against the cloud stand-in: the snc config, the
 * carriers file and the handset configuration are fetched, stored and loaded, and the api
 * configuration then names the stand-in's servers and the carrier's switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SncConfigurationDownloadTest {

    private CloudServer cloud;
    private SncConfiguration sncConfiguration;
    private ApiConfigManager apiConfigManager;
    private ApiConfigUpdater apiConfigUpdater;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        sncConfiguration = AppGraph.get(SncConfiguration.class);
        apiConfigManager = AppGraph.get(ApiConfigManager.class);
        apiConfigUpdater = AppGraph.get(ApiConfigUpdater.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void downloadedConfigurationPointsTheAppAtTheCloud() throws Exception {
        sncConfiguration.setDefaultConfigUrl(cloud.configUrl());

        CarrierDetails carrier = apiConfigUpdater.downloadConfig(false);

        assertEquals("standin", carrier.getServerUrl());
        assertTrue(sncConfiguration.isReady());
        assertEquals(cloud.baseUrl() + "/dv/", apiConfigManager.getServerHost());
        assertEquals(cloud.baseUrl() + "/atp/", apiConfigManager.getAtpAddress(false));
        assertTrue(apiConfigManager.isPhotosEnabled());
        assertEquals(1, AppGraph.get(PreferenceManager.class).getGlobalVersion());

        // the same version again: nothing new is fetched, the loaded configuration stays
        CarrierDetails again = apiConfigUpdater.downloadConfig(true);
        assertEquals("standin", again.getServerUrl());
        assertEquals(cloud.baseUrl() + "/dv/", apiConfigManager.getServerHost());
    }

    @Test
    public void configurationAddressTheCloudDoesNotServeIsRefused() {
        sncConfiguration.setDefaultConfigUrl(cloud.baseUrl() + "/snc/nowhere");
        try {
            apiConfigUpdater.downloadConfig(false);
            fail("a configuration was downloaded from an unknown address");
        } catch (ModelException e) {
            assertEquals("404", e.getCode());
        }
        assertFalse(sncConfiguration.isReady());
    }
}
