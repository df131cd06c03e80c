/*
 * Activity that shows the terms of service in a WebView and records whether the user accepted
 * them. Intent extras choose one of three modes: a mandatory update, a passive update, or plain
 * viewing. onCreate starts a config download whose result reaches ConfigHandler as message 0,
 * which loads the terms URL, or message 1, which shows an error dialog that closes the screen.
 * WebClient sets pageLoaded when a page finishes and, in mandatory mode, enables the accept item
 * and the back key. The menu and back handlers read these flags to decide whether to record
 * acceptance, relaunch the app, or cancel with a local broadcast.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.minonia.android.tos.TermsOfServicesManager;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class TermsOfService extends NabBaseActivity{
    private WebView mWebView;
    static final String TAG = TermsOfService.class.getSimpleName();
    /**
     * Set only by enableAcceptButton, so the accept item can become enabled only in mandatory mode
     * after a page has loaded.
     */
    private boolean enableAccept;
    /**
     * In mandatory mode the back key does nothing until this is set by a finished page load.
     */
    private boolean enableBackPress;
    /**
     * Set on the first onPageFinished and never cleared; passive acceptance is recorded only after
     * this is true.
     */
    private boolean pageLoaded;
    /**
     * The two mode flags are exclusive: if an intent sets both extras to true, the first check
     * wins, so only isMandatoryTOSUpdate is set.
     */
    private boolean isMandatoryTOSUpdate;
    private boolean isPassiveTOSUpdate;

    @Inject
    DownloadConfigTaskFactory mDownloadConfigTaskFactory;

    @Inject
    TermsOfServicesManager mTermsOfServicesManager;
    /**
     * May be null if the layout lacks the view, which is why WebClient checks it before each use.
     */
    ProgressBar progress;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initView() {
    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, "onCreate", new Object[0]);
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("terms_of_service_update", false)) {
            isMandatoryTOSUpdate = true;
        } else if (extras != null && extras.getBoolean("passive_terms_of_service_update", false)) {
            isPassiveTOSUpdate = true;
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // set custom layout pane on top bar
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The custom layout's root must be a TextView, because getCustomView is cast to
            // TextView further down.
            actionBar.setCustomView(R.layout.b);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

            // Initializing a SpannableString and set it in the TextView which
            // we get from custom view of ActionBar
            final Resources resources = getResources();
            final SpannableString hamburgerText = new SpannableString(
                    resources.getString(R.string.pl));
            final TextView custumText = (TextView) actionBar.getCustomView();
            custumText.setText(hamburgerText);
        }
        setContentView(R.layout.cz);
        progress = (ProgressBar) findViewById(R.id.gw);
        setSupportProgressBarIndeterminateVisibility(true);
        mWebView = (WebView) findViewById(R.id.kJ);
        // JavaScript is needed by the loaded page, and the SuppressLint annotation on onCreate
        // silences the matching lint warning.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebClient());
        // Download the config
        final Handler configHandler = new ConfigHandler(TermsOfService.this);
        // The WebView and its client are set up before this call, so the URL from the success
        // message always has a view to load into.
        mDownloadConfigTaskFactory.create(configHandler).execute();

        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnValue = false;

        if (android.R.id.home == item.getItemId()) {
            // Up in mandatory mode counts as declining: the caller gets RESULT_CANCELED and
            // finishTOS broadcasts the finish action.
            if (isMandatoryTOSUpdate) {
                setResult(RESULT_CANCELED);
                finishTOS();
            } else {
                // Passive mode records acceptance on Up only after the terms page has been
                // displayed; otherwise the screen just closes.
                if (isPassiveTOSUpdate && pageLoaded) {
                    mTermsOfServicesManager.acceptTOSUpdate();
                }
                finish();
            }
            returnValue = true;
        } else if (item.getItemId() == R.id.jh) {
            mLog.d(TAG, "onClick : actionbar_done", new Object[0]);
            setResult(RESULT_OK);
            if (isMandatoryTOSUpdate) {
                // The app is relaunched as a fresh task before mandatory acceptance is recorded;
                // in other modes accept only returns RESULT_OK.
                doRelaunchApp();
                mTermsOfServicesManager.mandatoryAcceptTOS();
            }
            finish();
            returnValue = super.onOptionsItemSelected(item);
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onBackPressed() {
        if (isMandatoryTOSUpdate) {
            // Before the page loads, the back key is ignored entirely in mandatory mode, and
            // super.onBackPressed is not reached.
            if (!enableBackPress)
                return;
            setResult(RESULT_CANCELED);
            finishTOS();
        } else if (isPassiveTOSUpdate) {
            // If the passive page has not loaded, nothing is recorded and control falls through to
            // the default back handling only.
            if (pageLoaded) {
                mTermsOfServicesManager.acceptTOSUpdate();
                finish();
            }
        }
        // Reached in every case except a blocked mandatory back press, even after finish has
        // already been called above.
        super.onBackPressed();
    }

    static class ConfigHandler extends Handler {

        private final WeakReference<TermsOfService> serviceRef;

        ConfigHandler(TermsOfService service) {
            serviceRef = new WeakReference<TermsOfService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been garbage collected, in which case the message is
            // dropped.
            final TermsOfService service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    // Success: loads the URL held by the config manager, and skips loading if the
                    // WebView or config manager is null.
                    case 0:
                        // Load the terms of service
                        if (service.mWebView != null && service.mApiConfigManager != null) {
                            service.mWebView.loadUrl(service.mApiConfigManager
                                    .getConfigStringK());
                        }
                        break;
                    // Failure: shows an error dialog whose only button dismisses it and finishes
                    // the activity.
                    case 1:
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                service.setProgressBarIndeterminateVisibility(false);
                                final TextView msg = new TextView(service.getApplicationContext());
                                msg.setPadding(20, 15, 20, 15);
                                msg.setText(service.getString(R.string.ek));
                                msg.setTextColor(service.getResources().getColor(R.color.r));
                                final NabCustomAlertDialogBuilder dialogBuilder =
                                        new NabCustomAlertDialogBuilder(service);
                                dialogBuilder.setTitle(R.string.fd);
                                dialogBuilder.setView(msg);
                                dialogBuilder.setPositiveButton(R.string.jY,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                service.finish();
                                            }
                                        });

                                // The dialog cannot be dismissed by tapping outside it, so the
                                // button is the only way out.
                                dialogBuilder.setCanceledOnTouchOutside(false);
                                // Skips the dialog when the activity is already finishing, because
                                // its window would no longer be valid.
                                if (!service.isFinishing()) {
                                    dialogBuilder.show();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class WebClient extends WebViewClient {
        /**
         * Only http and https URLs stay in the WebView; any other scheme, such as mailto:, is sent
         * as ACTION_VIEW. Returning true stops the WebView from handling the URL itself. A scheme
         * with no matching app is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Load URLs in WebView, else fire intent to handle it
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    mLog.d(TAG, "No activity to handle url", new Object[0]);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progress != null)
                progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the action bar spinner turned on in onCreate and hides the layout progress
            // bar.
            setSupportProgressBarIndeterminateVisibility(false);
            pageLoaded = true;
            if (progress != null)
                progress.setVisibility(View.INVISIBLE);
            if (isMandatoryTOSUpdate) {
                enableAcceptButton();
            }
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again with enableAccept now true.
     */
    private void enableAcceptButton() {
        enableAccept = true;
        supportInvalidateOptionsMenu();
        enableBackPress = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.au, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the accept item exists, the method returns enableAccept, and returning false keeps
        // the menu from being shown until acceptance is enabled.
        boolean validateItem = true;
        final MenuItem accept = menu
                .findItem(R.id.jh);
        if (accept != null) {
            accept.setEnabled(enableAccept);
            validateItem = enableAccept;
        }

        return validateItem;
    }

    /**
     * Broadcasts a local finish action after closing, so other components in this process that
     * listen for it can close as well.
     */
    private void finishTOS() {
        finish();
        Intent localIntent = new Intent();
        localIntent.setAction("com.brinotix.mediamanager.SendFinishAction");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                localIntent);
    }

    private void doRelaunchApp() {

        Intent intent = getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK with CLEAR_TASK removes the current task's activities and starts the launcher
        // activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics sessions are paired with lifecycle: stopped on each pause and started on each
        // resume.
        analyticsSessionStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsSessionStart();
    }
}
