/*
 * Stand-in for the SyncML 1.2 contacts sync server the com/torsavio SyncML engine talks to
 * ({sm}/syncml?e=cloud&ft=1&d=sncr.token, POST, application/vnd.syncml+wbxml or +xml, answered in
 * the encoding it was sent). It serves the "contacts" datastore, vCards (text/x-vcard) and contact
 * groups (text/x-f1-mobilecontactgroup): the credential check (syncml:auth-basic, app_token and
 * syncml:auth-md5 with a nonce challenge), the sync alerts (two-way, slow, one-way and refresh),
 * Add / Replace / Delete with their Status, Map, and the server's own changes sent back, so the
 * contacts one device backs up come back to a second device or after a restore. State in memory,
 * HTTP on 127.0.0.1 at a free port. Only the commands the client sends and the elements its
 * decoder reads.
 */
package wsg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wsg.SyncMlMessage.El;

/**
 * Serves SyncML contact sync over HTTP on the loopback address, keeping stores, device anchors,
 * LUID mappings and sessions in memory. Each accepted POST is answered under the server lock in
 * the encoding it came in. Sessions are keyed by SessionID plus header Source LocURI, and until
 * credentials pass, a reply holds only the header Status, any challenge and Final. Alert sets the
 * mode, falling back to slow sync with 508 when the client's Last anchor differs from the stored
 * one. Sync applies client changes and Map records LUIDs, then a later final message brings the
 * server's changes, and the next ends the session.
 */
public final class SyncMlServer {

    /** The contacts datastore version this server serves (reported by the wsg endpoints). */
    static final int CONTACTS_VERSION = 2;

    static final String DATASTORE = "contacts";

    private static final String VCARD = "text/x-vcard";

    private static final String BASIC = "syncml:auth-basic";

    private static final String MD5 = "syncml:auth-md5";

    private static final String APP_TOKEN = "app_token";

    private final HttpServer http;

    private final WsgServer accounts;

    private final SecureRandom random = new SecureRandom();

    /** Contacts stores by user. */
    private final Map<String, Store> stores = new HashMap<>();

    /** Open sessions by SessionID and device (header Source LocURI). */
    private final Map<String, Session> sessions = new HashMap<>();

    private boolean requireMd5;

    private int busySeconds;

