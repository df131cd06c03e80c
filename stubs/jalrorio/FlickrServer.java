/*
 * Stand-in for the photo-sharing REST API the media hub's Flickr node talks to
 * (com.jalrorio.providers NodeFlickr): an HTTP server on 127.0.0.1 (any free port) with the calls
 * the node makes and the fields it reads. Every call is signed as the node signs it (MD5 over the
 * API secret and the sorted "key=value" arguments with '=' left out) and carries the API key.
 * POST /services/rest/ (form, "method"): flickr.auth.getFrob, flickr.auth.getToken (a frob the user
 * allowed), flickr.photosets.getList, flickr.photosets.getPhotos, flickr.photos.getNotInSet,
 * flickr.photos.getInfo, flickr.photosets.addPhoto; POST /services/upload/ (multipart: api_key,
 * auth_token, title, api_sig, photo). Answers are <rsp stat="ok|fail">. The web page where the user
 * allows the app is not rebuilt: whoever starts the server allows a frob for a user (allow), as
 * that page would. Photo addresses are built by the node from farm, server, id and secret on the
 * image hosts; GET /farm{farm}/{server}/{id}_{secret}[_m|_b|_o].jpg answers the uploaded bytes (the
 * sizes are not scaled). State is kept in memory. The node is pointed at it through
 * NodeFlickr.FLICKR_SERVER, FLICKR_UPLOAD_SERVER and FLICKR_IMAGE_SERVER (getImageUrl()).
 */
package jalrorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the REST and upload calls from in-memory maps under the instance lock, with frobs,
 * tokens, photo ids and set ids all drawn from one counter. Unlike the service, it never checks
 * the permission level the node asks for.
 */
public final class FlickrServer {

    /** An uploaded photo. */
    public static final class Photo {
        public final String id;
        public final String title;
        public final String secret = UUID.randomUUID().toString().substring(0, 10);
        public final byte[] data;

        Photo(String id, String title, byte[] data) {
            this.id = id;
            this.title = title;
            this.data = data;
        }
    }

    /** A photoset of a user. */
    public static final class Photoset {
        public final String id;
        public final String title;
        public final List<Photo> photos = new ArrayList<>();

        Photoset(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    static final class User {
        final String nsid;
        final String name;
        final List<Photo> photos = new ArrayList<>();
        final Map<String, Photoset> sets = new LinkedHashMap<>();

        User(String nsid, String name) {
            this.nsid = nsid;
            this.name = name;
        }
    }

    private static final String FARM = "1";
    private static final String SERVER = "7";

    private final HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final Map<String, User> users = new HashMap<>();
    /** Frob to the user who allowed it ("" while nobody has). */
    private final Map<String, String> frobs = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private int nextId = 5000;

    public FlickrServer(String apiKey, String apiSecret) throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/services/", this::handle);
        server.createContext("/farm", this::image);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getRestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/rest/";
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/upload/";
    }

    /** The image hosts' address pattern, "%s" standing for the farm. */
    public String getImageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/farm%s/";
    }

    public synchronized void addUser(String name) {
        users.put(name, new User((nextId++) + "@N01", name));
    }

    /** An empty photoset of the user, as made on the service's web pages (the node makes none). */
    public synchronized void addPhotoset(String user, String title) {
        Photoset set = new Photoset(String.valueOf(nextId++), title);
        users.get(user).sets.put(set.id, set);
    }

    /** The user allows the app on the service's web page for this frob. */
    public synchronized boolean allow(String frob, String user) {
        if (!frobs.containsKey(frob) || !users.containsKey(user)) {
            return false;
        }
        frobs.put(frob, user);
        return true;
    }

    public synchronized List<Photo> photos(String user) {
        return new ArrayList<>(users.get(user).photos);
    }

