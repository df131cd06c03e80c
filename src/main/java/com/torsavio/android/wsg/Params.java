/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package com.torsavio.android.wsg;

public interface Params {
}
