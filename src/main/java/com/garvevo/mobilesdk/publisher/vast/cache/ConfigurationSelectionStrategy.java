/*
 * Empty interface with no methods, so implementers have nothing to provide.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

public interface ConfigurationSelectionStrategy {

}
