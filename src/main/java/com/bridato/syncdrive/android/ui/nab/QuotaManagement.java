/*
 * Hosts QuotaManagementFragment as the activity's full content, under an action bar title drawn
 * with a custom typeface. onCreate adds the fragment only when none is attached to
 * android.R.id.content yet, and passes on the upgradefromnotification flag from the launching
 * intent. onResume starts the analytics session and onPause stops it, so the session covers the
 * time the activity is visible. The activity accepts every application state except CRASHED.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import javax.inject.Inject;

public class QuotaManagement extends BaseActivity implements Constants {

    @Inject
    CustomTypefaceSpan mCustomTypefaceSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the action bar and the fragment manager are ready
        // before they are used.
        superOnCreateQuotaManagement(savedInstanceState);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setLogo(R.drawable.F);
            SpannableString s = new SpannableString(getResources().getString(R.string.na));
            s.setSpan(mCustomTypefaceSpan.withTypeface("NHaasGroteskTXStd-65Md.otf"), 0, s.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the restored fragment is already attached, so this check
        // stops a second copy from being added.
        if (fm.findFragmentById(android.R.id.content) == null) {
            QuotaManagementFragment fragment = new QuotaManagementFragment();
            // The flag is false when the extra is absent, and it is copied under the same key into
            // the fragment's arguments.
            boolean bIsFromNotification = getIntent().getBooleanExtra("upgradefromnotification", false);
            Bundle bundle = new Bundle();
            bundle.putBoolean("upgradefromnotification", bIsFromNotification);
            fragment.setArguments(bundle);
            fm.beginTransaction().replace(android.R.id.content, fragment).commit();
        }

    }

    protected void superOnResumeQuotaManagement(){
        super.onResume();
    }

    protected void superOnCreateQuotaManagement(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        // The base resume runs before the session starts; in onPause the session stops only after
        // the base pause.
        superOnResumeQuotaManagement();
        analyticsSessionStart();
    }

    protected void superOnPauseQuotaManagement(){
        super.onPause();
    }

    @Override
    protected void onPause() {
        superOnPauseQuotaManagement();
        analyticsSessionStop();
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState){
         // Every state other than CRASHED counts as valid, so this activity stays usable in states
         // that other activities may reject.
         return (ApplicationState.CRASHED != applicationState);
    }

}
