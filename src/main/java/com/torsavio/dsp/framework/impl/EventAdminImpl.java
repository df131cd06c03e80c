/*
 * Delivers an event at once, on the caller's thread, to registered EventHandler services, visiting
 * them in registry order (highest ranking first, then lowest service id). A handler receives the
 * event only when it passes a parent-priority filter and one of its "event.topics" entries is a
 * prefix of the event name. start must run before postEvent because the stored context supplies
 * the handler list.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;

public class EventAdminImpl implements BundleActivator, EventAdmin
{
    private BundleContext context;

    @Override
    public void start(BundleContext context) throws Exception
    {
        this.context = context;
    }

    @Override
    public final void postEvent(Event event)
    {
        ServiceReference[] refs = context.getServiceReferences(EventHandler.class.getName());

        for (ServiceReference sref : refs)
        {
            // A handler passes when its "event.handle.fail.events" attribute is Boolean TRUE, or
            // when the event has no parent or its parent has priority 0; for example, a parent
            // with priority 3 reaches only handlers that carry the flag.
            final boolean mustHandle = Boolean.TRUE.equals(sref.getAttribute("event.handle.fail.events"))
                    || (!(event.getParent() != null && event.getParent().getPriority() != 0));

            if (mustHandle)
            {
                String eventName = event.getName();
                boolean topicMatches = false;
                // The attribute must be a String[] or the cast throws, and a handler without it
                // never receives events.
                String[] topics = (String[]) sref.getAttribute("event.topics");

                if (topics != null)
                {
                    for (int i = 0; i < topics.length && !topicMatches; ++i)
                    {
                        String topic = topics[i];

                        // Matching is by prefix, so topic "a/b" matches both "a/b/c" and "a/bc",
                        // and an empty topic matches every event.
                        if (eventName.startsWith(topic))
                        {
                            topicMatches = true;
                        }
                    }
                }

                if (topicMatches)
                {
                    ((EventHandler) sref.getService2()).handleEvent(event, sref);
                }
            }
        }
    }
}
