/*
 * Stand-in for the cloud's storage service (dv, XML in namespace http://dv.bridato.com/ns/1.0,
 * application/vnd.bridato.dv-1.14+xml), part of CloudServer. Every call needs
 * `Authorization: NWB token="…" authVersion="1.0"` (thumbnails also take `?NWB=`) with a token
 * the atp service issued for the user of the path. Paths, below /dv/ (an "api/" segment after
 * "dv" is accepted too):
 *   user/{uid}                                   the user
 *   user/{uid}/repository                        GET list (by name), POST (name=…) or PUT (<repository><name>)
 *                                                create
 *   user/{uid}/repository/{repo}                 GET one, POST ?name= renames, DELETE
 *   user/{uid}/repository/{repo}/folder          GET ?path=&start=&count=&sort= → the folder (name,
 *                                                parentPath, totalCount) with one page of its children,
 *                                                POST ?path= or PUT <folder> create,
 *                                                DELETE ?path=…&purge=
 *   user/{uid}/repository/{repo}/file            GET ?path= → files, POST <files> create, multipart: the
 *                                                "files" part and the content of a file without token (or an
 *                                                async job when asyncSupported=true and more than
 *                                                one file is sent), DELETE ?path=…&purge=
 *   user/{uid}/repository/{repo}/file/content    GET ?path= with Range
 *   file/content                                 GET ?uri=dv-file://{uid}:{repo/path, percent-encoded}: the same,
 *                                                by the uri a cs share's resource carries (its "dv" link)
 *   user/{uid}/repository/{repo}/fullsync        GET every folder and file as store commands
 *   user/{uid}/repository/{repo}/changes         GET ?gen= the commands after that generation (or etag)
 *   user/{uid}/repository/{repo}/trash           DELETE empties the repository's trash
 *   user/{uid}/content                           POST bytes (multipart or raw) → contentToken
 *   user/{uid}/content/query                     GET ?checksum= → known content as a challenge
 *   user/{uid}/content/query/response            POST challenge responses → content tokens
 *   user/{uid}/job                               GET ?uid=
 *   user/{uid}/usage                             GET total (the quota), allowed (what may still be
 *                                                uploaded, less the x-pending-upload-bytes sent)
 *   user/{uid}/search                            GET ?query= (name contains, case-insensitive)
 *   user/{uid}/trash                             GET trashed nodes, DELETE empties all trash
 *   user/{uid}/playlist                          (dvext playlists, namespace PLAYLIST_NS) POST <playlistDefinition>
 *                                                <name/><type/><repositoryPath/>… creates → 201 <playlistDefinitions>
 *                                                (its uid is its name; a name taken → 409);
 *                                                GET ?type=… (repeatable) → <playlistDefinitions totalCount>
 *   user/{uid}/playlist/{id}                     POST <playlistDefinition> replaces name and type, and its
 *                                                paths when it sends any
 *   user/{uid}/playlist/{id}/list                GET → <playlist totalCount> with a <playlistElement> per path
 *                                                (links content, thumbnail and content.alternate, repositoryPath
 *                                                "repo:/path", filename, title, artist, mimeType, contentToken,
 *                                                size, order)
 *   playlist/list                                GET ?uri=dv-playlist://{id}: the same list, by the uri a cs share's
 *                                                playlist carries (its "dvext" link)
 *   thumbnail/{contentToken}, alternate/{contentToken}/…   the content's bytes
 *                                                (a chunked file's comma-joined token: its chunks' bytes joined)
 * Repositories answer <repository><name/><etag/><size/><totalUsage/><versionCreated/>; full sync
 * and changes answer (with the repository's etag in x-vault-repository-etag) store commands (storeFolder/storeFile with a path attribute, name,
 * parentPath, repository, …; delete). Deletes answer 200 with no body. Errors answer
 * <errors><error code="n"><message/></error></errors> with a numeric n: 2100 for a repository the
 * user does not have (the app creates it and retries), otherwise 4xxx after the status (4004: a
 * content token the user never uploaded, 4042: no such file, folder, content or job, ...).
 */
package cloud;

