/*
 * Shows a sign-up step in which the user picks data categories to back up, sees their total size
 * and an estimated upload time, and continues either to the next screen or to a storage-plan
 * upgrade. onCreateView reads the scanned size map, records whether the user is new and starts a
 * loader. onLoadFinished then builds the list adapter and picks the bottom panel. A preference
 * listener finishes the new-user view once the scan writes its size map. The Next menu item writes
 * each selection into the settings provider, then runs an optional account dialog and a quota
 * check before launching the next activity. The shared state is dataClasses_data,
 * mTotalMediaSizeSelected, sizeMap and signUpObject.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.adapters.SignUpFlowSelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.permission.activities.IPermissionStatusListener;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.inject.Inject;

public class SignUpFlowSelectDataClassesFragment extends AbstractBaseFragment
        implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            LoaderManager.LoaderCallbacks<DataClass[]>,
            AdapterView.OnItemClickListener,
            CompoundButton.OnCheckedChangeListener,
            Constants,
			NabUiUtils.GoogleTwoButtonDialogListener,
            IPermissionStatusListener
	{

    private static final String TAG = "SignUpFlowSelectDataClassesFragment";

    /**
     * Bundle keys under which onSaveInstanceState stores the loaded array and the selected size
     * total.
     */
    private static final String DATA_PARCEL_KEY = "data";
    private static final String SIZE_PARCEL_KEY = "size";

    /**
     * Types in this list are timed by item count in getTotalEstimatedTime, and every other type is
     * timed by size.
     */
    private static final ArrayList<String> NON_MEDIA_DATACLASSES = new ArrayList<String>(
            Arrays.asList("contacts.sync", "messages.sync",
                    "calllogs.sync"));

    /**
     * Fixed array positions for contacts and messages, used by onItemClick and
     * onPermissionResults. They only hold if the loader returns the entries in that order.
     */
    private static final int CONTACT_IDX = 0;


    private static final int MESSAGE_IDX = 5;

    /**
     * The array from the loader. The adapter holds the same reference through mAdapter.data, so
     * changing an entry's selected flag is seen by both.
     */
    public DataClass[] dataClasses_data;
    /**
     * The sum of maxSize over the selected entries, treated as megabytes: each use multiplies it
     * by 1024*1024 to get bytes. It is recomputed from the array whenever the selection or view
     * changes.
     */
    private int mTotalMediaSizeSelected;

    /**
     * Read from the fragment arguments. Its lcid decides new-user handling, and its features
     * supply the quota and upgrade tiers.
     */
    protected SignUpObject signUpObject;

    @Inject
    protected NabUiUtils mNabUiUtils;

    private ListView mList;

    protected SignUpFlowSelectDataClassesAdapter mAdapter;


    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Inject
    NabUtil mNabUtil;

    @Inject
    AtpHelper mAtpHelper;

    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    DBMappingXmlParser dbMappingXmlParser;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    ActivityLauncher mActivityLauncher;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    LayoutInflater mLayoutInflater;

    @Inject
    FontUtil mFontUtil;

    @Inject
    DataClassUtils mDataClassUtils;

    @Inject
    JsonStore jsonStore;

    @Inject
    PermissionManager mPermissionManager;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    PreferencesEndPoint preferencesEndPoint;

    private FrameLayout mBottom;
    private View mDetails;
    private FrameLayout progressLayout;

    /**
     * Null while the scanning view is shown, so updateTimeViewLink skips the update until a bottom
     * panel with a time view exists.
     */
    private TextView mTimeView;

    TextView detailsText;

    /**
     * Set in onPrepareOptionsMenu and null before that, which is why enableNextButton checks it.
     */
    MenuItem menuItem;

    /**
     * Size data stored in JsonStore under "size_map". A non-null, non-empty map means the local
     * content scan has finished.
     */
    private HashMap<String, Double> sizeMap;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Returns null once the fragment is detached, which onSharedPreferenceChanged guards against.
     */
    FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences mSharedPrefs = getFragmentActivity().getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        // Registered on the "ch_prefs" file and unregistered from the same file name in onDestroy.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Must run before the isLocalContentScanFinished check below, which tests this map.
        sizeMap = (HashMap<String, Double>) jsonStore.getObject("size_map", HashMap.class);
        View v = inflater.inflate(R.layout.co, null);
        mList = (ListView)v.findViewById(android.R.id.list);
        mBottom = (FrameLayout)v.findViewById(R.id.S);
        mDetails = v.findViewById(R.id.cl);
        progressLayout = (FrameLayout)v.findViewById(R.id.gF);

        //Parceled object
        signUpObject = getArguments().getParcelable("sign_up_object_13_5");

        // The scanning view appears only for a new user whose size map is still missing;
        // onSharedPreferenceChanged later swaps it for the finished view.
        if(isNewUser() && !isLocalContentScanFinished()) {
            showNewUsersScanningView();
        }

        // Rewritten on every view creation, so the stored flag always matches the current
        // signUpObject.
        if(isNewUser()) {
            preferencesEndPoint.setBoolean("new_user_flag",true);
        }else {
            preferencesEndPoint.setBoolean("new_user_flag",false);
        }

        // Loader id 0, with this fragment as callbacks. The result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        if (mAuthenticationStorage.isLoggedIn()) {
            mNabUiUtils.showDvAccountDisableDialog(getFragmentActivity());
        }

        return v;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing lcid also counts as a new user.
     */
    private boolean isNewUser() {
        return TextUtils.isEmpty(signUpObject.lcid);
    }

    @Override
    public void onStart() {
        // Rewrites the sync interval setting on every start, not only on first creation.
        super.onStart();
        mLog.d(TAG, "in onStart, save default whenToBackup value", new Object[0]);
        updateSettingsIntervalWithDefault();
    }

    @Override
    public void onDestroy() {
        SharedPreferences mSharedPrefs = getFragmentActivity().getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArray(DATA_PARCEL_KEY, dataClasses_data);
        outState.putInt(SIZE_PARCEL_KEY, mTotalMediaSizeSelected);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //Notified when the local content scan stores its size map.
        if (getFragmentActivity() != null && isNewUser() && "size_map".equals(key)) {
            sizeMap = (HashMap<String, Double>) jsonStore.getObject("size_map", HashMap.class);
            if (mAdapter != null) {
                dataClasses_data = mDataClassUtils.getDataClasses();
                mAdapter.data = dataClasses_data;
            } else {
                return;
            }
            getFragmentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableNextButton();
                    showNewUsersScanCompletedView();
                }
            });
        }
    }

    /**
     * Toggles the row's checkbox and copies its state into the array. Ticking the contacts or
     * messages row also asks for the matching permissions, and onPermissionResults later sets the
     * flag to whether they were actually granted.
     */
    public void onItemClick(AdapterView<?> parent , View view, int position, long id) {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.ar);
        checkbox.toggle();
        dataClasses_data[position].selected = checkbox.isChecked();
		if (CONTACT_IDX == position && checkbox.isChecked()) {
				mPermissionManager.requestContactsPermissions(getFragmentActivity());
		}

		if (MESSAGE_IDX == position && checkbox.isChecked()) {
			mPermissionManager.requestMessagesPermissions(getFragmentActivity());
		}
    }

    //This is triggered when the user clicks on checkbox button
    @Override
    public void onCheckedChanged(CompoundButton buttonView , boolean isChecked ) {

        DataClass dataClass = (DataClass) buttonView.getTag();
        dataClass.selected = isChecked;
        mTotalMediaSizeSelected = 0;
        for(DataClass data : dataClasses_data) {
            if(data.selected) {
                mTotalMediaSizeSelected += data.maxSize;
            }
        }
        mAdapter.notifyDataSetChanged();

        updateDetailsInfo();
        updateTimeViewLink();


    }

    /**
     * Index 0 is assumed to be contacts. When the device check passes and contacts are ticked, the
     * flow continues in onClickPositive or onClickNegative instead of here.
     */
    public void handleNextButton() {
        boolean isContactsEnabled = dataClasses_data[0].selected;

        if (mNabUiUtils.isDeviceGED(getFragmentActivity()) && isContactsEnabled) {
            showGoogleAccountDialog();

        }
        else {
            handleCloudQuotaLimit();
        }
    }

    /**
     * Only new users are checked against the quota. Quota and selection are both megabyte values
     * turned into bytes, so a quota of 5120 becomes 5368709120 bytes. If the quota pair's
     * converted value is smaller than the selection's, the upgrade dialog is shown; otherwise the
     * next step launches.
     */
    private void handleCloudQuotaLimit() {
        if (isNewUser()) {
            double quota = signUpObject.getExistingFeature().quota;
            UnitValuePair quotaPair = UnitValuePair.fromBytes(Math.round(quota * 1024.0 * 1024.0));
            UnitValuePair dataSizePair = UnitValuePair.fromBytes(Math
                    .round(mTotalMediaSizeSelected * 1024.0 * 1024.0));
            if (quotaPair.getConvertedValue() < dataSizePair.getConvertedValue()) {
                showCloudTooSmallDialog();
            } else {
                launchActivityBasedOnDataClassType();
            }
        } else {
            launchActivityBasedOnDataClassType();
        }
    }

	void showGoogleAccountDialog() {
		mNabUiUtils.showGoogleAccountDialog(getFragmentActivity(), this);
	}

	/**
	 * Shown after the account dialog is declined. Confirming turns off contacts.sync and continues
	 * to the quota check. Going back reopens the account dialog, so the user keeps cycling until
	 * one choice is made.
	 */
	protected void showJustSoYouKnow(){

		DialogInterface.OnClickListener googlePositiveButtonDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", false);
                handleCloudQuotaLimit();
            }
        };

		DialogInterface.OnClickListener googleNegativeButtonDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showGoogleAccountDialog();
            }
        };


		NabCustomAlertDialogBuilder builder = mNabUiUtils.createGoogleAccountListDialog(getFragmentActivity(), getString(R.string.bs) , getString(R.string.gI));
		builder.setPositiveButton(getString(R.string.jY), googlePositiveButtonDialogListener);
		builder.setNegativeButton(getString(R.string.iq), googleNegativeButtonDialogListener);
        builder.show();
	}


	private void launchActivityBasedOnDataClassType(){
        mActivityLauncher.launchNewSignUpFlowEmailActivity(getFragmentActivity(), signUpObject);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( Activity.RESULT_OK == resultCode && requestCode == 9){
            continueProvisioning();
        }
        else if( resultCode == Activity.RESULT_CANCELED ){
            getFragmentActivity().setResult(Activity.RESULT_OK);
            getFragmentActivity().finish();
        }
    }

    /**
     * Returns true only when the detail mode was open and has been closed here. Otherwise the
     * caller finishes the activity.
     */
    public boolean onBack() {
        if(mAdapter != null ) {
            if(mAdapter.showDetail){
                showNewUsersScanCompletedView();
                hideDetails();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the bottom panel and nulls mTimeView so no time link is drawn while scanning.
     */
    private void showNewUsersScanningView() {
        View scanningView = mLayoutInflater.inflate(R.layout.aA, null);
        if (progressLayout != null) {
            progressLayout.addView(scanningView);
        }
        mTimeView = null;
        if(mBottom != null) {
            mBottom.removeAllViews();
        }
    }

    /**
     * Builds the bottom panel for a finished scan, shows it and recomputes the total. It needs
     * dataClasses_data to be loaded, because it loops over it.
     */
    private void showNewUsersScanCompletedView() {

        View v = mLayoutInflater.inflate(R.layout.W, null);
        mTimeView = (TextView)v.findViewById(R.id.jD);
        TextView textView = (TextView)v.findViewById(R.id.q);
        updateTimeViewLink();
        // Styles the parts of the text marked by "##" with a span that removes the underline and
        // sets the colour R.color.ab.
        textView.setText(SpanTokensHelper.applySpans(textView.getText(), "##", new CharacterStyle[] {
                new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        super.updateDrawState(tp);
                        tp.setUnderlineText(false);

                        tp.setColor(getResources().getColor(
                                R.color.ab));
                    }
                }

        }));
        // The extra link is shown only for the "vobs" client type, and only when its link is not
        // disabled in the API config.
        boolean isVZTClientVobs = mApiConfigManager.isClientType("vobs");
        if (isVZTClientVobs && !mApiConfigManager.isWifiLoginLinkDisabled()) {
            View subtextView = v.findViewById(R.id.hq);
            subtextView.setVisibility(View.VISIBLE);
            View linkView = v.findViewById(R.id.s);
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivityLauncher.launchVZTWifiLogin(getFragmentActivity(), 0);
                }
            });
        }

        mTotalMediaSizeSelected = 0;
        for (DataClass dataClass : dataClasses_data) {
            if (dataClass.selected) {
                mTotalMediaSizeSelected += dataClass.maxSize;
            }
        }

        notifyAdapter();

        if (mBottom != null) {
            mBottom.removeAllViews();
            mBottom.addView(v);
        }
        //Remove the Scanning view and display Details text or Details View

        if (progressLayout != null) {
            // The scanning view is removed here. The details link is added only when the adapter
            // is not already in detail mode, which avoids a second entry point.
            progressLayout.removeAllViews();
            if(!mAdapter.showDetail) {
                showDetailsText();
            }
        }
    }

    /**
     * Used for existing users and for detail mode. The subtext is set INVISIBLE rather than GONE,
     * so it still takes up its layout space.
     */
    private void showOnlyNextUI(){
        View nextView = mLayoutInflater.inflate(R.layout.V, null);
        mTimeView = (TextView)nextView.findViewById(R.id.jD);

        View subText = nextView.findViewById(R.id.jE);
        subText.setVisibility(View.INVISIBLE);

        if(mBottom != null) {
            mBottom.removeAllViews();
            mBottom.addView(nextView);
        }
        notifyAdapter();

    }

    /**
     * The null check lets view changes run before the loader has delivered data.
     */
    private void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a right-aligned clickable text in progressLayout that opens the details panel. Sizes
     * use dp-to-pixel rounding: at density 2.0 the end margin is (int)(40.5) = 40 px and the
     * padding is (int)(6.5) = 6 px.
     */
    private void showDetailsText() {
        //Display DetailsText
        detailsText = new TextView(getFragmentActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsText.setLayoutParams(textParams);
        detailsText.setGravity(Gravity.RIGHT);

        float density = getResources().getDisplayMetrics().density;
        textParams.setMargins(0, 0, (int) (20 * density + 0.5f), 0);

        SpannableString ss = new SpannableString(getResources().getString(R.string.px));
        detailsText.setText(ss);
        detailsText.setTextColor(getResources().getColor(R.color.ab));
        detailsText.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        detailsText.setMovementMethod(LinkMovementMethod.getInstance());
        TypedValue tv = new TypedValue();
        // The dimension is read as a raw float, with references resolved, and applied as an SP
        // text size.
        getResources().getValue(R.dimen.o, tv, true);
        detailsText.setTextSize(TypedValue.COMPLEX_UNIT_SP ,tv.getFloat());

        int padding = (int) (3 * density + 0.5f);
        detailsText.setPadding(padding, padding, 0, padding);

        detailsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailsText.setVisibility(View.INVISIBLE);
                showDetails();
            }
        });
        progressLayout.addView(detailsText);
    }

    /**
     * Switches the list into detail mode, recomputes the total and fills the quota field with a
     * zeroed, rounded value before updateDetailsInfo fills the rest.
     */
    private void showDetails() {
        showOnlyNextUI();
        mAdapter.showDetail = true;
        mAdapter.notifyDataSetChanged();
        mTotalMediaSizeSelected = 0;
        for (DataClass dataClass : dataClasses_data) {
            if (dataClass.selected) {
                mTotalMediaSizeSelected += dataClass.maxSize;
            }
        }
        mDetails.setVisibility(View.VISIBLE);
        TextView quotaText = (TextView)mDetails.findViewById(R.id.jN);
        double currentQuota = signUpObject.getExistingFeature().quota;
        UnitValuePair quotaPair = UnitValuePair.fromBytes(Math.round(currentQuota * 1024.0 * 1024.0));
        quotaPair.setZeroed(true);
        quotaPair.setRounded(true);
        quotaText.setText(quotaPair.toString());

        updateDetailsInfo();
    }

    /**
     * Shows the selected size in R.color.L when it is larger than the quota, and in R.color.aa
     * otherwise. It also writes the compact time estimate, which opens the explanation dialog when
     * clicked. mDetails and signUpObject must be set.
     */
    private void updateDetailsInfo() {
        double currentQuota = signUpObject.getExistingFeature().quota;
        UnitValuePair quotaPair = UnitValuePair.fromBytes(Math.round(currentQuota*1024.0*1024.0));
        TextView dataSizeText = (TextView)mDetails.findViewById(R.id.jO);

        UnitValuePair dataSizePair = UnitValuePair.fromBytes(Math.round(mTotalMediaSizeSelected * 1024.0 * 1024.0));
        dataSizePair.setZeroed(true);
        dataSizeText.setText(dataSizePair.toString());

            if (quotaPair.getConvertedValue() < dataSizePair.getConvertedValue()){
                dataSizeText.setTextColor(getResources().getColor(R.color.L));
            }else{
                dataSizeText.setTextColor(getResources().getColor(R.color.aa));
            }

            //Update Time appropriately
        TextView dataTimeText = (TextView)mDetails.findViewById(R.id.dh);
        CharSequence actualTextCopy = getTimeSequence(getFragmentActivity(), getTotalEstimatedTime(), true);
        SpannableString ss = new SpannableString(actualTextCopy);
        dataTimeText.setText(ss);

        dataTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEstimatedCalculatedTimeDialog();
            }
        });

    }

    /**
     * Leaves detail mode and hides the panel. showDetailsText then builds a new details link in
     * progressLayout.
     */
    protected void hideDetails() {
        mAdapter.showDetail = false;
        mAdapter.notifyDataSetChanged();
        mDetails.setVisibility(View.GONE);
        detailsText.setVisibility(View.VISIBLE);

        showDetailsText();
    }

    /**
     * Non-compact time text whose "##" parts become a clickable link. LinkMovementMethod is needed
     * for a ClickableSpan to get touch events. After the dialog opens, the text is rebuilt from
     * the current selection.
     */
    private void updateTimeViewLink() {
        if (mTimeView != null) {
            CharSequence text = getTimeSequence(getFragmentActivity(), getTotalEstimatedTime(), false);
            CharSequence charSequence = SpanTokensHelper.applySpans(text, "##",
                    new CharacterStyle[] {
                            new ForegroundColorSpan(getResources().getColor(R.color.C)),
                            new UnderlineSpan(),
                            new ClickableSpan() {

                                @Override
                                public void onClick(View widget) {
                                    showEstimatedCalculatedTimeDialog();
                                    updateTimeViewLink();
                                }

                                @Override
                                public void updateDrawState(TextPaint tp) {
                                    super.updateDrawState(tp);
                                    tp.setUnderlineText(false);

                                    tp.setColor(getResources().getColor(
                                            R.color.ab));
                                }
                            }});
            mTimeView.setText(charSequence);
            mTimeView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean isWifiConnected() {
        return mWifiStatusProvider.isWifiConnected();
    }

    /**
     * Sums per-category estimates in minutes using integer division. Call logs take count/500.
     * Contacts and messages take count/200 on Wi-Fi and count/100 otherwise. Media take maxSize/40
     * on Wi-Fi and maxSize/16 otherwise. A positive amount that rounds to 0 counts as 1. Example
     * on Wi-Fi: 1050 contacts give 5, 300 call logs give 1 and 1000 MB of photos give 25, for a
     * total of 31.
     */
    private int getTotalEstimatedTime() {
        int totalEstimatedTime = 0;
        if (dataClasses_data != null) {
            for (DataClass dataClass : dataClasses_data) {
                if (dataClass.selected) {
                    int estimatedTime = 0;
                    if (NON_MEDIA_DATACLASSES.contains(dataClass.type)) {
                        if (dataClass.count > 0) {
                            int objectsPerTime;
                            if (dataClass.type.equals("calllogs.sync")) {
                                estimatedTime = dataClass.count
                                        / 500;
                            } else {
                                objectsPerTime = isWifiConnected() ? 200
                                        : 100;
                                estimatedTime = dataClass.count / objectsPerTime;
                            }
                            if (estimatedTime <= 0 && dataClass.count > 0) {
                                estimatedTime = 1;
                            }
                        } else {
                            // A count-based type with no items falls back to the entry's own time
                            // value.
                            estimatedTime = dataClass.time;
                        }
                    } else {
                        estimatedTime = dataClass.maxSize
                                / (isWifiConnected() ? 40
                                        : 16);
                        if (estimatedTime <= 0 && dataClass.maxSize > 0) {
                            estimatedTime = 1;
                        }
                    }
                    totalEstimatedTime += estimatedTime;
                }
            }
        }

        return totalEstimatedTime;
    }

    /**
     * The 16 and 40 passed as format arguments are the same media rates as in
     * getTotalEstimatedTime, so the two must be changed together.
     */
    private void showEstimatedCalculatedTimeDialog() {
        mNabUiUtils.showAlertDialog(getFragmentActivity(), DialogDetails.MessageType.INFORMATION,
                getString(R.string.eb), getString(R.string.ea,
                        16,
                        40), null, null, getString(R.string.jY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The next tier comes from signUpObject for the current total. The billing text picks
     * R.string.eg when chargeFrequency equals "MONTHLY" ignoring case, and R.string.eh otherwise.
     * Accepting moves on to the confirm dialog, and declining returns to the details view.
     */
    private void showCloudTooSmallDialog() {

        final Feature nextTierFeature = signUpObject.getNextAvailableFeature(mTotalMediaSizeSelected);
        UnitValuePair nextTierQuota = getNextQuota(nextTierFeature);
        UnitValuePair existingTierQuota = getNextQuota(signUpObject.getExistingFeature());
        String billingFrequency = "MONTHLY".equalsIgnoreCase(nextTierFeature.chargeFrequency) ? getString(R.string.eg)
                : getString(R.string.eh);
        CharSequence charSequence = SpanTokensHelper.applySpans(getString(R.string.ef, existingTierQuota.toString(), nextTierQuota.toString(),
                        nextTierFeature.charge,
                        billingFrequency),
                "##", new CharacterStyle[] {
                        new ForegroundColorSpan(getResources().getColor(R.color.B))});

        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showConfirmUpgradeDialog();
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Go back to select DataClasses
                showDetails();
                dialog.dismiss();
            }
        };
        mNabUiUtils.showAlertDialog(getFragmentActivity(), DialogDetails.MessageType.INFORMATION,
                getString(R.string.ei), charSequence.toString(), getString(R.string.ee),
                negativeButtonClickListener, getString(R.string.ej), positiveButtonClickListener);

    }

    /**
     * The tier is looked up again from the current total. Confirming sets the new feature code,
     * writes the selections to settings and launches the next step with the updated signUpObject.
     */
    private void showConfirmUpgradeDialog() {

        final Feature nextTierFeature = signUpObject.getNextAvailableFeature(mTotalMediaSizeSelected);
        UnitValuePair nextTierQuota = getNextQuota(nextTierFeature);
        CharSequence charSequence = SpanTokensHelper.applySpans(getString(R.string.ec,  nextTierQuota.toString(),
                        nextTierFeature.charge,
                        "MONTHLY".equalsIgnoreCase(nextTierFeature.chargeFrequency) ? getString(R.string.eg) :
                                getString(R.string.eh)),
                "##", new CharacterStyle[] {
                        new ForegroundColorSpan(getResources().getColor(R.color.B))});

        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Go to continue the setup
                signUpObject.featureCode = nextTierFeature.featureCode;
                updateDataClassesSettings();
                dialog.dismiss();
                mActivityLauncher.launchNewSignUpFlowEmailActivity(getFragmentActivity(), signUpObject);
            }
        };

        DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDetails();
                dialog.dismiss();
            }
        };
        mNabUiUtils.showAlertDialog(getFragmentActivity(), DialogDetails.MessageType.INFORMATION,
                getString(R.string.ed), charSequence.toString(), getString(R.string.ju),
                negativeButtonClickListener, getString(R.string.tY), positiveButtonClickListener);
    }

    /**
     * Runs SncConfigTask with the application context. The callback receives an exception, which
     * is null on success.
     */
    private void continueProvisioning() {
        SncConfigDownloadCallBack downloadCallBack = new SncConfigDownloadCallBack() {
            @Override
            public void sncConfigDownloadSuccess(Exception ex) {
                handleSncConfigDownloadSuccess(ex);
            }
        };

        new SncConfigTask(mLog, mLooperUtils, mAtpHelper, getFragmentActivity().getApplicationContext(),
                downloadCallBack, mNabUtil).execute();
    }

    private void handleSncConfigDownloadSuccess(Exception e) {
        if (e == null) {
            updateSignupObjAndFinish();
        } else {
            mErrorDisplayerFactory.create(getFragmentActivity()).showSncConfigDownloadFailureDialog(null);
        }
    }

    /**
     * Saves signUpObject in JsonStore under the same key used for the fragment argument, then
     * closes the host with RESULT_OK.
     */
    private void updateSignupObjAndFinish() {
        jsonStore.putObject("sign_up_object_13_5", signUpObject);
        getFragmentActivity().setResult(Activity.RESULT_OK);
        getFragmentActivity().finish();
    }

    /**
     * Writes one settings row per category, with value 1 when selected and 0 when not. The photos
     * entry also writes instant.photo.upload, where any negative instantUpload value becomes 0.
     */
    private void updateDataClassesSettings() {
        ContentResolver mCr = getFragmentActivity().getContentResolver();
        if (dataClasses_data != null) {
            for (DataClass dataClass : dataClasses_data) {
                ContentValues values = new ContentValues();
                values.put("name", dataClass.type);
                values.put("value", dataClass.selected ? 1 : 0);
                Settings.SettingsTable.updateSettingByName(mCr, dataClass.type, values);
                if ("photos.sync".equals(dataClass.type)) {
                    ContentValues values1 = new ContentValues();
                    values1.put("name", "instant.photo.upload");
                    values1.put("value",
                            dataClass.instantUpload >= 0 ? dataClass.instantUpload : 0);
                    Settings.SettingsTable.updateSettingByName(mCr, "instant.photo.upload", values1);
                }
            }
        }
    }

    /**
     * Turns any feature's megabyte quota into a zeroed, rounded byte pair. It is also used for the
     * existing tier.
     */
    private UnitValuePair getNextQuota(Feature nextFeature) {
        UnitValuePair valuePair = UnitValuePair.fromBytes(Math.round(nextFeature.quota * 1024.0 * 1024.0));
        valuePair.setZeroed(true);
        valuePair.setRounded(true);
        return valuePair;
    }

    @Override
    public Loader<DataClass[]> onCreateLoader(int arg0, Bundle arg1) {
        return new DataClassesLoader(getFragmentActivity(), dbMappingXmlParser, mDataClassUtils, mPermissionManager);
    }

    private void enableNextButton() {
        if (menuItem != null) {
            menuItem.setEnabled(true);
        }
    }

    @Override
    public void onLoadFinished(Loader<DataClass[]> loader, DataClass[] data) {
        dataClasses_data = data;
        mAdapter = new SignUpFlowSelectDataClassesAdapter(getFragmentActivity(), R.layout.bx,
                dataClasses_data, this, false, isWifiConnected(), isNewUser());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        if(isNewUser()) {
            if (isLocalContentScanFinished()) {
                enableNextButton();
                showNewUsersScanCompletedView();
                mTotalMediaSizeSelected = 0;
                for (DataClass dataClass : dataClasses_data) {
                    if (dataClass.selected) {
                        mTotalMediaSizeSelected += dataClass.maxSize;
                    }
                }
            }
        }else {
            //Existing user - show only the next UI
            enableNextButton();
            showOnlyNextUI();
        }
    }

    private boolean isLocalContentScanFinished() {
        boolean isFinished = sizeMap != null && !sizeMap.isEmpty();
        return isFinished;
    }

    @Override
    public void onLoaderReset(Loader<DataClass[]> loader) {
        mAdapter.data = null;
    }

	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.Y, menu);
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
    public void onPrepareOptionsMenu(final Menu menu) {
        menuItem = menu.findItem(R.id.eS);
        if(isLocalContentScanFinished() || (!isNewUser() && mAdapter != null)) {
            enableNextButton();
        }else {
            menuItem.setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		int id = item.getItemId();
		if (android.R.id.home == id) {

            if (onBack()) {
                return true;
            }
            getFragmentActivity().finish();

		} else if (id == R.id.eS) {

			updateDataClassesSettings();
			handleNextButton();
			return true;
		}
		return false;
	}

    /**
     * Maps the configured value to seconds: "hourly" gives 3600, "day" gives 86400 and "night"
     * gives -86400. Any other value stays -1. The row is created if it is missing and updated
     * otherwise, and the update's row count is logged.
     */
    private void updateSettingsIntervalWithDefault() {
        int intOfInterval = -1;
        ContentValues cv = new ContentValues();
        cv.put("name", "sync.interval.seconds");

        String mInterval = mApiConfigManager.getWhenToBackup();
        switch (mInterval) {
        case "hourly":
            intOfInterval = 3600;
            break;
        case "day":
            intOfInterval = 24 * 3600;
            break;
        case "night":
            intOfInterval = -24 * 3600;
            break;
        default: // default values
            break;
        }

        Integer intWhenOptions = Settings.SettingsTable.getIntSetting(getFragmentActivity().getContentResolver(),
                "sync.interval.seconds");

        if (intWhenOptions == null) {
            // Create the setting
            ContentProviderUtils.createOrUpdateSetting(getFragmentActivity().getContentResolver(),
                    "sync.interval.seconds", intOfInterval);
        } else {
            // Update the existing setting
            cv.put("value", intOfInterval);
            int res = Settings.SettingsTable.updateSettingByName(getFragmentActivity().getContentResolver(),
                    "sync.interval.seconds", cv);
            mLog.verbose(TAG, "result = %d - (%s)", res, cv);
        }
    }

    /**
     * Splits minutes into hours and remaining minutes, so 125 gives 2 and 5. Compact mode uses
     * single format strings, and full mode builds plural strings for each part. Zero or less than
     * an hour falls into the minutes-only branch.
     */
    public static CharSequence getTimeSequence(Context context, int estimatedTime, boolean compact){
        Resources res =  context.getResources();
        CharSequence charSequence;

        int hours = estimatedTime / 60;
        int mins = estimatedTime % 60;

        if (hours > 0) { // hours case
            if (mins > 0) { // hours and minutes
                if (compact) {
                    charSequence = res.getString(R.string.pK, hours, mins);
                } else {
                    String hoursStr = res.getQuantityString(R.plurals.v, hours, hours);
                    String minsStr = res.getQuantityString(R.plurals.w, mins, mins);
                    charSequence = res.getString(R.string.pJ, hoursStr, minsStr);
                }
            } else { // just hours
                if (compact) {
                    charSequence = res.getString(R.string.pI, hours);
                } else {
                    charSequence = res.getQuantityString(R.plurals.u, hours, hours);
                }
            }
        } else { // just minutes
            if (compact) {
                charSequence = res.getString(R.string.pL, mins);
            } else {
                charSequence = res.getQuantityString(R.plurals.x, mins, mins);
            }
        }

        return charSequence;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SignUpFlowStepDataClasses signUpFlowStepDataClasses = (SignUpFlowStepDataClasses) activity;
        signUpFlowStepDataClasses.setPermissionStatusListener(this);
	}

    @Override
    public void onPermissionResults(int permissionRequestType) {
        switch (permissionRequestType) {
            case 2:
                dataClasses_data[CONTACT_IDX].selected = mPermissionManager.hasPermissions(getFragmentActivity(), PermissionConstant.contactsAccountPermissionsCopy);
                break;
            case 4:
                dataClasses_data[MESSAGE_IDX].selected = mPermissionManager.hasPermissions(getFragmentActivity(), PermissionConstant.smsPermissions);
                break;
            default:
                break;
        }
        mAdapter.notifyDataSetChanged();
    }

	@Override
	public void onClickPositive(String googleAccountName) {

		if (googleAccountName == null) {
			mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", false);
		} else {
			mNabUtil.getSessionManagerInstance(getFragmentActivity()).putString("ged_Account_Name", googleAccountName);
		}
		handleCloudQuotaLimit();
    }

	@Override
	public void onClickNegative() {
		showJustSoYouKnow();
	}

}
