/*
 * Contract for starting the SAML login on a view with the given configuration and tearing it down
 * afterwards.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;

public interface SamlAuthPresenter {

    void attachView(NabUtil pRequestHeaderBuilderUtil, ApiConfigManager pApiConfigManager);

    void detachView();
}
