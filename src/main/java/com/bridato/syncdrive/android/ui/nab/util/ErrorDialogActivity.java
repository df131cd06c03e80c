/*
 * Shows a full-screen error dialog chosen by the integer extra "nab_reset_code" and logs the user
 * out as part of showing it. initView reads the code and fills the title and message through
 * setupDialog. Unless the RESET_APP preference is true, it then runs resetApp, which clears the
 * login state and removes a per-code reset flag through setAppStatusAfterReset. The single button
 * clears RESET_APP and the preference keys for the code; for code 1 it also restarts at
 * NabSplashLogoActivity, and it always cancels two notifications and finishes. nabResetCode ties
 * these steps together and must be set in initView before resetApp or the click handler reads it.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.gui.widget.TransparentProgressDialog;
import com.bridato.syncdrive.android.ui.nab.NabBaseActivity;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.lang.ThreadUtils;

import javax.inject.Inject;

public class ErrorDialogActivity extends NabBaseActivity {
    private static final String LOG_TAG = ErrorDialogActivity.class.getSimpleName();

    DialogButtons mDialogButtons;

    DialogTitle mDialogTitle;

    TextView mDialogMessage;

    /**
     * Set from the intent in initView and read again by setAppStatusAfterReset and the button
     * handler; codes other than 0, 1, 2 and 4 take the default branches.
     */
    private int nabResetCode;
    @Inject
    DialogFactory mDialogFactory;

    LinearLayout mDialogContent;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    FontUtil mFontUtil;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    ThreadUtils mThreadUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Parent lifecycle calls go through separate methods, which a subclass can override to
        // replace just the parent step.
        superErrDialogOnCreate(savedInstanceState);
        setContentView(R.layout.T);
    }

    protected void superErrDialogOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The parent resume runs first, then the analytics session starts; onPause mirrors this
        // and stops the session after the parent pause.
        superErrDialogOnResume();
        analyticsSessionStart();
    }

    void superErrDialogOnResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        superErrDialogOnPause();
        analyticsSessionStop();
    }

    void superErrDialogOnPause() {
        super.onPause();
    }

    /**
     * Looks up views by id, so the layout from onCreate must already be set; a bundle without
     * "nab_reset_code" reads as 0 and takes the first case.
     */
    @Override
    public void initView() {
        mDialogContent = (LinearLayout) findViewById(R.id.cb);
        mDialogTitle = (DialogTitle) findViewById(R.id.ct);
        mDialogButtons = (DialogButtons) findViewById(R.id.ac);
        mDialogMessage = (TextView) findViewById(R.id.cq);
        mDialogMessage.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        mDialogMessage.setVisibility(View.VISIBLE);
        // Example: code 1 with a non-null getDeviceMdn result shows title R.string.iy and a
        // message formatted with getDisplayMdn of that value. A null result shows the fixed
        // R.string.iw instead. Code 3 reaches default, which also sends the title and message as
        // an analytics event.
        switch (nabResetCode = getIntent().getExtras().getInt("nab_reset_code")) {
					case 0: // account deactivated
					    setupDialog(getString(R.string.mA),
	                            getString(R.string.jd));
					    break;
					case 1: // MDN changed
					    String mdn = mNabUtil.getDeviceMdn();
                        if (mdn != null) {
                            setupDialog(getString(R.string.iy),
                                    getString(R.string.iv, mNabUtil.getDisplayMdn(mdn)));
                        } else {
                            setupDialog(getString(R.string.iy),
                                    getString(R.string.iw));
                        }
					    break;
					case 2: // VOBS suspended
                       setupDialog(getString(R.string.iT),
                                getString(R.string.ac));
					    break;
					case 4: // account suspended
					    setupDialog(getString(R.string.ae),
                                getString(R.string.ad));
					    break;
					default:
					    setupDialog(getString(R.string.fd), getString(R.string.N));
					    analytics.trackEvent(getString(R.string.fd), getString(R.string.N));
					    break;
					}
        	// The reset runs when RESET_APP is false or absent. The button handler removes the
        	// key, so a later visit resets again unless something sets it to true.
        	if(!mNabUiUtils.getNabPreferences().getBoolean("RESET_APP",false)){
        	    mLog.info(LOG_TAG, "***Reset called");
    			resetApp();
    		}
        // Every code clears RESET_APP. Codes 0, 1 and 4 also clear their own keys, while code 2
        // and unknown codes clear nothing more. Then notifications are cancelled and the activity
        // finishes.
        mDialogButtons.setPrimaryButton(getString(R.string.jY), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNabUiUtils.getNabPreferences().edit()
                        .remove("RESET_APP").apply();
                switch (nabResetCode) {
                case 0:
                    mNabUiUtils
                            .getNabPreferences()
                            .edit()
                            .remove("nab_deactivated_reset_app")
                            .apply();
                    break;
                case 4:
                    mNabUiUtils.getNabPreferences().edit()
                            .remove("NAB_RESET_ACCOUNT_SUSPENDED")
                            .apply();
                    break;
                case 1:
                    try {
                        // Waits one second through mThreadUtils before the toast and the restart;
                        // an interrupt is only printed and the handler carries on.
                        mThreadUtils.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mToastFactory.makeTextFromResource(R.string.iz, Toast.LENGTH_SHORT).show();
                    mNabUiUtils.getNabPreferences().edit()
                            .remove("MDN_CHANGED_RESET_APP").apply();
                    mNabUiUtils.getNabPreferences().edit()
                            .remove("SIMSTATE_MDNCHANGE_RESETAPP")
                            .apply();
                    mNabUiUtils
                            .getNabPreferences()
                            .edit()
                            .remove("MDN_CHANGED_IGNORE_PROVISIONED_STATE_FOR_DIALOG")
                            .apply();
                    // NEW_TASK with CLEAR_TASK drops the current task and starts the splash screen
                    // as the root of a new one; finish below still runs on this activity.
                    Intent mdnChangedIntent = new Intent(getApplicationContext(),
                            NabSplashLogoActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mdnChangedIntent);
                    break;
                default:
                    break;
                }
                clearNotifications();
                finish();
            }
        });
    }

    private void clearNotifications() {
        // Cancels the notifications posted with ids 7 and 6 and no tag.
        mNotificationManager.cancel(7);
        mNotificationManager.cancel(6);
    }

    /**
     * Only sets text, so initView must have found the title and message views before this is
     * called.
     */
    public void setupDialog(String tittle, String string){
        mDialogTitle.setTitle(tittle);
        mDialogMessage.setText(string);
    }

    /**
     * Shows a progress overlay and hides the dialog content while the login state is cleared, then
     * dismisses the overlay and shows the content again. All steps run in this one call, so the
     * overlay appears and goes away within the same pass.
     */
    protected void resetApp() {
        TransparentProgressDialog tpd = new TransparentProgressDialog(this);
        tpd.show();
        mDialogContent.setVisibility(View.GONE);

        mAuthenticationStorage.setLoggedIn(false);
        mNabUtil.setLoggedOutFalse();

        setAppStatusAfterReset();
        mDialogFactory.dismissDialog(this, tpd);
        mDialogContent.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each known code to the preference key passed to removeCloudAccountReset. Code 2 uses
     * NAB_RESET_VOBS_SUSPENDED, which the button handler does not remove, and unknown codes remove
     * nothing.
     */
    private void setAppStatusAfterReset() {
        switch (nabResetCode) {
        case 0:
            mNabUtil.removeCloudAccountReset(
                    "nab_deactivated_reset_app");
            break;
        case 1:
            mNabUtil.removeCloudAccountReset("MDN_CHANGED_RESET_APP");
            break;
        case 2:
            mNabUtil.removeCloudAccountReset("NAB_RESET_VOBS_SUSPENDED");
            break;
        case 4:
            mNabUtil.removeCloudAccountReset("NAB_RESET_ACCOUNT_SUSPENDED");
            break;
        default:
            break;
        }
    }

    /**
     * Returning false for the back key without calling the parent skips the default back handling,
     * so the button is the way out; other keys go to the parent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
