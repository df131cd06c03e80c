/*
 * Declares an empty interface in the queue package.
 */
package com.queue;

public interface QueueHook {
}
