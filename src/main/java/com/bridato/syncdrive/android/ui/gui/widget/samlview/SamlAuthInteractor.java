/*
 * Contract for binding a SAML login web view to a status listener and its configuration, and for
 * releasing it again.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

interface SamlAuthInteractor {

    void attachView(SamlAuthView pView, SamlWebViewStatusListener pListener,
            ApiConfigManager pApiConfigManager);

    void detachView(SamlAuthView pView);
}
