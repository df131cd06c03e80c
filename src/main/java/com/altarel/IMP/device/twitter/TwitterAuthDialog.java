/*
 * Runs Twitter OAuth sign-in in a WebView hosted by a translucent dialog over the current
 * activity, and reports the outcome through AuthCallback. onCreate builds a progress dialog and a
 * padded frame holding the web view and a close button, so loadUrl has an effect only after the
 * dialog has been created. Each page start is checked for an oauth_verifier or denied query
 * parameter. A found verifier, a denial, a load error, a cancel or the close button all go through
 * finishWithResult, which calls the callback and then dismisses the dialog on the activity. The
 * detached flag follows window attach and detach, and guards progress dialog calls and the real
 * dismissal.
 */
package com.altarel.IMP.device.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

/**
 * Process and handle Twitter OAuth sign-in, show OAuth page on WebView.
 */
@SuppressWarnings("deprecation")
public class TwitterAuthDialog extends Dialog
{
    /** The verifier that returned as a result of OAuth. */
    private String verifier;

    /** The container that has web view. */
    private FrameLayout container;

    /** The close button. */
    private ImageView closeButton;

    /** The progress. */
    private ProgressDialog progressDialog;

    /** The web view. */
    private WebView webView;

    /**
     * May be null, in which case results are dropped and the dialog only dismisses.
     */
    private AuthCallback callback;

    /**
     * Set by onDetachedFromWindow and cleared by onAttachedToWindow, so it is true only while the
     * window is gone.
     */
    private boolean detached = false;

