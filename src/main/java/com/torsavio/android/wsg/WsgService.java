/*
 * Receives request events from the bundle framework, runs one network task for each request, and
 * attaches the task's response event to the request as its parent. start must run before
 * handleEvent, because it stores the bundle context and looks up the session manager and log that
 * handleEvent and the tasks read. handleEvent ignores every topic except REQUEST_TOPIC. When no
 * transport service is registered, it builds a failure response with result code 17 itself;
 * otherwise it sets the manager's network settings from the session and asks WsgActions for a task
 * that matches the event type.
 */
package com.torsavio.android.wsg;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.wsgTasks.WsgAbstractTask;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.minonia.android.util.Log;

import java.util.Hashtable;

public class WsgService implements Params, BundleActivator, EventHandler {

    /**
     * Topic names are the class name plus a suffix, e.g.
     * "com.torsavio.android.wsg.WsgService/req".
     */
    public final static String REQUEST_TOPIC = WsgService.class.getName() + "/req";

    public final static String CANCEL_TOPIC = WsgService.class.getName() + "/cancel";

    public final static String RESPONSE_TOPIC = WsgService.class.getName() + "/resp";

    private static final String TAG = WsgService.class.getSimpleName();

    protected Log log;

    private SessionManager sessionManager;

    private BundleContext context;

    @Override
    public void start(final BundleContext context) throws Exception {
        this.context = context;
        sessionManager = (SessionManager)context.getService(SessionManager.class.getName());
        log = (Log)context.getService(Log.class.getName());
    }

    @Override
    public synchronized void handleEvent(final Event event, final ServiceReference service) {

        if (REQUEST_TOPIC.equals(event.getName())) {

            log.verboseFormat(TAG, "WsgService: WSG transaction start");
            boolean isTransportAvailable = true;

            // The transport is only checked for presence and is not otherwise used here.
            final NabTransport transport = (NabTransport)context.getService(NabTransport.class.getName());
            if (transport == null) {
                isTransportAvailable = false;
                final Hashtable<String, Object> product = new Hashtable<String, Object>();
                product.put("resultCode", 17);
                // The request payload is carried over, and 3 is the same value failEvent passes to
                // setPriority on failure.
                final Event parentEvent = new Event(RESPONSE_TOPIC, null, product,
                        3, event.getPayload());
                event.setParent(parentEvent);
            }

            if (isTransportAvailable) {
                WsgAbstractTask task = null;
                final WsgManager wsgManager = (WsgManager)context.getService(WsgManager.class.getName());
                // When the session has no value for a key, the defaults 3, 5 and 110 are used.
                wsgManager.configureNetwork(
                        sessionManager.getInt("network_retries_count_int", 3),
                        sessionManager.getInt("network_retry_delay_int", 5),
                        sessionManager.getInt("network_timeout_int", 110));

                // When createTask returns null, no parent is set and the caller gets no response
                // event.
                task = WsgActions.createTask(event.getType(), this, wsgManager, event.getAttributes());
                if (task != null) {
                    // A saml_document attribute means the response is already at hand, so
                    // executeSaml parses it without a network call. The key is removed afterwards,
                    // so the same attributes table does not take the SAML path again.
                    if (event.getAttributes().containsKey("saml_document")) {
                        event.setParent(task.executeSaml(
                                (ProgressListener)event.getPayload(), event.getType()));
                        event.getAttributes().remove("saml_document");
                    } else {
                        event.setParent(
                                task.execute((ProgressListener)event.getPayload(), event.getType()));
                    }
                }
            }
        }
    }

    /**
     * WsgAbstractTask reads the session manager and context back through these two getters.
     */
    public final SessionManager getSessionManager() {
        return sessionManager;
    }

    public final BundleContext getBundleContext() {
        return context;
    }
}
