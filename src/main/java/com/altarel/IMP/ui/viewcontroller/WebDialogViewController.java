/*
 * Shows a web page in a modal dialog with a title bar, a progress spinner and a back or close
 * button. presentUrl stores the URL and shows the modal; viewWillAppear then loads it, because the
 * web view only exists once onCreateContentView has run. The WebViewClient callbacks route to
 * showLoadError and updatePageState, and both hide the spinner that loadPage shows. The back key
 * and the back button share one rule: step back in the web history if possible, otherwise dismiss.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebDialogViewController extends ViewController implements View.OnClickListener {
    private FadingProgressBar spinner;
    private WebView webView;
    private ImageButton backButton;
    private TextView titleView;
    private String url;
    /**
     * Read only when the content view is created, so changing it afterwards does not affect an
     * existing web view.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * Default constructor.
     */
    public WebDialogViewController() {
        // set base dialog size
        setModalWidth(0.6f, 2);
        setModalHeight(0.85f, 2);

        setModalWidth(0.8f, 1);
        setModalHeight(0.55f, 1);
    }

    /**
     * Shows a modal for the specified URL.
     *
     * @param url The url to be displayed by the web view.
     * @param completionHandler The handler to be notified when the dialog is dismissed.
     */
    public void presentUrl(URL url, PresentationCompletionHandler completionHandler) {
        // Only the string form is kept; a null url throws here before any modal is shown.
        this.url = url.toString();
        showModal(completionHandler);
    }

    /**
     * Loads a web page.
     *
     * @param urlString A string containing the URL to load.
     */
    public void loadPage(String urlString) {
        // Must run after onCreateContentView. Only the language code is sent, so an English locale
        // yields "en", and the header is omitted when the language is empty.
        spinner.show();

        Map<String, String> headers = new HashMap<>();
        String lang = Locale.getDefault().getLanguage();

        if (lang.length() != 0) {
            headers.put("Accept-Language", lang);
        }

        webView.loadUrl(urlString, headers);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inside the anonymous client, this would mean the client itself, so the alias reaches the
        // controller.
        final WebDialogViewController dialog = this;
        View contentView = inflater.inflate(R.layout.webview_dialog, container, false);

        titleView = (TextView) contentView.findViewById(R.id.title);
        spinner = (FadingProgressBar) contentView.findViewById(R.id.spinner);

        // set up the web view
        webView = (WebView) contentView.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            // handle error conditions
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dialog.showLoadError(view, errorCode, description, failingUrl);
            }

            // update the back button image, title and progress spinner status
            @Override
            public void onPageFinished(WebView webView, String url) {
                dialog.updatePageState(webView, url);
            }
        });
        // Turns off hardware acceleration for this web view only.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings webSettings = webView.getSettings();
        // Overview mode together with the wide viewport makes the page zoom out to fit the
        // dialog's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(zoomControlsEnabled);
        webSettings.setJavaScriptEnabled(true);

        // set up the back button
        backButton = (ImageButton) contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        return contentView;
    }

    @Override
    protected void viewWillAppear() {
        // Without a prior presentUrl the URL is empty or null and the web view stays blank.
        if (IMPUtil.isNonEmpty(url)) {
            loadPage(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first press of the back key, ignoring auto-repeats and key-up events.
        // It reports back as handled even when it dismisses, and returns false for every other
        // key.
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    // define behavior for the back button
                    case KeyEvent.KEYCODE_BACK:
                        if (canGoBack()) {
                            webView.goBack();
                        } else {
                            dismissDialog();
                        }

                        handled = true;
                        break;
                }
            }
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            // define behavior for the back button
            if (canGoBack()) {
                webView.goBack();
            } else {
                dismissDialog();
            }
        }
    }

    /**
     * Leaves the back button icon as it was; only the spinner and the title are reset.
     */
    protected void showLoadError(WebView webView, int errorCode, String description, String failingUrl) {
        spinner.hide();

        titleView.setText("");

        TagLogger.error("RP-Application", "WebView.onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");
    }

    protected void updatePageState(WebView webView, String url) {
        spinner.hide();

        titleView.setText(webView.getTitle());

        // The icon matches what a press will do: an up arrow when there is history to go back to,
        // a close icon when a press would dismiss.
        backButton.setImageResource(canGoBack() ? R.drawable.icn_up_dark : R.drawable.icn_close_dark);

        TagLogger.debug("RP-Application", "WebView.onPageFinished(" + url + ")");
    }

    // dismiss the dialog
    protected void dismissDialog() {
        // Both back paths dismiss with option 0.
        dismiss(0);
    }

    private boolean canGoBack() {
        return webView.canGoBack();
    }
}
