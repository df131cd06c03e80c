package com.torsavio.dsp.service.event;

import com.torsavio.dsp.framework.ServiceReference;

/**
 * A service registered under this name with an "event.topics" property receives the events whose
 * names start with one of its topics.
 */
public interface EventHandler {

    void handleEvent(Event event, ServiceReference reference);
}
