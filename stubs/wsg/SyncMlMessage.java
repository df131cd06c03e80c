/*
 * Part of the SyncML 1.2 stand-in server (see SyncMlServer): one SyncML message as a tree of
 * elements, read from and written to the two encodings the client's session uses,
 * application/vnd.syncml+xml and application/vnd.syncml+wbxml (WBXML 1.2 with the SyncML 1.2
 * code pages 0 "SyncML" and 1 "syncml:metinf"; DevInf stays opaque data inside its Data element).
 */
package wsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts a SyncML message between a tree of El nodes and XML or WBXML bytes, choosing the codec
 * by content type. XML is parsed with a namespace-aware DOM after bare "&" are escaped, and an
 * element keeps text only when it has no child elements. WBXML is read token by token, following
 * page switches and gathering inline, opaque, string-table and entity text. Writing WBXML puts all
 * text in opaque form and switches page only when an element's page differs from the last one
 * written. XML comes out compact, with namespaces on the root and MetInf elements, and names in
 * isFlag are written empty.
 */
final class SyncMlMessage {

    static final String XML = "application/vnd.syncml+xml";

    static final String WBXML = "application/vnd.syncml+wbxml";

    private static final String METINF = "syncml:metinf";

    /** WBXML tokens of code page 0 (SyncML) and 1 (MetInf), SyncML 1.2. */
    private static final String[] PAGE0 = new String[64];

    private static final String[] PAGE1 = new String[64];

    private static final Map<String, Integer> TOKEN0 = new HashMap<>();

    private static final Map<String, Integer> TOKEN1 = new HashMap<>();

    static {
        String[] p0 = {"Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID", "CmdRef", "Copy", "Cred",
            "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName", "LocURI", "Map", "MapItem",
            "Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI", "Results", "Search",
            "Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync", "SyncBody", "SyncHdr",
            "SyncML", "Target", "TargetRef", null, "VerDTD", "VerProto", "NumberOfChanges", "MoreData", "Field",
            "Filter", "Record", "FilterType", "SourceParent", "TargetParent", "Move", "Correlator"};
        String[] p1 = {"Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark", "MaxMsgSize", "Mem",
            "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version", "MaxObjSize", "FieldLevel"};
        for (int i = 0; i < p0.length; i++) {
            if (p0[i] != null) {
                PAGE0[i + 5] = p0[i];
                TOKEN0.put(p0[i], i + 5);
            }
        }
        for (int i = 0; i < p1.length; i++) {
            PAGE1[i + 5] = p1[i];
            TOKEN1.put(p1[i], i + 5);
        }
    }

    /** Elements that never hold content; they are written without the content flag. */
    private static boolean isFlag(String name) {
        return "Final".equals(name) || "MoreData".equals(name) || "NoResp".equals(name)
                || "FieldLevel".equals(name) || "NoResults".equals(name) || "SftDel".equals(name);
    }

    private static boolean isMeta(String name) {
        return TOKEN1.containsKey(name) && !TOKEN0.containsKey(name);
    }

    /** One element: a name, child elements, and the bytes of its text (null when it has none). */
    static final class El {
        final String name;
        final List<El> kids = new ArrayList<>();
        byte[] data;

        El(String name) {
            this.name = name;
        }

        El add(El kid) {
            kids.add(kid);
            return this;
        }

        El add(String kidName, String text) {
            El kid = new El(kidName);
            kid.data = text.getBytes(StandardCharsets.UTF_8);
            kids.add(kid);
            return this;
        }

        El child(String n) {
            for (El k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return null;
        }

        List<El> children(String n) {
            List<El> l = new ArrayList<>();
            for (El k : kids) {
                if (k.name.equals(n)) {
                    l.add(k);
                }
            }
            return l;
        }

        String text() {
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        }

        /** Text of a descendant by path, e.g. "Target/LocURI"; null when missing. */
        String text(String path) {
            El e = this;
            for (String p : path.split("/")) {
                e = e.child(p);
                if (e == null) {
                    return null;
                }
            }
            return e.text();
        }
    }

    private SyncMlMessage() {
    }

    // --- reading ---------------------------------------------------------------------------------

    static El read(byte[] body, String contentType) throws IOException {
        if (WBXML.equals(contentType)) {
            return new WbxmlReader(body).document();
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // a DOCTYPE names the SyncML/f1 DTD by URL: never fetch it
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // the client writes the "&" of a URL's query as it is: taken as "&amp;"
            String text = new String(body, StandardCharsets.UTF_8)
                    .replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
            Element root = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            return fromDom(root);
        } catch (Exception e) {
            throw new IOException("malformed SyncML: " + e.getMessage(), e);
        }
    }

