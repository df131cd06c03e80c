/*
 * Builds playback URLs that carry the current short-lived token as the NWB query parameter. Two
 * builders prefix the path with ApiConfigManager's API version, and two take the prefix from the
 * caller. The MP3 builders end the path with MP3, and the alternate builders end it with the
 * configured remote base URL. Every call fetches the token again, so a URL holds the token current
 * when it was built.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayableUrlHelper {

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationStorage authenticationStorage;

    @Inject
    public PlayableUrlHelper(ApiConfigManager apiConfigManager, AuthenticationStorage authenticationStorage) {
        this.apiConfigManager = apiConfigManager;
        this.authenticationStorage = authenticationStorage;
    }

    public final String buildMp3Url(String id, boolean alternate) {

        String url = apiConfigManager.getApiVersion() + "alternate/"
                + id + "/MP3";

        url += "?NWB=" + authenticationStorage.getShortLivedToken();

        return url;
    }

    public final String buildMp3UrlFromBase(String base, String urlBase) {
        // Puts a slash after urlBase, unlike the version-prefixed builders, which append
        // "alternate/" directly. For example, urlBase "u" and base "x" give
        // "u/alternate/x/MP3?NWB=" followed by the token.
        return urlBase + "/alternate/" +
                base + "/MP3" + "?NWB=" + authenticationStorage.getShortLivedToken();
    }

    public final String buildAlternateUrlFromBase(String base, String urlBase) {
        return urlBase + "/alternate/" +
                base + "/" + apiConfigManager.getRemoteBaseUrl() + "?NWB=" + authenticationStorage.getShortLivedToken();
    }

    public final String buildAlternateUrl(String base) {
        return apiConfigManager.getApiVersion() + "alternate/"
                + base + "/" + apiConfigManager.getRemoteBaseUrl()
                + "?NWB=" + authenticationStorage.getShortLivedToken();
    }
}
