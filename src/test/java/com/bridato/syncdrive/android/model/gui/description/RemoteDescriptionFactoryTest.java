package com.bridato.syncdrive.android.model.gui.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ContentManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RemoteFolderRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.snc.CloudModelGraph;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folder of the user's cloud storage (the cloud stand-in) listed and turned into the items the
 * file screens show: a picture with its size, type and content link, a song with its artist, album and track,
 * and a file of a kind the app does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDescriptionFactoryTest {

    private CloudServer cloud;
    private CloudModelGraph graph;
    private ATPAuthenticationManagerImpl authenticationManager;
    private String accessToken;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        graph = new CloudModelGraph();
        graph.sncConfiguration.setDefaultConfigUrl(cloud.configUrl());
        graph.apiConfigUpdater.downloadConfig2(false);
        cloud.addAccount("lcid-bo", "5550102", "refresh-bo");
        accessToken = cloud.issueAccessToken("lcid-bo");
        graph.authenticationStorage.setDvUserUid("lcid-bo");
        graph.authenticationStorage.setContextToken("refresh-bo");
        graph.authenticationStorage.setShortLivedToken(accessToken);
        graph.apiConfigManager.setThumbnailWidth(160);
        graph.apiConfigManager.setThumbnailHeight(120);
        authenticationManager = new ATPAuthenticationManagerImpl(null, graph.apiConfigManager, graph.context,
                graph.log, null, graph.authenticationStorage, new TextUtils(), new ThreadUtils());
        assertEquals(201, call("POST", graph.apiConfigManager.getServerHost() + "user/lcid-bo/repository?name=media",
                null));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aListedFolderBecomesPictureSongAndUnknownItems() throws Exception {
        ContentManagerImpl contents = new ContentManagerImpl(graph.log, graph.apiConfigManager,
                authenticationManager, graph.transport, graph.requestBuilder, graph.requestDataFactory,
                new XmlContentParserFactory(() -> graph.converter, () -> graph.log),
                new XmlFileParserFactory(() -> graph.converter, () -> graph.log), null);
        contents.initialize();
        String dv = graph.apiConfigManager.getServerHost() + "user/lcid-bo/repository/media/file";
        assertEquals(201, call("POST", dv, "<files xmlns=\"http://dv.bridato.com/ns/1.0\">"
                + file("beach.jpg", upload(contents, "beach.jpg", "jpeg bytes"),
                        attr("Mime-Type", "image/jpeg") + attr("Width", "1600") + attr("Height", "1200"))
                + file("song.mp3", upload(contents, "song.mp3", "mp3 bytes"),
                        attr("Mime-Type", "audio/mpeg") + attr("Artist", "The Tides") + attr("Title", "Low Water")
                                + attr("Album", "Shore") + attr("Track", "3") + attr("Duration", "185"))
                + file("data.xyz", upload(contents, "data.xyz", "other bytes"),
                        attr("Mime-Type", "application/x-unknown"))
                + "</files>"));

        RemoteDescriptionFactory factory = new RemoteDescriptionFactory(new GroupDescriptionItemManager(graph.log),
                graph.apiConfigManager, graph.log, graph.converter, new LocalDescriptionHelper(graph.storage),
                authenticationManager, new TypeRecognized(graph.apiConfigManager), null, null);
        Map<String, DescriptionItem> items = new HashMap<>();
        for (FileNode node : folderManager().getFolder(media(), folder("/Media")).getFiles()) {
            items.put(node.getFileName(), factory.createDescriptionItem(node, false));
        }
        assertEquals(3, items.size());

        PictureDescriptionItem picture = (PictureDescriptionItem) items.get("beach.jpg");
        assertEquals(1600, picture.getWidth());
        assertEquals(1200, picture.getHeight());
        assertEquals("image/jpeg", picture.getContentType().getType());
        // Its content is the one the storage service links it to.
        assertTrue(picture.getDownloadUrl(graph.apiConfigManager), picture.getDownloadUrl(graph.apiConfigManager)
                .startsWith(graph.apiConfigManager.getServerHost()));

        SongDescriptionItem song = (SongDescriptionItem) items.get("song.mp3");
        assertEquals("The Tides", song.getAuthor());
        assertEquals("Shore", song.getCollectionName());
        assertEquals("3", song.getTrack());

        assertTrue(items.get("data.xyz") instanceof NotSupportedDescriptionItem);
    }

    private RemoteFolderManagerImpl folderManager() {
        PreferencesEndPointImpl preferences = new PreferencesEndPointImpl(graph.context, "syncdrive");
        return new RemoteFolderManagerImpl(graph.apiConfigManager, authenticationManager, graph.log,
                new XmlFolderParserFactory(() -> graph.converter, () -> graph.log),
                new XmlFolderListParserFactory(() -> graph.converter, () -> graph.log),
                new ShareStateManager(graph.log, graph.context, preferences, graph.apiConfigManager, null),
                new ShareUnsyncHandler(graph.log, preferences, new LooperUtils()),
                new RemoteFolderRequestBuilder(graph.requestDataFactory, null, graph.converter), graph.transport,
                graph.streamUtil);
    }

    private static ItemRepositoryQuery media() {
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.setRepository("media");
        return query;
    }

    private static FolderDetailQueryParameters folder(String path) {
        FolderDetailQueryParameters params = new FolderDetailQueryParameters();
        params.setListOfBranches(Collections.singletonList(new Path(path)));
        params.setCount(10);
        params.setPage(1);
        return params;
    }

    private String upload(ContentManagerImpl contents, String name, String text) throws Exception {
        File file = new File(graph.context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ContentCreateRequestOkHttp request = new ContentCreateRequestOkHttp(raf.getChannel(), 0, text.length());
            request.setFilename(file.getPath());
            return contents.createContent(request).getContentToken();
        }
    }

    private static String attr(String name, String value) {
        return "<systemAttribute name=\"" + name + "\">" + value + "</systemAttribute>";
    }

    private static String file(String name, String token, String attributes) {
        return "<file><name>" + name + "</name><parentPath>/Media</parentPath><contentToken>" + token
                + "</contentToken>" + attributes + "</file>";
    }

    private int call(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "NWB token=\"" + accessToken + "\" authVersion=\"1.0\"");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/vnd.bridato.dv-1.14+xml");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection.getResponseCode();
    }
}
