/*
 * Turns app-internal link strings into Android intents and can start them. The constructor fills a
 * UriMatcher that maps paths under the authority "internal" to integer codes. buildIntent strips
 * the scheme from a link, matches the rest, and turns the code into -1 when the account state
 * forbids it. It then picks a target activity and extras by code. startUri builds and sends the
 * intent, using startActivityForResult only for the storage-management screen, and the source
 * given to setDeepLinkSource is kept on the shared instance until buildIntent reads it for print
 * links.
 */
package com.bridato.syncdrive.android.ui.util.urihelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.deeplinking.DeepLinkingActivity;
import com.bridato.syncdrive.android.ui.deeplinking.PhotosAndVideosDeeplinkingActivity;
import com.bridato.syncdrive.android.ui.deeplinking.PrintServiceDeepLinking;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through injection, so a deepLinkSource set by one caller stays visible to
 * later buildIntent calls until it is set again.
 */
@Singleton
public class UriHelper {
    private IntentFactory intentFactory;
    protected ApiConfigManager apiConfigManager;
    /**
     * Public and mutable, so other code can read or change the path table after construction;
     * buildIntent matches against whatever it holds at call time.
     */
    public UriMatcher uriMatcher;
    /**
     * Codes that stay routable even when the account-state check in buildIntent would otherwise
     * send the user to the splash page; the constructor fills it with 601, 700 and 701.
     */
    public List<Integer> exemptMatchCodes;
    NabUtil nabUtil;
    AuthenticationStorage authenticationStorage;
    private BundleFactory bundleFactory;

    private String deepLinkSource;

    @Inject
    public UriHelper(IntentFactory intentfactory,
                     BundleFactory bundlefactory,
                     ApiConfigManager apiConfigManager,
                     NabUtil nabUtil,
                     AuthenticationStorage authenticationStorage) {
        this.intentFactory = intentfactory;
        this.bundleFactory = bundlefactory;
        this.apiConfigManager = apiConfigManager;
        this.nabUtil = nabUtil;
        this.authenticationStorage = authenticationStorage;

        // 0xFFFFFFFF is the int -1, the code match returns when no pattern fits; buildIntent uses
        // the same -1 to force the splash-page default.
        uriMatcher = new UriMatcher(0xFFFFFFFF);

        //Photos
        uriMatcher.addURI("internal", "/gallery", 101);
        // Several paths share one code, so /gallery, /gallery/ and /gallery/timeline all open the
        // same timeline tab.
        uriMatcher.addURI("internal", "/gallery/", 101);
        uriMatcher.addURI("internal", "/gallery/timeline", 101);
        uriMatcher.addURI("internal", "/gallery/all", 102);
        uriMatcher.addURI("internal", "/gallery/albums", 104);
        uriMatcher.addURI("internal", "/gallery/stories", 103);
        uriMatcher.addURI("internal", "/gallery/flashbacks", 105);
        // The * matches any single segment, so photo/abc gives 106; the segment is not extracted
        // here, and the whole key is passed on as deepLinkUrl instead.
        uriMatcher.addURI("internal", "/photo/*", 106);
        uriMatcher.addURI("internal", "/video/*", 107);

        //Music
        uriMatcher.addURI("internal", "/music/songs", 201);
        uriMatcher.addURI("internal", "/music/artists", 202);
        uriMatcher.addURI("internal", "/music/albums", 203);
        uriMatcher.addURI("internal", "/music/genres", 205);
        uriMatcher.addURI("internal", "/music/playlists", 204);
        // A bare /music opens the albums tab (203), the same as /music/albums.
        uriMatcher.addURI("internal", "/music", 203);
        uriMatcher.addURI("internal", "/music/", 203);

        //Connections
        uriMatcher.addURI("internal", "/connections/contacts", 601);
        uriMatcher.addURI("internal", "/connections/calls", 602);
        uriMatcher.addURI("internal", "/connections/messages", 603);
        // /connections without a sub-page falls to contacts (601), which is also one of the exempt
        // codes.
        uriMatcher.addURI("internal", "/connections/", 601);
        uriMatcher.addURI("internal", "/connections", 601);

        //Documents
        uriMatcher.addURI("internal", "/documents/", 300);
        uriMatcher.addURI("internal", "/documents", 300);

        uriMatcher.addURI("internal", "/purchaseprints/mailorder/*", 500);
        uriMatcher.addURI("internal", "/purchaseprints/mailorder/*/*", 500);
        uriMatcher.addURI("internal", "/purchaseprints/home", 500);
        uriMatcher.addURI("internal", "/purchaseprints/mailorder", 500);

        //Allfiles
        uriMatcher.addURI("internal", "/allfiles/", 400);
        uriMatcher.addURI("internal", "/allfiles", 400);

        //Setting
        uriMatcher.addURI("internal", "/settings/", 700);
        uriMatcher.addURI("internal", "/settings", 700);
        uriMatcher.addURI("internal", "/settings/manage_storage", 701);
        uriMatcher.addURI("internal", "/home/", 800);
        uriMatcher.addURI("internal", "/home", 800);

        exemptMatchCodes = new ArrayList<Integer>();
        exemptMatchCodes.add(601);
        exemptMatchCodes.add(700);
        exemptMatchCodes.add(701);
        exemptMatchCodes.contains(600);

    }

