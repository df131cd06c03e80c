package com.torsavio.dsp.service.event;

/**
 * Delivers events to the registered event handlers whose topics match.
 */
public interface EventAdmin {

    void postEvent(Event event);
}
