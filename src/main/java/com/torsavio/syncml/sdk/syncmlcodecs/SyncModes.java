package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Sync modes.
 */
public interface SyncModes {
}
