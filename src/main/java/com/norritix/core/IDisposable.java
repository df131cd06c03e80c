package com.norritix.core;

/**
 * Implemented by classes that need explicit teardown through dispose().
 */
public interface IDisposable {
	/**
	 * Disposes the current class
	 */
	void dispose();
}
