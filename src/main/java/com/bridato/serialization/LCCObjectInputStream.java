/*
 * Serializes one model object to UTF-8 XML once, in the constructor, and then serves those bytes
 * one at a time through read() or as a copy through toByteArray(). The object's type name becomes
 * the root element, with the given namespace bound as the default.
 */
package com.bridato.serialization;

import com.bridato.lcc.LCCObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The XML of one model object, written in UTF-8 with the given default namespace, as a stream to
 * send or as bytes.
 */
public class LCCObjectInputStream extends InputStream {
    private final byte[] bytes;
    private int pos;

    public LCCObjectInputStream(XmlPullParserFactory factory, DataModelSerializer serializer, String namespace,
                                LCCObject object) throws Exception {
        XmlSerializer out = factory.newSerializer();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        out.setOutput(buf, "UTF-8");
        out.startDocument("UTF-8", null);
        out.setPrefix("", namespace);
        serializer.serialize(out, object, object.getTypeName(), namespace);
        out.endDocument();
        out.flush();
        bytes = buf.toByteArray();
    }

    public final byte[] toByteArray() {
        // The clone gives the caller its own array, so changing it leaves what read() serves
        // unchanged.
        return bytes.clone();
    }

    @Override
    public int read() throws IOException {
        // Masking to 0..255 makes a byte such as 0xFF read as 255 rather than -1, which would
        // signal the end of the stream.
        return pos < bytes.length ? (bytes[pos++] & 0xff) : -1;
    }
}
