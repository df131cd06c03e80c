/*
 * An empty interface: implementing it brings in no members at all.
 */
package com.torsavio.android.xml.handler;

public interface WSGApiFields {
}
