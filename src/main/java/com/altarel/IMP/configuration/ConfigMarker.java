/*
 * Declares no members, so implementing it only tags a type.
 */
package com.altarel.IMP.configuration;

public interface ConfigMarker {
}
