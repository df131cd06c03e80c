/*
 * Shows an onboarding promotion card during sign-up and lets the user go on only once isAdLoaded
 * has been set. onCreate sets up the PromoCardContainer with the GetStarted alias and starts its
 * load. It also shows a transparent progress dialog and gives the container, the dialog and this
 * activity to a PromoCardCallbackImpl. The public setAdLoaded and setErrorOnFailure methods drive
 * the Next item's enabled state and swap the card for an error text. Next passes the inherited
 * signUpObject to the activity launcher, while Up and back record a cancelled result.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardCallbackImpl;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer;

public class SignUpFlowPromotionActivity extends NabBaseActivity {

    TextView errorText;
    PromoCardContainer promoCardContainer;
    Dialog dialog;

    /**
     * Read by onPrepareOptionsMenu to enable Next; it stays false until setAdLoaded(true) is
     * called, so Next starts disabled.
     */
    boolean isAdLoaded;
    String ONBOARDING_PROMOTION_ALIAS_NAME = "GetStarted";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Marked as crashed until onDestroy clears it
        mPreferencesEndPoint.setBoolean("applicationCrashed", true);
        setupActionBar();
        checkIfAppForceCloseOrCrashed();
        setContentView(R.layout.sign_up_flow_promotion);

        promoCardContainer = (PromoCardContainer) findViewById(R.id.promo_card_container);
        errorText = (TextView) findViewById(R.id.error_text);
        // A null cancel listener means no extra action is registered for when the user cancels the
        // progress dialog.
        dialog = DialogFactory.createTransparentProgressDialog((Activity) SignUpFlowPromotionActivity.this,
                (DialogInterface.OnCancelListener) null);

        // The ad is set up and its load started before the callback is attached, and the dialog is
        // shown last. It stays visible from the end of onCreate until something dismisses it or
        // onDestroy does.
        promoCardContainer.setupAd(true, ONBOARDING_PROMOTION_ALIAS_NAME, false);
        promoCardContainer.loadAd();
        promoCardContainer.setCallback(new PromoCardCallbackImpl(promoCardContainer, dialog, SignUpFlowPromotionActivity.this));
        dialog.show();
    }

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            setSupportProgressBarIndeterminateVisibility(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // This call sets the whole option mask at once, showing the custom title view, the
            // home icon and the Up affordance together.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP);

            actionBar.setCustomView(R.layout.action_bar_title);
            // The custom view inflated from action_bar_title is cast to TextView, so that layout's
            // root must be a TextView or this throws ClassCastException.
            SpannableString text = new SpannableString(getResources().getString(R.string.sign_up_title));
            TextView titleTextView = (TextView) actionBar.getCustomView();
            titleTextView.setText(text);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_back);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.sign_up_flow_promotion, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem nextMenuItem = menu.findItem(R.id.next);
        // Next is enabled only while isAdLoaded is true, and the flag's value is read each time
        // the menu is prepared.
        nextMenuItem.setEnabled(isAdLoaded);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            // Up records a cancelled result through setResultData before finishing, so the caller
            // receives RESULT_CANCELED.
            setResultData(Activity.RESULT_CANCELED, 1);
            finish();
            return false;
        } else if (id == R.id.next) {
            handleNextButton();
            return true;
        }
        return false;
    }

    private void handleNextButton() {

        // The launcher and the isSignUpDataClassAlreadyLaunched flag are both inherited, and the
        // flag is set right after the launch request.
        mActivityLauncher.launchNewSignUpFlow(this, signUpObject);
        isSignUpDataClassAlreadyLaunched = true;
    }

    @Override
    protected void onDestroy() {

        mPreferencesEndPoint.setBoolean("applicationCrashed",
                false);
        super.onDestroy();
        // The callback also holds this dialog, so it is dismissed here only if it is still
        // showing.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // promoCardContainer is assigned in onCreate, so this relies on onCreate having run past
        // findViewById.
        promoCardContainer.hideAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
           // Back records a cancelled result, then default key handling continues in super.
           setResultData(Activity.RESULT_CANCELED, 1);
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void initView() {
    }

    @Override
    public void getActivityExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        signUpObject = getSignUpObject(bundle);
    }

    SignUpObject getSignUpObject(Bundle bundle) {
        // Expects the intent to carry extras: a null bundle throws NullPointerException, and a
        // missing key yields a null SignUpObject.
        return ((SignUpObject) bundle.getParcelable("sign_up_object_13_5"));
    }

    @Override
    protected void onPause() {

        super.onPause();
        analyticsSessionStop();
    }


    @Override
    protected void onResume() {

        super.onResume();
        analyticsSessionStart();
        // The analytics session starts on each resume and stops in onPause, so the two calls pair
        // up across every visibility change.
        analytics.trackScreen("Onboarding Trial Info");
    }

    public void setAdLoaded(boolean isAdLoaded) {
        this.isAdLoaded = isAdLoaded;
    }

    public void setErrorOnFailure() {
        // Shows the API config manager's error message and hides the card with GONE, so the error
        // text takes its place in the layout.
        errorText.setText(mApiConfigManager.getErrorMessage());
        errorText.setVisibility(View.VISIBLE);
        promoCardContainer.setVisibility(View.GONE);
    }
}
