package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A serializer that can also write raw bytes (WBXML opaque data).
 */
public interface XmlSerializerV2 extends XmlSerializer {

    XmlSerializerV2 opaque(byte[] data) throws IOException;

    default void writeOpaque(byte[] data) throws IOException {
        opaque(data);
    }
}
