package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * Makes the protocol codec for a content type and a configured SyncML version.
 */
public interface ProtocolCodecFactory {

    ProtocolCodec createCodec(String contentType, int syncMLVersion) throws ConfigurationException;
}
