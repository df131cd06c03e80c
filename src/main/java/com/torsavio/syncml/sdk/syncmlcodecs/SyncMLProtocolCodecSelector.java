/*
 * Picks a codec factory from the configured SyncML version, 1 or 2, and passes the initial version
 * string through to it. Any other number fails with ConfigurationException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

public class SyncMLProtocolCodecSelector implements ProtocolCodecFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public final ProtocolCodec createCodec(String initSyncMLVersion, int serviceConfigSyncMLVersion)
            throws ConfigurationException {
        final ProtocolCodec result;
        if (1 == serviceConfigSyncMLVersion) {
            result = new ProtocolCodecFactorySyncML().createCodec(initSyncMLVersion);
        } else if (2 == serviceConfigSyncMLVersion) {
            result = new ProtocolCodecFactorySyncML12().createCodec(initSyncMLVersion);
        } else {
            // Example: a configured version of 3, or of 0, ends here, and no codec is created.
            throw new ConfigurationException("unsupported SyncML version");
        }

        return result;
    }

}
