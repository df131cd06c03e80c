package com.torsavio.dsp.framework;

/**
 * A registered service that makes instances by key (see ServiceReference.getProperty).
 */
public interface ServiceInstanceFactory {

    Object getInstance(String key);

    Object getInstance(String key, String defaultValue);
}
