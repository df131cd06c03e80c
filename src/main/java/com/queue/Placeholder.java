/*
 * Declares an empty class with no fields or methods.
 */
package com.queue;

public class Placeholder {
}
