/*
 * Converts SyncML documents from an input stream and to an output stream, with a verbosity flag
 * for encoding.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.InputStream;
import java.io.OutputStream;

public interface ProtocolCodec {

    SyncMLDocument decode(final InputStream input) throws ProtocolCodecException;

    void encode(SyncMLDocument doc, OutputStream output, boolean verboseEncoding) throws ProtocolCodecException;

}
