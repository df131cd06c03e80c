/*
 * Runs a forced full contacts sync in the background and reports the outcome to a
 * ContactsSyncCallback, optionally showing a dialog while it runs. onPreExecute shows the dialog.
 * doInBackground asks the sync manager to sync now only when the database stats value is 1, and it
 * records failure or cancellation in two flags. onPostExecute dismisses the dialog and picks the
 * callback from the returned exception and those flags, and a NabException with code 37 also opens
 * the wifi login screen when a logout is pending.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;
import java.util.Map;

public class SyncContactsTask extends AsyncTask<Object, Void, NabException> {

	private static final String LOG_TAG = SyncContactsTask.class.getSimpleName();
	
	private final Context context;

    private final Log log;
	
	private final NabUtil nabUtil;

    private final SyncManagerClientHelperFactory syncManagerClientHelperFactory;

    private final SyncUtils.ContactsSyncCallback callback;
    
	private Dialog dialog;

    private final SyncInitiatorType syncInitiatorType;

	/**
	 * MANUAL and SCHEDULED only choose the SYNC_TYPE value put in the sync request map.
	 */
	public enum SyncInitiatorType {
        MANUAL,
        SCHEDULED;
    }
	
	protected ApiConfigManager mApiConfigManager;
	
	boolean isResultFailed;
	
	boolean isSyncCancelled;
	
    public SyncContactsTask(Log log, LooperUtils looperUtils, Context context, NabUtil nabUtil,
                            SyncManagerClientHelperFactory syncManagerClientHelperFactory,
                            SyncUtils.ContactsSyncCallback callback, ApiConfigManager apiConfigManager,
                            SyncInitiatorType syncInitiatorType) {
        // This is the convenience form with no progress dialog.
        this(log, looperUtils, context, nabUtil, syncManagerClientHelperFactory, callback, null, apiConfigManager,
                syncInitiatorType);
    }

    public SyncContactsTask(Log log, LooperUtils looperUtils, Context context, NabUtil nabUtil,
                            SyncManagerClientHelperFactory syncManagerClientHelperFactory,
                            SyncUtils.ContactsSyncCallback callback, Dialog dialog, ApiConfigManager apiConfigManager,
                            SyncInitiatorType syncInitiatorType) {
        super(log, looperUtils);
        this.context = context;
        this.log = log;
        this.nabUtil = nabUtil;
        this.syncManagerClientHelperFactory = syncManagerClientHelperFactory;
        this.callback = callback;
        this.dialog = dialog;
        this.mApiConfigManager = apiConfigManager;
        this.syncInitiatorType = syncInitiatorType;
	}

    /**
     * The method is package-private so that a subclass in the package can supply the map handed to
     * the sync manager.
     */
    HashMap createHashMapObject() {
        return new HashMap();
    }

	@Override
    protected void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
    }

	@Override
    protected NabException doInBackground(Object... params) {
        NabException exception = null;
		SyncManagerClientHelper syncManagerClientHelper = syncManagerClientHelperFactory.create(context);
		Map<String, Object> m = createHashMapObject();
		// FORCEFULL_SYNC is set to true unconditionally, so every request from this task carries
		// it.
		m.put("FORCEFULL_SYNC", true);
		// MANUAL maps to InfoSIRP.USER_INITIATED and SCHEDULED to InfoSIRP.APP_INITIATED. A null
		// initiator puts a null value.
		m.put("com.torsavio.android.sync.extra.SYNC_TYPE", SyncInitiatorType.MANUAL == syncInitiatorType ?
                SyncSettings.InfoSIRP.USER_INITIATED : SyncInitiatorType.SCHEDULED == syncInitiatorType ?
                SyncSettings.InfoSIRP.APP_INITIATED : null);
		try {
			// When the stats value is anything other than 1, no sync is started, both flags stay
			// false and onPostExecute reports success.
			if (1 == nabUtil.getContactsSyncStatsFromDatabase()) {
				OperationResult or = syncManagerClientHelper.getSyncManager().initiateSyncNow(m, null, null);
		            if ((or != null)) {
		                // Result code 3 marks failure and code 2 marks cancellation; any other
		                // code leaves both flags false.
		                if (3 == or.getCode()) {
		                	isResultFailed = true;
		                } else if (2 == or.getCode()) {
                            isSyncCancelled = true;
		                }
		            } else {
		                // no result is treated as a failed sync
		                isResultFailed = true;
		            }
			}
        } catch (NabException e) {
            exception = e;
            log.verboseFormat(LOG_TAG, "sync error: %s", exception);
        }
        return exception;
    }
	
	@Override
	protected void onPostExecute(NabException exception) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (exception != null) {
	    	log.verboseFormat(LOG_TAG, "Error Code::: %d", exception.getErrorCode());
            callback.onSyncFailed(exception.getErrorCode());
            // 37: credentials are required again
            if (37 == exception.getErrorCode()) {
            	launchWifiActivity();
            }
        } else if (!isResultFailed && !isSyncCancelled) {
            callback.onSyncSucceeded();
        }
    }

	/**
	 * Opens the activity registered for the app-specific action "<package>.wifilogin" as an
	 * implicit intent, and only while a logout is pending. FLAG_ACTIVITY_NEW_TASK is set because
	 * the context may not be an Activity, and Android needs that flag to start an activity from a
	 * non-Activity context.
	 */
	void launchWifiActivity() {
		if (mApiConfigManager.isLogoutPending()) {
			log.verboseFormat(LOG_TAG, "ErrorCode is SAM_AUTH_CREDENTIALS_REQUIRED so launching WifiActivity()");
			String packageName = context.getPackageName();
            String action = packageName + ".wifilogin";
			Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(NabConstants.USE_DEFAULT_RESULT_HANDLER, true);
			context.startActivity(intent);
		}
	}
}
