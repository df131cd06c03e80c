/*
 * Turns WebView callbacks into SAML status events. Page starts and URL overrides update the shared
 * error handler's status, and page starts also arm the timeout. Load, HTTP and SSL errors record
 * an error code in the handler. On page finish the timeout is cancelled: an ordinary page reports
 * that it finished or reports its error, while the configured response page reports its error or
 * runs a script that sends the XML viewer's source to the HtmlViewer bridge.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

import java.net.MalformedURLException;
import java.net.URL;

class SamlWebViewClient extends WebViewClient {

    private final ApiConfigManager apiConfigManager;

    private SamlWebViewStatusListener listener;
    private SamlErrorHandler errorHandler;

    /**
     * Set when a favicon request is seen, so that the next HTTP error is taken as the favicon's
     * and is not treated as a login failure.
     */
    protected boolean faviconRequested;

    SamlWebViewClient(SamlWebViewStatusListener pListener, ApiConfigManager pApiConfigManager) {
        listener = pListener;
        apiConfigManager = pApiConfigManager;
    }

    @RequiresApi
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        errorHandler.status = 2;
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        errorHandler.status = 2;
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        errorHandler.status = 1;
        // Each page start arms a new timeout check, and the finish callback cancels all of them.
        errorHandler.scheduleErrorCheck();
        listener.onPageStarted();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        errorHandler.status = 3;
        errorHandler.cancelTimeout();
        if (errorHandler.isPageFinished()) {
            final String urlPath = getUrlPath(url);
            final String pageTitle = view.getTitle();
            // On API 22 and lower, an error page title on the login or response path counts as an
            // error; for example, the title "Error 404" on the response path sets code 50.
            final boolean isNeedToApplyPageTitleError = (Build.VERSION.SDK_INT) <= 22;
            if (isNeedToApplyPageTitleError && urlPath != null && (apiConfigManager
                    .getSamlLoginUrlPath()
                    .equals(urlPath) || apiConfigManager
                    .getSamlResponseUrlPath().equals(urlPath))
                    && pageTitle != null && pageTitle.contains("Error")) {
                errorHandler.setErrorCode(50);
            }
            // Any page other than the response path ends the load as finished or reports the
            // stored code; a malformed URL gives a null path and also takes this branch.
            if (!isResponseUrl(urlPath)) {
                if (errorHandler.hasNoError()) {
                    listener.onPageFinished();
                } else {
                    listener.onSamlError(errorHandler.getErrorCode());
                }
            } else {
                if (!errorHandler.hasNoError()) {
                    listener.onSamlError(errorHandler.getErrorCode());
                } else {
                    // Reads the raw XML shown by the WebView's XML viewer and sends it through the
                    // HtmlViewer bridge registered by the interactor.
                    view.loadUrl(
                            "javascript:HtmlViewer.retrieveXML(document.getElementById('webkit-xml"
                                    + "-viewer-source-xml').innerHTML);");
                }
            }
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        // Example: a missing favicon first sets the flag in shouldInterceptRequest, so its 404
        // here leaves the error code alone and clears the flag; any other HTTP error sets code 50.
        if (!faviconRequested) {
            errorHandler.setErrorCode(50);
        }
        faviconRequested = false;
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @RequiresApi
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        errorHandler.setErrorCode(50);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        errorHandler.setErrorCode(50);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Returns null, after printing the stack trace, when the string is not a valid URL.
     */
    private static String getUrlPath(String urlStr) {
        URL url = null;
        String path = null;
        try {
            url = new URL(urlStr);
            path = url.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return path;
    }

    final void setErrorHandler(SamlErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    private boolean isResponseUrl(String url) {
        return url != null && apiConfigManager.getSamlResponseUrlPath().equals(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Matches only the exact path /favicon.ico, whatever the host or query.
        if (url != null && "/favicon.ico".equals(getUrlPath(url))) {
            faviconRequested = true;
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Records code 53, then leaves the decision to the default handling, which does not
        // proceed with the load.
        errorHandler.setErrorCode(53);
        super.onReceivedSslError(view, handler, error);
    }
}
