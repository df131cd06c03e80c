/*
 * Stand-in for the WSG contacts account server (the "wsg" tier the com/torsavio wsg tasks call):
 * account provisioning, tokens, account properties, alerts, endpoints, notify, user events, linked
 * accounts and shared contacts, all under {wsg}/wsg/public/nab/, XML in the f1 namespace.
 * HTTP on 127.0.0.1, any free port, state in memory; every answer is built from what it was sent.
 * Only the calls the client makes and the fields its parsers (com/torsavio/android/xml/handler) read.
 * The Wi-Fi sign-in (SAML) stands here too, no identity service: a plain login page at /saml/login,
 * whose form posted to /saml/response signs its user in and answers that user's tokens, the document
 * the app reads from the response page.
 */
package wsg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WsgServer {

    private static final String PREFIX = "/wsg/public/nab/";

    private static final String NS = "http://www.torsavio.com/xmlns/f1";

    /** Account states by account name (MDN or CID). */
    private final Map<String, Account> accounts = new TreeMap<>();

    /** Shares by share uid. */
    private final Map<String, Share> shares = new LinkedHashMap<>();

    /** The account server's own settings, reported as the "config" account properties. */
    private final Map<String, String> config = new LinkedHashMap<>();

    /** The storage plans the server offers, by feature code: name, quota (MB), charge, charge frequency. */
    private final Map<String, String[]> offeredPlans = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();

    private final HttpServer http;

    private String locationUri;

    private java.util.function.Consumer<String[]> signInListener;

    private SyncMlServer syncMl;

    private int busySeconds;

    private String cutResource;

    private int lcidCounter = 1000;

    private WsgServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        config.put("nab.sync.interval", "86400");
        config.put("nab.property.interval", "86400");
        config.put("contact.picture.disable", "false");
        config.put("device.contacts.dedupe", "true");
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static WsgServer start() throws IOException {
        WsgServer server = new WsgServer();
        server.http.start();
        return server;
    }

    /** For example "http://127.0.0.1:41234": the value of wsg_connection_url / wsg.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /**
     * Told of each sign-in with the lcid, the account name and the refresh token handed out, so that
     * the cloud stand-in knows the same account (the carrier's one account system).
     */
    public synchronized void onSignIn(java.util.function.Consumer<String[]> listener) {
        signInListener = listener;
    }

    /** The configuration folder handed out as the tokens' locationuri (the snc stand-in). */
    public synchronized void setLocationUri(String uri) {
        locationUri = uri;
    }

    /** Sets one of the server settings reported under the "config" account property. */
    public synchronized void setConfig(String name, String value) {
        config.put(name, value);
    }

    /** The next request is refused with 503 and this Retry-After (overload). */
    public synchronized void busyFor(int retryAfterSeconds) {
        busySeconds = retryAfterSeconds;
    }

    /** The next answer on this resource ("endpoints", ...) ends halfway, as a server failing mid-answer sends it. */
    public synchronized void cutNextAnswer(String resource) {
        cutResource = resource;
    }

    /** Contacts shared outside the account: returns {shareUid, shareToken} for one stored item. */
    public synchronized String[] share(String account, String type, String guid) {
        Share share = new Share();
        share.uid = "sh" + (shares.size() + 1);
        share.token = newToken();
        share.account = account;
        share.type = type;
        share.guid = guid;
        shares.put(share.uid, share);
        return new String[] {share.uid, share.token};
    }

    synchronized void attach(SyncMlServer server) {
        syncMl = server;
    }

    /** The current nab token of an account, or null: the SyncML server checks its credentials here. */
    public synchronized String nabToken(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.nabToken;
    }

    /** The account's sign-in expires: its nab token is no longer taken, until a new sign-in. */
    public synchronized void expireSignIn(String account) {
        accounts.get(account).nabToken = newToken();
    }

    /**
     * An account that exists already (signed up on another device), holding this nab token and
     * e-mail address; returns its lcid.
     */
    public synchronized String putAccount(String name, String nabToken, String email, boolean provisioned) {
        Account account = newAccount(name);
        account.nabToken = nabToken;
        account.email = email;
        account.provisioned = provisioned;
        return account.lcid;
    }

    /** The same, with the account's line of business ("consumer", "business"), which its tokens carry. */
    public synchronized String putAccount(String name, String nabToken, String email, boolean provisioned, String lob) {
        String lcid = putAccount(name, nabToken, email, provisioned);
        accounts.get(name).lob = lob;
        return lcid;
    }

    /**
     * The storage plan of an account made on another device: its feature code, name, quota (MB),
     * charge and charge frequency, as the summary lists it.
     */
    public synchronized void setPlan(String account, String featureCode, String name, long quotaMb, String charge,
            String chargeFrequency) {
        Account a = accounts.get(account);
        a.featureCode = featureCode;
        a.planName = name;
        a.planQuotaMb = quotaMb;
        a.planCharge = charge;
        a.planChargeFrequency = chargeFrequency;
    }

    /**
     * A storage plan the server offers (name, quota in MB, charge, charge frequency): the account
     * summary lists it beside the account's own, and an account update may choose it.
     */
    public synchronized void offerPlan(String featureCode, String name, long quotaMb, String charge, String chargeFrequency) {
        offeredPlans.put(featureCode, new String[] {name, Long.toString(quotaMb), charge, chargeFrequency});
    }

    /** The storage plan (feature code) the account holds, or null. */
    public synchronized String featureCode(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.featureCode;
    }

    /** Whether the account exists and is provisioned. */
    public synchronized boolean isProvisioned(String account) {
        Account a = accounts.get(account);
        return a != null && a.provisioned;
    }

    /** The e-mail address the account holds, or null. */
    public synchronized String email(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.email;
    }

    /** The cloud type to deactivate that linkaccounts recorded for the signed-in account, or null. */
    public synchronized String deactivateCloudType(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.deactivateCloudType;
    }

    /** The account this one was linked with (linkaccounts), or null. */
    public synchronized String linkedAccount(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.linkedAccount;
    }

    /** The account's registered endpoints: type to endpoint id. */
    public synchronized Map<String, String> endpoints(String account) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Endpoint e : accounts.get(account).endpoints.values()) {
            m.put(e.type, e.id);
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------

    private static final class Account {
        String name;
        String authType;
        /** Line of business of a CID account (consumer or business); an MDN account has none. */
        String lob;
        boolean provisioned;
        String email;
        String featureCode;
        String planName;
        long planQuotaMb;
        String planCharge;
        String planChargeFrequency;
        String decisionCode;
        String nabToken;
        String dvToken;
        String refreshToken;
        String lcid;
        long created = System.currentTimeMillis();
        long lastAccess = created;
        String deactivateCloudType;
        String deactivatePendingDate;
        String linkedAccount;
        final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
        final List<UserEvent> events = new ArrayList<>();
        final List<String> notifyIds = new ArrayList<>();
    }

    private static final class Endpoint {
        String type;
        String id;
        String name;
        final Map<String, String> attributes = new LinkedHashMap<>();
    }

    private static final class UserEvent {
        String id;
        String type;
        final Map<String, String> attributes = new LinkedHashMap<>();
    }

    private static final class Share {
        String uid;
        String token;
        String account;
        String type;
        String guid;
    }

    /** An answer other than 200: HTTP status, f1 code and message. */
    private static final class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String answer;
            synchronized (this) {
                if (busySeconds > 0) {
                    ex.getResponseHeaders().add("Retry-After", Integer.toString(busySeconds));
                    busySeconds = 0;
                    throw new Failure(503, 503, "server busy");
                }
                answer = route(ex, body);
                if (cutResource != null && ex.getRequestURI().getPath().contains("/" + cutResource)) {
                    answer = answer.substring(0, answer.length() / 2);
                    cutResource = null;
                }
            }
            send(ex, 200, answer);
        } catch (Failure f) {
            if (f.status == 401) {
                ex.getResponseHeaders().add("X-F1-Auth-Status", Integer.toString(f.code));
            }
            send(ex, f.status, "<f1:error-response xmlns:f1=\"" + NS + "\"><f1:code>" + f.code
                    + "</f1:code><f1:msg>" + esc(f.getMessage()) + "</f1:msg></f1:error-response>");
        } catch (RuntimeException e) {
            send(ex, 500, "<f1:error-response xmlns:f1=\"" + NS + "\"><f1:code>500</f1:code><f1:msg>"
                    + esc(String.valueOf(e)) + "</f1:msg></f1:error-response>");
        }
    }

    private String route(HttpExchange ex, byte[] body) throws Failure {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = query(uri.getRawQuery());
        if ("/saml/login".equals(path) && "GET".equals(method)) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            return "<html><head><title>Sign in</title></head><body><form method=\"post\" action=\"/saml/response\">"
                    + "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
                    + "<button type=\"submit\">Sign in</button></form></body></html>";
        }
        if ("/saml/response".equals(path) && "POST".equals(method)) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            String name = form.get("username");
            if (name == null || name.isEmpty() || form.get("password") == null || form.get("password").isEmpty()) {
                throw new Failure(401, 401, "user name and password needed");
            }
            Account account = accounts.get(name);
            return issueTokens(account == null ? newAccount(name) : account);
        }
        if (!path.startsWith(PREFIX)) {
            throw new Failure(404, 404, "no such resource: " + path);
        }
        // v1/, v2/ or v3/ is the interface version, and the rest names the resource
        String[] parts = path.substring(PREFIX.length()).split("/");
        if (parts.length < 2 || !parts[0].matches("v[0-9]+")) {
            throw new Failure(404, 404, "no such resource: " + path);
        }
        if (parts.length == 2 && "account".equals(parts[1]) && "POST".equals(method)) {
            return addAccount(ex, body);
        }
        if (parts.length == 2 && "linkaccounts".equals(parts[1]) && "POST".equals(method)) {
            return linkAccounts(ex, body);
        }
        if (parts.length == 5 && "extshares".equals(parts[1]) && "GET".equals(method)) {
            return sharedItem(ex, parts[2], parts[3], parts[4]);
        }
        String name = parts[1];
        String resource = parts.length > 2 ? parts[2] : "";
        if ("account".equals(resource) && parts.length >= 4 && "tokens".equals(parts[3])
                && "GET".equals(method)) {
            return tokens(ex, name);
        }
        Account account = authorize(ex, name);
        account.lastAccess = System.currentTimeMillis();
        switch (resource) {
            case "account":
                if (parts.length == 3 && "GET".equals(method)) {
                    return summary(account, "true".equals(ex.getRequestHeaders().getFirst("X-SNCR-DVINFO")));
                }
                if (parts.length == 3 && "PUT".equals(method)) {
                    return modifyAccount(account, body);
                }
                if (parts.length == 4 && "properties".equals(parts[3]) && "GET".equals(method)) {
                    return properties(account, query.get("type"));
                }
                break;
            case "alerts":
                if (parts.length == 3 && "GET".equals(method)) {
                    return alerts(account, query.get("type"));
                }
                break;
            case "endpoints":
                if (parts.length == 3 && "GET".equals(method)) {
                    return endpoints(account, query.get("endpointtype"), "available".equals(query.get("view")));
                }
                if (parts.length == 4 && "GET".equals(method)) {
                    Endpoint e = account.endpoints.get(parts[3]);
                    if (e == null) {
                        throw new Failure(404, 404, "endpoint not found: " + parts[3]);
                    }
                    return endpointsDocument(List.of(e));
                }
                if (parts.length == 3 && ("POST".equals(method) || "PUT".equals(method))) {
                    return putEndpoints(account, body, "POST".equals(method));
                }
                break;
            case "notify":
                if (parts.length == 3 && "POST".equals(method)) {
                    return notify(account, body);
                }
                break;
            case "events":
                if (parts.length == 3 && "POST".equals(method)) {
                    return addEvent(account, body);
                }
                break;
            default:
                break;
        }
        throw new Failure(404, 404, "no such resource: " + method + " " + path);
    }

    // --- tokens and accounts ---------------------------------------------------------------------

    /**
     * Domain sncr.token: the credentials must carry the account's current nab token. Any other
     * domain brings a sign-in token of another service, which this stand-in takes when present.
     * A first sign-in creates the account, not yet provisioned.
     */
    private String tokens(HttpExchange ex, String name) throws Failure {
        String[] cred = basic(ex);
        String domain = ex.getRequestHeaders().getFirst("Authorization-Domain");
        if (!name.equals(cred[1])) {
            throw new Failure(403, 403, "credentials are not for " + name);
        }
        Account account = accounts.get(name);
        if ("sncr.token".equals(domain)) {
            if (account == null || account.nabToken == null || !account.nabToken.equals(cred[2])) {
                throw new Failure(401, 401, "invalid nab token");
            }
        } else if (cred[2].isEmpty() || "null".equals(cred[2])) {
            throw new Failure(401, 401, "no sign-in token");
        }
        return issueTokens(account == null ? newAccount(name) : account);
    }

    private String issueTokens(Account account) {
        // every sign-in hands out new tokens; the old nab token is no longer taken
        account.nabToken = newToken();
        account.dvToken = newToken();
        account.refreshToken = newToken();
        account.lastAccess = System.currentTimeMillis();
        if (signInListener != null) {
            signInListener.accept(new String[] {account.lcid, account.name, account.refreshToken});
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<f1:get-tokens-response xmlns:f1=\"").append(NS).append("\" userid=\"")
                .append(esc(account.name)).append("\" type=\"").append(account.authType).append("\">");
        el(sb, "nabtoken", account.nabToken);
        el(sb, "dvtoken", account.dvToken);
        el(sb, "refreshtoken", account.refreshToken);
        if (locationUri != null) {
            el(sb, "locationuri", locationUri);
        }
        el(sb, "lcid", account.lcid);
        if (account.lob != null) {
            el(sb, "lob", account.lob);
        }
        el(sb, "code", "4000");
        el(sb, "msg", "OK");
        return sb.append("</f1:get-tokens-response>").toString();
    }

    private Account newAccount(String name) {
        Account account = new Account();
        account.name = name;
        account.authType = name.matches("[0-9]+") ? "MDN" : "CID";
        account.lob = "CID".equals(account.authType) ? "consumer" : null;
        account.lcid = Integer.toString(++lcidCounter);
        // a new account starts on the free storage plan, the cloud's 5 GiB
        account.featureCode = "FREE";
        account.planName = "Free";
        account.planQuotaMb = 5120;
        account.planCharge = "0";
        account.planChargeFrequency = "monthly";
        accounts.put(name, account);
        return account;
    }

    /** The add-account request names its user in f1:userid and must carry that user's nab token. */
    private String addAccount(HttpExchange ex, byte[] body) throws Failure {
        Element root = parse(body);
        String userid = text(root, "userid");
        if (userid == null || userid.isEmpty()) {
            throw new Failure(400, 400, "userid missing");
        }
        Account account = authorize(ex, userid);
        Element idElement = first(root, "userid");
        String type = idElement.getAttribute("type");
        if (!type.isEmpty()) {
            account.authType = type;
        }
        applyAccountFields(account, root);
        applyOfferedPlan(account);
        account.provisioned = true;
        return status("add-account-response", "account created");
    }

    private String modifyAccount(Account account, byte[] body) throws Failure {
        Element root = parse(body);
        applyAccountFields(account, root);
        applyOfferedPlan(account);
        Element decision = first(root, "decisioncode");
        if (decision != null) {
            account.decisionCode = decision.getTextContent();
        }
        return status("modify-account-response", "account updated");
    }

    private static void applyAccountFields(Account account, Element root) {
        String email = text(root, "email");
        if (email != null) {
            account.email = email;
        }
        String feature = text(root, "featurecode");
        if (feature != null) {
            account.featureCode = feature;
        }
    }

    /** An account update that names an offered plan takes that plan's details. */
    private void applyOfferedPlan(Account account) {
        String[] plan = account.featureCode == null ? null : offeredPlans.get(account.featureCode);
        if (plan != null) {
            account.planName = plan[0];
            account.planQuotaMb = Long.parseLong(plan[1]);
            account.planCharge = plan[2];
            account.planChargeFrequency = plan[3];
        }
    }

    private String summary(Account a, boolean dvInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("<f1:get-account-response xmlns:f1=\"").append(NS).append("\">");
        el(sb, "code", "4000");
        el(sb, "msg", "OK");
        sb.append("<f1:account>");
        sb.append("<f1:userid type=\"").append(a.authType).append("\">").append(esc(a.name)).append("</f1:userid>");
        el(sb, "nabuserid", a.name);
        el(sb, "lcid", a.lcid);
        el(sb, "need-prov", Boolean.toString(!a.provisioned));
        el(sb, "account-type", a.authType);
        el(sb, "allow-feature-change", "true");
        if (a.featureCode != null) {
            // the current plan comes before the feature list, which is what the parser takes as plan
            el(sb, "featurecode", a.featureCode);
        }
        if (a.email != null) {
            el(sb, "email", a.email);
        }
        if (a.deactivateCloudType != null) {
            el(sb, "deactivateCloudType", a.deactivateCloudType);
        }
        sb.append("<f1:attributes>");
        // the dates as the client reads them (EEE MMM dd HH:mm:ss zzz yyyy)
        attribute(sb, "dvcreationtime", new java.util.Date(a.created).toString());
        attribute(sb, "dvlastaccesstime", new java.util.Date(a.lastAccess).toString());
        if (dvInfo) {
            // the storage in bytes: this server keeps no files, so none are used here
            attribute(sb, "dvusage", "0");
            attribute(sb, "totalsize", Long.toString(a.planQuotaMb << 20));
        }
        sb.append("</f1:attributes>");
        if (a.featureCode != null || !offeredPlans.isEmpty()) {
            sb.append("<f1:features>");
            if (a.featureCode != null) {
                sb.append("<f1:feature default=\"true\">");
                el(sb, "featurecode", a.featureCode);
                if (a.planName != null) {
                    // the client reads a feature as default, name, quota, charge, charge frequency
                    el(sb, "name", a.planName);
                    el(sb, "quota", Long.toString(a.planQuotaMb));
                    el(sb, "charge", a.planCharge);
                    el(sb, "chargefrequency", a.planChargeFrequency);
                }
                sb.append("</f1:feature>");
            }
            for (Map.Entry<String, String[]> plan : offeredPlans.entrySet()) {
                if (!plan.getKey().equals(a.featureCode)) {
                    sb.append("<f1:feature default=\"false\">");
                    el(sb, "featurecode", plan.getKey());
                    el(sb, "name", plan.getValue()[0]);
                    el(sb, "quota", plan.getValue()[1]);
                    el(sb, "charge", plan.getValue()[2]);
                    el(sb, "chargefrequency", plan.getValue()[3]);
                    sb.append("</f1:feature>");
                }
            }
            sb.append("</f1:features>");
        }
        if (!a.events.isEmpty()) {
            // no text between these tags: the events parser reads a name from every event
            sb.append("<f1:events>");
            for (UserEvent e : a.events) {
                sb.append("<f1:event type=\"").append(esc(e.type)).append("\" id=\"").append(e.id).append("\">");
                for (Map.Entry<String, String> at : e.attributes.entrySet()) {
                    attribute(sb, at.getKey(), at.getValue());
                }
                sb.append("</f1:event>");
            }
            sb.append("</f1:events>");
        }
        sb.append("</f1:account>");
        return sb.append("</f1:get-account-response>").toString();
    }

    private String properties(Account a, String type) {
        String wanted = type == null ? "all" : type;
        StringBuilder sb = new StringBuilder();
        sb.append("<f1:get-account-properties-response xmlns:f1=\"").append(NS).append("\" userid=\"")
                .append(esc(a.name)).append("\" lcid=\"").append(a.lcid).append("\">");
        el(sb, "code", "4000");
        el(sb, "msg", "OK");
        if (("all".equals(wanted) || "alerts".equals(wanted)) && a.deactivateCloudType != null) {
            sb.append("<f1:property name=\"alerts\">");
            attribute(sb, "code", "4000");
            attribute(sb, "msg", "deactivate " + a.deactivateCloudType);
            if (a.deactivatePendingDate != null) {
                attribute(sb, "deactivatePendingDate", a.deactivatePendingDate);
            }
            sb.append("</f1:property>");
        }
        if ("all".equals(wanted) || "attributes".equals(wanted)) {
            sb.append("<f1:property name=\"attributes\">");
            for (UserEvent e : a.events) {
                for (Map.Entry<String, String> at : e.attributes.entrySet()) {
                    if (at.getKey().startsWith("termsandconditions")) {
                        attribute(sb, at.getKey(), at.getValue());
                    }
                }
            }
            sb.append("</f1:property>");
        }
        if ("all".equals(wanted) || "config".equals(wanted)) {
            sb.append("<f1:property name=\"config\">");
            for (Map.Entry<String, String> c : config.entrySet()) {
                attribute(sb, c.getKey(), c.getValue());
            }
            sb.append("</f1:property>");
        }
        return sb.append("</f1:get-account-properties-response>").toString();
    }

    /** Sync authorisation alerts: an account that is not provisioned may not sync yet. */
    private String alerts(Account a, String type) throws Failure {
        if (!"syncauth".equals(type)) {
            throw new Failure(400, 400, "unknown alert type: " + type);
        }
        if (!a.provisioned) {
            throw new Failure(403, 403, "account not provisioned");
        }
        return status("alerts-get-response", "sync authorised");
    }

    // --- endpoints -------------------------------------------------------------------------------

    /**
     * The account's endpoints, led by the contacts sync server with the version it serves under
     * "contacts"; view=available lists only what the account may register (that server).
     */
    private String endpoints(Account a, String type, boolean available) {
        List<Endpoint> all = new ArrayList<>();
        if (syncMl != null) {
            Endpoint e = new Endpoint();
            e.type = "syncml";
            e.id = syncMl.baseUrl() + "/syncml";
            e.attributes.put("contacts", Integer.toString(SyncMlServer.CONTACTS_VERSION));
            all.add(e);
        }
        if (!available) {
            all.addAll(a.endpoints.values());
        }
        List<Endpoint> list = new ArrayList<>();
        for (Endpoint e : all) {
            if (type == null || type.equals(e.type)) {
                list.add(e);
            }
        }
        return endpointsDocument(list);
    }

    private String endpointsDocument(List<Endpoint> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("<f1:endpoints-get-response xmlns:f1=\"").append(NS).append("\">");
        el(sb, "code", "4000");
        el(sb, "msg", "OK");
        sb.append("<f1:endpoints>");
        for (Endpoint e : list) {
            // endpointtype must come before endpointid for the parser
            sb.append("<f1:endpoint endpointtype=\"").append(esc(e.type)).append("\" endpointid=\"")
                    .append(esc(e.id)).append("\">");
            if (e.name != null) {
                el(sb, "name", e.name);
            }
            sb.append("<f1:attributes>");
            for (Map.Entry<String, String> at : e.attributes.entrySet()) {
                attribute(sb, at.getKey(), at.getValue());
            }
            sb.append("</f1:attributes></f1:endpoint>");
        }
        sb.append("</f1:endpoints>");
        return sb.append("</f1:endpoints-get-response>").toString();
    }

    /** POST adds endpoints (end-point-add-request), PUT modifies them (f1:MODIFY operations). */
    private String putEndpoints(Account a, byte[] body, boolean add) throws Failure {
        Element root = parse(body);
        NodeList nodes = root.getElementsByTagNameNS(NS, "endpoint");
        if (nodes.getLength() == 0) {
            throw new Failure(400, 400, "no endpoint in request");
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String id = node.getAttribute("endpointid");
            String type = node.getAttribute("endpointtype");
            if (id.isEmpty() || type.isEmpty()) {
                throw new Failure(400, 400, "endpoint without id or type");
            }
            Endpoint e = a.endpoints.get(id);
            if (e == null) {
                if (!add) {
                    throw new Failure(404, 404, "endpoint not found: " + id);
                }
                e = new Endpoint();
                e.id = id;
                a.endpoints.put(id, e);
            }
            e.type = type;
            String name = text(node, "name");
            if (name != null) {
                e.name = name;
            }
            NodeList attrs = node.getElementsByTagNameNS(NS, "attribute");
            for (int j = 0; j < attrs.getLength(); j++) {
                Element at = (Element) attrs.item(j);
                e.attributes.put(at.getAttribute("name"), at.getAttribute("value"));
            }
        }
        return status(add ? "end-point-add-response" : "access-point-opers-response",
                nodes.getLength() + " endpoint(s) stored");
    }

    // --- notify, events, linked accounts, shares -----------------------------------------------------

    private String notify(Account a, byte[] body) throws Failure {
        Element root = parse(body);
        NodeList nodes = root.getElementsByTagNameNS(NS, "password");
        int registered = 0;
        for (int i = 0; i < nodes.getLength(); i++) {
            Element p = (Element) nodes.item(i);
            String id = p.getAttribute("id");
            if ("register".equals(p.getAttribute("type")) && !id.isEmpty() && !"null".equals(id)) {
                a.notifyIds.remove(id);
                a.notifyIds.add(id);
                registered++;
            }
        }
        if (registered == 0) {
            throw new Failure(400, 400, "no registration id");
        }
        return status("notify-response", registered + " registration(s)");
    }

    private String addEvent(Account a, byte[] body) throws Failure {
        Element root = parse(body);
        Element event = first(root, "event");
        if (event == null || event.getAttribute("type").isEmpty()) {
            throw new Failure(400, 400, "event without type");
        }
        UserEvent e = new UserEvent();
        e.id = Integer.toString(a.events.size() + 1);
        e.type = event.getAttribute("type");
        NodeList attrs = event.getElementsByTagNameNS(NS, "attribute");
        for (int j = 0; j < attrs.getLength(); j++) {
            Element at = (Element) attrs.item(j);
            e.attributes.put(at.getAttribute("name"), at.getAttribute("value"));
        }
        a.events.add(e);
        return "<f1:events-add-response xmlns:f1=\"" + NS + "\" userid=\"" + esc(a.name) + "\">"
                + "<f1:event id=\"" + e.id + "\"><f1:code>4000</f1:code><f1:msg>event " + esc(e.type)
                + " added</f1:msg></f1:event></f1:events-add-response>";
    }

    /**
     * Links the MDN account with a cloud user id, both accounts held here; the other cloud type is
     * to be deactivated. Code 0 is linked, as the client reads it.
     */
    private String linkAccounts(HttpExchange ex, byte[] body) throws Failure {
        Element root = parse(body);
        String mdn = text(root, "mdn");
        String userId = text(root, "vztUserId");
        String deactivate = text(root, "deactivate_cloud_type");
        if (mdn == null || "null".equals(mdn) || userId == null || "null".equals(userId)) {
            throw new Failure(400, 400, "mdn and user id are needed");
        }
        String[] cred = basic(ex);
        Account account = authorize(ex, cred[1]);
        if (!mdn.equals(account.name) && !userId.equals(account.name)) {
            throw new Failure(403, 403, "credentials are not for " + mdn + " or " + userId);
        }
        Account other = accounts.get(mdn.equals(account.name) ? userId : mdn);
        if (other == null) {
            throw new Failure(404, 4549, "no such account: " + (mdn.equals(account.name) ? userId : mdn));
        }
        account.linkedAccount = other.name;
        other.linkedAccount = account.name;
        if (deactivate != null && !"null".equals(deactivate)) {
            account.deactivateCloudType = deactivate;
            account.deactivatePendingDate = Long.toString(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<f1:link-account-response xmlns:f1=\"").append(NS).append("\"><f1:linkStatus>");
        el(sb, "code", "0");
        el(sb, "msg", "linked " + mdn + " and " + userId);
        if (account.deactivateCloudType != null) {
            el(sb, "deactivateCloudType", account.deactivateCloudType);
            el(sb, "deactivatePendingDate", account.deactivatePendingDate);
        }
        return sb.append("</f1:linkStatus></f1:link-account-response>").toString();
    }

    /** A shared contact or group, authorised by the share's own uid and token (LC_ID|uid:token). */
    private String sharedItem(HttpExchange ex, String uid, String type, String guid) throws Failure {
        String[] cred = basic(ex);
        Share share = shares.get(uid);
        if (share == null || !uid.equals(cred[1]) || !share.token.equals(cred[2])) {
            throw new Failure(401, 401, "invalid share credentials");
        }
        if (!share.type.equals(type) || !share.guid.equals(guid) || syncMl == null) {
            throw new Failure(404, 404, "not shared: " + type + "/" + guid);
        }
        String data = syncMl.item(share.account, guid);
        if (data == null) {
            throw new Failure(404, 404, "no such item: " + guid);
        }
        return data;
    }

    // --- authorisation ---------------------------------------------------------------------------

    /** Basic credentials as {authType or "", user, token}; "type|user:token" or "user:token". */
    private static String[] basic(HttpExchange ex) throws Failure {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Failure(401, 401, "no credentials");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(401, 401, "unreadable credentials");
        }
        String type = "";
        int bar = decoded.indexOf('|');
        int colon = decoded.indexOf(':');
        if (bar >= 0 && (colon < 0 || bar < colon)) {
            type = decoded.substring(0, bar);
            decoded = decoded.substring(bar + 1);
            colon = decoded.indexOf(':');
        }
        if (colon < 0) {
            throw new Failure(401, 401, "unreadable credentials");
        }
        return new String[] {type, decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The credentials must be the named account's with its current nab token. */
    private Account authorize(HttpExchange ex, String name) throws Failure {
        String[] cred = basic(ex);
        if (!accounts.containsKey(name)) {
            throw new Failure(404, 4549, "account does not exist: " + name);
        }
        Account account = accounts.get(cred[1]);
        if (account == null || account.nabToken == null || !account.nabToken.equals(cred[2])) {
            throw new Failure(401, 401, "invalid nab token");
        }
        if (!cred[1].equals(name)) {
            throw new Failure(403, 403, "credentials are not for " + name);
        }
        return account;
    }

    // --- helpers ---------------------------------------------------------------------------------

    private String newToken() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String status(String root, String msg) {
        return "<f1:" + root + " xmlns:f1=\"" + NS + "\"><f1:code>4000</f1:code><f1:msg>" + esc(msg)
                + "</f1:msg></f1:" + root + ">";
    }

    private static void el(StringBuilder sb, String name, String value) {
        sb.append("<f1:").append(name).append('>').append(esc(value)).append("</f1:").append(name).append('>');
    }

    private static void attribute(StringBuilder sb, String name, String value) {
        sb.append("<f1:attribute name=\"").append(esc(name)).append("\" value=\"").append(esc(value)).append("\"/>");
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Element parse(byte[] body) throws Failure {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // a DOCTYPE names the SyncML/f1 DTD by URL: never fetch it
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            return d.getDocumentElement();
        } catch (Exception e) {
            throw new Failure(400, 400, "malformed request: " + e.getMessage());
        }
    }

    private static Element first(Element root, String local) {
        NodeList l = root.getElementsByTagNameNS(NS, local);
        if (l.getLength() == 0) {
            l = root.getElementsByTagNameNS("*", local);
        }
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static String text(Element root, String local) {
        Node n = first(root, local);
        return n == null ? null : n.getTextContent().trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(java.net.URLDecoder.decode(k, StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

