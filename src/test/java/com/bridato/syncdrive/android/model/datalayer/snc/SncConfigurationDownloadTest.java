package com.bridato.syncdrive.android.model.datalayer.snc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The snc configuration download as the sign-in runs it (ApiConfigUpdater.downloadConfig2 over
 * SncConfiguration and the cloud transport) against the cloud stand-in: the snc config, the
 * carriers file and the handset configuration are fetched, stored and loaded, and the api
 * configuration then names the stand-in's servers and the carrier's switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SncConfigurationDownloadTest {

    private CloudServer cloud;
    private CloudModelGraph graph;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        graph = new CloudModelGraph();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void downloadedConfigurationPointsTheAppAtTheCloud() throws Exception {
        graph.sncConfiguration.setDefaultConfigUrl(cloud.configUrl());

        CarrierDetails carrier = graph.apiConfigUpdater.downloadConfig2(false);

        assertEquals("standin", carrier.getServerUrl());
        assertTrue(graph.sncConfiguration.isReady());
        assertEquals(cloud.baseUrl() + "/dv/", graph.apiConfigManager.getServerHost());
        assertEquals(cloud.baseUrl() + "/atp/", graph.apiConfigManager.getAtpAddress(false));
        assertTrue(graph.apiConfigManager.isPhotosEnabled());
        assertEquals(1, graph.preferenceManager.getGlobalVersion());

        // the same version again: nothing new is fetched, the loaded configuration stays
        CarrierDetails again = graph.apiConfigUpdater.downloadConfig2(true);
        assertEquals("standin", again.getServerUrl());
        assertEquals(cloud.baseUrl() + "/dv/", graph.apiConfigManager.getServerHost());
    }

    @Test
    public void configurationAddressTheCloudDoesNotServeIsRefused() {
        graph.sncConfiguration.setDefaultConfigUrl(cloud.baseUrl() + "/snc/nowhere");
        try {
            graph.apiConfigUpdater.downloadConfig2(false);
            fail("a configuration was downloaded from an unknown address");
        } catch (ModelException e) {
            assertEquals("404", e.getCode());
        }
        assertFalse(graph.sncConfiguration.isReady());
    }
}
