/*
 * Stand-in for the print service's image upload endpoint (the cloud service can't be had here):
 * a small HTTP server on 127.0.0.1 that keeps what it is sent in a temp folder.
 *   GET  {base}/...            200 while the service is up (the client's reachability check, the page)
 *   POST {base}/upload         multipart/form-data with one file part, "Authorization: ApiKey=KEY";
 *                              answers {"ResourceLocation", "ImageWidth", "ImageHeight"}
 *   POST {base}/upload/urls    JSON [{"Url", "AuthorizationHeaderValue"}] (UTF-8, or UTF-16 as RFC 4627
 *                              detects it); each image is fetched from its Url with the given
 *                              Authorization and kept; answers one such object per entry
 *   GET  {base}/images/N       an image kept
 */
package standin.printservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Routes each request through handle: paths not under basePath get 404, GETs get a kept image by
 * index or a fixed page, and POSTs must pass the ApiKey check. uploadFile takes the first
 * multipart part with a filename; uploadUrls fetches each listed URL and stops at the first that
 * fails or is no image, keeping earlier ones. keep decodes bytes with ImageIO, writes them to the
 * temp folder under the next index and answers location and size, locking with sendImage and
 * getStoredImages on this object. Runtime or JSON exceptions become a 400, and every exchange is
 * closed.
 */
public class PrintUploadServer {
    private final HttpServer server;
    private final String apiKey;
    private final String basePath;
    private final File folder;
    private final List<File> stored = new ArrayList<>();

    /** Starts the server on a free port of 127.0.0.1; it accepts uploads made with apiKey under basePath (e.g. "/preview"). */
    public PrintUploadServer(String apiKey, String basePath) throws IOException {
        this.apiKey = apiKey;
        this.basePath = basePath;
        this.folder = Files.createTempDirectory("print-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service's base URL, as the client takes it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
    }

    /** The images kept so far, in the order they came. */
    public synchronized List<File> getStoredImages() {
        return new ArrayList<>(stored);
    }

    public void stop() {
        server.stop(0);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(basePath)) {
                send(exchange, 404, "text/plain", "unknown service");
                return;
            }
            String local = path.substring(basePath.length());
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && local.startsWith("/images/")) {
                sendImage(exchange, local.substring("/images/".length()));
            } else if ("GET".equals(method)) {
                send(exchange, 200, "text/html", "<html><body>print service</body></html>");
            } else if ("POST".equals(method) && !authorized(exchange)) {
                send(exchange, 401, "text/plain", "bad api key");
            } else if ("POST".equals(method) && local.equals("/upload")) {
                uploadFile(exchange);
            } else if ("POST".equals(method) && local.equals("/upload/urls")) {
                uploadUrls(exchange);
            } else {
                send(exchange, 404, "text/plain", "no such call");
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** The client writes "ApiKey=" on file uploads and "APIKey=" on url uploads: the name is not case sensitive. */
    private boolean authorized(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.toLowerCase().startsWith("apikey=") && value.substring(7).equals(apiKey);
    }

    private void uploadFile(HttpExchange exchange) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            send(exchange, 400, "text/plain", "not multipart");
            return;
        }
        String boundary = type.substring(at + 9).replace("\"", "").trim();
        byte[] body = readAll(exchange.getRequestBody());
        byte[] content = filePart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        if (content == null) {
            send(exchange, 400, "text/plain", "no file part");
            return;
        }
        JSONObject answer = keep(content);
        if (answer == null) {
            send(exchange, 415, "text/plain", "not an image");
            return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private void uploadUrls(HttpExchange exchange) throws IOException, JSONException {
        JSONArray request = new JSONArray(decodeJson(readAll(exchange.getRequestBody())));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < request.length(); i++) {
            JSONObject entry = request.getJSONObject(i);
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.getString("Url")).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (entry.has("AuthorizationHeaderValue")) {
                connection.setRequestProperty("Authorization", entry.getString("AuthorizationHeaderValue"));
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                send(exchange, 422, "text/plain", "image " + i + " could not be fetched: " + status);
                return;
            }
            JSONObject kept = keep(readAll(connection.getInputStream()));
            if (kept == null) {
                send(exchange, 415, "text/plain", "image " + i + " is not an image");
                return;
            }
            answer.put(kept);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** Keeps an image and describes it; null when the bytes are no image. */
    private synchronized JSONObject keep(byte[] content) throws IOException, JSONException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
        if (image == null) {
            return null;
        }
        File file = new File(folder, String.valueOf(stored.size()));
        Files.write(file.toPath(), content);
        stored.add(file);
        JSONObject answer = new JSONObject();
        answer.put("ResourceLocation", getBaseUrl() + "/images/" + (stored.size() - 1));
        answer.put("ImageWidth", image.getWidth());
        answer.put("ImageHeight", image.getHeight());
        return answer;
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file;
        synchronized (this) {
            int index;
            try {
                index = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                index = -1;
            }
            file = index >= 0 && index < stored.size() ? stored.get(index) : null;
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "no such image");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON text in UTF-8, or in UTF-16 told apart by its zero bytes (RFC 4627, section 3). */
    static String decodeJson(byte[] body) {
        if (body.length >= 2 && body[0] == 0 && body[1] != 0) {
            return new String(body, StandardCharsets.UTF_16BE);
        }
        if (body.length >= 2 && body[0] != 0 && body[1] == 0) {
            return new String(body, StandardCharsets.UTF_16LE);
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The content of the first part with a filename, between its blank line and the next boundary. */
    static byte[] filePart(byte[] body, byte[] boundary) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            byte[] delimiter = new byte[boundary.length + 2];
            delimiter[0] = '\r';
            delimiter[1] = '\n';
            System.arraycopy(boundary, 0, delimiter, 2, boundary.length);
            int end = indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            if (headers.contains("filename=")) {
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                return content;
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
