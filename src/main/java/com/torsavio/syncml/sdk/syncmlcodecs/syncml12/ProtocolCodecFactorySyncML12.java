/*
 * Builds SyncML 1.2 codecs for the XML and WBXML content types, while the choice between the two
 * and createCodec come from the inherited factory. Both kinds are SyncMLCodecImpl12 instances
 * built on one shared 1.2 elements map, and each is stamped with the content type it handles.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Creates the SyncML 1.2 codecs (XML or WBXML by content type), over the 1.2 elements map.
 */
public class ProtocolCodecFactorySyncML12 extends ProtocolCodecFactorySyncML {

    /**
     * One static table shared by every codec this factory makes, constructed with the argument 2
     * for the 1.2 version.
     */
    private static final ElementsMap elementsMap12 = new SyncMLElements(2);

    /**
     * Same as createCodec.
     */
    public final ProtocolCodec getCodec(String contentType) throws ConfigurationException {
        return createCodec(contentType);
    }

    @Override
    protected ProtocolCodec createWbxmlCodec(XmlPullParser parser, XmlSerializer serializer) throws XmlPullParserException {
        // WBXML carries tags as tokens, so the parser and the serializer both get the table as a
        // property to map tokens and names; the XML codec below does not set it.
        parser.setProperty("torsavio.xml.property.syncml.map", elementsMap12);
        serializer.setProperty("torsavio.xml.property.syncml.map", elementsMap12);
        SyncMLCodecImpl12 codec = new SyncMLCodecImpl12(parser, serializer, elementsMap12);
        codec.setContentType("application/vnd.syncml+wbxml");
        return codec;
    }

    @Override
    protected ProtocolCodec createXmlCodec(XmlPullParser parser, XmlSerializer serializer) {
        SyncMLCodecImpl12 codec = new SyncMLCodecImpl12(parser, serializer, elementsMap12);
        codec.setContentType("application/vnd.syncml+xml");
        return codec;
    }
}
