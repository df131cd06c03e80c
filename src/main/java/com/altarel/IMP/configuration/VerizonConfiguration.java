/*
 * Sets up the SDK for one carrier partner. On construction it writes a revoked-entitlement flag
 * once a fixed cutoff time has passed, and it stores the subscriber id passed in by the invoking
 * player; the rest overrides the base configuration's hooks. Media URLs are rewritten through the
 * partner device's URL builder, and edit views are gated by entitlement, first-edit state and
 * cloud account type. Presenting a group marks it premium and records a one-time purchase in the
 * partner billing class, and onStart clears that record. Several flags are written to AppConfig,
 * where the other methods here read them back.
 */
package com.altarel.IMP.configuration;

import android.view.View;

import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.util.Calendar;
import java.util.Date;

/**
 * Configuration object for Verizon.
 */
public final class VerizonConfiguration extends BaseConfig {
    /**
     * The name goes to the base, then subscriber setup runs, so the revocation flag and caller id
     * are in AppConfig before any hook is called on the finished object.
     */
    public VerizonConfiguration() {
        super("Verizon");

        initSubscriberState();

    }

    /**
     * This method only writes state. This method never clears the revocation flag, so a true value
     * written here stays until other code changes it.
     */
    private void initSubscriberState() {
        // revoke the unlimited entitlement once the cutoff date has passed
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, and set leaves MILLISECOND untouched, so the cutoff
        // keeps the millisecond taken from getInstance.
        calendar.set(2016, 0, 2, 0, 0, 0);
        Date expirationDate = calendar.getTime();
        Date currentDate = new Date();

        // after is strict, so a current time equal to the cutoff does not revoke.
        if (currentDate.after(expirationDate)) {
            AppConfig.putBoolean("unlimited_entitlement_revoked", true);
        }

        // save the mdn and set it as the identity
        PlayerInvocationManager session = PlayerInvocationManager.getInstance();
        String mdn = session.getStringOption("option_subscriber_id");
        // The id is stored as given, even when empty, and it overwrites any earlier value under
        // this key.
        AppConfig.putString("SDK_Caller.Verizon.MDN", mdn);
        boolean alreadyAliased = AppConfig.hasCallerMdnBeenAliased();

        // Aliasing needs all three conditions: a non-empty id, no logged-in cloud user, and no
        // earlier alias. If any one fails, the analytics identity is left unchanged.
        if (DeviceHelper.isNotEmpty(mdn) && !DeviceHelper.isCloudUserLoggedIn() && !alreadyAliased) {
            EventTracker.getInstance().setUserIdentity(mdn);
        }
    }

    @Override
    protected final void loadOptionsAndLocations() {
        // The base options load first, so these four false values override whatever the base set
        // for the same keys.
        super.loadOptionsAndLocations();

        // options
        setOption(AppConfig.ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, false);
        setOption(AppConfig.ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, false);
        setOption(AppConfig.ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, false);
        setOption(AppConfig.ConfigurationOptions.IS_CHROMECAST_ENABLED, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onMediaItemUrls(MediaItem item, URL assetUrl, URL artworkUrl) {
        // The asset URL is always rewritten, but artwork is optional and is left unset when null.
        item.setAssetUrl(VerizonDevice.buildVerizonUrl(assetUrl));
        if (artworkUrl != null) {
            item.setArtworkUrl(VerizonDevice.buildVerizonUrl(artworkUrl));
        }

        item.setDeviceID("VZ_DEVICE");
    }

    @Override
    public final void runDirectly(final Runnable runnable) {
        // The runnable waits until the promotion alert closes. The handler ignores resultCode, so
        // any way of closing the dialog marks first edit as handled and runs the work. That flag
        // then makes isViewEnabled return false for every view.
        ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                AppConfig.putBoolean("did_handle_first_edit_rtpp", true);
                runnable.run();
            }
        };
        AlertDialogController.showConfirmAlertRes(R.string.vzw_launch_promotion, R.string.vzw_launch_promotion_msg, R.string.ok, completionHandler);
    }


    @Override
    public final String getProductName() {
        return "Verizon";
    }

