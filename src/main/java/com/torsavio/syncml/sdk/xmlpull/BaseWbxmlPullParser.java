/*
 * Reads a WBXML byte stream and exposes it through the XmlPull event API, one event per next()
 * call. next() parses the header on the first call, then decodes one token at a time into
 * textBuffer and picks the event type. Tag names and empty-tag status come from the elementsMap
 * property, looked up by the low six bits of the token and the current code page, so that map must
 * be set before tags are read. openTags and depth track nesting between calls. A tag token with
 * the attribute flag makes next() call itself in skip mode until the matching end token.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseWbxmlPullParser extends WBXMLCommon implements XmlPullParserV2 {
    private static final int READ_CHUNK_SIZE = 4096;
    /**
     * 1 while next() is recursively consuming the tokens after an attribute-flagged tag, 0
     * otherwise; in skip mode an end token only peeks openTags and a pending empty-tag end is held
     * back.
     */
    private int skipMode = 0;
    /**
     * Set by a code-page switch token; combined with the token id for every name and namespace
     * lookup.
     */
    private byte codePage;
    /**
     * Holds the current event's bytes: the tag name for START_TAG and END_TAG, the content for
     * TEXT; it is reset before each token is decoded.
     */
    private ByteArrayOutputStream textBuffer;
    /**
     * Set when the last START_TAG was an empty tag, so the following next() produces its END_TAG
     * without reading a token.
     */
    private boolean pendingEndTag;
    /**
     * Names of open elements; END_TAG takes its name from here, since the end token carries none.
     */
    private Stack<String> openTags;
    private int eventType;
    /**
     * Decremented on the call after an END_TAG, so getDepth() during END_TAG still reports the
     * closed element's depth.
     */
    private int depth;
    /**
     * Decoded strings keyed by string-table offset, created on first reference.
     */
    private Hashtable<Integer, byte[]> stringCache;
    private byte[] stringTable;
    private Reader reader;

    /**
     * Only the relaxed feature name is accepted, and its state argument is ignored because
     * getFeature always reports it as true.
     */
    public void setFeature(String name, boolean state) {
        // relaxed processing is always enabled
        if (!name.equals("torsavio.xml.feature.process.relaxed")) {
            throw new IllegalArgumentException("unsupported feature: " + name);
        }
    }

    public boolean getFeature(String name) {
        if (name.equals("torsavio.xml.feature.process.relaxed")) {
            return true;
        }

        return false;
    }

    /**
     * The value is cast to ElementsMap, so any other type throws ClassCastException here rather
     * than later in next().
     */
    public void setProperty(String name, Object object) {
        if (name.equals("torsavio.xml.property.syncml.map")) {
            this.elementsMap = (ElementsMap) object;
        } else {
            throw new IllegalArgumentException("unsupported property: " + name);
        }
    }

    public Object getProperty(String name) {
        if (name.equals("torsavio.xml.property.syncml.map")) {
            return elementsMap;
        }
        return null;
    }

    @Override
    public void setInput(Reader inReader) {
        // Resets nesting, buffer, code page and event type so the next next() call reads the
        // document header again.
        this.reader = inReader;
        depth = 0;
        openTags = new Stack<String>();
        textBuffer = new ByteArrayOutputStream();
        eventType = XmlPullParser.START_DOCUMENT;
        codePage = 0;
    }

    public void setInput(InputStream inputStream, String inputEncoding) {
        if (inputStream == null) {
            throw new IllegalArgumentException("input stream is null");
        }

        // The encoding argument is ignored; BinaryReader hands each byte over as one char, and the
        // header check requires UTF-8.
        this.setInput(new BinaryReader(inputStream));
    }

    public String getInputEncoding() {
        return null;
    }

    public void defineEntityReplacementText(String entityName, String replacementText) {
    }

    public int getNamespaceCount(int depth) {
        return 0;
    }

    public String getNamespacePrefix(int pos) {
        return null;
    }

    public String getNamespaceUri(int pos) {
        return null;
    }

    public String getNamespace(String prefix) {
        // The prefix is ignored; the namespace depends only on the current code page.
        return elementsMap.getNamespace(codePage);
    }

    public int getDepth() {
        return depth;
    }

    public String getPositionDescription() {
        return "";
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public boolean isWhitespace() {
        return false;
    }

    public String getText() {
        // Content is decoded as UTF-8, while getName() below decodes with the platform default
        // charset.
        return XmlPullParser.TEXT == eventType ? new String(textBuffer.toByteArray(), Charset.forName("UTF-8")) : null;
    }

    @Override
    public final byte[] getTextBytes() throws IOException {
        return XmlPullParser.TEXT == eventType ? textBuffer.toByteArray() : null;
    }

    public char[] getTextCharacters(int[] holderForStartAndLength) {
        if (XmlPullParser.TEXT == eventType) {
            char[] chars = new String(textBuffer.toByteArray(), Charset.forName("UTF-8")).toCharArray();
            holderForStartAndLength[0] = 0;
            holderForStartAndLength[1] = chars.length;
            return chars;
        }
        return null;
    }

    public String getNamespace() {
        if ((XmlPullParser.START_TAG == eventType) || (XmlPullParser.END_TAG== eventType)) {
            return "";
        } else {
            return null;
        }
    }

    public String getName() {
        if ((XmlPullParser.START_TAG== eventType) || (XmlPullParser.END_TAG == eventType)) {
            return new String(textBuffer.toByteArray());
        } else {
            return null;
        }
    }

    public String getPrefix() {
        return null;
    }

    public boolean isEmptyElementTag() {
        return false;
    }

    public int getAttributeCount() {
        // Attributes are skipped during parsing, so a start tag always reports zero and any other
        // event reports -1.
        return (XmlPullParser.START_TAG == eventType) ? 0 : -1;
    }

    public String getAttributeNamespace(int index) {
        return "";
    }

    public String getAttributeName(int index) {
        throw new IndexOutOfBoundsException();
    }

    public String getAttributePrefix(int index) {
        return null;
    }

    public String getAttributeType(int index) {
        return "CDATA";
    }

    public boolean isAttributeDefault(int index) {
        return false;
    }

    public String getAttributeValue(int index) {
        throw new IndexOutOfBoundsException();
    }

    public String getAttributeValue(String namespace, String name) {
        return null;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Each call yields exactly one event, in this order: a synthesized end tag, the header on the
     * first call, an optional code-page switch, then opaque data, an inline string, a string
     * reference, an end token or a tag token.
     */
    public int next() throws XmlPullParserException, IOException {
        if (this.reader == null) {
            throw new XmlPullParserException("no input is set");
        }

        if (XmlPullParser.END_DOCUMENT == eventType) {
            return eventType;
        }

        // A pending empty-tag end is not emitted while skipping attributes, so the skip loop
        // cannot stop on it.
        if (pendingEndTag && 1!= skipMode) {
            pendingEndTag = false;
            openTags.pop();
            return eventType = XmlPullParser.END_TAG;
        }

        if (XmlPullParser.END_TAG == eventType) {
            depth--;
        }

        // The version byte is read and discarded; the public identifier varint is followed by a
        // second varint only when it is 0.
        if (XmlPullParser.START_DOCUMENT == eventType) {
            // read version, public identifier, charset and string table
            reader.read();

            // skip public identifier
            if (0 == readVarint()) {
                readVarint();
            }

            // only UTF-8 (106) is supported
            if (106 != readVarint()) {
                throw new XmlPullParserException("unsupported encoding");
            }

            // A zero length leaves stringTable null, and any later string reference then fails
            // with an invalid-offset error.
            int tableLength = readVarint();
            if (tableLength > 0) {
                stringTable = readBytes(tableLength);
            }
        }

        // read a single unsigned byte
        int tok = reader.read();
        // End of stream is only accepted here, between tokens; running out inside a token throws
        // from readByte or readVarint.
        if (-1 == tok) { // reached end of stream
            return eventType = XmlPullParser.END_DOCUMENT;
        }

        // A switch token is followed by the page byte and then the real token, so one call handles
        // both.
        if (0 == tok) {
            // change code page
            codePage = (byte) reader.read();
            tok = readByte();
        }

        textBuffer.reset();

        // opaque data (treated as text)
        if ((195 == (tok & 255))) {
            // A zero-length opaque block produces no event and decoding continues with the next
            // token.
            int bufferLength = readVarint();
            if (bufferLength > 0) {
                // read the given number of bytes
                byte[] buffer = readBytes(bufferLength);
                textBuffer.write(buffer);
                return eventType = XmlPullParser.TEXT;
            }
            tok = readByte();
        }

        // read a string with terminating NUL
        if (3 == tok) {
            // Bytes up to the NUL are copied raw; getText() decodes them as UTF-8.
            int n = 0;
            while (0 != (n = readByte())) {
                textBuffer.write(n);
            }
            return eventType = XmlPullParser.TEXT;
        }

        // read a string reference
        if ((131== (tok & 255)) || (4 == tok)) {
            // Token 131 yields TEXT and token 4 yields a START_TAG named by the string, both read
            // from the table at the given varint offset; token 4 does not push openTags or change
            // depth.
            int offset = readVarint();
            byte[] value;
            if (stringCache == null) {
                stringCache = new Hashtable<Integer, byte[]>();
            }
            if ((value = stringCache.get(offset)) == null) {
                if (stringTable == null || offset < 0 || offset > stringTable.length) {
                    throw new XmlPullParserException("invalid string table offset: " + offset);
                }
                int searchOffset = 0;
                // Scans to the NUL terminator or the end of the table; for a table of bytes
                // 'a','b',0 and offset 0, searchOffset stops at 2 and two bytes are copied.
                for (searchOffset = offset; (searchOffset < stringTable.length) && (0 != stringTable[searchOffset]); searchOffset++){
                }
                textBuffer.write(stringTable, offset, searchOffset - offset);
                // textBuffer was just reset, so it holds only this string when cached.
                stringCache.put(offset, textBuffer.toByteArray());
            } else {
                textBuffer.write(value);
            }

            return eventType = ((131== tok) ? XmlPullParser.TEXT
                    : XmlPullParser.START_TAG);
        }

        // end of the current tag
        if (1 == tok) {
            // An end token with nothing open is rejected rather than popping an empty stack.
            if (openTags.empty()) {
                throw new XmlPullParserException("unexpected closing tag");
            }
            // In skip mode the name is only peeked, so the element stays open and the skip loop
            // ends with its name in textBuffer, which getName() then returns.
            textBuffer.write(((1== skipMode) ? openTags.peek() : openTags
                    .pop()).getBytes());
            eventType = XmlPullParser.END_TAG;
        } else {
            String name = null;
            eventType = XmlPullParser.START_TAG;

            try {
                // The low six bits are the tag id; an unknown id or page surfaces as
                // IllegalArgumentException from the map and is rethrown as a parser error.
                name = this.elementsMap
                        .getTagName((byte) (tok & 63), codePage);
                textBuffer.write(name.getBytes());
                pendingEndTag = this.elementsMap.isEmptyTag((byte) (tok & 63),
                        codePage);
            } catch (IllegalArgumentException exc) {
                throw new XmlPullParserException(exc.getMessage());
            }

            openTags.push(name);
            depth++;

            // the tag carries attributes: skip them up to their end token
            if (0 != (tok & 128)) {
                // Recursive next() calls consume tokens until an end token or end of stream;
                // eventType is then forced back to START_TAG so the caller sees the tag itself and
                // the next call does not decrement depth.
                skipMode = 1;
                while (XmlPullParser.END_TAG != eventType
                        && XmlPullParser.END_DOCUMENT != eventType) {
                    next();
                }
                skipMode = 0;
                eventType = XmlPullParser.START_TAG;
            }
        }

        return eventType;
    }

    public int nextToken() {
        throw new RuntimeException("unsupported");
    }

    public void require(int type, String namespace, String name)
            throws XmlPullParserException {
        if (!((eventType == type)
                && ((namespace == null) || namespace.equals(getNamespace())) && ((name == null) || name
                .equals(getName())))) {
            // Event-type names come from the XmlPull TYPES array, indexed by the event constant.
            throw new XmlPullParserException("expected " + TYPES[type] + " '"
                    + name + "', but was " + TYPES[eventType] + " '"
                    + tokenText(eventType) + "'");
        }
    }

    private String tokenText(int type) {
        if ((XmlPullParser.START_TAG == type) || (XmlPullParser.END_TAG == type)) {
            return getName();
        } else if (XmlPullParser.TEXT == type) {
            return getText();
        }
        return null;
    }

    public String nextText() throws XmlPullParserException, IOException {
        if (XmlPullParser.START_TAG != eventType) {
            throw new RuntimeException("precondition (START_TAG) violated, "
                    + TYPES[eventType] + " [" + tokenText(eventType)
                    + "] instead");
        }
        // Returns "" when the element has no text token; a second text token or a child tag
        // throws.
        next();

        String text = "";
        if (XmlPullParser.TEXT == eventType) {
            text = getText();
            next();
        }

        if (XmlPullParser.END_TAG != eventType) {
            throw new RuntimeException("END_TAG expected, found "
                    + TYPES[eventType] + " [" + tokenText(eventType)
                    + "] instead");
        }

        return text;
    }

    public int nextTag() throws XmlPullParserException, IOException {
        // At most one TEXT event is skipped before a tag is required.
        next();
        if (XmlPullParser.TEXT == eventType) {
            next();
        }

        if ((XmlPullParser.END_TAG != eventType)
                && (XmlPullParser.START_TAG != eventType)) {
            throw new RuntimeException("unexpected type, found "
                    + TYPES[eventType] + " [" + tokenText(eventType) + "]"
                    + " instead");
        }

        return eventType;
    }

    private int readByte() throws IOException, XmlPullParserException {
        int result = reader.read();
        if (-1 == result) { // reached end
            throw new XmlPullParserException("Unexpected end of stream");
        }
        return result;
    }

    private int readVarint() throws IOException, XmlPullParserException {
        // Seven bits per byte, most significant group first, high bit meaning more follows; for
        // bytes 0x81 0x20, value becomes 1, is shifted to 128, then 128|32 = 160.
        int value = 0;
        int b = 0;

        do {
            b = reader.read();
            if (-1 == b) {
                throw new XmlPullParserException("Unexpected end of stream");
            }
            value = value | b & 127;
            b &= 128;
            if (0 != b) {
                value = value << 7;
            }
        } while (0 != b);

        return value;
    }

    private byte[] readBytes(int length) throws IOException {

        // A zero length is refused here, so callers check for positive lengths first.
        if (0 == length) {
            throw new IllegalArgumentException("cannot read zero bytes");
        }

        // grow the buffer as data arrives instead of trusting the declared length
        int chunkSize = Math.min(length, READ_CHUNK_SIZE);
        // The buffer starts at no more than READ_CHUNK_SIZE and grows with data actually read, so
        // a large declared length costs memory only as bytes arrive.
        ByteArrayOutputStream result = new ByteArrayOutputStream(chunkSize);

        int bytesRead = 0;
        // BinaryReader allows bulk byte reads; any other Reader is read one char at a time, each
        // char written as its low byte.
        if (reader instanceof BinaryReader) {
            byte[] chunk = new byte[chunkSize];
            for (bytesRead = 0; bytesRead < length;) {
                int tmp = ((BinaryReader) reader).readInto(chunk, 0,
                        Math.min(chunk.length, length - bytesRead));
                if (-1 == tmp) {
                    break;
                }
                result.write(chunk, 0, tmp);
                bytesRead += tmp;
            }
        } else {
            for (bytesRead = 0; bytesRead < length; bytesRead++) {
                int b = reader.read();
                if (-1 == b) {
                    break;
                }
                result.write(b);
            }
        }

        // A short stream throws IOException rather than returning fewer bytes.
        if (bytesRead != length) {
            throw new IOException("readBytes() read " + bytesRead
                    + " bytes instead of " + length);
        } else {
            return result.toByteArray();
        }
    }

    /**
     * Presents an InputStream as a Reader that maps each byte 0 to 255 to one char of the same
     * value, with no charset decoding.
     */
    private static class BinaryReader extends Reader {
        private InputStream inputStream;

        public BinaryReader(InputStream pInputStream) {
            inputStream = pInputStream;
        }

        public void close() throws IOException {
            inputStream.close();
        }

        public int read(char[] data, int offset, int length)
                throws IOException {
            if (length == 0) {
                throw new IllegalArgumentException("cannot read zero bytes");
            }

            int index;
            for (index = 0; index < length; index++) {
                int b = inputStream.read();
                if (-1 == b) {
                    break;
                }
                data[offset + index] = (char) b;
            }

            // Returns -1 only when no byte at all could be read; a partial read returns its count.
            return (index > 0) ? index : -1;
        }

        public int read() throws IOException {
            return inputStream.read();
        }

        public final int readInto(byte[] data, int offset, int length)
                throws IOException {
            // Delegates to the stream, so it may return fewer bytes than asked and -1 at end of
            // stream.
            return inputStream.read(data, offset, length);
        }
    }

}
