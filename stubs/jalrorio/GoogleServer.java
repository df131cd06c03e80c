/*
 * Stand-in for the accounts login and the two data feeds the media hub's Google nodes talk to
 * (com.jalrorio.providers NodeGoogle, NodePicasa, NodeYoutube): an HTTP server on 127.0.0.1 (any
 * free port) with the calls the nodes make and the fields they read.
 * /accounts/ClientLogin: form login (Email, Passwd, service), answering "Auth=" lines or 403.
 * /data/...: the photo service's Atom feeds: the album list, album creation, one album's photos,
 * photo uploads (raw body, Slug name), album entry get/put/delete, photo delete.
 * /feeds/api/...: the video service's feeds: the user's uploads, multipart/related uploads (Atom
 * entry, then the media), one video's entry.
 * /media/{id}: the bytes that were uploaded. State is kept in memory; accounts are added by whoever
 * starts it. The same calls are also answered over TLS on a second port, with a self-signed
 * certificate made at start (clientContext() trusts it): the photo feed's album edit links and
 * photo ids name that port with http://, as the service's do, and the photo node switches them to
 * https:// before it calls them (album rename, photo delete). The nodes find it through NodeGoogle.ACCOUNTS_SERVER, NodePicasa.PICASA_SERVER and
 * NodeYoutube.YOUTUBE_SERVER / YOUTUBE_UPLOAD_SERVER.
 */
package jalrorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Routes every request from both listeners through one handler under the instance lock, finding
 * accounts by lower-cased email and tokens by the service named at login, and ignores any query
 * parameters the nodes send.
 */
public final class GoogleServer {

    /** An uploaded photo or video. */
    public static final class Media {
        public final int id;
        public final String title;
        public final String mimeType;
        public final byte[] data;
        public final long time = System.currentTimeMillis();
        public String description = "";

