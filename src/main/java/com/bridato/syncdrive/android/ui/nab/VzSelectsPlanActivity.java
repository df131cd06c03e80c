/*
 * Screen that lists selectable plans and reports the user's choice. onCreate reads the
 * SignUpObject that VzSelectsTosScreenActivity put in the intent, and initializeUI turns its
 * sorted features into VzSelectsQuotaPlan rows for the adapter. Choosing a row reaches
 * selectedUserPlanAction, which stores the feature code and sends decision 10 through
 * eligibilityUtils; the close button sends decision 9. onNabAccountSuccess sets isPlanSelected,
 * and if it is still false when the screen stops, onStop sets a result and finishes.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.model.DataPlan;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.vzselect.VzSelectPlanSelectionHandler;
import com.bridato.syncdrive.android.ui.vzselect.VzSelectsPlanAdapter;
import com.bridato.syncdrive.android.ui.vzselect.VzSelectsQuotaPlan;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class VzSelectsPlanActivity extends NabBaseActivity
        implements View.OnClickListener, VzSelectPlanSelectionHandler {

    public static final String FEATURE_CODE_VL5 = "VL5";

    public static final String FEATURE_CODE_VL6 = "VL6";

    public static final String FEATURE_CODE_VL7 = "VL7";

    public static final String CLOUD_MAP_FEATURE_CODE_VL5 = "M";

    public static final String CLOUD_MAP_FEATURE_CODE_VL6 = "L";

    public static final String CLOUD_MAP_FEATURE_CODE_VL7 = "XL";

    /**
     * Multiplier of 2^20 applied to each feature's quota before the quota goes into DataPlan; a
     * quota of 500 becomes 524,288,000.
     */
    private static final int CONVERT_BYTES_TO_MEGABYTES = 1048576;

    private static final String QUOTA_SEPARATOR = " - $";

    private static final String QUOTA_CHANGE_UNIT = "/mo";

    private static final String ONE_TB_STRING_INDICATOR = "1 TB";

    private List<VzSelectsQuotaPlan> mPlanList = new ArrayList<>();

    private VzSelectsPlanAdapter mPlanAdapter;

    @Inject
    protected NabUtil mNabUtil;

    @Inject
    protected NabUiUtils mNabUiUtils;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    IntentFactory mIntentFactory;

    /**
     * Set only by onNabAccountSuccess and cleared when a launched screen returns RESULT_CANCELED;
     * onStop reads it to decide whether to finish.
     */
    boolean isPlanSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        callOnCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        setContentView(R.layout.cK);
        Button closeButton = (Button) findViewById(R.id.aa);
        closeButton.setOnClickListener(this);
        // Fills these @Inject fields and, through the base binding, those of NabBaseActivity. The
        // cast in getInjector throws ClassCastException if the Application is not an Injector.
        getInjector().inject(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Expects extras carrying the SignUpObject under the key that
        // VzSelectsTosScreenActivity.onClick writes; with no extras, bundle is null and this line
        // throws.
        signUpObject = (SignUpObject) bundle.get("sign_up_object_13_5");

        RecyclerView vzSelectPlanRecyclerView = (RecyclerView) findViewById(R.id.gV);
        mPlanAdapter = getVzPlanAdapter();

        LinearLayoutManager linearLayoutManager = getRecyclerLinearLayoutManager();
        vzSelectPlanRecyclerView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator itemAnimator = getDefaultItemAnimator();
        vzSelectPlanRecyclerView.setItemAnimator(itemAnimator);

        vzSelectPlanRecyclerView.setAdapter(mPlanAdapter);
        initializeUI(signUpObject.getSortedFeatures());
    }

    @Override
    protected void onResume() {
        superVzSelectPlanOnResume();
        analyticsSessionStart();
        registerLocalUpdateAccountBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        superVzSelectPlanOnPause();
        // The notification eligibility is re-checked only when the flow began with
        // isIniatedFromHux set and no decision has been made; updateNabAboutUserDecision and
        // onBackPressed set hasUserDecided.
        if (isIniatedFromHux && !hasUserDecided) {
            eligibilityUtils.checkEligibilityForNotification(this);
        }
        analyticsSessionStop();
        unRegisterLocalUpdateAccountReceiver();
    }

    void superVzSelectPlanOnResume() {
        super.onResume();
    }

    void superVzSelectPlanOnPause() {
        super.onPause();
    }

    @Override
    public void initView() {
        // no view be initialized here
    }

    @Override public void onStop(){
        callOnStop();
        // Leaving without a successful account update ends the screen with result 1 and back-key
        // action 2, the same values onBackPressed uses.
        if(!isPlanSelected){
            setResultData(1, 2);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (RESULT_OK == resultCode) {
            handlePrevBackKeyAction(RESULT_OK, data);
            finish();
        } else if (RESULT_CANCELED == resultCode) {
            // A cancelled child screen clears the launch guards and isPlanSelected, so a later
            // onStop will finish this screen again.
            isSignUpDataClassAlreadyLaunched = false;
            isSignUpPromotionAlreadyLaunched = false;
            isPlanSelected = false;
        }
    }

    @Override
    public void onBackPressed() {
        hasUserDecided = true;
        setResultData(1, 2);
        super.onBackPressed();
    }

    void handlePrevBackKeyAction(int resultCode, Intent data) {
        // The back-key action stays 0 both when data is null and when data lacks the
        // back_key_action extra.
        int backKeyAction = 0;
        if (data != null) {
            backKeyAction = data.getIntExtra("back_key_action", 0);
        }
        setResultData(resultCode, backKeyAction);
    }

    VzSelectsPlanAdapter getVzPlanAdapter() {
        return new VzSelectsPlanAdapter(mPlanList, this);
    }

    LinearLayoutManager getRecyclerLinearLayoutManager() {
        return new LinearLayoutManager(this);
    }

    DefaultItemAnimator getDefaultItemAnimator() {
        return new DefaultItemAnimator();
    }

    void callOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void callOnStop(){
        super.onStop();
    }
    VzSelectsQuotaPlan getVzSelectQuotaPlan(String quota, String cloudMapFeatureCode,
            String featureCode) {
        return new VzSelectsQuotaPlan(quota, cloudMapFeatureCode, featureCode);
    }

    Injector getInjector() {
        return (Injector) getApplicationContext();
    }

    void initializeUI(List<Feature> list) {
        // The loop starts at index 1, so the first sorted feature never becomes a row; a list of
        // one or zero features adds nothing.
        for (int i = 1; i < list.size(); i++) {
            Feature feature = list.get(i);
            // The long cast makes the product use 64-bit arithmetic when quota is an int; 2048 ×
            // 1048576 = 2^31 would overflow an int.
            DataPlan plan = new DataPlan(feature.featureCode, feature.name, feature.charge,
                    feature.quota * (long) CONVERT_BYTES_TO_MEGABYTES, false, false,
                    feature.chargeFrequency);
            String quota;
            if (FEATURE_CODE_VL7.equals(feature.featureCode)) {
                quota = ONE_TB_STRING_INDICATOR;
            } else {
                quota = plan.getQuotaString();
            }
            // Appends the price and period, so a VL7 feature charging 9.99 becomes "1 TB -
            // $9.99/mo".
            quota += QUOTA_SEPARATOR + feature.charge + QUOTA_CHANGE_UNIT;
            // The emptiness check also keeps a null code out of the string switch, which would
            // throw NullPointerException.
            if (!TextUtils.isEmpty(feature.featureCode)) {
                String cloudMapFeatureCode;
                switch (feature.featureCode) {
                    case FEATURE_CODE_VL5:
                        cloudMapFeatureCode = CLOUD_MAP_FEATURE_CODE_VL5;
                        break;
                    case FEATURE_CODE_VL6:
                        cloudMapFeatureCode = CLOUD_MAP_FEATURE_CODE_VL6;
                        break;
                    case FEATURE_CODE_VL7:
                        cloudMapFeatureCode = CLOUD_MAP_FEATURE_CODE_VL7;
                        break;
                    default:
                        // Any code other than VL5, VL6 or VL7 skips the add, so only those three
                        // can appear as rows.
                        continue;
                }
                mPlanList.add(getVzSelectQuotaPlan(quota, cloudMapFeatureCode, feature.featureCode));
            }
        }
        // Called once after the loop, so the adapter created in onCreate redraws with all the new
        // rows at once.
        mPlanAdapter.notifyDataSetChanged();
    }

    void updateSignUpObjectAndCallNetwork(String featureCode) {
        // The chosen code is stored on the shared SignUpObject before updateComplexPref and the
        // account update run.
        signUpObject.featureCode = featureCode;
        updateComplexPref();
        updateNabAboutUserDecision(10);
    }

    protected void updateNabAboutUserDecision(int userChoice) {
        // Marks the decision first so onPause skips its notification check, and registers the
        // update receiver before checkExpiredAndUpdateAccount starts.
        hasUserDecided = true;
        registerLocalUpdateAccountBroadcastReceiver(this);
        eligibilityUtils
                .checkExpiredAndUpdateAccount(this, userChoice, isFromHuxNotification, false);
    }

    @Override
    public void selectedUserPlanAction(String featureCode) {
        updateSignUpObjectAndCallNetwork(featureCode);
    }

    @Override
    public void onClick(View v) {
        // The close button sends decision 9, while choosing a plan sends 10.
        if (v.getId() == R.id.aa) {
            updateNabAboutUserDecision(9);
        }
    }

    @Override
    protected void onNabAccountSuccess() {
        isPlanSelected = true;
    }
}
