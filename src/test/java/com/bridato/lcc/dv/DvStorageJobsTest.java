/*
 * Exercises the storage operations against a local CloudServer with one account and two
 * repositories, photos and music, made in setUp. upload() is the shared path for test data: it
 * sends each text as content, collects the content tokens, then makes the files from them in one
 * uploadFiles call. Later calls read what earlier ones made in the same test, so listings,
 * downloads and deletes see the files upload() placed. Some operations come from factory methods,
 * others are built by setting public fields before run(); each runs synchronously and leaves its
 * outcome in a ResultCallback.
 */
package com.bridato.lcc.dv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.http.Hex;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.dv.model.Attribute;
import com.bridato.lcc.dv.model.Commands;
import com.bridato.lcc.dv.model.Content;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Repositories;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.lcc.dv.model.StoreFile;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The storage jobs of the library against the stand-in cloud: upload files (content, then the
 * files made of it), list the repositories and the files of one, download a file's metadata and
 * bytes, delete files.
 */
@RunWith(RobolectricTestRunner.class)
public class DvStorageJobsTest {

    private CloudServer server;
    private Platform platform;
    private DVOperationFactory factory;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("lcid-1", "+15550101", "refresh-1");
        // The platform and the factory get separate but equal configurations: the /dv path with
        // the authorization header on.
        platform = AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(),
                new MapConfiguration(server.baseUrl() + "/dv", true));
        factory = new DVOperationFactory(platform, new MapConfiguration(server.baseUrl() + "/dv", true), null, null, null);
        factory.setClientId("lcid-1");
        // The token is issued for lcid-1, the same uid the factory sends as client id.
        factory.setAuthToken(server.issueAccessToken("lcid-1"));
        // Every test finds both repositories; the uploads all go into photos.
        createRepository("photos");
        createRepository("music");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedFilesAreListedInTheirRepository() throws Exception {
        // Names and texts alternate; the second text is 22 UTF-8 bytes, which comes back as the
        // size.
        Files made = upload("/2024", "a.jpg", "first picture", "b.jpg", "second picture, longer");
        assertEquals(2, made.getFiles().size());
        com.bridato.lcc.dv.model.File b = (com.bridato.lcc.dv.model.File) made.getFiles().elementAt(1);
        assertEquals("/2024", b.getParentPath());
        assertEquals(Long.valueOf(22), b.getSize());
        // The hex SHA-256 of the text, the same one upload() sent with the content.
        assertEquals(sha256("second picture, longer"), b.getChecksum());

        ResultCallback repos = new ResultCallback();
        factory.getUserRepository(null, repos).run();
        Vector list = ((Repositories) repos.response.getBody()).getRepositories();
        assertEquals(2, list.size());
        // The server lists music first although it was made after photos.
        assertEquals("music", ((Repository) list.elementAt(0)).getName());

        ResultCallback listing = new ResultCallback();
        factory.fullSync("photos", null, listing).run();
        Commands commands = (Commands) listing.response.getBody();
        // One folder, /2024, and the two files come back for photos.
        assertEquals(1, commands.getStoreFolders().size());
        assertEquals(2, commands.getStoreFiles().size());
        assertEquals("/2024/a.jpg", ((StoreFile) commands.getStoreFiles().elementAt(0)).getPath());
        assertEquals("photos", ((StoreFile) commands.getStoreFiles().elementAt(0)).getRepository());

        // A file whose content was never uploaded is refused with the server's error.
        com.bridato.lcc.dv.model.File bad = new com.bridato.lcc.dv.model.File();
        bad.setName("c.jpg");
        bad.setContentToken("no-such-token");
        Files request = new Files();
        request.add("file", bad);
        ResultCallback refused = new ResultCallback();
        factory.uploadFiles("photos", request, null, null, null, null, refused).run();
        LCCException e = (LCCException) refused.error;
        assertEquals(400, e.getStatusCode());
        // The failure carries the status and a parsed error list whose first entry has code 4004.
        assertEquals(Integer.valueOf(4004),
                ((com.bridato.lcc.dv.model.Error) ((Errors) e.getObject()).getErrors().elementAt(0)).getCode());
    }

    @Test
    public void downloadGetsMetadataThenTheBytes() throws Exception {
        upload("/", "song.mp3", "la la la la", "talk.mp3", "words words");

        ResultCallback meta = new ResultCallback();
        // Metadata only: the response lists both named files without their bytes.
        factory.downloadFile("photos", new String[] {"/song.mp3", "/talk.mp3"}, null, false, null, meta).run();
        Vector files = ((Files) meta.response.getBody()).getFiles();
        assertEquals(2, files.size());
        com.bridato.lcc.dv.model.File song = (com.bridato.lcc.dv.model.File) files.elementAt(0);
        assertEquals("song.mp3", song.getName());

        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        ResultCallback bytes = new ResultCallback();
        // Writes to a file in the app's cache directory, given the checksum from the metadata
        // call; the file's bytes are then compared with the uploaded text.
        new DownloadOperation(factory, platform.getFileStreamFactory(), factory.dispatcher, factory.httpUtils, null,
                local.getPath(), null, "/song.mp3", null, null, null, bytes, 4, "photos", song.getChecksum(),
                platform.getLog(), platform).run();
        assertNull(bytes.error);
        assertArrayEquals("la la la la".getBytes(StandardCharsets.UTF_8), java.nio.file.Files.readAllBytes(local.toPath()));

        // A path the repository does not hold fails the whole request.
        ResultCallback missing = new ResultCallback();
        factory.downloadFile("photos", new String[] {"/song.mp3", "/gone.mp3"}, null, false, null, missing).run();
        assertEquals(404, ((LCCException) missing.error).getStatusCode());
    }

    @Test
    public void deleteRemovesTheFilesNamed() throws Exception {
        upload("/docs", "one.txt", "1", "two.txt", "22");

        ResultCallback deleted = runDelete("/docs/one.txt");
        // The delete answers 200 and a later full sync shows only the other file.
        assertEquals(200, deleted.response.getStatusCode());
        ResultCallback listing = new ResultCallback();
        factory.fullSync("photos", null, listing).run();
        Vector left = ((Commands) listing.response.getBody()).getStoreFiles();
        assertEquals(1, left.size());
        assertEquals("/docs/two.txt", ((StoreFile) left.elementAt(0)).getPath());

        ResultCallback again = runDelete("/docs/one.txt");
        // Deleting the same path again gives 404 rather than succeeding quietly.
        assertEquals(404, ((LCCException) again.error).getStatusCode());
    }

    @Test
    public void uploadOperationSendsALocalFileInParts() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.txt");
        java.nio.file.Files.write(local.toPath(), "twenty bytes of text".getBytes(StandardCharsets.UTF_8));
        // Built with no arguments, so the test sets the factory, dispatcher, HTTP helpers,
        // platform, log and file details itself before run().
        UploadOperation op = new UploadOperation();
        op.factory = factory;
        op.dispatcher = factory.dispatcher;
        op.httpUtils = factory.httpUtils;
        op.platform = platform;
        op.log = platform.getLog();
        op.blocks = new Vector();
        // The text is 20 bytes, so blocks of 8 split it 8 + 8 + 4, read 4 bytes at a time.
        op.blockSize = 8;
        op.readBufferSize = 4;
        op.parentFolderId = "photos";
        op.fileName = "clip.txt";
        op.localFilePath = local.getPath();
        // Empty attribute arrays rather than null.
        op.clientAttributes = new Attribute[0];
        op.systemAttributes = new Attribute[0];
        ResultCallback uploaded = new ResultCallback();
        op.callback = uploaded;
        op.run();
        assertNull(uploaded.error);
        // The body is the file made; its size and checksum match the local text.
        com.bridato.lcc.dv.model.File made = (com.bridato.lcc.dv.model.File) uploaded.response.getBody();
        assertEquals(Long.valueOf(20), made.getSize());
        assertEquals(sha256("twenty bytes of text"), made.getChecksum());
    }

    @Test
    public void aContentQueryForAFileNoLongerThereReportsTheFailure() {
        // The local file was removed before its content could be looked up.
        QueryContentOperation query = new QueryContentOperation(factory);
        // The path is in the cache directory but no file was ever written there, so the query has
        // nothing to read.
        query.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg").getPath();
        ResultCallback callback = new ResultCallback();
        query.callback = callback;
        query.run();
        assertNotNull(callback.error);
    }

    /** The repository create operation of the factory (a PUT of the repository), as a first login makes them. */
    private void createRepository(String name) {
        ResultCallback callback = new ResultCallback();
        PutRepositoryOperation op = new PutRepositoryOperation(factory);
        op.repos = new Repository();
        op.repos.setName(name);
        op.callback = callback;
        // Fails at once if a repository can't be made, so no test starts without both.
        op.run();
        assertNull(callback.error);
    }

    /** The delete operation of the factory, for the files of the photos repository. */
    private ResultCallback runDelete(String path) {
        ResultCallback callback = new ResultCallback();
        DeleteFilesOperation op = new DeleteFilesOperation(factory);
        // The uid is the repository name.
        op.uid = "photos";
        op.files = new String[] {path};
        op.callback = callback;
        op.run();
        return callback;
    }

    /** Uploads the content of each named text, then makes the files of it in parent. */
    private Files upload(String parent, String... namesAndTexts) throws Exception {
        Files request = new Files();
        // Steps by two over name and text pairs; an odd count would read past the end at i + 1.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            // A one-element array holds the response because the anonymous callback can only
            // capture effectively final locals; the call runs synchronously, so answer[0] is set
            // before it is read.
            final RESTResponse[] answer = new RESTResponse[1];
            new com.bridato.lcc.dv.user.useruid.Content(factory.dispatcher, factory.httpUtils,
                    factory.getDefaultServer(), null, null, "lcid-1").createOperation(false, null, new RESTCallback() {
                        @Override
                        public void onResponse(RESTResponse response) {
                            answer[0] = response;
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Any content upload error fails the test at once.
                            throw new AssertionError(t);
                        }
                    }, factory.getAuthToken(), new ByteArrayInputStream(data), data.length, "application/octet-stream",
                    sha256(namesAndTexts[i + 1]), String.valueOf(data.length), null, factory.getContentType()).run();
            com.bridato.lcc.dv.model.File file = new com.bridato.lcc.dv.model.File();
            file.setName(namesAndTexts[i]);
            file.setParentPath(parent);
            // The token the server returned for the content links the new file to those bytes.
            file.setContentToken(((Content) answer[0].getBody()).getToken());
            request.add("file", file);
        }
        ResultCallback made = new ResultCallback();
        // All files go into photos in one request, and the Files returned come back in request
        // order.
        factory.uploadFiles("photos", request, null, null, null, null, made).run();
        assertNull(made.error);
        assertTrue(made.response.getBody() instanceof Files);
        return (Files) made.response.getBody();
    }

    private static String sha256(String text) throws Exception {
        // Hex of the SHA-256 digest of the UTF-8 bytes, in the form the server returns as a
        // checksum.
        return Hex.encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), false);
    }
}
