package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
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

/** A signed-in user of the cloud stand-in, and the app's storage managers for it, as the dv tests share them. */
public final class DvTestSupport {

    public final CloudModelGraph graph;
    public final String accessToken;
    public final ATPAuthenticationManagerImpl authenticationManager;

    /** The credentials the sign-in stores, for an account the stand-in knows. */
    public DvTestSupport(CloudModelGraph graph, CloudServer cloud, String lcid, String mdn, String refresh) {
        this.graph = graph;
        cloud.addAccount(lcid, mdn, refresh);
        accessToken = cloud.issueAccessToken(lcid);
        graph.authenticationStorage.setDvUserUid(lcid);
        graph.authenticationStorage.setContextToken(refresh);
        graph.authenticationStorage.setShortLivedToken(accessToken);
        authenticationManager = new ATPAuthenticationManagerImpl(null, graph.apiConfigManager, graph.context,
                graph.log, null, graph.authenticationStorage, new TextUtils(), new ThreadUtils());
    }

    public ContentManagerImpl contentManager() throws Exception {
        ContentManagerImpl contents = new ContentManagerImpl(graph.log, graph.apiConfigManager,
                authenticationManager, graph.transport, graph.requestBuilder, graph.requestDataFactory,
                new XmlContentParserFactory(() -> graph.converter, () -> graph.log),
                new XmlFileParserFactory(() -> graph.converter, () -> graph.log), null);
        contents.initialize();
        return contents;
    }

    public RemoteFolderManagerImpl folderManager() {
        PreferencesEndPointImpl preferences = new PreferencesEndPointImpl(graph.context, "syncdrive");
        return new RemoteFolderManagerImpl(graph.apiConfigManager, authenticationManager, graph.log,
                new XmlFolderParserFactory(() -> graph.converter, () -> graph.log),
                new XmlFolderListParserFactory(() -> graph.converter, () -> graph.log),
                new ShareStateManager(graph.log, graph.context, preferences, graph.apiConfigManager, null),
                new ShareUnsyncHandler(graph.log, preferences, new LooperUtils()),
                new RemoteFolderRequestBuilder(graph.requestDataFactory, null, graph.converter), graph.transport,
                graph.streamUtil);
    }

    public static ItemRepositoryQuery repository(String name) {
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.setRepository(name);
        return query;
    }

    public static FolderDetailQueryParameters folder(String path) {
        FolderDetailQueryParameters params = new FolderDetailQueryParameters();
        params.setListOfBranches(Collections.singletonList(new Path(path)));
        params.setCount(10);
        params.setPage(1);
        return params;
    }

    /** One chunk of the file, as the upload sends it. */
    public ContentResponse upload(ContentManagerImpl contents, String name, String text) throws Exception {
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

    /** A request of the user's straight to the storage service; answers its status. */
    public int call(String method, String url, String body) throws Exception {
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
