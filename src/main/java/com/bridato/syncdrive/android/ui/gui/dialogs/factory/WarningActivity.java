/*
 * An Android dialog activity that shows a warning built from intent extras. When it is dismissed
 * by its primary button or the back key, it runs the follow-up action those extras ask for.
 * setupDialog copies the title, head, body and button text, plus the action flags, into fields on
 * create and again on each new intent. handleExit later reads those flags to choose between
 * closing the app, returning to the main menu, marking the app as exiting, logging out and
 * launching a named activity. The four injected managers are read only inside handleExit.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseDialogActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import javax.inject.Inject;

public class WarningActivity extends BaseDialogActivity implements View.OnClickListener {
	
	@Inject
	LogOutTaskFactory mLogOutTaskFactory;
	@Inject
	PreferenceManager mPreferenceManager;
    @Inject
    IntentActivityManager mIntentActivityManager;
    @Inject
    ApiConfigManager mApiConfigManager;

	protected boolean backToMain;
	protected boolean shouldReturnResult;
	protected boolean doExit;
	protected boolean doLogout;
	protected boolean doIntentActivityManagerExit;
	/**
	 * Stays true unless the extras say otherwise. So with no extras, an unfinished initial sync
	 * makes any dismissal close the app.
	 */
	protected boolean checkingInitialSync = true; // Default we are checking it
	protected String launchActivityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_dialog);
		backToMain = false;
		doExit = false;
		setupDialog();
	}
	
	private void setupDialog() {
		// The extras can be null, for example when the activity is started with no extras at all.
		// That case takes the error branch below.
		Bundle extras = getIntent().getExtras();
		DialogButtons mbuttons = (DialogButtons) findViewById(R.id.dialog_buttons);
		String defaultButtonText = getString(R.string.dialog_ok);
		if (extras != null) {
			DialogTitle dialogTitleView = (DialogTitle) findViewById(R.id.dialog_title);
			// Bundle.getInt returns 0 for a missing key, so 0 means no resource id was given. A
			// resource id in TITLE beats the literal TITLE_FULL, and if neither is present the
			// title is left unchanged.
			int titleInt = extras.getInt("TITLE");
			String titleString = extras.getString("TITLE_FULL");
			if (titleInt != 0) {
				dialogTitleView.setTitleText(titleInt);
				setTitle(titleInt);
			} else if (titleString != null) {
				dialogTitleView.setTitleText(titleString);
				setTitle(titleString);
			}
			bindTextView(R.id.dialog_head, "HEAD", "HEAD_FULL", extras);
			bindTextView(R.id.dialog_body, "BODY", "BODY_FULL", extras);
			// Missing boolean keys read as false. Every flag is read again here on each call, so a
			// new intent replaces all earlier values.
			backToMain = extras.getBoolean("BACK_TO_MAIN");
			doExit = extras.getBoolean("DO_EXIT");
			doLogout = extras.getBoolean("DO_LOGOUT");
			// Missing key keeps true, unlike the other flags, which default to false.
			checkingInitialSync = extras.getBoolean("checking_initial_sync", true);
			doIntentActivityManagerExit = extras.getBoolean("do_intent_activity_manager_exit");
			launchActivityClass = extras.getString("LAUNCH_ACTIVITY_CLASS");
	        final boolean tagDialogTitleAndMessage = extras.getBoolean("SEND_TO_LOCALYTICS");
	        mLog.debug("WarningActivity", "tagDialogTitleAndMessage= " + tagDialogTitleAndMessage);
	        // When SEND_TO_LOCALYTICS is true, the resolved title and head text are sent as an
	        // analytics event.
	        if (tagDialogTitleAndMessage) {
	            final String dialogTitle = this.getTitle().toString();
	            // A string resource id in "HEAD" wins; otherwise the literal "HEAD_FULL" is used.
	            final int headInt = extras.getInt("HEAD");
	            final String dialogMessage = (headInt != 0) ? getText(headInt).toString() : extras.getString("HEAD_FULL");
	            mLog.debug("WarningActivity Title= " + dialogTitle, "Message= " + dialogMessage);
	            mClientAnalytics.trackEvent(dialogTitle, dialogMessage);
	        }
			// Setting RESULT_CANCELED up front means that leaving without a click, such as by the
			// back key, reports cancellation. onClick then overrides this with RESULT_OK.
			shouldReturnResult = extras.getBoolean("should_return_result", false);
			if (shouldReturnResult) {
				setResult(RESULT_CANCELED);
			}
			// Example: with no BUTTON key, getInt gives 0 and the button reads the dialog_ok
			// string.
			int buttonText = extras.getInt("BUTTON");
			String text = (buttonText != 0) ? getString(buttonText) : defaultButtonText;
			mbuttons.setPrimaryButton(text, this);
		} else {
			// Fallback dialog shown when there are no extras: a fixed error title and body, with
			// only the default button. The action flags keep whatever values they already had.
			mLog.error("WarningActivity", "Bundle is null, something is wrong ");
			DialogTitle ttitle = (DialogTitle) findViewById(R.id.dialog_title);
			ttitle.setTitleText(R.string.warning_error_title);
			setTitle(R.string.warning_error_title);
			TextView body = (TextView) findViewById(R.id.dialog_body);
			body.setText(R.string.warning_error_message);
			body.setVisibility(View.VISIBLE);
			mbuttons.setPrimaryButton(defaultButtonText, this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		mLog.debug("WarningActivity", "on new Intent triggered " + intent.getExtras());
		super.onNewIntent(intent);
		// setIntent must come before setupDialog, because setupDialog reads getIntent(). Without
		// it the old extras would be shown again.
		setIntent(intent);
		setupDialog();		
	}

	/**
	 * A resource id beats the literal string. With neither, the view is set to GONE so it takes no
	 * layout space.
	 */
	private void bindTextView(int id, String intArg, String stringArg, Bundle extras) {
		TextView tv = (TextView) findViewById(id);
		int arg = extras.getInt(intArg);
		String argStr = extras.getString(stringArg);
		if (arg != 0) {
			tv.setText(arg);
			tv.setVisibility(View.VISIBLE);
		} else if (argStr != null) {
			tv.setText(argStr);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}
	
    /**
     * Runs the action requested by the intent extras: exits the application, returns to
     * the main menu, logs out and/or launches the requested activity.
     * @param intentLock value returned when neither an exit nor a return to the main menu happens
     * @return false after exiting, true after returning to the main menu, otherwise intentLock
     */
    private boolean handleExit(boolean intentLock) {
        boolean handled = intentLock;
        // The exit branch wins over every other flag. Example: checkingInitialSync left at its
        // default of true with sync unfinished closes the app even when BACK_TO_MAIN is set.
        if (doIntentActivityManagerExit || (checkingInitialSync && !mPreferenceManager.isInitialSyncFinished())) {
            setExiting(true);
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            // closeApp is skipped when the manager was not injected, but the activity still
            // finishes.
            if (mIntentActivityManager != null) {
                mIntentActivityManager.closeApp();
            }
            finish();
            handled = false;
        } else {
            // Only the first true flag among backToMain, doExit and doLogout runs. The class
            // launch below runs in any case, even after going back to the main menu.
            if (backToMain) {
                finish();
                Intent goHome = new Intent(this, MainMenuActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing main menu and clears the activities
                // above it instead of stacking a new one.
                goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goHome);
                handled = true;
            } else if (doExit) {
                // Unlike the first branch, this only marks the app as exiting and does not finish.
                // onClick finishes the activity because handled stays false.
                setExiting(true);
                mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            } else if (doLogout) {
                mLogOutTaskFactory.create(this, false, null).execute();
            }
            if (launchActivityClass != null) {
                Intent resultIntent = new Intent();
                resultIntent.setClassName(this, launchActivityClass);
                startActivity(resultIntent);
            }
        }
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, super's result is passed in as intentLock. So the returned value is
        // false after an exit, true after going back to the main menu, and otherwise super's own
        // result.
        boolean handled = super.onKeyDown(keyCode, event);
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            handled = handleExit(handled);
        }
        return handled;
    }

	@Override
	public void onClick(View v) {
		if(shouldReturnResult) {
			// Set before handleExit, so RESULT_OK is already in place when finish runs.
			setResult(RESULT_OK);
		}
		// handleExit returns true only after the main-menu path, which has already finished the
		// activity. Every other path gets finished here.
		if (!handleExit(false)) {
			finish();
		}
	}

}
