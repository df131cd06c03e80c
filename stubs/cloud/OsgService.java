/*
 * Stand-in for the cloud's object store (osg, JSON, application/vnd.vendor.object-1.0+json),
 * part of CloudServer. Every call needs `Authorization: NWB token="…"` with a token the atp
 * service issued for the user of the path. Below /osg/user/{uid}/objects:
 *   POST                             the whole object in one request (multipart or raw bytes;
 *                                    ?name=&size=&checksum= checked when sent) → object metadata
 *   POST resumable[/create]          opens an upload session → 201 with Location
 *   PUT  resumable/{session}         bytes for `Content-Range: [bytes ]from-to/total`, guarded by
 *                                    If-Match → ETag "SHA256-<hex of the bytes so far>" and
 *                                    Content-Range "bytes 0-last/total" of what is held
 *   HEAD resumable/{session}         the same two headers, to resume
 *   POST resumable/{session}/finalize  If-Match the ETag (or the full SHA256 digest) → metadata
 *   DELETE resumable/{session}       drops the session
 *   GET  ct/{contentToken}/content   the bytes (Range honoured);  GET ct/{contentToken}/metadata
 *   GET  {objectUid}/content, {objectUid}/metadata
 * Errors answer {"errors":[{"code","message"}]}.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class OsgService {

    static final String TYPE = "application/vnd.vendor.object-1.0+json";

    static final class StoredObject {
        String uid;
        String contentToken;
        String owner;
        String name;
        String contentType;
        byte[] data;
        String checksum;
        Date created = new Date();
    }

    static final class Session {
        final String id;
        final String owner;
        String name;
        long total = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        Session(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        String etag() {
            return "SHA256-" + DvService.sha256(data.toByteArray());
        }
    }

    private final CloudServer server;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    OsgService(CloudServer server) {
        this.server = server;
    }

    void handle(Exchange ex) throws IOException {
        String lcid = server.authorizedLcid(ex);
        if (lcid == null) {
            error(ex, 401, "401", "missing or unknown token");
            return;
        }
        List<String> seg = ex.segments;
        if (seg.size() < 4 || !"user".equals(seg.get(1)) || !"objects".equals(seg.get(3))) {
            error(ex, 404, "404", "no such resource");
            return;
        }
        if (!lcid.equals(seg.get(2))) {
            error(ex, 403, "403", "token is not for user " + seg.get(2));
            return;
        }
        List<String> rest = seg.subList(4, seg.size());
        synchronized (this) {
            if (rest.isEmpty()) {
                if ("POST".equals(ex.method)) {
                    createWhole(ex, lcid);
                } else {
                    error(ex, 405, "405", ex.method);
                }
            } else if ("resumable".equals(rest.get(0))) {
                resumable(ex, lcid, rest.subList(1, rest.size()));
            } else if ("ct".equals(rest.get(0)) && rest.size() == 3) {
                StoredObject o = null;
                for (StoredObject x : objects.values()) {
                    if (x.contentToken.equals(rest.get(1)) && x.owner.equals(lcid)) {
                        o = x;
                    }
                }
                read(ex, o, rest.get(2));
            } else if (rest.size() == 2) {
                StoredObject o = objects.get(rest.get(0));
                read(ex, o != null && o.owner.equals(lcid) ? o : null, rest.get(1));
            } else {
                error(ex, 404, "404", "no such resource");
            }
        }
    }

    private void createWhole(Exchange ex, String lcid) throws IOException {
        byte[] data = null;
        String name = ex.param("name");
        String contentType = null;
        List<Exchange.Part> parts = ex.parts();
        if (!parts.isEmpty()) {
            for (Exchange.Part p : parts) {
                if (p.filename != null) {
                    data = p.data;
                    name = name == null ? p.filename : name;
                    contentType = p.contentType;
                }
            }
        } else {
            data = ex.body();
            contentType = ex.header("Content-Type");
        }
        if (data == null || data.length == 0) {
            error(ex, 400, "400", "no bytes sent");
            return;
        }
        String size = ex.param("size");
        if (size != null && !size.equals(String.valueOf(data.length))) {
            error(ex, 400, "400", "size " + size + " does not match the " + data.length + " bytes sent");
            return;
        }
        String checksum = ex.param("checksum");
        String digest = DvService.sha256(data);
        if (checksum != null && !checksum.equalsIgnoreCase("SHA256-" + digest) && !checksum.equalsIgnoreCase(digest)) {
            error(ex, 400, "400", "checksum does not match the bytes sent");
            return;
        }
        StoredObject o = store(lcid, name, contentType, data);
        ex.sendText(201, TYPE, metadata(o).toString());
    }

    private StoredObject store(String lcid, String name, String contentType, byte[] data) {
        StoredObject o = new StoredObject();
        o.uid = server.newId(12);
        o.contentToken = server.newId(16);
        o.owner = lcid;
        o.name = name;
        o.contentType = contentType == null ? "application/octet-stream" : contentType;
        o.data = data;
        o.checksum = DvService.sha256(data);
        objects.put(o.uid, o);
        return o;
    }

    private void resumable(Exchange ex, String lcid, List<String> rest) throws IOException {
        if (rest.isEmpty() || (rest.size() == 1 && "create".equals(rest.get(0)))) {
            if (!"POST".equals(ex.method)) {
                error(ex, 405, "405", ex.method);
                return;
            }
            Session s = new Session(server.newId(12), lcid);
            s.name = ex.param("name");
            sessions.put(s.id, s);
            ex.setHeader("Location", server.baseUrl() + "/osg/user/" + lcid + "/objects/resumable/" + s.id);
            JsonObject o = new JsonObject();
            o.addProperty("uploadUid", s.id);
            ex.sendText(201, TYPE, o.toString());
            return;
        }
        Session s = sessions.get(rest.get(0));
        if (s == null || !s.owner.equals(lcid)) {
            error(ex, 404, "404", "no upload session " + rest.get(0));
            return;
        }
        if (rest.size() == 2 && "finalize".equals(rest.get(1)) && "POST".equals(ex.method)) {
            String ifMatch = ex.header("If-Match");
            if (ifMatch != null && !ifMatch.equalsIgnoreCase(s.etag())) {
                error(ex, 412, "412", "If-Match does not match the bytes held");
                return;
            }
            if (s.total >= 0 && s.data.size() != s.total) {
                error(ex, 409, "409", "only " + s.data.size() + " of " + s.total + " bytes received");
                return;
            }
            sessions.remove(s.id);
            StoredObject o = store(lcid, s.name, null, s.data.toByteArray());
            ex.sendText(201, TYPE, metadata(o).toString());
            return;
        }
        if (rest.size() != 1) {
            error(ex, 404, "404", "no such resource");
            return;
        }
        switch (ex.method) {
            case "HEAD":
                progressHeaders(ex, s);
                ex.sendEmpty(200);
                break;
            case "DELETE":
                sessions.remove(s.id);
                ex.sendEmpty(204);
                break;
            case "PUT": {
                String ifMatch = ex.header("If-Match");
                if (ifMatch != null && !ifMatch.equalsIgnoreCase(s.etag())) {
                    error(ex, 412, "412", "If-Match does not match the bytes held");
                    return;
                }
                String range = ex.header("Content-Range");
                long from;
                long total;
                try {
                    String r = range.trim();
                    if (r.startsWith("bytes")) {
                        r = r.substring(5).trim();
                    }
                    from = Long.parseLong(r.substring(0, r.indexOf('-')));
                    String t = r.substring(r.indexOf('/') + 1);
                    total = "*".equals(t) ? -1 : Long.parseLong(t);
                } catch (RuntimeException e) {
                    error(ex, 400, "400", "bad or missing Content-Range: " + range);
                    return;
                }
                if (from > s.data.size()) {
                    progressHeaders(ex, s);
                    error(ex, 416, "416", "range starts at " + from + " but " + s.data.size() + " bytes are held");
                    return;
                }
                byte[] body = ex.body();
                if (total >= 0 && from + body.length > total) {
                    error(ex, 400, "400", "more bytes than the total " + total);
                    return;
                }
                byte[] held = Arrays.copyOf(s.data.toByteArray(), (int) from);
                s.data = new ByteArrayOutputStream();
                s.data.write(held);
                s.data.write(body);
                s.total = total;
                progressHeaders(ex, s);
                JsonObject o = new JsonObject();
                o.addProperty("bytesReceived", s.data.size());
                ex.sendText(200, TYPE, o.toString());
                break;
            }
            default:
                error(ex, 405, "405", ex.method);
        }
    }

    private static void progressHeaders(Exchange ex, Session s) {
        ex.setHeader("ETag", s.etag());
        long held = s.data.size();
        ex.setHeader("Content-Range", "bytes 0-" + (held - 1) + "/" + (s.total < 0 ? "*" : String.valueOf(s.total)));
    }

    private void read(Exchange ex, StoredObject o, String what) throws IOException {
        if (o == null) {
            error(ex, 404, "404", "no such object");
            return;
        }
        if ("content".equals(what) && ("GET".equals(ex.method) || "HEAD".equals(ex.method))) {
            DvService.sendRange(ex, o.data, null);
        } else if ("metadata".equals(what) && "GET".equals(ex.method)) {
            ex.sendText(200, TYPE, metadata(o).toString());
        } else {
            error(ex, 404, "404", "no such resource");
        }
    }

    private JsonObject metadata(StoredObject o) {
        String base = server.baseUrl() + "/osg/user/" + o.owner + "/objects/ct/" + o.contentToken;
        JsonObject j = new JsonObject();
        j.addProperty("uid", o.uid);
        j.addProperty("contentToken", o.contentToken);
        if (o.name != null) {
            j.addProperty("name", o.name);
        }
        j.addProperty("size", o.data.length);
        j.addProperty("checksum", o.checksum);
        j.addProperty("contentType", o.contentType);
        j.addProperty("created", AtpService.iso(o.created));
        JsonArray links = new JsonArray();
        links.add(link("content", base + "/content"));
        links.add(link("metadata", base + "/metadata"));
        j.add("links", links);
        return j;
    }

    private static JsonObject link(String rel, String href) {
        JsonObject l = new JsonObject();
        l.addProperty("rel", rel);
        l.addProperty("href", href);
        return l;
    }

    static void error(Exchange ex, int status, String code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", a);
        ex.sendText(status, TYPE, o.toString());
    }
}