    /**
     * Returns false for every view once the entitlement is revoked or first edit is handled, and
     * also for unlimited account types. Otherwise only the five listed edit buttons are enabled.
     */
    @Override
    public final boolean isViewEnabled(View view) {

        if (isUnlimitedEntitlementRevoked()) {
            return false;
        } else if (AppConfig.getBoolean("did_handle_first_edit_rtpp", false)) {
            return false;
        }

        // unlimited accounts keep all edit features
        try {
            // Flag 8 selects the device. No match counts as a free account, and a non-CloudDevice
            // match makes the cast throw into the catch below.
            CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
            User.AccountType accountType = cloudDevice != null ? cloudDevice.getAccountType() : User.AccountType.FREE;

            if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES) {
                return false;
            }
        } catch (Exception err){
            // ignored; fall through to the view check
        }

        // Reached only for non-unlimited accounts or after the lookup threw. For example, the
        // music button returns true here, and any id outside the five returns false.
        int viewId = view.getId();

        return viewId == R.id.rt_remix_button ||
                viewId == R.id.rt_title_button ||
                viewId == R.id.rt_content_button ||
                viewId == R.id.rt_config_button ||
                viewId == R.id.rt_music_button;
    }

    @Override
    public final String getEmptyString() {
        return EventTracker.Partner.VERIZON_CLOUD.getName();
    }

    @Override
    public final boolean showPresenterForGroup(final RealTimesGroup group, final RealTimesPresenterPage page) {

        // The premium flag and the one-time purchase are recorded before the alert shows, so they
        // hold however the dialog is closed.
        group.setPremiumFlag(true);
        VerizonPartnerBilling.markPurchased1X();

        ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                // After the alert, playback is attempted. If onPlayButtonClick reports false, the
                // engine is reset for the composition change instead.
                if (!page.onPlayButtonClick()) {
                    page.resetEngineForCompositionChange();
                }
            }
        };

        AlertDialogController.showConfirmAlertRes(R.string.purchased_story, R.string.purchased_story_saved_message, R.string.ok, completionHandler);

        return false;
    }

    @Override
    public final boolean isNonFreeGroupForFreeUser(RealTimesGroup group) {
        // Only the group's premium flag decides, so any group marked in showPresenterForGroup
        // counts as non-free.
        return group.getPremiumFlag();
    }

    @Override
    public final boolean isSupportedAccount() {
        return true;
    }

    @Override
    public final boolean isStorageSupported() {
        return true;
    }

    @Override
    public final void showSaveConfirmation(ViewController.PresentationCompletionHandler completionHandler) {
        // Save and share show the same list alert with the same message and buttons.
        AlertDialogController.showListAlertRes(R.string.purchased_story,
                R.string.verizon_billing_once_this_story_is_shared_or_saved, R.string.ok, R.string.cancel, null, completionHandler);
    }

    @Override
    public final void showShareConfirmation(ViewController.PresentationCompletionHandler completionHandler) {
        AlertDialogController.showListAlertRes(R.string.purchased_story,
                R.string.verizon_billing_once_this_story_is_shared_or_saved, R.string.ok, R.string.cancel, null, completionHandler);
    }

    @Override
    public final void onStart() {
        // Clears the one-time purchase record that showPresenterForGroup sets.
        VerizonPartnerBilling.resetPurchased1X();
    }

    @Override
    public final boolean isOfferAllowed(Offer[] offer) {
        return true;
    }

    @Override
    public final int getOne() {
        return 2;
    }

    @Override
    public final void applyPurchaseOffer(final PurchaseFlow.PurchaseListener purchaseListener) {
        // A new billing object is built on each call, and the purchase always starts from its
        // subscription offer.
        VerizonPartnerBilling billing = new VerizonPartnerBilling();
        billing.startPurchase(billing.getSubscriptionOffer(), purchaseListener);
    }

    @Override
    public final String getPurchaseProductName() {
        // Reads the SKU from a fresh billing object's subscription offer, matching the offer used
        // by applyPurchaseOffer.
        VerizonPartnerBilling billing = new VerizonPartnerBilling();
        return billing.getSubscriptionOffer().getSku();
    }
}