    public synchronized List<Photoset> photosets(String user) {
        return new ArrayList<>(users.get(user).sets.values());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> args = new HashMap<>();
            byte[] photo = null;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (b.find()) {
                    for (Map.Entry<String, byte[]> e : parts(body, b.group(1)).entrySet()) {
                        if (e.getKey().equals("photo")) {
                            photo = e.getValue();
                        } else {
                            args.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                        }
                    }
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        args.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            synchronized (this) {
                if (!apiKey.equals(args.get("api_key"))) {
                    fail(ex, 100, "Invalid API Key");
                    return;
                }
                List<String> signed = new ArrayList<>();
                for (Map.Entry<String, String> e : args.entrySet()) {
                    if (!e.getKey().equals("api_sig")) {
                        signed.add(e.getKey() + "=" + e.getValue());
                    }
                }
                Collections.sort(signed);
                if (!md5((apiSecret + String.join("", signed)).replace("=", "")).equals(args.get("api_sig"))) {
                    fail(ex, 96, "Invalid signature");
                    return;
                }
                if (path.equals("/services/upload/")) {
                    upload(ex, args, photo);
                } else if (path.equals("/services/rest/")) {
                    rest(ex, args);
                } else {
                    fail(ex, 112, "Method not found");
                }
            }
        } catch (RuntimeException e) {
            fail(ex, 0, String.valueOf(e));
        }
    }

