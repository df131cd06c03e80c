/*
 * Runs the SAML sign-in inside the view's WebView. attachView builds the login URL from the stored
 * connection URL plus the configured path and clears cookies. It then wires a fresh
 * SamlErrorHandler and SamlWebViewClient to the listener, registers SamlResponseHandler as
 * HtmlViewer and loads the page with session headers. detachView undoes this wiring and must only
 * follow attachView, because it dereferences the client created there.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.torsavio.android.dsp.session.SessionManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.mockable.android.os.Build;

public class SamlAuthInteractorImpl implements SamlAuthInteractor {

    SamlWebViewClient webViewClient;
    SamlErrorHandler errorHandler;

    private final SessionManager sessionManager;

    SamlAuthInteractorImpl(SessionManager pSessionManager) {
        sessionManager = pSessionManager;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void attachView(SamlAuthView pView, SamlWebViewStatusListener pListener,
            ApiConfigManager pApiConfigManager) {
        SamlAuthModel model = new SamlAuthModel();
        String connectionUrl = sessionManager.getString("wsg_connection_url", null)
                + pApiConfigManager.getSamlLoginUrlPath();
        model.setUrl(connectionUrl);
        CookieManager cookieManager = SamlAuthView.getCookieManager();
        // Clearing every cookie first keeps an earlier session out of this login; API 21 and up
        // use the asynchronous call without a callback, and older levels use the legacy one.
        if (android.os.Build.VERSION_CODES.LOLLIPOP <= Build.getSdkInt()) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
        WebView webView = pView.getWebView();
        // A new handler and client are made on each attach, so an error code from an earlier
        // attach does not carry over.
        errorHandler = new SamlErrorHandler(pApiConfigManager.getSamlTimeoutValue(), pListener);
        webViewClient = new SamlWebViewClient(pListener, pApiConfigManager);
        webViewClient.setErrorHandler(errorHandler);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        // The name HtmlViewer must match the object that the client's injected script calls on the
        // response page.
        webView.addJavascriptInterface(new SamlResponseHandler(pListener), "HtmlViewer");

        webView.clearHistory();
        webView.loadUrl(connectionUrl, SamlAuthModel.buildHeaders(sessionManager));
    }

    @Override
    public final void detachView(SamlAuthView pView) {
        WebView webView = pView.getWebView();
        webView.removeJavascriptInterface("HtmlViewer");
        webViewClient.setErrorHandler(null);
        webView.setWebViewClient(null);
        errorHandler = null;
        webViewClient = null;
    }
}
