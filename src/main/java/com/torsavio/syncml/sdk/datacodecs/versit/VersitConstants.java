/*
 * Marker interface with no members; VersitUtils implements it.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

public interface VersitConstants {
}
