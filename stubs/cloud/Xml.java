/*
 * Part of the cloud stand-in server (see CloudServer): a small XML writer for the answers and a
 * reader (JDK DOM) for the XML bodies the client posts.
 */
package cloud;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class Xml {

    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final List<String> open = new ArrayList<>();
    private boolean tagOpen;

    /** Starts an element; attributes are name/value pairs, null values left out. */
    Xml start(String name, String... attrs) {
        closeTag();
        sb.append('<').append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
            }
        }
        tagOpen = true;
        open.add(name);
        return this;
    }

    Xml end() {
        String name = open.remove(open.size() - 1);
        if (tagOpen) {
            sb.append("/>");
            tagOpen = false;
        } else {
            sb.append("</").append(name).append('>');
        }
        return this;
    }

    Xml text(String text) {
        closeTag();
        sb.append(escape(text));
        return this;
    }

    /** Inserts an already written fragment (its XML declaration dropped). */
    Xml raw(String fragment) {
        closeTag();
        sb.append(fragment.replaceFirst("^<\\?xml[^>]*\\?>", ""));
        return this;
    }

    /** How many elements are open. */
    int depth() {
        return open.size();
    }

    /** A leaf element with text; left out when the value is null. */
    Xml leaf(String name, Object value, String... attrs) {
        if (value != null) {
            start(name, attrs).text(String.valueOf(value)).end();
        }
        return this;
    }

    private void closeTag() {
        if (tagOpen) {
            sb.append('>');
            tagOpen = false;
        }
    }

    @Override
    public String toString() {
        while (!open.isEmpty()) {
            end();
        }
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Parses a posted XML body; null when it is empty or no XML. */
    static Element parse(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            return d.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    static String name(Node n) {
        String local = n.getLocalName();
        return local != null ? local : n.getNodeName();
    }

    /** Child elements of e with the given local name (all children when name is null). */
    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        if (e == null) {
            return out;
        }
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && (name == null || name.equalsIgnoreCase(name(n)))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** Every descendant element of e with the given local name, e itself included. */
    static List<Element> all(Element e, String name) {
        List<Element> out = new ArrayList<>();
        if (e == null) {
            return out;
        }
        if (name.equalsIgnoreCase(name(e))) {
            out.add(e);
        }
        for (Element c : children(e, null)) {
            out.addAll(all(c, name));
        }
        return out;
    }

    /** Text of the first element with the given name, e itself or below it, or null. */
    static String findText(Element e, String name) {
        List<Element> found = all(e, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** Text of the first child element with the given name, or null. */
    static String childText(Element e, String name) {
        List<Element> c = children(e, name);
        return c.isEmpty() ? null : c.get(0).getTextContent().trim();
    }
}
