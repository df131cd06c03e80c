/*
 * Forwards events named sp/action/sendevents to the event runner with the argument 18. Any other
 * event name only produces the log line.
 */
package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class SendUserEventHandler extends AbstractWsgHandler
{

    private static final String TAG = SendUserEventHandler.class.getSimpleName();

    public SendUserEventHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference service) throws Exception {

       log.info(TAG, "Wsg call for Sending User Event- Action is WSG_SEND_EVENT_TOS_UPDATE ");

       if (event.getName().equals("sp/action/sendevents")) {
            eventRunner.execute(event, 18);
        }
    }

}
