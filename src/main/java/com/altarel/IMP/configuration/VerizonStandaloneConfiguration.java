/*
 * Sets up the SDK for a standalone build of the same carrier partner. It turns sharing, storage
 * and local-save options off and places its storage paths under an RTSDK folder, two of which
 * resolve inside the app's internal files directory. Before running work it logs in through the
 * partner device with the subscriber and account ids from the invoking player. Before playing a
 * group it asks the partner billing class for the purchase status, which sets the group's premium
 * flag and decides whether an alert comes first. Presenting a group, save and share prompts,
 * purchases and media URLs follow the other partner configuration, and samples are enabled while a
 * cancelable purchase exists.
 */
package com.altarel.IMP.configuration;

import android.app.Activity;

import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountLoginHelper;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration object for Verizon Standalone.
 */
public class VerizonStandaloneConfiguration extends BaseConfig {

    public VerizonStandaloneConfiguration() {
        super("Verizon_Standalone");
    }

    @Override
    protected void loadOptionsAndLocations() {
        super.loadOptionsAndLocations();

        // The revocation flag is written on every load with no cutoff check, so this build always
        // treats the unlimited entitlement as revoked.
        putBoolean("unlimited_entitlement_revoked", true);

        setOption(AppConfig.ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, false);
        setOption(AppConfig.ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, false);
        setOption(AppConfig.ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, false);
        setOption(AppConfig.ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR,false);
        setOption(AppConfig.ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE,false);
        setOption(AppConfig.ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING,false);
        setOption(AppConfig.ConfigurationOptions.IS_CHROMECAST_ENABLED, false);

        // These are relative names. java.io.File drops trailing separators, so names such as
        // "RTSDK/Images/" resolve the same as without the slash.
        setLocation(AppConfig.StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cached_assets");
        setLocation(AppConfig.StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "RTSDK/transient_cache");
        setLocation(AppConfig.StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "RTSDK/FeaturedTrackDownloads");
        setLocation(AppConfig.StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cache_dir_dynamic_assets");
        setLocation(AppConfig.StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "RTSDK/curation");
        setLocation(AppConfig.StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "RTSDK/images");
        setLocation(AppConfig.StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RTSDK/Narrations/");
        setLocation(AppConfig.StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RTSDK/Sharing/");
        setLocation(AppConfig.StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RTSDK/Images/");
        setLocation(AppConfig.StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RTSDK/Uploads");
    }

    @Override
    public void runIfPresent(final Runnable runnable) {

        // Flag 128 selects the device. Both ids are read from the player session at the moment of
        // the call.
        VerizonDevice verizonDevice = (VerizonDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(128);
        PlayerInvocationManager playerSession = PlayerInvocationManager.getInstance();
        verizonDevice.loginWithVerizon(playerSession.getStringOption("option_subscriber_id"),
                playerSession.getStringOption("option_account_persistent_id"),
                new AccountLoginHelper.LoginCallback() {
                    @Override
                    public void onLoginResult(Device device, String message, boolean cancel, int reason) {
                        // Only reason codes 0 and 4 run the work; the message and cancel arguments
                        // are not consulted. A null runnable still lets the login go ahead, with
                        // nothing run afterwards.
                        if ((reason == 4) || (reason == 0)) {
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                });
    }

    @Override
    public void showActionsForGroup(final RealTimesGroup group, final Activity activity){
        // Playback happens only inside the billing callback. Status 0 marks the group premium and
        // plays it, and status 1 clears the flag and plays. Status 2 marks it premium and plays
        // only after the alert is dismissed. Any other status does nothing, so the group is not
        // played.
        VerizonPartnerBilling partnerBilling = new VerizonPartnerBilling();
        partnerBilling.queryPurchaseStatus(new VerizonPartnerBilling.PurchaseCallback() {
            @Override
            public void onResult(int purchaseStatus) {
                switch (purchaseStatus) {
                    case 0: {
                        group.setPremiumFlag(true);
                        ActionManager.getInstance().playRealTimesGroup(group, activity);
                        break;
                    }
                    case 1: {
                        group.setPremiumFlag(false);
                        ActionManager.getInstance().playRealTimesGroup(group, activity);
                        break;
                    }
                    case 2: {
                        group.setPremiumFlag(true);
                        AlertDialogController.showConfirmAlertRes(R.string.purchase_flow_one_time_realtime_story,
                                R.string.purchased_story_saved_message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                                        ActionManager.getInstance().playRealTimesGroup(group, activity);
                                    }
                                });
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    @Override
    public boolean canShareWithUser(User user) {
        // A user can be shared with when both names are non-empty or the user is linked. For
        // example, a first name only on an unlinked user returns false.
        return (IMPUtil.isNonEmpty(user.getFirstName()) && IMPUtil.isNonEmpty(user.getLastName())) || user.isLinked();
    }
    /**
     * Gets the optional characters set.
     *
     * @return the string containing the list of optional characters
     */
    @Override
    public String getOptionalString() {
        return "abcdefghijklmnopqrstuvwxyz1234567890 .:,_-@!\\'\\\"&amp;";
    }

    @Override
    public boolean isOptionN() {
        return true;
    }

    @Override
    public void onMediaItemUrls(MediaItem item, URL assetUrl, URL artworkUrl) {
        // The asset URL is always rewritten, but artwork is left unset when null. The device id
        // matches the other partner configuration.
        item.setAssetUrl(VerizonDevice.buildVerizonUrl(assetUrl));
        if (artworkUrl != null) {
            item.setArtworkUrl(VerizonDevice.buildVerizonUrl(artworkUrl));
        }

        item.setDeviceID("VZ_DEVICE");
    }

    @Override
    public String getProductName() {
        return "Verizon_Standalone";
    }

    @Override
    public String getEmptyString() {
        return EventTracker.Partner.VERIZON_STANDALONE.getName();
    }

    @Override
    public boolean showPresenterForGroup(final RealTimesGroup group, final RealTimesPresenterPage page) {

        // The premium flag and the one-time purchase are recorded before the alert, so they hold
        // even if the alert is dismissed without playing.
        group.setPremiumFlag(true);
        VerizonPartnerBilling.markPurchased1X();

        ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                // If onPlayButtonClick reports false, the engine is reset for the composition
                // change instead.
                if (!page.onPlayButtonClick()) {
                    page.resetEngineForCompositionChange();
                }
            }
        };

        AlertDialogController.showConfirmAlertRes(R.string.purchased_story, R.string.purchased_story_saved_message, R.string.ok, completionHandler);

        return false;
    }

    @Override
    public boolean isNonFreeGroupForFreeUser(RealTimesGroup group) {
        return group.getPremiumFlag();
    }

    @Override
    public void showSaveConfirmation(ViewController.PresentationCompletionHandler completionHandler) {
        // Save and share use an identical list alert.
        AlertDialogController.showListAlertRes(R.string.purchased_story,
                R.string.verizon_billing_once_this_story_is_shared_or_saved, R.string.ok, R.string.cancel, null, completionHandler);
    }

    @Override
    public void showShareConfirmation(ViewController.PresentationCompletionHandler completionHandler) {
        AlertDialogController.showListAlertRes(R.string.purchased_story,
                R.string.verizon_billing_once_this_story_is_shared_or_saved, R.string.ok, R.string.cancel, null, completionHandler);
    }

    @Override
    public void onStart() {
        // Clears the one-time purchase record set in showPresenterForGroup, so each start begins
        // without it.
        VerizonPartnerBilling.resetPurchased1X();
    }

    @Override
    public boolean isOfferAllowed(Offer[] offer) {
        return true;
    }

    @Override
    public int getOne() {
        return 2;
    }

    @Override
    public void applyPurchaseOffer(final PurchaseFlow.PurchaseListener purchaseListener) {
        VerizonPartnerBilling billing = new VerizonPartnerBilling();
        // A new billing object is made per call, and the purchase always uses its subscription
        // offer.
        billing.startPurchase(billing.getSubscriptionOffer(), purchaseListener);
    }

    @Override
    public String getPurchaseProductName() {
        VerizonPartnerBilling billing = new VerizonPartnerBilling();
        return billing.getSubscriptionOffer().getSku();
    }

    @Override
    public ArrayList<String> getSampleAudioUrls() {
        // Each call builds a new one-entry list. The four sample lists each hold one entry and
        // line up by index, so entry 0 of each describes the same bundled track.
        ArrayList<String> list = new ArrayList<String>();
        list.add("asset://audio?p=" + "rt_breakfast_ukulele.m4a");
        return list;
    }

    @Override
    public List<String> getSampleTrackTitles() {
        List<String> list = new ArrayList<String>();
        list.add("Breakfast Ukulele");
        return list;
    }

    @Override
    public List<String> getSampleArtists() {
        List<String> list = new ArrayList<>();
        list.add("Cuttlefish Music");
        return list;
    }

    @Override
    public List<Integer> getSampleArtworkIds() {
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.artwork_breakfast_ukulele);
        return list;
    }

    @Override
    public File getDownloadedImageDirectory(boolean allowCreate) {
        // Resolves the name under the internal files directory. mkdirs' result is ignored, and the
        // isDirectory check returns null instead. That covers three cases: creation failed,
        // allowCreate was false and the folder does not exist, or a plain file sits at that path.
        File internalStorage = AppContext.getInstance().getFilesDir();

        File directory = new File(internalStorage, getLocation(AppConfig.StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));

        if (allowCreate) {
            directory.mkdirs();
        }

        if (!directory.isDirectory()) {
            return null;
        }

        return directory;
    }

    @Override
    public File getVoiceNarrationsDirectory(boolean allowCreate) {
        // Same rules as the image directory: null unless a directory exists at the resolved path
        // after the optional mkdirs.
        File internalStorage = AppContext.getInstance().getFilesDir();
        File directory = new File(internalStorage, getLocation(AppConfig.StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));

        if (allowCreate) {
            directory.mkdirs();
        }

        if (!directory.isDirectory()) {
            return null;
        }

        return directory;
    }

    @Override
    public boolean isSupportedAccount() {
        return true;
    }

    @Override
    public boolean isStorageSupported() {
        return true;
    }

    @Override
    public boolean isSampleEnabled() {
        // Tied to the billing state rather than a constant, so the answer can change between calls
        // as purchases change.
        return VerizonPartnerBilling.hasCancelablePurchase();
    }
}
