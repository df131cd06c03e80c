/*
 * Runs an account against the CloudServer started for each test, using plain HttpURLConnection
 * requests whose raw answers go straight to the XML parsers. setUp provisions an account, trades
 * its refresh token for an access token and creates the photos repository. Every later request
 * goes through call, which adds the Authorization header once that token is set. Content upload
 * answers are parsed by XmlContentParser, the folder listing by XmlFolderParser and a 404 body by
 * XmlDvErrorsParser. A third test drives the shared Converter's date parsing from two threads at
 * once.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The storage answers the data layer reads while uploading and listing, parsed alone (the
 * managers' own upload and listing are DvListingThroughManagerTest): content uploaded to the cloud stand-in comes back as a content token through
 * XmlContentParser, the folder listing of the files made of it parses through XmlFolderParser into
 * the file nodes the gallery shows, and a listing of a folder that is not there parses through
 * XmlDvErrorsParser into the server's error.
 */
@RunWith(RobolectricTestRunner.class)
public class DvFolderListingParseTest {

    /**
     * Started before each test and stopped after it, so no account, repository or upload carries
     * over between tests.
     */
    private CloudServer cloud;
    private Converter converter;
    private Log log;
    /**
     * Base URL of the provisioned user's dv resources, built in setUp from the server's base URL
     * and the account's lcid.
     */
    private String dv;
    /**
     * Stays null during setUp's first two calls, so those go out without an Authorization header;
     * every call after it is set carries the token.
     */
    private String accessToken;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        log = AppGraph.get(Log.class);
        converter = AppGraph.get(Converter.class);

        // Provisioning answers with JSON holding the lcid and a refresh token; text fails the test
        // unless the status is 2xx.
        JSONObject account = new JSONObject(text(call("POST", cloud.baseUrl() + "/atp/provision?msisdn=5550100", null)));
        String lcid = account.getString("lcid");
        JSONObject token = new JSONObject(text(call("POST", cloud.baseUrl() + "/atp/oauth2/token?grant_type=refresh_token&username="
                + lcid + "&refresh_token=" + account.getString("refresh_token"), null)));
        accessToken = token.getString("access_token");
        dv = cloud.baseUrl() + "/dv/user/" + lcid;
        // Dividing the status by 100 accepts any 2xx code, e.g. 201 / 100 = 2.
        assertEquals(2, call("POST", dv + "/repository?name=photos", null).getResponseCode() / 100);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void uploadedFilesAreListedWithTheirContent() throws Exception {
        // The uploaded texts are 18 and 5 characters long, which is what the listing's sizes are
        // checked against below.
        String beach = upload("beach sand and sea");
        String dunes = upload("dunes");
        assertEquals(2, call("POST", dv + "/repository/photos/file",
                "<files xmlns=\"http://dv.bridato.com/ns/1.0\">" + file("beach.jpg", "/Pictures", beach)
                        + file("dunes.jpg", "/Pictures", dunes) + "</files>").getResponseCode() / 100);

        // Sorted by name descending, so dunes.jpg is expected before beach.jpg.
        HttpURLConnection listing = call("GET", dv + "/repository/photos/folder?path="
                + URLEncoder.encode("/Pictures", "UTF-8") + "&start=1&count=10&sort=name+desc", null);
        assertEquals(200, listing.getResponseCode());
        FolderNode folder = new XmlFolderParser(converter, log, listing.getInputStream()).parseFolder();

        assertEquals("Pictures", folder.getFileName());
        // The total is read through a static accessor on the parser class, not from the returned
        // FolderNode, so it reflects state the class holds after parseFolder.
        assertEquals(2, XmlFolderParser.getTotalCount());
        List<FileNode> files = folder.getFiles();
        assertEquals(2, files.size());
        FileNode first = files.get(0);
        assertEquals("dunes.jpg", first.getFileName());
        assertEquals("/Pictures", first.getPath().getPath());
        // 5 is the length of "dunes"; the beach file below has 18.
        assertEquals(5L, first.getSize());
        assertEquals(dunes, first.getContentToken());
        assertEquals("jpg", first.getExtension());
        assertEquals("photos", first.getRepository());
        assertNotNull(first.getCreatedDate());
        assertEquals(beach, files.get(1).getContentToken());
        assertEquals(18L, files.get(1).getSize());
    }

