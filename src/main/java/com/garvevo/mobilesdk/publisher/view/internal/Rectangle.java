/*
 * Empty class with no fields, methods or constructors declared in it.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

public class Rectangle {

}
