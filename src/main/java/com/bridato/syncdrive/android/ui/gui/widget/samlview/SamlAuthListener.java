/*
 * Callbacks through which the hosting screen receives a SAML error code or the SAML response text.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

public interface SamlAuthListener {
    void onSamlError(int errorCode);
    void onSamlResponse(String response);
}