    /**
     * Does nothing when url or ctx is null, or when buildIntent returns null, as it does for a
     * print link started from a non-Activity context.
     */
    public final void startUri(Context ctx, String url) {
        if (url != null && ctx != null) {
            Intent intent = buildIntent(ctx, url, false);
            // Only the storage-management intent (701) sets the ManageStorage extra; from an
            // Activity it is started with request code 17 so that Activity gets the result, and
            // from any other Context it starts normally.
            if (intent != null) {
                //When redirecting  to manage storage, need to return the result back.
                if (ctx instanceof Activity &&
                    ((intent.getBooleanExtra("ManageStorage", false)))) {
                    ((Activity) ctx).startActivityForResult(intent, 17);
                } else {
                    ctx.startActivity(intent);
                }
            }
        }
    }

    /**
     * url must be non-null because url.contains runs first. Whether ctx is an Activity decides the
     * flags and the print case. fromDeepLink only affects code 701: true passes the key as
     * deepLinkUrl, and false marks the intent as coming from a notification.
     */
    @Nullable
    public final Intent buildIntent(Context ctx, String url, boolean fromDeepLink) {
        Intent intentF = null;
        Bundle extras = bundleFactory.createBundle();
        String urikey = null;
        if (url.contains("vzcloud://")) {
            int start = url.indexOf("vzcloud://") + "vzcloud://".length();
            urikey = url.substring(start);
        } else {
            int start = url.indexOf("internal://") + "internal://".length();
            urikey = url.substring(start);
        }
        Uri dataUri = null;
        if (urikey != null) {
            dataUri = Uri.parse("content://internal/" + urikey);
        }

        int match = uriMatcher.match(dataUri);
        // Worked case: with the account provisioned and isLoggedIn true, gallery/all (102) is not
        // exempt, becomes -1 and opens the splash page. settings (700) is exempt and still opens
        // NabSettingsActivity. When not provisioned, every link becomes -1, exempt or not.
        if (nabUtil.isStateProvisioned()) {
            // Outside the exempt pages, these account states send the user to the splash page.
            if ((apiConfigManager.isDvAccountInactive() || authenticationStorage.isLoggedIn())
                    && !exemptMatchCodes.contains(match)) {
                match = -1;
            }

        } else {
            match = -1;
        }

        switch (match) {
            case 100:
            case 101:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("adapter_type", "GALLERY");
                extras.putInt("tab_name", 101);
                break;
            // Only the all-photos page passes the key and a navigation_from marker.
            case 102:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("adapter_type", "GALLERY");
                extras.putString("deepLinkUrl", urikey);
                extras.putString("navigation_from", "photobucket");
                // Action mode is turned on unless the caller is the DeepLinkingActivity itself.
                if (!(ctx instanceof DeepLinkingActivity)) {
                    extras.putBoolean("is_action_mode_activated", true);
                }
                extras.putInt("tab_name", 102);

                break;
            case 201:
                intentF = intentFactory.createIntentForClass(ctx, MusicViewPager.class);
                extras.putInt("tab_name", 201);
                break;
            case 202:
                intentF = intentFactory.createIntentForClass(ctx, MusicViewPager.class);
                extras.putInt("tab_name", 202);
                break;
            case 200:
            case 203:
                intentF = intentFactory.createIntentForClass(ctx, MusicViewPager.class);
                extras.putInt("tab_name", 203);
                break;
            case 204:
                intentF = intentFactory.createIntentForClass(ctx, MusicViewPager.class);
                extras.putInt("tab_name", 204);
                break;
            case 205:
                intentF = intentFactory.createIntentForClass(ctx, MusicViewPager.class);
                extras.putInt("tab_name", 205);
                break;
            case 603:
                intentF = intentFactory.createIntentForClass(ctx, CloudContactsViewPager.class);
                extras.putString("navigation_from", "MESSAGES");
                break;
            case 600:
            case 601:
                intentF = intentFactory.createIntentForClass(ctx, CloudContactsViewPager.class);
                extras.putString("navigation_from", "CONTACTS");
                break;
            case 602:
                intentF = intentFactory.createIntentForClass(ctx, CloudContactsViewPager.class);
                extras.putString("navigation_from", "CALL_LOGS");
                break;
            case 300:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("adapter_type", "DOCUMENT");
                break;
            case 500:
                // The print intent is built only from an Activity; from any other context intentF
                // stays null and buildIntent returns null.
                if (ctx instanceof Activity) {
                    intentF = intentFactory.createIntentForClass(ctx, PrintServiceDeepLinking.class);
                    // Carries the full url, scheme included, together with the source last given
                    // to setDeepLinkSource, which is null if it was never set.
                    extras.putString("printsAndGiftsDeepLinkUrl", url);
                    extras.putString("printsAndGiftsDeepLinkSource", this.deepLinkSource);
                    intentF.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                     |
                                     Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                break;
            case 700:
                intentF = intentFactory.createIntentForClass(ctx, NabSettingsActivity.class);
                extras.putString("deepLinkUrl", urikey);
                break;
            case 400:
                intentF = intentFactory.createIntentForClass(ctx, ListActivity.class);
                extras.putString("adapter_type", "REPOSITORY");
                extras.putString("name", ctx.getString(R.string.mu));
                extras.putBoolean("is_stand_alone_version", false);
                extras.putInt("options_menu_res_id", R.menu.ai);
                break;
            case 701:
                intentF = intentFactory.createIntentForClass(ctx, QuotaManagement.class);
                if (!fromDeepLink) {
                    // These extras go straight onto the intent rather than into the bundle; they
                    // survive because putExtras later adds the bundle's entries without removing
                    // them, and startUri reads ManageStorage from the intent.
                    intentF.putExtra("analytics_from_notification", true);
                } else {
                    extras.putString("deepLinkUrl", urikey);
                }
                intentF.putExtra("ManageStorage", true);
                break;
            case 105:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("deepLinkUrl", urikey);
                extras.putString("adapter_type", "GALLERY_FLASHBACKS");
                extras.putInt("tab_name", 105);
                break;
            case 103:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("deepLinkUrl", urikey);
                extras.putString("adapter_type", "GALLERY");
                extras.putInt("tab_name", 103);
                break;
            case 104:
                intentF = intentFactory.createIntentForClass(ctx, GridListViewPager.class);
                extras.putString("adapter_type", "GALLERY");
                extras.putInt("tab_name", 104);
                break;

            case 800:
                intentF = intentFactory.createIntentForClass(ctx, NabSplashLogoActivity.class);
                extras.putString("deepLinkUrl", urikey);
                break;
            case 106:
                intentF = intentFactory.createIntentForClass(ctx, PhotosAndVideosDeeplinkingActivity.class);
                extras.putString("deepLinkUrl", urikey);
                extras.putInt("deepLinkConstant", 106);
                break;
            case 107:
                intentF = intentFactory.createIntentForClass(ctx, PhotosAndVideosDeeplinkingActivity.class);
                extras.putString("deepLinkUrl", urikey);
                extras.putInt("deepLinkConstant", 107);
                break;
            default:
                //not matched then go to splash page.
                intentF = intentFactory.createIntentForClass(ctx, NabSplashLogoActivity.class);
                // Returns early, so the splash intent carries no extras.
                if (!(ctx instanceof Activity)) {
                    // Android needs NEW_TASK to start an activity from a non-Activity context;
                    // this branch returns before the shared flag step below, so it adds the flag
                    // itself.
                    intentF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                return intentF;
        }
        // Every case except default reaches this point; intentF is null here only for code 500
        // outside an Activity.
        if (null != intentF) {
            if (!(ctx instanceof Activity)) {
                // setFlags replaces all flags with NEW_TASK; the print case's clear flags are
                // never lost, because they are only added for Activity contexts, which skip this
                // line.
                intentF.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intentF.putExtras(extras);
        }

        return intentF;
    }

    /**
     * The value is stored on the shared instance and read only by the print case (500) of
     * buildIntent, so it has to be set before that call to reach the print screen.
     */
    public final void setDeepLinkSource(String deepLinkSource) {
        this.deepLinkSource = deepLinkSource;
    }
}
