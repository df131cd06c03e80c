/*
 * Tests BaseController against two TVs plugged in through StandInTv, one of kind TIZEN and one of
 * kind CAST. setUp registers MIME mappings on Robolectric's MimeTypeMap and plugs in both TVs. It
 * then gets the controller from BaseController.getInstance and adds a listener that turns events
 * into strings in heard and collects media events in mediaEvents. Each test finds a TV by name,
 * connects, and sends content. It then runs the main looper with idle or idleFor and checks what
 * the TV received through getReceivedEvents and getReceivedData. tearDown disconnects, idles,
 * unplugs every TV and clears the controller's listeners.
 */
package com.pelvatix.smartview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.EventListener;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    /**
     * Each entry is the event followed by a space and the device name, or "error " followed by the
     * error code.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<MediaEvent> mediaEvents = new ArrayList<>();
    private BaseController controller;
    private StandInTv tizen;
    private StandInTv cast;

    @Before
    public void setUp() {
        // These mappings let the controller find MIME types from file extensions. The first test
        // checks that "beach.JPG?token=1" yields image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        tizen = StandInTv.plugIn(StandInTv.Kind.TIZEN, "tz-1", "Living room", "QN55");
        cast = StandInTv.plugIn(StandInTv.Kind.CAST, "cc-1", "Kitchen", "Chromecast");
        controller = BaseController.getInstance(RuntimeEnvironment.getApplication());
        controller.addListener(new EventListener() {
            @Override
            public void onEvent(Event event, Device device) {
                heard.add(event + (device == null ? "" : " " + device.getName()));
            }

            @Override
            public void onError(Error error, Device device) {
                heard.add("error " + error.getCode());
            }

            @Override
            public void onMediaEvent(MediaEvent mediaEvent, Device device) {
                mediaEvents.add(mediaEvent);
            }
        });
    }

    @After
    public void tearDown() {
        controller.disconnect(true);
        idle();
        StandInTv.unplugAll();
        // Cleared because setUp adds a listener in every test; if getInstance returns the same
        // object each time, listeners would otherwise pile up across tests.
        controller.listeners.clear();
    }

    /**
     * Runs every task queued on the main looper without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts discovery with one receiver app per device type and a 10000 timeout argument, runs
     * the looper, and returns the device with that exact name. If none matches, it throws an
     * AssertionError that lists the devices found.
     */
    private Device discover(String name) {
        HashMap<Device.Type, String> apps = new HashMap<>();
        apps.put(Device.Type.TIZEN, "http://127.0.0.1/receiver");
        apps.put(Device.Type.CAST, "CC1AD845");
        controller.startDiscovery(apps, 10000);
        idle();
        for (Device device : controller.getDevices()) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        throw new AssertionError(name + " not found in " + controller.getDevices());
    }

    private JsonObject lastReceived(StandInTv tv) {
        // The last element is the most recent message the TV received, parsed as a JSON object.
        List<String> data = tv.getReceivedData();
        return JsonParser.parseString(data.get(data.size() - 1)).getAsJsonObject();
    }

    @Test
    public void photosPlayOnATizenTvFoundBySearch() {
        Device tv = discover("Living room");
        // A single search finds both TVs, whatever their kind.
        assertTrue(heard.contains("TV_FOUND Living room"));
        assertTrue(heard.contains("TV_FOUND Kitchen"));
        assertEquals("QN55", tv.getModel());

        controller.connect(tv);
        idle();
        assertTrue(heard.contains("CONNECTED Living room"));
        assertTrue(controller.isActive());
        // Connecting runs the app given for TIZEN in the discovery map.
        assertEquals("http://127.0.0.1/receiver", tizen.getRunningApp());

        controller.fetchContent(new MediaDescription().setUrl("http://127.0.0.1/media/beach.JPG?token=1").setTitle("Beach"), null);
        controller.fetchContent(new MediaDescription().setUrl("http://127.0.0.1/media/dog.mp4").setTitle("Dog"), null);
        // An item with no URL is not sent. Three fetches therefore give only two LOAD_START
        // events, plus a contentLinkError reported to the listener.
        controller.fetchContent(new MediaDescription().setTitle("no link"), null);
        controller.pause();
        controller.volumeUp();
        idle();
        assertEquals(java.util.Arrays.asList("LOAD_START", "LOAD_START", "PAUSE", "SET_VOLUME_UP"), tizen.getReceivedEvents());
        JsonObject first = JsonParser.parseString(tizen.getReceivedData().get(0)).getAsJsonObject();
        // The upper-case extension and the query string still resolve to the "jpg" mapping, so the
        // first message carries image/jpeg.
        assertEquals("image/jpeg", first.getAsJsonObject("media").get("mime").getAsString());
        assertTrue(heard.contains("error " + Error.contentLinkError.getCode()));

        // the TV reports playback
        tizen.send("MEDIA_PLAYBACK", "{\"media_event\":{\"event\":\"playing\"},\"message\":\"http://127.0.0.1/media/dog.mp4\"}");
        idle();
        assertEquals("playing", mediaEvents.get(0).getEventName());
        assertEquals("http://127.0.0.1/media/dog.mp4", mediaEvents.get(0).getUri());

        controller.disconnect(true);
        idle();
        assertTrue(heard.contains("DISCONNECTED Living room"));
        // After the disconnect, the TV runs no app and the controller is inactive.
        assertNull(tizen.getRunningApp());
        assertFalse(controller.isActive());
    }

    /** Pictures whose 2000-character titles make a slideshow too big for one cast message. */
    private static ArrayList<MediaDescription> longTitledPictures(int count) {
        // Each picture gets a title of 2000 'x' characters, so 20 pictures already carry 40,000
        // title characters, above the 32000-character limit checked later.
        ArrayList<MediaDescription> slides = new ArrayList<>();
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            longTitle.append('x');
        }
        for (int i = 0; i < count; i++) {
            slides.add(new MediaDescription().setMediaType(MediaDescription.MediaType.PICTURE)
                    .setUrl("http://127.0.0.1/media/p" + i + ".jpg").setTitle(longTitle.toString()));
        }
        return slides;
    }

    @Test
    public void aSlideshowTooBigForOneCastMessageGoesOutInBatches() {
        Device tv = discover("Kitchen");
        controller.connect(tv);
        idle();
        assertTrue(heard.contains("CONNECTED Kitchen"));
        assertEquals("CC1AD845", cast.getRunningApp());

        ArrayList<MediaDescription> slides = longTitledPictures(20);
        controller.startSlideshow(slides, null, null, 5, 1, MediaEvent.AnimationType.FADE, false);
        idle();
        JsonObject start = lastReceived(cast);
        assertEquals("START_SLIDESHOW", start.get("event").getAsString());
        // The first batch must hold at least one slide and fewer than all 20.
        int first = start.getAsJsonArray("slides").size();
        assertTrue(first > 0 && first < 20);

        // the rest follow, one batch 5 s after each sent
        for (int i = 0; i < 10 && !slides.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        int total = 0;
        for (String data : cast.getReceivedData()) {
            JsonObject message = JsonParser.parseString(data).getAsJsonObject();
            // Every message stays within 32000 characters.
            assertTrue(data.length() <= 32000);
            if (message.has("slides")) {
                total += message.getAsJsonArray("slides").size();
            }
        }
        // Summed over START_SLIDESHOW and every ADD_SLIDESHOW, the slide counts come to exactly
        // 20, so no slide is lost or repeated.
        assertEquals(20, total);
        assertEquals("ADD_SLIDESHOW", lastReceived(cast).get("event").getAsString());
    }

    @Test
    public void aPauseDuringACastSlideshowKeepsOneBatchPerFiveSeconds() {
        controller.connect(discover("Kitchen"));
        idle();
        // At 2000 title characters per slide, 60 slides leave many batches still to send after the
        // first.
        ArrayList<MediaDescription> slides = longTitledPictures(60);
        controller.startSlideshow(slides, null, null, 5, 1, MediaEvent.AnimationType.FADE, false);
        idle();
        controller.pause();
        idle();
        // Messages already received are counted here, so that only those sent after the pause are
        // examined.
        int before = cast.getReceivedData().size();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<String> sent = cast.getReceivedData();
        int batches = 0;
        for (String data : sent.subList(before, sent.size())) {
            if ("ADD_SLIDESHOW".equals(JsonParser.parseString(data).getAsJsonObject().get("event").getAsString())) {
                batches++;
            }
        }
        // Exactly one ADD_SLIDESHOW arrives in one 5-second window after a pause, neither none nor
        // two.
        assertEquals(1, batches);
    }

    @Test
    public void aCastMessageOverTheLimitGoesInChunksThatMakeItUpAgain() {
        controller.connect(discover("Kitchen"));
        idle();
        StringBuilder caption = new StringBuilder();
        // A 40000-character caption that cycles through a to z (i % 26) makes one LOAD_START
        // message too long to send whole, yet it fits in two chunks.
        for (int i = 0; i < 40000; i++) {
            caption.append((char) ('a' + i % 26));
        }
        controller.fetchContent(new MediaDescription().setMediaType(MediaDescription.MediaType.PICTURE)
                .setUrl("http://127.0.0.1/media/wide.jpg").setTitle(caption.toString()), null);
        idle();

        List<String> sent = cast.getReceivedData();
        // Reading index 0 relies on connecting having put nothing into the received data.
        JsonObject header = JsonParser.parseString(sent.get(0)).getAsJsonObject();
        assertEquals("CHUNK_MESSAGE", header.get("event").getAsString());
        assertEquals(2, header.get("chunk_count").getAsInt());
        StringBuilder whole = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            JsonObject part = JsonParser.parseString(sent.get(i)).getAsJsonObject();
            assertEquals("CHUNK_PART", part.get("event").getAsString());
            // Both parts carry the header's id and indexes 0 and 1 in order, and joining their
            // message strings rebuilds the original LOAD_START JSON, caption included.
            assertEquals(header.get("id").getAsLong(), part.get("id").getAsLong());
            assertEquals(i - 1, part.get("chunk_index").getAsInt());
            whole.append(part.get("message").getAsString());
        }
        JsonObject message = JsonParser.parseString(whole.toString()).getAsJsonObject();
        assertEquals("LOAD_START", message.get("event").getAsString());
        assertEquals(caption.toString(), message.getAsJsonObject("media").get("title").getAsString());
    }
}
