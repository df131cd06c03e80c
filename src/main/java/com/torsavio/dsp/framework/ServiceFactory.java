package com.torsavio.dsp.framework;

/**
 * A registered service that hands out a service object on every lookup.
 */
public interface ServiceFactory {

    Object getService();
}
