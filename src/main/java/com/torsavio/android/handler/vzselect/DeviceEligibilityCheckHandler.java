/*
 * Routes two action events to the inherited event runner, each with its own fixed numeric
 * argument, and turns a failed eligibility run into an exception. Any other event name matches
 * neither branch and is ignored.
 */
package com.torsavio.android.handler.vzselect;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
*
*	The event handler for "checking device eligibility" action
*
*/
public class DeviceEligibilityCheckHandler extends AbstractWsgHandler{

	private static final String logTag = DeviceEligibilityCheckHandler.class.getSimpleName();

	public DeviceEligibilityCheckHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference service_reference) throws Exception {
		log.debug(logTag, "The Event topic is %s", event.getName());
		if (event.getName().equals(
				"sp/action/deviceEligibility")) {
			eventRunner.run(event, 19);
			// After the run, a nonzero priority on the parent event marks failure, and the cast
			// requires the parent's "resultCode" attribute to hold an Integer.
			if (event.getParent().getPriority() != 0) {
				throw new SyncPlatformServiceException(
						(Integer) event.getParent().getAttribute("resultCode"));
			}
		} else if (event.getName().equals(
				"sp/action/deviceNotify")) {
			eventRunner.run(event, 9);
		}
	}
}