        Media(int id, String title, String mimeType, byte[] data) {
            this.id = id;
            this.title = title;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    /** A photo album of an account. */
    public static final class Album {
        public final int id;
        public String title;
        public final List<Media> photos = new ArrayList<>();

        Album(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    static final class Account {
        final String email;
        final String password;
        final Map<Integer, Album> albums = new LinkedHashMap<>();
        final List<Media> videos = new ArrayList<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final String ATOM = "xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'"
            + " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'";

    private final HttpServer server;
    private final HttpsServer secure;
    private final LoopbackTls tls;
    private final Map<String, Account> accounts = new HashMap<>();
    /** Auth token to the account and the service it was given for. */
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> tokenServices = new HashMap<>();
    private final Map<Integer, Media> media = new HashMap<>();
    private int nextId = 1;

    public GoogleServer() throws Exception {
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

    /** The base of the entry addresses the photo feed hands out: the TLS listener, named with http://. */
    private String entryUrl() {
        return "http://127.0.0.1:" + secure.getAddress().getPort() + "/";
    }

    /** The base address, ending in '/'. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The TLS listener's base address, ending in '/'. */
    public String getSecureUrl() {
        return "https://127.0.0.1:" + secure.getAddress().getPort() + "/";
    }

    public synchronized void addAccount(String email, String password) {
        accounts.put(email.toLowerCase(), new Account(email, password));
    }

    public synchronized List<Album> albums(String email) {
        return new ArrayList<>(accounts.get(email.toLowerCase()).albums.values());
    }

    public synchronized List<Media> videos(String email) {
        return new ArrayList<>(accounts.get(email.toLowerCase()).videos);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.equals("/accounts/ClientLogin")) {
                    login(ex, new String(body, StandardCharsets.UTF_8));
                } else if (path.startsWith("/media/")) {
                    Media m = media.get(Integer.parseInt(path.substring(7)));
                    if (m == null) {
                        send(ex, 404, "text/plain", "Not found");
                    } else {
                        send(ex, 200, m.mimeType, m.data);
                    }
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    String token = auth != null && auth.startsWith("GoogleLogin auth=") ? auth.substring(17) : "";
                    Account a = tokens.get(token);
                    if (a == null) {
                        send(ex, 401, "text/plain", "Token invalid");
                    } else if (path.startsWith("/data/") && "lh2".equals(tokenServices.get(token))) {
                        photos(ex, a, path, body);
                    } else if (path.startsWith("/feeds/api/") && "youtube".equals(tokenServices.get(token))) {
                        videos(ex, a, path, body);
                    } else {
                        send(ex, 403, "text/plain", "Token not for this service");
                    }
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private void login(HttpExchange ex, String form) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Account a = accounts.get(String.valueOf(f.get("Email")).toLowerCase());
        if (a == null || !a.password.equals(f.get("Passwd"))) {
            send(ex, 403, "text/plain", "Error=BadAuthentication\n");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        tokenServices.put(token, f.get("service"));
        // SID and LSID are only slices of the Auth token here, where the service hands out three
        // separate credentials.
        send(ex, 200, "text/plain", "SID=" + token.substring(0, 8) + "\nLSID=" + token.substring(8, 16) + "\nAuth=" + token + "\n");
    }

    // ---- the photo service ----

    private void photos(HttpExchange ex, Account a, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        Matcher feed = Pattern.compile("/data/feed/api/user/default(?:/albumid/([^/]+))?").matcher(path);
        Matcher entry = Pattern.compile("/data/entry/api/user/[^/]+/albumid/(\\d+)(?:/photoid/(\\d+))?").matcher(path);
        if (feed.matches() && feed.group(1) == null && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed " + ATOM + "><title>" + esc(a.email) + "</title>");
            for (Album al : a.albums.values()) {
                sb.append(albumEntry(a, al, false));
            }
            send(ex, 200, "application/atom+xml", sb.append("</feed>").toString());
        } else if (feed.matches() && feed.group(1) == null && method.equals("POST")) {
            String title = tag(new String(body, StandardCharsets.UTF_8), "title");
            if (title == null || title.trim().isEmpty()) {
                send(ex, 400, "text/plain", "Album title missing");
                return;
            }
            Album al = new Album(nextId++, unesc(title));
            a.albums.put(al.id, al);
            send(ex, 201, "application/atom+xml", albumEntry(a, al, true));
        } else if (feed.matches() && method.equals("GET")) {
            Album al = album(a, feed.group(1), false);
            if (al == null) {
                send(ex, 404, "text/plain", "No such album");
                return;
            }
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed " + ATOM + "><title>" + esc(al.title) + "</title>");
            for (Media m : al.photos) {
                sb.append(photoEntry(a, al, m, false));
            }
            send(ex, 200, "application/atom+xml", sb.append("</feed>").toString());
        } else if (feed.matches() && method.equals("POST")) {
            Album al = album(a, feed.group(1), true);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (al == null || body.length == 0 || type == null || !type.startsWith("image/")) {
                send(ex, 400, "text/plain", "Not a photo for an album");
                return;
            }
            String slug = ex.getRequestHeaders().getFirst("Slug");
            Media m = new Media(nextId++, slug == null ? "photo" : slug, type, body);
            media.put(m.id, m);
            al.photos.add(m);
            send(ex, 201, "application/atom+xml", photoEntry(a, al, m, true));
        } else if (entry.matches()) {
            Album al = a.albums.get(Integer.parseInt(entry.group(1)));
            if (al == null) {
                send(ex, 404, "text/plain", "No such album");
            } else if (entry.group(2) != null && method.equals("DELETE")) {
                al.photos.removeIf(m -> m.id == Integer.parseInt(entry.group(2)));
                media.remove(Integer.parseInt(entry.group(2)));
                send(ex, 200, "text/plain", "");
            } else if (method.equals("GET")) {
                send(ex, 200, "application/atom+xml", albumEntry(a, al, true));
            } else if (method.equals("PUT")) {
                String title = tag(new String(body, StandardCharsets.UTF_8), "title");
                if (title == null) {
                    send(ex, 400, "text/plain", "Album title missing");
                    return;
                }
                al.title = unesc(title);
                send(ex, 200, "application/atom+xml", albumEntry(a, al, true));
            } else if (method.equals("DELETE")) {
                for (Media m : al.photos) {
                    media.remove(m.id);
                }
                a.albums.remove(al.id);
                send(ex, 200, "text/plain", "");
            } else {
                send(ex, 405, "text/plain", "Method not allowed");
            }
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** An album by id; "default" is the drop box that uploads without an album go to. */
    private Album album(Account a, String id, boolean create) {
        if (!id.equals("default")) {
            return a.albums.get(Integer.parseInt(id));
        }
        for (Album al : a.albums.values()) {
            if (al.title.equals("Drop Box")) {
                return al;
            }
        }
        if (!create) {
            return null;
        }
        Album al = new Album(nextId++, "Drop Box");
        a.albums.put(al.id, al);
        return al;
    }

    private String albumEntry(Account a, Album al, boolean root) {
        String edit = entryUrl() + "data/entry/api/user/" + esc(a.email) + "/albumid/" + al.id;
        return "<entry" + (root ? " " + ATOM : "") + "><id>" + edit + "</id><title type='text'>" + esc(al.title) + "</title>"
                + "<gphoto:id>" + al.id + "</gphoto:id><gphoto:name>" + esc(al.title.replaceAll("\\W", "")) + "</gphoto:name>"
                + "<gphoto:numphotos>" + al.photos.size() + "</gphoto:numphotos><link rel='edit' href='" + edit + "'/></entry>";
    }

    private String photoEntry(Account a, Album al, Media m, boolean root) {
        String src = getUrl() + "media/" + m.id;
        int w = 0;
        int h = 0;
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(m.data));
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (IOException e) {
            // not an image the JDK reads: no dimensions
        }
        // Both thumbnails point at the full uploaded bytes with the full width and height, where
        // the service gives scaled-down copies at smaller sizes.
        return "<entry" + (root ? " " + ATOM : "") + "><id>" + entryUrl() + "data/entry/api/user/" + esc(a.email) + "/albumid/" + al.id
                + "/photoid/" + m.id + "</id><title type='text'>" + esc(m.title) + "</title><summary type='text'>" + esc(m.description)
                + "</summary><content type='" + m.mimeType + "' src='" + src + "'/><gphoto:id>" + m.id + "</gphoto:id>"
                + "<gphoto:albumid>" + al.id + "</gphoto:albumid><gphoto:width>" + w + "</gphoto:width><gphoto:height>" + h
                + "</gphoto:height><gphoto:size>" + m.data.length + "</gphoto:size><gphoto:timestamp>" + m.time
                + "</gphoto:timestamp><media:group><media:thumbnail url='" + src + "' width='" + w + "' height='" + h + "'/>"
                + "<media:thumbnail url='" + src + "' width='" + w + "' height='" + h + "'/></media:group></entry>";
    }

    // ---- the video service ----

    private void videos(HttpExchange ex, Account a, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        // Lists every upload in one feed and ignores start-index and max-results, while the
        // service pages uploads (25 entries by default).
        if (path.equals("/feeds/api/users/default/uploads") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed " + ATOM + "><title>Uploads by " + esc(a.email) + "</title>");
            for (Media m : a.videos) {
                sb.append(videoEntry(m, false));
            }
            send(ex, 200, "application/atom+xml", sb.append("</feed>").toString());
        } else if (path.equals("/feeds/api/users/default/uploads") && method.equals("POST")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher b = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
            if (!type.startsWith("multipart/related") || !b.find()) {
                send(ex, 400, "text/plain", "Expected multipart/related");
                return;
            }
            List<String[]> headers = new ArrayList<>();
            List<byte[]> parts = parts(body, b.group(1), headers);
            if (parts.size() != 2) {
                send(ex, 400, "text/plain", "Expected an entry and the media");
                return;
            }
            String xml = new String(parts.get(0), StandardCharsets.UTF_8);
            String title = tag(xml, "media:title");
            String mediaType = headers.get(1)[0];
            if (title == null || parts.get(1).length == 0 || mediaType == null || !mediaType.startsWith("video/")) {
                send(ex, 400, "text/plain", "Not a video with a title");
                return;
            }
            Media m = new Media(nextId++, unesc(title), mediaType, parts.get(1));
            String description = tag(xml, "media:description");
            m.description = description == null ? "" : unesc(description);
            media.put(m.id, m);
            // A video is listed and fetchable as soon as it is uploaded and carries no processing
            // state, whereas the service marks new uploads as still being processed.
            a.videos.add(m);
            send(ex, 201, "application/atom+xml", videoEntry(m, true));
        } else if (path.startsWith("/feeds/api/videos/") && method.equals("GET")) {
            for (Media m : a.videos) {
                if (path.substring(18).equals("v" + m.id)) {
                    send(ex, 200, "application/atom+xml", videoEntry(m, true));
                    return;
                }
            }
            send(ex, 404, "text/plain", "Video not found");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private String videoEntry(Media m, boolean root) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every video gets duration 0 and yt:format 6, and the watch and thumbs addresses built
        // here lead to no handler on this server, unlike the service's real length, player page
        // and thumbnail image.
        String url = getUrl() + "media/" + m.id;
        // laid out one element a line, so the entry's children come with text nodes between them
        return "<entry" + (root ? " " + ATOM : "") + ">\n  <id>" + getUrl() + "feeds/api/videos/v" + m.id + "</id>\n  <published>"
                + f.format(new Date(m.time)) + "</published>\n  <title>" + esc(m.title) + "</title>\n  <media:group>\n    "
                + "<media:title type='plain'>" + esc(m.title) + "</media:title>\n    <media:description type='plain'>" + esc(m.description)
                + "</media:description>\n    <media:content url='" + url + "' type='" + m.mimeType + "' yt:format='6' duration='0'/>\n    "
                + "<media:player url='" + getUrl() + "watch/v" + m.id + "'/>\n    <media:thumbnail url='" + getUrl() + "thumbs/v" + m.id
                + "'/>\n  </media:group>\n</entry>\n";
    }

    /** The parts of a multipart body; each part's Content-Type goes into headers. */
    private static List<byte[]> parts(byte[] body, String boundary, List<String[]> headers) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> out = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd < 0 ? start : headEnd + 4);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher t = Pattern.compile("(?i)Content-Type:\\s*([^;\\r\\n]+)").matcher(head);
            headers.add(new String[] { t.find() ? t.group(1).trim() : null });
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            byte[] part = new byte[end - headEnd - 4];
            System.arraycopy(body, headEnd + 4, part, 0, part.length);
            out.add(part);
            pos = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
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
