/*
 * An empty class with no fields or methods to use.
 */
package com.torsavio.syncml.sdk.core;

public class ErrorCodeConstants {
}
