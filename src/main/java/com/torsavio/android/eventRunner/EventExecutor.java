package com.torsavio.android.eventRunner;

import com.torsavio.android.wsg.WsgService;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * The EventExecutor runs events as requests through the bundle context and returns their results.
 */
public class EventExecutor implements EventRunner, BundleActivator {
    /**
     * Null until start runs, so runEvent must not be called before the bundle is started.
     */
    private BundleContext bundleContext;

    /**
     * <p>
     * runEvent sends a request event built from the given event and returns the "results_0" attribute of the
     * resulting parent event.
     * </p>
     *
     * @param event to dispatch
     * @param qos   quality of service
     * @return the "results_0" attribute of the parent event after the event was run.
     */
    @Override
    public final Object runEvent(Event event, int qos) {
        Hashtable<String, Object> attr = event.getAttributes();
        Event requestEvent = new Event(WsgService.REQUEST_TOPIC, qos, attr, event.getPayload());
        bundleContext.sendEvent(requestEvent);
        // The handler that served the request sets its result on the request event's parent;
        // copying that parent lets the caller read the outcome from its own event.
        event.setParent(requestEvent.getParent());

        // If no handler set a parent on the request, this throws NullPointerException.
        return requestEvent.getParent().getAttribute("results_0");
    }

    @Override
    public void start(BundleContext context) throws Exception {
        this.bundleContext = context;

    }

}
