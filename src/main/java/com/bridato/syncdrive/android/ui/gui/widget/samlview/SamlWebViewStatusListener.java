/*
 * Events that the web view client and the script bridge report back to the presenter during a SAML
 * login.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

interface SamlWebViewStatusListener {
    void onSamlError(int errorCode);

    void onSamlResponse(String response);

    void onPageStarted();
    void onPageFinished();
}
