/*
 * On determineGED, asks SupportedAccountsService whether the device is a Google Experience Device
 * and stores the answer in the session; any other event is ignored.
 */
package com.torsavio.android.handler.googleExperianceDevice;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/*
#########################################################################
# Handler <GedDetectionHandler>
# 
# The class GedDetectionHandler 'fetches if the device is Google Experience Device
# using the SupportedAccountsService'
#
#########################################################################
*/
public class GedDetectionHandler extends AbstractHandler {

	private static final String LOG_TAG = GedDetectionHandler.class
			.getSimpleName();

	public GedDetectionHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		log.debug(LOG_TAG, "GED detection handler");
		if ("sp/action/determineGED".equals(event.getName())) {
			final boolean flag = ((SupportedAccountsService) bundleContext
					.getService(SupportedAccountsService.class.getName()))
					.isGedDevice();
			// The flag outlives the event under is_Device_GED. WsgProvisionHandler posts
			// determineGED before each account summary fetch, so this value is refreshed then.
			this.getSession().put("is_Device_GED", flag);
		}
	}
}
