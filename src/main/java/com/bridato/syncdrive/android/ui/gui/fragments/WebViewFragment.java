/*
 * Shows one URL in a WebView with a loading layout, configured from the fragment arguments read in
 * onCreate. The apps-using-cloud flag switches three behaviours: links open in external apps
 * through openUrl, the back key is left to the host, and load errors raise a dialog that finishes
 * the activity instead of starting WarningActivity. When loading connected apps, a page finish on
 * a URL the helper accepts tells a host that implements RecommendedAppsLoadedNotifier, at most
 * once. Injected fields must be set before onCreateView, because the WebView client uses them.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.RecommendedAppsLoadedNotifier;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class WebViewFragment extends AbstractBaseFragment
        implements View.OnClickListener, View.OnKeyListener {
    @Inject
    Client mClient;

    @Inject
    DialogFactory dialogFactory;

    @Inject
    Log log;

    @Inject
    ActivityRuntimeState mActivityRuntimeState;

    @Inject
    AppsUsingCloudHelper appsUsingCloudHelper;

    /**
     * Cached in onCreate and used for strings, dialogs, intents and finish, so it is null until
     * then.
     */
    protected Activity mAct;
    protected boolean mUseDialogTheme;
    protected String mWebViewTitle;
    protected String mWebViewUrl;
    protected WebView mWebView;
    boolean mAppsUsingCloud;
    /**
     * Cleared by notifyAppsLoaded, so the host is told at most once per fragment.
     */
    boolean mLoadingConnectedApps;
    protected RelativeLayout mLoadingLayout;
    /**
     * Holds the last dialog shown by showError; isErrorDialogShowing reads it to avoid stacking a
     * second one.
     */
    AlertDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every flag stays false, and the title and URL stay null.
        if (getArguments() != null) {
            mUseDialogTheme = getArguments().getBoolean("use_dialog_theme", false);
            mWebViewTitle = getArguments().getString("web_view_title");
            mWebViewUrl = getArguments().getString("web_view_url");
            mAppsUsingCloud = getArguments().getBoolean("apps_using_cloud_key", false);
            mLoadingConnectedApps = getArguments().getBoolean("loading_connected_apps", false);
        }
        mAct = getActivity();
        mLog.verboseFormat("WebViewFragment", "onCreate(), title %s, URL: %s", mWebViewTitle, mWebViewUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // A null container means no view and no WebView are created; mWebView then stays null,
        // which handleBackKey checks for.
        if (container != null) {
            v = inflater.inflate(R.layout.cE, null);
            mLoadingLayout = v.findViewById(R.id.gy);

            ImageButton btn = v.findViewById(R.id.ay);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
            // The primary dialog button also routes to onClick and finishes the activity; it is
            // shown only with the dialog theme.
            DialogButtons buttons = v.findViewById(R.id.ac);
            if (buttons != null) {
                buttons.setPrimaryButtonListener(this);
                if (!mUseDialogTheme) {
                    buttons.setVisibility(View.GONE);
                }
            }
            DialogTitle dTitle = v.findViewById(R.id.ct);
            if (dTitle != null) {
                // The title is hidden in apps mode, or when the title is null or empty.
                if (mAppsUsingCloud || TextUtils.isEmpty(mWebViewTitle)) {
                    dTitle.setVisibility(View.GONE);
                } else {
                    dTitle.setTitle(mWebViewTitle);
                }
            }
            // Main Window
            mWebView = v.findViewById(R.id.kd);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {

                // Both error overloads end in showError. The request-based one also fires for
                // sub-resource failures, so it reports only main frame errors.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    mLog.verboseFormat("WebViewFragment",
                            "onReceivedError(), errorCode: %d, description: %s, failingUrl: %s", errorCode,
                            description, failingUrl);
                    showError();
                }

                @TargetApi(23)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        showError();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean ret;
                    // In apps mode every link, of any scheme, goes to an external app. openUrl
                    // always returns true, so the WebView never navigates by itself.
                    if (mAppsUsingCloud) {
                        ret = openUrl(url);
                    } else {

                        // HTTP and HTTPS URLs are loaded in this view, any other scheme
                        // is handed to an application that can handle it
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            // Loading the URL by hand and then returning true keeps http and https
                            // pages in this view.
                            view.loadUrl(url);
                        } else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                // The failure is only logged: the current page stays and true is
                                // still returned.
                                log.warn("WebViewFragment", " no app to handle intent " + e.getMessage());
                            }
                        }
                        ret = true;
                    }
                    return ret;
                }

                @TargetApi(24)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    boolean ret;
                    if (mAppsUsingCloud) {
                        ret = openUrl(request.getUrl().toString());
                    } else {
                        // Outside apps mode this defers to the platform default, which forwards to
                        // the String overload above, so the same scheme routing applies.
                        ret = super.shouldOverrideUrlLoading(view, request);
                    }
                    return ret;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Shown at each page start and hidden again in onPageFinished.
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mLoadingLayout.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                    // Acts only while connected apps are still loading; isAvailableAppsUrl decides
                    // whether this finished URL counts.
                    if (mLoadingConnectedApps) {
                        if (appsUsingCloudHelper.isAvailableAppsUrl(url)) {
                            notifyAppsLoaded();
                        }
                    }
                }

            });
            mWebView.setOnKeyListener(this);
            mWebView.loadUrl(mWebViewUrl);
        }
        return v;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. When no app can take it, it logs and shows an
     * error dialog whose button only dismisses it. It returns true in every case, so the WebView
     * treats the link as handled.
     */
    public final boolean openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            log.warn("WebViewFragment", " no app to handle intent " + e.getMessage());
            DialogDetails details = createErrorDetails(R.string.aB, R.string.aA,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
            dialogFactory.showAlertDialog(details);
        }
        return true;
    }

    /**
     * Does nothing unless the host implements RecommendedAppsLoadedNotifier. In that case it swaps
     * the stored title and clears the flag before the callback, so a later matching page finish
     * does not notify again. The title shown in the view is not updated here.
     */
    protected final void notifyAppsLoaded() {
        if (mAct instanceof RecommendedAppsLoadedNotifier) {
            mWebViewTitle = getActivityString(R.string.gX);
            mLoadingConnectedApps = false;
            ((RecommendedAppsLoadedNotifier) mAct).onRecommendedAppsLoaded();
        }
    }

    /**
     * Returns true only for the back key outside apps mode, with WebView history to go back to.
     * Otherwise it returns false and leaves the key to default handling.
     */
    public final boolean handleBackKey(int keyCode) {
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode && !mAppsUsingCloud && mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The WebView is hidden on every call, even when no warning is allowed, so a failed page is
     * never left showing.
     */
    public final void showError() {
        mWebView.setVisibility(View.GONE);
        if (mActivityRuntimeState.isConnectivityWarningAllowed()) {
            if (mAppsUsingCloud) {
                // Skips a new dialog while one is showing or while the activity is finishing, so
                // repeated errors give only one dialog.
                if (!isErrorDialogShowing() && !mAct.isFinishing()) {
                    DialogDetails details = createErrorDetails(R.string.aR, R.string.az,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    di.dismiss();
                                    // Confirming the error closes the whole host activity, not
                                    // just the dialog.
                                    mAct.finish();
                                }
                            });
                    errorDialog = dialogFactory.showAlertDialog(details);
                }
            } else {
                Intent intent = new Intent(mAct, WarningActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing WarningActivity in the task and
                // clears the activities above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.aR);
                bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                bundle.putInt("HEAD", R.string.rW);
                intent.putExtras(bundle);
                mAct.startActivity(intent);
            }
        }
    }

    /**
     * Returns false before any dialog has been created.
     */
    public final boolean isErrorDialogShowing() {
        return (errorDialog != null && errorDialog.isShowing());
    }

    /**
     * Every error dialog shares the button label R.string.jY; only the title, message and listener
     * vary.
     */
    private DialogDetails createErrorDetails(int titleId, int messageId,
            DialogInterface.OnClickListener clcikListener) {
        return new DialogDetails(mAct, DialogDetails.MessageType.ERROR, getActivityString(titleId),
                getActivityString(messageId), getActivityString(R.string.jY), clcikListener);
    }

    private String getActivityString(int id) {
        return mAct.getString(id);
    }

    /**
     * Handles both the close button and the primary dialog button, so any click finishes the host.
     * The null check covers clicks that arrive before onCreate.
     */
    @Override
    public void onClick(View v) {
        if (mAct != null) {
            mAct.finish();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret;
        // Only key-down is acted on and key-up returns false, so one press takes one step back.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            ret = handleBackKey(keyCode);
        } else {
            ret = false;
        }
        return ret;
    }
}
