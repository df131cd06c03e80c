package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The factory creates the codec instances based on content (mime) type.
 */
public class ProtocolCodecFactorySyncML {

    /**
     * The shared elements map.
     */
    private static final ElementsMap elementsMap = new SyncMLElements(1);

    /**
     * Create the codec based on content (mime) type.
     * @param contentType the type of content (wbxml or xml)
     * @return the <code>ProtocolCodec</code> instance
     * @throws ConfigurationException if an error occurs
     */
    public final ProtocolCodec createCodec(final String contentType) throws ConfigurationException {
        // Every supported branch assigns the codec or throws, so the returned value is never null.
        ProtocolCodec codec = null;

        // The content type must match exactly and is case-sensitive, so a value with parameters
        // such as a charset is rejected. A null content type throws NullPointerException here.
        if (contentType.equals("application/vnd.syncml+xml")) {
            try {
                // The classes are loaded by name at run time. Any failure is wrapped in
                // ConfigurationException, including a missing class, a failed cast or an
                // unsupported feature.
                final XmlPullParser parser = (XmlPullParser) (Class.forName(
                        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimplePullParser")
                        .newInstance());
                final XmlSerializer serializer = (XmlSerializer) (Class.forName(
                        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleXmlSerializer")
                        .newInstance());
                // The relaxed feature is set on both parser and serializer before the codec is
                // built.
                parser.setFeature("torsavio.xml.feature.process.relaxed", true);
                serializer.setFeature("torsavio.xml.feature.process.relaxed", true);
                codec = createXmlCodec(parser, serializer);
            } catch (Exception e) {
                throw new ConfigurationException("failed to create parser", e);
            }
        } else if (contentType.equals("application/vnd.syncml+wbxml")) {
            try {
                final XmlPullParser parser = (XmlPullParser) (Class.forName(
                        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlPullParser")
                        .newInstance());
                final XmlSerializer serializer = (XmlSerializer) (Class.forName(
                        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlSerializer")
                        .newInstance());
                parser.setFeature("torsavio.xml.feature.process.relaxed", true);
                serializer.setFeature("torsavio.xml.feature.process.relaxed", true);
                codec = createWbxmlCodec(parser, serializer);
            } catch (Exception e) {
                throw new ConfigurationException("failed to create parser", e);
            }
        } else {
            throw new ConfigurationException("unsupported content type");
        }
        return codec;
    }

    /**
     * create wbxml codec.
     * @param parser - wbxml pull parser
     * @param serializer - wbxml serializer
     * @return wbxml codec instance
     * @throws XmlPullParserException if an error occurs
     */
    protected ProtocolCodec createWbxmlCodec(final XmlPullParser parser, final XmlSerializer serializer) throws
            XmlPullParserException {
        // Only the wbxml path gives the parser and serializer the elements map as a property. The
        // XML path passes it only to the codec. An override must set these properties itself.
        parser.setProperty("torsavio.xml.property.syncml.map", elementsMap);
        serializer.setProperty("torsavio.xml.property.syncml.map", elementsMap);
        // All codecs share the one static elements map, whichever factory instance created them.
        final SyncMLCodecImpl syncMLCodecImpl = new SyncMLCodecImpl(parser, serializer, elementsMap);
        syncMLCodecImpl.setContentType("application/vnd.syncml+wbxml");
        return syncMLCodecImpl;
    }

    /**
     * create xml codec.
     * @param parser - xml pull parser
     * @param serializer - xml serializer
     * @return xml codec instance
     */
    protected ProtocolCodec createXmlCodec(final XmlPullParser parser, final XmlSerializer serializer) {
        final SyncMLCodecImpl syncMLCodecImpl = new SyncMLCodecImpl(parser, serializer, elementsMap);
        syncMLCodecImpl.setContentType("application/vnd.syncml+xml");
        return syncMLCodecImpl;
    }
}
