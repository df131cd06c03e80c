/*
 * Object exposed to page scripts; its annotated retrieveXML passes whatever text a script supplies
 * to the listener as the SAML response.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import android.webkit.JavascriptInterface;

public class SamlResponseHandler {
    private SamlWebViewStatusListener listener;

    public SamlResponseHandler(SamlWebViewStatusListener pListener) {
        listener = pListener;
    }

    @JavascriptInterface
    public void retrieveXML(String response) {
        listener.onSamlResponse(response);
    }
}
