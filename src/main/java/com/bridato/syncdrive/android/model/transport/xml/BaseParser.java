/*
 * Shared base for the XML parsers. It holds a Converter, a Log, and either an input stream or an
 * XmlPullParser that already exists. It offers helpers that read an attribute or an element's text
 * and pass the value through the converter's decodeUrl. getParser builds a parser over the stream
 * the first time it is called, when none was supplied, and returns that same parser afterwards.
 * closeStream closes the stream quietly.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseParser {

    protected final Converter converter;
    protected final Log log;
    protected InputStream stream;

    private XmlPullParser parser;

    public BaseParser(Converter converter, Log log, InputStream stream) {
        this.converter = converter;
        this.log = log;
        this.stream = stream;
        this.parser = null;
    }

    public BaseParser(Converter converter, Log log, XmlPullParser pullParser) {
        this.converter = converter;
        this.log = log;
        this.parser = pullParser;
    }

    /**
     * Synchronized, so two threads calling it at the same moment cannot each build their own
     * parser. The null encoding lets the pull parser work out the encoding from the document
     * itself.
     */
    protected final synchronized XmlPullParser getParser() throws IOException, XmlPullParserException {
        if (parser == null) {
            parser = Xml.newPullParser();
            parser.setInput(stream, null);
        }

        return parser;
    }

    protected final void closeStream() {
        IOUtils.closeQuietly(stream);
    }

    final String readAttribute(XmlPullParser parser, int i) {

        // the attributes read are encoded so they need to be decoded
        String value = parser.getAttributeValue(i);

        String decodedValue = converter.decodeUrl(value);

        return decodedValue;
    }

    /**
     * nextText moves the parser past the element's end tag, so the caller's next event comes after
     * the whole element.
     */
    final String readText(XmlPullParser parser) throws XmlPullParserException, IOException {

        // the text read is encoded so it needs to be decoded
        String value = parser.nextText();
        String decodedValue = converter.decodeUrl(value);

        return decodedValue;
    }
}
