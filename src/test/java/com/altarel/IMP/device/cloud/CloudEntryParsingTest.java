package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entries the cloud sends that lack an optional field still parse.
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

    @Test
    public void aSharedEntryWithoutAMediaTypeIsParsed() throws Exception {
        JSONObject entry = new JSONObject().put("media_id", "m1").put("title", "Beach");

        MediaItem item = (MediaItem) CloudMediaParser.parseEntity(entry, cloud);

        assertNotNull(item);
        assertEquals("m1", item.getPersistentID());
        assertEquals("Beach", item.getTitle());
    }
}
