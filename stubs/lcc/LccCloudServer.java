/*
 * Minimal stand-in for the cloud services the lcc client library's tests reach (the full cloud
 * stand-in is stubs/cloud): one HTTP server on 127.0.0.1 at a free port, state in memory.
 *   atp (JSON)  POST /atp/oauth2/token  grant_type=refresh_token, username=lcid, refresh_token=… →
 *               access_token, expires_in, refresh_token (a new one), lcid, location_uri;
 *               failures {"errors":[{"code","message"}]}
 *   dv (XML, application/vnd.bridato.dv-1.14+xml, namespace http://dv.bridato.com/ns/1.0), every
 *   call with Authorization: NWB token="…" of a token atp issued for the path's user:
 *               GET|POST /dv/user/{uid}/repository            list, create (name=…)
 *               POST     /dv/user/{uid}/content               bytes → <content><contentToken>
 *               GET      /dv/user/{uid}/content/query         ?checksum= → <contents>
 *               POST     /dv/user/{uid}/repository/{r}/file   <files> create from content tokens
 *               GET      /dv/user/{uid}/repository/{r}/file   ?path=… → <files>
 *               DELETE   /dv/user/{uid}/repository/{r}/file   ?path=… → 200, no body
 *               GET      /dv/user/{uid}/repository/{r}/file/content  ?path= with Range
 *               GET      /dv/user/{uid}/repository/{r}/fullsync      <fullsync> of storeFolder/storeFile
 *   cs (XML, application/vnd.bridato.cloud.share-1.0+xml, namespace
 *   http://cloud.share.bridato.com/ns/1.0), same Authorization:
 *               PUT      /cs/user/{uid}/shares    <share> → the share; a public one gets
 *                                                 <link rel="public" href="…/cs/public/{shareUid}"/>
 *               GET      /cs/public/{shareUid}    no Authorization: the public share
 *   mm (JSON, application/vnd.bridato.message-1.0+json), same Authorization:
 *               POST     /mm/user/{uid}/messages  {"messages":[…]} → {"importResults":[{correlationId,
 *                                                 status, id | error}]}; a message needs a type
 *               GET      /mm/user/{uid}/messages  ?type=…&size=N&offset=K → {"messages":[…]} in the
 *                                                 order imported, with a "next" link while more are left
 *   osg (JSON, application/vnd.vendor.object-1.0+json), same Authorization:
 *               POST     /osg/user/{uid}/objects  bytes (?size=, ?checksum=) → {"contentToken",
 *                                                 "contentType", "size", "checksum"}
 *               GET      /osg/user/{uid}/objects/ct/{token}/content   the bytes
 *   Errors: dv and cs <errors><error code="n"><message/></error></errors>, mm, osg and atp
 *   {"errors":[{"code","message"}]}, with the status.
 */
