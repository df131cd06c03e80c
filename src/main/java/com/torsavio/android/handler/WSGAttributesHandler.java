/*
 * Routes three WSG endpoint event names to the event runner, each with its own argument. For
 * getEndpoints it takes the largest "contacts" value across the auth, calendar and note endpoint
 * maps. It then replaces the parent event's attributes with that value and, where it applies, a
 * mapped result code. Any other event name does nothing after the log line.
 */
package com.torsavio.android.handler;

import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class WSGAttributesHandler extends AbstractWsgHandler {

    private static final String TAG = WSGAttributesHandler.class.getSimpleName();

    public WSGAttributesHandler() {
        super("sp/action/wsg/modifyEndpoints");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference service) throws Exception {

        log.info(TAG, "event topic is %s", event.getName());

        Event parentEvent;
        Endpoints endpoints;
        Hashtable<String, Object> attrs;
        
        switch (event.getName()) {
            case "sp/action/wsg/modifyEndpoints":
                // The runner leaves its result as the event's parent, which is read back here.
                eventRunner.execute(event, 7);
                parentEvent = event.getParent();
                event.setParent(parentEvent);
                break;

            case "sp/action/wsg/addEndpoints":
                eventRunner.execute(event, 6);
                parentEvent = event.getParent();
                event.setParent(parentEvent);
                break;

            case "sp/action/wsg/getEndpoints":

                // The runner's return value is cast to Endpoints. A null result leaves the new
                // attributes without a contacts entry.
                endpoints = (Endpoints) eventRunner.execute(event, 5);

                parentEvent = event.getParent();
                attrs = new Hashtable<String, Object>();
                if (endpoints != null) {
                    // Each map's "contacts" value is parsed as an int. A null map or missing key
                    // leaves 0, and a non-numeric value throws NumberFormatException.
                    int contactVersion = 0;
                    int noteVersion = 0;
                    int calVersion = 0;

                    // check the max version in response
                    if (endpoints.getAuthEndpoints() != null
                            && endpoints.getAuthEndpoints().containsKey("contacts")
                            && endpoints.getAuthEndpoints().get("contacts") != null) {

                        contactVersion = Integer.parseInt(endpoints.getAuthEndpoints()
                                .get("contacts"));
                    }
                    if (endpoints.getCalendarEndpoints() != null
                            && endpoints.getCalendarEndpoints().containsKey("contacts")
                            && endpoints.getCalendarEndpoints().get("contacts") != null) {
                        calVersion = Integer.parseInt(endpoints.getCalendarEndpoints()
                                .get("contacts"));
                    }
                    if (endpoints.getNoteEndpoints() != null
                            && endpoints.getNoteEndpoints().containsKey("contacts")
                            && endpoints.getNoteEndpoints().get("contacts") != null) {
                        noteVersion = Integer.parseInt(endpoints.getNoteEndpoints()
                                .get("contacts"));
                    }

                    // Keeps the largest of the three values, with ties going to the earlier one.
                    // For example, contacts 2, calendar 5 and note 3 store 5. One of the branches
                    // always matches.
                    if (contactVersion >= calVersion && contactVersion >= noteVersion) {
                        attrs.put("contacts", contactVersion);
                    } else if (calVersion >= contactVersion && calVersion >= noteVersion) {
                        attrs.put("contacts", calVersion);
                    } else if (noteVersion >= contactVersion && noteVersion >= calVersion) {
                        attrs.put("contacts", noteVersion);
                    }
                }
                // On a non-zero priority, result code 10006 is stored as 433. Any other result
                // code is dropped, because the new table replaces the parent's attributes.
                if (parentEvent.getPriority() != 0) {
                    Hashtable<String, Object> params = parentEvent.getAttributes();
                    if (params != null && params.containsKey("resultCode")) {
                        if (10006 == ((Integer) params
                                .get("resultCode")).intValue()) {
                            attrs.put("resultCode", 433);
                        }
                    }
                }

                // Every earlier parent attribute is discarded; only the contacts value and the
                // mapped result code remain.
                parentEvent.setAttributes(attrs);
                event.setParent(parentEvent);
                break;
        }

    }

}
