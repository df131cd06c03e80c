/*
 * Runs a carrier partner purchase flow on top of PurchaseFlow for two offers: a one-time story
 * unlock and a monthly subscription. Each purchase first runs a background eligibility check and,
 * if that passes, shows a zip code modal. The submitted zip code starts a background purchase
 * task, and its outcome becomes a result code passed to finishWithResult, which closes the modal
 * and notifies. One-time state is kept in AppConfig under keys built from the stored user id and
 * the current story id: a pending flag is set before buying and a purchased flag is set after a
 * successful consume, and queryPurchaseStatus and findOwnedPurchaseToken read these flags to
 * resume an interrupted purchase. Both Offer objects are static and shared, and their skus are
 * refreshed on a background thread at construction and on sign-in, at most once every two days per
 * process.
 */
package com.altarel.IMP.purchase;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.CloudUserManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.ZipCodeObtainer;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements purchase flow for Verizon partnership.
 */
public class VerizonPartnerBilling extends PurchaseFlow implements NotificationObserver
{
    /**
     * Callback for queryPurchaseStatus: 0 means the story is already marked purchased, 2 means a
     * pending purchase was consumed just now, and 1 covers every other outcome.
     */
    public interface PurchaseCallback
    {
        public void onResult(int result);
    }

    /**
     * Callback for cancelPurchase: 0 means the cancel call and the account refresh both completed,
     * and 1 means the cancel request failed.
     */
    public interface CancelCallback
    {
        public void onCancelResult(int result);
    }

    /**
     * Shared by every instance; the sku is filled in later by refreshOfferPrices, which runs on a
     * background thread.
     */
    private static Offer oneTimeOffer;
    private static Offer subscriptionOffer;
    static {
        // The product id is resolved on every call, not once, so it follows whichever cloud
        // environment is current at that moment; isRealCom selects the first id, otherwise the
        // second.
        Offer.ProductIdSource pidSource = new Offer.ProductIdSource() {
            @Override
            public String getProductId() {
                return CloudEnvironment.getCurrent().isRealCom() ?
                        "71385387" :
                        "66792026";
            }
        };
        // One-time offer with a fixed displayed price; its sku stays unset until a price refresh
        // sets it.
        oneTimeOffer = new Offer(pidSource, "$0.99", 0.99, "verizonbilling");

        pidSource = new Offer.ProductIdSource() {
            @Override
            public String getProductId() {
                return CloudEnvironment.getCurrent().isRealCom() ?
                        "71385386" :
                        "66792025";
            }
        };

        // Monthly recurring offer; it uses the same environment-dependent product id scheme as the
        // one-time offer.
        subscriptionOffer = new Offer(pidSource, "$1.99", 1.99, Offer.BillingRecurrence.MONTHLY, "verizonbilling", "verizon");
    }

    /**
     * Created on the first presentation and reused for later purchases on this instance; it is
     * null before that, which is why clearBillingView and dismissBillingView check it.
     */
    private ZipCodeObtainer billingViewController;
    /**
     * Epoch milliseconds of the last completed price refresh; 0 means none has run yet in this
     * process, so the first refresh always proceeds. Read and written inside syncLock.
     */
    private static long lastSyncMillis = 0;
    /**
     * Serialises the price refresh threads, so when two start close together the second sees the
     * updated lastSyncMillis and skips the fetch.
     */
    private static Object syncLock = new Object();

    /**
     * Prices are refreshed here and again after every sign-in notification delivered to
     * handleNotification.
     */
    public VerizonPartnerBilling() {
        super();

        refreshOfferPrices();
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
    }

    @Override
    protected void finishWithResult(int resultCode) {
        // Every purchase outcome passes through here, so the modal is closed before the result
        // reaches notifyResult.
        dismissBillingView();

        notifyResult(resultCode);
    }

