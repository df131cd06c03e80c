/*
 * Empty interface that declares no methods or constants for implementers to provide.
 */
package com.garvevo.mobilesdk.publisher.vast;

public interface GarvevoVastModelProviderCallback {

}
