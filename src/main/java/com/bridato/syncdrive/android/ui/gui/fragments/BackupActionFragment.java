/*
 * Shows backup toggles and local content totals for one content type, selected by the
 * "adapter_type" fragment argument. In contacts-only mode, every type except CONTACTS gets promo
 * cards and a manage-storage button instead of toggles. Otherwise buildContent lays out one or two
 * checkbox rows, and a background task counts local items. updateSearchResult then fills the row
 * texts from that count. Checkbox clicks write sync preferences. For contacts, a click goes
 * through a permission request and an account dialog, then service call 27 is made under a
 * progress dialog. A failure with error code 37 opens WifiLogin, whose OK result replays the
 * pending call.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.BackupActionView;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardCallbackImpl;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class BackupActionFragment extends AbstractBaseFragment implements
		View.OnClickListener, Constants, NabCallback, NabUiUtils.GoogleTwoButtonDialogListener {

	/**
	 * Log tag used by every log call in this class.
	 */
	static final String TAG = BackupActionFragment.class.getSimpleName();

	@Inject
	protected Analytics mClientAnalytics;

	@Inject
	ErrorDisplayerFactory mErrorDisplayerFactory;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	@Inject
	SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

	@Inject
	DialogFactory mDialogFactory;

	@Inject
	LocalDescriptionChecker mLocalDescriptionChecker;

	@Inject
	Converter mConverter;

	@Inject
	NabUiUtils mNabUiUtils;

	@Inject
	SyncState mSyncState;

	@Inject
	SyncAllNowMenuHelper mSyncAllNowMenuHelper;

	@Inject
	LooperUtils mLooperUtils;

	@Inject
	PermissionManager mPermissionManager;

	@Inject
	FragmentMenuHelper mFragmentMenuHelper;

	@Inject
	PermissionRequestFactory mPermissionRequestFactory;

	@Inject
	NabUtil mNabUtil;

	/**
	 * The parent layout that buildContent empties and refills with rows.
	 */
	LinearLayout container;

	/**
	 * Holds the picture totals for GALLERY, or the only totals for any other type. It is kept so
	 * onConfigurationChanged can redraw the texts without loading again.
	 */
	BackupActionFragment.BackupActionSearchResult searchResult;

	/**
	 * Set by onClickPositive, sent as the parameter of call 27, and saved to the session once the
	 * call succeeds.
	 */
	String accountName;

	/**
	 * Set only for GALLERY, where it holds the video totals for the second row.
	 */
	BackupActionFragment.BackupActionSearchResult movieSearchResult;

	@Inject
	IntentFactory intentFactory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.r, container, false);
		context = getActivity();
		this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every later branch keys off this value, so the fragment must be created with an
		// arguments bundle that contains "adapter_type".
		adapterType = getArguments().getString("adapter_type");
		this.container = (LinearLayout) view.findViewById(R.id.M);
		progressBar = (ProgressBar) view.findViewById(R.id.gB);

		// In promo mode no rows are built and no totals are loaded, so titleView, detailView and
		// the search results stay null.
		if (shouldShowPromoCards()) {
			Button manageStorageButton = (Button) view.findViewById(R.id.eQ);
			promoCardContainer = (PromoCardContainer) view.findViewById(R.id.gI);
			manageStorageButton.setVisibility(View.VISIBLE);
			promoCardContainer.setVisibility(View.VISIBLE);
			promoCardContainer.setCallback(new PromoCardCallbackImpl(promoCardContainer, null));
			manageStorageButton.setOnClickListener(this);
		} else {
			// Must run before the task starts, because onPostExecute writes into the text views
			// that buildContent creates.
			buildContent();

			// The spinner is shown before loading and hidden once the result is delivered, whether
			// or not any totals were found.
			new AsyncTask<Void, Void, BackupActionFragment.BackupActionSearchResult>(mLog, mLooperUtils) {
				@Override
				protected BackupActionFragment.BackupActionSearchResult doInBackground(Void... unused) {
					return loadSearchResult();
				}

				@Override
				protected void onPostExecute(BackupActionFragment.BackupActionSearchResult result) {
					// A null result leaves the row texts as the layout set them.
					if (result != null) {
						updateSearchResult(result);
					}
					progressBar.setVisibility(View.GONE);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressBar.setVisibility(View.VISIBLE);
				}

				// Writes searchResult and movieSearchResult directly and also returns
				// searchResult. For GALLERY the caller therefore gets only the picture totals, and
				// updateSearchResult reads the video totals from the field.
				private BackupActionFragment.BackupActionSearchResult loadSearchResult() {

					// Clears the totals of any earlier load so that a failed lookup does not show
					// old numbers.
					searchResult = null;
					movieSearchResult = null;

					try {
						if ("GALLERY".equalsIgnoreCase(adapterType)) {
							LocalDescriptionChecker.LocalContentsInfo info = mLocalDescriptionChecker.getLocalContentsInfo("PICTURE");
							if (info != null) {
								// The total size is converted to a unit-value pair, which
								// updateSearchResult prints through String.valueOf.
								searchResult = new BackupActionFragment.BackupActionSearchResult(
										info.getTotalCount(), mConverter.toByteUnitValue(info.getTotalSize()));
							} else {
								mLog.verboseFormat(TAG,
										"info is null, adapterType: %s", "PICTURE");
							}

							info = mLocalDescriptionChecker.getLocalContentsInfo("MOVIE");
							if (info != null) {
								movieSearchResult = new BackupActionFragment.BackupActionSearchResult(
										info.getTotalCount(), mConverter.toByteUnitValue(info.getTotalSize()));

							} else {
								mLog.verboseFormat(TAG,
										"info is null, adapterType: %s", "MOVIE");
							}
						} else {
							LocalDescriptionChecker.LocalContentsInfo info = mLocalDescriptionChecker.getLocalContentsInfo(adapterType);
							if (info != null) {
								searchResult = new BackupActionFragment.BackupActionSearchResult(info.getTotalCount(),
										mConverter.toByteUnitValue(info.getTotalSize()));
							} else {
								mLog.verboseFormat(TAG,
										"info is null, adapterType: %s", adapterType);
							}
						}
					} catch (Exception e) {
						mLog.warnWithThrowable(TAG, "checkBackupFiles, exc: %s", e);
					}

					return searchResult;
				}
			}.execute();
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (shouldShowPromoCards()) {
			// Each type maps to its own promo key. CONTACTS never reaches here because
			// shouldShowPromoCards excludes it. PICTURE and MOVIE fall through to the log line.
			if ("SONG".equals(adapterType)) {
				showPromoCard("ContactsOnlyMusic");
			} else if ("GALLERY".equals(adapterType)) {
				showPromoCard("ContactsOnlyPhotos");
			} else if ("DOCUMENT".equals(adapterType)) {
				showPromoCard("ContactsOnlyDocs");
			} else if ("MESSAGES".equals(adapterType)) {
				showPromoCard("ContactsOnlyMessages");
			} else if ("CALL_LOGS".equals(adapterType)) {
				showPromoCard("ContactsOnlyCalls");
			}  else {
				mLog.verboseFormat(TAG, " setUpPromoCardScreensForContactsOnly not supported: %s", adapterType);
			}
			// The container exists only when onCreateView took the promo branch, hence the null
			// check.
			if (null != promoCardContainer) {
				promoCardContainer.loadAd();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Balances the loadAd call in onStart.
		if (null != promoCardContainer) {
			promoCardContainer.hideAd();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        promoCardContainer = null;
    }

    PromoCardContainer promoCardContainer;

	private void showPromoCard(String keyName) {
		if (null != promoCardContainer) {
			promoCardContainer.setupAd(true, keyName, false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Hides four items from the shared options menu before the base class prepares the rest.
		mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
		mFragmentMenuHelper.hideMenuItem(menu, R.id.hC);
		mFragmentMenuHelper.hideMenuItem(menu, R.id.hB);
		mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);

		super.onPrepareOptionsMenu(menu);
	}

	private void buildContent() {

		// Clearing first keeps a rebuild after a configuration change from stacking duplicate
		// rows.
		container.removeAllViews();
		container.setOrientation(LinearLayout.VERTICAL);

        int currentOrientation = getResources().getConfiguration().orientation;

		BackupActionView mainRowView;
		// GALLERY uses its own row layout. Every other type uses the other layout and shows its
		// extra text.
		if("GALLERY".equals(adapterType)){
			mainRowView = (BackupActionView) inflater.inflate(R.layout.v, null);
		} else {
			mainRowView = (BackupActionView) inflater.inflate(R.layout.u, null);
			mainRowView.getExtraText().setVisibility(View.VISIBLE);
		}

		// In landscape the rows sit side by side. With a weight sum of 2 and weight 1 per row, the
		// two GALLERY rows split the width in half, and a single row takes half the width.
		if(Configuration.ORIENTATION_LANDSCAPE == currentOrientation){
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setWeightSum(2);
			LinearLayout.LayoutParams params = createWeightedParams();
			mainRowView.setLayoutParams(params);
		}
		mainRowView.setCenterVertical(Gravity.CENTER_VERTICAL);
		container.addView(mainRowView);

		// These are the first row's texts, which updateSearchResult fills later.
		titleView = mainRowView.getPrimaryText();
		detailView = mainRowView.getSecondaryText();
		// Contacts, messages and call logs rows show no detail text
		if("CONTACTS".equals(adapterType) || "MESSAGES".equals(adapterType)||"CALL_LOGS".equals(adapterType)){
			detailView.setVisibility(View.GONE);
		}
		ImageView icon = mainRowView.getIcon();
		TextView tagLineText = mainRowView.getCountText();
		CheckBox checkBox = mainRowView.getCheckBox();
		checkBox.setOnClickListener(this);


		// Each branch sets the label, icon and tagline and restores the checked state from a
		// preference key. The key must match the one that onClick writes for the same type.
		if ("SONG".equals(adapterType)) {
			checkBox.setText(R.string.bx);
			icon.setImageResource(R.drawable.db);
			tagLineText.setText((R.string.bK));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("music.sync"));

		} else if ("MOVIE".equals(adapterType)) {
			checkBox.setText(R.string.bz);
			icon.setImageResource(R.drawable.dX);
			tagLineText.setText((R.string.bM));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync"));

		} else if ("PICTURE".equals(adapterType)) {
			checkBox.setText(R.string.by);
			icon.setImageResource(R.drawable.du);
			tagLineText.setText((R.string.bL));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync"));

		} else if ("GALLERY".equals(adapterType)) {

			checkBox.setText(R.string.by);
			icon.setImageResource(R.drawable.du);
			tagLineText.setText((R.string.bL));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync"));

			mainRowView = (BackupActionView) inflater.inflate(R.layout.v, null);
			container.addView(mainRowView);
			movieTitleView = mainRowView.getPrimaryText();
			movieDetailView = mainRowView.getSecondaryText();

			if("CONTACTS".equals(adapterType) || "MESSAGES".equals(adapterType)||"CALL_LOGS".equals(adapterType)){
				detailView.setVisibility(View.GONE);
			}
			icon = mainRowView.getIcon();
			tagLineText = mainRowView.getCountText();
			checkBox = mainRowView.getCheckBox();
			// The "MOVIE" tag is how onClick tells the video checkbox apart. The untagged photo
			// checkbox falls through to "photos.sync".
			checkBox.setTag("MOVIE");
			checkBox.setOnClickListener(this);


			if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {

                LinearLayout.LayoutParams separatorLayoutParam = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
	            separatorLayoutParam.setMargins(0, 10, 0, 10);
				mainRowView.setOrientation(LinearLayout.HORIZONTAL);
				mainRowView.getSeparator().setLayoutParams(separatorLayoutParam);
				LinearLayout.LayoutParams params = createWeightedParams();
				mainRowView.setLayoutParams(params);
				mainRowView.setCenterVertical(Gravity.CENTER_VERTICAL);
			}
			mainRowView.getSeparator().setVisibility(View.VISIBLE);
			checkBox.setText(R.string.bz);
			icon.setImageResource(R.drawable.dX);
			tagLineText.setText((R.string.bM));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync"));


		} else if ("DOCUMENT".equals(adapterType)) {
			checkBox.setText((R.string.bv));
			icon.setImageResource(R.drawable.y);
			tagLineText.setText((R.string.bI));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("document.sync"));

		} else if ("MESSAGES".equals(adapterType)) {
			checkBox.setText(R.string.bw);
			icon.setImageResource(R.drawable.cT);
			tagLineText.setText((R.string.bJ));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync"));

		} else if ("CONTACTS".equals(adapterType)) {
			checkBox.setText(R.string.bu);
			icon.setImageResource(R.drawable.r);
			tagLineText.setText((R.string.bH));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync"));

		} else if ("CALL_LOGS".equals(adapterType)) {

			checkBox.setText(R.string.bt);
			icon.setImageResource(R.drawable.f);
			tagLineText.setText((R.string.bG));
			checkBox.setChecked(mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync"));

		}
		else {
			mLog.verboseFormat(TAG, "not supported: %s",
					adapterType);
		}
	}

	/**
	 * The checkbox most recently clicked. resetCheckBox clears this one after the account dialog
	 * is declined.
	 */
	private CheckBox checkBox;
	// Request code used when starting the WifiLogin activity
	int wifiLoginRequestCode = 37;

	TextView titleView;
	private TextView detailView;
	private TextView movieTitleView;
	private TextView movieDetailView;
	protected ProgressBar progressBar;
	/**
	 * A new handler is created for each account call, with this fragment as its callback.
	 */
	protected NabSyncServiceHandler syncServiceHandler;
	protected LayoutInflater inflater;
	protected Context context;
	protected CustomAlertDialog alertDialog;

	protected String adapterType;
	/**
	 * setResultText writes these two strings and updateSearchResult reads them.
	 */
	private String titleString;
	private String detailString;
	private ProgressDialog progressDialog;
	private ErrorDisplayer errorDisplayer;
	/**
	 * Remembered so that WifiLogin can return the call to replay.
	 */
	private int pendingServiceCall;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This callback fires only when the host activity handles the change itself, so the rows
		// are rebuilt here for the new orientation. Passing the cached searchResult also restores
		// the video row, because updateSearchResult reads movieSearchResult from its field.
		if (!shouldShowPromoCards()) {
			buildContent();
			if (null != searchResult) {
				updateSearchResult(searchResult);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onNabCallSuccess(int serviceCall, Map<String, Object> serviceData) {
		// The progress dialog is dismissed for every successful call. Only call 27 has any further
		// effect.
		mDialogFactory.dismissDialog(getActivity(), progressDialog);
		switch (serviceCall) {
		case 27:
			mNabUtil.getSessionManagerInstance(context).putString("ged_Account_Name", accountName);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNabCallFail(final NabException exception) {
		// The callback can arrive after the fragment has left its activity. In that case nothing
		// is shown.
		if (getActivity() != null) {
			mDialogFactory.dismissDialog(getActivity(), progressDialog);

			// Error 37 sends the user to WifiLogin with the pending call number. onActivityResult
			// uses that number to run the call again.
			if (37 == exception.getErrorCode()) {
				Intent loginIntent = new Intent(getActivity(), WifiLogin.class);
				loginIntent.putExtra("service_call", pendingServiceCall);
				getActivity().startActivityForResult(loginIntent, wifiLoginRequestCode);

			} else {

				// Building the error dialog on the UI thread lets this work whichever thread
				// delivers the failure.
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

	final void updateSearchResult(BackupActionFragment.BackupActionSearchResult _result) {

		// The method needs resources and views, so it does nothing once the fragment has no
		// activity or is detached.
		if (getActivity() != null && !isDetached()) {

			if ("GALLERY".equals(adapterType)) {

				if (null != searchResult) {

					// The title joins the formatted count and a suffix string with a space. For a
					// count of 1234 in an English locale the count part reads "1,234". The size
					// text is upper-cased.
					String titleTxt = getResources().getString(
							((1 == _result.count) ? R.string.bS : R.string.bT),
							formatCount(searchResult.count)) + " " + getResources().getString(R.string.bR);
					String detailTxt =
							getResources().getString(R.string.bN,
									String.valueOf(searchResult.size)).toUpperCase();
					titleView.setText(titleTxt);
					detailView.setText(detailTxt);
				}

				if (null != movieSearchResult) {
					String movieTitleTxt = getString(((1 == movieSearchResult.count) ? R.string.bW : R.string.bX),
							formatCount(movieSearchResult.count))+ " " + getString(R.string.bR);
					String movieDetailTxt = getString(R.string.bN,
									String.valueOf(movieSearchResult.size)).toUpperCase();
					movieTitleView.setText(movieTitleTxt);
					movieDetailView.setText(movieDetailTxt);
				}

			} else {

				// A count of exactly 1 selects the singular string and any other count, including
				// 0, selects the plural string.
				if ("PICTURE".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bS
                            : R.string.bT), _result);
				} else if ("MOVIE".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bW
                            : R.string.bX), _result);
				} else if ("SONG".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bU
                            : R.string.bV), _result);
				} else if ("DOCUMENT".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bE
                            : R.string.bF), _result);
				} else if ("CALL_LOGS".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bA
                            : R.string.bB), _result);
				} else if ("MESSAGES".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bO
                            : R.string.bQ), _result);
				} else if ("CONTACTS".equals(adapterType)) {
					setResultText(((1 == _result.count) ? R.string.bC
                            : R.string.bD), _result);
				}

				titleView.setText(titleString);

				// Only the four media types show a size. For the other types the detail view is
				// hidden in buildContent.
				if ("PICTURE".equals(adapterType)
						|| "MOVIE".equals(adapterType)
						|| "SONG".equals(adapterType)
						|| "DOCUMENT".equals(adapterType)) {
					detailView.setText(detailString);
				}
			}
		}

	}

	/**
	 * Stores both texts in fields rather than setting the views, and the caller applies them. The
	 * first argument is whichever string id the caller chose.
	 */
	private void setResultText(int singularTitleId, BackupActionFragment.BackupActionSearchResult result) {
		titleString = getResources().getString(singularTitleId, formatCount(result.count));
		detailString =
				getResources().getString(R.string.bN, String.valueOf(result.size))
						.toUpperCase();
	}

	/**
	 * Uses the default locale's grouping, so 1234 becomes "1,234" in English and "1.234" in
	 * German.
	 */
	private static String formatCount(int count) {
		return NumberFormat.getNumberInstance().format(count);
	}

	@Override
	public void onClick(final View v) {

		if (v.getId() == R.id.I) {

			// Stored so that resetCheckBox can undo this click if the account dialog is declined.
			checkBox = (CheckBox) v;
			boolean isChecked = checkBox.isChecked();
			if ("PICTURE".equals(adapterType)) {
				mSyncConfigurationPrefHelper.setSettingEnabled("photos.sync", isChecked);

			} else if ("MOVIE".equals(adapterType)) {
				mSyncConfigurationPrefHelper.setSettingEnabled("videos.sync", isChecked);

			} else if (("GALLERY").equals(adapterType)) {

				String tag = (String) v.getTag();

				if (tag != null && tag.equalsIgnoreCase("MOVIE")) {
					mSyncConfigurationPrefHelper.setSettingEnabled("videos.sync", isChecked);

				} else {
					mSyncConfigurationPrefHelper.setSettingEnabled("photos.sync", isChecked);
				}

			} else if ("SONG".equals(adapterType)) {
				mSyncConfigurationPrefHelper.setSettingEnabled("music.sync", isChecked);

			} else if ("DOCUMENT".equals(adapterType)) {
				mSyncConfigurationPrefHelper.setSettingEnabled("document.sync", isChecked);
			} else if ("MESSAGES".equals(adapterType)) {
				// Messages are enabled only when the permission request returns true. Otherwise
				// the box stays checked but the preference is left unchanged.
				if (isChecked) {
					if (mPermissionManager.requestMessagesPermissions(getActivity())) {
						mSyncConfigurationPrefHelper.setSettingEnabled("messages.sync", true);
					}
				} else {
					mSyncConfigurationPrefHelper.setSettingEnabled("messages.sync", false);
				}
			} else if ("CONTACTS".equals(adapterType)) {
				// Turning contacts off takes effect at once, with no dialogs.
				if (!isChecked) {
					mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", false);
					return;
				}
                // The alert is shown alongside the enable flow and does not stop it.
                if ((mBaseActivityUtils.shouldShowAlertDialog()) && !(getActivity().getResources().getBoolean(R.bool.a))) {
                        alertDialog = mNabUiUtils.showAlertDialog(getActivity(), alertDialog);
                }
                // When the account dialog is needed, the preference is enabled later in
                // onClickPositive. Otherwise it is enabled here once permission is granted.
                if (mPermissionManager.requestContactsPermissions(getActivity())) {
                    if (mNabUiUtils.checkGoogleDialogNeedToShow(getActivity())) {
                        requestGoogleAccount();
                    }

                    else {
                        mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", true);
                    }
                }
            } else if ("CALL_LOGS".equals(adapterType)) {
                mSyncConfigurationPrefHelper.setSettingEnabled("calllogs.sync", isChecked);
            }
		} else if (v.getId() == R.id.eQ) {

			// The analytics "Screen" value depends on the type. The button exists only in promo
			// mode, where CONTACTS never appears.
			Map<String, String> params = new HashMap<String, String>();
			if ("GALLERY".equals(adapterType)) {
				params.put("Screen", "Photos And Videos");
			} else if ("SONG".equals(adapterType)) {
				params.put("Screen", "Music");
			} else if ("DOCUMENT".equals(adapterType)) {
				params.put("Screen", "Documents");
			} else if ("MESSAGES".equals(adapterType)) {
				params.put("Screen", "Messages");
			}  else if ("CALL_LOGS".equals(adapterType)) {
				params.put("Screen", "Calls");
			}

			mClientAnalytics.trackEventWithParams("Contacts Only \u2013Manage Storage Btn",params);


			Intent intent = IntentFactory.createIntentForClass(getActivity(), QuotaManagement.class);

			// The result of request code 17 is not handled in this class.
			getActivity().startActivityForResult(intent, 17);
			return;
		}
	}

	/**
	 * Passes this fragment as the listener, so the answer comes back through onClickPositive or
	 * onClickNegative.
	 */
	public final void requestGoogleAccount() {
		mLog.verboseFormat(TAG,"showGoogleAccountDialog called");
		mNabUiUtils.showGoogleAccountDialog(getActivity(), this);
	}

	/**
	 * Only unchecks the box. No preference is changed.
	 */
	public final void resetCheckBox(boolean needToReset) {
		if (checkBox != null) {
			checkBox.setChecked(false);
		}
	}

	/**
	 * Shows a spinner that cannot be cancelled, then makes call 27 with accountName.
	 * pendingServiceCall is set before the call so that the error-37 path knows what to replay.
	 */
	private void startAccountServiceCall() {

		String message = getActivity().getString(R.string.ql);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(getActivity());

		if (message != null) {
			progressDialog.setMessage(message);
		}

		progressDialog.show();
		syncServiceHandler = mNabSyncServiceHandlerFactory.create(this);

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("ged_Account_Name", accountName);

		pendingServiceCall = 27;
		syncServiceHandler.makeServiceCall(27, params);

	}

	/**
	 * Wrap-content width with weight 1, used in landscape layouts whose weight sum is 2.
	 */
	private static android.widget.LinearLayout.LayoutParams createWeightedParams() {

		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		return params;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result from WifiLogin is handled here. A missing extra reads as 0, which
		// matches no case, so nothing runs. Any other request goes to the base class.
		if (requestCode == wifiLoginRequestCode && Activity.RESULT_OK == resultCode) {
			int pendingCall = data.getIntExtra("service_call", 0);

			switch (pendingCall) {
			case 27:
				startAccountServiceCall();
				break;
			default:
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClickPositive(String accountName) {
		// A null account counts as a decline and unchecks the box. Otherwise contacts sync is
		// enabled and the account call starts.
		if (accountName != null) {
			mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", true);
			this.accountName = accountName;
			startAccountServiceCall();
			return;
		}

		resetCheckBox(false);
	}

	@Override
	public void onClickNegative() {
		resetCheckBox(false);
	}

    /**
     * Promo mode applies when the contacts-only configuration is on, for every type except
     * CONTACTS.
     */
    private boolean shouldShowPromoCards() {
        return mApiConfigManager.isContactsOnlyEnabled() && !"CONTACTS".equals(adapterType) ;
    }

	/**
	 * Pairs an item count with a display size for one content type.
	 */
	static class BackupActionSearchResult {

		int count;

		UnitValuePair size;

		BackupActionSearchResult(int _count, UnitValuePair unitValuePair) {
			this.count = _count;
			this.size = unitValuePair;
		}
	}
}
