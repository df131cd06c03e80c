/*
 * Builds intents that open a web view on either the connected-apps or the available-apps page.
 * Both intent methods start from a URL made of a configured prefix plus the user id and a token,
 * add a filter flag, and wrap the URL in a bundle of web view extras that IntentBuilder turns into
 * the intent. isAvailableAppsUrl recognises the available-apps form of that URL.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AppsUsingCloudHelper {
    IntentBuilder intentBuilder;
    AuthenticationStorage authenticationStorage;
    ApiConfigManager apiConfigManager;

    @Inject
    public AppsUsingCloudHelper(AuthenticationStorage authenticationStorage,
                                ApiConfigManager apiConfigManager,
                                IntentBuilder intentBuilder) {
        this.apiConfigManager = apiConfigManager;
        this.authenticationStorage = authenticationStorage;
        this.intentBuilder = intentBuilder;
    }

    /**
     * Also sets loading_connected_apps in the bundle, which the available-apps intent leaves
     * unset.
     */
    public final Intent getConnectedAppsIntent(Activity activity) {
        StringBuilder stringBuilder = buildBaseUrl()
                                         .append("&connectedAppsOnly=1");

        Bundle bundle = buildWebViewBundle(activity.getString(R.string.connected_apps_title),
                                           stringBuilder);
        bundle.putBoolean("loading_connected_apps", true);
        return intentBuilder.createAppsUsingCloudIntent(activity, bundle);
    }

    public final Intent getAvailableAppsIntent(Activity activity) {
        StringBuilder stringBuilder = buildBaseUrl()
                .append("&availableAppsOnly=1");

        Bundle bundle = buildWebViewBundle(activity.getString(R.string.available_apps_title),
                                           stringBuilder);
        return intentBuilder.createAppsUsingCloudIntent(activity, bundle);
    }

    private static Bundle buildWebViewBundle(String title, StringBuilder stringBuilder) {
        Bundle webViewBundle = new Bundle();
        webViewBundle.putString("web_view_title", title);
        // The same title is stored under both web_view_title and name.
        webViewBundle.putString("name", title);
        webViewBundle.putString("web_view_url", stringBuilder.toString());
        webViewBundle.putBoolean("apps_using_cloud_key", true);

        return webViewBundle;
    }

    private StringBuilder buildBaseUrl() {
        // Parameters are appended directly after the configured string, giving prefix +
        // "lcid=<uid>&token=<token>"; the filter flag is then added with a leading "&".
        StringBuilder baseUrlBuilder = new StringBuilder(apiConfigManager.getConfigStringAK());
        baseUrlBuilder.append("lcid=").append(authenticationStorage.getDvUserUid());
        // The token is read each time a URL is built rather than kept in this class.
        baseUrlBuilder.append("&token=").append(authenticationStorage.getShortLivedToken());

        return baseUrlBuilder;
    }

    /**
     * True only when the URL contains both the configured prefix and availableAppsOnly=1, so a URL
     * from getConnectedAppsIntent gives false; url must not be null.
     */
    public final boolean isAvailableAppsUrl(String url) {
        return url.contains(apiConfigManager.getConfigStringAK()) && url.contains("availableAppsOnly=1");
    }
}
