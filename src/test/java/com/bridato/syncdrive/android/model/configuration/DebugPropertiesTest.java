package com.bridato.syncdrive.android.model.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSamsung;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSony;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.io.FileFactory;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The debug properties file on the handset's storage, which points the app at other servers (the
 * snc configuration URL): found through the storage detection, its values read by type, an empty
 * value and a missing file giving the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPropertiesTest {

    @Test
    public void theDebugFileOnTheStorageOverridesTheDefaults() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Log log = new LogImpl(new ThreadUtils(), context);
        com.minonia.mockable.android.os.Environment environment = new com.minonia.mockable.android.os.Environment();
        FileFactory fileFactory = new FileFactory();
        HandsetStorageOther other = new HandsetStorageOther(log, environment, context,
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        Storage storage = new Storage(new HandsetStorageHandler(log,
                new HandsetStorageSamsung(log, other, environment, context, fileFactory),
                new HandsetStorageSony(log, environment, context, fileFactory, other), other), log);

        DebugProperties none = debugProperties(context, fileFactory, storage);
        assertEquals("http://default", none.getString("sncconfig.url", "http://default"));

        File file = new File(Environment.getExternalStorageDirectory(), "syncdrive_debug.properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("sncconfig.url=http://127.0.0.1:8080/snc/config\nchunk.kb=64\ndisable.gzip=true\nwsg.url=\n");
        }
        try {
            DebugProperties properties = debugProperties(context, fileFactory, storage);

            assertEquals(file.getAbsolutePath(), properties.resolveFilePath("syncdrive_debug.properties"));
            assertEquals("http://127.0.0.1:8080/snc/config", properties.getString("sncconfig.url", "http://default"));
            assertEquals(64 * 1024, properties.getScaledInt("chunk.kb", 350, 1024));
            assertTrue(properties.getBoolean("disable.gzip", false));
            assertEquals("http://wsg", properties.getString("wsg.url", "http://wsg"));
            assertFalse(properties.getBoolean("local.snc.config", false));
        } finally {
            // the storage outlives the test: a debug file left there would point later tests elsewhere
            file.delete();
        }
    }

    private static DebugProperties debugProperties(Context context, FileFactory fileFactory, Storage storage) {
        return new DebugProperties(context, fileFactory, new FileInputStreamFactoryImpl(), "syncdrive_debug.properties",
                storage, new ToastFactory(context), new HandlerFactory(), Properties::new);
    }
}
