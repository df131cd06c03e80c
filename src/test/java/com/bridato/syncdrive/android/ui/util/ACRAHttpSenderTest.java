/*
 * Runs ACRAHttpSender against a local JDK HttpServer that records each request as one line:
 * method, path, the X-API-TOKEN, X-API-LCID and X-Client-Platform headers, then the body.
 * ACRAUtils carries the report URL, the device info and the credentials that the sender is built
 * with. Calling setCredentials between the two sends is what turns the second send into a post.
 * The server is stopped in finally so that its port and thread don't outlive a failed assertion.
 */
package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonia.android.util.Log;
import com.sun.net.httpserver.HttpServer;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A crash report goes to the report server only once the user's credentials are known, with them in its headers. */
@RunWith(RobolectricTestRunner.class)
public class ACRAHttpSenderTest {

    @Test
    public void crashReportIsPostedWithTheUsersCredentials() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the report URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The handler runs on the server's thread, so it adds to the list under the list's
            // lock.
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("X-API-TOKEN") + " "
                        + exchange.getRequestHeaders().getFirst("X-API-LCID") + " "
                        + exchange.getRequestHeaders().getFirst("X-Client-Platform") + " "
                        + body.toString(StandardCharsets.UTF_8));
            }
            // A length of -1 means no response body; closing the exchange ends the request so the
            // sender's call can return.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Log log = AppGraph.get(Log.class);
            ACRAUtils acraUtils = new ACRAUtils();
            acraUtils.setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/acra-server");
            acraUtils.initDeviceInfo(context);
            ACRAHttpSender sender = new ACRAHttpSender(log, acraUtils);

            CrashReportData report = new CrashReportData();
            report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
            report.put(ReportField.APP_VERSION_NAME, "1.0");

            // not signed in yet: nothing leaves the device
            sender.send(report);
            // No credentials yet, so send returns without any request reaching the server.
            assertTrue(received.isEmpty());

            acraUtils.setCredentials("token-1", "lcid-9");
            sender.send(report);
            // Counting right after send works only because the post completes before send returns.
            assertEquals(1, received.size());
            String request = received.get(0);
            // The sender appends /err to the configured path and reports the platform as HANDSET;
            // the body follows the trailing space.
            assertTrue(request, request.startsWith("POST /acra-server/err token-1 lcid-9 HANDSET "));
            assertTrue(request, request.contains("IllegalStateException: boom"));
        } finally {
            server.stop(0);
        }
    }
}
