/*
 * Sets up a signed-in user against a CloudServer for the dv tests and hands them the app's own
 * storage managers plus direct HTTP access. The tests call downloadConfiguration first, so
 * ApiConfigManager holds the server host before any URL is built. The constructor registers the
 * account on the server and writes its uid, refresh token and a newly issued access token into
 * AuthenticationStorage, where the managers taken from AppGraph find them. upload sends bytes
 * through ContentManager.createContent, while call sends requests with the same token straight to
 * the service, for setup the managers do not cover.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import cloud.CloudServer;

import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * A signed-in user of the cloud stand-in, as the dv tests share them: the credentials the sign-in
 * stores, put into the running app's own storage, and the app's storage managers for it from
 * SyncDrive's graph.
 */
public final class DvTestSupport {

    /**
     * Issued by the server for this account; call sends it in every Authorization header.
     */
    public final String accessToken;
    /**
     * Taken from the app graph, so the host read here is the one the downloaded configuration set.
     */
    public final ApiConfigManager apiConfigManager = AppGraph.get(ApiConfigManager.class);

    /** The credentials the sign-in stores, for an account the stand-in knows. */
    public DvTestSupport(CloudServer cloud, String lcid, String mdn, String refresh) {
        cloud.addAccount(lcid, mdn, refresh);
        accessToken = cloud.issueAccessToken(lcid);
        AuthenticationStorage authenticationStorage = AppGraph.get(AuthenticationStorage.class);
        authenticationStorage.setDvUserUid(lcid);
        authenticationStorage.setContextToken(refresh);
        // The three values stored together make the app's managers act as this user without
        // running a sign-in.
        authenticationStorage.setShortLivedToken(accessToken);
    }

    /** The configuration the sign-in downloads, naming the stand-in's servers. */
    public static void downloadConfiguration(CloudServer cloud) throws Exception {
        AppGraph.get(SncConfiguration.class).setDefaultConfigUrl(cloud.configUrl());
        AppGraph.get(ApiConfigUpdater.class).downloadConfig(false);
    }

    public ContentManager contentManager() {
        // initialize runs before the manager is handed out, so callers can upload at once.
        ContentManager contents = AppGraph.get(ContentManagerFactory.class).create(null);
        contents.initialize();
        return contents;
    }

    public RemoteFolderManager folderManager() {
        // The key joins the Named qualifier "non-sync" with the interface name, choosing that
        // binding of RemoteFolderManager.
        return (RemoteFolderManager) AppGraph.get("@javax.inject.Named(\"non-sync\")/" + RemoteFolderManager.class.getName());
    }

    public static ItemRepositoryQuery repository(String name) {
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.setRepository(name);
        return query;
    }

    /**
     * One branch path, first page of up to 10 items, which covers the few files these tests list.
     */
    public static FolderDetailQueryParameters folder(String path) {
        FolderDetailQueryParameters params = new FolderDetailQueryParameters();
        params.setListOfBranches(Collections.singletonList(new Path(path)));
        params.setCount(10);
        params.setPage(1);
        return params;
    }

    /** One chunk of the file, as the upload sends it. */
    public ContentResponse upload(ContentManager contents, String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The length passed is text.length(), which equals the UTF-8 byte count only for
            // single-byte text; "dunes" gives 5, the size the listing test expects back.
            ContentCreateRequestOkHttp request = new ContentCreateRequestOkHttp(raf.getChannel(), 0, text.length());
            request.setFilename(file.getPath());
            return contents.createContent(request);
        }
    }

    /** A request of the user's straight to the storage service; answers its status. */
    public int call(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The access token goes in the header as token="..." with authVersion "1.0".
        connection.setRequestProperty("Authorization", "NWB token=\"" + accessToken + "\" authVersion=\"1.0\"");
        // A null body sends no payload and no Content-Type, as the repository-creating POST needs.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/vnd.bridato.dv-1.14+xml");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns error statuses such as 404 as plain numbers rather than
        // throwing, so callers can assert them.
        return connection.getResponseCode();
    }
}
