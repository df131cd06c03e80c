/*
 * Stand-in for the app's cloud: one HTTP server on 127.0.0.1 (any free port) that answers the
 * configuration (snc), auth (atp), storage (dv), objects (osg), messages (mm) and shares (cs)
 * calls the client code makes. State is kept in memory; each service answers from what it was
 * sent. Started by tests (and the start command once the start joins), stopped at their end.
 * It speaks HTTP/1.1 over a JDK ServerSocket, one request a connection: the JDK's
 * com.sun.net.httpserver rewrites response header names ("Etag", "Content-range"), and the
 * object store's client matches "ETag" and "Content-Range" exactly.
 */
package cloud;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServer {

    /** One account of the cloud, created by atp provisioning. */
    static final class Account {
        final String lcid;
        final String msisdn;
        volatile String refreshToken;

        Account(String lcid, String msisdn, String refreshToken) {
            this.lcid = lcid;
            this.msisdn = msisdn;
            this.refreshToken = refreshToken;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService executor;
    private final Thread acceptor;
    private final SecureRandom random = new SecureRandom();

    /** Accounts by lcid. */
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Short-lived access tokens (atp, and cs share tokens) to the lcid they stand for. */
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Lifetime of an access token in seconds. */
    final int tokenLifetimeSeconds = 3600;
    /** The promo card values the handset configuration serves, by name (dismissInterval: days). */
    final Map<String, String> promoCard = new ConcurrentHashMap<>(Map.of("dismissInterval", "7"));

    final SncService snc;
    final AtpService atp;
    final DvService dv;
    final OsgService osg;
    final MmService mm;
    final CsService cs;

    private CloudServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "cloud-stand-in-accept");
        acceptor.setDaemon(true);
        snc = new SncService(this);
        atp = new AtpService(this);
        dv = new DvService(this);
        osg = new OsgService(this);
        mm = new MmService(this);
        cs = new CsService(this);
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static CloudServer start() throws IOException {
        CloudServer s = new CloudServer();
        s.acceptor.start();
        return s;
    }

    /** Runs the server until the process ends, printing the configuration URL to point the app at. */
    public static void main(String[] args) throws Exception {
        CloudServer s = start();
        System.out.println("sncconfig.url=" + s.configUrl());
        Thread.currentThread().join();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:PORT" without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * The one setting that points the app here: the snc configuration URL ("sncconfig.url" of the
     * debug properties). The configuration served below it names every other service.
     */
    public String configUrl() {
        return baseUrl() + "/snc/config";
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                executor.execute(() -> serve(s));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try (Socket client = s) {
            client.setSoTimeout(30000);
            Exchange ex = new Exchange(new BufferedInputStream(client.getInputStream()),
                    new BufferedOutputStream(client.getOutputStream()));
            route(ex);
        } catch (IOException | RuntimeException ignored) {
            // a broken request or a client gone: nothing to answer
        }
    }

    private void route(Exchange ex) throws IOException {
        try {
            String service = ex.segment(0);
            switch (service == null ? "" : service) {
                case "snc": snc.handle(ex); break;
                case "atp": atp.handle(ex); break;
                case "dv": dv.handle(ex); break;
                case "osg": osg.handle(ex); break;
                case "mm": mm.handle(ex); break;
                case "cs": cs.handle(ex); break;
                default: ex.sendText(404, "text/plain", "no such service: " + service);
            }
        } catch (Exception e) {
            if (!ex.sent()) {
                ex.sendText(500, "text/plain", String.valueOf(e));
            }
        }
    }

    /**
     * Makes an account known that another server created: the contacts server (wsg) hands the
     * app an lcid and a refresh token, which the app then brings to atp here. No cloud call
     * creates such an account, so a test that runs that login registers it with this.
     */
    public void addAccount(String lcid, String msisdn, String refreshToken) {
        accounts.put(lcid, new Account(lcid, msisdn, refreshToken));
    }

    /** Sets a promo card value of the handset configuration served from now on. */
    public void setPromoCardValue(String name, String value) {
        promoCard.put(name, value);
    }

    /**
     * The pin the share service last sent (as a text message would) for an invite key, or null:
     * what the invited member reads and types in.
     */
    public String sentPin(String inviteKey) {
        return cs.pins.get(inviteKey);
    }

    /** Random hex string of the given number of bytes. */
    String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /**
     * Issues a short-lived token for the account, as a token refresh at atp would: for a test
     * that starts from a signed-in user.
     */
    public String issueAccessToken(String lcid) {
        String token = newId(24);
        accessTokens.put(token, lcid);
        return token;
    }

    /**
     * The lcid the request's token stands for: `Authorization: NWB token="…"` (or a bearer
     * token), or the `NWB` query parameter thumbnails carry. Null when absent or unknown.
     */
    String authorizedLcid(Exchange ex) {
        String token = ex.authToken();
        return token == null ? null : accessTokens.get(token);
    }
}
