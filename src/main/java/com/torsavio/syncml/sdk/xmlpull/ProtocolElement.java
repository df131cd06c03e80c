package com.torsavio.syncml.sdk.xmlpull;

/**
 * One element of a protocol's tag table: the code the codecs name it by, its WBXML token, its
 * tag name, its code page, and whether it is written as an empty tag (no content, no end token).
 */
public class ProtocolElement {

    private final int code;
    private final int token;
    private final String name;
    private final int page;
    private final boolean empty;

    public ProtocolElement(int code, int token, String name, int page) {
        this(code, token, name, page, false);
    }

    public ProtocolElement(int code, int token, String name, int page, boolean empty) {
        this.code = code;
        this.token = token;
        this.name = name;
        this.page = page;
        this.empty = empty;
    }

    public final int getCode() {
        return code;
    }

    public final int getToken() {
        return token;
    }

    public final String getName() {
        return name;
    }

    public final int getPage() {
        return page;
    }

    public final boolean isEmpty() {
        return empty;
    }
}
