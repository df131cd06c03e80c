/*
 * Shows the user which provisioned account they are signed in with, and runs a SAML web login for
 * a second account when the login button is pressed. A SAML response starts service call 24 twice,
 * one after the other, using two pending flags. Each result becomes an AccountDetailObj. When the
 * second result arrives, both details and both account ids go to a merge-detail screen, shown
 * either as a replacement fragment or as a new activity. The back key handler is registered with
 * the host activity in onCreateView and removed again in onDestroyView. Service and SAML failures
 * appear through the error displayer.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.AccountDetailObj;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsDetailActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.listeners.BackKeyListener;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthListener;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthPresenterImpl;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthView;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class MergeAccountLoginFragment extends AbstractBaseFragment implements BackKeyListener, SamlAuthListener
{
	@Inject
	protected ActivityLauncher mActivityLauncher;

	@Inject
	protected DialogFactory mDialogFactory;

	@Inject
	protected ToastFactory mToastFactory;

	@Inject
	ErrorDisplayerFactory mErrorDisplayerFactory;

	@Inject
	NabUtil mNabUtil;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	@Inject
	NabUiUtils mNabUiUtils;

	@Inject
	FontUtil mFontUtil;

	protected SamlAuthView samlAuthView;

	protected Context context;

	protected Button loginButton;

	NabSyncServiceHandler nabSyncServiceHandler;

	protected ErrorDisplayer errorDisplayer;

	private NabCallback nabCallback;

	private String samlDocument;

	AccountDetailObj firstAccountDetail;

	AccountDetailObj secondAccountDetail;

	/**
	 * Set by onSamlResponse and cleared by the first successful call-24 result, which sets
	 * secondRequestPending in its place. A call-24 success that arrives with neither flag set is
	 * ignored.
	 */
	boolean firstRequestPending;

	boolean secondRequestPending;

	/**
	 * Shown in the header text and passed on to the detail screen. It comes from the stored login
	 * username or, when that is empty, from the provisioned MDN.
	 */
	String provisionedAccId;

	/**
	 * First set from the stored phone number in onSamlResponse, then overwritten from the first
	 * account's userId when the first response arrives.
	 */
	String mergeLoginAccId;

	static final String TAG = MergeAccountLoginFragment.class.getName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// With a null container nothing is inflated and null is returned, so none of the view,
		// handler or callback fields below get set.
		if(container !=null)
		{
			view = inflater.inflate(R.layout.aD, null);
			context = getActivity();
			samlAuthView = (SamlAuthView) view.findViewById(R.id.hk);

			loginButton = (Button)view.findViewById(R.id.hj);

			errorDisplayer = mErrorDisplayerFactory.create(getActivity());
			//In case of VZT check we are in offline mode or not.
			if (mNabUtil.isAuthorizationTypeVZT() && !mBaseActivityUtils.isOfflineMode()) {

				String deviceMdn = mNabUtil.getDeviceMdn();
				// Shown only for VZT authorization while online. The dialog cannot be cancelled,
				// so the user can leave only through the negative button, which finishes the host
				// activity.
				if (deviceMdn == null || deviceMdn.isEmpty()) {

					String title = getString(R.string.n);
					String message = getString(R.string.jY);
					DialogDetails dialogDetails = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION, null ,
							title, null, null, message, null);

					dialogDetails.setNegativeListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getActivity().finish();

						}
					});

					CustomAlertDialog alertDialog = DialogFactory.createAlertDialog(dialogDetails);

					alertDialog.setCancelable(false);
					alertDialog.setOwnerActivity(getActivity());
					alertDialog.show();
				}
			}

			// This local variable shadows the field of the same name but refers to the same
			// activity.
			Context context = getActivity();

			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"ch_prefs", Context.MODE_PRIVATE);
			String loginusername = sharedPrefs.getString(
					"loginUsername", "");

			// When no username is stored, a leading country digit is dropped from an 11-digit MDN;
			// for example "12345678901" becomes "2345678901", while a 10-digit value is kept as
			// is.
			if(loginusername.length() > 0) {
				provisionedAccId = loginusername;
			} else {
				provisionedAccId = mNabUtil.getProvisionedMDN();
				if(11 == provisionedAccId.length() && provisionedAccId.startsWith("1")) {
					provisionedAccId = provisionedAccId.substring(1);
				}

			}

			nabCallback = new NabCallback() {

				@Override
				public void onNabCallSuccess(int actionAPI, final Map<String, Object> resultMap) {
					// Only action 24 with a non-empty result map is handled; null or empty maps
					// are ignored.
					if (resultMap != null && !resultMap.isEmpty()) {
						mLog.debug(TAG, "onNabCallSuccess, action: %s",actionAPI);
						switch (actionAPI) {
							case 24:
								if(firstRequestPending){
									firstRequestPending = false;
									SparseArray<String> array = (SparseArray<String>) resultMap
											.get("account_info");
									// For the first response, the userId becomes the merge login
									// id with its first character dropped unless the auth type is
									// "CID"; for example "x123" gives "123". Then the second call
									// is made for the stored login username and phone number, this
									// time without requesting tokens.
									firstAccountDetail = buildAccountDetail(array);
									mergeLoginAccId = firstAccountDetail.userId;
									if(! "CID".equals(firstAccountDetail.authType)) {
										mergeLoginAccId = mergeLoginAccId.substring(1, mergeLoginAccId.length());
									}
									secondRequestPending = true;
									SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
											"ch_prefs", Context.MODE_PRIVATE);
									String loginusername = sharedPrefs.getString("loginUsername", "");
									String phoneNumber = sharedPrefs.getString("phoneNumber","");

									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("loginUsername", loginusername);
									map.put("accountName", phoneNumber);
									map.put("getokens", false);
									nabSyncServiceHandler.makeServiceCall(24,
											map);

								}else if(secondRequestPending){
									// For the second response, both details and both ids are
									// bundled under the keys the detail screen reads.
									secondRequestPending = false;
									SparseArray<String> array = (SparseArray<String>) resultMap
											.get("account_info");
									secondAccountDetail = buildAccountDetail(array);

									Activity activity = getActivity();
									AccountDetailObj autoMergeCurAccount = firstAccountDetail;
									AccountDetailObj autoMergeOtherAccount = secondAccountDetail;
									Bundle args = new Bundle();
									args.putParcelable("firstAccountDetail", autoMergeCurAccount);
									args.putParcelable("secondAccountDetail", autoMergeOtherAccount);
									args.putString("provisioned_acc_id", provisionedAccId);
									args.putString("merge_login_acc_id", mergeLoginAccId);
									// The boolean resource chooses between replacing the hM
									// container with the detail fragment in place, or starting the
									// detail activity with the same arguments and CLEAR_TOP.
									if (getResources().getBoolean(R.bool.l)) {
										MergeAccountsDetailFragment mergeAccountsDetailFragment = new MergeAccountsDetailFragment();
										mergeAccountsDetailFragment.setArguments(args);
										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										transaction.replace(R.id.hM, mergeAccountsDetailFragment,
												MergeAccountsDetailActivity.class.getName()).commit();
									} else {

										Intent mMerge = new Intent(activity, MergeAccountsDetailActivity.class);
										mMerge.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mMerge.putExtras(args);
										startActivity(mMerge);

									}
								}

								break;
						}

					}
				}

				@Override
				public void onNabCallFail(final NabException exception) {
					mLog.debug(TAG, "onNabCallFail NabException: " + exception);
					// The failure may be reported off the UI thread, so the dialog is posted to
					// it; it is skipped when the fragment is no longer attached.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorDisplayer.showErrorDialog(exception);
							}
						});
					}
				}
			};

			nabSyncServiceHandler =	mNabSyncServiceHandlerFactory.create(nabCallback);

			TextView tv = (TextView) view.findViewById(R.id.di);

			String diMessage = null;
			// VZT with a "business" LOB (matched case-insensitively) uses ce, any other non-null
			// LOB uses lF, and a null LOB or non-VZT authorization both fall back to tW.
			if (mNabUtil.isAuthorizationTypeVZT()) {
				String messageLOB = mNabUiUtils.getLobIndicator();

				if (messageLOB != null) {
					if (messageLOB.equalsIgnoreCase("business")) {
						diMessage = getResources().getString(R.string.ce);
					} else {
						diMessage = getResources().getString(R.string.lF);
					}
				} else {
					diMessage = getResources().getString(R.string.tW);
				}
			} else {
				diMessage = getResources().getString(R.string.tW);
			}

			// The chosen line-of-business message and the provisioned id fill the two placeholders
			// of iQ.
			tv.setText(getResources().getString(R.string.iQ, diMessage, provisionedAccId));

			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSamlLogin();
				}
			});

			attachBackKeyListener(getActivity(), this);
		}
		return view;
	}

	/**
	 * NabSettingsActivity is used only while NAB settings are enabled; otherwise a
	 * MergeAccountsLoginActivity host is used, and any other host gets nothing. Passing null
	 * clears the registration.
	 */
	private void attachBackKeyListener(Activity activity, BackKeyListener listener) {
		if(mApiConfigManager.isNabSettingsEnabled() && activity instanceof NabSettingsActivity) {
			((NabSettingsActivity)activity).setBackKeyCallBack(listener);
		} else if(activity instanceof MergeAccountsLoginActivity){
			((MergeAccountsLoginActivity)activity).setBackKeyListener(listener);
		}
	}

	public final void startSamlLogin()
	{
		// With the SAML feature flag off, the web view is hidden and error 50 is shown instead of
		// starting a login.
		if (!mApiConfigManager.isFeatureFlagOn("samlFeatureEnabled")){
			samlAuthView.setVisibility(View.GONE);
			errorDisplayer.showErrorDialog(new NabException(50));
		} else {
			if(getActivity() instanceof MergeAccountsLoginActivity) {
				((MergeAccountsLoginActivity) getActivity()).setActionBarTitle("");
			}

			// Each press builds a new session manager and presenter bound to the same view, with
			// this fragment as the SAML listener.
			samlAuthView.setListener(this);
			samlAuthView.setVisibility(View.VISIBLE);

			SessionManagerImpl sessionManager = new SessionManagerImpl(context);
			SamlAuthPresenterImpl mSamlAuthPresenter = new SamlAuthPresenterImpl(sessionManager, samlAuthView, mLog);
			mSamlAuthPresenter.attachView(mNabUtil, mApiConfigManager);

		}
	}

	@Override
	public void onSamlResponse(String samlDoc) {
		// Starts the first call-24 request, which sends the SAML document and asks for tokens. Its
		// result is handled by the first branch of the callback because of firstRequestPending.
		samlDocument = samlDoc;
		firstRequestPending = true;
		// The domain header value depends only on whether authorization is VZT.
		String samDomain = mNabUtil.isAuthorizationTypeVZT() ?
				"vzw.portal.sso" : "vzt.portal.sso";
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SAM_DOMAIN_HEADER", samDomain);
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
				"ch_prefs", Context.MODE_PRIVATE);
		mergeLoginAccId = sharedPrefs.getString("phoneNumber","");
		map.put("accountName", mergeLoginAccId);
		map.put("getokens", true);
		map.put("saml_document", samlDocument);
		nabSyncServiceHandler.makeServiceCall(24, map);
	}

	@Override
	public void onSamlError(int errorCode) {
		// Error 53 is replaced by whatever code checkSystemWebViewUpgradeRequired returns before
		// the dialog is shown.
		if(53 == errorCode) {
			errorCode = mNabUtil.checkSystemWebViewUpgradeRequired();
		}
		NabException exception = new NabException(errorCode);
		errorDisplayer.showErrorDialog(exception);
	}

	/**
	 * Entries 0 to 6 of the array are passed to the constructor in order; keys missing from a
	 * SparseArray read as null.
	 */
	static AccountDetailObj buildAccountDetail(SparseArray<String> array){
		return new AccountDetailObj(array.get(0),array.get(1),
				array.get(2),array.get(3),array.get(4),array.get(5),array.get(6));
	}

	@Override
	public final boolean onBackPressed() {
		Activity activity = getActivity();
		// Back first walks the web view history, then hides a visible SAML view, and only then
		// finishes the activity. It always returns true, so the press counts as handled even when
		// there is no activity or view.
		if (activity != null && samlAuthView != null) {
			if (samlAuthView.getWebView().canGoBack()) {
				samlAuthView.goBack();
			} else if (samlAuthView.getVisibility() == View.VISIBLE){
				samlAuthView.setVisibility(View.GONE);
			} else {
				activity.finish();
			}
		}
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the registration so the host activity no longer calls back into this fragment
		// after its view is gone.
		attachBackKeyListener(getActivity(), null);
	}
}
