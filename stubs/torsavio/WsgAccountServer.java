/*
 * Minimal stand-in for the WSG contacts-account server, only for the torsavio part's own tests
 * (the full wsg and SyncML stand-ins are written separately under stubs/wsg). It serves the
 * account summary the wsg tasks ask for: GET {wsg}/wsg/public/nab/v2/{account}/account, checked
 * against the account's token in the Basic Authorization ("[type|]account:token"), answered as a
 * get-account-response from the account's stored data; an unknown account gets the WSG error
 * document (code 4549), a wrong token HTTP 401. Accounts live in memory; HTTP on 127.0.0.1 at a
 * free port.
 */
package torsavio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WsgAccountServer {

    private static final Pattern ACCOUNT_PATH = Pattern.compile("/wsg/public/nab/v2/([^/]+)/account");
    private static final Pattern TOKENS_PATH = Pattern.compile("/wsg/public/nab/v3/([^/]+)/account/tokens");
    private static final Pattern UPDATE_PATH = Pattern.compile("/wsg/public/nab/v1/([^/]+)/account");
    private static final Pattern ENDPOINTS_PATH = Pattern.compile("/wsg/public/nab/v1/([^/]+)/endpoints");
    private static final Pattern ENDPOINT = Pattern.compile("endpointtype=\"([^\"]*)\"\\s*endpointid=\"([^\"]*)\"");

    /** One contacts account as the server keeps it. */
    public static final class Account {
        volatile String token;
        /** Endpoint type to endpoint id. */
        final Map<String, String> endpoints = new ConcurrentHashMap<>();
        /** The last account update's request body. */
        volatile String update;
        final String userId;
        final String lcid;
        final boolean needProvision;
        final String accountType;

        public Account(String token, String userId, String lcid, boolean needProvision, String accountType) {
            this.token = token;
            this.userId = userId;
            this.lcid = lcid;
            this.needProvision = needProvision;
            this.accountType = accountType;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wsg/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The server's base URL, as the client's wsg_connection_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void putAccount(String accountName, Account account) {
        accounts.put(accountName, account);
    }

    /** The account's endpoints (type to id). */
    public Map<String, String> endpointsOf(String accountName) {
        return new java.util.HashMap<>(accounts.get(accountName).endpoints);
    }

    /** The account's last update request, or null. */
    public String updateOf(String accountName) {
        return accounts.get(accountName).update;
    }

    /** The account's current NAB token. */
    public String tokenOf(String accountName) {
        return accounts.get(accountName).token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher m = ACCOUNT_PATH.matcher(path);
            Matcher t = TOKENS_PATH.matcher(path);
            Matcher u = UPDATE_PATH.matcher(path);
            Matcher e = ENDPOINTS_PATH.matcher(path);
            boolean tokens = t.matches();
            boolean update = u.matches() && "PUT".equals(method);
            boolean endpoints = e.matches();
            boolean summary = m.matches() && "GET".equals(method);
            if (!(summary || (tokens && "GET".equals(method)) || update || endpoints)) {
                send(exchange, 404, error(4096, "no such resource"));
                return;
            }
            String accountName = tokens ? t.group(1) : update ? u.group(1) : endpoints ? e.group(1) : m.group(1);
            Account account = accounts.get(accountName);
            if (account == null) {
                send(exchange, 404, error(4549, "account does not exist"));
                return;
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), accountName, account)) {
                send(exchange, 401, "");
                return;
            }
            if (update) {
                account.update = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, status("account updated"));
                return;
            }
            if (endpoints) {
                if ("GET".equals(method)) {
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><endpoints>");
                    for (Map.Entry<String, String> endpoint : account.endpoints.entrySet()) {
                        xml.append("<endpoint endpointtype=\"").append(escape(endpoint.getKey()))
                                .append("\" endpointid=\"").append(escape(endpoint.getValue())).append("\"/>");
                    }
                    send(exchange, 200, xml.append("</endpoints>").toString());
                    return;
                }
                Matcher endpoint = ENDPOINT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!endpoint.find()) {
                    send(exchange, 400, error(4053, "endpoint missing"));
                    return;
                }
                account.endpoints.put(endpoint.group(1), endpoint.group(2));
                send(exchange, 200, status("POST".equals(method) ? "endpoint added" : "endpoint modified"));
                return;
            }
            if (tokens) {
                int n = issued.incrementAndGet();
                account.token = "nab-" + accountName + "-" + n;
                send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<tokens userid=\"" + escape(accountName) + "\" type=\"MDN\">"
                        + "<nabtoken>" + account.token + "</nabtoken>"
                        + "<dvtoken>dv-" + accountName + "-" + n + "</dvtoken>"
                        + "<refreshtoken>rt-" + accountName + "-" + n + "</refreshtoken>"
                        + "<lcid>" + escape(account.lcid) + "</lcid>"
                        + "</tokens>");
                return;
            }
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<f1:get-account-response xmlns:f1=\"http://www.sync-vendor.example/xmlns/f1\">")
                    .append("<account>")
                    .append("<nabuserid>").append(escape(account.userId)).append("</nabuserid>")
                    .append("<lcid>").append(escape(account.lcid)).append("</lcid>")
                    .append("<need-prov>").append(account.needProvision).append("</need-prov>")
                    .append("<account-type>").append(escape(account.accountType)).append("</account-type>")
                    .append("<allow-feature-change>true</allow-feature-change>")
                    .append("</account>")
                    .append("</f1:get-account-response>");
            send(exchange, 200, xml.toString());
        } finally {
            exchange.close();
        }
    }

    /** Basic credentials "[type|]name:token" must name this account and carry its token. */
    private static boolean authorized(String header, String accountName, Account account) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int bar = credentials.indexOf('|');
        if (bar >= 0) {
            credentials = credentials.substring(bar + 1);
        }
        int colon = credentials.indexOf(':');
        return colon > 0 && accountName.equals(credentials.substring(0, colon))
                && account.token.equals(credentials.substring(colon + 1));
    }

    private static String status(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status><code>4000</code><msg>" + escape(message) + "</msg></status>";
    }

    private static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><code>" + code + "</code><msg>" + escape(message) + "</msg></error>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
