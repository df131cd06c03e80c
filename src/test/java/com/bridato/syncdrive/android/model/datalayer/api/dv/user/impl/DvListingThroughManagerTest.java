package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RemoteFolderRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.snc.CloudModelGraph;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage jobs through the app's own managers and the cloud transport, for a signed-in user
 * against the cloud stand-in (its address from the downloaded snc configuration): two files'
 * bytes uploaded as content through ContentManagerImpl answer their content tokens; once the
 * files are made of them, RemoteFolderManagerImpl lists the folder with both; a folder that is
 * not there is refused with the server's 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DvListingThroughManagerTest {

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

        // a signed-in user: the credentials the sign-in stores
        cloud.addAccount("lcid-ann", "5550101", "refresh-ann");
        accessToken = cloud.issueAccessToken("lcid-ann");
        graph.authenticationStorage.setDvUserUid("lcid-ann");
        graph.authenticationStorage.setContextToken("refresh-ann");
        graph.authenticationStorage.setShortLivedToken(accessToken);
        authenticationManager = new ATPAuthenticationManagerImpl(null, graph.apiConfigManager, graph.context,
                graph.log, null, graph.authenticationStorage, new TextUtils(), new ThreadUtils());
        assertEquals(201, call("POST", graph.apiConfigManager.getServerHost() + "user/lcid-ann/repository?name=photos",
                null));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void uploadedFilesAreListedThroughTheFolderManager() throws Exception {
        ContentManagerImpl contents = new ContentManagerImpl(graph.log, graph.apiConfigManager,
                authenticationManager, graph.transport, graph.requestBuilder, graph.requestDataFactory,
                new XmlContentParserFactory(() -> graph.converter, () -> graph.log),
                new XmlFileParserFactory(() -> graph.converter, () -> graph.log), null);
        contents.initialize();
        ContentResponse beach = upload(contents, "beach.jpg", "beach sand and sea");
        ContentResponse dunes = upload(contents, "dunes.jpg", "dunes");
        assertEquals(18L, beach.getSize());
        assertEquals(5L, dunes.getSize());
        String dv = graph.apiConfigManager.getServerHost() + "user/lcid-ann/repository/photos/file";
        assertEquals(201, call("POST", dv, "<files xmlns=\"http://dv.bridato.com/ns/1.0\">"
                + file("beach.jpg", beach.getContentToken()) + file("dunes.jpg", dunes.getContentToken())
                + "</files>"));

        FolderNode folder = folderManager().getFolder(photos(), folder("/Pictures"));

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
            folderManager().getFolder(photos(), folder("/Holidays"));
            fail("a folder that is not there was listed");
        } catch (ModelException e) {
            assertEquals("404", e.getCode());
        }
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

    private static ItemRepositoryQuery photos() {
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.setRepository("photos");
        return query;
    }

    private static FolderDetailQueryParameters folder(String path) {
        FolderDetailQueryParameters params = new FolderDetailQueryParameters();
        params.setListOfBranches(Collections.singletonList(new Path(path)));
        params.setCount(10);
        params.setPage(1);
        return params;
    }

    /** One chunk of the file, as the upload sends it. */
    private ContentResponse upload(ContentManagerImpl contents, String name, String text) throws Exception {
        File file = new File(graph.context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ContentCreateRequestOkHttp request = new ContentCreateRequestOkHttp(raf.getChannel(), 0, text.length());
            request.setFilename(file.getPath());
            return contents.createContent(request);
        }
    }

    private static String file(String name, String token) {
        return "<file><name>" + name + "</name><parentPath>/Pictures</parentPath><contentToken>" + token
                + "</contentToken></file>";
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
