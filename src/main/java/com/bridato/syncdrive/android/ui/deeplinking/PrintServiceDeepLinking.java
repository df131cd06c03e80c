/*
 * Handles a deep link into the prints-and-gifts flow. onCreate injects dependencies, reads the
 * target URL from the launch intent and picks one of three outcomes: open the print shop from that
 * URL, show a non-cancelable alert, or go straight to the splash screen. The alert's button sends
 * the user either to the main action or to the splash screen, depending on login and account state
 * at the moment of the click. The activity finishes itself when there is no intent, after it
 * launches the splash screen, after the dialog's main-action branch, on every stop, and on a
 * resume that follows a pause.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class PrintServiceDeepLinking extends AppCompatActivity {

    @Inject
    NabUtil nabUtils;

    @Inject
    PrintServiceUtil printServiceUtil;

    @Inject
    DialogFactory dialogFactory;

    @Inject
    IntentActivityManager intentActivityManager;

    @Inject
    ApiConfigManager apiConfigManager;

    @Inject
    AuthenticationStorage authenticationStorage;

    @Inject
    IntentFactory intentFactory;
    /**
     * Set by onPause so that onResume can tell a return to this screen apart from the first resume
     * after onCreate.
     */
    boolean paused;
    Intent intent;
    /**
     * Read from the launch intent in onCreate and passed to the print shop launch there.
     */
    String deepLinkUrl;

    @Inject
    Analytics analytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector)getApplication()).inject(this);
        intent = getIntent();
        final Context context = this;
        if (intent != null) {
            deepLinkUrl = intent.getStringExtra("printsAndGiftsDeepLinkUrl");
            // Both the provisioned state and the feature flag must hold; if either fails, the user
            // goes straight to the splash screen in the else branch at the end.
            if (nabUtils.isStateProvisioned() && apiConfigManager.isFeatureFlagOn("fujiPrintService")) {
                // The print shop opens only when the account is not marked inactive, the user is
                // not logged in, and vault cursor items exist; every other combination shows the
                // alert dialog.
                if (!(apiConfigManager.isDvAccountInactive() || authenticationStorage.isLoggedIn()) && printServiceUtil.hasVaultCursorItems()) {
                    String source = intent.getStringExtra("printsAndGiftsDeepLinkSource");
                    // When checkMDNChange(true) returns true, nothing is launched, and referrer
                    // tracking and removal of the URL extra are skipped as well.
                    if (!nabUtils.checkMDNChange(true)) {
                        analytics.trackReferrer(intent);
                        printServiceUtil.launchPrintShopFromUrl(this, deepLinkUrl, source);
                        // The URL extra is removed from the held intent after the launch, so later
                        // reads of that extra from this intent return null.
                        intent.removeExtra("printsAndGiftsDeepLinkUrl");
                    }
                } else {
                    final String title = getString(R.string.ays);
                    final String message = getString(R.string.ays_msg);
                    final String buttonText = getString(R.string.ays_button);
                    if (context != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is built inside runOnUiThread so that it is created
                                // and shown on the UI thread.
                                AlertDialog alertDialog = DialogFactory.createSimpleAlertDialog(PrintServiceDeepLinking.this, title, message, buttonText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check if user is not logged into dv and dv account is not inactive.
                                        if (!(authenticationStorage.isLoggedIn() || (apiConfigManager.isDvAccountInactive()))) {
                                            // This repeats the login and inactive-account test
                                            // from above, re-read at click time; when it passes,
                                            // the main action intent goes to IntentActivityManager
                                            // and this activity ends, otherwise the splash screen
                                            // is launched.
                                            final Intent intent = IntentFactory.createIntentWithAction(intentActivityManager.getMainActionName());
                                            intentActivityManager.handleIntent(intent);
                                            dialog.dismiss();
                                            finish();  //finish the deep linking activity.
                                        } else {
                                            launchSplashLogo(getApplicationContext());
                                        }
                                    }
                                });
                                // Because the dialog can't be canceled, its single button is the
                                // only way to leave it.
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                        });
                    }
                }
            } else {
                launchSplashLogo(this);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is never cleared, so every resume after the first pause ends the activity.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop keeps this activity off the back stack once another screen
        // covers it.
        finish();
    }

    protected final void launchSplashLogo(Context context) {
        // The splash activity is started and this one finished, so the splash replaces it; both
        // the flag-off path and the dialog's else branch use this.
        final Intent intent = IntentFactory.createIntentForClass(context, NabSplashLogoActivity.class);
        startActivity(intent);
        finish();
    }
}
