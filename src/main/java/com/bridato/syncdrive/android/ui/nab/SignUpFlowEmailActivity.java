/*
 * Lets the user choose the email address for a new account, either from addresses found on the
 * device or by typing one, then starts account creation from the action bar's next item. initView
 * builds a RadioGroup with one button per device address, whose view ids are the list indexes
 * 0..n-1, followed by a manual-entry row. handleNextButton reads the checked id back through
 * getEmailAddress and calls callCreateAccount if the address validates. onCreate sets the
 * applicationCrashed preference to true, and onDestroy resets it unless back or home set
 * mBackpressDestory.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * This activity displays the Enter Email Address screen where the user
 * chooses an email address for Sign Up.
 */

public class SignUpFlowEmailActivity extends NabBaseActivity {

	private RadioGroup group;

	private View emailLayout;

	private LayoutInflater mLayoutInflater;

	private boolean mBackpressDestory;

	@Inject
	CustomTypefaceSpan mCustomTypefaceSpan;

	@Inject
	FontUtil mFontUtil;

	@Inject
	InputMethodManager mInputMethodManager;

	@Inject
	ToastFactory mToastFactory;

	@Inject
	EligibilityUtils eligibilityUtils;

	@Inject
	ErrorDisplayerFactory mErrorDisplayerFactory;

	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate. initView inflates every radio button with it, so it must
		// be set before initView runs.
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		super.onCreate(savedInstanceState);
		mPreferencesEndPoint.setBoolean("applicationCrashed", true);
		setContentView(R.layout.cn);

