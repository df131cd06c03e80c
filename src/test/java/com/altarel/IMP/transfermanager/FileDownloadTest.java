/*
 * Starts a one-shot HTTP server on a loopback ephemeral port that answers its first request with a
 * 404 and a nine-byte HTML body. It then runs a FileDownload against that server directly on the
 * test thread. The test checks that the response code is recorded and that the target file,
 * created empty beforehand, is still empty. The server thread and the download meet only through
 * the socket, and join waits for the server thread to finish before the listening socket is
 * closed.
 */
package com.altarel.IMP.transfermanager;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // as the SDK's host does before any transfer
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    /** A server error's page is not written into the file being downloaded. */
    @Test
    public void errorPageIsNotWrittenToTarget() throws Exception {
        // Port 0 asks the system for any free port; the download's URL reads it back through
        // getLocalPort.
        final ServerSocket server = new ServerSocket(0);
        Thread serve = new Thread() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    String line;
                    // Reads request lines until the blank line that ends the headers, or until the
                    // client closes the stream and readLine returns null.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // skip the request
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length 9 matches the nine bytes of "not found", and Connection:
                    // close ends the exchange once the body is sent.
                    out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\nContent-Length: 9\r\n"
                            + "Connection: close\r\n\r\nnot found").getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        };
        serve.start();

        // newFile creates an empty file, so a length of 0 afterwards means no bytes of the error
        // page reached it.
        File target = folder.newFile("photo.jpg");
        FileDownload download = new FileDownload(new URL("http://127.0.0.1:" + server.getLocalPort() + "/photo.jpg"),
                URL.fromFile(target));
        download.run();
        // Waits at most ten seconds, so a server thread that never gets a connection cannot hang
        // the test.
        serve.join(10000);
        server.close();

        assertEquals(404, download.getResponseCode());
        assertEquals(0L, target.length());
    }
}
