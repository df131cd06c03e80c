/*
 * Walks the configuration files in the order in which each one leads to the next. The snc config
 * is downloaded to DataStorage's snc path and parsed, and its carriers and handset config entries
 * are the URLs of the next two downloads. Each file is buffered and written through DataStorage,
 * then read back from its storage path, so the parsers see what was stored rather than the HTTP
 * stream. The carrier parser yields the carrier details with their content switches, and the
 * client config parser yields the service addresses.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.util.CustomFileInputStream;
import com.bridato.syncdrive.android.model.util.DataStorage;

import cloud.CloudServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The snc configuration's files as SncConfiguration handles them, step by step (the download
 * through SncConfiguration itself is SncConfigurationDownloadTest): each file fetched from the cloud stand-in, kept in the configuration directory
 * through DataStorage, then parsed from there: the snc config names the carriers file and the
 * handset configuration, the carriers file gives the carrier and its content switches, the
 * handset configuration gives the service addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SncConfigurationFilesTest {

    private CloudServer cloud;
    private DataStorage dataStorage;
    /**
     * The config parser factory serves both the snc config and the handset config; the carriers
     * file has its own factory.
     */
    private XmlConfigParserFactory configParserFactory;
    private XmlCarrierParserFactory carrierParserFactory;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        dataStorage = AppGraph.get(DataStorage.class);
        configParserFactory = AppGraph.get(XmlConfigParserFactory.class);
        carrierParserFactory = AppGraph.get(XmlCarrierParserFactory.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void sncConfigLeadsToTheCarriersAndTheServiceAddresses() throws Exception {
        // Must run first, because the two later downloads take their URLs from this parse.
        download(cloud.configUrl() + "/default?version=0", dataStorage.getSncConfigPath());
        SncConfig sncConfig;
        // Each read sits in try-with-resources, so the stored file's stream is closed before the
        // next download.
        try (CustomFileInputStream in = dataStorage.getFileInputStream(dataStorage.getSncConfigPath())) {
            sncConfig = configParserFactory.create(in).parseSncConfig();
        }
        assertEquals("1", sncConfig.getVersion());

        download(sncConfig.getCarriers(), dataStorage.getCarrierConfigPath());
        Config carriers;
        try (CustomFileInputStream in = dataStorage.getFileInputStream(dataStorage.getCarrierConfigPath())) {
            // parseConfig gets null here, and the carrier details still parse from the file alone.
            carriers = carrierParserFactory.create(in).parseConfig(null);
        }
        List<CarrierDetails> details = carriers.getCarrierDetails();
        assertEquals(1, details.size());
        CarrierDetails carrier = details.get(0);
        assertEquals("standin", carrier.getServerUrl());
        assertEquals(cloud.baseUrl() + "/snc/page/help", carrier.getWebUrl());
        assertEquals("wifi", carrier.getSyncFrequency());
        assertEquals(60000L, carrier.getSamlTimeoutValue());
        assertTrue(carrier.isPhotosEnabled());
        assertTrue(carrier.isPhotosSelected());
        assertTrue(carrier.isMusicEnabled());
        // Music is enabled but not selected, so the enabled and selected switches are parsed
        // independently of each other.
        assertFalse(carrier.isMusicSelected());

        download(sncConfig.getHandsetConfig(), dataStorage.getClientConfigPath());
        Config handset;
        try (CustomFileInputStream in = dataStorage.getFileInputStream(dataStorage.getClientConfigPath())) {
            handset = configParserFactory.create(in).parseClientConfig();
        }
        // kept without the trailing '/', which SncConfiguration's URL getters add back
        assertEquals(cloud.baseUrl() + "/dv", handset.getPrimaryPort());
        assertEquals(cloud.baseUrl() + "/mm", handset.getSecondaryHost());
        assertEquals(cloud.baseUrl(), handset.getTertiaryHost());
        assertEquals(cloud.baseUrl(), handset.getTertiaryPort());
        // Unlike the dv address, the OAuth URL keeps its trailing '/'.
        assertEquals(cloud.baseUrl() + "/atp/", handset.getOauthUrl());
    }

    /** What SncConfiguration.downloadFile does with the response body. */
    private void download(String url, String destPath) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, connection.getResponseCode());
            // saveStreamToArrayList buffers the body as byte-array chunks and returns the byte
            // count, which is handed to saveArrayListToFile along with the chunks.
            ArrayList<byte[]> cascade = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                int length = dataStorage.saveStreamToArrayList(in, cascade);
                dataStorage.saveArrayListToFile(cascade, destPath, length);
            }
        } finally {
            // Runs even when the status assertion fails, so the connection is released either way.
            connection.disconnect();
        }
    }
}
