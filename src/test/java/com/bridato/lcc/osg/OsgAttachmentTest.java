/*
 * Each test starts a local CloudServer, registers one account and builds an OSGOperationFactory at
 * the server's base URL from a configuration that carries a bufferSize of 8. The upload helper
 * runs an upload synchronously and returns the Content the server answered with. The first test
 * downloads the picture by that content's token into another file and compares the bytes; an
 * unknown token must fail with status 404 and leave no file behind. The second test clears the
 * device uid and expects a metadata fetch to report an error through its callback.
 */
package com.bridato.lcc.osg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;
import com.bridato.lcc.osg.model.Content;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A message attachment stored in the object store and fetched back, as the message backup does.
 */
@RunWith(RobolectricTestRunner.class)
public class OsgAttachmentTest {

    private CloudServer server;
    private OSGOperationFactory factory;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("lcid-9", "+15550109", "refresh-9");
        MapConfiguration configuration = new MapConfiguration(server.baseUrl(), true);
        // This is put before the configuration is handed to createPlatform and to the factory.
        configuration.put("bufferSize", "8");
        Platform platform = AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration);
        factory = new OSGOperationFactory(platform, configuration, null, null);
        factory.setDeviceUid("lcid-9");
        // The device uid takes the account id and the user uid takes the access token issued for
        // it. The second test clears the device uid to reach the failure case.
        factory.setUserUid(server.issueAccessToken("lcid-9"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void attachmentsGoUpAndComeBack() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File picture = new File(dir, "picture.jpg");
        // The text is all ASCII, so its 35 characters are 35 bytes. That is the size asserted for
        // the first upload.
        Files.write(picture.toPath(), "not really a jpeg, but twenty-nine+".getBytes(StandardCharsets.UTF_8));
        File note = new File(dir, "note.txt");
        Files.write(note.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        Content first = upload(picture, "image/jpeg");
        Content second = upload(note, "text/plain");
        assertEquals(Long.valueOf(35), first.getSize());
        assertEquals("text/plain", second.getContentType());

        File back = new File(dir, "back.jpg");
        ResultCallback fetched = new ResultCallback();
        // The token comes from the first upload. The bytes written to back.jpg are then compared
        // with the original file on disk.
        factory.download(first.getContentToken(), back.getPath(), null, fetched).run();
        assertNull(fetched.error);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(back.toPath()));

        // A token the store never gave out is not found.
        ResultCallback missing = new ResultCallback();
        factory.download("no-such-token", new File(dir, "none").getPath(), null, missing).run();
        assertEquals(404, ((LCCException) missing.error).getStatusCode());
        // A failed download must not leave a partial or empty file at the target path.
        assertFalse(new File(dir, "none").exists());
    }

    @Test
    public void metadataAskedBeforeTheDeviceIsKnownReportsTheFailure() {
        // The app's factory has no device uid until the sign-in gives it one.
        factory.setDeviceUid(null);
        FetchMetadataOperation fetch = new FetchMetadataOperation(factory);
        // The operation is built directly rather than through the factory, so its uid and callback
        // fields are set by hand before run().
        fetch.uid = "some-token";
        ResultCallback callback = new ResultCallback();
        fetch.callback = callback;
        fetch.run();
        assertNotNull(callback.error);
    }

    /**
     * The helper asserts no error, so a failed upload stops the test at that point instead of
     * failing later on the cast to Content.
     */
    private Content upload(File file, String contentType) {
        ResultCallback uploaded = new ResultCallback();
        factory.upload(file.getPath(), contentType, true, null, uploaded).run();
        assertNull(uploaded.error);
        return (Content) uploaded.response.getResult();
    }
}
