/*
 * Stand-in for the device pool the media hub declares its Wi-Fi web server to
 * (com.norritix.NorriTixActivity.declareDevice): an HTTP server on 127.0.0.1 (any free port) with
 * the one call the hub makes, GET /wifipool/setget.php?iip=<ip>:<port>&os=<os>&a=q. It keeps each
 * declared address (the latest os per address) in memory and answers with the pool as it now
 * stands, one "ip:port os" a line. The hub is pointed at it through
 * NorriTixActivity.DEVICE_POOL_SERVER.
 */
package jalrorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DevicePoolServer {

    private final HttpServer server;
    /** Declared address ("ip:port") to the system it named. */
    private final Map<String, String> devices = new LinkedHashMap<>();

    public DevicePoolServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wifipool/setget.php", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base address, ending in '/'. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Map<String, String> devices() {
        return new LinkedHashMap<>(devices);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String iip = q.get("iip");
        int code;
        StringBuilder body = new StringBuilder();
        if (!"GET".equals(ex.getRequestMethod()) || iip == null || !iip.matches("[^:]+:\\d{1,5}")) {
            code = 400;
            body.append("iip=<address>:<port> expected\n");
        } else {
            code = 200;
            synchronized (this) {
                devices.put(iip, q.containsKey("os") ? q.get("os") : "");
                for (Map.Entry<String, String> d : devices.entrySet()) {
                    body.append(d.getKey()).append(' ').append(d.getValue()).append('\n');
                }
            }
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
