/*
 * Tests that cloud entries missing an optional field still parse. One test parses a single entry
 * directly with CloudMediaParser.parseEntity. The other feeds a whole listing page through
 * CloudLibraryStreamParser on a background thread, and waits a bounded time so that a stall fails
 * the test instead of hanging it.
 */
package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entries the cloud sends that lack an optional field: the entry still parses, and the listing
 * still comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudEntryParsingTest {

    private CloudDevice cloud;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().setApplication(app);
        cloud = new CloudDevice(app);
    }

    @After
    public void tearDown() {
        // Turns logging back on after the listing test disables it; this runs even when that test
        // fails.
        TagLogger.setEnabled(true);
    }

    @Test
    public void aSharedEntryWithoutAMediaTypeIsParsed() throws Exception {
        // Only media_id and title are given; the assertions show media_id becomes the persistent
        // ID.
        JSONObject entry = new JSONObject().put("media_id", "m1").put("title", "Beach");

        MediaItem item = (MediaItem) CloudMediaParser.parseEntity(entry, cloud);

        assertNotNull(item);
        assertEquals("m1", item.getPersistentID());
        assertEquals("Beach", item.getTitle());
    }

    @Test
    public void aFeaturedTrackWithoutATitleDoesNotStallTheListing() throws Exception {
        // Two results, and the second has a null title; the first must still be listed.
        String page = "{\"total\":2,\"start\":0,\"count\":2,\"results\":["
                + "{\"track_id\":\"7\",\"title\":\"Sunrise\"},"
                + "{\"track_id\":\"8\",\"title\":null}]}";
        final CloudLibraryStreamParser parser = new CloudLibraryStreamParser(cloud, "RTACloud", 8);
        final StringEntity entity = new StringEntity(page, "UTF-8");
        // a stalled listing logs each turn of its loop; the test's log keeps every line
        TagLogger.setEnabled(false);

        // A daemon thread, joined for at most 10 s, keeps a looping parser from holding the test
        // or the JVM open.
        Thread sync = new Thread(() -> parser.fromEntity(entity));
        sync.setDaemon(true);
        sync.start();
        sync.join(10000);

        // A thread still alive after the join means the parse did not finish within 10 s.
        assertFalse("the listing stalled", sync.isAlive());
        // live tracks are listed under deletedItems, the items FeaturedTracksDevice keeps
        assertEquals("Sunrise", parser.getListing().deletedItems.get(0).getTitle());
    }
}