    @Test
    public void aFolderThatIsNotThereGivesTheServersError() throws Exception {
        // %2F is the URL-encoded '/', so the path asked for is /Holidays, a folder nothing was
        // uploaded to.
        HttpURLConnection listing = call("GET", dv + "/repository/photos/folder?path=%2FHolidays", null);
        assertEquals(404, listing.getResponseCode());
        // A 4xx answer's body is read from getErrorStream, since getInputStream throws for an
        // error status.
        Map<String, String> errors = new XmlDvErrorsParser(converter, log, listing.getErrorStream()).parseErrors();
        assertEquals(1, errors.size());
        // Errors come back keyed by the server's code, here 4042, with a message that names the
        // missing path.
        assertTrue(errors.get("4042").contains("/Holidays"));
    }

    @Test
    public void twoListingsParsedAtOnceKeepTheirDates() throws Exception {
        // the app's one converter, read by two listings' parsers at the same time
        final String[] dates = {"2024-03-05T10:20:30.123Z", "2019-11-28T01:02:03.456Z"};
        // Both expected dates come from the same converter on this thread before any reader
        // starts, so a corrupted parse shows up as a mismatch.
        final Date[] expected = {converter.parseDate(dates[0]), converter.parseDate(dates[1])};
        // A CopyOnWriteArrayList lets both threads add without further locking; once it is
        // non-empty, both loops stop early.
        final List<String> wrong = new CopyOnWriteArrayList<>();
        Thread[] readers = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int which = t;
            readers[t] = new Thread(() -> {
                // Up to 20000 parses per thread, ending as soon as either thread has recorded a
                // failure.
                for (int i = 0; i < 20000 && wrong.isEmpty(); i++) {
                    try {
                        if (!expected[which].equals(converter.parseDate(dates[which]))) {
                            wrong.add(dates[which]);
                        }
                    } catch (Exception e) {
                        // An exception thrown inside a reader thread would not reach join or fail
                        // the test, so it is recorded as a failure instead.
                        wrong.add(e.toString());
                    }
                }
            });
            readers[t].start();
        }
        for (Thread reader : readers) {
            reader.join();
        }
        // On failure the message lists the mismatching date strings or exception texts.
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    /** Uploads the text as content and returns its token, as the upload answer gives it. */
    private String upload(String text) throws Exception {
        HttpURLConnection connection = call("POST", dv + "/content", text);
        assertEquals(2, connection.getResponseCode() / 100);
        // The size is compared with text.length(), which equals the UTF-8 byte count only because
        // the test texts are ASCII.
        ContentResponse content = new XmlContentParser(converter, log, connection.getInputStream()).parseContent();
        assertEquals(text.length(), content.getSize());
        return content.getContentToken();
    }

    /**
     * Builds one file entry for the registration body; name, parent and token are inserted without
     * XML escaping, so they must not contain markup characters.
     */
    private static String file(String name, String parent, String token) {
        return "<file><name>" + name + "</name><parentPath>" + parent + "</parentPath><contentToken>" + token
                + "</contentToken></file>";
    }

    /**
     * Only prepares the request and writes any body; the exchange completes when the caller reads
     * the response code or a stream, and nothing is disconnected here.
     */
    private HttpURLConnection call(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "NWB token=\"" + accessToken + "\" authVersion=\"1.0\"");
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/vnd.bridato.dv-1.14+xml");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception {
        // Same 2xx check as elsewhere; the whole body is then copied into memory and decoded as
        // UTF-8.
        assertEquals(2, connection.getResponseCode() / 100);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