    public TwitterAuthDialog(AuthCallback callback_)
    {
        // The translucent no-title theme lets the activity show through the padding that
        // calculatePadding puts around the content.
        super(AppContext.getInstance().getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        callback = callback_;
    }

    public TwitterAuthDialog()
    {
        this(null);
    }

    public void loadUrl(String url_)
    {
        // webView is created in onCreate, so a URL passed before the dialog is shown is ignored.
        if(webView != null)
            webView.loadUrl(url_);
    }

    public void finishWithResult(int resultCode_)
    {
        // Passes whatever onPageStarted last stored, which is null unless the latest started page
        // carried oauth_verifier. The callback runs before the dialog is dismissed.
        if( callback != null )
            callback.onResult(verifier, resultCode_);

        // The dismissal is posted through AppContext to run on the activity, after the callback
        // has returned.
        AppContext.getInstance().runOnActivity(new Runnable()
        {
            @Override
            public void run()
            {
                TwitterAuthDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss()
    {
        if( webView != null ){
            // Stopping the load keeps further page callbacks from reaching finishWithResult after
            // dismissal.
            webView.stopLoading();
        }

        // Once the window is detached, dismissing is skipped. progressDialog comes from onCreate,
        // so this branch expects the dialog to have been created.
        if(!detached){
            if ( progressDialog.isShowing() ){
                progressDialog.dismiss();
            }
            super.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow()
    {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState_)
    {
        super.onCreate(savedInstanceState_);

        // Back press or another cancel of the dialog ends sign-in as RESULT_CANCELED.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface_) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.dialog_text_loading));
        // Cancelling the loading spinner also abandons sign-in.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface_) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        // Window features must be requested before content is added, so this precedes
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        container = new FrameLayout(getContext());

        Pair<Integer, Integer> paddingPair = calculatePadding();
        container.setPadding(paddingPair.first, paddingPair.second, paddingPair.first, paddingPair.second);

        setupCloseButton();
        // The web view is inset by half the close icon's width plus one on every side, so the
        // corner button overlaps its edge. A 48 px icon gives 25 px. The button is added after the
        // web view holder, so the FrameLayout draws it on top.
        setupWebView(closeButton.getDrawable().getIntrinsicWidth() / 2 + 1);

        container.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Returns (horizontal, vertical) padding that shrinks the dialog to scaleFactor of each screen
     * dimension. A factor of 1.0 gives no padding.
     */
    private Pair<Integer, Integer> calculatePadding() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // width in dp up to which the dialog fills the whole screen
        final double DEFAULT_WIDTH = 512;

        // this value will eventually hold the scale factor, overridden below
        double scaleFactor = 1.0;

        // scale down from full screen if device is too small
        // based on device's width (screenWidth / metrics.density gives the dp value)
        int widthDp = (int)(screenWidth / metrics.density);
        // Screens up to 512 dp wide get full-screen content. Screens 1024 dp or wider get the
        // fixed factor from getScaleFactor.
        if ( widthDp <= DEFAULT_WIDTH ){
            scaleFactor = 1.0;
        }else if ( widthDp >= DEFAULT_WIDTH * 2 ){
            // full screen - use factor based on screen dimensions
            scaleFactor = getScaleFactor(screenWidth, screenHeight);
        }else{
            // between min and max value - compute scaled max based on linear formula
            // min scale is always 1, max is the value at a max that's twice the min
            double minScale = 1.0;
            double maxScale = getScaleFactor(screenWidth, screenHeight);
            double width = widthDp;
            double steep = (maxScale - minScale) / DEFAULT_WIDTH; // m in y = mx + b
            double offset = minScale - (steep * DEFAULT_WIDTH); // b in y = mx + b
            // The line runs from 1.0 at 512 dp to maxScale at 1024 dp. For example, a 1536 px
            // landscape width at density 2 is 768 dp: steep = -0.05/512, offset = 1.05, scale =
            // 1.05 - 0.075 = 0.975. That gives padX = 1536 * 0.025 / 2 = 19.
            scaleFactor = (steep * width) + offset; // y = mx + b
        }

        int padY;
        Integer padX;
        padY = (int)(screenHeight * (1.0 - scaleFactor) / 2.0);
        padX = (int)(screenWidth * (1.0 - scaleFactor) / 2.0);
        return new Pair<Integer, Integer>(padX, padY);
    }

    private double getScaleFactor(int screenWidth_, int screenHeight_) {
        // Landscape screens keep 95% of each dimension. Portrait or square screens keep 67%.
        return screenWidth_ > screenHeight_ ? 0.95 : 0.67;
    }

    private void setupCloseButton() {
        closeButton = new ImageView(getContext());

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view_) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        Drawable crossImage = getContext().getResources().getDrawable(R.drawable.icn_dialog_close);
        closeButton.setImageDrawable(crossImage);
        // Hidden until the first page finishes loading, in onPageFinished.
        closeButton.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(int crossWidth_) {
        LinearLayout webViewContainer = new LinearLayout(getContext());

        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setSavePassword(false);

        webViewContainer.setPadding(crossWidth_, crossWidth_, crossWidth_, crossWidth_);
        webViewContainer.addView(webView);
        // Semi-transparent black frame drawn in the padding between the web view and the
        // container.
        webViewContainer.setBackgroundColor(0xcc000000);

        container.addView(webViewContainer);
    }

        /**
         * Keeps every navigation inside this web view and turns page events into sign-in results.
         */
        private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here keeps each redirect inside this web view, so onPageStarted
            // sees the callback URL carrying the verifier.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any load error ends sign-in as cancelled.
            finishWithResult(Activity.RESULT_CANCELED);
        }

        @Override
        public void onPageStarted(WebView view_, String url_, Bitmap favicon_) {
            // query parameters (tokens, verifier) are kept out of the log
            TagLogger.debug("RP-Twitter", "LOADING URL: " + Uri.parse(url_).buildUpon().clearQuery().build());

            Uri uri = Uri.parse(url_);
            // This is overwritten on every page start, so pages without the parameter reset it to
            // null.
            verifier = uri.getQueryParameter("oauth_verifier");

            if (verifier != null) {
                view_.stopLoading();
                // verifier found, report success to the callback
                TagLogger.debug("RP-Twitter", "VERIFIER FOUND, FINISHING SIGN-IN ACTIVITY");

                // Success is reported as 1, which equals Activity.RESULT_FIRST_USER and differs
                // from RESULT_CANCELED (0).
                finishWithResult(1);

            } else if (uri.getQueryParameter("denied") != null) {

                view_.stopLoading();
                TagLogger.debug("RP-Twitter", "Denied, FINISHING SIGN-IN ACTIVITY");
                finishWithResult(Activity.RESULT_CANCELED);

            }

            // The spinner is shown at each page start while the window is attached.
            if(!detached){
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view_, String url_) {
            super.onPageFinished(view_, url_);

            if(!detached){
                progressDialog.dismiss();
            }

            // This runs on every finished page, but only the first one changes anything visible.
            container.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Interface to handle the result of OAuth login.
     */
    public static interface AuthCallback
    {
        /**
         * code_ receives the OAuth verifier, or null when sign-in did not produce one.
         */
        public void onResult(String code_, int resultCode_);
    }
}
