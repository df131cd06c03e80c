package com.bridato.syncdrive.android.model.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import start.AppGraph;

/**
 * The debug properties file on the handset's storage, which points the app at other servers (the
 * snc configuration URL): the app's own DebugProperties (SyncDrive's graph) finds it through the
 * storage detection as it starts and reads its values by type, an empty value and a missing file
 * giving the defaults.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DebugPropertiesTest {

    private File file;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file = new File(Environment.getExternalStorageDirectory(), "syncdrive.debug.properties");
    }

    @After
    public void tearDown() {
        // the storage outlives the test: a debug file left there would point later tests elsewhere
        file.delete();
    }

    @Test
    public void theDebugFileOnTheStorageOverridesTheDefaults() throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("sncconfig.url=http://127.0.0.1:8080/snc/config\nchunk.kb=64\ndisable.gzip=true\nwsg.url=\n");
        }

        DebugProperties properties = AppGraph.get(DebugProperties.class);

        assertEquals(file.getAbsolutePath(), properties.resolveFilePath("syncdrive.debug.properties"));
        assertEquals("http://127.0.0.1:8080/snc/config", properties.getString("sncconfig.url", "http://default"));
        assertEquals(64 * 1024, properties.getScaledInt("chunk.kb", 350, 1024));
        assertTrue(properties.getBoolean("disable.gzip", false));
        assertEquals("http://wsg", properties.getString("wsg.url", "http://wsg"));
        assertFalse(properties.getBoolean("local.snc.config", false));
    }

    @Test
    public void withoutTheFileTheDefaultsHold() {
        assertEquals("http://default", AppGraph.get(DebugProperties.class).getString("sncconfig.url", "http://default"));
    }
}
