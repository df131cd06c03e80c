package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The SyncMLCodec implementation class.
 */
public class SyncMLCodecImpl implements ProtocolCodec {

    /**
     * xml pull parser instance.
     */
    protected XmlPullParser parser;

    /**
     * xml serializer instance.
     */
    protected XmlSerializer serializer;

    /**
     * elements map used for encoding and decoding.
     */
    protected ElementsMap elementsMap;

    /**
     * content type.
     */
    protected String contentType;

    /**
     * Constructor.
     * @param parser - xml pull parser
     * @param serializer - xml serializer
     * @param elementsMap - for xml/wbxml encoding
     */
    public SyncMLCodecImpl(final XmlPullParser parser, final XmlSerializer serializer,
                           final ElementsMap elementsMap) {
        this.parser = parser;
        this.serializer = serializer;
        this.elementsMap = elementsMap;
    }

    /**
     * Serialize the SyncML document to an output stream.
     * @param syncMLDocument the <code>SyncMLDocument</code> to serialize
     * @param out the <code>OutputStream</code> to write data to.
     * @param pretty should the encoder write line breaks and indentation in the document
     * @throws ProtocolCodecException if an error occurs
     */
    @Override
    public final void encode(final SyncMLDocument syncMLDocument, final OutputStream out, final boolean pretty)
            throws ProtocolCodecException {
        try {
            // The serializer is shared by this codec instance, so concurrent encodes on one codec
            // would interleave output. The output stream is left open for the caller.
            serializer.setOutput(out, null);
            final SyncMLEncoder encoder = createEncoder(pretty);
            encoder.writeDocument(syncMLDocument);
        } catch (IllegalArgumentException e) {
            throw new ProtocolCodecException("failed to encode", e);
        } catch (IllegalStateException e) {
            throw new ProtocolCodecException("failed to encode", e);
        } catch (IOException e) {
            throw new ProtocolCodecException("failed to encode", e);
        }

    }

    /**
     * Deserialize SyncML data from an input stream.
     * @param in the <code>InputStream</code> to read data from.
     * @return the <code>SyncMLDocument</code> decoded
     * @throws ProtocolCodecException if an error occurs
     */
    @Override
    public final SyncMLDocument decode(final InputStream in) throws ProtocolCodecException {
        try {
            // A null encoding leaves encoding detection to the parser.
            parser.setInput(in, null);
            final SyncMLDecoder decoder = createDecoder();
            // A new decoder is created per call, but it reads through the parser held by this
            // codec.
            return decoder.decodeDocument();
        } catch (XmlPullParserException e) {
            throw new ProtocolCodecException("failed to decode", e);
        } catch (IOException e) {
            throw new ProtocolCodecException("failed to decode", e);
        } finally {
            try {
                // The input is always closed, even when decoding fails. A failure to close is
                // ignored so the original decode exception is not masked.
                in.close();
            } catch (IOException e) { // NOPMD
                /* Ignore exception */
            }
        }
    }

    /**
     * Create decoder instance (wbxml or xml).
     * @return - decoder instance
     */
    protected SyncMLDecoder createDecoder() {
        return new SyncMLDecoder(parser, elementsMap);
    }

    /**
     * Create encoder instance (wbxml or xml).
     * @param pretty - not used
     * @return - create encoder instance
     */
    protected SyncMLEncoder createEncoder(final boolean pretty) {
        // The pretty flag is ignored. The content type is null if setContentType was never called.
        return new SyncMLEncoder(serializer, elementsMap, contentType);
    }

    /**
     * Set content type.
     * @param contentType name
     */
    public final void setContentType(final String contentType) {
        this.contentType = contentType;
    }
}
