/*
 * Part of the cloud stand-in server (see CloudServer): one HTTP/1.1 exchange on a socket. It
 * reads the request (Content-Length or chunked body), splits the path into segments, reads
 * query and form parameters, multipart parts and the NWB auth token, and writes the answer with
 * its header names exactly as given (the clients match "ETag" and "Content-Range" by case).
 */
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the request line, headers and whole body in the constructor, before any handler runs, and
 * then serves the request through accessors. Form fields join the query parameters only on the
 * first call to body(), and param and params make that call themselves. parts() parses the
 * multipart body once and caches it. The answer goes out through send, which refuses a second
 * call, so a handler sets extra headers with setHeader first and answers exactly once.
 */
final class Exchange {

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    private static final Pattern NWB_TOKEN = Pattern.compile("token=\"([^\"]*)\"");

    final String method;
    final List<String> segments = new ArrayList<>();
    final Map<String, List<String>> params = new LinkedHashMap<>();
    /** Request headers by lower-case name. */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    /** Response headers as they go on the wire. */
    private final Map<String, String> responseHeaders = new LinkedHashMap<>();
    private final OutputStream out;
    private byte[] body;
    private boolean formRead;
    private List<Part> parts;
    private boolean sent;

    /** Reads one request from the stream; throws IOException on a malformed one. */
    Exchange(InputStream in, OutputStream out) throws IOException {
        this.out = out;
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            throw new IOException("no request");
        }
        String[] rl = requestLine.split(" ");
        if (rl.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        method = rl[0].toUpperCase(Locale.US);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // a header sent twice (the playlist calls add their token as a second Authorization) counts once, the first
                requestHeaders.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // the target runs to the protocol: a link sent as its client built it keeps its spaces (the
        // SDK service's thumbnail links carry the whole NWB header unencoded in their query)
        int protocol = requestLine.lastIndexOf(" HTTP/");
        String target = protocol > rl[0].length() ? requestLine.substring(rl[0].length() + 1, protocol) : rl[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(decodePath(s));
            }
        }
        addParams(q < 0 ? null : target.substring(q + 1));
        if ("100-continue".equalsIgnoreCase(header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        body = readBody(in);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only a Transfer-Encoding that is exactly chunked is recognized here, so a coding list
        // such as gzip, chunked falls through to Content-Length, unlike HTTP/1.1, where chunked as
        // the last coding marks a chunked body.
        if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("chunked body cut off");
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    while ((sizeLine = readLine(in)) != null && !sizeLine.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                copy(in, data, size);
                readLine(in);
            }
        } else if (header("Content-Length") != null) {
            copy(in, data, Long.parseLong(header("Content-Length").trim()));
        }
        return data.toByteArray();
    }

    private static void copy(InputStream in, OutputStream data, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body cut off");
            }
            data.write(buf, 0, r);
            n -= r;
        }
    }

    /** Decodes a path segment, where '+' stays a plus. */
    static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void addParams(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Path segment i (0 is the service), or null. */
    String segment(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    int segmentCount() {
        return segments.size();
    }

    String header(String name) {
        return requestHeaders.get(name.toLowerCase(Locale.US));
    }

    byte[] body() {
        if (!formRead) {
            formRead = true;
            // A form body adds its fields to the query parameters.
            String ct = header("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
                addParams(new String(body, StandardCharsets.UTF_8));
            }
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** First value of a query or form parameter, or null. */
    String param(String name) throws IOException {
        body();
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    List<String> params(String name) throws IOException {
        body();
        List<String> v = params.get(name);
        return v == null ? new ArrayList<>() : v;
    }

    /** The NWB token of the Authorization header, a bearer token, or the NWB query parameter. */
    String authToken() {
        String auth = header("Authorization");
        if (auth != null) {
            Matcher m = NWB_TOKEN.matcher(auth);
            if (m.find()) {
                return m.group(1);
            }
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return auth.substring(7).trim();
            }
        }
        List<String> q = params.get("NWB");
        if (q == null || q.isEmpty()) {
            return null;
        }
        // the token alone, or the whole header value (the SDK service's thumbnail links)
        Matcher m = NWB_TOKEN.matcher(q.get(0));
        return m.find() ? m.group(1) : q.get(0);
    }

    /** The parts of a multipart/form-data body; empty when the body is not multipart. */
    List<Part> parts() throws IOException {
        if (parts != null) {
            return parts;
        }
        parts = new ArrayList<>();
        String ct = header("Content-Type");
        if (ct == null || !ct.toLowerCase().startsWith("multipart/")) {
            return parts;
        }
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) {
            return parts;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = body();
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(b, delim, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Part p = new Part();
            String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    if (nm.find()) {
                        p.name = nm.group(1);
                    }
                    Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (fm.find()) {
                        p.filename = fm.group(1);
                    }
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            p.data = java.util.Arrays.copyOfRange(b, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (b[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    void setHeader(String name, String value) {
        responseHeaders.put(name, value);
    }

    boolean sent() {
        return sent;
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (sent) {
            throw new IllegalStateException("answer already sent");
        }
        sent = true;
        if (contentType != null) {
            responseHeaders.put("Content-Type", contentType);
        }
        byte[] payload = data == null || status == 204 || status == 304 ? new byte[0] : data;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> h : responseHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(payload.length).append("\r\n");
        // Every answer closes the connection, so this stub never serves a second request on one
        // socket, unlike HTTP/1.1, whose connections stay open by default.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(method)) {
            out.write(payload);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 412: return "Precondition Failed";
            case 416: return "Range Not Satisfiable";
            // Codes not listed, 500 among them, get the fixed reason phrase Status here instead of
            // their standard phrase.
            default: return "Status";
        }
    }

    void sendText(int status, String contentType, String text) throws IOException {
        send(status, contentType == null ? null : contentType + "; charset=UTF-8",
                text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    void sendEmpty(int status) throws IOException {
        send(status, null, null);
    }
}
