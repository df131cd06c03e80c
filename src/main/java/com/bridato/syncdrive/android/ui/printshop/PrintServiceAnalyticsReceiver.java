/*
 * Broadcast receiver that turns print-service analytics broadcasts into analytics events. For the
 * one action it handles, it reads the event label from the extras and looks up the matching event
 * in PrintServiceEventUtil's table. It then sends each parameter map that event builds from the
 * extras to Analytics under the event's description. Labels with no mapping are logged and
 * dropped.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PrintServiceAnalyticsReceiver extends InjectedBroadcastReceiver{

	@Inject
	protected Analytics clientAnalytics;
	@Inject
	protected Log log;
	@Inject
	protected PrintServiceEventUtil printServiceEventUtil;

    @Override
    public void onReceive(Context context, Intent intent) {
    	// clientAnalytics, log and printServiceEventUtil are set only through injection, and they
    	// must be filled before the lines below use them.
    	super.onReceive(context, intent);
    	String action = intent.getAction();
    	Bundle extras = intent.getExtras();

    	if (action.equals("com.elsadex.libs.spa.Analytics.Event")) {
    		final String eventLabel = extras.getString("FUJI_ANALYTICS_EVENT");
    		log.verboseFormat("PrintServiceAnalyticsReceiver", "PrintService Event receiver:  attempt to process event [%s]", eventLabel);

    		final PrintServiceEventUtil.PrintSvcLocalyticsEvent event = printServiceEventUtil.getEvents().get(eventLabel);

    		if (event == null) {
    			// there is no mapping we want
    			log.error("PrintServiceAnalyticsReceiver", "Event [%s] not found in mapping!  Cannot process event.  This could be an event we don't plan to handle.", eventLabel);
    		} else {
    			// build the list of param maps for the event
    			List<Map<String,String>> paramBuckets = event.buildParams(extras);
    			// buildParams returns a list holding exactly one map, so each mapped event
    			// produces a single trackEventWithParams call.
    			for (Map<String,String> paramBucket : paramBuckets) {
    				// send each param bucket up to clientAnalytics
    				clientAnalytics.trackEventWithParams(event.description, paramBucket);
    			}
    		}
    	} else {
    		// unknown action
    		log.verboseFormat("PrintServiceAnalyticsReceiver", "PrintService Event receiver:  action is %s", action);
    	}
    }

}