    @Override
    protected void executeOneTimePurchase() {
        TagLogger.debug("RP-PurchaseFlow", "Entering VerizonPartnerBilling.executeOneTimePurchase()");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Background codes: 0 continue to the billing screen, 1 the partner reports
                // nothing purchasable, 2 an exception occurred, 3 already owned.
                Integer taskResult;
                try {
                    // Call prepare and see if we can purchase
                    if (api.queryConsumable("verizon", "verizonbilling", pendingOffer)) {

                        // Reads the local purchased flag for the current user and story, with no
                        // network call.
                        if (isPurchased1X()) {
                            // local state indicates this was already purchased
                            taskResult = 3;
                        } else {
                            // check if there is a purchase to be consumed
                            String pendingSku = findOwnedPurchaseToken(pendingOffer);
                            // A non-null sku comes back only when a pending attempt flag is set,
                            // so consuming here completes an earlier attempt that was never
                            // consumed.
                            if (pendingSku != null) {
                                try {
                                    TagLogger.debug("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase() - trying to consume Verizon pending purchase");
                                    // On success consumePurchase also clears the pending flag and
                                    // sets the purchased flag, so the next run stops at
                                    // isPurchased1X.
                                    if (consumePurchase(pendingSku)) {
                                        taskResult = 3;
                                        return taskResult;
                                    }
                                }
                                catch (NoAvailableConsumableException e) {
                                    // no consumable available for the pending purchase
                                    TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase()", e);
                                }
                            }

                            // otherwise, present the billing screen
                            taskResult = (isAlreadyEntitled()) ? 3 : 0;
                        }
                    }
                    else {
                        // queryConsumable returned false.
                        taskResult = 1;
                    }
                }
                catch (Exception e) {
                    TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase()", e);
                    // Any failure, network errors included, ends as the generic error result.
                    taskResult = 2;
                }

                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                // Mapping: 0 shows the zip code modal, 1 finishes with 4, 2 finishes with 2, and 3
                // finishes with 9.
                if (taskResult == 0) {
                    // We can continue with this purchase
                    gatherBillingInformation();
                } else if (taskResult == 1) {
                    finishWithResult(4);
                } else if (taskResult == 2) {
                    // An error occurred, tell this to the user
                    finishWithResult(2);
                }
                else if (taskResult == 3) {
                    // we already own this
                    finishWithResult(9);
                }
            }
        }.execute();
    }

    /**
     * Returns false here, so the billing screen is shown unless a pending purchase was consumed; a
     * subclass returning true turns that case into the already-owned result.
     */
    protected boolean isAlreadyEntitled() {
        return false;
    }

    /**
     * Both purchase types arrive here once their eligibility check returns 0.
     */
    private void gatherBillingInformation() {
        TagLogger.debug("RP-PurchaseFlow", "VerizonPartnerBilling.gatherBillingInformation()");
        presentBillingInfoModal();
    }

    private void presentBillingInfoModal() {
        // Built once; later calls reuse the same controller and listener.
        if (billingViewController == null) {
            setUpBillingInfoView();
        }
        // The prompt is rebuilt on every presentation because pendingOffer may differ between
        // calls.
        updateBillingPrompt();
        billingViewController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                // Only resultCode 0 finishes the flow here, with result 1; any other code does
                // nothing in this handler.
                if (resultCode == 0) {
                    finishWithResult(1);
                }
            }
        });
    }

    private void setUpBillingInfoView()
    {
        billingViewController = new ZipCodeObtainer();
        // The listener reads pendingOffer's type when the zip code is submitted, not at setup, so
        // one controller serves both offers.
        billingViewController.setListener(new ZipCodeObtainer.ZipCodeListener() {
            @Override
            public void onZipCodeSubmitted(String zipCode) {
                clearBillingView();
                // IN_APP_TYPE takes the one-time path; any other type is treated as a
                // subscription.
                if (pendingOffer.getType() == Offer.IN_APP_TYPE) {
                    issueOneTimePurchaseCall(zipCode);
                } else {
                    issueSubscriptionPurchase(zipCode);
                }
            }

            @Override
            public void onCancel() {
                clearBillingView();
                // Cancelling finishes the flow with 11.
                finishWithResult(11);
            }
        });
    }

    private void updateBillingPrompt()
    {
        // Chooses the one-time or the subscription prompt string and formats the offer's sku into
        // it.
        int resourceId = (pendingOffer.getType() == Offer.IN_APP_TYPE)? R.string.zip_obtainer_1x_purchase_info: R.string.zip_obtainer_subscription_info;
        String purchaseInfo = AppContext.getInstance().getResources().getString(resourceId, pendingOffer.getSku());

        billingViewController.setPurchaseInfo(purchaseInfo);
    }

    /**
     * Called as soon as the user submits or cancels, before any network work; it does nothing when
     * no modal has been created.
     */
    protected void clearBillingView() {
        if (billingViewController != null) {
            billingViewController.lockInput();
        }
    }

    protected void dismissBillingView() {
        // Does nothing when no modal was created; finishWithResult calls it for every outcome.
        if (billingViewController != null) {
            billingViewController.dismiss(1);
        }
    }

    private void issueOneTimePurchaseCall(final String zipCode)
    {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer taskResult;
                try {
                    // Both ids are read on the background thread, just before the purchase call.
                    String deviceId = getDeviceId2();
                    String subscriberId = getSubscriberId();

                    TagLogger.debug("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - zipCode: " + zipCode + " deviceId: " + deviceId + " mdn: " + subscriberId);

                    // Records whether the partner rejected the purchase as ineligible; it matters
                    // only when the consume below finds nothing.
                    boolean licenseExists = false;
                    // The pending flag is written before the purchase call, so if the process
                    // stops after the charge but before the consume, queryPurchaseStatus later
                    // sees the attempt and tries a restore.
                    markPurchaseAttempt();

                    try {
                        // This call alone does not decide the result; a RequestFailedException is
                        // logged and the consume is still tried.
                        api.purchaseConsumable(pendingOffer.getProductId(), subscriberId, zipCode, deviceId, "verizon", "verizonbilling");

                        licenseExists = false;
                    }
                    catch (RequestFailedException e) {
                        // whether a consumable is on hand is determined by the consume attempt below
                        TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - purchasePartnerConsumable", e);
                        licenseExists = false;
                    }
                    catch (UserNotEligibleException e) {
                        TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - purchasePartnerConsumable", e);
                        // Ineligible user: kept so that a consume finding nothing maps to 2, which
                        // finishes with 7, instead of 1, which finishes with 6.
                        licenseExists = true;
                    }

                    try {
                        // Consumes by the offer's sku; on success consumePurchase also sets the
                        // purchased flag.
                        boolean consumed = consumePurchase(pendingOffer.getSku());
                        // Trace: consume succeeds gives 0 and finishes with 0; a consume
                        // RequestFailedException gives false, then 3, and finishes with 2; no
                        // consumable with an ineligible user gives 2 and finishes with 7; no
                        // consumable otherwise gives 1 and finishes with 6.
                        taskResult = consumed ? 0 : 3;

                    }
                    catch (NoAvailableConsumableException e) {
                        TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - consumePurchase", e);

                        taskResult = licenseExists ? 2 : 1;
                    }
                }
                catch (Exception e) {
                    // Any other exception, including one from reading the ids or from the purchase
                    // call, ends as 3.
                    taskResult = 3;
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                if (taskResult == 0) {
                    finishWithResult(0);
                }
                else if (taskResult == 1) {
                    // The pending flag is cleared only when no consumable exists, so a failed
                    // consume (result 3) keeps it for a later restore.
                    resetPurchaseAttempt();
                    finishWithResult(6);
                }
                else if (taskResult == 2) {
                    resetPurchaseAttempt();
                    finishWithResult(7);
                }
                else {
                    finishWithResult(2);
                }
            }
        }.execute();
    }

    private static void markPurchaseAttempt()
    {
        // The key holds the stored user id and then the current story id; for example uid u1 and
        // story s9 fill the two slots, so each flag applies to one user and one story.
        String key = String.format("%s.Verizon.Purchase_Pending_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        TagLogger.debug("RP-PurchaseFlow", "indicatePurchaseAtempt - " + key);
        AppConfig.putBoolean(key, true);
    }

    protected static void resetPurchaseAttempt()
    {
        // Removes the same key that markPurchaseAttempt writes.
        String key = String.format("%s.Verizon.Purchase_Pending_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        TagLogger.debug("RP-PurchaseFlow", "resetPurchaseAttempt - " + key);
        AppConfig.remove(key);
    }

    /*
     * True when the user has already attempted to purchase the current story
     */
    private static boolean wasPurchaseAttempted()
    {
        String key = String.format("%s.Verizon.Purchase_Pending_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        // A missing key reads as false.
        boolean isPurchaseAttempted = AppConfig.getBoolean(key, false);
        TagLogger.debug("RP-PurchaseFlow", "wasPurchaseAttempted - " + key + " - " + isPurchaseAttempted);
        return isPurchaseAttempted;
    }

    public static void markPurchased1X()
    {
        resetPurchaseAttempt();   // Ensure the pending flag isn't also set

        // Follows the same uid and story pattern as the pending flag but uses a separate key, so
        // the two states can be told apart.
        String key = String.format("%s.Verizon.Purchased_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        TagLogger.debug("RP-PurchaseFlow", "indicatePurchasedStory - " + key);
        AppConfig.putBoolean(key, true);
    }

    private static boolean isPurchased1X()
    {
        String key = String.format("%s.Verizon.Purchased_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        // The default of false means a new user or story counts as not purchased.
        boolean isAuthorized = AppConfig.getBoolean(key, false);
        TagLogger.debug("RP-PurchaseFlow", "isPurchasedStory - " + key + " - " + isAuthorized);
        return isAuthorized;
    }

    public static void resetPurchased1X()
    {
        // Once this is removed, queryPurchaseStatus reports 1 unless a pending flag still exists.
        String key = String.format("%s.Verizon.Purchased_1X.%s", CloudUserManager.getStoredUid(), PlayerInvocationManager.getInstance().getStoryId());
        TagLogger.debug("RP-PurchaseFlow", "resetPurchasedStory - " + key);
        AppConfig.remove(key);
    }

    private String getSubscriberId() {
        // An option passed in the player invocation takes priority; when it is null, the stored
        // caller number is used.
        String invocationOption = PlayerInvocationManager.getInstance().getStringOption("option_subscriber_id");

        return (invocationOption == null)? AppConfig.getCallerMdn(): invocationOption;
    }

    private String getDeviceId2() {
        // A non-empty manually configured id takes priority; otherwise the telephony service's
        // device id is returned.
        String deviceId = IMPUtil.getManualDeviceId();
        if (IMPUtil.isNonEmpty(deviceId)) {
            TagLogger.debug("RP-PurchaseFlow", "getDeviceId() manual value returned : " + deviceId);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            TagLogger.debug("RP-PurchaseFlow", "getDeviceId() oem value returned : " + deviceId);
        }

        return deviceId;
    }

    @Override
    protected void executeSubscriptionPurchase() {
        TagLogger.debug("RP-PurchaseFlow", "Entering VerizonPartnerBilling.executeSubscriptionPurchase()");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Codes: 0 the plan is offered, 1 it is not in the partner's list, 2 the fetch
                // failed.
                Integer taskResult;
                try {
                    java.util.Collection<String> availablePlans = api.fetchPartnerPlans("verizon", "verizonbilling");
                    // Availability depends on whether the partner plan list contains the offer's
                    // product id, which in turn depends on the current cloud environment.
                    boolean isPlanAvailable = availablePlans.contains(pendingOffer.getProductId());
                    taskResult = isPlanAvailable? 0: 1;
                }
                catch (Exception e) {
                    TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.executeSubscriptionPurchase() - getPartnerPlans", e);
                    taskResult = 2;
                }

                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                // Same mapping as the one-time check for 0, 1 and 2.
                if (taskResult == 0) {
                    // We can continue purchase
                    gatherBillingInformation();
                }
                else if (taskResult == 1) {
                    finishWithResult(4);
                }
                else if (taskResult == 2) {
                    finishWithResult(2);
                }
            }
        }.execute();
    }

    /**
     * Started from onZipCodeSubmitted whenever the pending offer is not the one-time type.
     */
    protected void issueSubscriptionPurchase(final String zipCode) {
        TagLogger.debug("RP-PurchaseFlow", "Entering VerizonPartnerBilling.issueSubscriptionPurchaseCall()");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer taskResult;
                try {
                    String deviceId = getDeviceId2();
                    String subscriberId = getSubscriberId();

                    TagLogger.debug("RP-PurchaseFlow", "VerizonPartnerBilling.issueSubscriptionPurchaseCall() - zipCode: " + zipCode + " deviceId: "
                            + deviceId + " mdn: " + subscriberId);

                    try {
                        // Unlike the one-time path, there is no consume step and no local flag
                        // here.
                        api.purchasePlan(pendingOffer.getProductId(), subscriberId, zipCode, deviceId, "verizon", "verizonbilling");
                    } catch (UserNotEligibleException e) {
                        TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.issueSubscriptionPurchaseCall() - purchasePartnerPlan", e);

                        // Returning directly from doInBackground yields 1, which finishes with 7.
                        return 1;
                    }

                    // After the plan purchase, the account type of the first device matching flag
                    // value 8 is refreshed before success is reported; an exception here makes the
                    // result 2.
                    CloudDevice device = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
                    device.refreshAccountType();
                    taskResult = 0;
                }
                catch (Exception e) {
                    // Any exception, including a failed purchase request, becomes 2 and finishes
                    // with 6.
                    taskResult = 2;
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                // Mapping: 0 finishes with 0, 1 finishes with 7, and any other value finishes with
                // 6.
                if (taskResult == 0) {
                    finishWithResult(0);
                }
                else if (taskResult == 1) {
                    finishWithResult(7);
                }
                else {
                    finishWithResult(6);
                }
            }
        }.execute();
    }

    /**
     * Returns the shared static offer, so a sku set by any refresh is visible to every instance.
     */
    public Offer getOneTimeOffer() {
        return oneTimeOffer;
    }

    public Offer getSubscriptionOffer() {
        return subscriptionOffer;
    }

    /**
     * Stores four values keyed by the stored user id; hasCancelablePurchase checks only the plan
     * name.
     */
    public static void saveCancelablePurchase(String planName, String partnerId, String transactionId, String transactionType)
    {
        String uid = CloudUserManager.getStoredUid();
        AppConfig.putString(String.format("%s.Verizon.cancelable_plan_name", uid), planName);
        AppConfig.putString(String.format("%s.Verizon.cancelable_partner_id", uid), partnerId);
        AppConfig.putString(String.format("%s.Verizon.cancelable_transaction_id", uid), transactionId);
        AppConfig.putString(String.format("%s.Verizon.cancelable_transaction_type", uid), transactionType);
    }

    public static void clearCancelablePurchase()
    {
        // Removes all four keys for the current stored user id.
        String uid = CloudUserManager.getStoredUid();
        AppConfig.remove(String.format("%s.Verizon.cancelable_plan_name", uid));
        AppConfig.remove(String.format("%s.Verizon.cancelable_partner_id", uid));
        AppConfig.remove(String.format("%s.Verizon.cancelable_transaction_id", uid));
        AppConfig.remove(String.format("%s.Verizon.cancelable_transaction_type", uid));
    }

    public static boolean hasCancelablePurchase()
    {
        String uid = CloudUserManager.getStoredUid();
        String planName = AppConfig.getString(String.format("%s.Verizon.cancelable_plan_name", uid), null);
        return planName != null;
    }

    public void cancelPurchase(final CancelCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer taskResult;
                try {
                    // Missing values default to empty strings and are still passed to cancelPlan.
                    String uid = CloudUserManager.getStoredUid();
                    String partnerId = AppConfig.getString(String.format("%s.Verizon.cancelable_partner_id", uid), "");
                    String transactionId = AppConfig.getString(String.format("%s.Verizon.cancelable_transaction_id", uid), "");
                    String transactionType = AppConfig.getString(String.format("%s.Verizon.cancelable_transaction_type", uid), "");
                    api.cancelPlan(partnerId, transactionId, transactionType);
                    CloudDevice device = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
                    device.refreshAccountType();
                    taskResult = 0;
                }
                catch (RequestFailedException e) {
                    // Only a RequestFailedException becomes 1.
                    taskResult = 1;
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                if (taskResult == 0) {
                    callback.onCancelResult(0);
                }
                else {
                    callback.onCancelResult(1);
                }
            }
        }.execute();
    }

    public void queryPurchaseStatus(final PurchaseCallback callback) {
        // Decision order: a purchased flag gives 0 with no network call; no pending attempt gives
        // 1 with no network call; otherwise a background restore reports later.
        if (isPurchased1X()) {
            callback.onResult(0);
        }
        else if (! wasPurchaseAttempted()) {
            callback.onResult(1);
        }
        else {
            restorePendingPurchase(callback);
        }
    }

    private void restorePendingPurchase(final PurchaseCallback callback)
    {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer taskResult;
                try {
                    // The partner is queried only when no sku is known yet.
                    if (oneTimeOffer.getSku() == null) {
                        api.queryConsumable("verizon", "verizonbilling", oneTimeOffer);
                    }
                    // Try to consume the purchase if it is available
                    boolean consumed = consumePurchase(oneTimeOffer.getSku());
                    // consumePurchase returns false on a RequestFailedException; that maps to 2,
                    // is reported as 1, and keeps the pending flag.
                    taskResult = consumed ? 0 : 2;
                }
                catch (NoAvailableConsumableException e) {
                    // Nothing to consume: 1, which also clears the pending flag in onPostExecute.
                    taskResult = 1;
                }
                catch (Exception e) {
                    taskResult = 2;
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(Integer taskResult) {
                if (taskResult == 0) {
                    // A restored purchase is reported as 2, separate from the 0 that means it was
                    // already purchased before this call.
                    callback.onResult(2);
                }
                else {
                    if (taskResult == 1) {
                        // no consumable available - clear the pending state
                        resetPurchaseAttempt();
                    }
                    callback.onResult(1);
                }
            }
        }.execute();
    }

    private static void refreshOfferPrices()
    {
        // Starts a new thread on each call; syncLock and the two-day check keep repeated calls
        // from fetching again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (syncLock) {
                    // Proceeds only when at least two days have passed since the last refresh;
                    // with lastSyncMillis at 0, the first call always proceeds.
                    if (!isOfferSyncDue()) {
                        PurchaseApi api = new PurchaseApi();

                        // Both maps are merged into one, with plan entries replacing consumable
                        // entries that share a key.
                        Map<String, String> skusByPid = new HashMap<String, String>();
                        try {
                            // A failure here is ignored, so plan prices can still be applied.
                            Map<String, String> skusBySid = api.fetchConsumablePrices("verizon", "verizonbilling");
                            skusByPid.putAll(skusBySid);
                        } catch (RequestFailedException e) {
                            // ignored, prices are picked up on a later refresh
                        }
                        try {
                            Map<String, String> plans = api.fetchPlanPrices("verizon", "verizonbilling");
                            skusByPid.putAll(plans);
                        } catch (Exception e) {
                            // ignored, prices are picked up on a later refresh
                        }

                        // The merged map is keyed by product id and holds sku values; an offer's
                        // sku is replaced only when its product id is present, so a missing entry
                        // keeps the earlier sku.
                        String sku = skusByPid.get(oneTimeOffer.getProductId());
                        if (sku != null) {
                            oneTimeOffer.setSku(sku);
                        }
                        sku = skusByPid.get(subscriptionOffer.getProductId());
                        if (sku != null) {

                            subscriptionOffer.setSku(sku);
                        }

                        // Recorded whether or not either fetch succeeded, so the two-day wait
                        // applies either way.
                        markOfferSync();
                    }
                }
            }
        }).start();
    }

    /**
     * 1000*60*60*24*2 = 172,800,000 ms, which fits in an int. For example, a refresh one day ago
     * gives 86,400,000, which is less than that, so the method returns true and refreshOfferPrices
     * skips.
     */
    private static boolean isOfferSyncDue()
    {
        // do not refresh again if the previous refresh was less than two days ago
        return new Date().getTime() - lastSyncMillis < (1000 * 60 * 60 * 24 * 2);
    }

    private static void markOfferSync() {
        // Called only inside syncLock, from refreshOfferPrices.
        lastSyncMillis = new Date().getTime();
    }

    @Override
    public void handleNotification(String event, Object source, Object data)
    {
        // Only the sign-in event triggers a refresh; all other events are ignored.
        if ("cloud.user.did.sign.in".equals(event)) {
            refreshOfferPrices();
        }
    }

    @Override
    protected String findOwnedPurchaseToken(Offer offer)
    {
        // With no pending flag, no token is sought, so a one-time check on a new story goes
        // straight to the billing screen.
        if (! wasPurchaseAttempted()) {
            return null;
        }

        // The partner is queried only when the sku is unknown; a RequestFailedException leaves it
        // unset, and null is returned.
        if (offer.getSku() == null) {
            try {
                api.queryConsumable("verizon", "verizonbilling", offer);
            }
            catch (RequestFailedException e) {
                // nothing to do, the sku stays unset
            }
        }

        return offer.getSku();
    }

    @Override
    protected boolean consumePurchase(String sku) throws NoAvailableConsumableException
    {
        boolean wasConsumed;
        TagLogger.debug("RP-PurchaseFlow", "Entering VerizonPartnerBilling.consumePurchase()");
        try {
            // Local flags change only after this call returns without an exception; a
            // NoAvailableConsumableException passes to the caller, which maps it to its own
            // result.
            api.consumeConsumable(sku);
            resetPurchaseAttempt();
            markPurchased1X();
            wasConsumed = true;
        }
        catch (RequestFailedException e) {
            TagLogger.error("RP-PurchaseFlow", "VerizonPartnerBilling.consumePurchase()", e);
            wasConsumed = false;
        }
        return wasConsumed;
    }
}
