package standin.mediacloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the story player's media cloud (the environment's media URL): answers where a
 * stored medium plays from, `GET <prefix>/v1/media_info/<media id>/url` -> {"url": ...}, for
 * signed requests (the X-RPC-AUTHORIZATION header the client signs its lines into). Media are kept
 * in memory; an unknown id gets 404, an unsigned request 401. Runs on 127.0.0.1, any free port.
 */
public class MediaCloudServer {

    private final HttpServer server;
    private final String prefix;
    private final Map<String, String> urls = new ConcurrentHashMap<String, String>();
    private volatile int requests;

    public MediaCloudServer(String prefix) throws IOException {
        this.prefix = prefix;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(prefix + "/", this::handle);
        server.start();
    }

    /** the media URL the player's environment points at */
    public String mediaUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
    }

    /** stores a medium and the URL it plays from */
    public void putMedia(String mediaId, String playUrl) {
        urls.put(mediaId, playUrl);
    }

    public int requestCount() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        String[] parts = path.split("/");
        // "", "v1", "media_info", id, "url"
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !"media_info".equals(parts[2])
                || !"url".equals(parts[4])) {
            send(exchange, 404, "{\"message\":\"no such call\"}");
            return;
        }
        if (exchange.getRequestHeaders().getFirst("X-RPC-AUTHORIZATION") == null) {
            send(exchange, 401, "{\"message\":\"unsigned request\"}");
            return;
        }
        String url = urls.get(parts[3]);
        if (url == null) {
            send(exchange, 404, "{\"message\":\"no media " + parts[3] + "\"}");
            return;
        }
        send(exchange, 200, "{\"url\":\"" + url + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
