/*
 * Makes public shares through the share operation factory against a local CloudServer and checks
 * the returned share, its link, the outbound listing and the share count. setUp registers one
 * account and gives the factory that account's uid and an issued access token, with the
 * authorization header on, so every operation runs as that user. Each operation runs synchronously
 * and is read back from its ResultCallback. Shares made earlier in a test are counted by later
 * calls in the same test.
 */
package com.bridato.lcc.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.cs.model.Count;
import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.Shares;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.rest.RESTException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A public share of two files made through the share factory, as the app's share link is made,
 * and the link it returns opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CsShareLinkTest {

    private CloudServer server;
    private CSOperationFactory factory;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("lcid-7", "+15550107", "refresh-7");
        MapConfiguration configuration = new MapConfiguration(server.baseUrl(), true);
        Platform platform = AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration);
        factory = new CSOperationFactory(platform, configuration, null, null);
        factory.setUserUid("lcid-7");
        factory.setToken(server.issueAccessToken("lcid-7"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void publicShareComesBackWithAWorkingLink() throws Exception {
        Share share = new Share();
        share.setType("public");
        share.setExpiration(0);
        share.getResources().add(resource("beach.jpg", "/2024/beach.jpg"));
        share.getResources().add(resource("dune.jpg", "/2024/dune.jpg"));

        ResultCallback made = new ResultCallback();
        // No extra options; run() fills made before it returns.
        factory.putShare(share, null, made).run();
        assertNull(made.error);
        // The answer echoes the share with its new uid, the resources in the order added, and its
        // links.
        Share answer = (Share) made.response.getObject();
        assertNotNull(answer.getShareUid());
        assertEquals(2, answer.getResources().size());
        assertEquals("dune.jpg", ((Resource) answer.getResources().elementAt(1)).getName());
        Link link = (Link) answer.getLinks().elementAt(0);
        assertEquals("public", link.getRel());

        // The link is fetched with a plain HTTP request and no token, and the page must name a
        // shared file.
        HttpURLConnection c = (HttpURLConnection) new URL(link.getHref()).openConnection();
        assertEquals(200, c.getResponseCode());
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("beach.jpg"));

        // The share is listed among the caller's outbound shares.
        ResultCallback listed = new ResultCallback();
        // Only one share exists so far, the one just made.
        factory.getShares(null, "outbound", null, null, 25, null, listed).run();
        assertNull(listed.error);
        Shares shares = (Shares) listed.response.getObject();
        assertEquals(1, shares.getShares().size());
        assertEquals(answer.getShareUid(), ((Share) shares.getShares().elementAt(0)).getShareUid());

        // A share of nothing is refused.
        Share empty = new Share();
        empty.setType("public");
        ResultCallback refused = new ResultCallback();
        factory.putShare(empty, null, refused).run();
        // This refusal arrives as a RESTException rather than an LCCException, still with status
        // 400.
        assertEquals(400, ((RESTException) refused.error).getStatusCode());
    }

    @Test
    public void shareCountKeepsToTheDates() throws Exception {
        Share share = new Share();
        share.setType("public");
        share.getResources().add(resource("beach.jpg", "/2024/beach.jpg"));
        ResultCallback made = new ResultCallback();
        factory.putShare(share, null, made).run();
        assertNull(made.error);

        // 3600000 ms is one hour; the share was made moments ago, so a bound an hour back excludes
        // it and the count drops from 1 to 0.
        Date hourAgo = new Date(System.currentTimeMillis() - 3600000L);
        ResultCallback all = new ResultCallback();
        factory.getShareCount(null, "outbound", null, null, null, all).run();
        assertEquals(Integer.valueOf(1), ((Count) all.response.getObject()).getCount());
        // shares made no later than an hour ago: the one just made is not among them
        ResultCallback older = new ResultCallback();
        factory.getShareCount(null, "outbound", hourAgo, null, null, older).run();
        assertNull(older.error);
        assertEquals(Integer.valueOf(0), ((Count) older.response.getObject()).getCount());
    }

    /**
     * Builds a file resource of type image/jpeg from a name and a path.
     */
    private static Resource resource(String name, String path) {
        Resource r = new Resource();
        r.setType("file");
        r.setName(name);
        r.setPath(path);
        r.setMimeType("image/jpeg");
        return r;
    }
}
