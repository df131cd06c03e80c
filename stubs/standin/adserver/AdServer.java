/*
 * Stand-in for the promo banner's ad server (an ad service, not rebuilt here): a small HTTP server
 * on 127.0.0.1 that serves, for each placement alias it was given a banner for, that one plain
 * banner, and nothing (204) for any other alias.
 *   GET {base}?alias=A&width=W&height=H   {"image": "{base}/banner/A", "click": the banner's landing page} or 204
 *   GET {base}/banner/A                   the banner's image (PNG)
 */
package standin.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> clicks = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts on a free port of 127.0.0.1. */
    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/ads", this::handle);
        server.start();
    }

    /** The address an app's ad SDK is pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    /** From now on the alias gets this banner (a PNG), which leads to the landing page. */
    public void serve(String alias, byte[] png, String landingPage) {
        images.put(alias, png);
        clicks.put(alias, landingPage);
    }

    /** The query strings of the ad requests so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/ads/banner/")) {
                byte[] image = images.get(URLDecoder.decode(path.substring("/ads/banner/".length()), "UTF-8"));
                send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(query);
            }
            String alias = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("alias=")) {
                    alias = URLDecoder.decode(pair.substring(6), "UTF-8");
                }
            }
            if (alias == null) {
                send(exchange, 400, "text/plain", "alias missing".getBytes(StandardCharsets.UTF_8));
            } else if (!images.containsKey(alias)) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                JSONObject ad = new JSONObject();
                ad.put("image", getUrl() + "/banner/" + alias);
                ad.put("click", clicks.get(alias));
                send(exchange, 200, "application/json", ad.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
