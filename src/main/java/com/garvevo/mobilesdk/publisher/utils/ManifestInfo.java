/*
 * Empty class with no fields, methods or constructors declared in it.
 */
package com.garvevo.mobilesdk.publisher.utils;

public class ManifestInfo {

}
