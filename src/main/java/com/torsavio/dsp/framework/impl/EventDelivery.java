package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.event.Event;

/**
 * Runnable that posts an event through the event admin.
 */
class EventDelivery implements Runnable
{
    Event event;

    EventAdminImpl admin;

    @Override
    public void run()
    {
        // Posts synchronously on whichever thread runs this. Both fields must be set first.
        admin.postEvent(event);
    }
}
