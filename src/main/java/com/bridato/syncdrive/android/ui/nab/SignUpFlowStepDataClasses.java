/*
 * Sign-up step that hosts SignUpFlowSelectDataClassesFragment in the content area and passes it
 * the SignUpObject from the launching intent through fragment arguments. Back and Up are offered
 * to the fragment's onBack first, and only when it declines does the activity record a cancelled
 * result. The SignUpObject is saved and restored across recreation, and the crash flag is set on
 * every start and cleared in onDestroy. Permission results go to the injected PermissionManager
 * before an optional registered listener.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment;
import com.bridato.syncdrive.android.ui.permission.activities.IPermissionStatusListener;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import javax.inject.Inject;

public class SignUpFlowStepDataClasses extends NabBaseActivity {

    /**
     * Target for back and Up delegation, set in setUpViewFragment to either the newly added
     * fragment or the one found after recreation.
     */
    private SignUpFlowSelectDataClassesFragment fragment;
    private SignUpObject signUpObject;
    /**
     * Optional and set by setPermissionStatusListener; while it is null, permission results reach
     * only the manager.
     */
    private IPermissionStatusListener mPermissionStatusListener;

    @Inject
    CustomTypefaceSpan mCustomTypefaceSpan;
    @Inject
    PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Read from the intent on every create, including recreation, and this needs the intent to
        // carry extras. onRestoreInstanceState later replaces it with the saved copy when there is
        // saved state.
        signUpObject = (SignUpObject) getIntent().getExtras().getParcelable("sign_up_object_13_5");
        setUpViewFragment();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            setSupportProgressBarIndeterminateVisibility(false);
            actionBar.setLogo(R.drawable.ic_action_bar_logo);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.action_bar_title);

            SpannableString text = new SpannableString(getResources().getString(R.string.sign_up_title));
            TextView titleTextView = (TextView) actionBar.getCustomView();
            titleTextView.setText(text);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_back);

        }
    }

    private void setUpViewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when none exists, so recreation does not stack a second one.
        // Otherwise the field is set to the existing one so back and Up still reach it.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            fragment = new SignUpFlowSelectDataClassesFragment();
            Bundle args = new Bundle();
            // The fragment receives the object through its arguments under the same key the
            // activity uses.
            args.putParcelable("sign_up_object_13_5", signUpObject);
            fragment.setArguments(args);
            // replace clears anything else in the content container before adding the fragment.
            // commit is asynchronous, so the fragment is not yet attached when onCreate returns.
            fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            // The cast throws ClassCastException if some other fragment type occupies the content
            // area.
            fragment = (SignUpFlowSelectDataClassesFragment) fragmentManager
                    .findFragmentById(android.R.id.content);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (android.R.id.home == item.getItemId()) {
            // Up is offered to the fragment first; true from onBack means it handled the
            // navigation and the activity stays open.
            if (fragment != null && fragment.onBack()) {
                return handled;
            }
            setResultData(Activity.RESULT_CANCELED, 1);
            finish();

        }
        // Every item reaches the superclass handler, including Up after finish has been called,
        // and that handler's result is returned.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }


    @Override
    protected void onStart() {

        super.onStart();
        // The flag is set on each start, not only on first create, and cleared only in onDestroy,
        // so it stays true across stop and restart.
        checkIfAppForceCloseOrCrashed();
        mPreferencesEndPoint.setBoolean("applicationCrashed", true);

    }


    @Override
    protected void onResume() {

        super.onResume();
        analytics.trackScreen("Select Data Classes");
        analyticsSessionStart();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        mPreferencesEndPoint.setBoolean("applicationCrashed",
                false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The object is saved under the intent's key so recreation uses the saved copy rather than
        // only what the intent held.
        outState.putParcelable("sign_up_object_13_5", signUpObject);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        signUpObject = (SignUpObject) savedInstanceState
                .getParcelable("sign_up_object_13_5");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // As with Up, the fragment gets the back key first; if it does not consume it, a
            // cancelled result is recorded and super handles the key.
            if (fragment != null && fragment.onBack()) {
                return true;
            }
            setResultData(Activity.RESULT_CANCELED, 1);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initView() {
    }

    public void setPermissionStatusListener(IPermissionStatusListener listener) {
        mPermissionStatusListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The manager gets the grant results before the listener is told, and neither receives the
        // permission names.
        mPermissionManager.onRequestPermissionsResult(requestCode, grantResults);
        if (mPermissionStatusListener != null) {
            mPermissionStatusListener.onPermissionResults(requestCode);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        analyticsSessionStop();
    }

}
