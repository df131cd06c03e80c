package com.torsavio.dsp.service.systeminfo;

/**
 * Answers system properties by key, or null for a key it does not know.
 */
public interface SystemInfo {

    String getProperty(String key);
}