    private static El fromDom(Element e) {
        El el = new El(e.getLocalName() != null ? e.getLocalName() : e.getTagName());
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                el.kids.add(fromDom((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!hasElements && text.length() > 0) {
            el.data = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        return el;
    }

    private static final class WbxmlReader {
        private final byte[] in;
        private int pos;
        private byte[] strings = new byte[0];
        private int page;

        WbxmlReader(byte[] in) {
            this.in = in;
        }

        private int u8() throws IOException {
            if (pos >= in.length) {
                throw new IOException("WBXML truncated");
            }
            return in[pos++] & 0xff;
        }

        private int varint() throws IOException {
            int v = 0;
            int b;
            do {
                b = u8();
                v = (v << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            return v;
        }

        El document() throws IOException {
            u8(); // version
            if (varint() == 0) {
                varint(); // public id given as a string table index
            }
            if (varint() != 106) {
                throw new IOException("WBXML charset is not UTF-8");
            }
            int len = varint();
            strings = new byte[len];
            System.arraycopy(in, pos, strings, 0, len);
            pos += len;
            int tok = nextTagToken();
            return element(tok);
        }

        /** Reads page switches and returns the next tag token. */
        private int nextTagToken() throws IOException {
            int tok = u8();
            while (tok == 0) {
                page = u8();
                tok = u8();
            }
            return tok;
        }

        private El element(int tok) throws IOException {
            String[] names = page == 1 ? PAGE1 : PAGE0;
            String name = names[tok & 0x3f];
            if (name == null) {
                throw new IOException("unknown WBXML tag " + (tok & 0x3f) + " on page " + page);
            }
            El el = new El(name);
            if ((tok & 0x80) != 0) {
                throw new IOException("WBXML attributes are not used in SyncML");
            }
            if ((tok & 0x40) == 0) {
                return el;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while (true) {
                int t = nextTagToken();
                if (t == 0x01) {
                    break;
                } else if (t == 0x03) {
                    int start = pos;
                    while (in[pos] != 0) {
                        pos++;
                    }
                    text.write(in, start, pos - start);
                    pos++;
                } else if (t == 0xC3) {
                    int len = varint();
                    text.write(in, pos, len);
                    pos += len;
                } else if (t == 0x83) {
                    int off = varint();
                    int end = off;
                    while (end < strings.length && strings[end] != 0) {
                        end++;
                    }
                    text.write(strings, off, end - off);
                } else if (t == 0x02) {
                    text.write(new String(Character.toChars(varint())).getBytes(StandardCharsets.UTF_8));
                } else {
                    el.kids.add(element(t));
                }
            }
            if (text.size() > 0 || el.kids.isEmpty()) {
                el.data = text.toByteArray();
            }
            return el;
        }
    }

    // --- writing ---------------------------------------------------------------------------------

    static byte[] write(El root, String contentType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (WBXML.equals(contentType)) {
            byte[] id = "-//SYNCML//DTD SyncML 1.2//EN".getBytes(StandardCharsets.US_ASCII);
            out.write(2);
            out.write(0);
            out.write(0);
            out.write(106);
            out.write(id.length);
            out.write(id, 0, id.length);
            int[] page = {-1};
            wbxml(root, out, page);
        } else {
            StringBuilder sb = new StringBuilder();
            xml(root, sb, true);
            byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static void wbxml(El e, ByteArrayOutputStream out, int[] page) {
        int p = isMeta(e.name) ? 1 : 0;
        if (p != page[0]) {
            out.write(0);
            out.write(p);
            page[0] = p;
        }
        int tok = p == 1 ? TOKEN1.get(e.name) : TOKEN0.get(e.name);
        if (isFlag(e.name)) {
            out.write(tok);
            return;
        }
        out.write(tok | 0x40);
        if (e.data != null && e.data.length > 0) {
            out.write(0xC3);
            writeVarint(out, e.data.length);
            out.write(e.data, 0, e.data.length);
        }
        for (El k : e.kids) {
            wbxml(k, out, page);
        }
        out.write(1);
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >>> shift) & 0x7f) | 0x80);
        }
        out.write(value & 0x7f);
    }

    /** Compact XML, no declaration and no whitespace between elements. */
    private static void xml(El e, StringBuilder sb, boolean root) {
        sb.append('<').append(e.name);
        if (root) {
            sb.append(" xmlns=\"SYNCML:SYNCML1.2\"");
        } else if (isMeta(e.name)) {
            sb.append(" xmlns=\"").append(METINF).append('"');
        }
        if (isFlag(e.name)) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (e.data != null) {
            sb.append(WsgServer.esc(new String(e.data, StandardCharsets.UTF_8)));
        }
        for (El k : e.kids) {
            xml(k, sb, false);
        }
        sb.append("</").append(e.name).append('>');
    }
}
