/*
 * Callback with a single no-argument event method to override.
 */
package com.norritix.core;

public abstract class OnEvent {
	public abstract void event();
}
