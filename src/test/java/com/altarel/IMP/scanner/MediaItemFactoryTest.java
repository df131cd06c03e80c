/*
 * Runs MediaItemFactory.fromPath over an eight-byte file whose container metadata is registered
 * with Robolectric's shadow retriever, then checks the item's release date as a yyyyMMdd string.
 * setUp wires the application, acquires the notification center and activates the device manager
 * before each test, and tearDown undoes those steps in reverse, so the shared singletons are
 * released before the next test sets them up again.
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * A video on the handset becomes a library item: its release date is the day the container says
 * it was recorded, not the day the file was last written.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaItemFactoryTest {

    @Before
    public void setUp() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        DeviceManager.init(RuntimeEnvironment.getApplication(), true);
        DeviceManager.getInstance().setActive(true);
        // Runs whatever the init and activation calls posted to the main looper, so that work is
        // done before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Deactivates before releasing, the reverse of setUp's order, and releases the
        // notification center last because it was acquired first.
        DeviceManager.getInstance().setActive(false);
        DeviceManager.release();
        NotificationCenter.release();
    }

    @Test
    public void aVideoIsDatedByItsRecordingDate() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.mp4");
        FileOutputStream out = new FileOutputStream(file);
        // The eight bytes are a big-endian size of 8 followed by the tag ftyp, an empty ftyp box,
        // so a real file sits at the path handed to fromPath.
        out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        out.close();
        // This one string is both the shadow's metadata key and the argument to fromPath, so the
        // two must match exactly for the registered values to be read.
        String path = file.getCanonicalPath();
        // what the device's retriever reads from the container: recorded on 25 June 2015
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20150625T101010.000Z");
        // Width and height are registered alongside the date, but only the date is asserted.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");

        MediaItem item = MediaItemFactory.fromPath(path, null);

        assertNotNull(item);
        // SimpleDateFormat formats in the JVM's default time zone, so the expected day string
        // depends on how that zone shifts the stored instant.
        assertEquals("20150625", new SimpleDateFormat("yyyyMMdd").format(item.getReleaseDate()));
    }
}