    private SyncMlServer(WsgServer accounts) throws IOException {
        this.accounts = accounts;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/syncml", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** A server that takes any non-empty token as the user's credential. */
    public static SyncMlServer start() throws IOException {
        return start(null);
    }

    /** A server whose users must present the nab token that this wsg stand-in issued them. */
    public static SyncMlServer start(WsgServer accounts) throws IOException {
        SyncMlServer server = new SyncMlServer(accounts);
        server.http.start();
        if (accounts != null) {
            accounts.attach(server);
        }
        return server;
    }

    /** For example "http://127.0.0.1:41235": the value of sm_connection_url / sync.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** Basic credentials are then answered with an auth-md5 challenge. */
    public synchronized void requireMd5(boolean md5) {
        requireMd5 = md5;
    }

    /** The next request is refused with 503 and this Retry-After (overload). */
    public synchronized void busyFor(int retryAfterSeconds) {
        busySeconds = retryAfterSeconds;
    }

    /** Stores an item as another device of the user would have, under a new server id; returns that id. */
    public synchronized String addItem(String user, String type, String data) {
        Store store = stores.computeIfAbsent(user, u -> new Store());
        Item i = new Item();
        i.guid = (type.contains("group") ? "g" : "c") + (++store.nextId);
        i.type = type;
        i.data = data.getBytes(StandardCharsets.UTF_8);
        i.version = ++store.version;
        store.items.put(i.guid, i);
        return i.guid;
    }

    /** The data of the user's live items, in the order they were stored. */
    public synchronized List<String> items(String user) {
        List<String> l = new ArrayList<>();
        Store s = stores.get(user);
        if (s != null) {
            for (Item i : s.items.values()) {
                if (!i.deleted) {
                    l.add(new String(i.data, StandardCharsets.UTF_8));
                }
            }
        }
        return l;
    }

    /** The server ids a device (its SyncML Source LocURI) has mapped to its own local ids. */
    public synchronized Map<String, String> mappings(String user, String device) {
        Store s = stores.get(user);
        Device d = s == null ? null : s.devices.get(device);
        return d == null ? new LinkedHashMap<>() : new LinkedHashMap<>(d.luids);
    }

    /** The data of one live item, or null. */
    synchronized String item(String user, String guid) {
        Store s = stores.get(user);
        Item i = s == null ? null : s.items.get(guid);
        return i == null || i.deleted ? null : new String(i.data, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------------

    private static final class Item {
        String guid;
        String type;
        byte[] data;
        long version;
        boolean deleted;
    }

    private static final class Device {
        /** The client's Next anchor of its last completed sync. */
        String anchor;
        long syncedVersion;
        /** Client LUIDs by server GUID. */
        final Map<String, String> luids = new HashMap<>();

        String guidOf(String luid) {
            for (Map.Entry<String, String> e : luids.entrySet()) {
                if (e.getValue().equals(luid)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    private static final class Store {
        final Map<String, Item> items = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        long version;
        int nextId;
        String lastServerAnchor = "0";
    }

    private static final class Session {
        String user;
        String device;
        String nonce;
        boolean authenticated;
        int serverMsgId;
        int mode;
        String clientDb;
        String clientNext;
        String serverLast;
        String serverNext;
        boolean alerted;
        boolean clientSyncSeen;
        boolean serverSyncSent;
        /** GUIDs the client sent or matched in this session: not echoed back. */
        final Set<String> touched = new HashSet<>();
        /** GUIDs of the items the client added as new in this session: their server record goes back. */
        final Set<String> added = new HashSet<>();
        /** Chunks of items sent with MoreData, by LUID. */
        final Map<String, byte[]> partial = new HashMap<>();
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.indexOf(';') > 0) {
            type = type.substring(0, type.indexOf(';'));
        }
        type = type == null ? "" : type.trim().toLowerCase();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod())
                || !(SyncMlMessage.XML.equals(type) || SyncMlMessage.WBXML.equals(type))) {
            send(ex, 415, "text/plain", "POST application/vnd.syncml+wbxml or +xml".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] answer;
        synchronized (this) {
            if (busySeconds > 0) {
                ex.getResponseHeaders().add("Retry-After", Integer.toString(busySeconds));
                busySeconds = 0;
                send(ex, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
                return;
            }
            El request;
            try {
                request = SyncMlMessage.read(body, type);
            } catch (IOException | RuntimeException e) {
                send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer = SyncMlMessage.write(respond(request, ex.getRequestHeaders().getFirst("X-F1-MDN")), type);
        }
        send(ex, 200, type, answer);
    }

    private static final class TokenRejected extends Exception {
    }

    /** Builds the answer to one client message. */
    private El respond(El msg, String mdn) {
        El hdr = msg.child("SyncHdr");
        El body = msg.child("SyncBody");
        if (hdr == null || body == null) {
            throw new IllegalArgumentException("SyncHdr and SyncBody are required");
        }
        String sessionId = hdr.text("SessionID");
        String msgId = hdr.text("MsgID");
        String target = hdr.text("Target/LocURI");
        String device = hdr.text("Source/LocURI");
        String key = sessionId + "|" + device;
        Session s = sessions.get(key);
        if (s == null) {
            s = new Session();
            s.device = device;
            sessions.put(key, s);
        }
        Reply r = new Reply(s, sessionId, device, target);

        // credentials
        int hdrStatus = 200;
        String chalType = null;
        El cred = hdr.child("Cred");
        if (!s.authenticated) {
            if (cred == null) {
                hdrStatus = 407;
                chalType = requireMd5 ? MD5 : BASIC;
            } else {
                String credType = cred.text("Meta/Type");
                String data = cred.text("Data");
                String loc = hdr.text("Source/LocName");
                if (requireMd5 && !MD5.equals(credType)) {
                    hdrStatus = 407;
                    chalType = MD5;
                } else {
                    String user = null;
                    try {
                        user = check(credType, data, loc, mdn, s);
                        hdrStatus = 401;
                    } catch (TokenRejected e) {
                        // a nab token that is not (or no longer) the user's: "Nab Token Invalid"
                        hdrStatus = 434;
                    }
                    if (user != null) {
                        s.user = user;
                        s.authenticated = true;
                        hdrStatus = 212;
                    }
                }
            }
        }
        El st = r.status(msgId, "0", "SyncHdr", target, device, hdrStatus);
        if (chalType != null) {
            s.nonce = Base64.getEncoder().encodeToString(randomBytes(12));
            El meta = new El("Meta").add("Format", "b64").add("Type", chalType);
            if (MD5.equals(chalType)) {
                meta.add("NextNonce", s.nonce);
            }
            // Chal goes before Data in a Status
            st.kids.add(st.kids.size() - 1, new El("Chal").add(meta));
        }
        if (!s.authenticated) {
            r.out.add(new El("Final"));
            if (hdrStatus == 401 || hdrStatus == 434) {
                sessions.remove(key);
            }
            return r.message();
        }

        Store store = stores.computeIfAbsent(s.user, u -> new Store());
        Device dev = store.devices.computeIfAbsent(device, d -> new Device());
        boolean fin = body.child("Final") != null;
        for (El cmd : body.kids) {
            String cmdId = cmd.text("CmdID");
            switch (cmd.name) {
                case "Alert":
                    alert(r, msgId, cmd, store, dev);
                    break;
                case "Sync":
                    sync(r, msgId, cmd, store, dev);
                    break;
                case "Map":
                    for (El mi : cmd.children("MapItem")) {
                        String guid = mi.text("Target/LocURI");
                        String luid = mi.text("Source/LocURI");
                        if (guid != null && luid != null && store.items.containsKey(guid)) {
                            dev.luids.put(guid, luid);
                        }
                    }
                    r.status(msgId, cmdId, "Map", cmd.text("Target/LocURI"), cmd.text("Source/LocURI"), 200);
                    break;
                case "Results":
                case "Put":
                    // the client's device information: taken as it is
                    r.status(msgId, cmdId, cmd.name, null, null, 200);
                    break;
                case "Get":
                    r.status(msgId, cmdId, "Get", cmd.text("Item/Target/LocURI"), null, 406);
                    break;
                case "Status":
                case "Final":
                    break;
                default:
                    if (cmdId != null) {
                        r.status(msgId, cmdId, cmd.name, null, null, 406);
                    }
                    break;
            }
        }

        if (fin && s.alerted && !s.serverSyncSent && (s.clientSyncSeen || !acceptsFromClient(s.mode))) {
            serverSync(r, store, dev);
        } else if (fin && s.serverSyncSent) {
            // the client's last package (statuses and maps): the session is over
            sessions.remove(key);
        }
        if (fin) {
            r.out.add(new El("Final"));
        }
        return r.message();
    }

    /** The user whose token the credentials carry, or null. */
    private String check(String type, String data, String locName, String mdn, Session s) throws TokenRejected {
        if (data == null) {
            return null;
        }
        if (BASIC.equals(type) || APP_TOKEN.equals(type) || type == null) {
            String plain;
            try {
                plain = new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = plain.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            String user = plain.substring(0, colon);
            String token = plain.substring(colon + 1);
            return tokenMatches(user, token) ? user : null;
        }
        if (MD5.equals(type)) {
            // the digest names no user: the header's LocName, the MDN header, or a known user
            List<String> candidates = new ArrayList<>();
            if (locName != null) {
                candidates.add(locName);
            }
            if (mdn != null) {
                candidates.add(mdn);
            }
            for (Map.Entry<String, Store> e : stores.entrySet()) {
                if (e.getValue().devices.containsKey(s.device)) {
                    candidates.add(e.getKey());
                }
            }
            for (String user : candidates) {
                String token = accounts != null ? accounts.nabToken(user) : null;
                if (token != null && data.trim().equals(md5Cred(user, token, s.nonce))) {
                    return user;
                }
            }
            return null;
        }
        return null;
    }

    private boolean tokenMatches(String user, String token) throws TokenRejected {
        if (token.isEmpty() || "null".equals(token)) {
            return false;
        }
        if (accounts == null) {
            return true;
        }
        String current = accounts.nabToken(user);
        if (current == null) {
            return false;
        }
        if (!current.equals(token)) {
            throw new TokenRejected();
        }
        return true;
    }

    /** b64(MD5(b64(MD5(user:token)) + ":" + nonce bytes)), the digest of SyncML auth-md5. */
    private static String md5Cred(String user, String token, String nonce) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] inner = Base64.getEncoder().encode(md.digest((user + ":" + token).getBytes(StandardCharsets.UTF_8)));
            md.update(inner);
            md.update((byte) ':');
            if (nonce != null) {
                md.update(Base64.getDecoder().decode(nonce));
            }
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- alerts ----------------------------------------------------------------------------------

    private void alert(Reply r, String msgId, El cmd, Store store, Device dev) {
        Session s = r.session;
        String cmdId = cmd.text("CmdID");
        int code = parseInt(cmd.text("Data"));
        El item = cmd.child("Item");
        String target = item == null ? null : item.text("Target/LocURI");
        String source = item == null ? null : item.text("Source/LocURI");
        if (code == 222 || code == 223) {
            // next message, end of data: nothing more to settle
            r.status(msgId, cmdId, "Alert", target, source, 200);
            return;
        }
        if (code < 200 || code > 205) {
            r.status(msgId, cmdId, "Alert", target, source, 406);
            return;
        }
        if (target == null || !DATASTORE.equalsIgnoreCase(stripDot(target))) {
            r.status(msgId, cmdId, "Alert", target, source, 404);
            return;
        }
        String last = item.text("Meta/Anchor/Last");
        String next = item.text("Meta/Anchor/Next");
        int status = 200;
        int mode = code;
        if ((code == 200 || code == 202 || code == 204)
                && (dev.anchor == null || !dev.anchor.equals(last))) {
            // anchors don't match what this device last completed: a slow sync is needed
            status = 508;
            mode = 201;
        }
        s.mode = mode;
        s.clientDb = source;
        s.clientNext = next;
        s.alerted = true;
        if (mode == 201 || mode == 203 || mode == 205) {
            // every item will be sent again by the side that holds them: forget the old mapping
            dev.luids.clear();
        }
        if (mode == 203) {
            // refresh from client: the client's items replace the server's
            for (Item i : store.items.values()) {
                if (!i.deleted) {
                    i.deleted = true;
                    i.version = ++store.version;
                }
            }
        }
        s.serverLast = store.lastServerAnchor;
        s.serverNext = Long.toString(System.currentTimeMillis());
        store.lastServerAnchor = s.serverNext;
        r.status(msgId, cmdId, "Alert", target, source, status);
        El anchor = new El("Anchor").add("Last", s.serverLast).add("Next", s.serverNext);
        El alertItem = new El("Item")
                .add(new El("Target").add("LocURI", source))
                .add(new El("Source").add("LocURI", DATASTORE))
                .add(new El("Meta").add(anchor));
        r.out.add(new El("Alert").add("CmdID", r.nextCmd()).add("Data", Integer.toString(mode)).add(alertItem));
    }

    private static boolean acceptsFromClient(int mode) {
        return mode == 200 || mode == 201 || mode == 202 || mode == 203;
    }

    private static boolean sendsToClient(int mode) {
        return mode == 200 || mode == 201 || mode == 204 || mode == 205;
    }

    // --- the client's changes --------------------------------------------------------------------

    private void sync(Reply r, String msgId, El cmd, Store store, Device dev) {
        Session s = r.session;
        String cmdId = cmd.text("CmdID");
        String target = cmd.text("Target/LocURI");
        String source = cmd.text("Source/LocURI");
        if (!s.alerted || target == null || !DATASTORE.equalsIgnoreCase(stripDot(target))) {
            r.status(msgId, cmdId, "Sync", target, source, s.alerted ? 404 : 403);
            return;
        }
        s.clientSyncSeen = true;
        r.status(msgId, cmdId, "Sync", target, source, 200);
        boolean accept = acceptsFromClient(s.mode);
        for (El change : cmd.kids) {
            String op = change.name;
            if (!"Add".equals(op) && !"Replace".equals(op) && !"Delete".equals(op) && !"Move".equals(op)) {
                continue;
            }
            String changeId = change.text("CmdID");
            String cmdType = change.text("Meta/Type");
            for (El item : change.children("Item")) {
                String luid = item.text("Source/LocURI");
                if (luid == null) {
                    luid = item.text("Target/LocURI");
                }
                int code;
                if (!accept) {
                    code = 403;
                } else if ("Move".equals(op)) {
                    code = 406;
                } else {
                    code = apply(op, item, luid, cmdType, s, store, dev);
                }
                r.status(msgId, changeId, op, null, luid, code);
            }
        }
    }

    private int apply(String op, El item, String luid, String cmdType, Session s, Store store, Device dev) {
        if (luid == null) {
            return 400;
        }
        String guid = dev.guidOf(luid);
        if ("Delete".equals(op)) {
            Item i = guid == null ? null : store.items.get(guid);
            if (i == null || i.deleted) {
                return 211;
            }
            i.deleted = true;
            i.version = ++store.version;
            dev.luids.remove(guid);
            s.touched.add(guid);
            return 200;
        }
        byte[] data = item.child("Data") == null ? null : item.child("Data").data;
        if (data == null) {
            data = new byte[0];
        }
        byte[] before = s.partial.remove(luid);
        if (before != null) {
            byte[] all = new byte[before.length + data.length];
            System.arraycopy(before, 0, all, 0, before.length);
            System.arraycopy(data, 0, all, before.length, data.length);
            data = all;
        }
        if (item.child("MoreData") != null) {
            s.partial.put(luid, data);
            return 213;
        }
        if (data.length == 0) {
            return 412;
        }
        String type = item.text("Meta/Type");
        if (type == null) {
            type = cmdType != null ? cmdType : VCARD;
        }
        Item i = guid == null ? null : store.items.get(guid);
        if (i != null && !i.deleted) {
            i.data = data;
            i.type = type;
            i.version = ++store.version;
            s.touched.add(guid);
            return "Add".equals(op) ? 201 : 200;
        }
        if (s.mode == 201) {
            // slow sync: the same card the server already holds is the same item
            Item same = findSame(store, type, data, dev, s);
            if (same != null) {
                dev.luids.put(same.guid, luid);
                s.touched.add(same.guid);
                return "Add".equals(op) ? 201 : 200;
            }
        }
        i = new Item();
        i.guid = (type.contains("group") ? "g" : "c") + (++store.nextId);
        i.type = type;
        i.data = data;
        i.version = ++store.version;
        store.items.put(i.guid, i);
        dev.luids.put(i.guid, luid);
        s.touched.add(i.guid);
        s.added.add(i.guid);
        return 201;
    }

    private static Item findSame(Store store, String type, byte[] data, Device dev, Session s) {
        String card = normalize(data);
        for (Item i : store.items.values()) {
            if (!i.deleted && i.type.equals(type) && !s.touched.contains(i.guid) && !dev.luids.containsKey(i.guid)
                    && normalize(i.data).equals(card)) {
                return i;
            }
        }
        return null;
    }

    private static String normalize(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).replace("\r", "").trim();
    }

    // --- the server's changes --------------------------------------------------------------------

    private void serverSync(Reply r, Store store, Device dev) {
        Session s = r.session;
        El sync = new El("Sync").add("CmdID", r.nextCmd())
                .add(new El("Target").add("LocURI", s.clientDb))
                .add(new El("Source").add("LocURI", DATASTORE));
        List<El> changes = new ArrayList<>();
        if (sendsToClient(s.mode)) {
            boolean all = s.mode == 201 || s.mode == 205;
            for (Item i : store.items.values()) {
                // a new item is sent back as the server's record of it (its history card), to the client's id
                boolean record = s.added.contains(i.guid) && !i.deleted;
                if ((s.touched.contains(i.guid) && !record) || (!all && !record && i.version <= dev.syncedVersion)) {
                    continue;
                }
                String luid = dev.luids.get(i.guid);
                if (i.deleted) {
                    if (luid != null && !all) {
                        changes.add(new El("Delete").add("CmdID", r.nextCmd())
                                .add(new El("Item").add(new El("Target").add("LocURI", luid))));
                        dev.luids.remove(i.guid);
                    }
                    continue;
                }
                El data = new El("Data");
                data.data = record ? merged(i.data) : i.data;
                El meta = new El("Meta").add("Type", i.type);
                if (luid != null && (!all || record)) {
                    changes.add(new El("Replace").add("CmdID", r.nextCmd()).add(meta)
                            .add(new El("Item").add(new El("Target").add("LocURI", luid))
                                    .add(new El("Source").add("LocURI", i.guid)).add(data)));
                } else {
                    changes.add(new El("Add").add("CmdID", r.nextCmd()).add(meta)
                            .add(new El("Item").add(new El("Source").add("LocURI", i.guid)).add(data)));
                }
            }
        }
        sync.add("NumberOfChanges", Integer.toString(changes.size()));
        sync.kids.addAll(changes);
        r.out.add(sync);
        s.serverSyncSent = true;
        // this device now holds everything up to here, and its anchor is the one it alerted
        dev.syncedVersion = store.version;
        dev.anchor = s.clientNext;
    }

    /**
     * The server's record of a contact: the first card (its history) carries the fields of the source
     * cards after it, as the contact the server merged from them.
     */
    private static byte[] merged(byte[] data) {
        String all = new String(data, StandardCharsets.UTF_8);
        String[] cards = all.split("(?<=END:VCARD\r?\n)");
        if (cards.length < 2 || !cards[0].contains("X-F1-HISTORY")) {
            return data;
        }
        StringBuilder fields = new StringBuilder();
        for (int k = 1; k < cards.length; k++) {
            for (String line : cards[k].split("\r?\n")) {
                if (!line.isEmpty() && !line.startsWith("BEGIN:") && !line.startsWith("END:")
                        && !line.startsWith("VERSION:") && !line.startsWith("X-F1-HSOURCE")) {
                    fields.append(line).append("\r\n");
                }
            }
        }
        int end = cards[0].lastIndexOf("END:VCARD");
        return (all.substring(0, end) + fields + all.substring(end)).getBytes(StandardCharsets.UTF_8);
    }

    // --- replies ---------------------------------------------------------------------------------

    /** The message being built for one answer. */
    private static final class Reply {
        final Session session;
        final String sessionId;
        final String device;
        final String target;
        final List<El> out = new ArrayList<>();
        int cmd;

        Reply(Session session, String sessionId, String device, String target) {
            this.session = session;
            this.sessionId = sessionId;
            this.device = device;
            this.target = target;
        }

        String nextCmd() {
            return Integer.toString(++cmd);
        }

        El status(String msgRef, String cmdRef, String command, String targetRef, String sourceRef, int code) {
            El st = new El("Status").add("CmdID", nextCmd()).add("MsgRef", msgRef == null ? "1" : msgRef)
                    .add("CmdRef", cmdRef == null ? "0" : cmdRef).add("Cmd", command);
            if (targetRef != null) {
                st.add("TargetRef", targetRef);
            }
            if (sourceRef != null) {
                st.add("SourceRef", sourceRef);
            }
            st.add("Data", Integer.toString(code));
            out.add(st);
            return st;
        }

        El message() {
            El hdr = new El("SyncHdr").add("VerDTD", "1.2").add("VerProto", "SyncML/1.2")
                    .add("SessionID", sessionId == null ? "1" : sessionId)
                    .add("MsgID", Integer.toString(++session.serverMsgId))
                    .add(new El("Target").add("LocURI", device == null ? "" : device))
                    .add(new El("Source").add("LocURI", target == null ? "" : target));
            if (target != null) {
                // the address the client is to send its next message (and its next sync) to
                hdr.add("RespURI", target);
            }
            El body = new El("SyncBody");
            body.kids.addAll(out);
            return new El("SyncML").add(hdr).add(body);
        }
    }

    // --- helpers ---------------------------------------------------------------------------------

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String stripDot(String uri) {
        String u = uri;
        if (u.startsWith("./")) {
            u = u.substring(2);
        }
        int q = u.indexOf('?');
        return q >= 0 ? u.substring(0, q) : u;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

