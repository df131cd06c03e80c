/*
 * Exposes the sync service's remote operations by turning each request into a SyncOperation that
 * carries an event topic, the caller's property map and an executor queue name. The constructor
 * builds a Framework, registers services on it through SystemRegistration and copies a stored
 * token into shared preferences. Every operation then reaches services through that framework's
 * BundleContext. The do* methods return operations that have not been started, while processEvent
 * starts its own operations at once. The session flags syncTypeInProgress and smsEventInProgress,
 * shared with SyncOperation, decide whether an incoming SMS broadcast is dropped.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.glue.dao.contacts.ContactsToSync;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.framework.impl.Framework;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.util.Hashtable;
import java.util.Map;

import javax.inject.Inject;

public class SyncManagerImpl implements ISyncManager, Params, BundleListener {
	protected final Log log;
	/**
	 * initialTabletProps inserts this between the second and third dot-separated parts of the
	 * stored device model, and also uses it to detect a model that already has it.
	 */
	private static final String DEVICE_TABLET_PLATFORM_PREFIX= ".tablet.";
	private static final String LOG_TAG; 
	private static final String SYNC_SPECIFIC_QUEUE = "SyncSpecificQueue";
	private static final String WSG_GET_CONTACT_SPECIFIC_QUEUE = "WsgGetContactSpecificQueue";
	private static final String GENERAL_QUEUE_NAME = "GeneralQueue";
	private static final String SPECIFIC_QUEUE_PREFIX = "specificQueue_";
	/**
	 * Created in the constructor; its context is the BundleContext handed to every SyncOperation
	 * and to ContactsToSync.
	 */
	private SystemBundle fSystem;
	private Context context;

	static {
		LOG_TAG = SyncManagerImpl.class.getSimpleName();
	}

	@Inject
	public SyncManagerImpl(Context context, Log log, Analytics analytics,
			Encryption encryption) throws Exception {
		super();
		this.log = log;
		this.context = context;
		fSystem = new Framework();
		// SyncOperation later fetches Log, SessionManager, Context and ExecutorService from this
		// framework's context, so those lookups depend on what is registered here.
		SystemRegistration.initServices(fSystem, this.context, this,
				log, analytics, encryption);
		copyTokenFromSessionToSharedPref(context);

	}
	
	/**
	 * Copies the session's nabToken into the private ch_prefs file under nab_token. It writes only
	 * when that file already holds a non-empty phoneNumber and the session token is non-empty;
	 * otherwise nothing changes. apply() writes asynchronously.
	 */
	private void copyTokenFromSessionToSharedPref(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
		final String phoneNumber = prefs.getString("phoneNumber", "");

		if (!TextUtils.isEmpty(phoneNumber)) {
			final SessionManagerImpl sessionManager = new SessionManagerImpl(context);
			final String token = sessionManager.getString("nabToken", "");
			if(!TextUtils.isEmpty(token))
				prefs.edit().putString("nab_token", token).apply();
		}

	}

	private BundleContext getBundleContext() {
		return fSystem.getContext();
	}

	/**
	 * Like the other do* methods, this returns an operation that has not been queued until the
	 * caller calls start(), although its constructor has already taken a wake lock.
	 */
	@Override
	public IOperation doApplySettings(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/applySettings", properties, accountName);		
	}

	@Override
	public IOperation doProvision(Map properties) {
		log.verboseFormat(LOG_TAG, "doProvision()");
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/wsgProvision", properties, accountName);
	}

	@Override
	public IOperation doResetApp(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/reset", properties, accountName);
		

	}

	/**
	 * Always runs on the sync-specific queue, whatever accountName holds. A given listener is
	 * wrapped so that only onProgress reaches it, and a null map is replaced by a Hashtable to
	 * carry it. With no listener a null map passes through unchanged, and SyncOperation
	 * substitutes an empty map.
	 */
	@Override
	public IOperation doSynchronize(Map properties, ISyncProgressListener listener) {
		if (listener != null) {
			if (properties == null) {
				properties = new Hashtable<String, Object>();
			}
			final ProgressListenerMapping syncListener = new ProgressListenerMapping(listener);

			// The put goes into the caller's own map; SyncOperation copies it only afterwards.
			properties.put("syncProgressListener", syncListener);
		}

		return new SyncOperation(getBundleContext(), "sp/action/sync", properties, SYNC_SPECIFIC_QUEUE);
	}

	@Override
	public IOperation doUpdateAccount(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/wsg/updateAccount", properties, accountName);
	}

	/**
	 * When device_tablet_type is present and true, the stored device model is rewritten to its
	 * tablet form before the operation is built. The value must be a Boolean, because it is cast
	 * and unboxed.
	 */
	@Override
	public IOperation doGetAccountSummary(Map properties) {
		if (properties != null) {
			if (properties.containsKey("device_tablet_type")) {
				final boolean isTabletDevice = (Boolean) properties.get("device_tablet_type");
				if (isTabletDevice) {
					initialTabletProps();
				}
			}
		} 
		String accountName = getQueueName(properties);		
		return new SyncOperation(getBundleContext(), "sp/action/accountSummary", properties, accountName);

	}

	/**
	 * Marks the session as a tablet and rewrites syncplatform_device_model unless it already
	 * contains ".tablet.". The model needs at least three dot-separated parts: "a.b.c" becomes
	 * "a.b.tablet.c", "a.b.c.d" loses its fourth part, and fewer than three parts, including an
	 * empty model, throw ArrayIndexOutOfBoundsException.
	 */
	void initialTabletProps(){
		final SessionManager sessionManager = new SessionManagerImpl(context);
		sessionManager.putBoolean("device_tablet_type", true);
		final String deviceType = sessionManager.getString("syncplatform_device_model", "");
		if (!deviceType.contains(DEVICE_TABLET_PLATFORM_PREFIX)){
			final String[] deviceArray = deviceType.split("\\.");
			final StringBuilder deviceTypeBuilder = new StringBuilder();
			deviceTypeBuilder.append(deviceArray[0])
			.append(".")
			.append(deviceArray[1])
			.append(DEVICE_TABLET_PLATFORM_PREFIX)
			.append(deviceArray[2]);

			sessionManager.putString("syncplatform_device_model",
					deviceTypeBuilder.toString());
		}
	}

	@Override
	public IOperation doGetLastSyncStatus(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/wsg/getEndpoints", properties, accountName);

	}

	/**
	 * Uses a fixed queue of its own, so accountName does not affect where this operation runs.
	 */
	@Override
	public IOperation doGetCloudContacts(Map properties) {
		return new SyncOperation(getBundleContext(), "sp/action/getCloudContacts", properties, WSG_GET_CONTACT_SPECIFIC_QUEUE);
	}

	/**
	 * Performs the same tablet check as doGetAccountSummary before building the operation.
	 */
	@Override
	public IOperation doGetTokens(Map properties) {
		if (properties != null) {
			if (properties.containsKey("device_tablet_type")) {
				final boolean isTabletDevice = (Boolean) properties.get("device_tablet_type");
				if (isTabletDevice) {
					initialTabletProps();
				}
			}
		} 
		String accountName = getQueueName(properties);		
		return new SyncOperation(getBundleContext(), "sp/action/getTokens", properties, accountName);		
	}

	@Override
	public IOperation doGroupsAdd(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/groupsAdd",
				properties, accountName);		
	}

	@Override
	public IOperation doGroupsDelete(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/groupsDelete", properties,
				accountName);		
	}

	@Override
	public IOperation doGroupsAddContact(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/groupsAddContact",
				properties, accountName);		
	}

	@Override
	public IOperation doGroupsDeleteContact(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/groupsDeleteContact",
				properties, accountName);		
	}

	@Override
	public IOperation doModifyCloudContact(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/modifyContact",
				properties, accountName);			
	}

	@Override	
	public IOperation doGetGroups(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/getGroups", properties,
				accountName);			
	}
	@Override
	public IOperation sendUserEvent(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/sendevents", properties, accountName);		
	}
	

	@Override
	public IOperation doGetAccountProperties(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(
				getBundleContext(), "sp/action/getAccountProperties", properties, accountName);
	}

	@Override
	public IOperation deviceEligibilityCheck(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/deviceEligibility", properties, accountName);	
	}

	@Override
	public IOperation registerDeviceForGcm(Map properties) {		
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/deviceNotify", properties, accountName);	
	}

	@Override
	public IOperation doGetAccountInfo(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(
				getBundleContext(), "sp/action/getAccountInfo", properties, accountName);
	}

	@Override
	public IOperation doLinkAccounts(Map properties) {
		final String accountName = getQueueName(properties);	
		return new SyncOperation(
				getBundleContext(), "sp/action/linkAccount", properties, accountName);
	}

	@Override
	public IOperation doModifyEndpoints(Map properties) {
		String accountName = getQueueName(properties);		
		return new SyncOperation(getBundleContext(), "sp/action/wsg/modifyEndpoints", properties, accountName);
	}

	/**
	 * Unlike the do* methods, each branch starts its operation immediately and logs, rather than
	 * throws, any exception from start(). An SMS broadcast runs only when smsEventInProgress is
	 * -1, and that field is then set to 1. SyncOperation.updateSessionManager sets it back to -1
	 * when an sp/action/sync operation completes or is cancelled.
	 */
	@Override
	public void processEvent(String eventTopic, Map<String, Object> properties) {
		if(!rejectOperation(eventTopic)) {
			if("sp/broadcast/sms".equals(eventTopic)){			
				SessionManager sessionManager	= new SessionManagerImpl(context);
				int syncTypeInProgress = sessionManager.getInt("syncTypeInProgress", -1);	
				int smsEventInProgress = sessionManager.getInt("smsEventInProgress", -1);					
				// Any value other than -1, such as the 1 that SyncOperation.fireCommunicating
				// stores, drops the SMS broadcast without starting anything.
				if(-1!=syncTypeInProgress){
					return;					
				}else{
					if(-1==smsEventInProgress){
						sessionManager.putInt("smsEventInProgress", 1);
						//SMS event only processed
						final BundleContext bundleContext = getBundleContext();
						String accountName = getQueueName(properties);
						final SyncOperation operation = new SyncOperation(bundleContext, eventTopic, properties, accountName);
						try {
							operation.start();
						} catch (Exception e){
							log.warn(LOG_TAG, " error processEvent(): "+e);
						}
					}
				}
			}else if("sp/action/updateItemsCountDataclassStatistics".equals(eventTopic)){
				final BundleContext bundleContext = getBundleContext();
				final SyncOperation operation = new SyncOperation(bundleContext, eventTopic, properties, SYNC_SPECIFIC_QUEUE);
				try {
					operation.start();
				} catch(Exception e){
					log.warn(LOG_TAG, " error processEvent(): "+e);
				}				
			} else {
				final BundleContext bundleContext = getBundleContext();
				String accountName = getQueueName(properties);
				final SyncOperation operation = new SyncOperation(bundleContext, eventTopic, properties, accountName);
				try {
					operation.start();
				} catch(Exception e){
					log.warn(LOG_TAG, " error processEvent(): "+e);
				}				
			}
		}
	}

	/*Rejects an SMS broadcast event while an SMS sync is in progress.
	 * Other event types are not rejected.
	 */
	private boolean rejectOperation(String eventTopic){
		boolean rejectOperation = false;
		final SessionManager sessionManager	= new SessionManagerImpl(context);
		final int syncTypeInProgress = sessionManager.getInt("syncTypeInProgress", -1);

		// Rejects only when both the SMS_SYNC type and the SMS broadcast topic match; processEvent
		// separately applies the broader check for any sync in progress.
		if(SyncSettings.InfoSIRP.SMS_SYNC == syncTypeInProgress && "sp/broadcast/sms".equals(eventTopic)){
			log.debug(LOG_TAG, "Sync request ignored. SMS sync is already in progress.");
			rejectOperation = true;
		}		
		return rejectOperation;
	}

	@Override
	public void bundleEvent(int eventTopic, Bundle bundle, Throwable childException) {
		// Only bundle event type 2 triggers the init event, sent through the bundle's own context
		// with no properties; every other type is ignored.
		if (2 == eventTopic) {
			bundle.getContext().sendEvent(new Event("sp/action/init", null, null, null));
		}
	}

	/**
	 * Adapts the SDK ProgressListener to the remote ISyncProgressListener: only onProgress is
	 * forwarded, as stateChanged, and every other callback is empty.
	 */
	static class ProgressListenerMapping implements ProgressListener {
		private final ISyncProgressListener listener;

		public ProgressListenerMapping(ISyncProgressListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public final void onFinished()throws OperationCancelledException {
		}

		@Override
		public final void onItemProgress(String state, int added, int modified,
				int deleted, int ignored, int duplicates)
						throws OperationCancelledException {
		}

		@Override
		public final void onItemStarted(String item, String source, int totalCount)
				throws OperationCancelledException {
		}

		@Override
		public final void onItemFinished(String item, String source, int totalCount)
				throws OperationCancelledException {
		}

		@Override
		public final void onProgress(int state) throws OperationCancelledException {
			listener.stateChanged(state);
		}
	}

	/**
	 * Returns "specificQueue_" plus the accountName property, or "GeneralQueue" when the map is
	 * null, lacks the key or maps it to null. For example, accountName "acct1" gives
	 * "specificQueue_acct1". A value that is not a String throws ClassCastException.
	 */
	private String getQueueName(Map<String, Object> params){
		String accountName = null;
		if((params!=null) && (params.containsKey("accountName"))){
			accountName = (String) params.get("accountName"); 
		}
		String queueName = (accountName != null) ? SPECIFIC_QUEUE_PREFIX + accountName : GENERAL_QUEUE_NAME;
		return queueName;
	}

	@Override
	public IOperation doGetSharedContact(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/getSharedContact", properties, accountName);
	}

	@Override
	public IOperation doDownloadShareContacts(Map properties) {
		String accountName = getQueueName(properties);
		return new SyncOperation(getBundleContext(), "sp/action/contactsDowload", properties, accountName);
	}

	/**
	 * Runs synchronously on the calling thread, unlike the operation methods, through a
	 * ContactsToSync built on the framework context.
	 */
	@Override
	public int getContactsNotBackedUpCount() {
		final ContactsToSync contactsToSync = new ContactsToSync(getBundleContext());
		return contactsToSync.getContactNotBackedUpCount();
	}
}
