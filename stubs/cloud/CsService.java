/*
 * Stand-in for the cloud's share service (cs, XML in namespace
 * http://cloud.share.bridato.com/ns/1.0, application/vnd.bridato.cloud.share-1.0+xml), part of
 * CloudServer. Every call needs `Authorization: NWB token="…"` with a token the atp service
 * issued. Below /cs/:
 *   PUT|POST user/{uid}/shares            <share> (its fields, <members>, <resources>) → the share
 *   GET      user/{uid}/shares[/{share}]  the user's own shares
 *   GET      shares                       ?direction=inbound|outbound&createdOlder=&createdNewer=
 *                                         &limit= → <shares>
 *   GET      shares/count                 the same filter → <shareCount><count>
 *   GET|DELETE shares/{share}
 *   GET|PUT|POST shares/{share}/members   <members><member> adds members
 *   GET|PUT|POST|DELETE shares/{share}/resources  (?resource= on DELETE)
 *   PUT|POST shares/{share}/notifications  stores the member's notification setting
 *   POST     shares/{share}/leave|view|accept|decline, PUT|POST shares/{share}/visibility
 *   POST     auth                         a share uid the caller may see → <shareAuth> with a
 *                                        shareToken (reads as the owner), refreshToken, expiresIn
 *   POST     auth/refresh                 refreshToken → a new <shareAuth>
 *   POST     auth/resource                a resource uid of a share the caller may see → <shareAuth>
 *   GET      invite/{inviteKey}/share     the share a member's invite key belongs to
 *   POST     invite/{inviteKey}/pin/send  makes a 4-digit pin for the invite (the text message
 *                                        it would send is kept: CloudServer.sentPin)
 *   POST     invite/{inviteKey}/pin/verify  pin=… → <shareAuth> for the invite's share
 * A member is the caller when its uid is the caller's lcid or its phoneNumber the caller's msisdn.
 * Errors answer <errors><error code=""><message/></error></errors>.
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
        String lcid = server.authorizedLcid(ex);
        if (lcid == null) {
            error(ex, 401, "401", "missing or unknown token");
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
                    error(ex, 404, "404", "no such resource");
            }
        }
    }

    // ---- auth

    private void auth(Exchange ex, String lcid, String sub) throws IOException {
        if (!"POST".equals(ex.method) && !"GET".equals(ex.method)) {
            error(ex, 405, "405", ex.method);
            return;
        }
        Share share = null;
        if ("resource".equals(sub)) {
            for (String v : ex.allParamValues()) {
                for (Share s : shares.values()) {
                    for (Map<String, String> r : s.resources) {
                        if (v.equals(r.get("resourceUid")) && canSee(lcid, s)) {
                            share = s;
                        }
                    }
                }
            }
            if (share == null) {
                error(ex, 404, "404", "no resource named in the request");
                return;
            }
        } else if ("refresh".equals(sub)) {
            for (String v : ex.allParamValues()) {
                String uid = refreshTokens.get(v);
                if (uid != null) {
                    share = shares.get(uid);
                }
            }
            if (share == null) {
                error(ex, 401, "4011", "unknown refresh token");
                return;
            }
        } else {
            for (String v : ex.allParamValues()) {
                if (shares.containsKey(v)) {
                    share = shares.get(v);
                }
            }
            if (share == null) {
                error(ex, 404, "404", "no share named in the request");
                return;
            }
            if (!canSee(lcid, share)) {
                error(ex, 403, "403", "not a member of " + share.uid);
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
            error(ex, 404, "404", "no such resource");
            return;
        }
        if (!lcid.equals(seg.get(1))) {
            error(ex, 403, "403", "token is not for user " + seg.get(1));
            return;
        }
        if (seg.size() == 4) {
            Share s = shares.get(seg.get(3));
            if (s == null || !s.owner.equals(lcid)) {
                error(ex, 404, "404", "no share " + seg.get(3));
            } else {
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
            }
            return;
        }
        if ("PUT".equals(ex.method) || "POST".equals(ex.method)) {
            Element root = Xml.parse(ex.body());
            List<Element> found = Xml.all(root, "share");
            if (found.isEmpty()) {
                error(ex, 400, "400", "no <share> in the request");
                return;
            }
            Element e = found.get(0);
            Share s = new Share();
            s.uid = server.newId(10);
            s.owner = lcid;
            for (Element c : Xml.children(e, null)) {
                String n = Xml.name(c);
                if (!"members".equalsIgnoreCase(n) && !"resources".equalsIgnoreCase(n) && Xml.children(c, null).isEmpty()) {
                    s.fields.put(n, c.getTextContent().trim());
                }
            }
            String exp = s.fields.get("expiration");
            try {
                s.expiration = exp == null || exp.isEmpty() ? 0 : Long.parseLong(exp);
            } catch (NumberFormatException nfe) {
                error(ex, 400, "400", "bad expiration " + exp);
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
            f.putIfAbsent("lastModifiedDate", AtpService.iso(new Date()));
            s.resources.add(f);
        }
        s.modified = new Date();
    }

    private static Map<String, String> leaves(Element e) {
        Map<String, String> f = new LinkedHashMap<>();
        for (Element c : Xml.children(e, null)) {
            if (Xml.children(c, null).isEmpty()) {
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
                ex.sendText(200, TYPE, new Xml().start("shareCount", "xmlns", NS).leaf("count", hits.size()).toString());
            }
            return;
        }
        Share s = shares.get(rest.get(0));
        if (s == null || !canSee(lcid, s)) {
            error(ex, 404, "404", "no share " + rest.get(0));
            return;
        }
        String sub = rest.size() > 1 ? rest.get(1) : "";
        boolean owner = s.owner.equals(lcid);
        Map<String, String> me = memberOf(lcid, s);
        switch (sub) {
            case "":
                if ("DELETE".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, "403", "only the owner deletes a share");
                        return;
                    }
                    shares.remove(s.uid);
                    ex.sendEmpty(204);
                } else {
                    ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                }
                break;
            case "members":
                if (!"GET".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, "403", "only the owner changes members");
                        return;
                    }
                    addMembers(s, Xml.all(Xml.parse(ex.body()), "member"));
                }
                Xml mx = new Xml().start("members", "xmlns", NS);
                for (Map<String, String> m : s.members) {
                    List<String> filter = ex.params("filter");
                    if (filter.isEmpty() || filter.contains(m.get("membershipStatus"))) {
                        writeMap(mx, "member", m);
                    }
                }
                ex.sendText(200, TYPE, mx.toString());
                break;
            case "resources":
                if ("DELETE".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, "403", "only the owner removes resources");
                        return;
                    }
                    List<String> gone = ex.params("resource");
                    if (gone.isEmpty()) {
                        gone = ex.params("resourceUid");
                    }
                    final List<String> ids = gone;
                    s.resources.removeIf(r -> ids.contains(r.get("resourceUid")));
                    s.modified = new Date();
                    ex.sendEmpty(204);
                    return;
                }
                if (!"GET".equals(ex.method)) {
                    if (!owner) {
                        error(ex, 403, "403", "only the owner adds resources");
                        return;
                    }
                    addResources(s, Xml.all(Xml.parse(ex.body()), "resource"));
                }
                Xml rx = new Xml().start("resources", "xmlns", NS);
                String only = ex.param("resourceUid");
                for (Map<String, String> r : s.resources) {
                    if (only == null || only.equals(r.get("resourceUid"))) {
                        writeMap(rx, "resource", r);
                    }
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
                    error(ex, 403, "403", "not a member of " + s.uid);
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
                    error(ex, 400, "400", "visibility missing");
                    return;
                }
                s.visibility = v;
                ex.sendText(200, TYPE, writeShare(new Xml(), s).toString());
                break;
            }
            default:
                error(ex, 404, "404", "no such resource: " + sub);
        }
    }

    /** The shares the caller sees, by direction and creation time; null after an error answer. */
    private List<Share> filter(Exchange ex, String lcid) throws IOException {
        String direction = ex.param("direction");
        Date older = null;
        Date newer = null;
        String o = ex.param("createdOlder");
        String n = ex.param("createdNewer");
        if (o != null && (older = MmService.parseDate(o)) == null
                || n != null && (newer = MmService.parseDate(n)) == null) {
            error(ex, 400, "400", "bad date");
            return null;
        }
        List<Share> hits = new ArrayList<>();
        for (Share s : shares.values()) {
            boolean out = s.owner.equals(lcid);
            boolean in = memberOf(lcid, s) != null;
            if ("inbound".equalsIgnoreCase(direction) ? !in : "outbound".equalsIgnoreCase(direction) ? !out : !(in || out)) {
                continue;
            }
            if (older != null && !s.created.before(older) || newer != null && !s.created.after(newer)) {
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
                error(ex, 400, "400", "bad limit " + limit);
                return null;
            }
        }
        return hits;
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
            error(ex, 404, "404", "no invite " + key);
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
                    error(ex, 409, "409", "no pin was sent for this invite");
                    return;
                }
                String pin = ex.param("pin");
                if (pin == null) {
                    pin = Xml.findText(Xml.parse(ex.body()), "pin");
                }
                if (!sent.equals(pin == null ? null : pin.trim())) {
                    error(ex, 403, "403", "wrong pin");
                    return;
                }
                pins.remove(key);
                sendAuth(ex, share);
                break;
            }
            default:
                error(ex, 404, "404", "no such resource");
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
        x.leaf("owner", s.owner);
        for (Map.Entry<String, String> f : s.fields.entrySet()) {
            x.leaf(f.getKey(), f.getValue());
        }
        x.leaf("creationDate", AtpService.iso(s.created));
        x.leaf("lastModifiedDate", AtpService.iso(s.modified));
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
            writeMap(x, "resource", r);
        }
        x.end();
        return x.end();
    }

    private static void writeMap(Xml x, String element, Map<String, String> fields) {
        x.start(element);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            x.leaf(f.getKey(), f.getValue());
        }
        x.end();
    }

    static void error(Exchange ex, int status, String code, String message) throws IOException {
        ex.sendText(status, TYPE, new Xml().start("errors", "xmlns", NS).start("error", "code", code)
                .leaf("message", message).toString());
    }
}
