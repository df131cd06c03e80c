package com.torsavio.dsp.framework;

/**
 * A marker interface for service listeners.
 */
public interface ServiceListener {

}
