/*
 * Builds the print-shop SDK object for the current user. buildSdk takes the user id from
 * AuthenticationManager and the base URL from ApiConfigManager. It then sets the start point and
 * the optional settings from its arguments before calling build. buildDefaultSdk is the case where
 * every argument is null.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.text.TextUtils;

import com.elsadex.libs.spa.FujifilmSPA;
import com.elsadex.spa.verizonsdk.FujifilmVerizonSDK;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrintServiceBuilderFactory {
    private AuthenticationManager authManager;
    private ApiConfigManager apiConfigManager;
    private final Log log;

    @Inject
    public PrintServiceBuilderFactory(AuthenticationManager authManager, ApiConfigManager apiConfigManager, Log log) {
        this.authManager = authManager;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
    }

    /**
     * This method will build the SDK with the UserID and Base URL
     *
     * @return a FujifilmVerizonSDK
     */
    public final FujifilmVerizonSDK buildSdk(final List<String> imageUris, final String entryPoint, final String launchLink, final String promoCode) {
        String userId = authManager.getDvUserId();
        String baseURL = apiConfigManager.getDefaultTitle();
        log.verboseFormat("PrintServiceBuilderFactory", "base URL for fuji is %s", baseURL);

        // Start point precedence: a non-empty launchLink wins. Otherwise a null or empty image
        // list opens the Cart page, and a non-empty list opens Home. For example, a null
        // launchLink with two image URIs gives Home with those two images selected.
        FujifilmVerizonSDK.Builder sdkBuilder = new FujifilmVerizonSDK.Builder(userId, baseURL);
        if (!TextUtils.isEmpty(launchLink)) {
            sdkBuilder.setLaunchLink(launchLink);
        } else if (imageUris == null || imageUris.isEmpty()) {
            sdkBuilder.setLaunchPage(FujifilmSPA.LaunchPage.Cart);
        } else {
            sdkBuilder.setLaunchPage(FujifilmSPA.LaunchPage.Home);
        }
        if (!TextUtils.isEmpty(promoCode)) {
            sdkBuilder.setPromoCode(promoCode);
        }
        if (entryPoint != null) {
            sdkBuilder.setEntryPoint(entryPoint);
        }

        // An empty list is still passed to the builder here; only a null list skips the selection.
        if (imageUris != null) {
            sdkBuilder.setSelectedImages(imageUris);
        }
        // This is set on every build, whatever the arguments are.
        sdkBuilder.setDontProvideStatus();
        return sdkBuilder.build();
    }

    public final FujifilmVerizonSDK buildDefaultSdk() {
        // With every argument null there is no launch link and no image list, so the SDK opens on
        // the Cart page with no promo code, no entry point and no selected images.
        return buildSdk(null, null, null, null);
    }
}
