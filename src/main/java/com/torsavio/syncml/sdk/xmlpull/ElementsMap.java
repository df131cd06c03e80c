package com.torsavio.syncml.sdk.xmlpull;

import java.util.Hashtable;

/**
 * Tag table of a WBXML/XML protocol. Subclasses create the tables of the code pages they use and
 * fill them with addElement. Per page, names maps a tag name, codes an element code and ids a
 * WBXML token to its element; tokensPage0 maps every element code, whatever its page.
 * Code page 0 is the protocol's own namespace, page 1 the meta information and page 2 the device
 * information namespace.
 */
public abstract class ElementsMap {

    /**
     * Minor SyncML version (1 for 1.1, 2 for 1.2).
     */
    protected int protocolVersion;

    protected Hashtable<String, ProtocolElement> namesPage0;
    protected Hashtable<Integer, ProtocolElement> codesPage0;
    protected Hashtable<Integer, ProtocolElement> idsPage0;
    protected Hashtable<Integer, ProtocolElement> tokensPage0;

    protected Hashtable<String, ProtocolElement> namesPage1;
    protected Hashtable<Integer, ProtocolElement> codesPage1;
    protected Hashtable<Integer, ProtocolElement> idsPage1;

    protected Hashtable<String, ProtocolElement> namesPage2;
    protected Hashtable<Integer, ProtocolElement> codesPage2;
    protected Hashtable<Integer, ProtocolElement> idsPage2;

    protected final void addElement(ProtocolElement element) {
        tokensPage0.put(element.getCode(), element);
        names(element.getPage()).put(element.getName(), element);
        codes(element.getPage()).put(element.getCode(), element);
        ids(element.getPage()).put(element.getToken(), element);
    }

    public final int getVersion() {
        return protocolVersion;
    }

    /**
     * The tag name of the element with the given code, or null for an unknown code.
     */
    public final String getElementName(int code) {
        ProtocolElement element = tokensPage0.get(code);
        return element != null ? element.getName() : null;
    }

    public final String getTagName(int code) {
        return getElementName(code);
    }

    /**
     * The tag name of a WBXML token on a code page.
     */
    public final String getTagName(byte token, byte codePage) {
        ProtocolElement element = ids(codePage).get((int) token);
        if (element == null) {
            throw new IllegalArgumentException("unknown token " + token + " on code page " + codePage);
        }
        return element.getName();
    }

    /**
     * The WBXML token of a tag name on a code page.
     */
    public final byte getToken(byte codePage, String name) {
        ProtocolElement element = names(codePage).get(name);
        if (element == null) {
            throw new IllegalArgumentException("unknown tag " + name + " on code page " + codePage);
        }
        return (byte) element.getToken();
    }

    public final boolean isEmptyTag(byte token, byte codePage) {
        ProtocolElement element = ids(codePage).get((int) token);
        return element != null && element.isEmpty();
    }

    /**
     * The code page of the element with the given code.
     */
    public final byte getNamespaceIndex(int code) {
        ProtocolElement element = tokensPage0.get(code);
        return element != null ? (byte) element.getPage() : 0;
    }

    public final String getTagNamespace(int code) {
        return getNamespace(getNamespaceIndex(code));
    }

    public String getNamespace(byte codePage) {
        switch (codePage) {
            case 1:
                return "syncml:metinf";
            case 2:
                return "syncml:devinf";
            default:
                return "SYNCML:SYNCML1." + protocolVersion;
        }
    }

    public byte getCodePage(String namespace) {
        for (byte page = 0; page < 3; page++) {
            if (getNamespace(page).equalsIgnoreCase(namespace)) {
                return page;
            }
        }
        throw new IllegalArgumentException("unknown namespace " + namespace);
    }

    private Hashtable<String, ProtocolElement> names(int page) {
        return page == 0 ? namesPage0 : page == 1 ? namesPage1 : namesPage2;
    }

    private Hashtable<Integer, ProtocolElement> codes(int page) {
        return page == 0 ? codesPage0 : page == 1 ? codesPage1 : codesPage2;
    }

    private Hashtable<Integer, ProtocolElement> ids(int page) {
        return page == 0 ? idsPage0 : page == 1 ? idsPage1 : idsPage2;
    }
}
