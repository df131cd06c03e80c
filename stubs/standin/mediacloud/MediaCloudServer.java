package standin.mediacloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the story player's media cloud (the environment's media URL): answers where a
 * stored medium plays from, `GET <prefix>/v1/media_info/<media id>/url` -> {"url": ...}, for
 * requests signed with the environment's signing key: X-RPC-AUTHORIZATION is "<cloud id>:<base64
 * HMAC-SHA256>" over the lines method, host, path, query, Date, cloud id, authorization line and
 * network line. Media are kept in memory; an unknown id gets 404, a request whose signature does not
 * verify 401. Runs on 127.0.0.1, any free port.
 */
public class MediaCloudServer {

    private final HttpServer server;
    private final String prefix;
    private final String signingKey;
    private final Map<String, String> urls = new ConcurrentHashMap<String, String>();
    private volatile int requests;

    public MediaCloudServer(String prefix, String signingKey) throws IOException {
        this.prefix = prefix;
        this.signingKey = signingKey;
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
        if (!signatureVerifies(exchange)) {
            send(exchange, 401, "{\"message\":\"signature does not verify\"}");
            return;
        }
        String url = urls.get(parts[3]);
        if (url == null) {
            send(exchange, 404, "{\"message\":\"no media " + parts[3] + "\"}");
            return;
        }
        send(exchange, 200, "{\"url\":\"" + url + "\"}");
    }

    private boolean signatureVerifies(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("X-RPC-AUTHORIZATION");
        int colon = authorization != null ? authorization.lastIndexOf(':') : -1;
        if (colon < 0) {
            return false;
        }
        String cloudId = authorization.substring(0, colon);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String network = exchange.getRequestHeaders().getFirst("X-RPC-NETWORK");
        String[] lines = {
                exchange.getRequestMethod(),
                hostOf(exchange.getRequestHeaders().getFirst("Host")),
                exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Date"),
                cloudId,
                auth != null && !auth.isEmpty() ? "authorization:" + auth.toLowerCase() : "",
                network != null && !network.isEmpty() ? ("X-RPC-NETWORK:" + network).toLowerCase() : null,
        };
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                signed.append('\n');
            }
            if (lines[i] != null) {
                signed.append(lines[i]);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(authorization.substring(colon + 1));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hostOf(String hostHeader) {
        if (hostHeader == null) {
            return null;
        }
        int colon = hostHeader.lastIndexOf(':');
        return colon > 0 ? hostHeader.substring(0, colon) : hostHeader;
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
