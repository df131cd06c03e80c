package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;

import cloud.CloudServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage jobs through the app's own managers and the cloud transport, for a signed-in user
 * against the cloud stand-in (its address from the downloaded snc configuration): two files'
 * bytes uploaded as content through the app's ContentManager answer their content tokens; once the
 * files are made of them, its RemoteFolderManager lists the folder with both; a folder that is
 * not there is refused with the server's 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DvListingThroughManagerTest {

    private CloudServer cloud;
    private DvTestSupport user;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        DvTestSupport.downloadConfiguration(cloud);

        // a signed-in user: the credentials the sign-in stores
        user = new DvTestSupport(cloud, "lcid-ann", "5550101", "refresh-ann");
        assertEquals(201, user.call("POST", user.apiConfigManager.getServerHost() + "user/lcid-ann/repository?name=photos",
                null));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void uploadedFilesAreListedThroughTheFolderManager() throws Exception {
        ContentManager contents = user.contentManager();
        ContentResponse beach = user.upload(contents, "beach.jpg", "beach sand and sea");
        ContentResponse dunes = user.upload(contents, "dunes.jpg", "dunes");
        assertEquals(18L, beach.getSize());
        assertEquals(5L, dunes.getSize());
        String dv = user.apiConfigManager.getServerHost() + "user/lcid-ann/repository/photos/file";
        assertEquals(201, user.call("POST", dv, "<files xmlns=\"http://dv.bridato.com/ns/1.0\">"
                + file("beach.jpg", beach.getContentToken()) + file("dunes.jpg", dunes.getContentToken())
                + "</files>"));

        FolderNode folder = user.folderManager().getFolder(DvTestSupport.repository("photos"), DvTestSupport.folder("/Pictures"));

        assertEquals(2, folder.getCount());
        List<FileNode> files = folder.getFiles();
        assertEquals(2, files.size());
        String first = files.get(0).getContentToken();
        String second = files.get(1).getContentToken();
        assertEquals(java.util.Set.of(beach.getContentToken(), dunes.getContentToken()), java.util.Set.of(first, second));
    }

    @Test
    public void aFolderThatIsNotThereIsRefused() throws Exception {
        try {
            user.folderManager().getFolder(DvTestSupport.repository("photos"), DvTestSupport.folder("/Holidays"));
            fail("a folder that is not there was listed");
        } catch (ModelException e) {
            assertEquals("404", e.getCode());
        }
    }

    private static String file(String name, String token) {
        return "<file><name>" + name + "</name><parentPath>/Pictures</parentPath><contentToken>" + token
                + "</contentToken></file>";
    }
}
