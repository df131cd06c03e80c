package standin.mediacloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the story player's media cloud and its sign-in (the environment's media and users URLs,
 * both on this one server): every request is signed with the environment's signing key
 * (X-RPC-AUTHORIZATION is "<cloud id>:<base64 HMAC-SHA256>" over the lines method, host, path, query,
 * Date, cloud id, authorization line and network line), else 401. Calls, by the end of the path:
 * `.../ping` answers anyone (its Date header sets the client's clock);
 * `POST .../users/login` with "Authorization: Basic base64(user:password)" signs in an account the
 * server holds and gives it its id and a session token (id, user_token, user_token_expiry, username), else 401;
 * `GET .../users/me/exchangetoken` and `.../users/me/renewtoken` with "Authorization: RPCToken <that token>"
 * give a fresh one; `POST .../users/me` with that token keeps the user's profile (contact_info as the
 * e-mail, first_name, last_name) and answers it (email, first_name, last_name);
 * `GET <prefix>/v1/media_info/<media id>/url` -> {"url": ...}, 404 for an unknown id;
 * `GET .../system/plans/type/<store>` -> {"plans": [{"id": ...}]}, the plans the cloud sells in that store;
 * `GET <prefix>/v1/tracks?count=&start=` -> a page of the tracks it offers (total, start, count,
 * base_path, expiry_date, results: track_id, title, artist, featured, access_token, profiles: path,
 * file_size, file_format, audio_format), each listing giving a track a new access token, which
 * stays good beside the earlier ones (until the listing's expiry date, past these tests' runs);
 * `GET /tracks/<track id>.m4a?Policy=<that token>` -> the track's file (answered without a signature,
 * as a file store; 403 for a token it did not give). Accounts, profiles, sessions, plans, tracks and media are
 * kept in memory. Runs on 127.0.0.1, any free port; the player is pointed at it by its setting
 * "environment" = {@link #host()}.
 */
public class MediaCloudServer {

    private final HttpServer server;
    private final String prefix;
    private final String signingKey;
    private final Map<String, String> urls = new ConcurrentHashMap<String, String>();
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    /** track id -> its title and artist, in the order they were put */
    private final Map<String, JSONObject> tracks = java.util.Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    private final Map<String, byte[]> trackFiles = new ConcurrentHashMap<String, byte[]>();
    /** track id -> the access tokens its listings gave */
    private final Map<String, java.util.Set<String>> trackTokens = new ConcurrentHashMap<String, java.util.Set<String>>();
    /** account -> its profile: e-mail, first and last name */
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<String, JSONObject>();
    /** store -> the plan ids the cloud sells there */
    private final Map<String, java.util.Set<String>> plans = new ConcurrentHashMap<String, java.util.Set<String>>();
    /** session token -> the account it was given to */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private volatile int requests;

    public MediaCloudServer(String prefix, String signingKey) throws IOException {
        this.prefix = prefix;
        this.signingKey = signingKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** the media URL the player's environment points at */
    public String mediaUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
    }

    /** the host the player's setting "environment" names this server by */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** an account that may sign in */
    public void putAccount(String username, String password) {
        passwords.put(username, password);
    }

    /** a plan the cloud sells in a store ("googleplay") */
    public void putPlan(String store, String planId) {
        plans.computeIfAbsent(store, k -> ConcurrentHashMap.newKeySet()).add(planId);
    }

    /** the account a session token was given to, or null */
    public String accountOf(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** the accounts signed in so far */
    public java.util.Collection<String> signedIn() {
        return new java.util.ArrayList<String>(sessions.values());
    }

    /** the profile the account's user completed (email, first_name, last_name), or null */
    public JSONObject profileOf(String account) {
        return profiles.get(account);
    }

    /** a track the cloud offers: its id, title, artist and audio file */
    public void putTrack(String id, String title, String artist, byte[] audio) {
        try {
            trackFiles.put(id, audio);
            tracks.put(id, new JSONObject().put("title", title).put("artist", artist));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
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
        try {
            answer(exchange);
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":\"not JSON\"}");
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/tracks/") && "GET".equals(exchange.getRequestMethod())) {
            // a listed track's file, fetched with the access token ("Policy") the listing gave it
            String id = path.substring(8, path.lastIndexOf('.') > 8 ? path.lastIndexOf('.') : path.length());
            String policy = query(exchange.getRequestURI().getRawQuery()).get("Policy");
            if (!tracks.containsKey(id) || policy == null || !trackTokens.getOrDefault(id, java.util.Set.of()).contains(policy)) {
                send(exchange, 403, "{\"message\":\"no access to track " + id + "\"}");
            } else {
                sendBytes(exchange, trackFiles.get(id));
            }
        } else if (path.endsWith("/ping")) {
            // the client's clock follows this answer's Date header
            send(exchange, 200, "{}");
        } else if (!signatureVerifies(exchange)) {
            send(exchange, 401, "{\"message\":\"signature does not verify\"}");
        } else if (path.endsWith("/users/login") && "POST".equals(exchange.getRequestMethod())) {
            signIn(exchange);
        } else if (path.endsWith("/users/me/renewtoken") || path.endsWith("/users/me/exchangetoken")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String account = auth != null && auth.startsWith("RPCToken ") ? accountOf(auth.substring(9)) : null;
            if (account == null) {
                send(exchange, 401, "{\"message\":\"no session\"}");
            } else {
                send(exchange, 200, "{" + session(account) + "}");
            }
        } else if (path.contains("/system/plans/type/") && "GET".equals(exchange.getRequestMethod())) {
            StringBuilder list = new StringBuilder();
            for (String plan : plans.getOrDefault(path.substring(path.lastIndexOf('/') + 1), java.util.Collections.<String>emptySet())) {
                list.append(list.length() > 0 ? "," : "").append("{\"id\":\"").append(plan).append("\"}");
            }
            send(exchange, 200, "{\"plans\":[" + list + "]}");
        } else if (path.startsWith(prefix + "/") && path.split("/").length == 6 && "media_info".equals(path.split("/")[3])
                && "url".equals(path.split("/")[5]) && "GET".equals(exchange.getRequestMethod())) {
            // prefix, "v1", "media_info", id, "url"
            String id = path.split("/")[4];
            String url = urls.get(id);
            if (url == null) {
                send(exchange, 404, "{\"message\":\"no media " + id + "\"}");
            } else {
                send(exchange, 200, "{\"url\":\"" + url + "\"}");
            }
        } else if (path.endsWith("/v1/tracks") && "GET".equals(exchange.getRequestMethod())) {
            listTracks(exchange);
        } else if (path.endsWith("/users/me") && "POST".equals(exchange.getRequestMethod())) {
            updateProfile(exchange);
        } else {
            send(exchange, 404, "{\"message\":\"no such call\"}");
        }
    }

    /** a page of the tracks the cloud offers (count from start), each with a new access token to its file */
    private void listTracks(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        List<String> ids = new ArrayList<String>(tracks.keySet());
        JSONArray results = new JSONArray();
        for (String id : ids.subList(Math.min(start, ids.size()), Math.min(start + count, ids.size()))) {
            JSONObject track = tracks.get(id);
            String token = UUID.randomUUID().toString();
            trackTokens.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(token);
            results.put(new JSONObject().put("track_id", id).put("title", track.getString("title"))
                    .put("artist", new JSONObject().put("name", track.getString("artist"))).put("featured", true)
                    .put("access_token", token).put("profiles", new JSONArray().put(new JSONObject().put("path", "tracks/" + id + ".m4a")
                            .put("file_size", trackFiles.get(id).length).put("file_format", "m4a").put("audio_format", "aac"))));
        }
        send(exchange, 200, new JSONObject().put("total", ids.size()).put("start", start).put("count", results.length())
                .put("base_path", "http://" + host() + "/tracks").put("expiry_date", System.currentTimeMillis() + 24 * 3600 * 1000L)
                .put("results", results).toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** the signed-in user's name and e-mail, as the client completes the profile */
    private void updateProfile(HttpExchange exchange) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String account = auth != null && auth.startsWith("RPCToken ") ? accountOf(auth.substring(9)) : null;
        JSONObject update = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (account == null) {
            send(exchange, 401, "{\"message\":\"no session\"}");
            return;
        }
        JSONObject profile = profiles.computeIfAbsent(account, name -> new JSONObject());
        if ("email".equals(update.optString("contact_info_type"))) {
            profile.put("email", update.optString("contact_info"));
        }
        profile.put("first_name", update.optString("first_name")).put("last_name", update.optString("last_name"));
        send(exchange, 200, profile.toString());
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = {};
        if (auth != null && auth.startsWith("Basic ")) {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        }
        if (credentials.length != 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
            send(exchange, 401, "{\"message\":\"user name or password not known\"}");
            return;
        }
        send(exchange, 200, "{\"id\":\"" + credentials[0] + "\",\"username\":\"" + credentials[0] + "\",\"status\":\"active\",\"external_identities\":[]," + session(credentials[0]) + "}");
    }

    /** the fields of a new session token for the account, a day long */
    private String session(String account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return "\"user_token\":\"" + token + "\",\"user_token_expiry\":" + (System.currentTimeMillis() + 24 * 3600 * 1000L);
    }

    /** signed over the full path, or the path under the service's mount (/media, /users) as the clients sign it */
    private boolean signatureVerifies(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int mount = path.indexOf('/', 1);
        return signatureVerifies(exchange, path) || (mount > 0 && signatureVerifies(exchange, path.substring(mount)));
    }

    private boolean signatureVerifies(HttpExchange exchange, String path) {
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
                path,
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

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mp4");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
