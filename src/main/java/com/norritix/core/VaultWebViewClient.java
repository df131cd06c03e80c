package com.norritix.core;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * A WebViewClient that keeps every clicked/entered URL inside the same WebView.
 */
public class VaultWebViewClient extends WebViewClient {
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning true marks the URL as handled by this WebView.
    view.loadUrl(url);
    return true;
  }
}
