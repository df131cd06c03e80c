/*
 * Stand-in for the cloud's share service (cs, XML in namespace
 * http://cloud.share.bridato.com/ns/1.0, application/vnd.bridato.cloud.share-1.0+xml), part of
 * CloudServer. Every call but the public page needs `Authorization: NWB token="…"` with a token
 * the atp service issued. Below /cs/:
 *   PUT|POST user/{uid}/shares            <share> (its fields, <members>, <resources>; at least one
 *                                         resource) → the share, with <owner> (a person) and, for a
 *                                         public share, <link rel="public" href="…/cs/public/{uid}"/>;
 *                                         a share lists its <resources> (each with its <location>,
 *                                         the uri dv reads it by) and a <resourceSummaryGroup>
 *                                         (type, subtype, count, sample) per kind of resource
 *   GET      user/{uid}/shares[/{share}]  the user's own shares;  DELETE user/{uid}/shares/{share}
 *   GET      public/{share}               no Authorization: the page a public share's link opens
 *   GET      shares                       ?direction=inbound|outbound&createdOlder=&createdNewer=
 *                                         &type=&status=&limit= → <shares>
 *   GET      shares/count                 the same filter → <count><count>
 *   GET|DELETE shares/{share}
 *   GET      shares/{share}/members       ?offset=&limit=;  PUT|POST <members><member> adds members;
 *   DELETE   shares/{share}/members       ?memberUid=… removes them
 *   GET      shares/{share}/resources     ?cursor=&limit=&mimeType= → <resources> with next/previous
 *                                         links carrying cursor=;  PUT|POST adds, DELETE ?resourceUid=
 *   PUT|POST shares/{share}/notifications  stores the member's notification setting
 *   POST     shares/{share}/leave|view|accept|decline, PUT|POST shares/{share}/visibility?visibility=
 *   POST     auth                         client_id=share uid the caller may see → <shareAuth> with a
 *                                        shareToken (reads as the owner), refreshToken, expiresIn
 *   POST     auth/refresh                 refresh_token (one it issued, or the share uid, as the
 *                                        app's share token store sends) → a new <shareAuth>
 *   GET      auth/resource                resourceUid of a share the caller may see → <shareAuth>
 *   GET      invite/{inviteKey}/share     the share a member's invite key belongs to
 *   POST     invite/{inviteKey}/pin/send  makes a 4-digit pin for the invite (the text message
 *                                        it would send is kept: CloudServer.sentPin)
 *   POST     invite/{inviteKey}/pin/verify  pin=… → <shareAuth> for the invite's share
 * A member is the caller when its uid is the caller's lcid or its phoneNumber the caller's msisdn.
 * Errors answer <errors><error code="n"><message/></error></errors>, n numeric: status × 10000 +
 * a number; a share, resource or invite not found is 404100x, which the app takes for a share gone.
 */
