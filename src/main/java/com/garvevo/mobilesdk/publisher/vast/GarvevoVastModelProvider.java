/*
 * Holds only a private static logger tied to this class, with no other members.
 */
package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class GarvevoVastModelProvider {

    private static final SDKLogger logger = SDKLogger.getLogger(GarvevoVastModelProvider.class);

}
