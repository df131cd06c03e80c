/*
 * Routes an applySettings request to a more specific action event. A PROVIDER_URI under the
 * dataclass settings URI goes to applyDataclassSettings, and one under the settings table URI goes
 * to applyTableSettingsChanges. Without a URI, a sync or WSG URL attribute sends the request to
 * applyUrlChanges. Other input fails with code 3 for an unmatched URI, or code 2 when there is
 * neither a URI nor a URL.
 */
package com.torsavio.android.sync.service.impl.handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class ApplySettingsHandler extends AbstractHandler {
    public ApplySettingsHandler() {
        super("sp/action/applySettings/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        Object obj = event.getAttribute("PROVIDER_URI");
        if (obj != null) {
            String uri = obj.toString();
            // Matching is by string prefix, so any URI below the dataclass settings content URI,
            // including one with an appended path, takes this branch.
            if (uri.startsWith(Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
                sendEvent("sp/action/applyDataclassSettings", event);
            }
            else if (uri.startsWith(Settings.SettingsTable.CONTENT_URI.toString()))
                sendEvent("sp/action/applyTableSettingsChanges", event);
            else
                throw new SyncPlatformServiceException(3);
        }
        else if ((event.getAttribute("sm_connection_url") != null) || (event.getAttribute("wsg_connection_url") != null))
            sendEvent("sp/action/applyUrlChanges", event);
        else
            throw new SyncPlatformServiceException(2);
    }

    private void sendEvent(String eventName, Event parentEvent)
    {
        // The new event shares the source, attributes and payload of the incoming one.
        Event event = new Event(eventName, parentEvent.getSource(), parentEvent.getAttributes(), parentEvent.getPayload());

        this.bundleContext.postEvent(event);
        // The posted event's parent, as it stands when postEvent returns, is copied onto the
        // incoming event. A parent set by the new event's handlers is thus passed back on the
        // original event.
        parentEvent.setParent(event.getParent());
    }
}
