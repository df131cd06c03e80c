/*
 * Stand-in for the photo-hosting API the media hub's Photobucket node talks to
 * (com.jalrorio.providers NodePhotobucket): an HTTP server on 127.0.0.1 (any free port) with the
 * calls the node makes and the fields it reads. Every call is signed as the node signs it
 * (HMAC-SHA1 over method, the API address in its http:// form and path, and the sorted "key=value" arguments, keyed by the
 * consumer secret and the session's token secret), carries the server's time (GET /time, within
 * five minutes) and a nonce used once. Calls: POST /login/direct/{user} (password) answering the
 * session token, its secret, the user name and the subdomain (this server) to use next;
 * GET /album/{user} (recurse, view=flat) listing the user's album tree with its media;
 * POST /album/{user} (name) making a sub-album; POST /album/{user}[%2F{album}]/upload
 * (multipart/form-data with the signed fields and "uploadfile"); DELETE /album/{user}%2F{album}.
 * /files/{id} serves the uploaded bytes. State is kept in memory; users are added by whoever starts
 * it, with the consumer key and secret the node signs with. The same calls are also answered over
 * TLS on a second port, the API address, with a certificate made at start (clientContext() trusts
 * it). The node is pointed at it through NodePhotobucket.PB_SERVER.
 */
package jalrorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public final class PhotobucketServer {

    /** An uploaded file. */
    public static final class Media {
        public final int id;
        public final String name;
        public final String type;
        public final byte[] data;
        public final long uploaded = System.currentTimeMillis() / 1000;

        Media(int id, String name, String type, byte[] data) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    static final class User {
        final String password;
        /** Album name ("" for the user's own top album) to its media. */
        final Map<String, List<Media>> albums = new LinkedHashMap<>();

        User(String password) {
            this.password = password;
            albums.put("", new ArrayList<>());
        }
    }

    private final HttpServer server;
    private final HttpsServer secure;
    private final LoopbackTls tls;
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, User> users = new HashMap<>();
    /** Session token to its user and its secret. */
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, String> tokenSecret = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<Integer, Media> files = new HashMap<>();
    private int nextId = 1;

    public PhotobucketServer(String consumerKey, String consumerSecret) throws Exception {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);

        tls = new LoopbackTls();
        secure = tls.listen(this::handle);
    }

    public void start() {
        server.start();
        secure.start();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
    }

    /** A TLS context that trusts the TLS listener's certificate, for the client side. */
    public SSLContext clientContext() throws Exception {
        return tls.clientContext();
    }

    /** The API address (login, time) on the TLS listener, ending in '/'. */
    public String getSecureUrl() {
        return "https://127.0.0.1:" + secure.getAddress().getPort() + "/";
    }

    /** The base address, ending in '/'. */
    public String getUrl() {
        return "http://" + host() + "/";
    }

    private String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addUser(String name, String password) {
        users.put(name, new User(password));
    }

    /** The user's albums ("" is the top album) and the names of their media. */
    public synchronized Map<String, List<String>> albums(String user) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Media>> e : users.get(user).albums.entrySet()) {
            List<String> names = new ArrayList<>();
            for (Media m : e.getValue()) {
                names.add(m.name);
            }
            out.put(e.getKey(), names);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.equals("time")) {
                    send(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis() / 1000));
                    return;
                }
                if (path.startsWith("files/")) {
                    Media m = files.get(Integer.parseInt(path.substring(6).replaceAll("\\..*", "")));
                    if (m == null) {
                        fail(ex, 404, "File not found");
                    } else {
                        send(ex, 200, m.type, m.data);
                    }
                    return;
                }
                // the signed arguments, each "key=value" as the client wrote it
                List<String> args = new ArrayList<>();
                String signature = null;
                byte[] upload = null;
                String uploadName = null;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                    if (!b.find()) {
                        fail(ex, 400, "No boundary");
                        return;
                    }
                    for (String[] part : parts(body, b.group(1))) {
                        if (part[0].equals("uploadfile")) {
                            upload = part[2].getBytes(StandardCharsets.ISO_8859_1);
                            uploadName = part[1];
                        } else if (part[0].equals("oauth_signature")) {
                            signature = part[2];
                        } else {
                            args.add(part[0] + "=" + part[2]);
                        }
                    }
                } else {
                    String raw = method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
                    for (String pair : raw == null ? new String[0] : raw.split("&")) {
                        if (pair.startsWith("oauth_signature=")) {
                            signature = URLDecoder.decode(pair.substring(16), "UTF-8");
                        } else if (!pair.isEmpty()) {
                            args.add(pair);
                        }
                    }
                }
                Map<String, String> p = new HashMap<>();
                for (String a : args) {
                    int eq = a.indexOf('=');
                    p.put(eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1));
                }
                String token = p.get("oauth_token");
                if (!consumerKey.equals(p.get("oauth_consumer_key")) || (token != null && !tokenUser.containsKey(token))) {
                    fail(ex, 401, "Authentication failed: unknown consumer or token");
                    return;
                }
                long ts;
                try {
                    ts = Long.parseLong(p.get("oauth_timestamp"));
                } catch (RuntimeException e) {
                    ts = 0;
                }
                if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300 || p.get("oauth_nonce") == null
                        || !nonces.add(p.get("oauth_nonce") + ts)) {
                    fail(ex, 401, "Authentication failed: timestamp or nonce refused");
                    return;
                }
                Collections.sort(args);
                // every call is signed over the API address in its http:// form, whichever host it went to
                String base = method + "&" + URLEncoder.encode(getSecureUrl().replaceFirst("^https:", "http:") + path, "UTF-8") + "&"
                        + URLEncoder.encode(String.join("&", args), "UTF-8");
                String key = consumerSecret + "&" + (token == null ? "" : tokenSecret.get(token));
                if (signature == null || !signature.equals(hmac(base, key))) {
                    fail(ex, 401, "Authentication failed: signature invalid");
                    return;
                }
                api(ex, method, path, p, token == null ? null : tokenUser.get(token), upload, uploadName);
            }
        } catch (RuntimeException e) {
            fail(ex, 400, String.valueOf(e));
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> p, String userName, byte[] upload,
            String uploadName) throws IOException {
        if (path.startsWith("login/direct/") && method.equals("POST")) {
            String name = URLDecoder.decode(path.substring(13), "UTF-8");
            User u = users.get(name);
            if (u == null || !u.password.equals(p.get("password"))) {
                fail(ex, 401, "Authentication failed: wrong user name or password");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString().replace("-", "");
            tokenUser.put(token, name);
            tokenSecret.put(token, secret);
            ok(ex, "<oauth_token>" + token + "</oauth_token><oauth_token_secret>" + secret + "</oauth_token_secret><username>"
                    + esc(name) + "</username><subdomain>" + host() + "</subdomain>");
            return;
        }
        if (userName == null) {
            fail(ex, 401, "Authentication failed: no session");
            return;
        }
        User u = users.get(userName);
        Matcher upl = Pattern.compile("album/([^/]+)/upload").matcher(path);
        if (path.equals("album/" + userName) && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("<album name=\"" + esc(userName) + "\">");
            for (Media m : u.albums.get("")) {
                sb.append(media(m));
            }
            for (Map.Entry<String, List<Media>> e : u.albums.entrySet()) {
                if (e.getKey().isEmpty()) {
                    continue;
                }
                sb.append("<album name=\"").append(esc(userName + "/" + e.getKey())).append("\">");
                for (Media m : e.getValue()) {
                    sb.append(media(m));
                }
                sb.append("</album>");
            }
            ok(ex, sb.append("</album>").toString());
        } else if (path.equals("album/" + userName) && method.equals("POST")) {
            String name = p.get("name") == null ? "" : URLDecoder.decode(p.get("name"), "UTF-8");
            if (name.isEmpty() || name.contains("/") || u.albums.containsKey(name)) {
                fail(ex, 400, "Album name invalid or taken");
                return;
            }
            u.albums.put(name, new ArrayList<>());
            ok(ex, "");
        } else if (upl.matches() && method.equals("POST")) {
            String full = URLDecoder.decode(upl.group(1), "UTF-8");
            String album = full.equals(userName) ? "" : full.startsWith(userName + "/") ? full.substring(userName.length() + 1) : null;
            if (album == null || !u.albums.containsKey(album) || upload == null || upload.length == 0) {
                fail(ex, 400, "No such album, or no file");
                return;
            }
            String type = "video".equals(p.get("type")) ? "video/mp4" : "image/jpeg";
            Media m = new Media(nextId++, uploadName == null ? "upload" : uploadName, type, upload);
            files.put(m.id, m);
            u.albums.get(album).add(m);
            ok(ex, media(m));
        } else if (path.startsWith("album/") && method.equals("DELETE")) {
            String full = URLDecoder.decode(path.substring(6), "UTF-8");
            if (!full.startsWith(userName + "/") || u.albums.remove(full.substring(userName.length() + 1)) == null) {
                fail(ex, 404, "No such album");
                return;
            }
            ok(ex, "");
        } else {
            fail(ex, 404, "Unknown call");
        }
    }

    private String media(Media m) {
        String url = getUrl() + "files/" + m.id + (m.type.startsWith("video") ? ".mp4" : ".jpg");
        return "<media type=\"" + (m.type.startsWith("video") ? "video" : "image") + "\" uploaddate=\"" + m.uploaded + "\"><url>" + url
                + "</url><thumb>" + url + "</thumb><title>" + esc(m.name) + "</title><description></description></media>";
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body: name, file name (or null) and value. */
    private static List<String[]> parts(byte[] body, String boundary) {
        List<String[]> out = new ArrayList<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int headEnd = all.indexOf("\r\n\r\n", start);
            int next = headEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = all.substring(start, headEnd);
            Matcher n = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                out.add(new String[] { n.group(1), f.find() ? f.group(1) : null, all.substring(headEnd + 4, next) });
            }
            pos = next + 2;
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void ok(HttpExchange ex, String content) throws IOException {
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>OK</status><content>" + content
                + "</content><format>xml</format></response>");
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>Exception</status><message>" + esc(message)
                + "</message><code>" + code + "</code><format>xml</format></response>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
