/*
 * Screen that shows storage usage, lets the user pick another storage plan and confirms the change
 * through the sync service. onCreateView builds the plan list from the cached SignUpObject in
 * jsonStore, or from saved state, and starts service call 2, whose success callback rebuilds the
 * plans from the account summary. Tapping a plan sets selectedDataPlan and may enable the Next
 * button. The dialog's confirm action starts service call 4, whose success callback stores the new
 * plan, records analytics and finishes the activity with a result intent. signUpObject,
 * mDataPlan_data, selectedDataPlan and mCurrentUsage are shared by these steps. A credentials
 * error goes through WifiLogin and onActivityResult, which retries the pending call.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.adapters.QuotaManagementAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataPlan;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import com.bridato.syncdrive.android.ui.nab.util.UiHelper;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

public class QuotaManagementFragment
		extends AbstractBaseFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, Constants {

	private static final String LOG_TAG = "QuotaManagementFragment";

	private static final String DATA_PARCEL_KEY = "data";

	private static final String SIZE_PARCEL_KEY = "size";

	private static final String USAGE_PARCEL_KEY = "usage";

	private static final String SELETED_PLAN_PARCEL_KEY = "selected_plan";

	/**
	 * 37 is both the error code that onNabCallFail treats as a credentials failure and the request
	 * code for the WifiLogin activity, so onActivityResult can match the returning result.
	 */
	private static final int REQUEST_CREDENTIALS = 37;

	protected QuotaManagementAdapter mAdapter;

	protected ListView mListView;

	protected TextView mCurrentUsageView;

	protected TextView mCurrentQuotaView;

	/**
	 * Plans offered for selection, one per feature except the current one. List rows map onto this
	 * array after the header rows are subtracted, and onSaveInstanceState stores it under
	 * DATA_PARCEL_KEY.
	 */
	protected DataPlan[] mDataPlan_data;

	protected ArrayList<Feature> features;

	protected NabCallback mNabCallBack;

	protected ProgressBar mQuotaBar;

	protected Button mNextButton;

	protected NabSyncServiceHandler syncServiceHandler;

	/**
	 * Injected fields are package-private rather than private because the generated adapter in the
	 * same package assigns them directly.
	 */
	@Inject
	PreferencesEndPoint mPreferencesEndPoint;

	private DataPlan selectedDataPlan;

	private ProgressDialog progressDialog;

	private long mActualPlanSize;

	private long mCurrentUsage;

	/**
	 * Id of the last service call started (2 or 4). It is passed to WifiLogin so the same call can
	 * be retried after login.
	 */
	private int currentNabActions;

	/**
	 * Copy of selectedDataPlan.id taken when the update call starts, used to rebuild the call
	 * arguments for a retry after login.
	 */
	private String selectedPlanId;

	private ErrorDisplayer errorDisplayer;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	@Inject
	ErrorDisplayerFactory mErrorDisplayerFactory;

	@Inject
	Appenrich mAppenrich;

	@Inject
	SpanTokensHelper mSpanTokensHelper;

	@Inject
	DialogFactory mDialogFactory;

	@Inject
	ToastFactory mToastFactory;

	@Inject
	Analytics mClientAnalytics;

	@Inject
	FontUtil mFontUtil;

	@Inject
	JsonStore jsonStore;

	@Inject
	NotificationManager mNotificationManager;

	@Inject
	TermsOfServicesManager termsOfServicesManager;

	/**
	 * Set from the "upgradefromnotification" argument; it chooses the Appenrich upgrade event and
	 * the "Source" analytics value.
	 */
	boolean upgradeFromNotification;

	private SignUpObject signUpObject;

	@Inject
	ActivityLauncher mActivityLauncher;

	@Inject
	AnalyticsProfileExtras analyticsProfileExtras;

	@Inject
	AuthenticationStorage authenticationStorage;

	@Inject
	NabUtil nabUtil;

	@Inject
	PreferenceManager preferenceManager;

	@Override@SuppressLint("StringFormatMatches")
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is built. None of the setup below runs, including the
		// preference listener registration.
		if (container == null) {
			return null;
		}
		Bundle bundle = getArguments();
		if (bundle != null) {
			upgradeFromNotification = bundle.getBoolean("upgradefromnotification", false);
		}
		// updateUsage only reads preferences and the cached SignUpObject, so it can run first.
		// prepareNabCallBack must come before create so the handler receives a non-null callback.
		updateUsage();
		prepareNabCallBack();
		mClientAnalytics.trackScreen("Manage Storage View");
		syncServiceHandler = mNabSyncServiceHandlerFactory.create(mNabCallBack);
		View baseView = layoutInflater.inflate(R.layout.be, null);
		mListView = (ListView) baseView.findViewById(android.R.id.list);
		// Add Header to listview
		View mHeader = layoutInflater.inflate(R.layout.bg, null);
		// Header and footer are added as non-selectable rows. The header shifts plan rows down,
		// which onItemClick undoes with getHeaderViewsCount.
		mListView.addHeaderView(mHeader, null, false);
		//Add Footer to listview
		View mFooter = layoutInflater.inflate(R.layout.bf, null);
		mListView.addFooterView(mFooter, null, false);
		mCurrentUsageView = (TextView) baseView.findViewById(R.id.bY);
		mCurrentQuotaView = (TextView) baseView.findViewById(R.id.bW);
		mCurrentQuotaView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));

		tagStorageUpgradeStep("Settings View");

		mQuotaBar = (ProgressBar) baseView.findViewById(R.id.gL);
		// The cached SignUpObject may be null on a first visit. The list then stays empty until
		// the account-summary callback creates one.
		signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
		// service call 2: account summary
		currentNabActions = 2;
		showProgressDialog(getString(R.string.ly));
		Map<String, Object> addParamIfMediaDeactivate = addParamIfMediaDeactivate();
		syncServiceHandler.makeServiceCall(2, addParamIfMediaDeactivate);
		if (signUpObject != null) {
			// Restored state brings back the plan array, usage, plan size and selection, so plans
			// are rebuilt from the SignUpObject only on a fresh creation.
			if (savedInstanceState == null) {
				buildDataPlans();
			} else {
				copyDataPlansFromState(savedInstanceState);
			}
			// Feature quota times 1024*1024 is the byte count used throughout, for example quota
			// 51200 gives 53,687,091,200 bytes.
			mActualPlanSize = signUpObject.getExistingFeature().quota * 1024L * 1024L;
			updateDisplayQuota(false);
			initListView();
		}
		mListView.setOnItemClickListener(QuotaManagementFragment.this);
		mNextButton = (Button) baseView.findViewById(R.id.fy);
		mNextButton.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));
		// Stays disabled until onItemClick selects a plan that passes the usage rule.
		mNextButton.setEnabled(false);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomAlertDialog alertDialog;
				Resources resources = getResources();
				// Same rule as onItemClick: the SNCR0 code is always accepted, and any other plan
				// only if current usage in bytes is not above its size. For example, 30 GB used
				// rules out a 25 GB plan. A click that fails the rule does nothing.
				if (selectedDataPlan != null && ("SNCR0".equals(selectedDataPlan.id) || mCurrentUsage <= selectedDataPlan.size)) {
					UnitValuePair unitValuePair = UnitValuePair.fromBytes(Math.round((double) selectedDataPlan.size));
					unitValuePair.setRounded(true);
					alertDialog = buildAlertDialog(resources, unitValuePair);
					tagStorageUpgradeStep("Quota View");
					mClientAnalytics.trackEventWithParams("Update My Account", null);
					alertDialog.show();
				}
			}
		});

		// Registered here and unregistered in onDestroy, so changes to stored usage refresh the
		// quota display while the fragment lives.
		mPreferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);
		return baseView;
	}

	@Nullable
	protected Map<String, Object> addParamIfMediaDeactivate() {
		// Returns null rather than an empty map when isDvAccountInactive is false, so service call
		// 2 then gets no arguments.
		Map<String, Object> addParamIfMediaDeactivate = null;
		if(mApiConfigManager.isDvAccountInactive()){
            addParamIfMediaDeactivate = new HashMap<>();
            addParamIfMediaDeactivate.put("dvDeactivated",true);
        }
		return addParamIfMediaDeactivate;
	}

	private void tagStorageUpgradeStep(String step){
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("Step", step);
		mClientAnalytics.trackEventWithParams("Storage Upgrade Step", params);
	}

	private void initListView() {
		// Plan size and usage are recomputed from the SignUpObject here. After a restore, this
		// replaces the usage read from saved state with sizeSelected. The adapter gets a list copy
		// of the array while onItemClick indexes mDataPlan_data directly, so both rely on the same
		// order.
		mActualPlanSize = signUpObject.getExistingFeature().quota * 1024L * 1024L;
		mCurrentUsage = signUpObject.sizeSelected;
		mAdapter = new QuotaManagementAdapter(getFragmentActivity(), R.layout.bd, new ArrayList<>(Arrays.asList(mDataPlan_data)), mCurrentUsage);
		mListView.setAdapter(mAdapter);
		UiHelper.getListViewSize(mListView);
	}

	private void copyDataPlansFromState(Bundle savedInstanceState) {
		mCurrentUsage = savedInstanceState.getLong(USAGE_PARCEL_KEY);
		mActualPlanSize = savedInstanceState.getLong(SIZE_PARCEL_KEY);
		Parcelable[] tempHolder = savedInstanceState
				.getParcelableArray(DATA_PARCEL_KEY);

		mDataPlan_data = new DataPlan[tempHolder.length];
		// getParcelableArray returns a Parcelable[] that cannot be cast to DataPlan[], so the
		// elements are copied into a new typed array. DATA_PARCEL_KEY must be present in the
		// bundle.
		System.arraycopy(tempHolder, 0, mDataPlan_data, 0, tempHolder.length);
		selectedDataPlan = savedInstanceState.getParcelable(SELETED_PLAN_PARCEL_KEY);
	}

	public void setSelectedDataPlan(DataPlan selectedDataPlan) {
		this.selectedDataPlan = selectedDataPlan;
	}

	public long getCurrentUsage() {
		return mCurrentUsage;
	}

	protected void buildDataPlans() {
		List<Feature> features = signUpObject.getSortedFeatures();
		mDataPlan_data = getDataPlans(features);
		// The array has one slot fewer than the features. The loop walks the sorted list from its
		// end and skips the current plan, so plans appear in reverse sorted order: sorted [A, B,
		// C, D] with B current gives [D, C, A]. Exactly one feature must match the existing code
		// for every slot to be filled.
		for(int i = features.size() -1, y = 0; i >= 0; i--) {
			Feature feature = features.get(i);
			if (!signUpObject.getExistingFeature().featureCode.equals(feature.featureCode)) {
				mDataPlan_data[y++] = getDataPlan(feature, signUpObject);
			}
		}
	}

	protected DataPlan getDataPlan(Feature feature, SignUpObject signUpObject1) {
		// The quota is converted to bytes, selected starts false and current is true only for the
		// existing feature. Whole-number prices are reformatted by massagePriceString;
		// feature.charge must parse as a double or parseDouble throws.
		return new DataPlan(feature.featureCode, feature.name,
				massagePriceString(feature.charge, Double.parseDouble(feature.charge)),
				feature.quota * 1024L * 1024L,
				false, signUpObject1.getExistingFeature().featureCode.equals(feature.featureCode), feature.chargeFrequency);
	}

	protected DataPlan[] getDataPlans(List<Feature> features) {
		return new DataPlan[features.size() - 1];
	}

	protected UnitValuePair getUnitValuePair(long size) {
		return UnitValuePair.fromBytes(Math.round((double) size));
	}

	protected void trackEventForUpgrade(String status) {

		// Needs selectedDataPlan and signUpObject to be non-null; it runs on cancel, completion
		// and failure.
		UnitValuePair unitValuePair = getUnitValuePair(selectedDataPlan.size);
		unitValuePair.setRounded(true);
		// The rounded plan value is brought to gigabytes, so 1 TB becomes 1024. The product below
		// is compared with the existing quota: a 50 GB plan gives 51,200, which against quota
		// 25600 yields Type "Upgrade".
		long dataPlanInGigs = (long)unitValuePair.getValue();
		if(unitValuePair.getUnit() == ByteUnit.TERA_BYTES) {
			dataPlanInGigs = dataPlanInGigs * 1024;
		}
		long dataPlanInGigToBytes = dataPlanInGigs * 1024L;
		UnitValuePair unitValuePair2 = UnitValuePair.fromBytes(Math.round(signUpObject.getExistingFeature().quota * 1024.0 * 1024.0));
		unitValuePair2.setRounded(true);


		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("Status", status);

		// "Cancelled" always reports "No Change". Otherwise R.string.lc is filled with the old and
		// new sizes, using R.string.cD for whichever side has the SNCR0 code.
		if(status.equals("Cancelled")) {
			params.put("Change Detail", "No Change");
		} else if ("SNCR0".equals(signUpObject.getExistingFeature().featureCode)) {
			params.put("Change Detail", getString(R.string.lc, getString(R.string.cD), unitValuePair.toString()));
		} else if ("SNCR0".equals(selectedDataPlan.id)) {
			params.put("Change Detail", getString(R.string.lc, unitValuePair2.toString(), getString(R.string.cD)));
		} else {
			params.put("Change Detail", getString(R.string.lc, unitValuePair2.toString(), unitValuePair.toString()));
		}
		params.put("Promotion Used", "N/A");
		// Appenrich gets an upgrade event only for a larger plan and a downgrade event only for a
		// smaller one. Equal sizes send no Appenrich event.
		if (dataPlanInGigToBytes > signUpObject.getExistingFeature().quota) {
			params.put("Type", "Upgrade");
			if(!upgradeFromNotification) {
				mAppenrich.trackEvent("UPGRADE");
			}
			else {
				mAppenrich.trackEvent("UPGRADE_VIA_NOTIFICATION");
			}
		} else if (dataPlanInGigToBytes < signUpObject.getExistingFeature().quota) {
			params.put("Type", "Downgrade");
			mAppenrich.trackEvent("STORAGE_DOWNGRADE");
		} else {
			params.put("Type", "NoChange");
		}
		if (upgradeFromNotification) {
			params.put("Source", "Notification");
		} else {
			params.put("Source", "Manual");
		}
		mClientAnalytics.trackEventWithParams("Storage Upgrade Complete", params);

	}

	protected CustomAlertDialog createCustomAlertDialogObject() {
		return new CustomAlertDialog(getFragmentActivity());
	}

	CustomAlertDialog buildAlertDialog(Resources resources, UnitValuePair unitValuePair) {
		CustomAlertDialog builder = createCustomAlertDialogObject();
		// Title choice is checked in order: an existing SNCR0 plan first, then a selected SNCR0
		// plan, then the generic title.
		if (signUpObject != null
				&& "SNCR0".equals(signUpObject.getExistingFeature().featureCode)) {
			builder.setTitle(resources.getString(R.string.cG));
		} else if ("SNCR0".equals(selectedDataPlan.id)) {
			builder.setTitle(resources.getString(R.string.cE));
		} else {
			builder.setTitle(resources.getString(R.string.li));
		}

		builder.setMessage(buildMessageForPlan(resources, unitValuePair));
		// The negative-button slot carries the confirm action that starts the update call. The
		// positive slot cancels and records "Cancelled". Touches outside the dialog are ignored,
		// so the user must pick one button.
		builder.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				resources.getString(R.string.ld),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callUpdateAccount();
					}
				});
		builder.setButton(DialogInterface.BUTTON_POSITIVE,
				resources.getString(R.string.ck), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trackEventForUpgrade("Cancelled");
						dialog.cancel();
					}
				});
		builder.setCanceledOnTouchOutside(false);
		builder.setOwnerActivity(getActivity());
		return builder;
	}

	public void setSignUpObject(SignUpObject signUpObject) {
		this.signUpObject = signUpObject;
	}

	private void callUpdateAccount() {
		Map<String, Object> serviceCallArgs = new HashMap<String, Object>();
		serviceCallArgs.put("featureCode", selectedDataPlan.id);
		// Saved before the call so a retry after login uses the plan chosen at confirmation time,
		// even if the selection changes later.
		selectedPlanId = selectedDataPlan.id;
		// service call 4: update account
		currentNabActions = 4;
		showProgressDialog(getString(R.string.ql));
		tagStorageUpgradeStep("Confirmation Dialog");
		syncServiceHandler.makeServiceCall(4, serviceCallArgs);
	}

	CharSequence buildMessageForPlan(Resources resources, UnitValuePair unitValuePair) {

		// Terabytes are scaled to gigabytes as in trackEventForUpgrade. The quota is divided as a
		// long before widening, so quota 51,700 gives 50.0.
		long dataPlanInGigs = (long)unitValuePair.getValue();
		if(unitValuePair.getUnit() == ByteUnit.TERA_BYTES) {
			dataPlanInGigs = dataPlanInGigs * 1024;
		}
		Feature existingFeature = signUpObject.getExistingFeature();
		double currentQuotaInGigs = existingFeature.quota / 1024L;
		// Branches are tested in order: existing SNCR0, a 25 GB target, an SNCR0 target, a target
		// smaller than the current quota, then the default. The two spanned messages pass the "##"
		// token and a color span to SpanTokensHelper.applySpans.
		if ("SNCR0".equals(existingFeature.featureCode)) {
			return resources.getString(R.string.cF,
					selectedDataPlan.getQuotaString(), selectedDataPlan.price);
		} else if (25.0 == dataPlanInGigs) {
				return SpanTokensHelper.applySpans(resources.getString(R.string.lf,
							selectedDataPlan.getQuotaString(), selectedDataPlan.price), "##",
					new CharacterStyle[]{new ForegroundColorSpan(getResources().getColor(R.color.B))});
		} else if ("SNCR0".equals(selectedDataPlan.id)) {
			return resources.getString(R.string.lh);
		} else if (dataPlanInGigs < currentQuotaInGigs) {
			return SpanTokensHelper.applySpans(resources.getString(R.string.lg,
							selectedDataPlan.getQuotaString(), selectedDataPlan.price), "##",
					new CharacterStyle[]{new ForegroundColorSpan(getResources().getColor(R.color.B))});
		} else {
			return resources.getString(R.string.le,
					selectedDataPlan.getQuotaString(), selectedDataPlan.price);
		}
	}

	protected void prepareNabCallBack() {
		mNabCallBack = new NabCallback() {
			@Override
			public void onNabCallSuccess(final int serviceId, final Map<String, Object> out) {
				// Results are ignored once the fragment has no activity. Otherwise the progress
				// dialog is dismissed before either case is handled.
				if (getFragmentActivity() != null) {
					mDialogFactory.dismissDialog(getActivity(), progressDialog);

					switch (serviceId) {
						case 2:

							// A null or empty summary leaves the cached plans and display
							// unchanged.
							if (out == null || out.isEmpty()) {
								break;
							}
							features = buildFeaturesFromAccountSummary(out);

							String selectedFeatureCode = null;
							if (out.containsKey("existing_feature_code")) {
								selectedFeatureCode = (String) out.get("existing_feature_code");
							}

							// The SignUpObject must be updated and saved first, because
							// buildDataPlans reads its sorted features and existing code.
							// initListView then makes a new adapter, which is cleared and refilled
							// from mDataPlan_data.
							signUpObject = updateAndCommitComplexPrefernces(out,
									features, selectedFeatureCode);
							buildDataPlans();
							initListView();
							mAdapter.clear();
							updateAdapterWithNewDataPlans();
							mActualPlanSize = signUpObject.getExistingFeature().quota * 1024L * 1024L;
							updateDisplayQuota(false);

							// isTermsAccepted comes from AccountSummaryUtils.hasUserEvent on this
							// summary.
							if (!signUpObject.isTermsAccepted) {
								mActivityLauncher.launchTermsOfService(getContext());
							}

							mAdapter.notifyDataSetChanged();
							break;

						case 4:
							// The analytics event and existingFeature are read before updatePlan
							// rewrites signUpObject.featureCode, so both describe the old plan.
							trackEventForUpgrade("Complete");
							Feature existingFeature = signUpObject.getExistingFeature();
							long quotaInGigsToBytes = existingFeature.quota * 1024L* 1024L;
							UnitValuePair changedUnitValuePair = UnitValuePair.fromBytes(Math.round((double) selectedDataPlan.size));
							updatePlan();
							Intent intent = getActivity().getIntent();
							// A smaller new plan puts downgrade extras on the intent, with a
							// separate path for SNCR0. When the old plan is SNCR0, the
							// reset-pending values and RESET_APP are set. Any other case gets the
							// upgrade message.
							if (changedUnitValuePair.getConvertedValue() < quotaInGigsToBytes) {
								if ("SNCR0".equals(selectedDataPlan.id)) {
									updateAccountStatusToContactsOnly(intent);
								} else {
									intent.putExtra("storageDowngradeMsgKey",
											getString(R.string.ll, selectedDataPlan.getQuotaString()));
								}
							} else if ("SNCR0".equals(existingFeature.featureCode)) {
								setResetPendingWithStatusCode();
								setResetPendingFlag();
								handleUpgradeAccountFromContactsOnly(intent);
							} else {
								intent.putExtra("storageUpgradeMsgKey",
										getString(R.string.ls, selectedDataPlan.getQuotaString()));
							}
							// The activity's own intent, now carrying the message extras, is
							// returned with RESULT_OK before the activity finishes.
							mNotificationManager.cancel(42735);
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
							break;

						default:
							break;

					}
				}
			}

			@Override
			public void onNabCallFail(final NabException exception) {
				if (getActivity() != null) {
					// On a credentials error the dialog is dismissed and WifiLogin gets the
					// pending call id; onActivityResult handles the result.
					if (REQUEST_CREDENTIALS == exception.getErrorCode()) {
						mDialogFactory.dismissDialog(getActivity(), progressDialog);
						Intent intent = new Intent(getActivity(), WifiLogin.class);
						intent.putExtra("service_call", currentNabActions);
						startActivityForResult(intent, REQUEST_CREDENTIALS);
					} else {
						// Only the codes in isUpgradeError record "Failed". The error dialog is
						// always posted to the UI thread.
						if (isUpgradeError(exception)) {
							trackEventForUpgrade("Failed");
						}
						mDialogFactory.dismissDialog(getActivity(), progressDialog);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorDisplayer = mErrorDisplayerFactory.create(getActivity());
								errorDisplayer.showErrorDialog(exception);
							}
						});
					}
				}
			}
		};
	}

	private void setResetPendingWithStatusCode() {
		SharedPreferences prefs = nabUtil.getNabPreferences();
		// Copies dvAccountStatusCode, or -1 when it is absent, into resetPendingWithStatusCode.
		int statusCode = prefs.getInt("dvAccountStatusCode", -1);
		prefs.edit().putInt("resetPendingWithStatusCode", statusCode).apply();
	}

	void setResetPendingFlag() {
		preferenceManager.putBoolean("resetPending", true);
	}

	protected void handleUpgradeAccountFromContactsOnly(Intent intent) {
		intent.putExtra("storageUpgradeMsgKey",
				getString(R.string.lt, selectedDataPlan.getQuotaString()));
		intent.putExtra("RESET_APP", true);
	}

	protected void updateAccountStatusToContactsOnly(Intent  intent) {
		intent.putExtra("storageDowngradeMsgKey",
				getString(R.string.lj));
		intent.putExtra("storageDowngradeMessageTitle",
				getString(R.string.lk));

		// Writes 4546 as dvAccountStatusCode in ch_prefs, marks the user logged in and adds the
		// ContactOnly extra.
		SharedPreferences prefs = getContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
		prefs.edit().putInt("dvAccountStatusCode", 4546).apply();
		authenticationStorage.setLoggedIn(true);
		intent.putExtra("ContactOnly", true);
	}

	boolean isUpgradeError(NabException e) {
		return 4545 == e.getErrorCode() ||
				4600 == e.getErrorCode();
	}

	protected SignUpObject updateAndCommitComplexPrefernces(Map<String, Object> out,
															ArrayList<Feature> features, String existingFeatureCode) {
		boolean termsAccepted = AccountSummaryUtils.hasUserEvent(out);
		// Reloads the stored object, then creates or updates it, and always saves it back. A new
		// object takes lcid from ch_prefs, which is null if unset. An existing one also pushes a
		// new email into the settings table when the summary carries one.
		SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
		if (signUpObject == null) {
			signUpObject = new SignUpObject(
					getFragmentActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString(
							"lcid", null),
					false, existingFeatureCode, features, termsAccepted);
		} else {
			if (out.containsKey("email")) {
				updateSettingsTableWithNewEmail(out, signUpObject);
			}
			signUpObject.features = features;
			signUpObject.featureCode = existingFeatureCode;
			signUpObject.isTermsAccepted = termsAccepted;
		}
		jsonStore.putObject("sign_up_object_13_5", signUpObject);
		return signUpObject;
	}

	private void updateAdapterWithNewDataPlans() {
		mAdapter.addAll(mDataPlan_data);
	}

	private void updateSettingsTableWithNewEmail(Map<String, Object> out, SignUpObject signUpObject) {
		signUpObject.email = (String) out.get("email");
		ContentValues cv = new ContentValues();
		cv.put("name", "email.address");
		cv.put("value", signUpObject.email);
		Settings.SettingsTable.updateSettingByName(getActivity().getContentResolver(), "email.address", cv);
	}

	ArrayList<Feature> buildFeaturesFromAccountSummary(Map<String, Object> out) {
		ArrayList<Feature> features = new ArrayList<Feature>();
		// A missing key gives an empty list. Hashtable iteration order is unspecified; ordering
		// comes later from getSortedFeatures. The value must be a Hashtable of String to Vector or
		// the cast throws ClassCastException.
		if (out.containsKey("available_feature_codes")) {
			Hashtable<String, Vector<String>> availableFeatures = (Hashtable<String, Vector<String>>) out
					.get("available_feature_codes");

			for (Map.Entry<String, Vector<String>> feature : availableFeatures.entrySet()) {

				features.add(buildFeature(feature));
			}
		}
		return features;
	}

	private Feature buildFeature(Map.Entry<String, Vector<String>> feature) {
		// Each vector needs at least five entries. Position 2 goes through Integer.valueOf, which
		// throws NumberFormatException on non-numbers. Position 0 goes through
		// Boolean.parseBoolean, so anything but "true" in any case is false.
		return new Feature(feature.getValue().get(1), feature.getKey(), Integer
				.valueOf(feature.getValue().get(2)), feature.getValue().get(3), feature
				.getValue().get(4), Boolean.parseBoolean(feature.getValue().get(0)));
	}

	@Override
	public void onDestroy() {
		mPreferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful credentials result retries. The call id comes from the result data and
		// defaults to 0 when missing. Call 4 is rebuilt from selectedPlanId; any other call is
		// retried with null arguments.
		if (REQUEST_CREDENTIALS == requestCode && Activity.RESULT_OK == resultCode) {
			int storedCurrentX = data.getIntExtra("service_call", 0);
			Map<String, Object> serviceCallArgs = null;
			switch (storedCurrentX) {
				case 4:
					serviceCallArgs = new HashMap<String, Object>();
					serviceCallArgs.put("featureCode", selectedPlanId);
					break;
				default:
					break;
			}
			syncServiceHandler.makeServiceCall(storedCurrentX, serviceCallArgs);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
		// With one header, tapping row 1 selects plan 0. Every plan's selected flag is cleared
		// first so only one row shows as chosen.
		int quotaPlanIndexOffset = index - mListView.getHeaderViewsCount();
		selectedDataPlan = mDataPlan_data[quotaPlanIndexOffset];
		for (DataPlan dataPlan : mDataPlan_data) {
			dataPlan.selected = false;
		}
		selectedDataPlan.selected = true;
		mAdapter.notifyDataSetChanged();
		if ("SNCR0".equals(selectedDataPlan.id)
				|| getCurrentUsage() <= selectedDataPlan.size) {
			mNextButton.setEnabled(true);
		} else {
			mNextButton.setEnabled(false);
		}
	}

	private void updateUsage() {
		// -1 means no usage is stored, and then nothing changes. Otherwise the value goes into the
		// cached SignUpObject's sizeSelected and into mCurrentUsage.
		long newCurrentUsage = mPreferencesEndPoint.getLong("onlineStorageUsed", -1L);
		if (-1L != newCurrentUsage) {
			signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
			if (null != signUpObject) {
				signUpObject.sizeSelected = newCurrentUsage;
				jsonStore.putObject("sign_up_object_13_5", signUpObject);
			}
			mCurrentUsage = newCurrentUsage;
		}
	}

	private void updateDisplayQuota(boolean showToast) {
		String planType;
		Feature existingFeature = signUpObject.getExistingFeature();
		UnitValuePair quotaUseupPair = UnitValuePair.fromBytes(Math.round((double) signUpObject.sizeSelected));
		UnitValuePair quotaPair = UnitValuePair.fromBytes(Math.round(existingFeature.quota * 1024.0 * 1024.0));
		// Usage above the quota in bytes is lowered to the quota and saved, and the display uses
		// the lowered value.
		if (Math.round((double) signUpObject.sizeSelected) > Math.round(existingFeature.quota * 1024.0 * 1024.0)) {
			signUpObject.sizeSelected = existingFeature.quota * 1024L * 1024L;
			jsonStore.putObject("sign_up_object_13_5", signUpObject);
			quotaUseupPair = UnitValuePair.fromBytes(Math.round((double) signUpObject.sizeSelected));
		}
		quotaPair.setRounded(true);
		if (ByteUnit.GIGA_BYTES != quotaUseupPair.getUnit()) {
			quotaUseupPair.setRounded(true);
		}
		quotaUseupPair.setPromoted(true);

		// charge must parse as a double. A positive price shows the annual or the other frequency
		// string and counts as "Paid"; zero counts as "Free".
		double priceValue = Double.parseDouble(existingFeature.charge);
		if (0.0 < priceValue) {
			String price = existingFeature.chargeFrequency.equals("ANNUAL") ? getString(R.string.dd, massagePriceString(existingFeature.charge, priceValue)) : getString(R.string.de, massagePriceString(existingFeature.charge, priceValue));
			mCurrentQuotaView.setText(getResources().getString(R.string.da, quotaPair.toString(),	price));
			planType = "Paid";
		} else {
			if ("SNCR0".equals(existingFeature.featureCode)) {
				mCurrentQuotaView.setText(getFragmentActivity().getResources().getString(R.string.db, getString(R.string.cD)));
			} else {
				mCurrentQuotaView.setText(getFragmentActivity().getResources().getString(R.string.db, quotaPair.toString()));
			}
			planType = "Free";
		}

		if ("SNCR0".equals(existingFeature.featureCode)) {
			mCurrentUsageView.setVisibility(View.GONE);
			mQuotaBar.setVisibility(View.GONE);
		} else {
			long percentageUsed = 0;
			if (0.0 < quotaUseupPair.getValue() && 0.0 < quotaPair.getValue()) {
				// Both values must be positive, otherwise 0% is shown. For example, usage 2 and
				// quota 5 in the same unit give 40, and any result above 100 is capped.
				percentageUsed = Math.round(100.0 * quotaUseupPair.getConvertedValue() / quotaPair.getConvertedValue());
				if (100 < percentageUsed) {
					percentageUsed = 100;
				}
			}
			mCurrentUsageView.setText(getFragmentActivity().getResources().getString(R.string.nA,
					quotaUseupPair.toString(), quotaPair.toString(), percentageUsed + "%"));
			// Both values are divided by 1024 so they fit an int: 5 GB is 5,368,709,120 bytes,
			// which overflows int, but 5,242,880 does not.
			mQuotaBar.setMax((int) (mActualPlanSize / 1024L));
			mQuotaBar.setProgress((int) (signUpObject.sizeSelected / 1024L));
		}

		// Only updatePlan passes true, so these analytics codes are recorded only after a plan
		// change.
		if (showToast) {
			mClientAnalytics.trackCode(0, String.valueOf(quotaPair));
			mClientAnalytics.trackSocialEvent("Cloud Storage Tier", String.valueOf(quotaPair), "APP");
			mClientAnalytics.trackCode(1, planType);
		}
	}

	String massagePriceString(String price, double priceValue) {
		// A whole value drops its decimals and gets R.string.lr appended, so "5.00" becomes "5"
		// plus that string. "4.99" is returned unchanged.
		if ((int) priceValue == priceValue) {
			price = String.valueOf((int) priceValue).concat(getString(R.string.lr));
		}
		return price;
	}

	void updatePlan() {
		// The new code is saved both in the SignUpObject and in ch_prefs. The new current plan
		// also loses its selected flag.
		signUpObject.featureCode = selectedDataPlan.id;
		jsonStore.putObject("sign_up_object_13_5", signUpObject);
		getContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putString(
				"existing_feature_code",
				selectedDataPlan.id)
				.apply();

		for (DataPlan dataPlan : mDataPlan_data) {
			if (selectedDataPlan == dataPlan) {
				dataPlan.current = true;
				dataPlan.selected = false;
			} else {
				dataPlan.current = false;
			}
		}

		mActualPlanSize = selectedDataPlan.size;

		updateDisplayQuota(true);
		storeActualPlanToPreferences(mActualPlanSize);

		mAdapter.notifyDataSetChanged();
		analyticsProfileExtras.reportProfileAttributes();
	}

	private void storeActualPlanToPreferences(long newQuota) {
		if(mPreferencesEndPoint != null) {
			long previousQuota = mPreferencesEndPoint.getLong("onlineStorageAll", -1L);

			// The remind-me-later timestamp is removed only when a previous quota was stored and
			// differs. A first write over -1 keeps it.
			if(-1L != previousQuota && newQuota != previousQuota){
				mLog.d(LOG_TAG, "storage changed, prev: %d, now: %d, remove remind me later value", previousQuota, newQuota);
				mPreferencesEndPoint.remove("remind_me_later_time_stamp");
			}
			mPreferencesEndPoint.setLong("onlineStorageAll", newQuota);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back in copyDataPlansFromState.
		outState.putParcelableArray(DATA_PARCEL_KEY, mDataPlan_data);
		outState.putLong(SIZE_PARCEL_KEY, mActualPlanSize);
		outState.putLong(USAGE_PARCEL_KEY, mCurrentUsage);
		outState.putParcelable(SELETED_PLAN_PARCEL_KEY, selectedDataPlan);
	}

	void showProgressDialog(final String message) {
		// The dialog cannot be cancelled by the user. The field is replaced on each call, and the
		// callbacks dismiss whichever dialog was shown last.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setOwnerActivity(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// updateUsage runs on the listener's thread and the view update is posted to the UI
		// thread. The null check is there because updateDisplayQuota dereferences signUpObject.
		if (getActivity() != null && "onlineStorageUsed".equals(key)) {
			updateUsage();
			getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (signUpObject != null) {
								updateDisplayQuota(false);
							}
						}
					}
			);
		}
	}

	/**
	 * Every call site that needs the activity goes through this one overridable method.
	 */
	protected FragmentActivity getFragmentActivity() {
		return getActivity();
	}
}
