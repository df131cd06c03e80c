package token;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the OAuth login and token service that com.minonia.api reaches through the
 * {@code auth_base_url} and {@code base_url} settings: an HTTPS server on 127.0.0.1 (the client
 * code opens an HttpsURLConnection) with a self-signed certificate made at start, on the port
 * those settings name (waiting while another run holds it). Clients are registered by id and secret; {@code <auth>/authorizesilent}
 * hands out a one-time code by redirecting to the client's redirect_uri,
 * {@code /cloud/1/oauth2/token} exchanges a code (grant_type authorization_code) or a refresh
 * token (grant_type refresh_token) for a new token pair in JSON, and {@code /cloud/1/oauth2/revoke}
 * drops a token. State is in memory.
 */
public class TokenServer {
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    /** code -> client id and redirect uri */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** token (access or refresh) -> client id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final SSLContext serverContext;
    private final KeyStore trusted;

    /**
     * Starts on the host and port of baseUrl; authPath is the path of the authorization site
     * (the part of auth_base_url after host and port).
     */
    public TokenServer(String baseUrl, String authPath) throws Exception {
        URI base = URI.create(baseUrl);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
        X509Principal name = new X509Principal("CN=127.0.0.1");
        certificates.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificates.setIssuerDN(name);
        certificates.setSubjectDN(name);
        certificates.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certificates.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificates.setPublicKey(pair.getPublic());
        certificates.setSignatureAlgorithm("SHA256WithRSAEncryption");
        certificates.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = certificates.generate(pair.getPrivate());

        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), password, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);

        server = bind(new InetSocketAddress("127.0.0.1", base.getPort()));
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext(authPath + "/authorizesilent", this::authorize);
        server.createContext("/cloud/1/oauth2/token", this::token);
        server.createContext("/cloud/1/oauth2/revoke", this::revoke);
        server.start();
    }

    /**
     * The port is fixed by the settings, so another run on this machine may hold it for a moment:
     * wait for it, up to 30 seconds.
     */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (attempt == 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** A TLS context that trusts this server's certificate, for the client side. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Issues a token pair to a registered client, as an earlier login would have. */
    public String[] issueTokens(String clientId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(access, clientId);
        tokens.put(refresh, clientId);
        return new String[] {access, refresh};
    }

    public boolean isValid(String token) {
        return tokens.containsKey(token);
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String clientId = query.get("client_id");
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || redirect == null || !clients.containsKey(String.valueOf(clientId))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {clientId, redirect});
        // The redirect carries only the code: a state value sent to authorizesilent is dropped,
        // unlike an OAuth 2.0 authorization server, which must return state on the redirect
        // whenever the request carried it.
        exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        send(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        String clientId = form.get("client_id");
        // The client id and secret are read only from the form body, unlike an OAuth 2.0 token
        // endpoint, which must also accept them through an HTTP Basic Authorization header.
        if (!"POST".equals(exchange.getRequestMethod()) || clientId == null
                || !clients.getOrDefault(clientId, "\0").equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String grant = form.get("grant_type");
        boolean granted = false;
        if ("authorization_code".equals(grant)) {
            String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
            granted = issued != null && issued[0].equals(clientId) && issued[1].equals(form.get("redirect_uri"));
        } else if ("refresh_token".equals(grant)) {
            String refresh = form.get("refresh_token");
            granted = refresh != null && clientId.equals(tokens.get(refresh)) && tokens.remove(refresh) != null;
        }
        if (!granted) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String[] pair = issueTokens(clientId);
        // An OAuth 2.0 service treats expires_in as the access token's lifetime, but nothing here
        // ever lapses: an access token stays valid for isValid until it is revoked, even after its
        // refresh token has been exchanged.
        send(exchange, 200, "{\"access_token\":\"" + pair[0] + "\",\"refresh_token\":\"" + pair[1]
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    private void revoke(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        String clientId = form.get("client_id");
        String token = form.get("token");
        if (clientId == null || !clients.getOrDefault(clientId, "\0").equals(form.get("client_secret"))
                || token == null || !clientId.equals(tokens.get(token))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        tokens.remove(token);
        send(exchange, 200, "");
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
