/*
 * Handles three event names. An SMS broadcast and an alarm notification each post a
 * "sp/action/clientSync" event whose map carries a sync type. A "sp/action/sync" event records its
 * sync type in the session. Sync types go under the "com.torsavio" sync-type extra key, and
 * account names go under the "com.minonia" account extra key.
 */
package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncSettings;

import java.util.Hashtable;

/**
 * Turns an SMS broadcast or a schedule alarm into a client sync request, and records the sync type
 * when a sync starts.
 */
public class NotificationHandler extends AbstractHandler {
	private static final String TAG = NotificationHandler.class.getSimpleName();

    public NotificationHandler() {
        super("com.torsavio.android.sync.extra.SYNC_TYPE");
    }

    @Override
    protected void handleEventInternal(Event event,
			ServiceReference serviceReference) throws Exception {
    	if ("sp/broadcast/sms".equals(event.getName())) {
    		
    		String phoneNumber = readStringFromSessionPrefs("phoneNumber");
    		// SMS-triggered requests use the SIRP sync type, and the account name comes from the
    		// session's phone number.
    		Integer SYNC_TYPE = SyncSettings.InfoSIRP.SYNC_TYPE;

    		// The payload is cast to ProgressListener and forwarded unchanged as the client sync
    		// payload.
    		ProgressListener perf = (ProgressListener) event.getPayload();

    		Hashtable<String, Object> map = new Hashtable<String, Object>();
    		map.put("com.torsavio.android.sync.extra.SYNC_TYPE", SYNC_TYPE);
    		
    		if(SYNC_TYPE.equals(SyncSettings.InfoSIRP.SYNC_TYPE)) {
    			map.put("com.minonia.android.sync.extra.ACCOUNT_NAME", phoneNumber);
    		}
    		
    		Event clientSync = new Event( "sp/action/clientSync", null, map, perf);

    		bundleContext.postEvent(clientSync);
    		
    	} else if ("sp/broadcast/alarmNotification".equals(event.getName())) {
    		// The sync schedule's alarm asks the app for an app-initiated sync of its account.
    		Hashtable<String, Object> map = new Hashtable<String, Object>();
    		map.put("com.torsavio.android.sync.extra.SYNC_TYPE", SyncSettings.InfoSIRP.APP_INITIATED);
    		// The account name is optional; without it, the map carries only the sync type.
    		Object accountName = event.getAttribute("accountName");
    		if (accountName != null) {
    			map.put("com.minonia.android.sync.extra.ACCOUNT_NAME", accountName);
    		}
    		bundleContext.postEvent(new Event("sp/action/clientSync", null, map, null));
    	} else if ("sp/action/sync".equals(event.getName())) {
    		Object syncType = event.getAttribute("com.torsavio.android.sync.extra.SYNC_TYPE");
    		// Only a SIRP sync sets syncTypeInProgress. The initiator ID is stored for every sync
    		// event, and that requires the attribute to be an Integer.
    		if(SyncSettings.InfoSIRP.SYNC_TYPE.equals(syncType)) { //Set SIRP In Progress Flag
    			getSession().putInt("syncTypeInProgress", SyncSettings.InfoSIRP.SYNC_TYPE.intValue());
    		}
    		log.d(TAG, "NotificationHandler|SYNC: "+syncType);
    		getSession().putInt("smSyncInitiatorID", ((Integer)syncType).intValue());
    	}
    }
}