package lcc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LccCloudServer {

    static final String DV_TYPE = "application/vnd.bridato.dv-1.14+xml";
    static final String DV_NS = "http://dv.bridato.com/ns/1.0";
    static final String CS_TYPE = "application/vnd.bridato.cloud.share-1.0+xml";
    static final String CS_NS = "http://cloud.share.bridato.com/ns/1.0";
    static final String MM_TYPE = "application/vnd.bridato.message-1.0+json";
    static final String OSG_TYPE = "application/vnd.vendor.object-1.0+json";

    private static final Pattern AUTH = Pattern.compile("NWB token=\"([^\"]*)\"");
    /** Request bodies by exchange (an exchange's own attributes are shared by its context). */
    private static final Map<HttpExchange, byte[]> BODIES = new ConcurrentHashMap<>();

    /** One stored file of a repository. */
    static final class StoredFile {
        String path;
        String checksum;
        String contentToken;
        Date created;
        final Map<String, String> systemAttributes = new LinkedHashMap<>();
        final Map<String, String> clientAttributes = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** lcid → its current refresh token. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** access token → lcid. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** lcid → repository name → path → file. */
    private final Map<String, Map<String, TreeMap<String, StoredFile>>> repositories = new ConcurrentHashMap<>();
    /** content token → bytes. */
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    /** lcid → the messages imported, in order, each with the id given. */
    private final Map<String, List<JsonObject>> messages = new ConcurrentHashMap<>();
    /** object token → content type and bytes. */
    private final Map<String, Object[]> objects = new ConcurrentHashMap<>();
    /** share uid → the share's XML children as sent, and its owner. */
    private final Map<String, String[]> shares = new ConcurrentHashMap<>();

    public LccCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes an account, as a login would have; returns its refresh token. */
    public String newAccount(String lcid) {
        String refresh = newId();
        refreshTokens.put(lcid, refresh);
        repositories.put(lcid, new ConcurrentHashMap<>());
        return refresh;
    }

    /** Makes an empty repository of lcid, as the user's first login would have. */
    public void newRepository(String lcid, String name) {
        repositories.get(lcid).put(name, new TreeMap<>());
    }

    /** An access token for lcid, as atp issues it. */
    public String issueAccessToken(String lcid) {
        String token = newId();
        accessTokens.put(token, lcid);
        return token;
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String[] seg = path.substring(1).split("/");
            if (path.startsWith("/atp/")) {
                atp(ex, String.join("/", java.util.Arrays.copyOfRange(seg, 1, seg.length)));
            } else if (path.startsWith("/cs/public/") && seg.length == 3) {
                String[] share = shares.get(seg[2]);
                if (share == null || !share[1].contains("<type>public</type>")) {
                    xmlError(ex, CS_TYPE, CS_NS, 404, 4040, "no public share " + seg[2]);
                } else {
                    send(ex, 200, CS_TYPE, share[1]);
                }
            } else if (path.startsWith("/mm/") || path.startsWith("/osg/")) {
                String lcid = authorized(ex);
                String type = path.startsWith("/mm/") ? MM_TYPE : OSG_TYPE;
                if (seg.length < 3 || !"user".equals(seg[1]) || lcid == null || !lcid.equals(decode(seg[2]))) {
                    jsonError(ex, type, 401, "4010", "not authorized");
                } else if (path.startsWith("/mm/")) {
                    mm(ex, lcid, java.util.Arrays.copyOfRange(seg, 3, seg.length));
                } else {
                    osg(ex, java.util.Arrays.copyOfRange(seg, 3, seg.length));
                }
            } else if (path.startsWith("/dv/") || path.startsWith("/cs/")) {
                boolean dv = path.startsWith("/dv/");
                String lcid = authorized(ex);
                if (seg.length < 3 || !"user".equals(seg[1]) || lcid == null || !lcid.equals(decode(seg[2]))) {
                    xmlError(ex, dv ? DV_TYPE : CS_TYPE, dv ? DV_NS : CS_NS, 401, 4010, "not authorized");
                } else if (dv) {
                    dv(ex, lcid, java.util.Arrays.copyOfRange(seg, 3, seg.length));
                } else {
                    cs(ex, lcid, java.util.Arrays.copyOfRange(seg, 3, seg.length));
                }
            } else {
                send(ex, 404, "text/plain", "no such service");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            BODIES.remove(ex);
            ex.close();
        }
    }

    private String authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : AUTH.matcher(auth);
        return m != null && m.find() ? accessTokens.get(m.group(1)) : null;
    }

    // ---- atp

    private void atp(HttpExchange ex, String path) throws IOException {
        Map<String, List<String>> p = params(ex);
        if (!"oauth2/token".equals(path) || !"POST".equals(ex.getRequestMethod())) {
            jsonError(ex, "application/json", 404, "4040", "no such resource " + path);
            return;
        }
        if (!"refresh_token".equals(first(p, "grant_type"))) {
            jsonError(ex, "application/json", 400, "4001", "unsupported grant type " + first(p, "grant_type"));
            return;
        }
        String lcid = first(p, "username");
        String sent = first(p, "refresh_token");
        if (lcid == null || sent == null || !sent.equals(refreshTokens.get(lcid))) {
            jsonError(ex, "application/json", 401, "4010", "invalid refresh token");
            return;
        }
        String refresh = newId();
        refreshTokens.put(lcid, refresh);
        send(ex, 200, "application/json", "{\"access_token\":\"" + issueAccessToken(lcid) + "\",\"expires_in\":\"3600\","
                + "\"refresh_token\":\"" + refresh + "\",\"lcid\":\"" + lcid + "\",\"location_uri\":\"" + baseUrl()
                + "/snc/" + lcid + "\"}");
    }

    // ---- dv

    private void dv(HttpExchange ex, String lcid, String[] rest) throws Exception {
        String method = ex.getRequestMethod();
        Map<String, List<String>> p = params(ex);
        Map<String, TreeMap<String, StoredFile>> repos = repositories.get(lcid);
        if (rest.length == 1 && "repository".equals(rest[0])) {
            if ("POST".equals(method)) {
                String name = first(p, "name");
                if (name == null || name.isEmpty() || repos.containsKey(name)) {
                    xmlError(ex, DV_TYPE, DV_NS, 409, 4090, "repository name missing or taken: " + name);
                    return;
                }
                repos.put(name, new TreeMap<>());
                send(ex, 201, DV_TYPE, "<repository xmlns=\"" + DV_NS + "\">" + repositoryXml(name, repos.get(name)) + "</repository>");
            } else {
                StringBuilder x = new StringBuilder("<repositories xmlns=\"" + DV_NS + "\">");
                for (Map.Entry<String, TreeMap<String, StoredFile>> r : repos.entrySet()) {
                    x.append("<repository>").append(repositoryXml(r.getKey(), r.getValue())).append("</repository>");
                }
                send(ex, 200, DV_TYPE, x.append("</repositories>").toString());
            }
            return;
        }
        if (rest.length == 1 && "content".equals(rest[0]) && "POST".equals(method)) {
            byte[] data = body(ex);
            String checksum = sha256(data);
            String sentSum = first(p, "checksum");
            if (sentSum != null && !sentSum.equalsIgnoreCase(checksum)) {
                xmlError(ex, DV_TYPE, DV_NS, 400, 4002, "checksum does not match the bytes sent");
                return;
            }
            String token = newId();
            contents.put(token, data);
            send(ex, 201, DV_TYPE, "<content xmlns=\"" + DV_NS + "\"><contentToken>" + token + "</contentToken><checksum>"
                    + checksum + "</checksum><size>" + data.length + "</size></content>");
            return;
        }
        if (rest.length == 2 && "content".equals(rest[0]) && "query".equals(rest[1])) {
            StringBuilder x = new StringBuilder("<contents xmlns=\"" + DV_NS + "\">");
            for (String sum : all(p, "checksum")) {
                for (Map.Entry<String, byte[]> c : contents.entrySet()) {
                    if (sha256(c.getValue()).equalsIgnoreCase(sum)) {
                        x.append("<content><contentToken>").append(c.getKey()).append("</contentToken><checksum>").append(sum)
                                .append("</checksum><size>").append(c.getValue().length).append("</size></content>");
                        break;
                    }
                }
            }
            send(ex, 200, DV_TYPE, x.append("</contents>").toString());
            return;
        }
        if (rest.length >= 3 && "repository".equals(rest[0])) {
            TreeMap<String, StoredFile> repo = repos.get(decode(rest[1]));
            if (repo == null) {
                xmlError(ex, DV_TYPE, DV_NS, 404, 4041, "no repository " + decode(rest[1]));
                return;
            }
            String sub = String.join("/", java.util.Arrays.copyOfRange(rest, 2, rest.length));
            if ("file".equals(sub) && "POST".equals(method)) {
                createFiles(ex, decode(rest[1]), repo);
            } else if ("file".equals(sub) && "GET".equals(method)) {
                StringBuilder x = new StringBuilder("<files xmlns=\"" + DV_NS + "\">");
                for (String path : all(p, "path")) {
                    StoredFile f = repo.get(path);
                    if (f == null) {
                        xmlError(ex, DV_TYPE, DV_NS, 404, 4042, "no file " + path);
                        return;
                    }
                    x.append(fileXml(decode(rest[1]), f));
                }
                send(ex, 200, DV_TYPE, x.append("</files>").toString());
            } else if ("file".equals(sub) && "DELETE".equals(method)) {
                List<String> paths = all(p, "path");
                for (String path : paths) {
                    if (!repo.containsKey(path)) {
                        xmlError(ex, DV_TYPE, DV_NS, 404, 4042, "no file " + path);
                        return;
                    }
                }
                for (String path : paths) {
                    repo.remove(path);
                }
                send(ex, 200, DV_TYPE, "");
            } else if ("file/content".equals(sub)) {
                StoredFile f = repo.get(first(p, "path"));
                if (f == null) {
                    xmlError(ex, DV_TYPE, DV_NS, 404, 4042, "no file " + first(p, "path"));
                    return;
                }
                sendRange(ex, bytesOf(f.contentToken));
            } else if ("fullsync".equals(sub)) {
                StringBuilder x = new StringBuilder("<fullsync xmlns=\"" + DV_NS + "\">");
                List<String> folders = new ArrayList<>();
                for (StoredFile f : repo.values()) {
                    String parent = parentOf(f.path);
                    if (!"/".equals(parent) && !folders.contains(parent)) {
                        folders.add(parent);
                        x.append("<storeFolder path=\"").append(esc(parent)).append("\"><name>")
                                .append(esc(parent.substring(parent.lastIndexOf('/') + 1))).append("</name></storeFolder>");
                    }
                }
                for (StoredFile f : repo.values()) {
                    x.append("<storeFile path=\"").append(esc(f.path)).append("\">").append(fileFields(decode(rest[1]), f))
                            .append("</storeFile>");
                }
                send(ex, 200, DV_TYPE, x.append("</fullsync>").toString());
            } else {
                xmlError(ex, DV_TYPE, DV_NS, 404, 4040, "no such resource " + sub);
            }
            return;
        }
        xmlError(ex, DV_TYPE, DV_NS, 404, 4040, "no such resource");
    }

    private void createFiles(HttpExchange ex, String repoName, TreeMap<String, StoredFile> repo) throws Exception {
        Element root = parse(body(ex));
        List<StoredFile> made = new ArrayList<>();
        for (Element f : children(root, "file")) {
            String name = text(f, "name");
            String tokens = text(f, "contentToken");
            if (name == null || tokens == null) {
                xmlError(ex, DV_TYPE, DV_NS, 400, 4003, "a file needs a name and a contentToken");
                return;
            }
            byte[] data = bytesOf(tokens);
            if (data == null) {
                xmlError(ex, DV_TYPE, DV_NS, 400, 4004, "unknown content token in " + tokens);
                return;
            }
            String sum = text(f, "checksum");
            if (sum != null && !sum.equalsIgnoreCase(sha256(data))) {
                xmlError(ex, DV_TYPE, DV_NS, 400, 4002, "checksum does not match the content of " + name);
                return;
            }
            String parent = text(f, "parentPath");
            StoredFile s = new StoredFile();
            s.path = (parent == null || "/".equals(parent) ? "" : parent) + "/" + name;
            s.checksum = sha256(data);
            s.contentToken = tokens;
            s.created = new Date();
            for (Element a : children(f, "systemAttribute")) {
                s.systemAttributes.put(a.getAttribute("name"), a.getTextContent().trim());
            }
            for (Element a : children(f, "clientAttribute")) {
                s.clientAttributes.put(a.getAttribute("name"), a.getTextContent().trim());
            }
            made.add(s);
        }
        StringBuilder x = new StringBuilder("<files xmlns=\"" + DV_NS + "\">");
        for (StoredFile s : made) {
            repo.put(s.path, s);
            x.append(fileXml(repoName, s));
        }
        send(ex, 201, DV_TYPE, x.append("</files>").toString());
    }

    private String repositoryXml(String name, TreeMap<String, StoredFile> repo) {
        StringBuilder etag = new StringBuilder(name);
        for (StoredFile f : repo.values()) {
            etag.append(f.path).append(f.checksum);
        }
        return "<name>" + esc(name) + "</name><etag>" + sha256(etag.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16)
                + "</etag>";
    }

    private String fileXml(String repoName, StoredFile f) {
        return "<file>" + fileFields(repoName, f) + "</file>";
    }

    private String fileFields(String repoName, StoredFile f) {
        StringBuilder x = new StringBuilder();
        x.append("<name>").append(esc(f.path.substring(f.path.lastIndexOf('/') + 1))).append("</name>");
        x.append("<parentPath>").append(esc(parentOf(f.path))).append("</parentPath>");
        x.append("<repository>").append(esc(repoName)).append("</repository>");
        x.append("<size>").append(bytesOf(f.contentToken).length).append("</size>");
        x.append("<versionCreated>").append(iso(f.created)).append("</versionCreated>");
        x.append("<checksum>").append(f.checksum).append("</checksum>");
        x.append("<contentToken>").append(esc(f.contentToken)).append("</contentToken>");
        for (Map.Entry<String, String> a : f.systemAttributes.entrySet()) {
            x.append("<systemAttribute name=\"").append(esc(a.getKey())).append("\">").append(esc(a.getValue())).append("</systemAttribute>");
        }
        for (Map.Entry<String, String> a : f.clientAttributes.entrySet()) {
            x.append("<clientAttribute name=\"").append(esc(a.getKey())).append("\">").append(esc(a.getValue())).append("</clientAttribute>");
        }
        return x.toString();
    }

    private byte[] bytesOf(String tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : tokens.split(",")) {
            byte[] part = contents.get(t.trim());
            if (part == null) {
                return null;
            }
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private void sendRange(HttpExchange ex, byte[] all) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
            status = 206;
        }
        if (from > all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        send(ex, status, "application/octet-stream", java.util.Arrays.copyOfRange(all, from, all.length));
    }

    // ---- mm

    private void mm(HttpExchange ex, String lcid, String[] rest) throws IOException {
        if (rest.length != 1 || !"messages".equals(rest[0])) {
            jsonError(ex, MM_TYPE, 404, "4040", "no such resource");
            return;
        }
        List<JsonObject> store = messages.computeIfAbsent(lcid, k -> new ArrayList<>());
        if ("POST".equals(ex.getRequestMethod())) {
            JsonArray sent = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("messages");
            JsonArray results = new JsonArray();
            for (int i = 0; sent != null && i < sent.size(); i++) {
                JsonObject m = sent.get(i).getAsJsonObject();
                JsonObject r = new JsonObject();
                r.add("correlationId", m.get("correlationId"));
                if (!m.has("type")) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", 4006);
                    error.addProperty("message", "a message needs a type");
                    r.addProperty("status", "error");
                    r.add("error", error);
                } else {
                    JsonObject kept = m.deepCopy();
                    kept.addProperty("id", newId());
                    store.add(kept);
                    r.addProperty("status", "success");
                    r.add("id", kept.get("id"));
                }
                results.add(r);
            }
            JsonObject o = new JsonObject();
            o.add("importResults", results);
            send(ex, 200, MM_TYPE, o.toString());
            return;
        }
        Map<String, List<String>> p = params(ex);
        List<String> types = all(p, "type");
        int size = first(p, "size") == null ? Integer.MAX_VALUE : Integer.parseInt(first(p, "size"));
        int offset = first(p, "offset") == null ? 0 : Integer.parseInt(first(p, "offset"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject m : store) {
            if (types.isEmpty() || types.contains(m.get("type").getAsString())) {
                matching.add(m);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && page.size() < size; i++) {
            page.add(matching.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("messages", page);
        if (offset + page.size() < matching.size()) {
            JsonObject next = new JsonObject();
            next.addProperty("rel", "next");
            next.addProperty("href", baseUrl() + ex.getRequestURI().getRawPath() + "?offset=" + (offset + page.size())
                    + (size == Integer.MAX_VALUE ? "" : "&size=" + size));
            JsonArray links = new JsonArray();
            links.add(next);
            o.add("links", links);
        }
        send(ex, 200, MM_TYPE, o.toString());
    }

    // ---- osg

    private void osg(HttpExchange ex, String[] rest) throws IOException {
        Map<String, List<String>> p = params(ex);
        if (rest.length == 1 && "objects".equals(rest[0]) && "POST".equals(ex.getRequestMethod())) {
            byte[] data = body(ex);
            String size = first(p, "size");
            if (size != null && !size.equals(String.valueOf(data.length))) {
                jsonError(ex, OSG_TYPE, 400, "4007", "size " + size + " is not that of the " + data.length + " bytes sent");
                return;
            }
            String token = newId();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            objects.put(token, new Object[] {type, data});
            JsonObject o = new JsonObject();
            o.addProperty("contentToken", token);
            o.addProperty("contentType", type);
            o.addProperty("size", data.length);
            o.addProperty("checksum", sha256(data));
            send(ex, 201, OSG_TYPE, o.toString());
        } else if (rest.length == 4 && "objects".equals(rest[0]) && "ct".equals(rest[1]) && "content".equals(rest[3])) {
            Object[] object = objects.get(decode(rest[2]));
            if (object == null) {
                jsonError(ex, OSG_TYPE, 404, "4043", "no object " + decode(rest[2]));
                return;
            }
            send(ex, 200, (String) object[0], (byte[]) object[1]);
        } else {
            jsonError(ex, OSG_TYPE, 404, "4040", "no such resource");
        }
    }

    // ---- cs

    private void cs(HttpExchange ex, String lcid, String[] rest) throws Exception {
        if (rest.length == 1 && "shares".equals(rest[0]) && ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod()))) {
            Element share = parse(body(ex));
            if (!"share".equals(share.getLocalName())) {
                xmlError(ex, CS_TYPE, CS_NS, 400, 4000, "no <share> sent");
                return;
            }
            List<Element> resources = children(share, "resource");
            if (resources.isEmpty()) {
                xmlError(ex, CS_TYPE, CS_NS, 400, 4005, "a share needs resources");
                return;
            }
            String uid = newId();
            StringBuilder x = new StringBuilder("<share xmlns=\"" + CS_NS + "\"><shareUid>" + uid + "</shareUid>");
            for (Node n = share.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && !"shareUid".equals(n.getLocalName()) && !"link".equals(n.getLocalName())) {
                    x.append(serialize((Element) n));
                }
            }
            x.append("<creationDate>").append(iso(new Date())).append("</creationDate>");
            if ("public".equals(text(share, "type"))) {
                x.append("<link rel=\"public\" href=\"").append(baseUrl()).append("/cs/public/").append(uid).append("\"/>");
            }
            String xml = x.append("</share>").toString();
            shares.put(uid, new String[] {lcid, xml});
            send(ex, 201, CS_TYPE, xml);
            return;
        }
        xmlError(ex, CS_TYPE, CS_NS, 404, 4040, "no such resource");
    }

    // ---- helpers

    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        addParams(p, query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParams(p, new String(body(ex), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void addParams(Map<String, List<String>> p, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String first(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static List<String> all(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null ? new ArrayList<>() : v;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The request body, read once and kept while the exchange is handled. */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] kept = BODIES.get(ex);
        if (kept == null) {
            try (InputStream in = ex.getRequestBody()) {
                kept = in.readAllBytes();
            }
            BODIES.put(ex, kept);
        }
        return kept;
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    private static String serialize(Element e) {
        StringBuilder x = new StringBuilder("<").append(e.getLocalName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (!a.getNodeName().startsWith("xmlns")) {
                x.append(' ').append(a.getLocalName() != null ? a.getLocalName() : a.getNodeName()).append("=\"")
                        .append(esc(a.getNodeValue())).append('"');
            }
        }
        x.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                x.append(serialize((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                x.append(esc(n.getNodeValue()));
            }
        }
        return x.append("</").append(e.getLocalName()).append('>').toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void xmlError(HttpExchange ex, String type, String ns, int status, int code, String message) throws IOException {
        send(ex, status, type, "<errors xmlns=\"" + ns + "\"><error code=\"" + code + "\"><message>" + esc(message)
                + "</message></error></errors>");
    }

    private static void jsonError(HttpExchange ex, String type, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject o = new JsonObject();
        o.add("errors", errors);
        send(ex, status, type, o.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
