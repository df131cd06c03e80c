/*
 * Shows a two-button offer screen, sends the user's choice through EligibilityUtils and closes
 * itself when a local broadcast reports a decision. initView registers the finish receiver and
 * passes code 0 to checkExpiredAndUpdateAccount. The two buttons pass codes 4 and 5. The receiver
 * finishes on 4, 5 or a missing code, and on 4 it also opens a web page. finishByOS records
 * whether the screen closed through its own paths, so onDestroy reports a dismissal to
 * EligibilityCheckService only when neither back nor the receiver closed it.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;

public class SelectsProgramActivity extends NabBaseActivity {

    private static final String TAG = "SelectsProgramActivity";

    private Button signMeUpButton;
    private Button noThanksButton;

    @Inject
    protected UriUtils mUriUtils;
    @Inject
    protected CustomTypefaceSpan mCustomTypefaceSpan;
    @Inject
    FontUtil mFontUtil;
    @Inject
    EligibilityUtils eligibilityUtils;
    @Inject
    IntentFactory intentFactory;

    /**
     * Starts true and is cleared by onBackPressed and finishActivity. onDestroy reads it so it
     * does not send a second or unwanted user_dismissed message.
     */
    private boolean finishByOS = true;

    @Override
    public void initView() {
        registerLocalFinishBroadcastReceiver();
        eligibilityUtils.checkExpiredAndUpdateAccount(SelectsProgramActivity.this, 0, false, true);

        signMeUpButton = (Button) findViewById(R.id.kE);
        signMeUpButton.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));
        noThanksButton = (Button) findViewById(R.id.kC);
        noThanksButton.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));
        // set click listeners on the sign me up and no thanks buttons

        signMeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 4 is the value the receiver answers by finishing and opening the register
                // page.
                eligibilityUtils.checkExpiredAndUpdateAccount(SelectsProgramActivity.this, 4, false, true);
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eligibilityUtils.checkExpiredAndUpdateAccount(SelectsProgramActivity.this, 5, false, true);
            }
        });
    }

    /**
     * Method to register for local finish broadcast
     */
    protected void registerLocalFinishBroadcastReceiver() {
        // The receiver is registered only with the in-process LocalBroadcastManager. onDestroy
        // unregisters it, so each registration here is paired with one destroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.eligibility.finishActivity.ACTION"));
    }

    void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        superOnCreate(savedInstanceState);
        setContentView(R.layout.bB);

        SpannableString title = new SpannableString(getResources().getString(R.string.mt));
        // The span runs from 0 to the title's length with exclusive ends, so the whole action bar
        // title uses the medium font.
        title.setSpan(mCustomTypefaceSpan.withTypeface("NHaasGroteskTXStd-65Md.otf"), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
            // A transparent drawable keeps the icon slot without drawing anything in it.
            supportActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister the local finish broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // This is still true only when neither back nor the receiver finished the screen, for
        // example when the system destroys it. In that case the dismissal is reported here.
        if (finishByOS) {
            Intent intent = new Intent(getApplicationContext(), EligibilityCheckService.class);
            intent.setAction("user_dismissed");
            eligibilityUtils.sendWakefulWork(this, intent);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // tell the eligibility service that the user dismissed this screen
        Intent intent = IntentFactory.createIntentForClass(this, EligibilityCheckService.class);
        intent.setAction("user_dismissed");
        eligibilityUtils.sendWakefulWork(this, intent);
        finishByOS = false;
        finish();
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                // A missing extra reads as -1. Example: code 4 finishes and opens the page, 5 or
                // no code only finishes, and any other value such as 0 leaves the screen open.
                final int decisionValue = intent.getIntExtra("param_decision_code", -1);
                if (4 == decisionValue) {
                    // finishActivity runs before the launch, so finishByOS is already false when
                    // onDestroy runs.
                    finishActivity();
                    launchVzSelectRegisterScreen();
                } else if (5 == decisionValue || -1 == decisionValue) {
                    finishActivity();
                }
            }
        }
    };

    /**
     * method to launch vz select register screen
     */
    protected void launchVzSelectRegisterScreen() {
        String url = getString(R.string.nk);
        mLog.d(TAG, "launchVzSelectRegisterScreen url ##" + url);
        Intent intent = IntentFactory.createIntentWithAction(Intent.ACTION_VIEW);
        intent.setData(getUri(url));
        try {
            // If no app can view the URL, the error is only logged, and the screen still closes
            // because finishActivity already ran.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mLog.e(TAG, " launchVzSelectRegisterScreen !" + e.getMessage());
        }
    }

    @Override
    protected void finishActivity() {
        // Clearing the flag before finish() keeps onDestroy from reporting a user dismissal for
        // this planned close.
        finishByOS = false;
        finish();
    }

    protected Uri getUri(String url) {
        // Protected, so a subclass can override how the URL string becomes a Uri.
        return UriUtils.parseUri(url);
    }
}
