/*
 * Stand-in for the cloud's auth service (atp, JSON), part of CloudServer:
 *   POST /atp/provision              creates an account for the msisdn sent → lcid, refresh_token
 *   POST /atp/oauth2/token           grant_type=refresh_token, username=lcid, refresh_token=… →
 *                                    access_token, expires_in, refresh_token (the next one: the
 *                                    one sent is spent), lcid, location_uri
 *   POST /atp/sng/test/auth/wrap     username (lcid or msisdn) → {"auth":{userUid, msisdn, token}}
 * Parameters are read from the query or a form body. Failures answer
 * {"errors":[{"code","message"}]} with the status (as <errors><error><code/><message/> to a client
 * that accepts application/xml). The location URI it hands out is this
 * server's snc configuration, so the account's local configuration comes from here too.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class AtpService {

    private final CloudServer server;

    AtpService(CloudServer server) {
        this.server = server;
    }

    void handle(Exchange ex) throws IOException {
        String path = String.join("/", ex.segments.subList(1, ex.segmentCount()));
        if (!"POST".equals(ex.method) && !"GET".equals(ex.method)) {
            error(ex, 405, "4050", "method not allowed");
            return;
        }
        switch (path) {
            case "provision":
                provision(ex);
                break;
            case "oauth2/token":
                token(ex);
                break;
            case "sng/test/auth/wrap":
                wrap(ex);
                break;
            default:
                error(ex, 404, "4040", "no such resource: " + path);
        }
    }

    private void provision(Exchange ex) throws IOException {
        String msisdn = firstOf(ex, "msisdn", "userName", "username", "user");
        if (msisdn == null || msisdn.isEmpty()) {
            error(ex, 400, "4000", "msisdn missing");
            return;
        }
        for (CloudServer.Account a : server.accounts.values()) {
            if (msisdn.equals(a.msisdn)) {
                error(ex, 409, "4090", "already provisioned: " + msisdn);
                return;
            }
        }
        CloudServer.Account account = new CloudServer.Account(server.newId(8), msisdn, server.newId(24));
        server.accounts.put(account.lcid, account);
        JsonObject o = new JsonObject();
        o.addProperty("lcid", account.lcid);
        o.addProperty("msisdn", account.msisdn);
        o.addProperty("refresh_token", account.refreshToken);
        o.addProperty("location_uri", server.baseUrl() + "/snc/config");
        ex.sendText(201, "application/json", o.toString());
    }

    private void token(Exchange ex) throws IOException {
        String grant = ex.param("grant_type");
        if (!"refresh_token".equals(grant)) {
            error(ex, 400, "4001", "unsupported grant type: " + grant);
            return;
        }
        // The refresh token must be the account's current one; the lcid, when sent, that account's.
        String sent = ex.param("refresh_token");
        CloudServer.Account account = null;
        for (CloudServer.Account a : server.accounts.values()) {
            if (sent != null && sent.equals(a.refreshToken)) {
                account = a;
            }
        }
        if (account == null) {
            error(ex, 401, "4010", "invalid refresh token");
            return;
        }
        String user = ex.param("username");
        if (user != null && !user.isEmpty() && !user.equals(account.lcid)) {
            error(ex, 401, "4011", "refresh token does not belong to " + user);
            return;
        }
        // Each refresh spends the refresh token and hands out the next one.
        account.refreshToken = server.newId(24);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", server.issueAccessToken(account.lcid));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", String.valueOf(server.tokenLifetimeSeconds));
        o.addProperty("refresh_token", account.refreshToken);
        o.addProperty("lcid", account.lcid);
        o.addProperty("location_uri", server.baseUrl() + "/snc/config");
        ex.sendText(200, "application/json", o.toString());
    }

    private void wrap(Exchange ex) throws IOException {
        String user = ex.param("username");
        CloudServer.Account account = null;
        for (CloudServer.Account a : server.accounts.values()) {
            if (user != null && (user.equals(a.lcid) || user.equals(a.msisdn))) {
                account = a;
            }
        }
        if (account == null) {
            error(ex, 401, "4012", "unknown user");
            return;
        }
        Date now = new Date();
        Date expires = new Date(now.getTime() + server.tokenLifetimeSeconds * 1000L);
        JsonObject token = new JsonObject();
        token.addProperty("@created", iso(now));
        token.addProperty("@expires", iso(expires));
        token.addProperty("@expired", "false");
        token.addProperty("$", server.issueAccessToken(account.lcid));
        JsonObject auth = new JsonObject();
        auth.add("userUid", wrapped(account.lcid));
        if (account.msisdn != null) {
            auth.add("msisdn", wrapped(account.msisdn));
        }
        auth.add("token", token);
        JsonObject o = new JsonObject();
        o.add("auth", auth);
        ex.sendText(200, "application/json", o.toString());
    }

    private static JsonObject wrapped(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("$", text);
        return o;
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String firstOf(Exchange ex, String... names) throws IOException {
        for (String n : names) {
            String v = ex.param(n);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static void error(Exchange ex, int status, String code, String message) throws IOException {
        if (String.valueOf(ex.header("Accept")).startsWith("application/xml")) {
            ex.sendText(status, "application/xml", new Xml().start("errors", "xmlns", "http://sng.bridato.com/ns/2.0")
                    .start("error").leaf("code", code).leaf("message", message).toString());
            return;
        }
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", a);
        ex.sendText(status, "application/json", o.toString());
    }
}
