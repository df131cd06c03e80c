/*
 * Runs SPAUploadTask against two local HTTP servers. One is a share host that serves a generated
 * PNG only to the right Authorization token. The other is a PrintUploadServer that checks the API
 * key and stores what it fetches. Each test builds FFImage shares with share() and hands them to
 * upload(), which starts one task per image on the thread pool and pumps the main looper until
 * every listener callback has arrived. The test then checks each image's status fields and the
 * server's stored images. setUp must run before share(), since each link's port comes from the
 * started share host.
 */
package com.elsadex.libs.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.printservice.PrintUploadServer;

/**
 * Cloud images reach the print service as shares: SPAUploadTask hands their url and authorization
 * to the service's "/urls" call, which fetches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SPAUploadTaskTest {
    /**
     * Built fresh for each test with the key "key-7"; upload() posts to its base URL plus
     * "/upload", so the key passed to upload() decides whether the server accepts.
     */
    private PrintUploadServer printService;
    private HttpServer shares;

    @Before
    public void setUp() throws Exception {
        // Registers the png extension so that the .png share links resolve to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        printService = new PrintUploadServer("key-7", "/production");
        // the cloud's share links: a picture for the right token only
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 120×80 image, whose size the first test expects to read back from each uploaded
        // image.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] picture = png.toByteArray();
        // Port 0 lets the system pick a free port, which share() reads back through getAddress().
        shares = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        shares.createContext("/", exchange -> {
            boolean allowed = "token-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the 403 with no body, so a refused share gets headers only.
            exchange.sendResponseHeaders(allowed ? 200 : 403, allowed ? picture.length : -1);
            if (allowed) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(picture);
                }
            }
            exchange.close();
        });
        shares.start();
    }

    @After
    public void tearDown() {
        shares.stop(0);
        printService.stop();
    }

    private FFImage share(String name, String token) throws Exception {
        FFImage image = new FFImage(new URL("http://127.0.0.1:" + shares.getAddress().getPort() + "/share/" + name + ".png"));
        image.setAuthorizationHeader(token);
        return image;
    }

    private List<FFImage> upload(String apiKey, FFImage... images) throws InterruptedException {
        final List<FFImage> done = new ArrayList<>();
        SPAUploadTaskListener listener = new SPAUploadTaskListener() {
            @Override
            public void onUploadSuccess(FFImage image) {
                done.add(image);
            }

            @Override
            public void onUploadFailure(FFImage image) {
                done.add(image);
            }
        };
        for (FFImage image : images) {
            new SPAUploadTask(apiKey, printService.getBaseUrl() + "/upload", image, listener, RuntimeEnvironment.getApplication())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Polls at most 200 times with 25 ms sleeps, about 5 s, idling the main looper each round
        // so callbacks posted there can run. It stops early once there is one callback per image;
        // a task that never reports leaves done short.
        for (int i = 0; i < 200 && done.size() < images.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return done;
    }

    @Test
    public void sharedImagesAreFetchedByTheServiceAndGetItsLocations() throws Exception {
        FFImage first = share("a", "token-1");
        FFImage second = share("b", "token-1");
        FFImage expired = share("c", "token-0");
        // Three callbacks are expected: one for each served share and one for the refused share,
        // each reported through success or failure.
        assertEquals(3, upload("key-7", first, second, expired).size());

        assertEquals(FFImageUploadStatus.FINISHED, first.imageUploadStatus);
        assertEquals(FFImageUploadStatus.FINISHED, second.imageUploadStatus);
        assertTrue(first.getmSPAUrl().startsWith(printService.getBaseUrl() + "/images/"));
        assertEquals(120, first.getImageWidth());
        assertEquals(80, first.getImageHeight());
        assertEquals(2, printService.getStoredImages().size());
        assertEquals(FFImageUploadStatus.FAILED, expired.imageUploadStatus);
        // The share signed with token-0 gets a 403 from the share host, and the test expects its
        // upload to fail with 422.
        assertEquals(422, expired.imageUploadStatusCode);
    }

    @Test
    public void aWrongApiKeyFailsTheUpload() throws Exception {
        FFImage image = share("a", "token-1");
        upload("key-8", image);
        assertEquals(FFImageUploadStatus.FAILED, image.imageUploadStatus);
        // key-8 differs from the server's key-7, so the upload is expected to fail with 401 and
        // nothing is stored.
        assertEquals(401, image.imageUploadStatusCode);
        assertEquals(0, printService.getStoredImages().size());
    }
}
