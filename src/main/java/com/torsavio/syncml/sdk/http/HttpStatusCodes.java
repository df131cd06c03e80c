/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package com.torsavio.syncml.sdk.http;

public interface HttpStatusCodes {
}
