package com.altarel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's own URL: scheme://host:port/path?query#fragment, for local files ("file"), bundled
 * assets ("asset://video?p=..."), app resources ("res:///rid/&lt;id&gt;"), the media store, cloud items
 * and plain http(s) addresses. Query parameters are kept in order, decoded, in a live map; the
 * spec is rebuilt from the parts, so a parameter removed from {@link #getQueryParams()} leaves the
 * spec too.
 */
public class URL {

    private String scheme;
    private String host;
    private int port = -1;
    private String path;
    private final Map<String, String> queryParams = new LinkedHashMap<String, String>();
    private String fragment;

    /**
     * Parses a spec. A spec without a scheme keeps the scheme empty and is all path.
     */
    public URL(String spec) {
        String rest = spec;

        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }

        int query = rest.indexOf('?');
        if (query >= 0) {
            parseQuery(rest.substring(query + 1));
            rest = rest.substring(0, query);
        }

        int colon = rest.indexOf(':');
        if (colon > 0 && isScheme(rest.substring(0, colon))) {
            scheme = rest.substring(0, colon);
            rest = rest.substring(colon + 1);
        } else {
            scheme = "";
        }

        host = "";
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
            int slash = rest.indexOf('/');
            String authority = slash >= 0 ? rest.substring(0, slash) : rest;
            rest = slash >= 0 ? rest.substring(slash) : "";

            int portColon = authority.lastIndexOf(':');
            if (portColon >= 0 && authority.indexOf(']', portColon) < 0) {
                try {
                    port = Integer.parseInt(authority.substring(portColon + 1));
                    authority = authority.substring(0, portColon);
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }
            host = authority;
        }
        path = decodePath(rest);
    }

    /**
     * Arguments are scheme, host, port (-1 for none), path, query parameters (may be null) and
     * fragment (may be null).
     */
    public URL(String scheme, String host, int port, String path, Map<String, String> params, String fragment) {
        this.scheme = scheme != null ? scheme : "";
        this.host = host != null ? host : "";
        this.port = port;
        this.path = rootedPath(path);
        if (params != null) {
            queryParams.putAll(params);
        }
        this.fragment = fragment;
    }

    /**
     * Scheme, host, port and path, then the query parameters as name, value pairs.
     */
    public URL(String scheme, String host, int port, String path, String... nameValuePairs) {
        this(scheme, host, port, path, (Map<String, String>) null, null);
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            queryParams.put(nameValuePairs[i], nameValuePairs[i + 1]);
        }
    }

    public URL(String scheme, String host, String path) {
        this(scheme, host, -1, path, (Map<String, String>) null, null);
    }

    public static URL fromFile(File file) {
        return fromFilePath(file.getAbsolutePath());
    }

    public static URL fromFilePath(String path) {
        return new URL("file", "", -1, path, (Map<String, String>) null, null);
    }

    /**
     * An app resource by numeric id, loaded by the image manager's resource loader.
     */
    public static URL fromResourceId(int resourceId) {
        return new URL("res", "", -1, "/rid/" + resourceId, (Map<String, String>) null, null);
    }

    public String getScheme() {
        return scheme;
    }

    public String getProtocol() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getFragment() {
        return fragment;
    }

    /** The query parameters, decoded and in order; changes to the map change this URL. */
    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getParameters() {
        return queryParams;
    }

    /** The encoded query without "?", or null without parameters. */
    public String getQuery() {
        if (queryParams.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : queryParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(UrlEncoder.encode(e.getKey())).append('=');
            if (e.getValue() != null) {
                sb.append(UrlEncoder.encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    public String getQueryParam(String name) {
        return queryParams.get(name);
    }

    public String getQueryParameter(String name) {
        return queryParams.get(name);
    }

    public int getIntQueryParameter(String name, int defaultValue) {
        String value = queryParams.get(name);
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getIntParameter(String name, int defaultValue) {
        return getIntQueryParameter(name, defaultValue);
    }

    public long getLongQueryParam(String name, long defaultValue) {
        String value = queryParams.get(name);
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLongParameter(String name, long defaultValue) {
        return getLongQueryParam(name, defaultValue);
    }

    /** The last path segment, with its extension: "/a/clip.mp4" gives "clip.mp4". */
    public String getFileName() {
        return PathUtils.getFileName(path);
    }

    /** The last path segment without its extension: "/a/clip.mp4" gives "clip". */
    public String getBaseName() {
        return PathUtils.getBaseName(path);
    }

    /** The lower-case extension of the path, or "". */
    public String getExtension() {
        return PathUtils.getExtension(path);
    }

    /**
     * The last path segment, the entry a file of this URL is kept under in its folder:
     * "/a/clip.mp4" gives "clip.mp4" (the downloads name their partial and cached files by it).
     */
    public String getDirectory() {
        return PathUtils.getFileName(path);
    }

    public boolean isFile() {
        return "file".equals(scheme);
    }

    public boolean isFileUrl() {
        return isFile();
    }

    public boolean isResource() {
        return "res".equals(scheme);
    }

    /** Files, bundled assets and the device's media store. */
    public boolean isLocal() {
        return isFile() || "asset".equals(scheme) || "media-store".equals(scheme);
    }

    public boolean isRemote() {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The local file of a file URL, else null. */
    public File getFile() {
        return isFile() ? new File(path) : null;
    }

    /** The local path of a file URL, else null. */
    public String getFilePath() {
        return isFile() ? path : null;
    }

    /** The path a media reader opens: the file path of a file URL, else the whole spec. */
    public String getSourcePath() {
        return isFile() ? path : getSpec();
    }

    public String getUrlString() {
        return getSpec();
    }

    public URLConnection openConnection() throws IOException {
        return new java.net.URL(getSpec()).openConnection();
    }

    public URLConnection openConnection2() throws IOException {
        return openConnection();
    }

    /** Opens a file URL as a file, any other as a java.net.URL. */
    public InputStream openStream() throws IOException {
        if (isFile()) {
            return new java.io.FileInputStream(path);
        }
        return openConnection().getInputStream();
    }

    public String getSpec() {
        StringBuilder sb = new StringBuilder();
        if (scheme.length() > 0) {
            sb.append(scheme).append("://");
        }
        sb.append(host);
        if (port >= 0) {
            sb.append(':').append(port);
        }
        sb.append(encodePath(path));
        String query = getQuery();
        if (query != null) {
            sb.append('?').append(query);
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getSpec();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URL && getSpec().equals(((URL) o).getSpec());
    }

    @Override
    public int hashCode() {
        return getSpec().hashCode();
    }

    private void parseQuery(String query) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            queryParams.put(UrlDecoder.decode(name), UrlDecoder.decode(value));
        }
    }

    private static boolean isScheme(String s) {
        if (!Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    private static String rootedPath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.charAt(0) == '/' ? path : "/" + path;
    }

    // Only the characters that would end the path are escaped, so file paths read back as given.
    private static String encodePath(String path) {
        return path.replace("%", "%25").replace("?", "%3F").replace("#", "%23");
    }

    private static String decodePath(String path) {
        return path.replace("%3F", "?").replace("%3f", "?").replace("%23", "#").replace("%25", "%");
    }
}