import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class DvService {

    static final String TYPE = "application/vnd.bridato.dv-1.14+xml";
    static final String NS = "http://dv.bridato.com/ns/1.0";
    /** Error code of a repository the user does not have (the app then creates it and retries). */
    static final int NO_REPOSITORY = 2100;
    /** Storage each user may fill, in bytes. */
    static final long QUOTA = 5L * 1024 * 1024 * 1024;

    /** Stored bytes, named by their content token. */
    static final class Content {
        final String token;
        final byte[] data;
        final String checksum;
        final String owner;

        Content(String token, byte[] data, String owner) {
            this.token = token;
            this.data = data;
            this.checksum = sha256(data);
            this.owner = owner;
        }
    }

    /** A folder or file of a repository. */
    static final class Node {
        final boolean folder;
        final String path;
        long size;
        String checksum;
        String contentToken;
        Date created = new Date();
        Date modified = created;
        long version;
        final Map<String, String> systemAttributes = new LinkedHashMap<>();
        final Map<String, String> clientAttributes = new LinkedHashMap<>();
        String repository;

        Node(boolean folder, String path) {
            this.folder = folder;
            this.path = path;
        }

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        String parentPath() {
            int i = path.lastIndexOf('/');
            return i <= 0 ? "/" : path.substring(0, i);
        }
    }

    static final class Change {
        final long gen;
        final boolean delete;
        final Node node;

        Change(long gen, boolean delete, Node node) {
            this.gen = gen;
            this.delete = delete;
            this.node = node;
        }
    }

    static final class Repo {
        final String name;
        final TreeMap<String, Node> nodes = new TreeMap<>();
        final List<Node> trash = new ArrayList<>();
        final List<Change> changes = new ArrayList<>();
        long gen;
        final Date created = new Date();

        Repo(String name) {
            this.name = name;
        }
    }

    static final class User {
        /** By name, the order they are listed in. */
        final Map<String, Repo> repos = new TreeMap<>();
        final Map<String, String> jobs = new LinkedHashMap<>();
        /** Playlists by uid: name, type, creationDate and their repository paths. */
        final Map<String, Playlist> playlists = new LinkedHashMap<>();
    }

    static final class Playlist {
        String name;
        String type;
        final Date created = new Date();
        final List<String> paths = new ArrayList<>();
    }

    static final String PLAYLIST_NS = "http://playlist.dv.example/ns/1.0";
    /** The namespace of a link's mimeType and width; the stand-in's one thumbnail size. */
    static final String ALTERNATE_NS = "http://alternate.bridato.com/ns/1.0";
    static final int THUMBNAIL_WIDTH = 320;

    private final CloudServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Content> contents = new ConcurrentHashMap<>();
    /** Open content challenges: token → {contentToken, offset, length}. */
    private final Map<String, Object[]> challenges = new ConcurrentHashMap<>();

    DvService(CloudServer server) {
        this.server = server;
    }

    private String dvBase() {
        return server.baseUrl() + "/dv";
    }

    void handle(Exchange ex) throws IOException {
        List<String> seg = new ArrayList<>(ex.segments.subList(1, ex.segmentCount()));
        if (!seg.isEmpty() && "api".equals(seg.get(0))) {
            seg.remove(0);
        }
        String lcid = server.authorizedLcid(ex);
        if (lcid == null) {
            error(ex, 401, 4010, "missing or unknown token");
            return;
        }
        synchronized (this) {
            if (seg.size() >= 2 && ("thumbnail".equals(seg.get(0)) || "alternate".equals(seg.get(0)))) {
                // a chunked file's token names its chunks, comma-joined: the thumbnail is their bytes joined
                java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
                for (String t : seg.get(1).split(",")) {
                    Content c = contents.get(t.trim());
                    if (c == null || !canRead(lcid, c)) {
                        error(ex, 404, 4042, "no content " + seg.get(1));
                        return;
                    }
                    data.write(c.data);
                }
                ex.send(200, "application/octet-stream", data.toByteArray());
                return;
            }
            if (seg.size() == 2 && "file".equals(seg.get(0)) && "content".equals(seg.get(1))) {
                // a share's file by its uri, dv-file://{uid}:{repository/path, percent-encoded}
                String uri = ex.param("uri");
                String prefix = "dv-file://" + lcid + ":";
                String path = uri == null || !uri.startsWith(prefix) ? "" : java.net.URLDecoder.decode(
                        uri.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
                int slash = path.indexOf('/');
                User owner = users.get(lcid);
                fileContent(ex, slash < 0 || owner == null ? null : owner.repos.get(path.substring(0, slash)),
                        slash < 0 ? path : path.substring(slash));
                return;
            }
            if (seg.size() == 2 && "playlist".equals(seg.get(0)) && "list".equals(seg.get(1))) {
                // a share's playlist by its uri, dv-playlist://{uid} (its "dvext" link)
                Playlist pl = sharedPlaylist(users.get(lcid), ex.param("uri"));
                if (pl == null) {
                    error(ex, 404, 4042, "no playlist " + ex.param("uri"));
                } else {
                    playlistList(ex, users.get(lcid), pl);
                }
                return;
            }
            if (seg.size() < 2 || !"user".equals(seg.get(0))) {
                error(ex, 404, 4040, "no such resource");
                return;
            }
            if (!lcid.equals(seg.get(1))) {
                error(ex, 403, 4030, "token is not for user " + seg.get(1));
                return;
            }
            User user = users.computeIfAbsent(lcid, k -> new User());
            String r = seg.size() > 2 ? seg.get(2) : "";
            switch (r) {
                case "":
                    ex.sendText(200, TYPE, new Xml().start("user", "xmlns", NS).leaf("uid", lcid).toString());
                    break;
                case "repository":
                    repository(ex, user, seg.subList(3, seg.size()));
                    break;
                case "content":
                    content(ex, lcid, seg.subList(3, seg.size()));
                    break;
                case "job":
                    job(ex, user);
                    break;
                case "usage":
                    usage(ex, lcid, user);
                    break;
                case "search":
                    search(ex, user);
                    break;
                case "trash":
                    trash(ex, user, null);
                    break;
                case "playlist":
                    playlist(ex, user, seg.subList(3, seg.size()));
                    break;
                default:
                    error(ex, 404, 4040, "no such resource: " + r);
            }
        }
    }

    // ---- playlists (dvext)

    private void playlist(Exchange ex, User user, List<String> rest) throws IOException {
        Playlist pl = rest.isEmpty() ? null : user.playlists.get(rest.get(0));
        if (!rest.isEmpty() && pl == null) {
            error(ex, 404, 4042, "no playlist " + rest.get(0));
        } else if (rest.isEmpty() && "POST".equals(ex.method)) {
            pl = new Playlist();
            readPlaylist(ex, pl);
            // a playlist's uid is its name (the app opens and lists an album by its name)
            String uid = pl.name;
            if (user.playlists.putIfAbsent(uid, pl) != null) {
                error(ex, 409, 4090, "playlist exists: " + uid);
                return;
            }
            Xml x = new Xml().start("playlistDefinitions", "xmlns", PLAYLIST_NS, "totalCount", "1");
            ex.sendText(201, TYPE, writePlaylist(x, uid, pl).toString());
        } else if (rest.isEmpty()) {
            List<String> types = ex.params("type");
            Xml x = new Xml().start("playlistDefinitions", "xmlns", PLAYLIST_NS, "totalCount", "0");
            int count = 0;
            for (Map.Entry<String, Playlist> e : user.playlists.entrySet()) {
                if (types.isEmpty() || types.contains(e.getValue().type)) {
                    writePlaylist(x, e.getKey(), e.getValue());
                    count++;
                }
            }
            ex.sendText(200, TYPE, x.toString().replaceFirst("totalCount=\"0\"", "totalCount=\"" + count + "\""));
        } else if (rest.size() == 1 && "POST".equals(ex.method)) {
            readPlaylist(ex, pl);
            ex.sendText(200, TYPE, "");
        } else if (rest.size() == 2 && "list".equals(rest.get(1))) {
            playlistList(ex, user, pl);
        } else {
            error(ex, 405, 4050, ex.method + " not allowed");
        }
    }

    /** The user's playlist a share's uri names, dv-playlist://{uid}; null when there is none. */
    private static Playlist sharedPlaylist(User user, String uri) {
        String prefix = "dv-playlist://";
        return user == null || uri == null || !uri.startsWith(prefix) ? null : user.playlists.get(uri.substring(prefix.length()));
    }

    /** The kind (its mime type's first part) of the first item of the user's playlist the uri names that has one. */
    synchronized String playlistKind(String lcid, String uri) {
        User user = users.get(lcid);
        Playlist pl = sharedPlaylist(user, uri);
        for (int i = 0; pl != null && i < pl.paths.size(); i++) {
            Node n = node(user, pl.paths.get(i));
            if (n != null && tag(n, "Mime-Type") != null) {
                return tag(n, "Mime-Type").replaceAll("/.*", "");
            }
        }
        return null;
    }

    /** The file a playlist's path, "repo:/path", names; null when there is none. */
    private static Node node(User user, String path) {
        int colon = path.indexOf(":/");
        Repo repo = colon < 0 ? null : user.repos.get(path.substring(0, colon));
        return repo == null ? null : repo.nodes.get(normalize(path.substring(colon + 1)));
    }

    /** A playlist's elements: the paths it holds, each with its file's links and fields. */
    private void playlistList(Exchange ex, User user, Playlist pl) throws IOException {
        Xml x = new Xml().start("playlist", "xmlns", PLAYLIST_NS, "xmlns:a", ALTERNATE_NS,
                "totalCount", String.valueOf(pl.paths.size()));
        for (int i = 0; i < pl.paths.size(); i++) {
            String path = pl.paths.get(i);
            int colon = path.indexOf(":/");
            Repo repo = colon < 0 ? null : user.repos.get(path.substring(0, colon));
            Node n = node(user, path);
            x.start("playlistElement");
            if (n != null) {
                // the element's links, as the client reads them: the content link, then the thumbnail
                x.leaf("link", pathLink(repo, "file/content", n.path), "rel", "content");
                if (n.contentToken != null) {
                    x.leaf("link", dvBase() + "/thumbnail/" + n.contentToken, "rel", "thumbnail",
                            "a:mimeType", "image/jpeg", "a:width", String.valueOf(THUMBNAIL_WIDTH));
                    // its image alternate, which the client takes for a song's album art
                    x.leaf("link", dvBase() + "/alternate/" + n.contentToken + "/" + THUMBNAIL_WIDTH,
                            "rel", "content.alternate", "a:mimeType", "image/jpeg",
                            "a:width", String.valueOf(THUMBNAIL_WIDTH));
                }
                // a song's tags, as the file's attributes hold them
                x.leaf("title", tag(n, "Title")).leaf("artist", tag(n, "Artist"));
            }
            x.leaf("repositoryPath", path).leaf("order", i);
            if (n != null) {
                x.leaf("filename", n.name()).leaf("contentToken", n.contentToken).leaf("size", n.size);
                if (tag(n, "Mime-Type") != null) {
                    x.leaf("mimeType", tag(n, "Mime-Type"));
                }
            }
            x.end();
        }
        ex.sendText(200, TYPE, x.toString());
    }

    /**
     * A file's attribute (Title, Artist, Mime-Type): from its client attributes, as the tests' files give them,
     * or else its system attributes, as the app's uploads send them; null when it has none.
     */
    private static String tag(Node n, String name) {
        return n.clientAttributes.getOrDefault(name, n.systemAttributes.get(name));
    }

    /** Name and type from a sent <playlistDefinition>; its repository paths replace the old ones when it has any. */
    private static void readPlaylist(Exchange ex, Playlist pl) {
        Element def = Xml.parse(ex.body());
        pl.name = Xml.childText(def, "name");
        pl.type = Xml.childText(def, "type");
        List<Element> paths = Xml.children(def, "repositoryPath");
        if (!paths.isEmpty()) {
            pl.paths.clear();
            for (Element p : paths) {
                pl.paths.add(p.getTextContent());
            }
        }
    }

    private static Xml writePlaylist(Xml x, String uid, Playlist pl) {
        x.start("playlistDefinition").leaf("uid", uid).leaf("name", pl.name).leaf("type", pl.type);
        for (String path : pl.paths) {
            x.leaf("repositoryPath", path);
        }
        return x.leaf("creationDate", AtpService.iso(pl.created)).leaf("validPathCount", pl.paths.size()).end();
    }

    // ---- repositories

    private void repository(Exchange ex, User user, List<String> rest) throws IOException {
        if (rest.isEmpty()) {
            if ("GET".equals(ex.method)) {
                Xml x = new Xml().start("repositories", "xmlns", NS);
                for (Repo repo : user.repos.values()) {
                    writeRepo(x, repo);
                }
                ex.sendText(200, TYPE, x.toString());
            } else if ("POST".equals(ex.method) || "PUT".equals(ex.method)) {
                String name = ex.param("name");
                if (name == null) {
                    name = Xml.findText(Xml.parse(ex.body()), "name");
                }
                if (name == null || name.isEmpty()) {
                    error(ex, 400, 4001, "repository name missing or invalid");
                } else if (user.repos.containsKey(name)) {
                    error(ex, 409, 4090, "repository exists: " + name);
                } else {
                    Repo repo = new Repo(name);
                    user.repos.put(name, repo);
                    ex.sendText(201, TYPE, writeRepo(new Xml(), repo).toString());
                }
            } else {
                error(ex, 405, 4050, ex.method);
            }
            return;
        }
        Repo repo = user.repos.get(rest.get(0));
        if (repo == null) {
            error(ex, 404, NO_REPOSITORY, "no repository " + rest.get(0));
            return;
        }
        String sub = rest.size() > 1 ? rest.get(1) : "";
        switch (sub) {
            case "":
                if ("DELETE".equals(ex.method)) {
                    for (Node n : repo.nodes.values()) {
                        unbind(n);
                    }
                    user.repos.remove(repo.name);
                    ex.sendEmpty(200);
                } else if ("POST".equals(ex.method)) {
                    // ?name= renames the repository.
                    String name = ex.param("name");
                    if (name == null || name.isEmpty()) {
                        error(ex, 400, 4001, "repository name missing or invalid");
                    } else if (user.repos.containsKey(name)) {
                        error(ex, 409, 4090, "repository exists: " + name);
                    } else {
                        user.repos.remove(repo.name);
                        Repo renamed = new Repo(name);
                        renamed.nodes.putAll(repo.nodes);
                        renamed.trash.addAll(repo.trash);
                        renamed.changes.addAll(repo.changes);
                        renamed.gen = repo.gen;
                        for (Node n : renamed.nodes.values()) {
                            n.repository = name;
                        }
                        user.repos.put(name, renamed);
                        ex.sendText(200, TYPE, writeRepo(new Xml(), renamed).toString());
                    }
                } else {
                    ex.sendText(200, TYPE, writeRepo(new Xml(), repo).toString());
                }
                break;
            case "folder":
                folder(ex, repo);
                break;
            case "file":
                if (rest.size() > 2 && "content".equals(rest.get(2))) {
                    fileContent(ex, repo, ex.param("path"));
                } else {
                    file(ex, user, repo);
                }
                break;
            case "fullsync":
                commands(ex, repo, "fullsync", -1);
                break;
            case "changes": {
                String gen = ex.param("gen");
                long from;
                try {
                    // the client asks from the repository etag the last commands carried ("name-gen")
                    from = gen == null ? 0 : Long.parseLong(gen.substring(gen.lastIndexOf('-') + 1));
                } catch (NumberFormatException e) {
                    error(ex, 400, 4005, "bad gen " + gen);
                    return;
                }
                commands(ex, repo, "changes", from);
                break;
            }
            case "trash":
                trash(ex, user, repo);
                break;
            default:
                error(ex, 404, 4040, "no such resource: " + sub);
        }
    }

    private Xml writeRepo(Xml x, Repo repo) {
        long total = 0;
        for (Node n : repo.nodes.values()) {
            total += n.folder ? 0 : n.size;
        }
        x.start("repository", "xmlns", x.depth() == 0 ? NS : null);
        x.leaf("name", repo.name);
        x.leaf("etag", repo.name + "-" + repo.gen);
        x.leaf("size", total);
        x.leaf("totalUsage", total);
        x.leaf("versionCreated", AtpService.iso(repo.created));
        return x.end();
    }

    // ---- folders

    private static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.replaceAll("/+", "/");
    }

    private void folder(Exchange ex, Repo repo) throws IOException {
        switch (ex.method) {
            case "GET": {
                String path = normalize(ex.param("path"));
                if (!"/".equals(path)) {
                    Node f = repo.nodes.get(path);
                    if (f == null || !f.folder) {
                        error(ex, 404, 4042, "no folder " + path);
                        return;
                    }
                }
                List<Node> children = new ArrayList<>();
                for (Node n : repo.nodes.values()) {
                    if (n.parentPath().equals(path) && !n.path.equals("/")) {
                        children.add(n);
                    }
                }
                sort(children, ex.param("sort"));
                int count = intParam(ex, "count", children.size());
                int start = intParam(ex, "start", 1);
                int from = Math.max(0, (Math.max(start, 1) - 1) * Math.max(count, 1));
                if (count <= 0) {
                    from = 0;
                    count = children.size();
                }
                // The listed folder itself, then its children, as the app's folder parser reads it.
                Xml x = new Xml().start("folder", "xmlns", NS, "totalCount", String.valueOf(children.size()));
                Node self = repo.nodes.get(path);
                x.leaf("name", self == null ? "/" : self.name());
                x.leaf("parentPath", self == null ? "" : self.parentPath());
                x.leaf("repository", repo.name);
                for (int i = from; i < Math.min(children.size(), from + count); i++) {
                    writeNode(x, repo, children.get(i));
                }
                ex.sendText(200, TYPE, x.toString());
                break;
            }
            case "POST":
            case "PUT": {
                // POST ?path=, or PUT of a <folder> with its name and parentPath.
                String path = normalize(ex.param("path"));
                if ("/".equals(path)) {
                    String name = Xml.findText(Xml.parse(ex.body()), "name");
                    String parent = Xml.findText(Xml.parse(ex.body()), "parentPath");
                    if (name == null) {
                        error(ex, 400, 4006, "folder path missing");
                        return;
                    }
                    path = normalize((parent == null ? "" : parent) + "/" + name);
                }
                Node existing = repo.nodes.get(path);
                if (existing != null) {
                    error(ex, 409, 4090, (existing.folder ? "folder" : "file") + " exists: " + path);
                    return;
                }
                Node f = makeFolders(repo, path);
                Xml x = new Xml();
                writeNode(x, repo, f);
                ex.sendText(201, TYPE, x.toString());
                break;
            }
            case "DELETE":
                delete(ex, repo, true);
                break;
            default:
                error(ex, 405, 4050, ex.method);
        }
    }

    private Node makeFolders(Repo repo, String path) {
        Node last = null;
        StringBuilder p = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            p.append('/').append(part);
            Node n = repo.nodes.get(p.toString());
            if (n == null) {
                n = new Node(true, p.toString());
                n.repository = repo.name;
                store(repo, n);
            }
            last = n;
        }
        return last;
    }

    private void store(Repo repo, Node n) {
        n.version = ++repo.gen;
        repo.nodes.put(n.path, n);
        repo.changes.add(new Change(n.version, false, n));
    }

    private void remove(Repo repo, Node n, boolean purge) {
        repo.nodes.remove(n.path);
        repo.changes.add(new Change(++repo.gen, true, n));
        if (purge) {
            unbind(n);
        } else {
            repo.trash.add(n);
        }
    }

    private void unbind(Node n) {
        if (n.contentToken == null) {
            return;
        }
        for (String t : n.contentToken.split(",")) {
            contents.remove(t.trim());
        }
    }

    /** Deletes every ?path= given; a folder takes its contents with it. */
    private void delete(Exchange ex, Repo repo, boolean folders) throws IOException {
        List<String> paths = ex.params("path");
        if (paths.isEmpty()) {
            error(ex, 400, 4006, "path missing");
            return;
        }
        boolean purge = "true".equalsIgnoreCase(ex.param("purge"));
        for (String raw : paths) {
            Node n = repo.nodes.get(normalize(raw));
            if (n == null || n.folder != folders) {
                error(ex, 404, 4042, (folders ? "no folder " : "no file ") + raw);
                return;
            }
        }
        for (String raw : paths) {
            String path = normalize(raw);
            List<Node> doomed = new ArrayList<>();
            for (Node n : repo.nodes.values()) {
                if (n.path.equals(path) || n.path.startsWith(path + "/")) {
                    doomed.add(n);
                }
            }
            for (Node n : doomed) {
                remove(repo, n, purge);
            }
        }
        ex.sendEmpty(200);
    }

    private static void sort(List<Node> nodes, String sort) {
        if (sort == null || sort.isEmpty()) {
            nodes.sort(Comparator.comparing(n -> n.path));
            return;
        }
        Comparator<Node> c = null;
        for (String spec : sort.split(",")) {
            String[] fs = spec.trim().split("[ +]");
            Comparator<Node> one;
            switch (fs[0]) {
                case "type":
                    one = Comparator.comparing(n -> n.folder ? "folder" : "file");
                    break;
                case "size":
                    one = Comparator.comparingLong(n -> n.size);
                    break;
                case "versionCreated":
                case "lastModified":
                case "creationDate":
                    one = Comparator.comparing(n -> n.modified);
                    break;
                default:
                    one = Comparator.comparing(n -> n.name().toLowerCase());
            }
            if (fs.length > 1 && "desc".equalsIgnoreCase(fs[1])) {
                one = one.reversed();
            }
            c = c == null ? one : c.thenComparing(one);
        }
        nodes.sort(c);
    }

    private static int intParam(Exchange ex, String name, int dflt) throws IOException {
        String v = ex.param(name);
        if (v == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private String pathLink(Repo repo, String resource, String path) {
        try {
            return dvBase() + "/user/" + ownerOf(repo) + "/repository/"
                    + URLEncoder.encode(repo.name, "UTF-8").replace("+", "%20") + "/" + resource + "?path="
                    + URLEncoder.encode(path, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String ownerOf(Repo repo) {
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (e.getValue().repos.get(repo.name) == repo) {
                return e.getKey();
            }
        }
        return "";
    }

    private void writeNode(Xml x, Repo repo, Node n) {
        x.start(n.folder ? "folder" : "file");
        x.leaf("name", n.name());
        x.leaf("parentPath", n.parentPath());
        x.leaf("repository", repo.name);
        if (!n.folder) {
            x.leaf("size", n.size);
        }
        x.leaf("versionCreated", AtpService.iso(n.created));
        x.leaf("lastModified", AtpService.iso(n.modified));
        x.leaf("version", n.version);
        if (!n.folder) {
            x.leaf("checksum", n.checksum);
            x.leaf("contentToken", n.contentToken);
            String name = n.name();
            int dot = name.lastIndexOf('.');
            x.leaf("extension", dot > 0 ? name.substring(dot + 1) : null);
            for (Map.Entry<String, String> a : n.systemAttributes.entrySet()) {
                x.leaf("systemAttribute", a.getValue(), "name", a.getKey());
            }
            for (Map.Entry<String, String> a : n.clientAttributes.entrySet()) {
                x.leaf("clientAttribute", a.getValue(), "name", a.getKey());
            }
            x.start("link", "rel", "file", "href", pathLink(repo, "file", n.path)).end();
            x.start("link", "rel", "content", "href", pathLink(repo, "file/content", n.path)).end();
            if (n.contentToken != null) {
                x.start("link", "rel", "thumbnail", "href", dvBase() + "/thumbnail/" + n.contentToken).end();
            }
        } else {
            x.start("link", "rel", "folder", "href", pathLink(repo, "folder", n.path)).end();
        }
        x.end();
    }

    // ---- files

    private void file(Exchange ex, User user, Repo repo) throws IOException {
        switch (ex.method) {
            case "GET": {
                List<String> paths = ex.params("path");
                Xml x = new Xml().start("files", "xmlns", NS);
                for (String raw : paths) {
                    Node n = repo.nodes.get(normalize(raw));
                    if (n == null || n.folder) {
                        error(ex, 404, 4042, "no file " + raw);
                        return;
                    }
                    writeNode(x, repo, n);
                }
                ex.sendText(200, TYPE, x.toString());
                break;
            }
            case "POST":
                createFiles(ex, user, repo);
                break;
            case "DELETE":
                delete(ex, repo, false);
                break;
            default:
                error(ex, 405, 4050, ex.method);
        }
    }

    private void createFiles(Exchange ex, User user, Repo repo) throws IOException {
        // a multipart create carries the <files> part and the content of a file sent whole
        byte[] body = ex.body();
        String attached = null;
        for (Exchange.Part p : ex.parts()) {
            if ("files".equals(p.name)) {
                body = p.data;
            } else {
                Content c = new Content(server.newId(16), p.data, server.authorizedLcid(ex));
                contents.put(c.token, c);
                attached = c.token;
            }
        }
        Element root = Xml.parse(body);
        List<Element> files = Xml.all(root, "file");
        if (files.isEmpty()) {
            error(ex, 400, 4003, "no <file> in the request");
            return;
        }
        boolean copyOnConflict = "copy".equalsIgnoreCase(ex.param("conflictSolve"));
        List<Node> made = new ArrayList<>();
        for (Element f : files) {
            String name = Xml.childText(f, "name");
            String parent = Xml.childText(f, "parentPath");
            String tokens = Xml.childText(f, "contentToken");
            if ((tokens == null || tokens.isEmpty()) && attached != null) {
                tokens = attached;
            }
            if (name == null || name.isEmpty() || tokens == null || tokens.isEmpty()) {
                error(ex, 400, 4003, "file needs a name and a contentToken");
                return;
            }
            // The content is the concatenation of the tokens' parts, in order.
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            for (String t : tokens.split(",")) {
                Content c = contents.get(t.trim());
                if (c == null || !canRead(server.authorizedLcid(ex), c)) {
                    error(ex, 400, 4004, "unknown content token " + t);
                    return;
                }
                data.write(c.data);
            }
            byte[] bytes = data.toByteArray();
            String checksum = sha256(bytes);
            String sentChecksum = Xml.childText(f, "checksum");
            if (sentChecksum != null && !sentChecksum.isEmpty() && !sentChecksum.equalsIgnoreCase(checksum)) {
                error(ex, 400, 4002, "checksum does not match the content");
                return;
            }
            String sentSize = Xml.childText(f, "size");
            if (sentSize != null && !sentSize.isEmpty() && !sentSize.equals(String.valueOf(bytes.length))) {
                error(ex, 400, 4008, "size " + sentSize + " does not match the content (" + bytes.length + ")");
                return;
            }
            String path = normalize(normalize(parent) + "/" + name);
            Node old = repo.nodes.get(path);
            if (old != null && old.folder) {
                error(ex, 409, 4090, "folder exists: " + path);
                return;
            }
            if (old != null && copyOnConflict && !checksum.equalsIgnoreCase(old.checksum)) {
                path = copyName(repo, path);
            }
            if (!"/".equals(normalize(parent))) {
                makeFolders(repo, normalize(parent));
            }
            Node n = new Node(false, path);
            n.repository = repo.name;
            n.size = bytes.length;
            n.checksum = checksum;
            n.contentToken = tokens;
            readAttributes(f, "systemAttribute", n.systemAttributes);
            readAttributes(f, "clientAttribute", n.clientAttributes);
            // as the server does, a file with a capture date is put on the timeline at it
            if (n.systemAttributes.containsKey("Capture-Date")) {
                n.systemAttributes.putIfAbsent("Timeline-Date", n.systemAttributes.get("Capture-Date"));
            }
            store(repo, n);
            made.add(n);
        }
        Xml x = new Xml().start("files", "xmlns", NS);
        for (Node n : made) {
            writeNode(x, repo, n);
        }
        String filesXml = x.toString();
        if ("true".equalsIgnoreCase(ex.param("asyncSupported")) && made.size() > 1) {
            String uid = server.newId(8);
            user.jobs.put(uid, filesXml);
            Xml job = new Xml().start("job", "xmlns", NS)
                    .leaf("uid", uid)
                    .leaf("status", "scheduled")
                    .leaf("link", dvBase() + "/user/" + server.authorizedLcid(ex) + "/job?uid=" + uid);
            ex.sendText(202, TYPE, job.toString());
        } else {
            ex.sendText(201, TYPE, filesXml);
        }
    }

    /** `<kind name="n">v</kind>`, or `<kind><name>n</name><value>v</value></kind>`. */
    private static void readAttributes(Element file, String kind, Map<String, String> into) {
        for (Element a : Xml.children(file, kind)) {
            String name = Xml.childText(a, "name");
            if (name != null) {
                String value = Xml.childText(a, "value");
                into.put(name, value == null ? "" : value);
            } else {
                into.put(a.getAttribute("name"), a.getTextContent().trim());
            }
        }
    }

    private static String copyName(Repo repo, String path) {
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String p = path.substring(0, slash + 1) + stem + "(" + i + ")" + ext;
            if (!repo.nodes.containsKey(p)) {
                return p;
            }
        }
    }

    private void job(Exchange ex, User user) throws IOException {
        String uid = ex.param("uid");
        String filesXml = uid == null ? null : user.jobs.get(uid);
        if (filesXml == null) {
            error(ex, 404, 4042, "no job " + uid);
            return;
        }
        // The files were stored when the job was made, so the job is done when asked for.
        Xml x = new Xml().start("job", "xmlns", NS).leaf("uid", uid).leaf("status", "success")
                .start("result").raw(filesXml);
        ex.sendText(200, TYPE, x.toString());
    }

    private void fileContent(Exchange ex, Repo repo, String path) throws IOException {
        Node n = repo == null ? null : repo.nodes.get(normalize(path));
        if (n == null || n.folder) {
            error(ex, 404, 4042, "no file " + path);
            return;
        }
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        for (String t : n.contentToken.split(",")) {
            Content c = contents.get(t.trim());
            if (c == null) {
                error(ex, 410, 4100, "content gone");
                return;
            }
            data.write(c.data);
        }
        sendRange(ex, data.toByteArray(), n.checksum);
    }

    /** Answers a `Range: bytes=a-[b]` request with 206, else the whole body with 200. */
    static void sendRange(Exchange ex, byte[] all, String checksum) throws IOException {
        String range = ex.header("Range");
        int from = 0;
        int to = all.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] ft = range.substring(6).split("-", -1);
            try {
                from = Integer.parseInt(ft[0].trim());
                if (ft.length > 1 && !ft[1].trim().isEmpty()) {
                    to = Math.min(to, Integer.parseInt(ft[1].trim()));
                }
            } catch (NumberFormatException e) {
                ex.sendEmpty(416);
                return;
            }
            if (from > to && all.length > 0 || from > all.length) {
                ex.setHeader("Content-Range", "bytes */" + all.length);
                ex.sendEmpty(416);
                return;
            }
            status = 206;
        }
        if (checksum != null) {
            ex.setHeader("X-Checksum", checksum);
        }
        ex.setHeader("Accept-Ranges", "bytes");
        ex.setHeader("Content-Range", "bytes " + from + "-" + Math.max(from, to) + "/" + all.length);
        ex.send(status, "application/octet-stream", java.util.Arrays.copyOfRange(all, from, Math.max(from, to + 1)));
    }

    // ---- full sync and changes

    private void commands(Exchange ex, Repo repo, String root, long fromGen) throws IOException {
        Xml x = new Xml().start(root, "xmlns", NS, "version", String.valueOf(repo.gen),
                "fromVersion", fromGen < 0 ? null : String.valueOf(fromGen));
        if (fromGen < 0) {
            for (Node n : repo.nodes.values()) {
                writeCommand(x, n, false);
            }
        } else {
            for (Change c : repo.changes) {
                if (c.gen > fromGen) {
                    writeCommand(x, c.node, c.delete);
                }
            }
        }
        ex.setHeader("x-vault-repository-etag", repo.name + "-" + repo.gen);
        ex.sendText(200, TYPE, x.toString());
    }

    private static void writeCommand(Xml x, Node n, boolean delete) {
        if (delete) {
            x.start("delete", "path", n.path).end();
            return;
        }
        x.start(n.folder ? "storeFolder" : "storeFile", "path", n.path);
        x.leaf("name", n.name());
        x.leaf("parentPath", n.parentPath());
        x.leaf("repository", n.repository);
        x.leaf("version", n.version);
        x.leaf("versionCreated", AtpService.iso(n.created));
        if (!n.folder) {
            x.leaf("size", n.size);
            x.leaf("checksum", n.checksum);
            x.leaf("contentToken", n.contentToken);
            for (Map.Entry<String, String> a : n.systemAttributes.entrySet()) {
                x.leaf("systemAttribute", a.getValue(), "name", a.getKey());
            }
            for (Map.Entry<String, String> a : n.clientAttributes.entrySet()) {
                x.leaf("clientAttribute", a.getValue(), "name", a.getKey());
            }
        }
        x.end();
    }

    // ---- content

    private void content(Exchange ex, String lcid, List<String> rest) throws IOException {
        if (rest.isEmpty()) {
            if (!"POST".equals(ex.method) && !"PUT".equals(ex.method)) {
                error(ex, 405, 4050, ex.method);
                return;
            }
            byte[] data = null;
            String declaredSize = ex.param("size");
            String declaredChecksum = ex.param("checksum");
            List<Exchange.Part> parts = ex.parts();
            if (!parts.isEmpty()) {
                for (Exchange.Part p : parts) {
                    if (p.filename != null) {
                        data = p.data;
                    } else if ("size".equals(p.name)) {
                        declaredSize = new String(p.data, StandardCharsets.UTF_8).trim();
                    } else if ("checksum".equals(p.name)) {
                        declaredChecksum = new String(p.data, StandardCharsets.UTF_8).trim();
                    }
                }
            } else {
                data = ex.body();
            }
            if (data == null) {
                error(ex, 400, 4007, "no file part in the request");
                return;
            }
            if (declaredSize != null && !declaredSize.isEmpty() && !declaredSize.equals(String.valueOf(data.length))) {
                error(ex, 400, 4008, "size " + declaredSize + " does not match the " + data.length + " bytes sent");
                return;
            }
            Content c = new Content(server.newId(16), data, lcid);
            if (declaredChecksum != null && !declaredChecksum.isEmpty() && !declaredChecksum.equalsIgnoreCase(c.checksum)) {
                error(ex, 400, 4002, "checksum does not match the bytes sent");
                return;
            }
            contents.put(c.token, c);
            Xml x = new Xml().start("content", "xmlns", NS)
                    .leaf("contentToken", c.token).leaf("checksum", c.checksum).leaf("size", data.length);
            ex.sendText(201, TYPE, x.toString());
            return;
        }
        if (!"query".equals(rest.get(0))) {
            error(ex, 404, 4040, "no such resource");
            return;
        }
        if (rest.size() == 1) {
            // The caller's own content with that checksum is answered with its token; content
            // another user holds, with a challenge the client proves it holds the bytes with;
            // unknown checksums get nothing, so the client uploads them.
            Xml x = new Xml().start("contents", "xmlns", NS);
            for (String sum : ex.params("checksum")) {
                Content own = null;
                for (Content c : contents.values()) {
                    if (c.checksum.equalsIgnoreCase(sum) && c.owner.equals(lcid)) {
                        own = c;
                    }
                }
                if (own != null) {
                    x.start("content").leaf("contentToken", own.token).leaf("checksum", own.checksum)
                            .leaf("size", own.data.length).end();
                    continue;
                }
                for (Content c : contents.values()) {
                    if (c.checksum.equalsIgnoreCase(sum) && c.data.length > 0) {
                        String token = server.newId(12);
                        long offset = c.data.length / 3;
                        int length = (int) Math.min(1024, c.data.length - offset);
                        challenges.put(token, new Object[] {c.token, offset, length});
                        x.start("contentChallenge", "token", token, "checksum", c.checksum,
                                "offset", String.valueOf(offset), "length", String.valueOf(length)).end();
                        break;
                    }
                }
            }
            ex.sendText(200, TYPE, x.toString());
            return;
        }
        if ("response".equals(rest.get(1)) && "POST".equals(ex.method)) {
            Element root = Xml.parse(ex.body());
            Xml x = new Xml().start("contents", "xmlns", NS);
            List<Element> tokens = Xml.all(root, "token");
            List<Element> responses = Xml.all(root, "response");
            for (int i = 0; i < tokens.size() && i < responses.size(); i++) {
                Object[] ch = challenges.remove(tokens.get(i).getTextContent().trim());
                if (ch == null) {
                    error(ex, 400, 4009, "unknown challenge");
                    return;
                }
                Content c = contents.get((String) ch[0]);
                long offset = (Long) ch[1];
                int length = (Integer) ch[2];
                byte[] part = java.util.Arrays.copyOfRange(c.data, (int) offset, (int) offset + length);
                String expected = sha256(concat(tokens.get(i).getTextContent().trim().getBytes(StandardCharsets.UTF_8),
                        sha256Bytes(part)));
                if (!expected.equalsIgnoreCase(responses.get(i).getTextContent().trim())) {
                    error(ex, 403, 4031, "challenge response does not match");
                    return;
                }
                // The user gets a token of their own for the bytes they proved to hold.
                Content mine = new Content(server.newId(16), c.data, lcid);
                contents.put(mine.token, mine);
                x.start("content").leaf("contentToken", mine.token).leaf("checksum", mine.checksum)
                        .leaf("size", mine.data.length).end();
            }
            ex.sendText(200, TYPE, x.toString());
            return;
        }
        error(ex, 404, 4040, "no such resource");
    }

    private static boolean canRead(String lcid, Content c) {
        return c.owner.equals(lcid);
    }

    // ---- usage, search, trash

    /**
     * total is the user's quota; allowed what may still be uploaded: the quota less what the
     * repositories and their trash hold, less the bytes the client says it is about to upload
     * (x-pending-upload-bytes).
     */
    private void usage(Exchange ex, String lcid, User user) throws IOException {
        long used = 0;
        for (Repo r : user.repos.values()) {
            for (Node n : r.nodes.values()) {
                used += n.folder ? 0 : n.size;
            }
            for (Node n : r.trash) {
                used += n.folder ? 0 : n.size;
            }
        }
        long pending = 0;
        String sent = ex.header("x-pending-upload-bytes");
        if (sent != null) {
            try {
                pending = Long.parseLong(sent.trim());
            } catch (NumberFormatException e) {
                error(ex, 400, 4000, "x-pending-upload-bytes is no number: " + sent);
                return;
            }
        }
        ex.sendText(200, TYPE, new Xml().start("usage", "xmlns", NS)
                .leaf("allowed", Math.max(0, QUOTA - used - pending))
                .leaf("total", QUOTA).toString());
    }

    private void search(Exchange ex, User user) throws IOException {
        String q = ex.param("query");
        if (q == null) {
            q = ex.param("pattern");
        }
        if (q == null || q.isEmpty()) {
            error(ex, 400, 4000, "query missing");
            return;
        }
        String needle = q.toLowerCase().replace("*", "");
        List<Object[]> hits = new ArrayList<>();
        for (Repo r : user.repos.values()) {
            for (Node n : r.nodes.values()) {
                if (!n.folder && n.name().toLowerCase().contains(needle)) {
                    hits.add(new Object[] {r, n});
                }
            }
        }
        Xml x = new Xml().start("searchResults", "xmlns", NS, "totalCount", String.valueOf(hits.size()));
        for (Object[] h : hits) {
            writeNode(x, (Repo) h[0], (Node) h[1]);
        }
        ex.sendText(200, TYPE, x.toString());
    }

    private void trash(Exchange ex, User user, Repo only) throws IOException {
        List<Repo> repos = new ArrayList<>();
        if (only != null) {
            repos.add(only);
        } else {
            repos.addAll(user.repos.values());
        }
        if ("DELETE".equals(ex.method)) {
            for (Repo r : repos) {
                for (Node n : r.trash) {
                    unbind(n);
                }
                r.trash.clear();
            }
            ex.sendEmpty(200);
            return;
        }
        int count = 0;
        for (Repo r : repos) {
            count += r.trash.size();
        }
        Xml x = new Xml().start("nodeCollection", "xmlns", NS, "totalCount", String.valueOf(count));
        for (Repo r : repos) {
            for (Node n : r.trash) {
                writeNode(x, r, n);
            }
        }
        ex.sendText(200, TYPE, x.toString());
    }

    // ---- helpers

    static void error(Exchange ex, int status, int code, String message) throws IOException {
        ex.sendText(status, TYPE, new Xml().start("errors", "xmlns", NS).start("error", "code", String.valueOf(code))
                .leaf("message", message).toString());
    }

    static byte[] sha256Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256Bytes(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
