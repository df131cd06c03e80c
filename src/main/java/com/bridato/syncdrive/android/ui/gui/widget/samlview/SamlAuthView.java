/*
 * Custom layout that hosts the SAML login page. Its constructor injects the log and build fields
 * through the application, then inflates a frame holding a WebView, a loading layout, a message
 * text and a progress bar, and adds that frame to fill the whole view. The presenter toggles the
 * loading and progress parts and fetches the WebView from here. SAML errors and responses are
 * passed on to the SamlAuthListener that was set.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;

public class SamlAuthView extends RelativeLayout {

    @Inject
    protected Log log;

    @Inject
    Build buildUtility;

    private WebView webView;

    protected SamlAuthListener listener;
    protected FrameLayout     contentLayout;

    protected RelativeLayout loadingLayout;
    protected TextView       messageView;
    protected ProgressBar    progressBar;

    @SuppressLint("SetJavaScriptEnabled") public
    SamlAuthView(Context context, AttributeSet attrs) {
        // The application context must implement Injector, or the cast that follows this call
        // throws; injection fills log and buildUtility.
        super(context, attrs);

        ((Injector) context.getApplicationContext()).inject(this);


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root's layout attributes are not applied; the
        // match-parent parameters set below make it fill this view instead.
        contentLayout = ((FrameLayout) inflater.inflate(R.layout.saml_auth_view,
                null));

        webView = (WebView) contentLayout.findViewById(R.id.saml_web_view);
        loadingLayout = (RelativeLayout) contentLayout.findViewById(R.id.saml_loading_layout);
        messageView = (TextView) contentLayout.findViewById(R.id.saml_message_text);
        progressBar = (ProgressBar) contentLayout.findViewById(R.id.saml_progress_bar);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(lp);
        addView(contentLayout);
    }

    public final void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
    }
    /**
     * Hides only the progress bar and the message text; the loading layout keeps its current
     * visibility.
     */
    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }
    public final void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requires setListener to have been called first, because the listener is dereferenced without
     * a check; onSamlResponse has the same requirement.
     */
    protected final void onSamlError(int errorCode) {
        listener.onSamlError(errorCode);
    }

    public final void setListener(SamlAuthListener listener) {
        this.listener = listener;
    }

    public final WebView getWebView() {
        return webView;
    }

    public final void goBack() {
        webView.goBack();
    }

    public final void onSamlResponse(String response) {
        listener.onSamlResponse(response);
    }

    /**
     * Returns the process-wide cookie store shared by all WebViews, which the interactor clears
     * before each login.
     */
    public static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }
}
