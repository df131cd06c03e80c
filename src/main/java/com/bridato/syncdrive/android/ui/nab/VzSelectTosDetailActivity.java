/*
 * Activity that shows a legal terms page in a WebViewFragment, using the URL passed in the intent
 * extras. Each resume cancels a pending notification and clears hasUserDecided. On pause, if the
 * screen was started from the HUX flow and the user has not left through back or Up, a
 * notification eligibility check runs. Back and Up both mark the user as decided. Calls to the
 * parent class's lifecycle methods go through small wrapper methods.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;

public class VzSelectTosDetailActivity extends NabBaseActivity {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initView() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		superOnCreate(savedInstanceState);
		setContentView(R.layout.k);

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// getExtras is dereferenced directly, so the launching intent must carry extras with this
		// key.
		String vzSelectsLegalUrl = bundle
				.getString("verizon_selects_legal_key");
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.cL);
        actionBar.setLogo(R.drawable.F);
        }

		// The fragment is attached only when the current layout contains the container view.
		if (findViewById(R.id.dI) != null) {
			Bundle arguments = new Bundle();
			arguments.putString("web_view_title", getString(R.string.pH));
			arguments.putString("web_view_url", vzSelectsLegalUrl);
			WebViewFragment wvf = new WebViewFragment();
			wvf.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.dI, wvf)
					.commit();
		}
	}

	@Override
	protected void onResume() {
		superVzSelectTosDetailOnResume();
        analyticsSessionStart();
        super.eligibilityUtils.cancelVZSelectHuxNotification();
        // Cleared on every resume, so a later pause without a back or Up press counts as
        // undecided.
        super.hasUserDecided = false;
        mActivityRuntimeState.setConnectivityWarningsAllowed(this, true);
	}

	void superVzSelectTosDetailOnResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		superVzSelectTosDetailOnPause();
        // The eligibility check runs only for screens started from HUX where the user left without
        // pressing back or Up.
        if (isIniatedFromHux && !hasUserDecided) {
            super.eligibilityUtils.checkEligibilityForNotification(this);
        }
        analyticsSessionStop();
        mActivityRuntimeState.setConnectivityWarningsAllowed(this, false);
	}

	void superVzSelectTosDetailOnPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = false;

		if (android.R.id.home == item.getItemId()) {
			// Runs this class's onBackPressed, which marks the decision and runs the default back
			// handling; finish is then called again.
			superOnBackPress();
			finish();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Calls the superclass onCreate.
	 *
	 * @param savedInstanceState
	 */
	protected void superOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onBackPressed() {
        // Must be set before super.onBackPressed, because the activity may pause next and onPause
        // reads this flag.
        super.hasUserDecided = true;
        super.onBackPressed();
    }

	/**
	 * Despite its name, this calls this class's override rather than the parent's, so
	 * hasUserDecided is set as well.
	 */
	protected void superOnBackPress() {
		onBackPressed();
	}
}
