package com.altarel.IMP.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.server.stream.MediaServlet;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.tv.StandInTv;

/**
 * Casting from the phone: the user picks a Cast TV; the controller starts the media server, launches
 * the receiver app on the TV and opens its channels; the TV then fetches a local file from the
 * phone's media server over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromeControllerTest {
    private StandInTv tv;
    private StandInTv otherTv;

    @Before
    public void setUp() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // The controller, the media server and the TVs are static singletons that outlive a test
        // class: one left by an earlier test would also answer this test's route selection.
        ChromeController.destroyInstance(false);
        MediaServerManager leftover = MediaServerManager.peekInstance();
        if (leftover != null) {
            leftover.stop();
        }
        StandInTv.unplugAll();
        // What the player screen (Home) holds while it is up.
        NotificationCenter.acquire();
        DeviceManager.init(RuntimeEnvironment.getApplication(), true);
        DeviceManager.getInstance().setActive(true);
        tv = StandInTv.plugIn(StandInTv.Kind.CAST, "tv-1", "Living room", "Cast TV");
        otherTv = StandInTv.plugIn(StandInTv.Kind.CAST, "tv-2", "Bedroom", "Cast TV");
    }

    @After
    public void tearDown() {
        // the user disconnects: back to the phone (default route), stored session forgotten
        ChromeController.destroyInstance(true);
        idle();
        // the route callback's answer to that selection built a fresh controller; drop it too
        ChromeController.destroyInstance(false);
        MediaServerManager server = MediaServerManager.peekInstance();
        if (server != null) {
            server.stop();
        }
        StandInTv.unplugAll();
        DeviceManager.getInstance().setActive(false);
        DeviceManager.release();
        NotificationCenter.release();
    }

    /** Runs what the main thread has queued, a bounded number of tasks. */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The user picks the TV "tv-1" from the cast menu's routes. */
    private static ChromeController castToFirstTv() {
        ChromeController controller = ChromeController.getInstance();
        idle();

        MediaRouter.RouteInfo route = null;
        List<MediaRouter.RouteInfo> routes = controller.getRoutes();
        for (MediaRouter.RouteInfo candidate : routes) {
            if ("tv-1".equals(candidate.getId())) {
                route = candidate;
            }
        }
        assertNotNull(route);

        controller.selectRoute(route);
        idle();
        return controller;
    }

    private static MediaItem localClip(byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        MediaItem item = new MediaItem();
        item.setTitle("Beach clip");
        item.setReleaseDate(new Date(1700000000000L));
        item.setGlobalPersistentID("clip-gpid-20");
        item.setPersistentID("clip-gpid-20");
        item.setAssetUrl(URL.fromFile(file));
        // on the handset's own storage
        item.setDeviceID(DeviceManager.getInstance().getFirstDeviceWithFlags(1).getIdentifier());
        return item;
    }

    @Test
    public void castingToTvLaunchesReceiverAndServesLocalFile() throws Exception {
        ChromeController controller = castToFirstTv();

        // The receiver app runs on the chosen TV only, and the session told it what this sender can do.
        assertEquals(AppEnvironment.getReceiverAddress(), tv.getRunningApp());
        assertEquals(null, otherTv.getRunningApp());
        assertTrue(tv.getReceivedEvents().contains("urn:x-cast:cloudcast.control"));
        assertTrue(tv.getReceivedData().get(tv.getReceivedEvents().indexOf("urn:x-cast:cloudcast.control")).contains("CAPABILITIES"));
        assertEquals("tv-1", controller.getCurrentDevice().getDeviceId());

        // The TV (on this machine) asks the phone's media server for a local video, from byte 4 on.
        MediaItem item = localClip("0123456789abcdefghij".getBytes("US-ASCII"));
        MediaServlet.register(item);

        int port = MediaServerManager.getInstance().getPort();
        HttpURLConnection partial = get("http://127.0.0.1:" + port + "/download?id=clip-gpid-20", "bytes=4-");
        assertEquals(206, partial.getResponseCode());
        assertEquals("bytes 4-19/20", partial.getHeaderField("Content-Range"));
        assertArrayEquals("456789abcdefghij".getBytes("US-ASCII"), read(partial.getInputStream()));

        // Its player reads the end of the clip too (where an MP4 keeps its index).
        HttpURLConnection tail = get("http://127.0.0.1:" + port + "/download?id=clip-gpid-20", "bytes=-5");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 15-19/20", tail.getHeaderField("Content-Range"));
        assertArrayEquals("fghij".getBytes("US-ASCII"), read(tail.getInputStream()));

        // An id the phone does not have is an error, not a file.
        HttpURLConnection missing = get("http://127.0.0.1:" + port + "/download?id=no-such-item", null);
        assertEquals(500, missing.getResponseCode());
    }

    @Test
    public void playingOnTheTvLoadsTheItemAndStopsWhenTheReceiverEnds() throws Exception {
        ChromeController controller = castToFirstTv();
        final List<Integer> states = new ArrayList<Integer>();
        controller.addListener(new ChromeController.ChromecastListener() {
            @Override
            public void onThumbnailLoaded() {
            }

            @Override
            public void onMediaStatusUpdated(MediaItem item, String deviceName, int playerState) {
                states.add(playerState);
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onEvent(ChromecastEvent event) {
            }
        });

        // The user plays a local clip on the TV: the TV is told to load the phone's URL, then to play.
        MediaItem item = localClip("0123456789".getBytes("US-ASCII"));
        controller.setCastItem(item, true);
        String url = "http://127.0.0.1:" + MediaServerManager.getInstance().getPort() + "/download?id=clip-gpid-20";
        controller.setPlaybackSource(Uri.parse(url), 2);
        controller.play();
        idle();

        List<String> media = new ArrayList<String>();
        for (int i = 0; i < tv.getReceivedEvents().size(); i++) {
            if (tv.getReceivedEvents().get(i).equals("urn:x-cast:com.google.cast.media")) {
                media.add(new JSONObject(tv.getReceivedData().get(i)).getString("type"));
            }
        }
        int load = media.indexOf("LOAD");
        assertTrue(load >= 0);
        assertTrue(media.subList(load, media.size()).contains("PLAY"));
        String sent = null;
        for (String data : tv.getReceivedData()) {
            if (data.contains("\"LOAD\"")) {
                sent = data;
            }
        }
        JSONObject loaded = new JSONObject(sent).getJSONObject("media");
        assertEquals(url, loaded.getString("contentId"));
        assertEquals("video/mp4", loaded.getString("contentType"));
        assertEquals("Beach clip", loaded.getJSONObject("metadata").getString("title"));
        assertTrue(controller.isPlaying());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, (int) states.get(states.size() - 1));

        // The receiver reports that the clip has ended: the phone stops counting it as playing.
        tv.send("urn:x-cast:com.google.cast.media", "{\"type\":\"MEDIA_STATUS\",\"status\":[{\"playerState\":\"IDLE\",\"currentTime\":10}]}");
        idle();
        assertFalse(controller.isPlaying());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, (int) states.get(states.size() - 1));
        assertEquals(null, controller.getMediaItem());
    }

    @Test
    public void withoutCastingTheMediaServerRefusesAnUnsignedDownload() throws Exception {
        ChromeController.getInstance();
        idle();
        MediaItem item = localClip("0123456789".getBytes("US-ASCII"));
        MediaServlet.register(item);

        // Nothing is casting, so a loopback caller is not the TV and has no token: refused.
        int port = MediaServerManager.getInstance().getPort();
        HttpURLConnection refused = get("http://127.0.0.1:" + port + "/download?id=clip-gpid-20", null);
        assertEquals(401, refused.getResponseCode());
    }

    @Test
    public void theCastNotificationShowsWhilePlayingAndGoesWhenTheReceiverEnds() throws Exception {
        ChromeController controller = castToFirstTv();
        // started by the controller when the session came up
        ChromeCastNotificationService service = Robolectric.buildService(ChromeCastNotificationService.class).create().get();

        MediaItem item = localClip("0123456789".getBytes("US-ASCII"));
        controller.setCastItem(item, true);
        controller.setPlaybackSource(Uri.parse("http://127.0.0.1:" + MediaServerManager.getInstance().getPort() + "/download?id=clip-gpid-20"), 2);
        controller.play();
        idle();

        // No screen of the app is up, so the playback shows as a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // The receiver ends the clip: the notification goes and, with no screen left, the service stops.
        tv.send("urn:x-cast:com.google.cast.media", "{\"type\":\"MEDIA_STATUS\",\"status\":[{\"playerState\":\"IDLE\",\"currentTime\":10}]}");
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private List<String> mediaCommands() throws Exception {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < tv.getReceivedEvents().size(); i++) {
            if (tv.getReceivedEvents().get(i).equals("urn:x-cast:com.google.cast.media")) {
                types.add(new JSONObject(tv.getReceivedData().get(i)).getString("type"));
            }
        }
        return types;
    }

    @Test
    public void mediaKeysAndNotificationButtonsControlTheTv() throws Exception {
        ChromeController controller = castToFirstTv();
        MediaItem item = localClip("0123456789".getBytes("US-ASCII"));
        controller.setCastItem(item, true);
        controller.setPlaybackSource(Uri.parse("http://127.0.0.1:" + MediaServerManager.getInstance().getPort() + "/download?id=clip-gpid-20"), 2);
        controller.play();
        idle();
        int sent = mediaCommands().size();

        // The headset's play/pause key: only the press counts, its release sends nothing more.
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        assertEquals(Arrays.asList("PAUSE"), mediaCommands().subList(sent, mediaCommands().size()));
        assertFalse(controller.isPlaying());

        // The notification's play button resumes it.
        context.sendBroadcast(new Intent("com.altarel.intent.action.MEDIA_PLAY_BUTTON"));
        idle();
        assertEquals(Arrays.asList("PAUSE", "PLAY"), mediaCommands().subList(sent, mediaCommands().size()));
        assertTrue(controller.isPlaying());
    }
}