		analytics.trackScreen("Enter Email Address View");
		setupActionBar();
		checkIfAppForceCloseOrCrashed();
	}

	/**
	 * This method will set the action bar
	 */
	private void setupActionBar() {
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			setSupportProgressBarIndeterminateVisibility(false);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// setDisplayOptions(int) replaces all flags, so this call overrides the previous one
			// and leaves home, up and the custom view enabled.
			supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			supportActionBar.setCustomView(R.layout.b);
			SpannableString title = new SpannableString(getResources().getString(R.string.cw));
			((TextView) supportActionBar.getCustomView()).setText(title);
			supportActionBar.setHomeAsUpIndicator(R.drawable.cL);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.Y, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.eS:
			handleNextButton();
			break;

		case android.R.id.home:
			mBackpressDestory = true;
			finish();
			return false;
		default:
			return false;
		}

		return true;
	}

	/**
	 * handle Next Button
	 */
	private void handleNextButton() {
		// This returns -1 when no device-address button is checked, which is the case while manual
		// entry is active. The manual button sits inside emailLayout, so RadioGroup does not track
		// it as a direct child.
		int index = group.getCheckedRadioButtonId();
		String userId = getEmailAddress(index);
		if (mNabUiUtils.isValidEmailValid(userId)) {
			callCreateAccount(userId);
		} else {
			mToastFactory.makeText(getString(R.string.nB), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the email address of the checked radio button, or the typed
	 * address when no radio button is checked.
	 */
	private String getEmailAddress(int index) {
		if (index >= 0) {
			// The index works as a view id because initView gave button i the id i.
			RadioButton checkedButton = (RadioButton) group.findViewById(index);
			return checkedButton.getText().toString();
		} else {
			EditText userEmailAddress = (EditText) emailLayout.findViewById(R.id.gQ);
			return userEmailAddress.getText().toString();
		}
	}

	@Override
	protected void onDestroy() {
		if (!mBackpressDestory) {
			mPreferencesEndPoint.setBoolean("applicationCrashed", false);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		mBackpressDestory = true;
		super.onBackPressed();
	}

	@SuppressLint("StringFormatMatches")
	@Override
	public void initView() {

		group = (RadioGroup) findViewById(R.id.gP);

		final ScrollView view = (ScrollView) findViewById(R.id.hp);

		TextView disclaimerTextView = (TextView) findViewById(R.id.cR);

		List<NabUiUtils.EmailAddress> emailAddresses = mNabUiUtils.getEmailAddressAssociatedwithDevice();

		// Hide the device email addresses when the resource flag is set.
		if (this.getResources().getBoolean(R.bool.m)) {
			// Clearing the list leaves only the manual-entry row, and the disclaimer below then
			// uses its formatted form.
			emailAddresses.clear();
		}

		int emailAddressIndex = -1;
		float textSizeInSp;
		View separatorView;
		TypedValue typedValue = new TypedValue();
		RadioButton button;
		// Reads the dimension's raw number, resolving references; each button then applies it as
		// sp.
		getResources().getValue(R.dimen.x, typedValue, true);
		textSizeInSp = typedValue.getFloat();

		for (int i = 0; i < emailAddresses.size(); i++) {
			NabUiUtils.EmailAddress emailAddress = emailAddresses.get(i);
			button = (RadioButton) mLayoutInflater.inflate(R.layout.bX, group, false);
			button.setId(i);
			button.setText(emailAddress.email);
			button.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
			separatorView = mLayoutInflater.inflate(R.layout.bW, group, false);
			group.addView(button);
			group.addView(separatorView);
			// If several addresses are marked selected, the last one wins. Example: addresses a, b
			// and c with b selected get ids 0, 1 and 2, and emailAddressIndex becomes 1.
			if (emailAddress.selected) {
				emailAddressIndex = i;
			}
		}
		final EditText emailEditText;
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		// Inflated without a parent, so layout params are set explicitly before the row is added
		// to the group.
		emailLayout = mLayoutInflater.inflate(R.layout.af, null);
		final RadioButton button1 = (RadioButton) emailLayout.findViewById(R.id.gM);
		emailEditText = (EditText) emailLayout.findViewById(R.id.gQ);
		emailEditText.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));

		button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButtonView, boolean isChecked) {
				if (isChecked) {
					// Checking the manual button goes through the edit text's click handler.
					// There, setChecked(true) finds the button already checked, so this listener
					// does not fire again.
					emailEditText.performClick();
				}
			}
		});
		emailEditText.setCursorVisible(false);
		emailEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				group.clearCheck();
				button1.setChecked(true);
				emailEditText.setCursorVisible(true);
			}
		});
		emailEditText.setCursorVisible(false);
		emailEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				group.clearCheck();
				button1.setChecked(true);
				emailEditText.setCursorVisible(true);
			}
		});

		// With no preselected address, the manual field starts active and the keyboard is
		// requested.
		if (emailAddressIndex < 0) {
			emailEditText.performClick();
			mInputMethodManager.showSoftInput(emailEditText, 0);
			emailEditText.setCursorVisible(true);
		}

		emailLayout.setLayoutParams(params);
		group.addView(emailLayout);
		// check(-1) clears the selection. This runs before the group listener is attached, so the
		// initial state does not trigger that listener.
		group.check(emailAddressIndex);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Any group change unchecks the manual button, so at most one choice stays marked
				// across the group and emailLayout.
				button1.setChecked(false);
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
				// clearCheck reports id -1, so rb is null and the keyboard is shown for manual
				// entry. A real button hides the keyboard instead.
				if (null != rb && rb.isChecked()) {
					emailEditText.clearFocus();
					emailEditText.setCursorVisible(false);
					mInputMethodManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
				} else {
					mInputMethodManager.showSoftInput(emailEditText, 0);
					emailEditText.setCursorVisible(true);
				}

			}
		});

		// Hide the manual entry field when the resource flag is set and device addresses exist.
		if (this.getResources().getBoolean(R.bool.m)) {
			if (!emailAddresses.isEmpty()) {
				emailLayout.setVisibility(View.GONE);
			}
		}

		if (emailAddresses.isEmpty()) {
			// With no device addresses, the disclaimer is formatted with the extra string as its
			// argument.
			disclaimerTextView.setText(getResources().getString(R.string.eP, getString(R.string.eQ)));
		} else {
			disclaimerTextView.setText(getResources().getString(R.string.eP));
		}

		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass and keeps the group's top edge at the top of the
				// scroll view.
				view.scrollTo(0, group.getTop());
			}
		});
	}

	@Override
	public void getActivityExtras() {
		Bundle bundleExtras = getIntent().getExtras();
		// Reads the parcelable stored under sign_up_object_13_5 into the inherited signUpObject
		// field.
		signUpObject = (SignUpObject) bundleExtras.getParcelable("sign_up_object_13_5");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result closes this screen; other results are ignored.
		if (resultCode == Activity.RESULT_CANCELED) {
			finishActivity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session stops here on pause and restarts in onResume.
		analyticsSessionStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		analyticsSessionStart();
	}

}
