package com.torsavio.android.eventRunner;

import com.torsavio.dsp.service.event.Event;

/**
 * <p>The EventRunner is a reusable convenience object for running events and returning their results.
 * </p>
 */
public interface EventRunner {

    /**
     * <p>
     * runEvent should run the event given and return the result data of the parent event after running the
     * event.
     * </p>
     *
     * @param event to dispatch
     * @param qos   quality of service
     * @return the parent event's result data after the event was run.
     */
    Object runEvent(Event event, int qos);


    /**
     * Same as runEvent.
     */
    default Object runTask(Event event, int qos) {
        return runEvent(event, qos);
    }

    default Object execute(Event event, int qos) {
        return runEvent(event, qos);
    }

    default Object run(Event event, int qos) {
        return runEvent(event, qos);
    }
}
