/*
 * Uploads three contents, creates files for them in "/Media" of a "media" repository with system
 * attributes, lists that folder through the non-sync RemoteFolderManager and turns each FileNode
 * into a DescriptionItem with RemoteDescriptionFactory. setUp loads the configuration, signs the
 * user in through DvTestSupport, sets thumbnail size and creates the repository the test writes
 * into. The Mime-Type attribute of each file decides the item class the test expects: picture,
 * song or not supported.
 */
package com.bridato.syncdrive.android.model.gui.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.DvTestSupport;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;

import java.util.HashMap;
import java.util.Map;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * A folder of the user's cloud storage (the cloud stand-in) listed and turned into the items the
 * file screens show by the app's own RemoteDescriptionFactory: a picture with its size, type and content link, a song with its artist, album and track,
 * and a file of a kind the app does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDescriptionFactoryTest {

    private CloudServer cloud;
    private ApiConfigManager apiConfigManager;
    private DvTestSupport user;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        // Runs before the user is made, since the repository URL below uses the host this
        // configuration sets.
        DvTestSupport.downloadConfiguration(cloud);
        user = new DvTestSupport(cloud, "lcid-bo", "5550102", "refresh-bo");
        apiConfigManager = user.apiConfigManager;
        apiConfigManager.setThumbnailWidth(160);
        apiConfigManager.setThumbnailHeight(120);
        // 201 means the repository was created; without it the file POST in the test has nowhere
        // to go.
        assertEquals(201, user.call("POST", apiConfigManager.getServerHost() + "user/lcid-bo/repository?name=media",
                null));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aListedFolderBecomesPictureSongAndUnknownItems() throws Exception {
        ContentManager contents = user.contentManager();
        String dv = apiConfigManager.getServerHost() + "user/lcid-bo/repository/media/file";
        // Each upload runs while the body is built, so every content token exists before the file
        // naming it is created.
        assertEquals(201, user.call("POST", dv, "<files xmlns=\"http://dv.bridato.com/ns/1.0\">"
                + file("beach.jpg", user.upload(contents, "beach.jpg", "jpeg bytes").getContentToken(),
                        attr("Mime-Type", "image/jpeg") + attr("Width", "1600") + attr("Height", "1200"))
                + file("song.mp3", user.upload(contents, "song.mp3", "mp3 bytes").getContentToken(),
                        attr("Mime-Type", "audio/mpeg") + attr("Artist", "The Tides") + attr("Title", "Low Water")
                                + attr("Album", "Shore") + attr("Track", "3") + attr("Duration", "185"))
                + file("data.xyz", user.upload(contents, "data.xyz", "other bytes").getContentToken(),
                        attr("Mime-Type", "application/x-unknown"))
                + "</files>"));

        RemoteDescriptionFactory factory = AppGraph.get(RemoteDescriptionFactory.class);
        Map<String, DescriptionItem> items = new HashMap<>();
        // Keyed by file name because listing order is not checked; three keys also show three
        // distinct names came back.
        for (FileNode node : user.folderManager().getFolder(DvTestSupport.repository("media"), DvTestSupport.folder("/Media")).getFiles()) {
            items.put(node.getFileName(), factory.createDescriptionItem(node, false));
        }
        assertEquals(3, items.size());

        PictureDescriptionItem picture = (PictureDescriptionItem) items.get("beach.jpg");
        // Width and height come from the Width and Height attributes, 1600 and 1200.
        assertEquals(1600, picture.getWidth());
        assertEquals(1200, picture.getHeight());
        assertEquals("image/jpeg", picture.getContentType().getType());
        // Its content is the one the storage service links it to.
        assertTrue(picture.getDownloadUrl(apiConfigManager), picture.getDownloadUrl(apiConfigManager)
                .startsWith(apiConfigManager.getServerHost()));

        SongDescriptionItem song = (SongDescriptionItem) items.get("song.mp3");
        // Artist becomes the author, Album the collection name, and Track stays the string "3".
        assertEquals("The Tides", song.getAuthor());
        assertEquals("Shore", song.getCollectionName());
        assertEquals("3", song.getTrack());

        // The unknown mime type yields a NotSupportedDescriptionItem rather than a picture or song
        // item.
        assertTrue(items.get("data.xyz") instanceof NotSupportedDescriptionItem);
    }

    /**
     * The value is inserted as is, so it must hold no XML markup characters.
     */
    private static String attr(String name, String value) {
        return "<systemAttribute name=\"" + name + "\">" + value + "</systemAttribute>";
    }

    /**
     * parentPath is fixed to "/Media", the folder the test lists.
     */
    private static String file(String name, String token, String attributes) {
        return "<file><name>" + name + "</name><parentPath>/Media</parentPath><contentToken>" + token
                + "</contentToken>" + attributes + "</file>";
    }
}