    private void image(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/farm" + FARM + "/" + SERVER + "/([^_/]+)_([^_/]+)(_[mbo])?\\.jpg").matcher(ex.getRequestURI().getPath());
        byte[] data = null;
        if (m.matches()) {
            synchronized (this) {
                for (User u : users.values()) {
                    Photo p = find(u, m.group(1));
                    if (p != null && p.secret.equals(m.group(2))) {
                        data = p.data;
                    }
                }
            }
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private void upload(HttpExchange ex, Map<String, String> args, byte[] photo) throws IOException {
        User u = tokens.get(args.get("auth_token"));
        if (u == null) {
            fail(ex, 98, "Invalid auth token");
        } else if (photo == null || photo.length == 0 || ImageIO.read(new ByteArrayInputStream(photo)) == null) {
            fail(ex, 5, "Filetype was not recognised");
        } else {
            Photo p = new Photo(String.valueOf(nextId++), args.containsKey("title") ? args.get("title") : "", photo);
            u.photos.add(p);
            ok(ex, "<photoid>" + p.id + "</photoid>");
        }
    }

    private void rest(HttpExchange ex, Map<String, String> args) throws IOException {
        String method = String.valueOf(args.get("method")).toLowerCase();
        if (method.equals("flickr.auth.getfrob")) {
            String frob = UUID.randomUUID().toString().replace("-", "");
            frobs.put(frob, "");
            ok(ex, "<frob>" + frob + "</frob>");
            return;
        }
        if (method.equals("flickr.auth.gettoken")) {
            String who = frobs.get(args.get("frob"));
            if (who == null || who.isEmpty()) {
                fail(ex, 108, "Invalid frob");
                return;
            }
            frobs.remove(args.get("frob"));
            User u = users.get(who);
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u);
            // Every token reports write permission and an empty full name, whatever perms were
            // asked for, while the service reports the level the user granted and the account's
            // full name.
            ok(ex, "<auth><token>" + token + "</token><perms>write</perms><user nsid=\"" + u.nsid + "\" username=\"" + esc(u.name)
                    + "\" fullname=\"\"/></auth>");
            return;
        }
        User u = tokens.get(args.get("auth_token"));
        if (u == null) {
            fail(ex, 98, "Invalid auth token");
            return;
        }
        // Every stored item is a photo, so a media=videos filter gives empty lists below.
        boolean videos = "videos".equals(args.get("media"));
        if (method.equals("flickr.photosets.getlist")) {
            StringBuilder sb = new StringBuilder("<photosets>");
            for (Photoset s : u.sets.values()) {
                Photo primary = s.photos.isEmpty() ? null : s.photos.get(0);
                // A set with no photos gets primary "0" and an empty secret. The service has no
                // such sets, because each of its sets keeps a primary photo and is removed along
                // with its last one.
                sb.append("<photoset id=\"").append(s.id).append("\" primary=\"").append(primary == null ? "0" : primary.id)
                        .append("\" secret=\"").append(primary == null ? "" : primary.secret).append("\" server=\"").append(SERVER)
                        .append("\" farm=\"").append(FARM).append("\" photos=\"").append(s.photos.size()).append("\"><title>")
                        .append(esc(s.title)).append("</title><description></description></photoset>");
            }
            ok(ex, sb.append("</photosets>").toString());
        } else if (method.equals("flickr.photosets.getphotos")) {
            Photoset s = u.sets.get(args.get("photoset_id"));
            if (s == null) {
                fail(ex, 1, "Photoset not found");
                return;
            }
            StringBuilder sb = new StringBuilder("<photoset id=\"" + s.id + "\">");
            // The set's photos all come in one answer without page or pages attributes, while the
            // service pages them (500 a page by default).
            for (Photo p : videos ? new ArrayList<Photo>() : s.photos) {
                sb.append(photo(p));
            }
            ok(ex, sb.append("</photoset>").toString());
        } else if (method.equals("flickr.photos.getnotinset")) {
            // Reports a single page holding every photo outside a set and ignores page and
            // per_page, while the service splits the result into pages (100 photos by default).
            StringBuilder sb = new StringBuilder("<photos page=\"1\" pages=\"1\">");
            for (Photo p : videos ? new ArrayList<Photo>() : u.photos) {
                boolean inSet = false;
                for (Photoset s : u.sets.values()) {
                    inSet |= s.photos.contains(p);
                }
                if (!inSet) {
                    sb.append(photo(p));
                }
            }
            ok(ex, sb.append("</photos>").toString());
        } else if (method.equals("flickr.photos.getinfo")) {
            Photo p = find(u, args.get("photo_id"));
            if (p == null) {
                fail(ex, 1, "Photo not found");
                return;
            }
            // Here originalsecret repeats the photo's secret, unlike the service, where the
            // original size has a secret of its own, so the _o address uses the ordinary secret.
            ok(ex, "<photo id=\"" + p.id + "\" secret=\"" + p.secret + "\" server=\"" + SERVER + "\" farm=\"" + FARM
                    + "\" originalsecret=\"" + p.secret + "\" title=\"" + esc(p.title) + "\" media=\"photo\"><title>" + esc(p.title)
                    + "</title></photo>");
        } else if (method.equals("flickr.photosets.addphoto")) {
            Photoset s = u.sets.get(args.get("photoset_id"));
            Photo p = find(u, args.get("photo_id"));
            if (s == null || p == null) {
                fail(ex, 1, "Photoset or photo not found");
            } else if (s.photos.contains(p)) {
                fail(ex, 3, "Photo already in set");
            } else {
                s.photos.add(p);
                ok(ex, "");
            }
        } else {
            fail(ex, 112, "Method \"" + esc(method) + "\" not found");
        }
    }

    private static Photo find(User u, String id) {
        for (Photo p : u.photos) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static String photo(Photo p) {
        return "<photo id=\"" + p.id + "\" secret=\"" + p.secret + "\" server=\"" + SERVER + "\" farm=\"" + FARM + "\" title=\""
                + esc(p.title) + "\" isprimary=\"0\"/>";
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> out = new HashMap<>();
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
            Matcher n = Pattern.compile(" name=\"([^\"]*)\"").matcher(all.substring(start, headEnd));
            if (n.find()) {
                out.put(n.group(1), all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void ok(HttpExchange ex, String content) throws IOException {
        send(ex, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"ok\">" + content + "</rsp>");
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        send(ex, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + esc(message)
                + "\"/></rsp>");
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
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
