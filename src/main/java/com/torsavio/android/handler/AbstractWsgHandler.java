/*
 * Adds a cancel path and small shared checks to AbstractHandler for WSG handlers. A cancel event
 * is forwarded on the cancel topic, and the normal handling is skipped.
 */
package com.torsavio.android.handler;

import com.torsavio.android.wsg.WsgService;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * AbstractWsgHandler overrides
 * {@link com.torsavio.android.handler.AbstractHandler#handleEvent} to enable cancellation
 * of subEvents using {@link com.torsavio.android.wsg.WsgService#CANCEL_TOPIC}
 */
public abstract class AbstractWsgHandler extends AbstractHandler {

    public AbstractWsgHandler(String responseTopic) {
        super(responseTopic);
    }

    @Override
    public void handleEvent(Event event, ServiceReference ref) {
        // A cancel never reaches super.handleEvent, so handleEventInternal and the error mapping
        // do not run, and no parent is set or renamed.
        if ("sp/action/cancel".equals(event.getName())) {
            bundleContext.sendEvent(new Event(WsgService.CANCEL_TOPIC, null, null, event.getPayload()));
        } else {
            super.handleEvent(event, ref);
        }
    }

    public boolean checkForNullandLength(String stringArg) {
        return null != stringArg && !stringArg.isEmpty();
    }

    /**
     * Stops at the first null or empty argument. An empty argument list returns true.
     */
    public boolean checkForNullandLength(String... stringArgs) {
        boolean response = true;
        for (String arg : stringArgs) {
            response = checkForNullandLength(arg);
            if (!response)
                break;
        }
        return response;
    }

    /**
     * Priority 0 means success, while handleException marks failures with priority 3.
     */
    public boolean isTheEventSuccessFull(Event event) {
        return (event.getPriority() == 0);
    }

    public boolean isTheSubEventSuccessFull(Event subEvent) {
        // The sub-event must already have a parent, or this throws a NullPointerException.
        return (subEvent.getParent().getPriority() == 0);
    }

}