package cloud;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CsService {

    static final String TYPE = "application/vnd.bridato.cloud.share-1.0+xml";
    static final String NS = "http://cloud.share.bridato.com/ns/1.0";

    static final class Share {
        String uid;
        String owner;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> members = new ArrayList<>();
        final List<Map<String, String>> resources = new ArrayList<>();
        Date created = new Date();
        Date modified = created;
        String visibility = "visible";
        boolean viewed;
        long expiration;
    }

    /** Share fields the server writes itself, not taken from what the client sent. */
    private static final List<String> SERVER_FIELDS = java.util.Arrays.asList("shareUid", "id", "owner", "link",
            "members", "resources", "creationDate", "lastModifiedDate", "expiresIn", "viewed");

    private final CloudServer server;
    private final Map<String, Share> shares = new ConcurrentHashMap<>();
    /** Refresh token → share uid. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Invite key → the pin last sent for it. */
    final Map<String, String> pins = new ConcurrentHashMap<>();
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    CsService(CloudServer server) {
        this.server = server;
    }

    void handle(Exchange ex) throws IOException {
        if ("public".equals(ex.segment(1)) && ex.segmentCount() == 3) {
            publicPage(ex, ex.segment(2));
            return;
        }
        String lcid = server.authorizedLcid(ex);
        if (lcid == null) {
            error(ex, 401, 4010001, "missing or unknown token");
            return;
        }
        List<String> seg = ex.segments.subList(1, ex.segmentCount());
        String first = seg.isEmpty() ? "" : seg.get(0);
        synchronized (this) {
            switch (first) {
                case "auth":
                    auth(ex, lcid, seg.size() > 1 ? seg.get(1) : null);
                    break;
                case "user":
                    userShares(ex, lcid, seg);
                    break;
                case "shares":
                    shares(ex, lcid, seg.subList(1, seg.size()));
                    break;
                case "invite":
                    invite(ex, seg);
                    break;
                default:
                    error(ex, 404, 4040000, "no such resource");
            }
        }
    }

    /** The page a public share's link opens, for anyone: the share's name and its resources. */
    private synchronized void publicPage(Exchange ex, String uid) throws IOException {
        Share s = shares.get(uid);
        if (s == null || !"public".equals(s.fields.get("type"))) {
            ex.sendText(404, "text/html", "<html><body>No such share.</body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>")
                .append(Xml.escape(s.fields.getOrDefault("name", "Shared with you"))).append("</h1><ul>");
        for (Map<String, String> r : s.resources) {
            page.append("<li>").append(Xml.escape(r.getOrDefault("name", r.get("resourceUid")))).append("</li>");
        }
        ex.sendText(200, "text/html", page.append("</ul></body></html>").toString());
    }

    // ---- auth

    private void auth(Exchange ex, String lcid, String sub) throws IOException {
        if (!"POST".equals(ex.method) && !"GET".equals(ex.method)) {
            error(ex, 405, 4050000, ex.method);
            return;
        }
        Share share = null;
        if ("resource".equals(sub)) {
            String resourceUid = ex.param("resourceUid");
            for (Share s : shares.values()) {
                for (Map<String, String> r : s.resources) {
                    if (r.get("resourceUid").equals(resourceUid) && canSee(lcid, s)) {
                        share = s;
                    }
                }
            }
            if (share == null) {
                error(ex, 404, 4041002, "no resource named in the request");
                return;
            }
        } else if ("refresh".equals(sub)) {
            // The app's share token store refreshes with the share uid in place of a refresh
            // token; either names the share.
            String sent = ex.param("refresh_token");
            String uid = sent == null ? null : refreshTokens.getOrDefault(sent, sent);
            share = uid == null ? null : shares.get(uid);
            if (share == null || !refreshTokens.containsKey(sent) && !canSee(lcid, share)) {
                error(ex, 401, 4010002, "unknown refresh token");
                return;
            }
        } else {
            String clientId = ex.param("client_id");
            share = clientId == null ? null : shares.get(clientId);
            if (share == null) {
                error(ex, 404, 4041001, "no share named in the request");
                return;
            }
            if (!canSee(lcid, share)) {
                error(ex, 403, 4031001, "not a member of " + share.uid);
                return;
            }
        }
        sendAuth(ex, share);
    }

    private void sendAuth(Exchange ex, Share share) throws IOException {
        String refresh = server.newId(16);
        refreshTokens.put(refresh, share.uid);
        Xml x = new Xml().start("shareAuth", "xmlns", NS)
                .leaf("shareUid", share.uid)
                .leaf("shareToken", server.issueAccessToken(share.owner))
                .leaf("refreshToken", refresh)
                .leaf("expiresIn", server.tokenLifetimeSeconds);
        ex.sendText(200, TYPE, x.toString());
    }

    // ---- user/{uid}/shares

    private void userShares(Exchange ex, String lcid, List<String> seg) throws IOException {
        if (seg.size() < 3 || !"shares".equals(seg.get(2))) {
            error(ex, 404, 4040000, "no such resource");
            return;
        }
        if (!lcid.equals(seg.get(1))) {
            error(ex, 403, 4031002, "token is not for user " + seg.get(1));
            return;
        }
        if (seg.size() == 4) {
            Share s = shares.get(seg.get(3));
            if (s == null || !s.owner.equals(lcid)) {
                error(ex, 404, 4041001, "no share " + seg.get(3));
            } else if ("DELETE".equals(ex.method)) {
                shares.remove(s.uid);
                ex.sendEmpty(204);
            } else {
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
            }
            return;
        }
        if ("PUT".equals(ex.method) || "POST".equals(ex.method)) {
            Element root = Xml.parse(ex.body());
            List<Element> found = Xml.all(root, "share");
            if (found.isEmpty()) {
                error(ex, 400, 4000001, "no <share> in the request");
                return;
            }
            Element e = found.get(0);
            Share s = new Share();
            s.uid = server.newId(10);
            s.owner = lcid;
            for (Element c : Xml.children(e, null)) {
                String n = Xml.name(c);
                if ("visibility".equals(n)) {
                    s.visibility = c.getTextContent().trim();
                } else if (!SERVER_FIELDS.contains(n) && Xml.children(c, null).isEmpty()) {
                    s.fields.put(n, c.getTextContent().trim());
                }
            }
            String exp = s.fields.get("expiration");
            try {
                s.expiration = exp == null || exp.isEmpty() ? 0 : Long.parseLong(exp);
            } catch (NumberFormatException nfe) {
                error(ex, 400, 4000002, "bad expiration " + exp);
                return;
            }
            if (Xml.all(e, "resource").isEmpty()) {
                error(ex, 400, 4000003, "a share needs resources");
                return;
            }
            addMembers(s, Xml.all(e, "member"));
            addResources(s, Xml.all(e, "resource"));
            shares.put(s.uid, s);
            ex.sendText(201, TYPE, writeShare(new Xml(), s).toString());
            return;
        }
        List<Share> own = new ArrayList<>();
        for (Share s : shares.values()) {
            if (s.owner.equals(lcid)) {
                own.add(s);
            }
        }
        ex.sendText(200, TYPE, writeShares(own).toString());
    }

    private void addMembers(Share s, List<Element> members) {
        for (Element m : members) {
            Map<String, String> f = leaves(m);
            f.putIfAbsent("uid", server.newId(8));
            f.putIfAbsent("membershipStatus", "pending");
            f.putIfAbsent("inviteKey", server.newId(8));
            f.putIfAbsent("viewed", "false");
            s.members.add(f);
        }
        s.modified = new Date();
    }

    private void addResources(Share s, List<Element> resources) {
        for (Element r : resources) {
            Map<String, String> f = leaves(r);
            f.putIfAbsent("resourceUid", server.newId(8));
            // the id a summary's sample names, and a file's subtype, the kind its mime type tells ("image", ...)
            f.putIfAbsent("resourceId", f.get("resourceUid"));
            if (f.containsKey("mimeType") && !f.containsKey("subtype")) {
                f.put("subtype", f.get("mimeType").replaceAll("/.*", ""));
            }
            // a playlist's subtype, the kind of its items (dv's playlist its uri names)
            if ("playlist".equals(f.get("type"))) {
                f.put("subtype", server.dv.playlistKind(s.owner, f.getOrDefault("contentUri", f.get("uri"))));
            }
            f.putIfAbsent("lastModifiedDate", AtpService.iso(new Date()));
            // where the file is read from (dv's file/content?uri=): the uri the resource was sent with
            f.putIfAbsent("location", f.getOrDefault("contentUri", f.get("uri")));
            s.resources.add(f);
        }
        s.modified = new Date();
    }

    private static Map<String, String> leaves(Element e) {
        Map<String, String> f = new LinkedHashMap<>();
        for (Element c : Xml.children(e, null)) {
            if (Xml.children(c, null).isEmpty() && !"link".equals(Xml.name(c))) {
                f.put(Xml.name(c), c.getTextContent().trim());
            }
        }
        return f;
    }

    // ---- shares

    private void shares(Exchange ex, String lcid, List<String> rest) throws IOException {
        if (rest.isEmpty() || "count".equals(rest.get(0))) {
            List<Share> hits = filter(ex, lcid);
            if (hits == null) {
                return;
            }
            if (rest.isEmpty()) {
                ex.sendText(200, TYPE, writeShares(hits).toString());
            } else {
                ex.sendText(200, TYPE, new Xml().start("count", "xmlns", NS).leaf("count", hits.size()).toString());
            }
            return;
        }
        Share s = shares.get(rest.get(0));
        if (s == null || !canSee(lcid, s)) {
            error(ex, 404, 4041001, "no share " + rest.get(0));
            return;
        }
        String sub = rest.size() > 1 ? rest.get(1) : "";
        boolean owner = s.owner.equals(lcid);
        Map<String, String> me = memberOf(lcid, s);
        switch (sub) {
            case "":
                if ("DELETE".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, 4031003, "only the owner deletes a share");
                        return;
                    }
                    shares.remove(s.uid);
                    ex.sendEmpty(204);
                } else {
                    ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                }
                break;
            case "members": {
                if (!"GET".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, 4031003, "only the owner changes members");
                        return;
                    }
                    if ("DELETE".equals(ex.method)) {
                        List<String> gone = ex.params("memberUid");
                        s.members.removeIf(m -> gone.contains(m.get("uid")));
                        s.modified = new Date();
                    } else {
                        addMembers(s, Xml.all(Xml.parse(ex.body()), "member"));
                    }
                }
                int offset = intParam(ex, "offset", 0);
                int limit = intParam(ex, "limit", s.members.size());
                Xml mx = new Xml().start("members", "xmlns", NS);
                for (int i = Math.max(0, offset); i < s.members.size() && i < offset + limit; i++) {
                    writeMap(mx, "member", s.members.get(i));
                }
                ex.sendText(200, TYPE, mx.toString());
                break;
            }
            case "resources":
                if ("DELETE".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, 4031003, "only the owner removes resources");
                        return;
                    }
                    List<String> gone = ex.params("resourceUid");
                    s.resources.removeIf(r -> gone.contains(r.get("resourceUid")));
                    s.modified = new Date();
                    ex.sendEmpty(204);
                    return;
                }
                if (!"GET".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, 4031003, "only the owner adds resources");
                        return;
                    }
                    addResources(s, Xml.all(Xml.parse(ex.body()), "resource"));
                }
                // A page of limit resources (of one mimeType when asked) from the cursor on, the
                // cursor being the index of the first; a next link carries the following cursor.
                // A mimeType that names no MIME type filters nothing (the app's resources list sends its sort
                // field there, "name"); "image/*" takes every image.
                String mimeType = ex.param("mimeType");
                List<Map<String, String>> listed = new ArrayList<>();
                for (Map<String, String> r : s.resources) {
                    String type = String.valueOf(r.get("mimeType"));
                    if (mimeType == null || !mimeType.contains("/") || mimeType.equals(type)
                            || mimeType.endsWith("/*") && type.startsWith(mimeType.substring(0, mimeType.length() - 1))) {
                        listed.add(r);
                    }
                }
                int cursor = intParam(ex, "cursor", 0);
                int limit = intParam(ex, "limit", listed.size());
                Xml rx = new Xml().start("resources", "xmlns", NS);
                for (int i = Math.max(0, cursor); i < listed.size() && i < cursor + limit; i++) {
                    writeResource(rx, "resource", listed.get(i));
                }
                String page = server.baseUrl() + "/cs/shares/" + s.uid + "/resources?limit=" + limit + "&cursor=";
                if (cursor + limit < listed.size()) {
                    rx.start("link", "rel", "next", "href", page + (cursor + limit)).end();
                }
                if (cursor > 0) {
                    rx.start("link", "rel", "previous", "href", page + Math.max(0, cursor - limit)).end();
                }
                ex.sendText(200, TYPE, rx.toString());
                break;
            case "notifications": {
                Map<String, String> target = me != null ? me : s.fields;
                Element body = Xml.parse(ex.body());
                if (body != null) {
                    target.put("notification", body.getTextContent().trim());
                }
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                break;
            }
            case "leave":
            case "accept":
            case "decline":
            case "view":
                if (me == null) {
                    if (owner && "view".equals(sub)) {
                        s.viewed = true;
                        ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                        return;
                    }
                    error(ex, 403, 4031001, "not a member of " + s.uid);
                    return;
                }
                if ("leave".equals(sub)) {
                    s.members.remove(me);
                } else if ("view".equals(sub)) {
                    me.put("viewed", "true");
                } else {
                    me.put("membershipStatus", "accept".equals(sub) ? "accepted" : "declined");
                }
                s.modified = new Date();
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                break;
            case "visibility": {
                String v = ex.param("visibility");
                if (v == null) {
                    v = Xml.findText(Xml.parse(ex.body()), "visibility");
                }
                if (v == null || v.isEmpty()) {
                    error(ex, 400, 4000004, "visibility missing");
                    return;
                }
                s.visibility = v;
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                break;
            }
            default:
                error(ex, 404, 4040000, "no such resource: " + sub);
        }
    }

    /** The shares the caller sees, by direction, creation time, type and status; null after an error answer. */
    private List<Share> filter(Exchange ex, String lcid) throws IOException {
        String direction = ex.param("direction");
        Date older = null;
        Date newer = null;
        String o = ex.param("createdOlder");
        String n = ex.param("createdNewer");
        if (o != null && (older = MmService.parseDate(o)) == null
                || n != null && (newer = MmService.parseDate(n)) == null) {
            error(ex, 400, 4000005, "bad date");
            return null;
        }
        List<Share> hits = new ArrayList<>();
        for (Share s : shares.values()) {
            boolean out = s.owner.equals(lcid);
            boolean in = memberOf(lcid, s) != null;
            if ("inbound".equalsIgnoreCase(direction) ? !in : "outbound".equalsIgnoreCase(direction) ? !out : !(in || out)) {
                continue;
            }
            // createdOlder and createdNewer bound the creation time, the older and the newer end
            // (ShareManager sends the page's later date as createdNewer)
            if (older != null && s.created.before(older) || newer != null && s.created.after(newer)) {
                continue;
            }
            // type: the share's (public, private); status: the caller's membership status.
            String type = ex.param("type");
            String status = ex.param("status");
            Map<String, String> me = memberOf(lcid, s);
            if (type != null && !type.equals(s.fields.get("type"))
                    || status != null && (me == null || !status.equals(me.get("membershipStatus")))) {
                continue;
            }
            hits.add(s);
        }
        hits.sort((a, b) -> b.created.compareTo(a.created));
        String limit = ex.param("limit");
        if (limit != null) {
            try {
                int l = Integer.parseInt(limit);
                if (l >= 0 && l < hits.size()) {
                    hits = new ArrayList<>(hits.subList(0, l));
                }
            } catch (NumberFormatException e) {
                error(ex, 400, 4000006, "bad limit " + limit);
                return null;
            }
        }
        return hits;
    }

    private static int intParam(Exchange ex, String name, int dflt) throws IOException {
        String v = ex.param(name);
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private boolean canSee(String lcid, Share s) {
        return s.owner.equals(lcid) || memberOf(lcid, s) != null || "public".equals(s.fields.get("type"));
    }

    private Map<String, String> memberOf(String lcid, Share s) {
        CloudServer.Account account = server.accounts.get(lcid);
        for (Map<String, String> m : s.members) {
            if (lcid.equals(m.get("uid"))
                    || account != null && account.msisdn != null && account.msisdn.equals(m.get("phoneNumber"))) {
                return m;
            }
        }
        return null;
    }

    // ---- invites

    private void invite(Exchange ex, List<String> seg) throws IOException {
        Share share = null;
        String key = seg.size() > 1 ? seg.get(1) : "";
        for (Share s : shares.values()) {
            for (Map<String, String> m : s.members) {
                if (key.equals(m.get("inviteKey"))) {
                    share = s;
                }
            }
        }
        if (share == null) {
            error(ex, 404, 4041003, "no invite " + key);
            return;
        }
        String what = String.join("/", seg.subList(2, seg.size()));
        switch (what) {
            case "share":
                ex.sendText(200, TYPE, writeShare(new Xml(), share).toString());
                break;
            case "pin/send":
                pins.put(key, String.format("%04d", random.nextInt(10000)));
                ex.sendEmpty(204);
                break;
            case "pin/verify": {
                String sent = pins.get(key);
                if (sent == null) {
                    error(ex, 409, 4090001, "no pin was sent for this invite");
                    return;
                }
                String pin = ex.param("pin");
                if (pin == null) {
                    pin = Xml.findText(Xml.parse(ex.body()), "pin");
                }
                if (!sent.equals(pin == null ? null : pin.trim())) {
                    error(ex, 403, 4031004, "wrong pin");
                    return;
                }
                pins.remove(key);
                sendAuth(ex, share);
                break;
            }
            default:
                error(ex, 404, 4040000, "no such resource");
        }
    }

    // ---- writing

    private Xml writeShares(List<Share> list) {
        Xml x = new Xml().start("shares", "xmlns", NS, "count", String.valueOf(list.size()));
        for (Share s : list) {
            writeShare(x, s);
        }
        return x;
    }

    private Xml writeShare(Xml x, Share s) {
        x.start("share", "xmlns", x.depth() == 0 ? NS : null);
        x.leaf("shareUid", s.uid);
        // the share's id, under the name the SDK service's print share reads it (Share.getId)
        x.leaf("id", s.uid);
        // The owner as a person: the cloud knows an account by its lcid and msisdn only, so the
        // phone number is all it tells of the owner's names, email and number.
        CloudServer.Account account = server.accounts.get(s.owner);
        x.start("owner");
        x.leaf("phoneNumber", account == null ? null : account.msisdn);
        x.end();
        for (Map.Entry<String, String> f : s.fields.entrySet()) {
            x.leaf(f.getKey(), f.getValue());
        }
        x.leaf("creationDate", AtpService.iso(s.created));
        x.leaf("lastModifiedDate", AtpService.iso(s.modified));
        // The last change of the share as its members see it: the cache orders and marks shares by it.
        x.leaf("inboundLastModified", AtpService.iso(s.modified));
        if (s.expiration > 0) {
            long left = s.expiration - (System.currentTimeMillis() - s.created.getTime()) / 1000;
            x.leaf("expiresIn", Math.max(0, left));
        }
        x.leaf("visibility", s.visibility);
        x.leaf("viewed", s.viewed);
        x.start("members");
        for (Map<String, String> m : s.members) {
            writeMap(x, "member", m);
        }
        x.end();
        x.start("resources");
        for (Map<String, String> r : s.resources) {
            writeResource(x, "resource", r);
        }
        x.end();
        // the resources summed up by kind (type and subtype), each with its count and its first as a sample
        Map<String, List<Map<String, String>>> kinds = new LinkedHashMap<>();
        for (Map<String, String> r : s.resources) {
            kinds.computeIfAbsent(r.get("type") + "/" + r.get("subtype"), k -> new ArrayList<>()).add(r);
        }
        for (List<Map<String, String>> kind : kinds.values()) {
            x.start("resourceSummaryGroup");
            x.leaf("type", kind.get(0).get("type"));
            x.leaf("subtype", kind.get(0).get("subtype"));
            x.leaf("count", kind.size());
            writeResource(x, "sample", kind.get(0));
            x.end();
        }
        if ("public".equals(s.fields.get("type"))) {
            x.start("link", "rel", "public", "href", server.baseUrl() + "/cs/public/" + s.uid).end();
        }
        return x.end();
    }

    /**
     * A resource with its links: "dv", the storage service it is read from (with a share token),
     * and "thumbnail", below which the app asks for thumbnail/{contentToken}; a playlist's also
     * "dvext", below which the app asks for playlist/list?uri={location}.
     */
    private void writeResource(Xml x, String element, Map<String, String> r) {
        x.start(element);
        for (Map.Entry<String, String> f : r.entrySet()) {
            x.leaf(f.getKey(), f.getValue());
        }
        x.start("link", "rel", "dv", "href", server.baseUrl() + "/dv").end();
        x.start("link", "rel", "thumbnail", "href", server.baseUrl() + "/dv").end();
        if ("playlist".equals(r.get("type"))) {
            x.start("link", "rel", "dvext", "href", server.baseUrl() + "/dv").end();
        }
        x.end();
    }

    private static void writeMap(Xml x, String element, Map<String, String> fields) {
        x.start(element);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            x.leaf(f.getKey(), f.getValue());
        }
        x.end();
    }

    static void error(Exchange ex, int status, int code, String message) throws IOException {
        ex.sendText(status, TYPE, new Xml().start("errors", "xmlns", NS).start("error", "code", String.valueOf(code))
                .leaf("message", message).toString());
    }
}
