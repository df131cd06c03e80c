package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class BaseXmlSerializer implements XmlSerializer {

    private Writer writer;
    private Stack<String> openNames;
    private Stack<String> namespaces;
    private boolean tagOpen;
    private int depth;

    private boolean relaxed;
    private boolean noPrologue;

    public void setFeature(String name, boolean state)
            throws IllegalArgumentException, IllegalStateException {
        if (name.equals("torsavio.xml.feature.process.relaxed")) {
            relaxed = state;
        } else if (name.equals("torsavio.xml.feature.no.prologue")) {
            noPrologue = state;
        } else {
            throw new IllegalArgumentException("unsupported feature: " + name);
        }
    }

    public boolean getFeature(String name) {
        if (name.equals("torsavio.xml.feature.process.relaxed")) {
            return relaxed;
        } else if (name.equals("torsavio.xml.feature.no.prologue")) {
            return noPrologue;
        } else {
            return false;
        }
    }

    public void setProperty(String name, Object object)
            throws IllegalArgumentException, IllegalStateException {
        throw new IllegalArgumentException("unsupported property: " + name);
    }

    public Object getProperty(String name) {
        return null;
    }

    public void setOutput(OutputStream outputStream, String encoding)
            throws IllegalArgumentException, IllegalStateException {
        if (outputStream == null) {
            throw new IllegalArgumentException("output stream is null");
        }

        try {
            this.setOutput((encoding == null) ? new OutputStreamWriter(outputStream)
                    : new OutputStreamWriter(outputStream, encoding));
        } catch (UnsupportedEncodingException exc) {
            throw new IllegalArgumentException("unsupported encoding: "
                    + exc.getMessage());
        }
    }

    public void setOutput(Writer newWriter) {
        this.writer = newWriter;
        this.tagOpen = false;
        this.depth = 0;
        this.openNames = new Stack<String>();
        this.namespaces = new Stack<String>();
    }

    public void startDocument(String encoding, Boolean standalone)
            throws IOException, IllegalArgumentException,
            IllegalStateException {
        // the XML prologue can be switched off by a feature
        if (!noPrologue) {
            writer.write("<?xml version=\"1.0\"");
            if (encoding != null) {
                writer.write(" encoding=\"");
                writer.write(encoding);
                writer.write("\"");
            }
            writer.write("?>");
        }
    }

    public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
    	flush();
    }


    public void setPrefix(String prefix, String namespace) {
        // not implemented
    }


    public String getPrefix(String namespace, boolean generatePrefix) throws IllegalArgumentException {
        // not implemented
        return null;
    }


    public int getDepth() {
        return this.depth;
    }


    public String getNamespace() {
        return !this.namespaces.isEmpty() ? this.namespaces.peek() : null;
    }


    public String getName() {
        return !this.openNames.isEmpty() ? this.openNames.peek() : null;
    }


    public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        if (this.tagOpen) {
            this.writer.write('>');
        }

        this.writer.write('<');
        this.writer.write(name);
        this.tagOpen = true;

        if (namespace != null) {
            this.writer.write(" xmlns='");
            this.writer.write(namespace);
            this.writer.write('\'');
        }

        this.depth++;
        this.openNames.push(name);
        if (namespace != null) {
            this.namespaces.push(namespace);
        }

        return this;
    }


    public XmlSerializer attribute(String namespace, String name, String value) throws IllegalArgumentException, IllegalStateException, IOException {
        // in strict mode, reject backspace characters
        if (!this.relaxed && (-1 != value.indexOf('\b'))) {
            throw new IllegalArgumentException("invalid characters in value");
        }

        // in strict mode, reject NUL characters
        if (!this.relaxed && (-1 != value.indexOf('\u0000'))) {
            throw new IllegalArgumentException("invalid characters in value");
        }

        // escape special characters as hexadecimal character references
        StringBuilder valueWithEscapedQuotes = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (-1 != "\r\n\t'\"&<>".indexOf(value.charAt(i))) {
                valueWithEscapedQuotes.append("&#x");
                valueWithEscapedQuotes.append(Integer.toString((value.charAt(i)), 16));
                valueWithEscapedQuotes.append(";");
            } else {
                valueWithEscapedQuotes.append(value.charAt(i));
            }
        }

        this.writer.write(' ');
        this.writer.write(name);
        this.writer.write("='");
        this.writer.write(valueWithEscapedQuotes.toString());
        this.writer.write('\'');
        return this;
    }


    public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        if (this.tagOpen) {
            this.writer.write("/>");
            this.tagOpen = false;
        } else {
            this.writer.write("</");
            this.writer.write(name);
            this.writer.write('>');
        }

        this.depth -= 1;
        this.openNames.pop();
        if (namespace != null) {
            this.namespaces.pop();
        }
        return this;
    }


    public XmlSerializer text(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        if (this.tagOpen) {
            this.writer.write('>');
        }
        this.tagOpen = false;

        // in strict mode, reject NUL characters
        if (!this.relaxed && (-1 != text.indexOf('\u0000'))) {
            throw new IllegalArgumentException("invalid characters in text");
        }

        this.writer.write(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        return this;
    }


    public XmlSerializer text(char[] buf, int start, int len) throws IOException, IllegalArgumentException, IllegalStateException {
        return text(new String(buf, start, len));
    }


    public void cdsect(String data) throws IllegalArgumentException, IllegalStateException, IOException {
        if (this.tagOpen) {
            this.writer.write('>');
        }
        this.tagOpen = false;
        this.writer.write("<![CDATA[" + data + "]]>");
    }


    public void entityRef(String name) throws IllegalArgumentException, IllegalStateException {
        // ignored
    }


    public void processingInstruction(String text) throws IllegalArgumentException, IllegalStateException {
        // ignored
    }


    public void comment(String text) throws IllegalArgumentException, IllegalStateException {
        // ignored
    }


    public void docdecl(String text) throws IllegalArgumentException, IllegalStateException {
        // ignored
    }


    public void ignorableWhitespace(String text) throws IllegalArgumentException, IllegalStateException {
    }


    public void flush() throws IOException {
        this.writer.flush();
    }
}
