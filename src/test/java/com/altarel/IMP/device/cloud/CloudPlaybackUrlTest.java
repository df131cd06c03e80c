package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.mediacloud.MediaCloudServer;

/**
 * Playing a cloud item before anyone signs in: the cloud device asks the media cloud (a stand-in
 * on loopback, the environment pointed at it) where the item plays from, with signed headers, and
 * hands the URL back in the item's properties; an item the cloud does not hold, or a request
 * signed with another key than the cloud's, comes back as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackUrlTest {

    private MediaCloudServer cloud;
    private CloudEnvironment previous;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().setApplication(app);
        // the screen the item is played from
        AppContext.getInstance().setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        NotificationCenter.acquire();
        NetworkMonitor2.acquire(app);
        cloud = new MediaCloudServer("/media", "test-signing-key");
        previous = CloudEnvironment.getCurrent();
        CloudEnvironment.setCurrent(new CloudEnvironment("test", "127.0.0.1", cloud.mediaUrl(),
                cloud.mediaUrl(), cloud.mediaUrl(), cloud.mediaUrl(), "test-signing-key", false));
        // the player's device layer, as Home starts it
        DeviceManager.init(app);
        DeviceManager.getInstance().setActive(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        DeviceManager.release();
        AppContext.getInstance().setActivity((FragmentActivity) null);
        CloudEnvironment.setCurrent(previous);
        NetworkMonitor2.release();
        NotificationCenter.release();
        cloud.stop();
    }

    private static MediaItem cloudItem(String id) {
        MediaItem item = new MediaItem();
        item.setPersistentID(id);
        item.setDeviceID("RPCLOUD");
        item.setMediaType(32768);
        item.setAssetUrl(new URL("clouds://rpcloud/" + id + ".mp4"));
        return item;
    }

    /** the properties (or the error) the cloud device hands back for the item, waited for up to 10 s */
    private Object[] resolve(MediaItem item) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Device device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        device.fetchItemProperties(item, 0, false, new Device.PropertiesProgressCallback() {
            @Override
            public void onPropertiesProgress(Device d, HashMap<MediaProperty, Object> props, boolean fromCache, int state, Exception ex) {
                result[0] = props;
                result[1] = ex;
                done.countDown();
            }
        });
        assertTrue("cloud answered", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void aCloudItemPlaysFromTheUrlTheCloudGives() throws Exception {
        cloud.putMedia("m1", "http://127.0.0.1/stream/m1.mp4");
        cloud.putMedia("m2", "http://127.0.0.1/stream/m2.mp4");

        Object[] result = resolve(cloudItem("m2"));
        assertNull(result[1]);
        @SuppressWarnings("unchecked")
        HashMap<MediaProperty, Object> props = (HashMap<MediaProperty, Object>) result[0];
        assertEquals("http://127.0.0.1/stream/m2.mp4", props.get(MediaItem.assetUrl).toString());

        // an item the cloud does not hold
        Object[] missing = resolve(cloudItem("m9"));
        assertNotNull(missing[1]);
        assertNull(missing[0]);
        // a client signing with another key than the cloud's
        CloudEnvironment.setCurrent(new CloudEnvironment("test", "127.0.0.1", cloud.mediaUrl(),
                cloud.mediaUrl(), cloud.mediaUrl(), cloud.mediaUrl(), "another-key", false));
        Object[] refused = resolve(cloudItem("m2"));
        assertNotNull(refused[1]);
        assertNull(refused[0]);
        assertEquals(3, cloud.requestCount());
    }
}
