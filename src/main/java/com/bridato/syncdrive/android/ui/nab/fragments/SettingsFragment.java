/*
 * Settings screen fragment that shows a list of setting rows and a quota bar and drives account
 * service calls. onCreateView binds the views and fills the quota bar from a SignUpObject stored
 * in JsonStore under "sign_up_object_13_5" plus storage preferences. It then builds rows from a
 * string array filtered by pane mode and feature flags, and creates the service handler, whose
 * callback routes to handleNabCallSuccess or handleNabCallFail. The signUpObject field is a cached
 * copy that many paths reload, edit and write back, and a preference listener keeps the quota
 * views and rows current. A credentials failure opens a login screen and, on return, replays the
 * call recorded in currentNabActions.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.util.LogWriter;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AppConfigurationSetting;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.WebPageActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.adapters.SettingsAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.LocalBroadcastManagerFactory;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Registered as the listener on two preference stores, as the click target of the upgrade link, as
 * the row click listener of the list, and as the two-button listener of the account dialog shown
 * by showGoogleAccountDialogIfNeeded.
 */
public class SettingsFragment extends AbstractBaseFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
				AdapterView.OnItemClickListener, Constants, NabUiUtils.GoogleTwoButtonDialogListener {
	
	/**
	 * The "GeneralPref" store, set and listened to by setupSettingRows. It is null until that
	 * method runs, which is why onDestroy checks it. showSendLogsEmailActivity can read it
	 * directly because it is only reached from a list row, and the rows are built after this field
	 * is set.
	 */
	SharedPreferences mPreferences;

	@Inject
	ActivityLauncher mActivityLauncher;

	@Inject
	DialogFactory mDialogFactory;

	@Inject
	ApiConfigManager mApiConfigManager;

    @Inject
    NabUiUtils mNabUiUtils;

	/**
	 * Used for the login checks in isAccountDeactivated and for row filtering; the separate
	 * authenticationStorage field, injected for the same type, is used only by clearTokens.
	 */
	@Inject
	AuthenticationStorage mAuthenticationStorage;

    @Inject
    StorageMeterTaskFactory mStorageMeterTaskFactory;

	private static final String TAG = SettingsFragment.class.getName();

	/**
	 * Serves both as the error code that marks a credentials failure in handleNabCallFail and as
	 * the request code of the login screen it opens; onActivityResult replays a call only when
	 * this code and RESULT_OK both come back.
	 */
	private static final int REQUEST_CREDENTIALS = 37;
	/**
	 * Minimum gap between storage meter tasks, measured from the creation time that
	 * StorageMeterTask reports.
	 */
	private static final long STORAGE_METER_MIN_UPDATE_INTERVAL_MS = 60000;
	/**
	 * Minimum gap between account summary requests, measured from the time stored after the last
	 * successful one.
	 */
	public static final long GET_ACCOUNT_SUMMARY_REQUEST_INTERVAL_MS = 120000;

	/**
	 * Built during construction, before injection; this works because the runnable reads mLog and
	 * mStorageMeterTaskFactory only when it runs, not when it is created.
	 */
	protected Runnable mStorageUpdateRequestRunnable = createStorageUpdateRequestRunnable();
	protected Handler mStorageUpdateHandler = new Handler();

	@Inject
	NabUtil mNabUtil;
	
	@Inject
	ErrorDisplayerFactory mErrorDisplayerFactory;

	@Inject
	ToastFactory mToastFactory;
	
	@Inject
    Log mLog;
	
	@Inject
	SyncConfigurationPrefHelper syncConfigurationPrefHelper;

    /**
     * Rows kept after filtering. Each row's _id is its index in the source array or one of 101,
     * 102 and 103, so list positions and ids differ whenever a row is skipped.
     */
    private List<SettingsRow> settingsData;
    TextView mTextCurrentUsage;
    ProgressBar mQuotaBar;
    View mTopBar;
    SettingsAdapter settingsAdapter;
    private ListView mList;
    private TextView  upgradeText;
	
	/**
	 * Divisor applied to byte counts before they are cast to int for the progress bar, which keeps
	 * values below 2 TiB within int range; for example, 10737418240 bytes becomes 10485760.
	 */
	private static final long GBtoKB = 1024 ;

	/**
	 * Cached copy of the stored sign-up JSON, null when nothing is stored. It is reloaded in
	 * onResume, setupTopBar and preference handling, replaced by buildSignUpObject, and written
	 * back whenever sizeSelected or email changes here.
	 */
	protected SignUpObject signUpObject;

	@Inject
	PreferencesEndPoint mPep;
	
	@Inject
	DataClassUtils mDataClassUtils;

	@Inject
	JsonStore jsonStore;

	@Inject
	PermissionManager mPermissionManager;

	@Inject
	TermsOfServicesManager termsOfServicesManager;

	@Inject
	AuthenticationStorage authenticationStorage;
	@Inject
	SpanTokensHelper mSpanTokensHelper;
	@Inject
	LocalBroadcastManagerFactory localBroadcastManager;

	@Inject
	IntentFactory intentFactory;
	
	@Inject
	Appenrich mAppenrich;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	private ProgressDialog progressDialog;

	/**
	 * Host activity, set by a cast in onAttach and cleared in onDetach; row handlers, dialogs and
	 * permission requests dereference it, so they must only run while the fragment is attached.
	 */
	private NabSettingsActivity mActivity;
	/**
	 * Last address accepted by onEmailAdressUpdated. It is reused to rebuild the request after a
	 * credentials prompt, and saved into the settings table and signUpObject when call 4 succeeds.
	 */
	private String emailAdr;
    @Inject
    MemoriesUtils mMemoriesUtils;
	protected NabCallback mNabCallBack;
	protected NabSyncServiceHandler syncServiceHandler;
	/**
	 * Id of the service call last sent (2, 4 or 27); it is passed to the login screen as
	 * "service_call" so that onActivityResult can replay the same call.
	 */
	private int currentNabActions;
	/**
	 * Alert status from the account properties, -1 until setupTopBar reads one. With vobs on, 103
	 * hides the merge row in two-pane mode, and 102 turns a click on that row into an information
	 * dialog.
	 */
	private int serverStatusCode = -1;
	/**
	 * Runs fillInOnlineStorageMeterBar; it is created at construction like the request runnable
	 * and is used either directly or through runOnUiThread.
	 */
	private Runnable mStorageUpdateRunnable = createStorageUpdateRunnable();
	/**
	 * Set when contacts sync is switched on. requestContactsPermissionIfNeeded consumes it once,
	 * and the messages permission result also reads it to decide whether to defer its dialog.
	 */
	boolean isContactsPermissionCheckPending = false;
	/**
	 * Set when a denied messages permission defers its recreate dialog until the contacts
	 * permission result arrives; that result clears it.
	 */
	boolean isRecreateDialogPending = false;
    @Inject
    FileProviderHandler fileProviderHandler;
    /**
     * Account name from the account dialog, kept so that a credentials prompt during call 27 can
     * resend it.
     */
    private String gedAccountName;

	private ErrorDisplayer errorDisplayer;

	/**
	 * Requests a storage meter update only when isAccountDeactivated returns false; the request
	 * itself starts at most one task per minute.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(!isAccountDeactivated()) {
			mStorageUpdateRequestRunnable.run();
		}
	}

	/**
	 * Holds the fragment only weakly, so the span kept in the upgrade text does not keep the
	 * fragment reachable; a click after the fragment is collected does nothing.
	 */
	private static class UpgradeClickableSpan extends ClickableSpan {

		private WeakReference<SettingsFragment> fragmentRef;

		public UpgradeClickableSpan(SettingsFragment settingsFragment) {
			fragmentRef = new WeakReference<SettingsFragment>(settingsFragment);
		}

		@Override
		public void onClick(View widget) {
			SettingsFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Forwards the clicked widget, which is the upgrade text view, so that onClick's
				// id check matches.
				fragment.onClick(widget);
			}
		}
	};

	/**
	 * Reloads the stored sign-up object first so the quota text and bar use its latest values,
	 * then requests a throttled meter update; none of this runs while the quota views are hidden.
	 */
	@Override public void onResume() {
		super.onResume();
		signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
		if (isQuotaDisplayedIfFeatureIsNotThere()) {
			mTextCurrentUsage.setText(getCurrentQuotaUsageText());
			if (signUpObject != null) {
				setProgressBarQuota();
			}
			mStorageUpdateRequestRunnable.run();
		}
	}

	/**
	 * Drops a pending storage request only when the activity is finishing; a pause without
	 * finishing leaves it in place.
	 */
	@Override public void onPause() {
		if (getFragmentActivity().isFinishing()) {
			mStorageUpdateHandler.removeCallbacks(mStorageUpdateRequestRunnable);
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if the request code is same as what is passed while starting the activity
		if ((REQUEST_CREDENTIALS == requestCode) && (Activity.RESULT_OK == resultCode)) {
			// Call id echoed back by the login screen; a missing extra reads as 0 and is replayed
			// with a null map.
			int previousCall = data.getIntExtra("service_call", 0);
			HashMap<String, Object> requestMap = null;
			switch (previousCall) {
			// Case 4 rebuilds the e-mail request from emailAdr. Case 27 is replayed through
			// updateGedAccountName. Every other call is replayed with a null map.
			case 4:
				requestMap = new HashMap<String, Object>();
				requestMap.put("email", emailAdr);
				// Reloads the sign-up object so that the success handler for call 4 updates the
				// latest stored copy.
				signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
				break;
			case 27:
                 updateGedAccountName(gedAccountName);
                 return;
             default:
                 break;
			}

			// Replays the recorded call. For example, a failed account summary (call 2) comes back
			// here and is resent with a null map, just as it was first sent.
			syncServiceHandler.makeServiceCall(previousCall, requestMap);
		} else {
			// For any other result, refreshes the top bar visibility before passing the result on
			// to the base class.
			isQuotaDisplayedIfFeatureIsNotThere();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		// Removes the listeners added in setupTopBar and setupSettingRows; mPreferences is null if
		// the view was never created.
		mPep.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if(mPreferences!=null){
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Checks whether the quota usage, the quota usage bar, and the account
	 * details should be displayed.
	 *
	 * This method must always be called from the UI thread.
	 *
	 * @return true if all the components should be displayed and false
	 *         otherwise.
	 */
	/* package */
	boolean isQuotaDisplayedIfFeatureIsNotThere() {
		boolean state = false;
		//Hide top bar if account is deactivated
		if(isAccountDeactivated() && !mApiConfigManager.isQuotaShownWhenDeactivated()) {
			// When isAccountDeactivated is true and the config does not show quota in that state,
			// the whole bar is hidden and false is returned without touching the usage views.
			mTopBar.setVisibility(View.GONE);
		} else {
			mTopBar.setVisibility(View.VISIBLE);
			// Rebuilds the upgrade link on every call, with "##" as the token that marks the
			// linked part of the text.
			enableHyperLinkAndDisableButton(R.string.nz,"##");
			// Feature code "SNCR0" hides the usage text and bar but still returns true, so callers
			// keep updating the hidden views. A missing object or feature, or a sizeSelected of 0,
			// hides both and returns false. Any other feature with a non-zero sizeSelected, such
			// as 1048576, shows both and returns true.
			if ((signUpObject != null) && (signUpObject.getExistingFeature() != null)
					&& "SNCR0".equals(signUpObject.getExistingFeature().featureCode)) {
				mTextCurrentUsage.setVisibility(View.GONE);
				mQuotaBar.setVisibility(View.GONE);
				state = true;
			} else if ((signUpObject == null)
					|| (signUpObject.getExistingFeature() == null)
					|| (0 == signUpObject.sizeSelected)) {
				mTextCurrentUsage.setVisibility(View.GONE);
				mQuotaBar.setVisibility(View.GONE);
			} else {
				mTextCurrentUsage.setVisibility(View.VISIBLE);
				mQuotaBar.setVisibility(View.VISIBLE);
				state = true;
			}
		}
		return state;
	}

	/**
	 * Returns mAuthenticationStorage.isLoggedIn(); callers treat true as the case in which the top
	 * bar is hidden and the storage and summary requests are skipped.
	 */
	boolean isAccountDeactivated(){
		return mAuthenticationStorage.isLoggedIn();
	}

	/**
	 * Makes the token-delimited part of the given string a clickable link
	 * on the upgrade text view.
	 */
	@SuppressWarnings("deprecation")
	protected void enableHyperLinkAndDisableButton(int id,String token) {
		// Used only for drawing: its onClick is empty, and updateDrawState turns off underlining
		// and sets the link colour, while clicks reach the fragment through upgradeClickableSpan.
		ClickableSpan orangeLink = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(getFragementResources().getColor(R.color.ab));
			}
		};
		UpgradeClickableSpan upgradeClickableSpan = new UpgradeClickableSpan(this);
		int color = getFragementResources().getColor(R.color.ab);

		// All five styles go to SpanTokensHelper.applySpans together with the token that marks
		// where they apply; StyleSpan(1) is Typeface.BOLD.
		CharacterStyle [] characterStyles = new CharacterStyle[5];
		characterStyles[0] =new ForegroundColorSpan(color);
		characterStyles[1] =new UnderlineSpan();
		characterStyles[2] =new StyleSpan(1);
		characterStyles[3] =upgradeClickableSpan;
		characterStyles[4] =orangeLink;

		CharSequence spanableText = SpanTokensHelper.applySpans(getString(id),token,characterStyles);
		upgradeText.setText(spanableText);
		// LinkMovementMethod is what lets a TextView deliver clicks to its ClickableSpans; without
		// it the link would be drawn but would not respond.
		upgradeText.setMovementMethod(LinkMovementMethod.getInstance());
		upgradeText.setVisibility(View.VISIBLE);
	}


	/**
	 * Shows an information dialog with a single dismiss button.
	 *
	 * @param title
	 *            the title of the alert dialog.
	 * @param message
	 *            the message to be displayed.
	 */
	/* package */
	void showDialog(String title, String message) {
		// Information dialog whose only handled button, labelled by R.string.jY, just dismisses
		// it.
		mNabUiUtils.showAlertDialog(getFragmentActivity(),
                DialogDetails.MessageType.INFORMATION, title, message, null,null,
				getString(R.string.jY), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the fragment is attached to any other kind of
		// activity.
		mActivity = (NabSettingsActivity) activity;
		super.onAttach(activity);

	}

	public void setNabSettingsActivity(NabSettingsActivity nabSettingsActivity) {
		mActivity = nabSettingsActivity;
	}

	public NabSettingsActivity getNabSettingsActivity() {
		return mActivity;
	}

	@Override
	public void onDetach() {
		// Clears mActivity, so any later call that dereferences it would fail with a
		// NullPointerException.
		setNabSettingsActivity(null);
		super.onDetach();
	}

	/**
	 * Handles the initialization of all the components on the screen.
	 *
	 * @param view the root view of this fragment
	 */
	private void initViews(View view) {
		// Must run before setupTopBar and setupSettingRows, which use these views; the list uses
		// the platform id android.R.id.list.
		mTextCurrentUsage = (TextView) view.findViewById(R.id.iT);
		mQuotaBar = (ProgressBar) view.findViewById(R.id.gL);
		mTopBar = view.findViewById(R.id.jM);
		upgradeText = (TextView) view.findViewById(R.id.iS);
		mList = (ListView) view.findViewById(android.R.id.list);
	}

	protected void setupTopBar() {
		// This registration pairs with the unregister in onDestroy; onSharedPreferenceChanged
		// reacts to storage and sign-up keys from this store.
		mPep.getPreferences().registerOnSharedPreferenceChangeListener(this);
		AccountProperties accountProperties = mNabUtil.getAccountProperties();
		// serverStatusCode keeps its default of -1 when there are no properties or no alert.
		if(accountProperties != null && accountProperties.getAlert() != null) {
			serverStatusCode = accountProperties.getAlert().getStatusCode();
		}
		signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);

		// A value of -1 means no usage is stored yet; the bar is then hidden and sizeSelected
		// stays as stored. Otherwise the stored usage replaces sizeSelected before the object is
		// written back.
		long storageUsed = mPep.getLong("onlineStorageUsed", -1L);
		if ((-1L != storageUsed) && (null != signUpObject)) {
			signUpObject.sizeSelected = storageUsed;
		} else {
			mTopBar.setVisibility(View.GONE);
		}
		if(null != signUpObject) {
			jsonStore.putObject("sign_up_object_13_5", signUpObject);
		}

		isQuotaDisplayedIfFeatureIsNotThere();
	}

	boolean isApplicationDebuggable() {
		// True when the FLAG_DEBUGGABLE bit is set in the host application's flags; it gates the
		// diagnostic rows 8 and 9.
		return (0 != (getFragmentActivity().getApplicationInfo().flags
				& ApplicationInfo.FLAG_DEBUGGABLE));
	}

	boolean isVobsEnabled(){
		return mApiConfigManager.isFeatureFlagOn("vobs");
	}

    boolean isAppConfigurationSettingEnabled() {
        return mApiConfigManager.isFeatureFlagOn("pseudoUninstall");
    }

	/* package */
	List<SettingsRow> getSettingsDataList() {
		return settingsData;
	}

	Activity getFragmentActivity(){
		return getActivity();
	}

	// To configure the settings
	private void setupSettingRows(){
		// Each array index becomes a row id unless a rule skips it. Example, with at least ten
		// entries, single pane, not debuggable, diagnostics off, logged out and both flags off: 0,
		// 1, 2, 3 and 7 are kept; 4 and 5 drop for the vobs flag, 6 for the configuration flag,
		// and 8 and 9 for debugging.
		String[] data = getFragementResources().getStringArray(R.array.o);
		settingsData = new ArrayList<SettingsRow>();
		boolean isTwoPane = mActivity.isTwoPane();
		boolean isApplicationDebuggable = isApplicationDebuggable();
		mPreferences = getContext().getSharedPreferences(
				"GeneralPref", Context.MODE_PRIVATE);
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		// Read on every rebuild, so the preference listener can call this method again after
		// "diagnostic_expiry_status" changes, showing or hiding row 8.
		boolean isDiagnosticEnabled = mPreferences.getBoolean("diagnostic_expiry_status", false);

		for (int i = 0; i < data.length; i++) {
			// Row 7 is left out in two-pane mode; row 8 appears only for debuggable builds or with
			// diagnostics on; row 9 appears only for debuggable builds.
			if (isTwoPane && 7 == i) {
				continue;
			}
			 else if (i == 8) {
               if (isApplicationDebuggable || isDiagnosticEnabled) {
                   settingsData.add(new SettingsRow(i, data[i]));
               }
            }
			else if (!isApplicationDebuggable && 9 == i) {
				continue;
			} else if ((mAuthenticationStorage.isLoggedIn() && 1 == i)
					|| !isAppConfigurationSettingEnabled() && 6 == i
					|| (isVobsEnabled() && isTwoPane) && 5 == i
					|| (isVobsEnabled() && !isTwoPane) && 4 == i
					|| (isVobsEnabled() && isTwoPane) && (103 == serverStatusCode || mAuthenticationStorage.isLoggedIn()) && 4 == i) {
				// Skips row 1 when logged in, row 6 when the configuration flag is off, and row 5
				// with vobs on in two-pane mode. With vobs on, row 4 is skipped unless the screen
				// is two-pane, the status is not 103 and the user is logged out.
				continue;
			} else if((!isVobsEnabled() && (4 == i || 5 == i)) || ((isVobsEnabled() && !isTwoPane) && 5 == i)) {
                // With vobs off, rows 4 and 5 are dropped; with vobs on in single pane, row 5 is
                // dropped.
                continue;
            } else if (6 == i && isAppConfigurationSettingEnabled()) {
                 String title;
                 // Row 6 gets its title from whether the app sits in system space, R.string.hD
                 // outside it and R.string.hA inside it; the array entry for 6 is not used.
                 if(!mNabUiUtils.isAppInSystemSpace(getFragmentActivity().getApplicationContext())){
                      title = getString(R.string.hD);
                  } else {
                      title = getString(R.string.hA);
                 }
                 settingsData.add(new SettingsRow(i, title));
            }
			else {
				settingsData.add(new SettingsRow(i, data[i]));
			}
		}
		if (isTwoPane) {
			// Two-pane extras: rows 101 and 102 need storage permissions and a non-empty config
			// string for their page, while row 103 is always added.
			if (mPermissionManager.hasPermissions(getFragmentActivity(),
					PermissionConstant.storageOnlyPermissions)) {
				if (!TextUtils.isEmpty(mApiConfigManager.getConfigStringK()))
					settingsData.add(new SettingsRow(101, getString(R.string.pH)));
				if (!TextUtils.isEmpty(mApiConfigManager.getConfigStringL())) {
					settingsData.add(new SettingsRow(102, getString(R.string.lb)));
				}
			}
			settingsData.add(new SettingsRow(103, getString(R.string.aC)));
		}

		DataClass[] dataClasses = mDataClassUtils.getDataClasses();
		SettingsRow[] settingsRowArray = new SettingsRow[settingsData.size()];
		settingsData.toArray(settingsRowArray);
		// A rebuild creates a new adapter and sets it, with this fragment as click listener, on
		// the same list.
		settingsAdapter = new SettingsAdapter(mActivity, R.layout.bK, settingsRowArray, dataClasses);
		mList.setAdapter(settingsAdapter);
		mList.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//construct an override layout inflater to refer to application context.
		inflater = inflater.cloneInContext(getFragmentActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.bM, null);
		// Order matters: the views come first, then the quota bar that reads them, then the rows,
		// and the callback is prepared before the handler that is created with it.
		initViews(view);
		setupTopBar();
		setupSettingRows();
		prepareNabCallBack();
		syncServiceHandler = mNabSyncServiceHandlerFactory.create(mNabCallBack);
		// When isAccountDeactivated is true, the bar stays hidden and no account summary is
		// requested.
		if(isAccountDeactivated()) {
			mTopBar.setVisibility(View.GONE);
		} else {
			callGetAccountSummary();
		}
		displayRightPaneForTablet();
		return view;
	}
	
	
	protected void callGetAccountSummary() {
        // Should we skip this request based on the last request time?
        currentNabActions = 2;
        // A stored time of 0 means no successful summary yet, so the request is always sent.
        // Example: last success at 1000 ms and now 91000 ms gives 90000 < 120000, so it is
        // skipped; at 121000 ms it is sent. The time is stored only on success, so failures do not
        // delay the next attempt.
        long lastRequestTimeMs = mNabUtil.getNabPreferences().getLong(
                "last_account_summary_time", 0);
        long currentTimeMs = System.currentTimeMillis();
        if ((0 == lastRequestTimeMs)
                || (GET_ACCOUNT_SUMMARY_REQUEST_INTERVAL_MS <= (currentTimeMs - lastRequestTimeMs))) {
            syncServiceHandler.makeServiceCall(2, null);
        } else {
            mLog.info(TAG, "Skipping GET_ACCOUNT_SUMMARY because too early");
        }
    }

    private void displayRightPaneForTablet(){
	    if(mActivity.isTwoPane()) {
            // Row 0 is never filtered out, so position 0 is always the data classes row, and
            // two-pane mode opens its settings in the right pane at start.
            showDataClassesSettingsDialog(settingsAdapter.getItem(0));
        }
    }

	protected void prepareNabCallBack() {
		// Both callbacks only delegate to the protected handlers, so overriding those handlers
		// changes how results are handled.
		mNabCallBack = new NabCallback() {
			@Override
			public void onNabCallSuccess(int call, Map<String, Object> map) {
				handleNabCallSuccess(call, map);
			}

			@Override
			public void onNabCallFail( NabException nabException) {
				handleNabCallFail(nabException);

			}
		};
	}
	
	protected void handleNabCallFail( NabException nabException) {
	    // Does nothing once the fragment has no activity. Error code 37 dismisses the progress
	    // dialog and opens the login screen with the current call id, and its result returns
	    // through onActivityResult. Any other error shows an error dialog, built inside
	    // runOnUiThread so that it is created on the UI thread whichever thread reports the
	    // failure.
	    final Activity activity = getFragmentActivity();
	    if(activity != null) {
	    if (REQUEST_CREDENTIALS == nabException.getErrorCode()) {
            mDialogFactory.dismissDialog(activity, progressDialog);
            Intent intent = new Intent(activity, WifiLogin.class);
            intent.putExtra("service_call", currentNabActions);
            startActivityForResult(intent, REQUEST_CREDENTIALS);
        } else {
            mDialogFactory.dismissDialog(activity, progressDialog);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
				   errorDisplayer = mErrorDisplayerFactory.create(activity);
				   errorDisplayer.showErrorDialog(nabException);
                }
            });
        }
	}
	}
	
	protected void handleNabCallSuccess( int call, Map<String, Object> nabResponse) {
		// Everything, including dismissing the progress dialog, is skipped when the fragment has
		// no activity.
		if (getFragmentActivity() != null) {
			mDialogFactory.dismissDialog(
					getFragmentActivity(), progressDialog);
		boolean hasUserEvent = false;
		List<Feature> availableFeatureList = null;
		String existingFeatureCode = null;
		ContentValues settingValues = new ContentValues();
		
		switch (call) {
		// Account summary: an empty or null response leaves everything untouched, including the
		// stored success time.
		case 2:
			hasUserEvent = false;
			if((null == nabResponse) || nabResponse.isEmpty()){
				return;
			}
			availableFeatureList = getFeatures(nabResponse);
			hasUserEvent = AccountSummaryUtils.hasUserEvent(nabResponse);
			// Stores the success time that callGetAccountSummary compares against its two-minute
			// interval.
			mNabUtil.getNabPreferences().edit().putLong(
					"last_account_summary_time",
					System.currentTimeMillis()).apply();
			existingFeatureCode = AccountSummaryUtils.getExistingFeatureCode(nabResponse);
			buildSignUpObject(nabResponse, settingValues, availableFeatureList,
					hasUserEvent, existingFeatureCode);
			getSettingsAdapter().notifyDataSetChanged();
			break;
		// Email update: the address kept in emailAdr is written to the settings table, the cached
		// sign-up object and JsonStore; the response map is not read.
		case 4:
			if (settingValues != null) {
				settingValues.put("name", "email.address");
				settingValues.put("value", emailAdr);
			}
			Settings.SettingsTable.updateSettingByName(getFragmentActivity()
					.getContentResolver(), "email.address",
					settingValues);
			settingsAdapter.notifyDataSetChanged();
			if (null != signUpObject) {
				signUpObject.email = emailAdr;
				jsonStore.putObject("sign_up_object_13_5", signUpObject);
			}
			mToastFactory.makeText(getString(R.string.eR), Toast.LENGTH_SHORT).show();
			break;
			
			
			
		case 27:
			// Call 27 stores the account name kept from the request, not a value from the
			// response.
			mNabUtil.getSessionManagerInstance(mActivity).putString("ged_Account_Name", gedAccountName);
			break;
		default:
			break;
		}
 }
	}

	/**
	 * Method to build the Sign up object and save in preference. Method is
	 * visible for testing.
	 * 
	 * @param response the account summary response
	 * @param settingValue values used to update the settings table
	 * @param availableFeatureList the available features
	 * @param hasUserEvent whether the terms have been accepted
	 * @param existingFeatureCode the current feature code
	 */
	void buildSignUpObject(final Map<String, Object> response,
			ContentValues settingValue, List<Feature> availableFeatureList,
			boolean hasUserEvent, String existingFeatureCode) {

		// Works on the stored copy, not the field. An existing object gets the new features,
		// feature code and terms flag; otherwise a new one is built using the stored "lcid"
		// preference.
		SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
		boolean isNewSignUpObject = false;
		if (null != signUpObject) {
			signUpObject.features =availableFeatureList;
			signUpObject.featureCode = existingFeatureCode;
			signUpObject.isTermsAccepted = hasUserEvent;
		}else{
			isNewSignUpObject = true;
			String lcid = mNabUtil.getNabPreferences().getString("lcid", null);
			signUpObject = new SignUpObject(lcid, false, existingFeatureCode, availableFeatureList, hasUserEvent);
		}
        // Pushes the feature code into the API config before the email and the optional flags are
        // copied.
        mApiConfigManager.setConfigStringD(signUpObject.featureCode);
		updateSettingsTableWithEmail(response, settingValue, signUpObject);
		
		// Both keys are optional; when a key is absent, the object keeps its current value.
		if (response.containsKey("allow_feature_change")) {
			signUpObject.allowFeatureChange = (Boolean) response.get("allow_feature_change");
		}
		if (response.containsKey("deactivateCloudType")) {
			signUpObject.deactivateCloudType = (String) response.get("deactivateCloudType");
		}
		
		jsonStore.putObject("sign_up_object_13_5", signUpObject);
		this.signUpObject = signUpObject;

		// A newly created object whose quota is shown gets its usage filled in by the storage
		// runnable on the UI thread. Otherwise, stored usage that is not -1 replaces sizeSelected,
		// the views are updated here, and the top bar is set visible when it exists.
		if (isNewSignUpObject && isQuotaDisplayedIfFeatureIsNotThere()) {
			getFragmentActivity().runOnUiThread(mStorageUpdateRunnable);
		} else {
			long storageUsed = mPep.getLong("onlineStorageUsed", -1L);
			if (-1L != storageUsed){
				this.signUpObject.sizeSelected = storageUsed;
			}
			jsonStore.putObject("sign_up_object_13_5", this.signUpObject);

			if (isQuotaDisplayedIfFeatureIsNotThere()) {
				mTextCurrentUsage.setText(getCurrentQuotaUsageText());
				setProgressBarQuota();
			}

			if (null != mTopBar) {
				mTopBar.setVisibility(View.VISIBLE);
			}
		}
		
		// Opens the terms of service on every summary whose response reports no user event.
		if (!this.signUpObject.isTermsAccepted) {
			mActivityLauncher.launchTermsOfService(getContext());
		}
	}

	@Nullable
	private List<Feature> getFeatures(Map<String, Object> response) {
		List<Feature> availableFeatureList = null;
		if (response.containsKey("available_feature_codes")) {
			Object featureList = response
					.get("available_feature_codes");
			if (featureList != null && !((Hashtable<?, ?>) featureList).isEmpty()) {
				availableFeatureList = AccountSummaryUtils.toFeatureList((Hashtable) featureList);
			}
		}
		return availableFeatureList;
	}

	@Override
	public void onDestroyView() {
		MemoriesUtils.clearTextLineCache();
		super.onDestroyView();
	}

	/**
	 * Method to update the UI with the current quota usage in human readable
	 * format. This method must always be called from the UI thread.
	 *
	 * @return
	 * 		returns the quota usage string
	 */
	private String getCurrentQuotaUsageText() {
		// Returns an empty string when there is no sign-up object. limitAsUnit is built from
		// sizeSelected and usageAsUnit from "onlineStorageAll", and template R.string.nA receives
		// them in that order, followed by the percentage.
		String asString ="";
		if (null != signUpObject) {
            final long totalSpace = mPep.getLong("onlineStorageAll", -1L);
            UnitValuePair limitAsUnit = UnitValuePair.fromBytes(Math.round((double) signUpObject.sizeSelected));
            final UnitValuePair usageAsUnit = UnitValuePair.fromBytes(Math.round((double) totalSpace));
            // Usage above the total is clamped and saved, so 12 GiB used against a stored 10 GiB
            // becomes 10 GiB. A missing total reads as -1, so any non-negative usage is then
            // clamped to -1.
            if (Math.round((double) signUpObject.sizeSelected) > Math.round((double) totalSpace)) {
                signUpObject.sizeSelected = totalSpace;
                jsonStore.putObject("sign_up_object_13_5", signUpObject);
                limitAsUnit = UnitValuePair.fromBytes(Math.round((double) signUpObject.sizeSelected));
            }
			usageAsUnit.setRounded(true);
			// The total is always rounded; the value from sizeSelected is rounded only when it is
			// not in gigabytes, and it is always marked promoted.
			if(ByteUnit.GIGA_BYTES != limitAsUnit.getUnit()) {
				limitAsUnit.setRounded(true);
			}
			limitAsUnit.setPromoted(true);
            long percentageLeftover = 0;
            percentageLeftover = calculatePercentage(limitAsUnit, usageAsUnit, totalSpace, percentageLeftover);

            asString = getFragementResources().getString(R.string.nA, limitAsUnit.toString(),
                    usageAsUnit.toString(), percentageLeftover + "%");
        }
      return asString;
	}


    private long calculatePercentage(UnitValuePair limitAsUnit, UnitValuePair usageAsUnit,
			long totalSpace, long percentageLeftover) {
		// The percentage stays at the 0 passed in unless both pairs are positive; otherwise it is
		// sizeSelected over the total, rounded and capped at 100. Example: 4.9 GiB of 5 GiB gives
		// 98 and picks drawable dH, while 2.5 GiB of 5 GiB gives 50 and picks dG.
		if(0.0 < limitAsUnit.getValue() && 0.0 < usageAsUnit.getValue()) {
			percentageLeftover = Math.round((100.0 * signUpObject.sizeSelected) / totalSpace);
			if(100 < percentageLeftover) {
				percentageLeftover = 100;
			}
		}
		if(98 > percentageLeftover) {
			mQuotaBar.setProgressDrawable(getFragementResources().getDrawable(R.drawable.dG));
		}else {
			mQuotaBar.setProgressDrawable(getFragementResources().getDrawable(R.drawable.dH));
		}
		return percentageLeftover;
    }

    /**
	 * Sets the quota bar maximum and progress from the stored values.
	 */
	private void setProgressBarQuota() {
	    // Both values are scaled by 1024 before the int cast, so a missing total of -1 becomes a
	    // max of 0; a 10737418240-byte total gives a max of 10485760. Requires a non-null
	    // signUpObject.
	    mQuotaBar.setMax((int) (mPep.getLong("onlineStorageAll", -1L) / GBtoKB));
        mQuotaBar.setProgress((int) (signUpObject.sizeSelected / GBtoKB));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		for(@SuppressWarnings("unused") SettingsRow s  : settingsData){

		}

		// Dispatch uses the row's _id, not the position, because filtering shifts positions: with
		// rows 0, 1, 2, 3 and 7, position 4 is id 7 and opens About.
		SettingsRow row = settingsAdapter.getItem(position);
		mActivity.isTwoPane();
		switch (row._id) {
		case 0:
			showDataClassesSettingsDialog(row);
			break;
		case 1:
			showNetworkSettingsDialog(row);
			break;
		case 2:
			showIntervalSettingsDialog(row);
			break;
		case 3:
			showEmailSettingsDialog(row);
			break;
		case 4:
			showMergeAccountLoginActivity();
			break;
		case 5:
			mActivityLauncher.launchVZTWifiLogin(getFragmentActivity(), 1);
			break;
		case 6:
			showAppConfigurationActivity();
			break;
		case 7:
			showAboutActivity();
			break;
        case 8:
           showSendLogsEmailActivity();
           break;
		case 9:
			clearTokens();
			break;
		// Rows 101 and 102 open pages whose addresses come from config strings K and L, the same
		// strings that decided whether these rows were added.
		case 101:
			termsOfServicesManager.acceptTOSUpdate();
			showFullScreenWebView(mApiConfigManager.getConfigStringK(), getString(R.string.pH));
			break;
		case 102:
			showFullScreenWebView(mApiConfigManager.getConfigStringL(), getString(R.string.lb));
			break;
		case 103:
			showAppVersion();
			break;
		default:
			break;
		}

		// The rows are redrawn after every click, whichever branch ran.
		settingsAdapter.notifyDataSetChanged();

	}

	protected void clearTokens() {
		// Overwrites both stored tokens; only reachable through row 9, which exists only in
		// debuggable builds.
		authenticationStorage.setContextToken("");
		authenticationStorage.setShortLivedToken("Invalid_short_lived_token");
        mToastFactory.makeText("Tokens purged..", Toast.LENGTH_SHORT).show();
    }

	private void showAboutActivity() {
		Intent about = new Intent(getFragmentActivity(), AboutActivity.class);
		startActivity(about);
	}

	private void showSendLogsEmailActivity() {

           // "to"
           String[] emailAdress = {""};
           // "cc"
           String[] ccAdress = {""};

           Intent emailIntent = new Intent(Intent.ACTION_SEND);
           File attachmentFile = null;
           // With diagnostics on, the recipient comes from the config, the file comes from the
           // application object, and the subject is the file name without its last four
           // characters, so "trace.log" gives "trace"; a name shorter than four characters would
           // throw. Otherwise the LogWriter file is used.
           boolean isDiagnosticEnabled = mPreferences.getBoolean("diagnostic_expiry_status", false);
           if (isDiagnosticEnabled) {
               emailAdress[0] = mApiConfigManager.getClientLoggingEmailRecipient();
               final SyncDrive syncDrive = (SyncDrive) getContext().getApplicationContext();
               attachmentFile = syncDrive.getLogFile();

           } else {
               attachmentFile = LogWriter.getLogFile(getFragmentActivity());
           }

           // The email is built only for an existing, readable file; otherwise a short toast is
           // shown.
           if (attachmentFile != null && attachmentFile.exists() && attachmentFile.canRead()) {
               if (isDiagnosticEnabled) {
                   String fileName = attachmentFile.getName();
                   emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName.substring(0,
                           fileName.length() - 4));
               }
               // The attachment is passed as a URI from fileProviderHandler, built from the file's
               // absolute path.
               emailIntent.putExtra(Intent.EXTRA_STREAM, this.fileProviderHandler.getUri(attachmentFile.getAbsolutePath()));

               emailIntent.setData(Uri.parse("mailto:"));
               emailIntent.setType("vnd.android.cursor.item/email");
               emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAdress);
               emailIntent.putExtra(Intent.EXTRA_CC, ccAdress);

               try {
                   // If no app can handle the chooser, the error is only logged.
                   startActivity(Intent.createChooser(emailIntent, "Choose email client"));
               } catch (ActivityNotFoundException e) {
                   mLog.verboseFormat(TAG, " Exception during showSendLogsEmailActivity ", String.valueOf(e));
               }

           } else {
               Toast.makeText(getFragmentActivity(), "File not found !", Toast.LENGTH_SHORT).show();
           }
       }

	private void showMergeAccountLoginActivity() {
		if (mActivity.isTwoPane()) {
			// In two-pane mode, status 102 shows an information dialog instead of the merge
			// screen; otherwise the merge fragment replaces the right pane, tagged with the
			// activity class name.
			if (102 == serverStatusCode) {
				showDialog(getString(R.string.iT),
						getString(R.string.iU));
			} else {
				getFragmentManager().beginTransaction()
						.replace(R.id.hM, new MergeAccountLoginFragment(), MergeAccountsLoginActivity.class.getName()).commit();
			}
		} else {
			Intent intent = new Intent(getFragmentActivity(), MergeAccountsLoginActivity.class);
			startActivity(intent);
		}
	}

	private void showAppConfigurationActivity() {
		// Two-pane mode swaps a fragment into the right-pane container, while single pane starts
		// an activity or shows a dialog; the other row handlers follow the same split.
		if (mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new AppConfigurationSettingsFragment(), AppConfigurationSetting.class.getName()).commit();
		} else {
			Intent intent = new Intent(getFragmentActivity(), AppConfigurationSetting.class);
			startActivity(intent);
		}
	}
	private void showDataClassesSettingsDialog(SettingsRow row) {
		if(mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new SettingsDataclassesDialog(), SettingsDataclassesDialog.class.getName()).commit();
		} else {
			// In single pane the dialog title comes from the row, with "back up" replaced by "Back
			// Up ".
			SettingsDataclassesDialog.newSettingsDataclassesDialog(
					row.title.replace("back up", "Back Up ")).show(mActivity);
		}
	}
	private void showAppVersion() {
		// Only acts in two-pane mode, the only mode in which row 103 exists.
		if(mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new AppVersionFragment(), AppVersionFragment.class.getName()).commit();
		}
	}

	private void updateSettingTable(String settingKey, int value) {
		// Writes one name/value pair to the settings table through the host activity's content
		// resolver.
		ContentValues settingValues = new ContentValues();
		settingValues.put("name", settingKey);
		settingValues.put("value", value);
		Settings.SettingsTable.updateSettingByName(mActivity.getContentResolver(), settingKey,
				settingValues);
	}

	public SettingsAdapter getSettingsAdapter() {
		return settingsAdapter;
	}

	public void onDataClassSettingUpdated(DataClass[] updatedDataClasses) {
		boolean isAnyDataClassOn =  false;
		boolean shouldTrackEvent = false;
		boolean isMessagesPermissionRequired = false;
		// For each class: writes its on/off state; for photos also writes the instant upload
		// value, storing negatives as 0; and notes classes newly switched on. Contacts only sets a
		// pending flag, while messages requests its permission at once.
		for (DataClass dataClass : updatedDataClasses) {
			updateSettingTable(dataClass.type, dataClass.selected ? 1 : 0);
			if ("photos.sync".equals(dataClass.type)) {
				updateSettingTable("instant.photo.upload",
						dataClass.instantUpload >=0 ? dataClass.instantUpload : 0);
			} else if ("contacts.sync".equals(dataClass.type)) {
				if(dataClass.selected && !dataClass.previousSelectedState) {
					isContactsPermissionCheckPending = true;
				}
			} else if ("messages.sync".equals(dataClass.type)) {
				if(dataClass.selected && !dataClass.previousSelectedState) {
					// A false return from requestMessagesPermissions skips the contacts request
					// here; handlePermissionResults makes that request later, when the messages
					// result arrives.
					if(!mPermissionManager.requestMessagesPermissions(mActivity) ) {
						isMessagesPermissionRequired = true;
					}
				}
			}
			isAnyDataClassOn |= dataClass.selected ? true : false;
			//Don't track event for no changes.
			if (!shouldTrackEvent && !dataClass.previousSelectedState && dataClass.selected) {
				mLog.verboseFormat(TAG,
								   "Appenrich: onDataClassSettingUpdated() | DataClass: %s turned ON",
								   dataClass.type);
				shouldTrackEvent = true;
			}
		}

		if (!isMessagesPermissionRequired) {
			requestContactsPermissionIfNeeded();
		}

		// Sync is only changed when a cloud account exists; it is then enabled exactly when at
		// least one class is on.
		if (mNabUiUtils.cloudAccountExists()) {
			// Allow Sync if any of the dataClass is ON.
			mNabUiUtils.enableSyncInSettings(isAnyDataClassOn);
		}

		settingsAdapter.swapDataClass(updatedDataClasses);
		settingsAdapter.notifyDataSetChanged();

		if (shouldTrackEvent) {
			mLog.verboseFormat(TAG,
					"Appenrich: onDataClassSettingUpdated() one of the setting changed from OFF to ON");
			mAppenrich.trackEvent("SETTINGS_OFF_TO_ON");
			mAppenrich.trackEvent("SETTINGS_CHANGED");
		}

		// Broadcasts "settings_changed" after the adapter already holds the new classes.
		sendBackUpEventRefresh();
		mToastFactory.makeText(getString(R.string.ni), Toast.LENGTH_SHORT).show();
	}

	public void requestContactsPermissionIfNeeded() {
		if(isContactsPermissionCheckPending) {
			// The flag is cleared before the request, so one pending switch yields at most one
			// request; a true return goes straight on to the account dialog check.
			isContactsPermissionCheckPending = false;
			if (mPermissionManager.requestContactsPermissions(mActivity)) {
				showGoogleAccountDialogIfNeeded();
			}
		}
	}

	public void sendBackUpEventRefresh() {
		final Intent intent = IntentFactory.createIntentWithAction("settings_changed");
		// Sent through the local broadcast manager of the host activity, so it stays inside the
		// app's process.
		LocalBroadcastManagerFactory.getLocalBroadcastManager(getFragmentActivity()).sendBroadcast(intent);
	}

	private void showNetworkSettingsDialog(SettingsRow row) {
		if (mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new SettingsNetworkDialog(), SettingsNetworkDialog.class.getName()).commit();
		} else {
			SettingsNetworkDialog.newSettingsNetworkDialog(
					row.title.replace("back up", "Back Up ")).show(mActivity);
		}
	}

	public void onNetworkSettingUpdated() {
		getSettingsAdapter().notifyDataSetChanged();
		mAppenrich.trackEvent("SETTINGS_CHANGED");
		mToastFactory.makeText(getFragementResources().getString(R.string.nx), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the fragment context resources
	 *
	 * @return instance of the resource
	 */
	public Resources getFragementResources() {
		// Every resource lookup in this class goes through here, so overriding it changes all of
		// them.
		return getResources();
	}

	private void showIntervalSettingsDialog(SettingsRow row) {
		if (mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new SettingsIntervalDialog(), SettingsIntervalDialog.class.getName()).commit();
		} else {
			SettingsIntervalDialog.newSettingsIntervalDialog(
					row.title.replace("back up", "Back Up ")).show(mActivity);
		}
	}

	public void onIntervalSettingUpdated() {
		getSettingsAdapter().notifyDataSetChanged();
		mAppenrich.trackEvent("SETTINGS_CHANGED");
		mToastFactory.makeText(getFragementResources().getString(R.string.nv), Toast.LENGTH_SHORT).show();
	}

	private void showEmailSettingsDialog(SettingsRow row) {
		if (mActivity.isTwoPane()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.hM, new SettingsEmailDialog(), SettingsEmailDialog.class.getName()).commit();
		} else {
			// In single pane the title replaces "address" with "Address ".
			SettingsEmailDialog.newSettingsEmailDialog(
					row.title.replace("address", "Address ")).show(mActivity);
		}
	}

	/**
	 * Method to be called on clicking of ok of email alert dialog
	 *
	 * @param newEmailAddress
	 *            user entered e-mail
	 * @param incorrectEmailAdress
	 *            whether the entered address was rejected
	 * @return true if an update request was sent
	 */
	public boolean onEmailAdressUpdated(String newEmailAddress, boolean incorrectEmailAdress) {
		boolean requestCreated = false;
		// There are three outcomes. An address already flagged incorrect, or an empty or invalid
		// one, only shows a toast. A valid address is kept in emailAdr, shows a non-cancelable
		// progress dialog, and records and sends call 4; only this case returns true.
		if (incorrectEmailAdress) {
			mToastFactory.makeText(getFragementResources().getString(R.string.fu), Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(newEmailAddress) || !mNabUiUtils.isValidEmailValid(newEmailAddress)) {
				mToastFactory.makeText(getFragementResources().getString(R.string.nB), Toast.LENGTH_SHORT).show();
			} else {
				emailAdr = newEmailAddress;
				mAppenrich.trackEvent("SETTINGS_CHANGED");
				final HashMap<String, Object> requestData = new HashMap<String, Object>();
				requestData.put("email", emailAdr);
				showProgressDialog(mActivity.getString(R.string.ql));
				currentNabActions = 4;
				syncServiceHandler.makeServiceCall(4, requestData);
				requestCreated = true;
			}
		}
		return requestCreated;
	}

	private void updateSettingsTableWithEmail(final Map<String, Object> response, ContentValues settingValue,
			SignUpObject signUpObject) {
		// Only acts when the response carries "email"; it fills the caller's ContentValues and the
		// given sign-up object, not the field.
		if (response.containsKey("email")) {
			signUpObject.email = (String) response.get("email");
			settingValue.put("name", "email.address");
			settingValue.put("value", signUpObject.email);
			Settings.SettingsTable.updateSettingByName(getFragmentActivity()
					.getContentResolver(),"email.address",
					settingValue);
		}
	}

	public ProgressDialog getProgressDialog() {
        // Creates a fresh dialog on each call, so showProgressDialog never reuses an old one.
        return new ProgressDialog(getFragmentActivity());
    }
	
	protected void showProgressDialog(String message) {
        // Kept in progressDialog so the success and failure handlers can dismiss it; each call
        // replaces the reference.
        progressDialog = this.getProgressDialog();
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOwnerActivity(getFragmentActivity());
        if (null != message) {
            progressDialog.setMessage(message);
        }
        progressDialog.show();

    }

	/**
	 * Creates the runnable used for updating the storage meter UI.
	 */
	private Runnable createStorageUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				fillInOnlineStorageMeterBar();
			}
		};
	}

	/**
	 * Creates the runnable used for requesting that the storage meter UI
	 * should be updated. This is done after checking to avoid sending too
	 * many requests.
	 */
	private Runnable createStorageUpdateRequestRunnable() {
		return new Runnable() {
			public void run() {
				mLog.info(TAG, "StorageUpdateRequestRunnable: run()");
				// Throttles on StorageMeterTask's creation time. Example: with a creation time of
				// 1000 ms, a run at 50000 ms sees a gap of 49000 and skips, while a run at 61000
				// ms starts a new task.
				long lastTime = StorageMeterTask.getCreationTime();
				long now = System.currentTimeMillis();
				if (STORAGE_METER_MIN_UPDATE_INTERVAL_MS <= (now - lastTime)) {
					mLog.info(TAG, "StorageUpdateRequestRunnable: Starting task");
					StorageMeterTask storageMeterTask = mStorageMeterTaskFactory.create(null);
					storageMeterTask.execute();
				} else {
					mLog.info(TAG, "StorageUpdateRequestRunnable: Too early, skipping...");
				}
			}
		};
	}

	/**
	 * Method that responds to changes to the preferences. The fragment
	 * specific handling is posted on the UI thread.
	 *
	 * @param sharedPreferences
	 *            the edited shared preferences
	 *
	 * @param key
	 *            which key that was changed
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			final String key) {
		// Ignored once detached; otherwise the work is posted to the UI thread. It is called for
		// both registered stores, and keys are matched by name only.
		if (getFragmentActivity() != null) {
			getFragmentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isQuotaDisplayedIfFeatureIsNotThere()) {
						// A usage change updates the meter and a rewritten sign-up object is
						// reloaded and redrawn, but both only while the quota is shown.
						if ("onlineStorageUsed".equals(key)) {
							mStorageUpdateRunnable.run();
						}
						if ("sign_up_object_13_5".equals(key)) {
							SettingsFragment.this.signUpObject = jsonStore.getObject("sign_up_object_13_5",
									SignUpObject.class);
							mTextCurrentUsage.setText(getCurrentQuotaUsageText());
							if (signUpObject != null) {
								setProgressBarQuota();
							}
						}
					}
					// Rebuilds the rows whether or not the quota is shown, to add or remove row 8.
					if("diagnostic_expiry_status".equals(key)) {
						setupSettingRows();
					}
				}
			});
		}
	}

	/**
	 * Performs an update of the online storage meter.
	 *
	 * This method always runs inside the UI thread so that all the data and
	 * GUI reading and writing is done in one thread.
	 */
	private void fillInOnlineStorageMeterBar() {

		// Does nothing while the quota is hidden, while usage is still -1, or when no object is
		// stored. Otherwise the stored object gets the new usage and is written back, and the text
		// and bar are redrawn.
		if (isQuotaDisplayedIfFeatureIsNotThere()) {

			mLog.info(TAG, "fillInOnlineStorageMeterBar: updating usage meter");

			long storageUsed = mPep.getLong("onlineStorageUsed", -1L);
			if (-1L != storageUsed) {
				this.signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);

				if (null != this.signUpObject) {
					signUpObject.sizeSelected = storageUsed;

					jsonStore.putObject("sign_up_object_13_5", this.signUpObject);

					mTextCurrentUsage.setText(getCurrentQuotaUsageText());
					setProgressBarQuota();
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Reacts only to the upgrade text, with view id R.id.iS, and only when a sign-up object
		// exists. If changes are allowed, quota management opens when the quota is shown, and a
		// dialog appears otherwise. If not, a deactivateCloudType equal to "VZT" (ignoring case)
		// picks message R.string.rf, and anything else picks R.string.re.
		if (v.getId() == R.id.iS && this.signUpObject != null) {
			mLog.info(TAG, "signUpObject.allowFeatureChange : " + this.signUpObject.allowFeatureChange);
			if (this.signUpObject.allowFeatureChange) {
			if (isQuotaDisplayedIfFeatureIsNotThere()) {
					mActivityLauncher.launchQuotaManagementActivity(getFragmentActivity(), false);
				} else {
					showDialog(getString(R.string.af),
           					getString(R.string.qm));
				}
			}else if (this.signUpObject.deactivateCloudType != null
					&& this.signUpObject.deactivateCloudType.equalsIgnoreCase("VZT")) {
				showDialog(getString(R.string.af),
      					getString(R.string.rf));
			} else {
				showDialog(getString(R.string.af), getString(R.string.re));
			}
		}
	}

	private void showFullScreenWebView(String url, String name){
		// The page name goes into both "name" and "web_view_title".
		final Bundle metadata = new Bundle();
		metadata.putString("name", name);
		metadata.putString("web_view_title", name);
		metadata.putString("web_view_url",  url);
		Intent intent = new Intent(getFragmentActivity(),WebPageActivity.class);
		intent.putExtras(metadata);
		startActivity(intent);
	}

	@Override
	public void onClickPositive(String accountName) {
	    // A name starts call 27 and is kept for a possible replay; no name is handled the same way
	    // as a negative click.
	    if (null != accountName) {
            gedAccountName = accountName;
            updateGedAccountName(accountName);
        }else {
	    	disableDataClassWithRecreateDialogIfNeeded("contacts.sync", true);
	    }
	}
	
	@Override
	public void onClickNegative() {
		// Declining turns contacts sync off and reopens the data classes dialog.
		disableDataClassWithRecreateDialogIfNeeded("contacts.sync", true);
	}

	public void showGoogleAccountDialogIfNeeded() {
		// Passes this fragment as the listener, so the answer returns through onClickPositive or
		// onClickNegative.
		if(!mNabUiUtils.checkGoogleDialogNeedToShow(mActivity)) {
			mLog.verboseFormat(TAG, "showGoogleAccountDialog is not Needed");
			return;
		}
		mLog.verboseFormat(TAG, "showGoogleAccountDialog called");

		mNabUiUtils.showGoogleAccountDialog(mActivity, this);
	}

	void disableDataClassWithRecreateDialogIfNeeded(String className, boolean needToRecreateMsg) {
		// Always turns the class off; the dialog is reopened only when requested, with title
		// R.string.tB.
		syncConfigurationPrefHelper.setSettingEnabled(className, false);
		if(needToRecreateMsg) {
			SettingsDataclassesDialog.newSettingsDataclassesDialog(
					mActivity.getString(R.string.tB)).show(mActivity);
		}
	}


	public void handlePermissionResults(int requestCode, boolean grantResults) {
		// Code 2 is handled as the contacts result and code 4 as the messages result; other codes
		// are ignored. Example: both classes are switched on and messages is denied while contacts
		// is pending, so the messages dialog is deferred and contacts is requested. If contacts is
		// then granted and no account dialog is needed, the deferred messages dialog shows; if
		// contacts is denied, the contacts dialog shows instead.
		switch (requestCode) {
			case 2:
				if(!grantResults) {
					disableDataClassWithRecreateDialogIfNeeded("contacts.sync", true);
				} else {
					if(!mNabUiUtils.checkGoogleDialogNeedToShow(mActivity)) {
						if(isRecreateDialogPending) {
							disableDataClassWithRecreateDialogIfNeeded("messages.sync", true);
						}
					} else {
						showGoogleAccountDialogIfNeeded();
					}
				}
				// The contacts result always clears the deferral, whatever the outcome.
				isRecreateDialogPending = false;
				break;
			case 4:
				if(!grantResults) {
					isRecreateDialogPending = isContactsPermissionCheckPending ? true : false;
					disableDataClassWithRecreateDialogIfNeeded("messages.sync", isContactsPermissionCheckPending ? false : true);
				}
				requestContactsPermissionIfNeeded();
				break;
		}
	}
	
	private void updateGedAccountName(String gedAccountName) {
        // Records call 27 before sending, so a credentials failure replays it; on success,
        // handleNabCallSuccess stores the name.
        final HashMap<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("ged_Account_Name", gedAccountName);
        showProgressDialog(mActivity.getString(R.string.ql));
        currentNabActions = 27;
        syncServiceHandler.makeServiceCall(27, requestData);
    }
}
