/*
 * Wraps one event topic as an operation that runs on a named ExecutorService queue and reports an
 * OperationResult. The constructor takes a partial wake lock, copies the properties and fills a
 * missing accountName from the session phoneNumber or the device_mdn property. start() queues the
 * object as both task and listener. run() sends the event and reads the result from the event's
 * parent, and taskExecuted or taskFailed marks the operation finished, wakes join() and releases
 * the lock. operationState moves through 0 (created), 1 (queued), 2 (running), 3 (cancelled) and 4
 * (finished), and after construction it changes only under this object's monitor.
 */
package com.torsavio.android.sync.service.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.os.PowerManager;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SyncOperation implements IOperation, Params, ExecutorListener,
		Runnable {
	SessionManager sessionManager;
	private static final String KEY_RESULT_0 = "results_0";
	private static final String EXTRAS_PREFIX = "failure.";
	private static final String ACCOUNT_NAME = "accountName";

	private BundleContext bundleContext;

	protected Log log;

	/**
	 * Holds code 1 until run or taskFailed replaces it; join returns whichever instance is
	 * current.
	 */
	private OperationResult operationResult;

	private String eventTopic;

	private String accountQueue;
	private String accountName;
	private Hashtable<String, Object> properties;

	private PowerManager.WakeLock wakeLock;

	private int operationState;

	private static final String LOG_TAG = SyncOperation.class.getSimpleName();

	private RetryListener retryListener;

	/**
	 * The wake lock is taken first and is released only by taskExecuted, by taskFailed, or by
	 * cancel on an operation that is neither queued nor running. Copying into a Hashtable throws
	 * NullPointerException for any null key or value in the caller's map. An exception inside the
	 * try block is only logged, and the fields not yet set stay null.
	 */
	public SyncOperation(BundleContext bundleContext, String eventTopic, Map<String, Object> properties, String queueName) {
		this.bundleContext = bundleContext;
		acquireLock();
		log = (Log) this.bundleContext.getService(Log.class.getName());
		sessionManager = (SessionManager) this.bundleContext.getService(SessionManager.class.getName());
		if (properties != null) {
			this.properties = new Hashtable<String, Object>(properties);
		} else {
			this.properties = new Hashtable<String, Object>();
		}
		this.eventTopic = eventTopic;
		operationState = 0;
		operationResult = new OperationResult();
		operationResult.setCode(1);
		try {
			retriveAndStoreMDN();
			if (this.properties.containsKey(ACCOUNT_NAME))
				accountName = (String) this.properties.get(ACCOUNT_NAME);
			accountQueue = queueName;
			retryListener = new RetryListener();
		} catch (Exception e) {
			log.verboseWithThrowable(LOG_TAG, "Exception while Constructing SyncOperation ",e);
		}

	}

	/**
	 * A stored, non-empty phoneNumber is used first. Otherwise device_mdn is read and, if it is
	 * not null, saved as phoneNumber, so an empty string is stored too. The value is put under
	 * accountName only when the caller supplied none.
	 */
	private void retriveAndStoreMDN() {
		boolean validMDN = false;
		String accountName = sessionManager.getString(
				"phoneNumber", null);
		if (accountName == null || accountName.isEmpty()) {
			accountName = readMdn();
			if (accountName != null) {
				sessionManager.putString("phoneNumber",
						accountName);
				validMDN = true;
			}
		} else {
			validMDN = true;
		}
		if((!properties.containsKey(ACCOUNT_NAME))&&(validMDN)){
			properties.put(ACCOUNT_NAME, accountName);
		}
	}

	@Override
	public int getState() {
		return operationState;
	}

	@Override
	public synchronized OperationResult join() {
		// Returns at once if the operation was never started or has finished. Otherwise it waits
		// for the notify in taskExecuted or taskFailed. An interrupt does not end the wait; the
		// interrupt flag is set again before returning.
		boolean interrupted = false;
		// State 3 keeps the caller waiting as well; only 4 or 0 ends the loop.
		while (4 != operationState && operationState != 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return operationResult;
	}

	/**
	 * The sync session flags are cleared before the state check, so they are reset even when the
	 * cancel is ignored. In state 1 the operation is only marked, and run later sees 3 and sets
	 * code 2 without sending the topic. In state 2 an sp/action/cancel event is sent as well. In
	 * any other state the wake lock is released here.
	 */
	@Override
	public synchronized void cancel() {
		if("sp/action/sync".equals(eventTopic)){
			updateSessionManager();
		}
		if (1 == operationState) {
			log.debug(LOG_TAG,"Cancelling operation in waiting state: Event Topic is %s", eventTopic);
			operationState = 3;
		} else if (2 == operationState) {
			log.debug(LOG_TAG,"Cancelling operation: Event Topic is %s", eventTopic);
			// Cancel only the operation currently in progress.
			operationState = 3;
			bundleContext.sendEvent(new Event("sp/action/cancel", null, null, retryListener));
		} else {
			log.debug(LOG_TAG,"Cancel operation ignored. Operation is not in runnable state: Event Topic is %s", eventTopic);
			releaseLock();
		}
	}

	/*While Sync/Sms operation is cancelled/completed, session related to sync reset */
	private void updateSessionManager(){
		sessionManager.putInt("smsEventInProgress", -1);
		sessionManager.putInt("syncTypeInProgress", -1);	
	}


	/**
	 * For the two provisioning topics, app.state is set to 2 before queueing; taskFailed, or
	 * taskExecuted with result code 3, later sets it to 3.
	 */
	@Override
	public synchronized void start() {
		if ("sp/action/wsg/updateEndpoints".equals(eventTopic) || "sp/action/wsgProvision".equals(eventTopic)) {
			final ContentResolver cr = ((Context)bundleContext.getService(Context.class.getName())).getContentResolver();
			ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 2);
		}
		this.operationState = 1;
		final ExecutorService service = (ExecutorService) bundleContext
				.getService(ExecutorService.class.getName());
		service.execute(this, this, accountQueue);
	}

	/**
	 * The DeviceInformation lookup only logs the SDK version and is skipped when no reference
	 * exists. A fresh result replaces the constructor's, so code 1 never survives a run.
	 */
	@Override
	public void run() {
		final ServiceReference ref = bundleContext.getServiceReference(DeviceInformation.class.getName());

		if (ref != null) {
			final DeviceInformation sdkInformation = (DeviceInformation) ref.getService();
			log.debug(LOG_TAG, "SyncOperation sdkVersion: sdk version is %s", sdkInformation.getSoftwareVersion());
		}

		operationResult = new OperationResult();
		if (3 == operationState) {
			log.debug(LOG_TAG, "Operation canceled without start: EventTopic is %s", eventTopic);
			operationResult.setCode(2);
		} else {
			runEventTopic();
		}
	}

	/**
	 * The result is read from event.getParent() as soon as sendEvent returns, so the topic's
	 * handlers must have attached a parent by then; a null parent would throw in
	 * setOperationResult.
	 */
	private void runEventTopic() {
		log.debug(LOG_TAG, "Starting operation: EventTopic is %s", eventTopic);
		String topic = eventTopic;

		final Event event = new Event(topic, null, properties, retryListener);
		bundleContext.sendEvent(event);
		final Event resultEvent = event.getParent();
		setOperationResult(resultEvent);
		setOperationData(resultEvent);
	}

	/**
	 * When the parent event has no source, the resultCode attribute becomes the data instead;
	 * extras are set only when attributes exist.
	 */
	private void setOperationData(Event resultEvent) {
		Object source = resultEvent.getSource();
		if(source == null) {
			source = resultEvent.getAttribute("resultCode");
		}		
		operationResult.setData(source);
		final Hashtable<String, Object> attributes = resultEvent.getAttributes();
		if (attributes != null) {
			final Map<String, Object> extras = populateExtras(attributes);
			operationResult.setExtras(extras);
		}
	}

	/**
	 * Priority 0 gives code 0, and priority 3 gives code 3 and logs the exception attribute. Any
	 * other priority gives code 2, the same code run uses for an operation cancelled before it
	 * started.
	 */
	private void setOperationResult(Event resultEvent) {
		if (resultEvent.getPriority() == 0) {
			operationResult.setCode(0);
		} else if (3 == resultEvent.getPriority()) {
			operationResult
			.setCode(3);
			Exception e = (Exception) resultEvent.getAttribute("exception");
			log.verboseWithThrowable(LOG_TAG, "Exception during SyncOperation: " + eventTopic,e);
		} else {
			log.debug(LOG_TAG, "Operation canceled: " + eventTopic);
			operationResult.setCode(2);
		}
	}

	/**
	 * Transfer extra data from the Event attributes to OperationResults
	 */
	private Map<String, Object> populateExtras(
			final Hashtable<String, Object> attr) {
		// Each branch stores the entry under its own key, and the last branch copies any other
		// key, so the map ends up holding every attribute; results_0, RETRY_AFTER_TIME and
		// failure.* keys all pass through unchanged.
		final Map<String, Object> extras = new HashMap<String, Object>();
		for (final Map.Entry<String, Object> entry : attr.entrySet()) {
			if (entry.getKey().equals(KEY_RESULT_0)) {
				extras.put(KEY_RESULT_0, entry.getValue());
			} else if (entry.getKey().equals("RETRY_AFTER_TIME")) {
				extras.put("RETRY_AFTER_TIME", entry.getValue());
			} else if (entry.getKey().toString().startsWith(EXTRAS_PREFIX)) {
				extras.put(entry.getKey().toString(), entry.getValue());
			} else if(entry.getKey().toString().equals(ACCOUNT_NAME)){
				extras.put(ACCOUNT_NAME, entry.getValue());
			} else if(entry.getKey().toString().equals("MOBILE_DEVICE_NUMBER")){
				extras.put("MOBILE_DEVICE_NUMBER", entry.getValue());
			} else if(entry.getKey().toString().equals("NEW_PIN")){
				extras.put("NEW_PIN", entry.getValue());
			} else if(entry.getKey().toString().equals("dedupeResponse")){
				extras.put("dedupeResponse", entry.getValue());
			} else if(entry.getKey().toString().equals("prepareRollbackResponse")){
				extras.put("prepareRollbackResponse", entry.getValue());
			} else if(entry.getKey().toString().equals("applyRollbackResponse")){
				extras.put("applyRollbackResponse", entry.getValue());
			} else if(entry.getKey().toString().equals("needProvision")){
				extras.put("needProvision", entry.getValue());
			} else {
				extras.put(entry.getKey().toString(), entry.getValue());
			} 
		}
		return extras;
	}

	/**
	 * For the provisioning topics, app.state becomes 3 only when the result code is 3. State 4 is
	 * set before notify so that join's loop exits, and the wake lock is released last.
	 */
	@Override
	public synchronized void taskExecuted() {
		if (("sp/action/wsg/updateEndpoints".equals(eventTopic) || "sp/action/wsgProvision".equals(eventTopic))
				&& 3 == operationResult.getCode()) {
			final ContentResolver cr = ((Context)bundleContext.getService(Context.class.getName())).getContentResolver();
			ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 3);
		}
		operationState = 4;
		fireCompleted();
		notify();
		releaseLock();
	}

	/**
	 * Discards any result that run produced and reports code 3 with data 11, whatever the topic.
	 */
	@Override
	public synchronized void taskFailed(Exception exception) {
		if ("sp/action/wsg/updateEndpoints".equals(eventTopic) || "sp/action/wsgProvision".equals(eventTopic)) {
			final ContentResolver cr = ((Context)bundleContext.getService(Context.class.getName())).getContentResolver();
			ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 3);
		}
		operationState = 4;
		operationResult = new OperationResult();
		operationResult.setCode(3);
		operationResult.setData(11);
		log.verboseWithThrowable(LOG_TAG,"taskFailed: " + eventTopic,exception);
		fireCompleted();
		notify();
		releaseLock();
	}

	/**
	 * fireCommunicating runs outside the monitor. The state moves from 1 to 2 only, so a cancel
	 * that has already set 3 is kept.
	 */
	@Override
	public void taskStarted() {
		fireCommunicating();
		synchronized (this) {
			if (1 == this.operationState) {
				this.operationState = 2;
			}
		}
	}

	/*
	 * Marks a sync as in progress when the operation starts.
	 */
	private void fireCommunicating() {
		log.debug(LOG_TAG, "firing COMMUNICATING event "+eventTopic);
		// Storing 1 makes SyncManagerImpl.processEvent drop SMS broadcasts until fireCompleted or
		// cancel resets the flag to -1.
		if(eventTopic!=null && "sp/action/sync".equals(eventTopic)){
			sessionManager.putInt("syncTypeInProgress", 1);	
		}
	}

	/*
	 * Resets the sync progress flags once a sync has finished.
	 */

	public void fireCompleted() {
		log.debug(LOG_TAG, "firing COMPLETED event eventTopic %s ", eventTopic);
		// Resetting both flags to -1 also clears smsEventInProgress, so processEvent accepts the
		// next SMS broadcast.
		if(eventTopic!=null && "sp/action/sync".equals(eventTopic)){
			updateSessionManager();
		} 		
	}

	/*
	 * Purpose: This wakelock is used to prevent the device from sleeping while
	 * a sync is in progress.
	 */
	private void acquireLock() {
		final PowerManager powerManager = (PowerManager) ((Context)bundleContext.getService(Context.class.getName()))
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"syncOperationLock");
		wakeLock.acquire();
	}

	/**
	 * Returns the device_mdn framework property unchanged, including null or empty; a missing
	 * value has no effect here beyond the debug log.
	 */
	private String readMdn() {
		String mdn = bundleContext.getProperty("device_mdn");
		if (mdn == null || mdn.isEmpty()) {
			log.debug(LOG_TAG, "Cloud MDN is null");
		}
		return mdn;
	}

	/**
	 * Nulling the field makes a second call on the same operation do nothing.
	 */
	private void releaseLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Attached to every event this operation sends, including the cancel event; all of its
	 * callbacks are empty.
	 */
	private class RetryListener implements ProgressListener {

		@Override
		public final void onProgress(int state)
				throws OperationCancelledException {
		}

		@Override
		public final void onFinished() throws OperationCancelledException {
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
	}
}
