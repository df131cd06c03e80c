/*
 * Stand-in for the old vault API the media hub's vault node talks to (com.jalrorio.providers
 * NodeVault and VaultNetworkHelper): an HTTP server on 127.0.0.1 (any free port) with the calls and
 * fields the client makes and reads. /dv/ext: login (/auth/user), the long-lived context token,
 * the server time and the short-lived token (checked by HMAC-SHA1 over timestamp and nonce, keyed
 * by the client's context value, as the client computes it), playlists and document search. /dv/api:
 * repositories, chunk uploads (checked against their SHA-256), content lookup by checksum, files
 * made from uploaded chunks (kept in memory, served back, listed by search), usage and quota.
 * /sng: the share service's send call (a stored file, by its content token, to a recipient with
 * subject and message); what was sent is kept and listed (sent()). /media/alternate/{token}/{format}:
 * the streaming service, which serves the stored content as it is (no transcoding) to the session
 * named by the NWB query parameter. /AuthenticationWeb/loginServlet: the carrier's login check the
 * client makes before signing in (mobileNumber, password), answered from the accounts held: code 1
 * for a right password, ERR_WRONG_CREDENTIALS otherwise.
 * Accounts are added by whoever starts it; the client is pointed at it through VaultNetworkHelper's
 * URL fields (m_sURL, m_sExtURL, m_sLoginURL).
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class VaultServer {

    /** Login error codes the client tells apart. */
    public static final int ERR_WRONG_CREDENTIALS = -12;
    public static final int ERR_LOCKED = -7;

    private static final long TIMESTAMP_VALIDITY_MS = 5 * 60 * 1000;

    /** A stored file of an account. */
    static final class StoredFile {
        String repository;
        String parentPath;
        String name;
        String mimeType;
        String checksum;
        String contentToken;
        byte[] data;
        Date created;

        String path() {
            return parentPath + "/" + name;
        }
    }

    static final class Account {
        final String user;
        final String password;
        final String uid;
        boolean locked;
        long capacity;
        final List<String> repositories = new ArrayList<>();
        final List<StoredFile> files = new ArrayList<>();
        /** long-lived context token -> the client's context value */
        final Map<String, String> contextTokens = new HashMap<>();

        Account(String user, String password, String uid, long capacity) {
            this.user = user;
            this.password = password;
            this.uid = uid;
            this.capacity = capacity;
        }

        long used() {
            long total = 0;
            for (StoredFile f : files) {
                total += f.data.length;
            }
            return total;
        }
    }

    /** An uploaded chunk, kept until a file is made of it. */
    static final class Chunk {
        final byte[] data;
        final String mimeType;

        Chunk(byte[] data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accountsByUser = new LinkedHashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final Map<String, Long> issuedTimestamps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<String> sent = new ArrayList<>();

    public VaultServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dv/", this::handle);
        server.createContext("/sng/", this::handle);
        server.createContext("/media/", this::handle);
        server.createContext("/AuthenticationWeb/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The address VaultNetworkHelper.m_sURL takes. */
    public String getApiUrl() {
        return getBaseUrl() + "/dv/api";
    }

    /** The address VaultNetworkHelper.m_sShareURL takes. */
    public String getShareUrl() {
        return getBaseUrl() + "/sng";
    }

    /** The address VaultNetworkHelper.m_sStreamingURL takes. */
    public String getStreamingUrl() {
        return getBaseUrl() + "/media/alternate/";
    }

    /** The address VaultNetworkHelper.m_sLoginURL takes. */
    public String getLoginUrl() {
        return getBaseUrl() + "/AuthenticationWeb/loginServlet";
    }

    /** The address VaultNetworkHelper.m_sExtURL takes. */
    public String getExtUrl() {
        return getBaseUrl() + "/dv/ext";
    }

    public synchronized void addAccount(String user, String password, long capacity) {
        Account a = new Account(user, password, "u" + (accountsByUser.size() + 1), capacity);
        accountsByUser.put(user, a);
        accountsByUid.put(a.uid, a);
    }

    public synchronized void setLocked(String user, boolean locked) {
        accountsByUser.get(user).locked = locked;
    }

    /** Paths ("/parent/name") of the files an account holds, in upload order. */
    public synchronized List<String> listFiles(String user) {
        List<String> paths = new ArrayList<>();
        for (StoredFile f : accountsByUser.get(user).files) {
            paths.add(f.path());
        }
        return paths;
    }

    /** Stores a file for an account, as an upload would ("/parent/name"). */
    public synchronized void putFile(String user, String repository, String path, String mimeType, byte[] data) {
        Account a = accountsByUser.get(user);
        if (!a.repositories.contains(repository)) {
            a.repositories.add(repository);
        }
        StoredFile f = new StoredFile();
        f.repository = repository;
        f.parentPath = path.substring(0, path.lastIndexOf('/'));
        f.name = path.substring(path.lastIndexOf('/') + 1);
        f.mimeType = mimeType;
        f.checksum = sha256(data);
        f.contentToken = newToken();
        f.data = data;
        f.created = new Date();
        a.files.add(f);
    }

    /** What the share service sent, in order: "recipient|subject|message|file name|stored path". */
    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    public synchronized byte[] fileContent(String user, String path) {
        StoredFile f = find(accountsByUser.get(user), path);
        return f == null ? null : f.data;
    }

    // ------------------------------------------------------------------ dispatch

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply xml(int status, String xml) {
            return new Reply(status, "application/vnd.bridato.dv-1.0+xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (RuntimeException e) {
            reply = Reply.xml(500, "<error code=\"10\" message=\"" + esc(String.valueOf(e)) + "\"/>");
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("sng")) {
            return share(method, seg, body, ex);
        }
        if (seg[0].equals("media")) {
            return stream(seg, query);
        }
        if (seg[0].equals("AuthenticationWeb")) {
            Account a = accountsByUser.get(decode(query.get("mobileNumber")));
            boolean right = a != null && !a.locked && a.password.equals(decode(query.get("password")));
            return Reply.xml(200, "<loginResponse><code>" + (right ? 1 : ERR_WRONG_CREDENTIALS) + "</code></loginResponse>");
        }
        // seg: dv, ext|api, ...
        if (seg.length < 3) {
            return notFound();
        }
        boolean ext = seg[1].equals("ext");
        if (ext && seg[2].equals("auth")) {
            return auth(method, seg, body, ex);
        }
        if (seg.length < 4 || !seg[2].equals("user")) {
            return notFound();
        }
        Account account = accountsByUid.get(seg[3]);
        Account session = sessions.get(sessionToken(ex));
        if (account == null || session != account) {
            return Reply.xml(401, "<error code=\"-1\" message=\"not logged in\"/>");
        }
        String what = seg.length > 4 ? seg[4] : "";
        if (ext) {
            if (what.equals("playlist") && method.equals("GET")) {
                return Reply.xml(200, "<playlists xmlns=\"http://playlist.dv.bridato.com/ns/1.0\"/>");
            }
            if (what.equals("search") && seg.length > 5 && seg[5].equals("document")) {
                return search(account, "application/");
            }
            return notFound();
        }
        switch (what) {
            case "repository":
                return repository(account, method, seg, query, body, ex);
            case "content":
                return content(account, method, seg, query, body, ex);
            case "search":
                return search(account, searchType(query.get("query")));
            case "usage":
                return Reply.xml(200, "<usage><allowed>" + account.capacity + "</allowed><total>" + account.used()
                        + "</total></usage>");
            default:
                return notFound();
        }
    }

    private static Reply notFound() {
        return Reply.xml(404, "<error code=\"404\" message=\"not found\"/>");
    }

    // ------------------------------------------------------------------ /sng

    /** POST /sng/sng/user/{uid}/sns/PV/user/{uid}/send, a form naming the file by its content token. */
    private Reply share(String method, String[] seg, byte[] body, HttpExchange ex) {
        if (!method.equals("POST") || seg.length != 9 || !seg[2].equals("user") || !seg[8].equals("send")) {
            return shareError(404, "not found");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("SngAuth ")) {
            return shareError(401, "no application key");
        }
        Account a = accountsByUid.get(seg[3]);
        if (a == null || sessions.get(sessionToken(ex)) != a || !seg[3].equals(seg[7])) {
            return shareError(401, "not logged in");
        }
        Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8).trim());
        StoredFile file = null;
        for (StoredFile f : a.files) {
            if (f.contentToken.equals(form.get("source"))) {
                file = f;
            }
        }
        if (!"sal".equals(form.get("sourceType")) || file == null) {
            return shareError(404, "No such file.");
        }
        String recipient = decode(form.get("recipient"));
        if (recipient == null || recipient.isEmpty()) {
            return shareError(400, "No recipient.");
        }
        sent.add(recipient + "|" + decode(form.get("subject")) + "|" + decode(form.get("message")) + "|"
                + decode(form.get("fileName")) + "|" + file.path());
        return new Reply(202, "text/plain", new byte[0]);
    }

    /** GET /media/alternate/{content token}/{format}?NWB={session}: the stored content, as it is. */
    private Reply stream(String[] seg, Map<String, String> query) {
        Account a = sessions.get(query.get("NWB"));
        if (a == null || seg.length != 4 || !seg[1].equals("alternate")) {
            return notFound();
        }
        for (StoredFile f : a.files) {
            if (f.contentToken.equals(seg[2])) {
                return new Reply(200, f.mimeType, f.data);
            }
        }
        return notFound();
    }

    private static Reply shareError(int status, String message) {
        return Reply.xml(status, "<error><code>" + status + "</code><message>" + esc(message) + "</message></error>");
    }

    // ------------------------------------------------------------------ /dv/ext/auth

    private Reply auth(String method, String[] seg, byte[] body, HttpExchange ex) {
        Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8).trim());
        if (seg.length == 4 && seg[3].equals("timestamp") && method.equals("GET")) {
            long now = System.currentTimeMillis();
            String ts = Long.toString(now);
            issuedTimestamps.put(ts, now);
            return Reply.xml(200, "<timestamp><serverTime>" + ts + "</serverTime></timestamp>");
        }
        if (!seg[3].equals("user") || !method.equals("POST")) {
            return notFound();
        }
        if (seg.length == 4) {
            Account a = accountsByUser.get(decode(form.get("username")));
            if (a == null || !a.password.equals(decode(form.get("password")))) {
                return Reply.xml(401, "<authResponse><error code=\"" + ERR_WRONG_CREDENTIALS
                        + "\" message=\"wrong user name or password\"/></authResponse>");
            }
            if (a.locked) {
                return Reply.xml(403, "<authResponse><error code=\"" + ERR_LOCKED
                        + "\" message=\"account locked\"/></authResponse>");
            }
            String token = newToken();
            sessions.put(token, a);
            return Reply.xml(200, "<authResponse><userUid>" + a.uid + "</userUid><token>" + token
                    + "</token></authResponse>");
        }
        Account a = seg.length == 6 ? accountsByUid.get(seg[4]) : null;
        if (a == null) {
            return notFound();
        }
        if (seg[5].equals("contextToken")) {
            if (sessions.get(sessionToken(ex)) != a) {
                return Reply.xml(401, "<error code=\"-1\" message=\"not logged in\"/>");
            }
            String value = form.get("clientContextValue");
            if (value == null || value.isEmpty()) {
                return Reply.xml(400, "<error code=\"-3\" message=\"no context value\"/>");
            }
            String token = newToken();
            a.contextTokens.put(token, value);
            return Reply.xml(201, "<contextToken><token>" + token + "</token></contextToken>");
        }
        if (seg[5].equals("shortLivedToken")) {
            // the client signs the timestamp as it sent it (percent-encoded) followed by the nonce
            String contextValue = a.contextTokens.get(form.get("contextToken"));
            String rawTimestamp = form.get("timestamp");
            String nonce = form.get("nonce");
            String hmac = form.get("hmac");
            Long issued = rawTimestamp == null ? null : issuedTimestamps.get(decode(rawTimestamp));
            if (contextValue == null || issued == null || nonce == null || hmac == null
                    || System.currentTimeMillis() - issued > TIMESTAMP_VALIDITY_MS) {
                return Reply.xml(401, "<error code=\"-5\" message=\"token refused\"/>");
            }
            String expected = hmacSha1UrlSafe(contextValue, rawTimestamp + nonce);
            if (!expected.equals(decode(hmac).trim())) {
                return Reply.xml(401, "<error code=\"-6\" message=\"bad signature\"/>");
            }
            String token = newToken();
            sessions.put(token, a);
            return Reply.xml(200, "<shortLivedToken><token>" + token + "</token></shortLivedToken>");
        }
        return notFound();
    }

    static String hmacSha1UrlSafe(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String b64 = Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            return b64.replace('+', '-').replace('/', '_');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ /dv/api/user/{uid}/repository

    private Reply repository(Account a, String method, String[] seg, Map<String, String> query, byte[] body,
            HttpExchange ex) {
        if (seg.length == 5) {
            if (method.equals("POST")) {
                String name = decode(query.get("name"));
                if (name == null || name.isEmpty()) {
                    return Reply.xml(400, "<error code=\"-3\" message=\"no name\"/>");
                }
                if (!a.repositories.contains(name)) {
                    a.repositories.add(name);
                }
                return Reply.xml(201, "<repository><name>" + esc(name) + "</name></repository>");
            }
            StringBuilder sb = new StringBuilder("<repositories>");
            for (String r : a.repositories) {
                sb.append("<repository><name>").append(esc(r)).append("</name></repository>");
            }
            return Reply.xml(200, sb.append("</repositories>").toString());
        }
        String repo = decode(seg[5]);
        if (!a.repositories.contains(repo) || seg.length < 7 || !seg[6].equals("file")) {
            return notFound();
        }
        if (seg.length == 8 && seg[7].equals("content")) {
            StoredFile f = find(a, decode(query.get("path")));
            return f == null ? notFound() : new Reply(200, f.mimeType, f.data);
        }
        switch (method) {
            case "POST":
                return createFile(a, repo, new String(body, StandardCharsets.UTF_8), ex);
            case "DELETE": {
                StoredFile f = find(a, decode(query.get("path")));
                if (f == null) {
                    return notFound();
                }
                a.files.remove(f);
                return Reply.xml(200, "<deleted/>");
            }
            default: {
                StoredFile f = find(a, decode(query.get("path")));
                return f == null ? notFound() : Reply.xml(200, fileXml(a, f, true));
            }
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unesc(m.group(1).trim()) : null;
    }

    /**
     * A file made of uploaded chunks (their tokens, in order) or of content the account already
     * holds (its content token). The request's file element is read field by field.
     */
    private Reply createFile(Account a, String repo, String request, HttpExchange ex) {
        String name = tag(request, "name");
        String parent = tag(request, "parentPath");
        String checksum = tag(request, "checksum");
        String tokens = tag(request, "contentToken");
        if (name == null || name.isEmpty() || parent == null || tokens == null || tokens.isEmpty()) {
            return Reply.xml(400, "<error code=\"-3\" message=\"incomplete file\"/>");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String mimeType = null;
        StoredFile existing = null;
        for (StoredFile f : a.files) {
            if (f.contentToken.equals(tokens)) {
                existing = f;
            }
        }
        if (existing != null) {
            data.write(existing.data, 0, existing.data.length);
            mimeType = existing.mimeType;
        } else {
            for (String t : tokens.split(",")) {
                Chunk c = chunks.get(t.trim());
                if (c == null) {
                    return Reply.xml(409, "<error code=\"-4\" message=\"unknown content token\"/>");
                }
                data.write(c.data, 0, c.data.length);
                mimeType = c.mimeType;
            }
        }
        byte[] bytes = data.toByteArray();
        if (checksum != null && !checksum.equalsIgnoreCase(sha256(bytes))) {
            return Reply.xml(409, "<error code=\"-4\" message=\"checksum mismatch\"/>");
        }
        StoredFile old = find(a, parent + "/" + name);
        long used = a.used() - (old == null ? 0 : old.data.length);
        if (used + bytes.length > a.capacity) {
            return new Reply(413, "text/plain", new byte[0]);
        }
        if (old != null) {
            a.files.remove(old);
        }
        StoredFile f = new StoredFile();
        f.repository = repo;
        f.parentPath = parent;
        f.name = name;
        f.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        f.checksum = sha256(bytes);
        f.contentToken = existing != null ? existing.contentToken : newToken();
        f.data = bytes;
        f.created = new Date();
        a.files.add(f);
        if (existing == null) {
            for (String t : tokens.split(",")) {
                chunks.remove(t.trim());
            }
        }
        return Reply.xml(201, fileXml(a, f, true));
    }

    private static StoredFile find(Account a, String path) {
        if (path == null) {
            return null;
        }
        for (StoredFile f : a.files) {
            if (f.path().equals(path)) {
                return f;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ /dv/api/user/{uid}/content

    private Reply content(Account a, String method, String[] seg, Map<String, String> query, byte[] body,
            HttpExchange ex) {
        if (!method.equals("POST")) {
            return notFound();
        }
        if (seg.length == 6 && seg[5].equals("query")) {
            String checksum = parseQuery(new String(body, StandardCharsets.UTF_8).trim()).get("checksum");
            for (StoredFile f : a.files) {
                if (f.checksum.equalsIgnoreCase(checksum)) {
                    return Reply.xml(200, "<contents><content><checksum>" + f.checksum + "</checksum><contentToken>"
                            + f.contentToken + "</contentToken></content></contents>");
                }
            }
            return Reply.xml(200, "<contents/>");
        }
        String checksum = query.get("checksum");
        String size = query.get("size");
        if (checksum == null || size == null || Long.parseLong(size) != body.length
                || !checksum.equalsIgnoreCase(sha256(body))) {
            return Reply.xml(400, "<error code=\"-4\" message=\"chunk does not match its checksum or size\"/>");
        }
        String mime = ex.getRequestHeaders().getFirst("Content-Type");
        String token = newToken();
        chunks.put(token, new Chunk(body, mime == null ? "application/octet-stream" : mime));
        return Reply.xml(201, "<content><contentToken>" + token + "</contentToken><checksum>" + checksum
                + "</checksum></content>");
    }

    // ------------------------------------------------------------------ search and file descriptions

    private static String searchType(String query) {
        // "contentType:image/*" -> "image/"
        if (query == null) {
            return "";
        }
        String q = decode(query);
        int colon = q.indexOf(':');
        String type = colon < 0 ? q : q.substring(colon + 1);
        return type.endsWith("*") ? type.substring(0, type.length() - 1) : type;
    }

    private Reply search(Account a, String mimePrefix) {
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile f : a.files) {
            if (f.mimeType.startsWith(mimePrefix)) {
                found.add(0, f); // newest first
            }
        }
        StringBuilder sb = new StringBuilder("<files xmlns:a=\"http://alternate.bridato.com/ns/1.0\">");
        for (StoredFile f : found) {
            sb.append(fileXml(a, f, false));
        }
        return Reply.xml(200, sb.append("</files>").toString());
    }

    private String fileXml(Account a, StoredFile f, boolean root) {
        String link = getApiUrl() + "/user/" + a.uid + "/repository/" + enc(f.repository) + "/file/content?path="
                + enc(f.path());
        StringBuilder sb = new StringBuilder("<file");
        if (root) {
            sb.append(" xmlns:a=\"http://alternate.bridato.com/ns/1.0\"");
        }
        sb.append(">");
        sb.append("<name>").append(esc(f.name)).append("</name>");
        sb.append("<parentPath>").append(esc(f.parentPath)).append("</parentPath>");
        sb.append("<size>").append(f.data.length).append("</size>");
        sb.append("<checksum>").append(f.checksum).append("</checksum>");
        sb.append("<contentToken>").append(f.contentToken).append("</contentToken>");
        sb.append("<versionCreated>").append(iso(f.created)).append("</versionCreated>");
        sb.append("<systemAttribute name=\"Mime-Type\">").append(esc(f.mimeType)).append("</systemAttribute>");
        sb.append("<systemAttribute name=\"Title\">").append(esc(title(f.name))).append("</systemAttribute>");
        sb.append("<link rel=\"content\">").append(esc(link)).append("</link>");
        if (f.mimeType.startsWith("video/")) {
            // the format the client streams (480x360 MPEG-4); the stand-in serves the content as it is
            sb.append("<link rel=\"content.alternate\" a:mimeType=\"video/mp4\" a:width=\"480\" a:height=\"360\" a:size=\"")
                    .append(f.data.length).append("\">").append(esc(link)).append("</link>");
        }
        if (f.mimeType.startsWith("image/")) {
            int[] size = imageSize(f.data);
            sb.append("<fileAttribute name=\"Width\">").append(size[0]).append("</fileAttribute>");
            sb.append("<fileAttribute name=\"Height\">").append(size[1]).append("</fileAttribute>");
            sb.append("<link rel=\"content.alternate\" a:mimeType=\"image/jpeg\" a:width=\"").append(size[0])
                    .append("\" a:height=\"").append(size[1]).append("\" a:size=\"").append(f.data.length)
                    .append("\">").append(esc(link)).append("</link>");
        }
        return sb.append("</file>").toString();
    }

    private static int[] imageSize(byte[] data) {
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                return new int[] { img.getWidth(), img.getHeight() };
            }
        } catch (IOException e) {
            // not an image the JDK reads
        }
        return new int[] { 0, 0 };
    }

    private static String title(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String iso(Date d) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(d);
    }

    // ------------------------------------------------------------------ helpers

    /** The session token of the request's "NWB" cookie. */
    private static String sessionToken(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String c : cookies) {
            for (String part : c.split(";")) {
                String p = part.trim();
                if (p.startsWith("NWB=")) {
                    return p.substring(4);
                }
            }
        }
        return null;
    }

    /** Splits a query or form body; the values stay as sent (raw). */
    private static Map<String, String> parseQuery(String q) {
        Map<String, String> map = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return map;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8").replace("%2F", "/");
        } catch (Exception e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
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
