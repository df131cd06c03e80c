/*
 * Minimal stand-in for the SyncML 1.2 contacts server, only for the torsavio part's own tests (the
 * full SyncML stand-in is written separately under stubs/wsg). POST {sm}/syncml, answered in the
 * encoding it was sent (application/vnd.syncml+xml, or +wbxml, which it reads and writes through
 * its XML form with the build's WBXML parser and serializer), read and written with the SyncML
 * codec of the build (com.torsavio.syncml.sdk.syncmlcodecs). That codec's decoder reads what a
 * client receives, so the stand-in takes the client-only parts out of the message itself: the
 * header's Cred, the device information (Results) and the Map; and it adds the header's RespURI,
 * which the codec does not write. It checks the basic
 * credentials ("account:token") of a session's first message, answers the Alerts, stores the device's Add /
 * Replace / Delete items per account, sends each device the items it does not know yet (Add), and
 * takes its Map. State in memory; HTTP on 127.0.0.1 at a free port.
 */
package torsavio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;
import com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlPullParser;
import com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SyncMlContactsServer {

    private static final String XML = "application/vnd.syncml+xml";
    private static final String WBXML = "application/vnd.syncml+wbxml";
    private static final String MAP_PROPERTY = "torsavio.xml.property.syncml.map";
    private static final String RELAXED = "torsavio.xml.feature.process.relaxed";

    private static final Pattern CRED = Pattern.compile("<Cred>.*?</Cred>", Pattern.DOTALL);
    private static final Pattern DATA = Pattern.compile("<Data>(.*?)</Data>", Pattern.DOTALL);
    private static final Pattern RESULTS = Pattern.compile("<Results>.*?</Results>", Pattern.DOTALL);
    private static final Pattern MAP = Pattern.compile("<Map>.*?</Map>", Pattern.DOTALL);
    private static final Pattern CMD_ID = Pattern.compile("<CmdID>\\s*(\\d+)\\s*</CmdID>");
    private static final Pattern MAP_ITEM = Pattern.compile(
            "<MapItem>.*?<Target>\\s*<LocURI>(.*?)</LocURI>.*?<Source>\\s*<LocURI>(.*?)</LocURI>.*?</MapItem>", Pattern.DOTALL);

    /** An item the server keeps: its content type and data. */
    public static final class Item {
        public final String type;
        public final byte[] data;

        Item(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Account {
        final String token;
        final Map<String, Item> items = new LinkedHashMap<>();
        /** Per device: server id (guid) to the device's local id. */
        final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

        Account(String token) {
            this.token = token;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Session id to account name, once the session's credentials were accepted. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger guids = new AtomicInteger();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/syncml", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The server's base URL, as the client's sm_connection_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void putAccount(String accountName, String token) {
        accounts.put(accountName, new Account(token));
    }

    /** Stores an item as another device would have, under a new server id. */
    public synchronized String addItem(String accountName, String type, String data) {
        String guid = "g" + guids.incrementAndGet();
        accounts.get(accountName).items.put(guid, new Item(type, data.getBytes(StandardCharsets.UTF_8)));
        return guid;
    }

    public synchronized List<Item> items(String accountName) {
        return new ArrayList<>(accounts.get(accountName).items.values());
    }

    /** The server ids a device has mapped to its own local ids. */
    public synchronized Map<String, String> mappings(String accountName, String deviceId) {
        Map<String, String> m = accounts.get(accountName).devices.get(deviceId);
        return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String contentType = exchange.getRequestHeaders().getFirst("content-type");
            if (contentType == null || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            contentType = contentType.split(";")[0].trim();
            boolean wbxml = WBXML.equals(contentType);
            if (!wbxml && !XML.equals(contentType)) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String request;
            try {
                request = wbxml ? wbxmlToXml(body) : new String(body, StandardCharsets.UTF_8);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String credentials = null;
            Matcher cred = CRED.matcher(request);
            if (cred.find()) {
                Matcher data = DATA.matcher(cred.group());
                credentials = data.find() ? data.group(1).trim() : null;
                request = request.substring(0, cred.start()) + request.substring(cred.end());
            }
            // Results and Map commands: their CmdID, and for a Map its items (server id, local id)
            List<Integer> results = new ArrayList<>();
            Map<Integer, Map<String, String>> maps = new LinkedHashMap<>();
            Matcher m = RESULTS.matcher(request);
            while (m.find()) {
                results.add(cmdIdOf(m.group()));
            }
            request = RESULTS.matcher(request).replaceAll("");
            m = MAP.matcher(request);
            while (m.find()) {
                Map<String, String> items = new LinkedHashMap<>();
                Matcher item = MAP_ITEM.matcher(m.group());
                while (item.find()) {
                    items.put(item.group(1).trim(), item.group(2).trim());
                }
                maps.put(cmdIdOf(m.group()), items);
            }
            request = MAP.matcher(request).replaceAll("");
            byte[] response;
            try {
                ProtocolCodec codec = new ProtocolCodecFactorySyncML12().getCodec(XML);
                SyncMLDocument in = codec.decode(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
                SyncMLDocument out = answer(in, credentials, results, maps);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                new ProtocolCodecFactorySyncML12().getCodec(XML).encode(out, buffer, false);
                // The codec writes no RespURI: it goes into the header, after its Source.
                String xml = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                int source = xml.indexOf("</Source>");
                if (source > 0 && out.getHeader().getRespUri() != null) {
                    source += "</Source>".length();
                    xml = xml.substring(0, source) + "<RespURI>" + out.getHeader().getRespUri() + "</RespURI>" + xml.substring(source);
                }
                response = wbxml ? xmlToWbxml(xml) : xml.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        } finally {
            exchange.close();
        }
    }

    private static int cmdIdOf(String command) {
        Matcher m = CMD_ID.matcher(command);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private synchronized SyncMLDocument answer(SyncMLDocument in, String credentials, List<Integer> results,
            Map<Integer, Map<String, String>> maps) {
        SyncMLHeader h = in.getHeader();
        int msgId = Integer.parseInt(h.getMsgId());
        String deviceId = h.getSourceUri();
        SyncMLDocument out = new SyncMLDocument();
        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId(h.getSessionId());
        header.setMsgId(msgId);
        header.setTargetUri(deviceId);
        header.setSourceUri(h.getTargetUri());
        header.setMetaVersion("65536");
        header.setRespUri(getUrl() + "/syncml?s=" + h.getSessionId());
        out.setHeader(header);
        SyncMLBody body = new SyncMLBody();
        out.setBody(body);
        int[] cmdId = {0};

        String accountName = sessions.get(h.getSessionId());
        if (accountName == null) {
            accountName = authenticate(credentials);
            if (accountName != null) {
                sessions.put(h.getSessionId(), accountName);
            }
        }
        SyncMLStatus headerStatus = status(++cmdId[0], msgId, 0, "SyncHdr", h.getTargetUri(), deviceId,
                accountName != null ? "212" : "401");
        body.addCommand(headerStatus);
        body.setFinal(true);
        if (accountName == null) {
            return out;
        }
        Account account = accounts.get(accountName);
        Map<String, String> mapped = account.devices.computeIfAbsent(deviceId, d -> new LinkedHashMap<>());

        for (int results1 : results) {
            body.addCommand(status(++cmdId[0], msgId, results1, "Results", null, null, "200"));
        }
        for (Map.Entry<Integer, Map<String, String>> map : maps.entrySet()) {
            mapped.putAll(map.getValue());
            body.addCommand(status(++cmdId[0], msgId, map.getKey(), "Map", null, null, "200"));
        }
        for (SyncMLCommand command : in.getBody().getCommands()) {
            if (command instanceof SyncMLAlert) {
                SyncMLAlert alert = (SyncMLAlert) command;
                body.addCommand(status(++cmdId[0], msgId, alert.getCommandId(), "Alert", alert.getTargetUri(),
                        alert.getSourceUri(), "200"));
                SyncMLAlert back = new SyncMLAlert();
                back.setCommandId(++cmdId[0]);
                back.setData(alert.getData());
                back.setTargetUri(alert.getSourceUri());
                back.setSourceUri(alert.getTargetUri());
                back.setNextAnchor(Long.toString(System.currentTimeMillis()));
                body.addCommand(back);
            } else if (command instanceof SyncMLSync) {
                SyncMLSync sync = (SyncMLSync) command;
                body.addCommand(status(++cmdId[0], msgId, sync.getCommandId(), "Sync", sync.getTargetUri(),
                        sync.getSourceUri(), "200"));
                takeChanges(account, mapped, sync, msgId, body, cmdId);
                body.addCommand(serverChanges(account, mapped, sync, cmdId));
            }
        }
        return out;
    }

    private void takeChanges(Account account, Map<String, String> mapped, SyncMLSync sync, int msgId,
            SyncMLBody body, int[] cmdId) {
        for (SyncMLCommand change : sync.getChildren()) {
            for (SyncMLCommand child : change.getChildren()) {
                SyncMLItem item = (SyncMLItem) child;
                String luid = item.getSourceUri();
                String guid = guidOf(mapped, luid);
                String code;
                if (change instanceof SyncMLAdd) {
                    guid = "g" + guids.incrementAndGet();
                    account.items.put(guid, new Item(item.getSourceUri2(), item.getData()));
                    mapped.put(guid, luid);
                    code = "201";
                } else if (change instanceof SyncMLReplace && guid != null) {
                    account.items.put(guid, new Item(item.getSourceUri2(), item.getData()));
                    code = "200";
                } else if (change instanceof SyncMLDelete && guid != null) {
                    account.items.remove(guid);
                    mapped.remove(guid);
                    code = "200";
                } else {
                    code = "404";
                }
                body.addCommand(status(++cmdId[0], msgId, change.getCommandId(), change.getCommandName(), null, luid, code));
            }
        }
    }

    /** The items this device has not got yet, as Adds. */
    private SyncMLSync serverChanges(Account account, Map<String, String> mapped, SyncMLSync clientSync, int[] cmdId) {
        SyncMLSync sync = new SyncMLSync();
        sync.setCommandId(++cmdId[0]);
        sync.setTargetUri(clientSync.getSourceUri());
        sync.setSourceUri(clientSync.getTargetUri());
        for (Map.Entry<String, Item> entry : account.items.entrySet()) {
            if (!mapped.containsKey(entry.getKey())) {
                SyncMLAdd add = new SyncMLAdd();
                add.setCommandId(++cmdId[0]);
                SyncMLItem item = new SyncMLItem();
                item.setSourceUri(entry.getKey());
                item.setSourceUri2(entry.getValue().type);
                item.setData(entry.getValue().data);
                add.addItem(item);
                sync.addCommand(add);
            }
        }
        return sync;
    }

    private static String guidOf(Map<String, String> mapped, String luid) {
        for (Map.Entry<String, String> e : mapped.entrySet()) {
            if (e.getValue() != null && e.getValue().equals(luid)) {
                return e.getKey();
            }
        }
        return null;
    }

    private String authenticate(String basic) {
        if (basic == null) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String name = credentials.substring(0, colon);
        Account account = accounts.get(name);
        return account != null && account.token.equals(credentials.substring(colon + 1)) ? name : null;
    }

    private static SyncMLStatus status(int cmdId, int msgRef, int cmdRef, String cmd, String targetRef,
            String sourceRef, String code) {
        SyncMLStatus status = new SyncMLStatus();
        status.setCommandId(cmdId);
        status.setMsgRef(msgRef);
        status.setCommandRef(cmdRef);
        status.setCommand(cmd);
        if (targetRef != null) {
            status.setTargetRef(targetRef);
        }
        if (sourceRef != null) {
            status.setSourceRef(sourceRef);
        }
        status.setData(code);
        return status;
    }

    /** The XML form of a WBXML message (tags by name, opaque data as UTF-8 text). */
    private static String wbxmlToXml(byte[] wbxml) throws Exception {
        SimpleWbxmlPullParser parser = new SimpleWbxmlPullParser();
        parser.setFeature(RELAXED, true);
        parser.setProperty(MAP_PROPERTY, new SyncMLElements(2));
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        StringBuilder xml = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                xml.append('<').append(parser.getName()).append('>');
            } else if (event == XmlPullParser.END_TAG) {
                xml.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.TEXT) {
                xml.append(escapeXml(new String(parser.getTextBytes(), StandardCharsets.UTF_8)));
            }
        }
        return xml.toString();
    }

    /** The WBXML form of an XML message; an element's namespace chooses its code page. */
    private static byte[] xmlToWbxml(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new java.io.StringReader(xml));
        SimpleWbxmlSerializer serializer = new SimpleWbxmlSerializer();
        serializer.setFeature(RELAXED, true);
        serializer.setProperty(MAP_PROPERTY, new SyncMLElements(2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.setOutput(out, null);
        serializer.startDocument("UTF-8", true);
        java.util.ArrayDeque<String> namespaces = new java.util.ArrayDeque<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String ns = parser.getNamespace();
                boolean changes = !ns.isEmpty() && !ns.equals(namespaces.peek());
                serializer.startTag(changes ? ns : null, parser.getName());
                namespaces.push(ns.isEmpty() && !namespaces.isEmpty() ? namespaces.peek() : ns);
            } else if (event == XmlPullParser.END_TAG) {
                String ns = namespaces.pop();
                boolean changes = !ns.isEmpty() && !ns.equals(namespaces.peek());
                serializer.endTag(changes ? ns : null, parser.getName());
            } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                serializer.text(parser.getText());
            }
        }
        serializer.endDocument();
        return out.toByteArray();
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
