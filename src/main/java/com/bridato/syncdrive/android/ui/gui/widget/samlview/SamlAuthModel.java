/*
 * Holds the login URL and builds the custom headers sent with the first SAML page load, with every
 * value read from the session manager.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import com.torsavio.android.dsp.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

class SamlAuthModel {

    private String url;

    final void setUrl(String pUrl) {
        url = pUrl;
    }

    /**
     * The platform header joins a fixed HANDSET prefix, the platform and its version with
     * semicolons; for example, platform "P" and version "7" give "HANDSET;P;7".
     */
    static Map<String, String> buildHeaders(SessionManager pSessionManager) {
        Map<String, String> headers = new HashMap<>();

        String appId = pSessionManager.getString("X-SNCR-APP-ID", null);

        String clientModelField = pSessionManager
                .getString("syncplatform_device_model", null);
        String clientSoftVersionField = pSessionManager
                .getString("syncplatform_device_software_version", null);
        String platform = pSessionManager.getString("platform", null);
        String platformVersion = pSessionManager.getString("platfrom_version", null);
        String clientPlatformField = "HANDSET" + ';' + platform + ';' + platformVersion;

        headers.put("X-SNCR-Client-Model-Mapping", clientModelField);
        headers.put("X-SNCR-Client-Version", clientSoftVersionField);
        headers.put("X-SNCR-Client-Platform", clientPlatformField);
        headers.put("X-SNCR-APP-ID", appId);
        return headers;
    }
}
