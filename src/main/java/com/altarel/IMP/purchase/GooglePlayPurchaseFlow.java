/*
 * Sells Google Play in-app purchases and subscriptions and records them against the signed-in
 * cloud account. A single shared instance builds a fixed catalog of offers keyed by product id.
 * When the billing service binds, it starts two background jobs: one syncs store-owned
 * subscriptions that the cloud account lacks, and one loads store price strings once. A purchase
 * starts in executeOneTimePurchase or executeSubscriptionPurchase, whose AsyncTask checks may lead
 * to showPurchaseDialog launching the store on the Activity given to setActivity; the store's
 * answer arrives in onPurchaseResult, which provisions on another AsyncTask and reports through
 * the inherited notifyResult. billingService is null until connected, lastCheckTime is guarded by
 * stateLock and pricesLoaded by priceLock.
 */
package com.altarel.IMP.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Observes the cloud sign-in notification so that a user who signs in after the service binds
 * still gets the unfulfilled-subscription sync.
 */
public class GooglePlayPurchaseFlow extends PurchaseFlow implements ServiceConnection, NotificationObserver
{
	/**
	 * Created on the first getInstance call and then reused; its constructor registers the
	 * observer, so a second instance would register twice.
	 */
	private static GooglePlayPurchaseFlow instance = null;
	/**
	 * Null before onServiceConnected and after onServiceDisconnected; every store call goes
	 * through it, and isServiceUnavailable reports exactly this null state.
	 */
	private IInAppBillingService billingService;
	
	
	/**
	 * Only product ids in this map are picked up by the unfulfilled-subscription scan, priced by
	 * loadPrices and resolvable in parsePlan.
	 */
	private Map<String,Offer> offersByProductId;
	
	private Offer premiumMonthlyOffer;
	private Offer premiumAnnualOffer;
	private Offer unlimitedMonthlyOffer;
	private Offer unlimitedAnnualOffer;
	private Offer storiesSingleOffer;
	private Offer storiesPremiumMonthlyOffer;
	private Offer storiesPremiumAnnualOffer;
	/**
	 * Built in initOffers but never added to offersByProductId, so loadPrices leaves its label
	 * alone and parsePlan cannot resolve its product id.
	 */
	private Offer verizonUnlimitedOffer;
	
	/**
	 * Held weakly so the long-lived singleton does not keep a finished Activity alive;
	 * showPurchaseDialog skips the launch when it has been collected.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Wall-clock milliseconds of the last sync that passed isCheckThrottled; starting at 0 means
	 * the first check always passes.
	 */
	private long lastCheckTime = 0;
	private final Object stateLock = new Object();
	/**
	 * Set only after a load finishes without an exception, so a failed load is retried on the next
	 * service connection.
	 */
	private boolean pricesLoaded = false;
	private final Object priceLock = new Object();
	
	/**
	 * api is the inherited field that all cloud calls in this class go through, so it must exist
	 * before any background job starts.
	 */
	private GooglePlayPurchaseFlow() {
		api = new PurchaseApi();
		initOffers();
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
	}
	
	/**
	 * Lazy creation with no lock, so the first call is expected from a single thread, such as the
	 * main thread.
	 */
	public static GooglePlayPurchaseFlow getInstance() {
		if (instance == null) {
			instance = new GooglePlayPurchaseFlow();
		}
		return instance;
	}
	
	/**
	 * Must be called before a purchase dialog is needed: with no call, activityRef is null,
	 * showPurchaseDialog throws inside its try, and result 2 is reported.
	 */
	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Fills the map with 13 offers: the seven held in fields plus six extra product ids that have
	 * no getters but are still recognized when owned and still priced.
	 */
	private void initOffers() {
		offersByProductId = new HashMap<String, Offer>(11);
		
		premiumMonthlyOffer = new Offer("rpc.prem.googleplay.monthly.3.99", "$3.99", 3.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		// Annual offers pass an extra trailing 16 to the Offer constructor; its meaning is defined
		// in Offer.
		premiumAnnualOffer =  new Offer("rpc.prem.googleplay.annual.39.99", "$39.99", 39.99, Offer.BillingRecurrence.YEARLY, "googleplay",16);
		unlimitedMonthlyOffer =  new Offer("rpc.unlim.googleplay.monthly.9.99", "$9.99", 9.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		unlimitedAnnualOffer = new Offer("rpc.unlim.googleplay.annual.99.99", "$99.99", 99.99, Offer.BillingRecurrence.YEARLY, "googleplay",16);
		storiesSingleOffer =  new Offer("rtstories.prem.googleplay.single.0.99", "$0.99", 0.99, "googleplay");
		storiesPremiumMonthlyOffer = new Offer("rtstories.premium.googleplay.monthly.2.99", "$2.99", 2.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		storiesPremiumAnnualOffer =  new Offer("rtstories.premium.googleplay.annual.29.99", "$29.99", 29.99, Offer.BillingRecurrence.YEARLY, "googleplay",16);
		
		offersByProductId.put(premiumMonthlyOffer.getProductId(), premiumMonthlyOffer);
		offersByProductId.put(premiumAnnualOffer.getProductId(), premiumAnnualOffer);
		offersByProductId.put(unlimitedMonthlyOffer.getProductId(), unlimitedMonthlyOffer);
		offersByProductId.put(unlimitedAnnualOffer.getProductId(), unlimitedAnnualOffer);
		offersByProductId.put(storiesSingleOffer.getProductId(), storiesSingleOffer);
		offersByProductId.put(storiesPremiumMonthlyOffer.getProductId(), storiesPremiumMonthlyOffer);
		offersByProductId.put(storiesPremiumAnnualOffer.getProductId(), storiesPremiumAnnualOffer);
		
		// These six exist only as map entries, so a user who already owns one of them is still
		// matched, credited and priced.
		Offer prem4monthly499 = new Offer("rpc.prem.googleplay.monthly.4.99", "$4.99", 4.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		Offer prem4annual4999 = new Offer("rpc.prem.googleplay.annual.49.99", "$49.99", 49.99, Offer.BillingRecurrence.YEARLY, "googleplay",16);
		Offer sub10gbmonth199 = new Offer("rpc.10gb.monthly.1.99", "$1.99", 1.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		Offer sub25gbmonth499 = new Offer("rpc.25gb.monthly.4.99", "$4.99", 4.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		Offer sub365gbmonth499 = new Offer("rpc.365gb.monthly.4.99", "$4.99", 4.99, Offer.BillingRecurrence.MONTHLY, "googleplay");
		Offer sub365gbannual4999 = new Offer("rpc.365gb.annual.49.99", "$49.99", 49.99, Offer.BillingRecurrence.YEARLY, "googleplay");
		offersByProductId.put(prem4monthly499.getProductId(), prem4monthly499);
		offersByProductId.put(prem4annual4999.getProductId(), prem4annual4999);
		offersByProductId.put(sub10gbmonth199.getProductId(), sub10gbmonth199);
		offersByProductId.put(sub25gbmonth499.getProductId(), sub25gbmonth499);
		offersByProductId.put(sub365gbmonth499.getProductId(), sub365gbmonth499);
		offersByProductId.put(sub365gbannual4999.getProductId(), sub365gbannual4999);
		
		verizonUnlimitedOffer =  new Offer("rtstories.unlim.googleplay.monthly.1.99", "$1.99", 1.99, Offer.BillingRecurrence.MONTHLY, "googleplay", "verizon");
		
	}
	
	/**
	 * Both jobs start their own threads, so this main-thread callback returns at once; neither can
	 * run before billingService is set here.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IInAppBillingService.a.a(service);
		checkUnfulfilledSubscriptions();
		loadPrices();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}
	
	public boolean isServiceUnavailable() {
		return (billingService == null);
	}
	
	/**
	 * Runs on a new thread because it makes a blocking store call and then cloud network calls. It
	 * collects owned subscriptions from the store, keeps the ones in the catalog and hands them to
	 * addUnfulfilledPlans.
	 */
	private void checkUnfulfilledSubscriptions() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Without the service there is nothing to query, and without a signed-in cloud
					// user there is no account to credit.
					if (billingService != null && AccountManager2.isCloudUserLoggedIn()) {
						TagLogger.debug("RP-PurchaseFlow", "Checking for unfulfilled subscriptions");
						// Captured once at the start so that every plan found in this pass is
						// credited to the same user, even if sign-in changes meanwhile.
						String rpcUser = AccountManager2.getCurrentUserLabel();
						Bundle ownedItems = billingService.a(3, AppContext.getInstance().getPackageName(), Offer.SUBSCRIPTION_TYPE, (String) null);
						int response = ownedItems.getInt("RESPONSE_CODE");
						List<PurchaseInfo> unfulfilledPlans = new ArrayList<PurchaseInfo>();
						
						// A non-zero store response leaves the list empty, but the throttle below
						// still records the time.
						if (response == 0) {
							ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							// Subscriptions whose product id is not in the catalog are dropped;
							// parsePlan returns null for unreadable entries, which are also
							// skipped.
							Set<String> knownPlanIds = offersByProductId.keySet();
							for (int i = 0; i < items.size(); i++) {
								PurchaseInfo plan = parsePlan(items.get(i));
								if (plan != null && knownPlanIds.contains(plan.getPlanId())) {
									unfulfilledPlans.add(plan);
								}
							}
						}
						
						// The throttle comes after the store query. When the service connects and
						// sign-in fires within 10 seconds, only the first pass reaches the cloud.
						if (!isCheckThrottled(10000)) {
							addUnfulfilledPlans(unfulfilledPlans, rpcUser);
						}
					} else {
						TagLogger.error("RP-PurchaseFlow", "Cannot check for unfulfilled subscriptions");
					}
				} catch (RemoteException e) {
					TagLogger.error("RP-PurchaseFlow", e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * The test and update share stateLock, so two threads arriving together cannot both pass.
	 * Example: with the last check at 1000000, a call at 1005000 gives 5000, which is not above
	 * 10000, so it returns true; a call at 1012000 gives 12000, records 1012000 and returns false.
	 */
	private boolean isCheckThrottled(long period) {
		long currentTime = System.currentTimeMillis();
		synchronized (stateLock)
		{
			if (currentTime - lastCheckTime > 10000) {
				lastCheckTime = currentTime;
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Entitlements are fetched once to filter the list; each plan still missing is then passed to
	 * addPlanIfMissing.
	 */
	private void addUnfulfilledPlans(List<PurchaseInfo> unfulfilledPlans, String rpcUser)
	{
		if (unfulfilledPlans.size() == 0) {
			return;
		}

		Collection<String> entitlements = getEntitlements(rpcUser);
		for (PurchaseInfo plan : unfulfilledPlans) {
			if (!entitlements.contains(plan.getPlanId())) {
				TagLogger.debug("RP-PurchaseFlow", "Unfulfilled subscription purchase found, attempting to add plan");
				addPlanIfMissing(plan, rpcUser);
			}
		}
	}

	/**
	 * One retry, so at most two attempts. On a total failure the list is empty, every plan then
	 * looks missing, and adding it is attempted.
	 */
	private Collection<String> getEntitlements(String rpcUser)
	{
		return fetchEntitlements(rpcUser, 1);
	}
	
	/**
	 * Recursive retry. Example with retries 1: the first failure calls again with 0, a second
	 * failure logs and returns an empty list, so callers never receive null from a failed request.
	 */
	private Collection<String> fetchEntitlements(String rpcUser, int retries) {
		Collection<String> entitlements = null;

		try {
			entitlements = api.fetchEntitlements(rpcUser);
			TagLogger.debug("RP-PurchaseFlow", "Get entitlements successful");
			
		} catch (RequestFailedException e) {
			if (retries > 0) {
				return fetchEntitlements(rpcUser, retries - 1);
			} else {
				TagLogger.error("RP-PurchaseFlow", "Failed to retrieve entitlements", e);
				entitlements = new ArrayList<String>();
			}
		}
		
		return entitlements;
	}
	
	/**
	 * Returns true when the plan is already on the account or was added. It returns false for a
	 * null plan or user, for a payload that belongs to another user, or when adding fails.
	 */
	private boolean addPlanIfMissing(PurchaseInfo plan, String rpcUser)
	{
		if (plan == null || rpcUser == null) {
			return false;
		}
		
		// The description holds the developerPayload that parsePlan copied, and showPurchaseDialog
		// sends the user label as that payload. A different label means another cloud user bought
		// it; a missing payload is accepted.
		String planRpcUser = plan.getDescription();
		if (planRpcUser != null && !planRpcUser.equals(rpcUser)) {
			TagLogger.error("RP-PurchaseFlow", "Aborting atempt to add plan for wrong rpc user");
			return false;
		}
		
		// Entitlements are re-checked here even after addUnfulfilledPlans filtered, so a plan
		// added by a concurrent pass is not added twice.
		Collection<String> entitlements = getEntitlements(rpcUser);
		if (entitlements.contains(plan.getPlanId())) {
			return true;
		} else {
			// Two retries, so up to three attempts.
			return addPlanToCloud(plan, rpcUser, 2);
		}
	}

	
	/**
	 * Only RequestFailedException is retried; a TransactionConflictException ends at once with
	 * false.
	 */
	private boolean addPlanToCloud(PurchaseInfo plan, String rpcUser, int retries)
	{
		boolean success = false;
		try {
			api.addUserPlan(plan, rpcUser);
			TagLogger.debug("RP-PurchaseFlow", "Add plan successful");
			success = true;
		} catch (RequestFailedException e) {
			if (retries > 0) {
				return addPlanToCloud(plan, rpcUser, retries - 1);
			} else {
				TagLogger.error("RP-PurchaseFlow", "Failed to add plan", e);
			}
		} catch (TransactionConflictException e) {
			TagLogger.error("RP-PurchaseFlow", "Failed to add plan", e);
		}
		
		return success;
	}

	/***
	 * Check for unconsumed purchases and report the result. Note that this will trigger
	 * the purchase screen if there is no purchase found.
	 */
	@Override
	protected void executeOneTimePurchase() {
		TagLogger.debug("RP-PurchaseFlow", "Executing one time purchase");
		// The background result codes map to outcomes as follows: 0 means no owned copy, so the
		// store dialog opens; 1 means a leftover owned copy was consumed and is reported as result
		// 0; 2 means consuming or the lookup failed and is reported as result 2.
		new AsyncTask<Void,Void,Integer>() {
			@Override
			protected Integer doInBackground(Void... voids) {
				Integer checkResult;
				try {
					// pendingOffer is inherited from PurchaseFlow and is read here on the worker
					// thread.
					String purchaseToken = findOwnedPurchaseToken(pendingOffer);
					
					if (purchaseToken == null) {
						checkResult = 0;
					} else if (consumePurchase(purchaseToken)) {
						checkResult = 1;
					} else {
						checkResult = 2;
					}
					
				} catch (Exception e) {
					TagLogger.error("RP-PurchaseFlow", "Error while retrieving owned items", e);
					checkResult = 2;
				}

				return checkResult;
			}
			@Override
			protected void onPostExecute(Integer checkResult) {
				super.onPostExecute(checkResult);
				if (checkResult == 0) {
					showPurchaseDialog();
				} else if (checkResult == 1) {
					notifyResult(0);
				} else if (checkResult == 2) {
					notifyResult(2);
				} else {
					notifyResult(1);
				}
			}
		}.execute();
	}
	
	/***
	 * Check whether the plan specified by the current offer exists.
	 */
	@Override
	protected void executeSubscriptionPurchase() {
		TagLogger.debug("RP-PurchaseFlow", "Executing subscription purchase");
		// isSubscriptionActive returning true maps to 0, which opens the store dialog; false maps
		// to 1, which reports result 4; any exception maps to 2, which reports result 2.
		new AsyncTask<Void,Void,Integer>() {
			@Override
			protected Integer doInBackground(Void... voids) {
				Integer checkResult;
				try {
					if (isSubscriptionActive()) {
						checkResult = 0;
					} else {
						checkResult = 1; 
					}
				} catch (Exception e) {
					checkResult = 2;
				}
				return checkResult;
			}
			@Override
			protected void onPostExecute(Integer checkResult) {
				super.onPostExecute(checkResult);
				
				if (checkResult == 0) {
					showPurchaseDialog();
				} else if (checkResult == 1) {
					notifyResult(4);
				} else if (checkResult == 2) {
					notifyResult(2);
				} else {
					notifyResult(1);
				}
			}
		}.execute();
	}

	/**
	 * Offers that are not of the subscription type always return true. For subscriptions, it
	 * checks the cloud plan list, or the partner plan list when the offer has an extra value, and
	 * treats a failed request as false.
	 */
	private boolean isSubscriptionActive() {
		if (pendingOffer.getType() == Offer.SUBSCRIPTION_TYPE) {
			Collection<String> entitlements;
			try {
				if (pendingOffer.getExtra() == null) {
					entitlements = api.fetchUserPlans();
				} else {
					entitlements = api.fetchPartnerPlans(pendingOffer.getExtra(), pendingOffer.getDescription());
				}
				
				return entitlements.contains(pendingOffer.getProductId());
			} catch (RequestFailedException e) {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Sends the current user label as developer payload, which later lets addPlanIfMissing reject
	 * purchases made for another account. Any missing service, missing user or exception reports
	 * result 2.
	 */
	private void showPurchaseDialog() {
		try {
			if (billingService != null && AccountManager2.isCloudUserLoggedIn()) {
				TagLogger.debug("RP-PurchaseFlow", "Displaying Google Playstore purchase dialog");
				String rpcUser = AccountManager2.getCurrentUserLabel();
				
				// The rpc user is passed as developer payload
				Bundle buyIntentBundle = billingService.a(3,  AppContext.getInstance().getPackageName(), pendingOffer.getProductId(), pendingOffer.getType(), rpcUser);
				// If the store returns no BUY_INTENT, pendingIntent is null, the next use throws,
				// and the catch reports result 2.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				Activity activity = activityRef.get();
				// Request code 1001 is what the Activity gets back with the store result. If the
				// Activity is gone, nothing is launched and no result is reported.
				if (activity != null) {
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
			} else {
				TagLogger.error("RP-PurchaseFlow", "Failed to display Google Playstore purchase dialog");
				notifyResult(2);
			}
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Failed to display Google Playstore purchase dialog", e);
			notifyResult(2);
		}
		
	}
	
	public void onPurchaseResult(int requestCode, Intent data) {
		
		// A null Intent is treated as a cancel, the same as response code 1.
		if (data == null) {
			TagLogger.debug("RP-PurchaseFlow", "Received null Intent from onActivityResult" );
			notifyResult(1);
		} else {
			// A missing RESPONSE_CODE extra becomes -1 and falls through to result 2.
			int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
			TagLogger.debug("RP-PurchaseFlow", "Recived responseCode: " + responseCode + " in onActivityResult()");
			
			if (responseCode == 0) {
				// Provisioning is chosen by the pending offer's type, not by anything in the
				// returned Intent.
				if (pendingOffer.getType() == Offer.IN_APP_TYPE) {
					provisionOneTimePurchase(data);
				} else {
					provisionSubscription(data);
				}
				// Revenue is reported as soon as the store reports success, before the background
				// provisioning finishes and whatever its outcome.
				reportRevenue(pendingOffer);
			} else if (responseCode == 1) {
				notifyResult(1);
			} else {
				notifyResult(2);
			}
		}
	}
	

	/**
	 * Consumes the purchase in the store first and records it in the cloud only if the consume
	 * succeeded. Every branch sets result to 0, so this path always reports result 0.
	 */
	private void provisionOneTimePurchase(Intent data) {
		TagLogger.debug("RP-PurchaseFlow", "Provisioning one time purchase");
		new AsyncTask<Intent,Void,Integer>() {
			@Override
			protected Integer doInBackground(Intent... intents) {
				Intent data = intents[0];		
				String signedPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				Integer result;
				if (signedPurchaseData == null) {
					result = 0;
				} else {
					String purchaseToken = extractPurchaseToken(signedPurchaseData);
					
					if (purchaseToken == null) {
						result = 0;
					} else {
						if (consumePurchase(purchaseToken)) {
							// The consumable's price comes from pendingOffer rather than from the
							// product id in the purchase data.
							TransactionRequest consumable = parseConsumable(signedPurchaseData);
							grantConsumable(consumable);
						}
						result = 0;
					}
				}

				return result;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if (result == 0) {
					notifyResult(0);
				} else {
					notifyResult(3);
				}
			}
		}.execute(data);
		
	}

	/**
	 * Parses the signed purchase, adds the plan to the current user's cloud account if missing,
	 * then refreshes the account type so the new tier is visible. Any failure reports result 3.
	 */
	private void provisionSubscription(Intent data) {
		TagLogger.debug("RP-PurchaseFlow", "Provisioning subscription purchase");
		new AsyncTask<Intent,Void,Integer>() {
			@Override
			protected Integer doInBackground(Intent... intents) {
				Intent data = intents[0];
				String signedPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				Integer result;
				if (signedPurchaseData == null) {
					result = 1;
				} else {
					PurchaseInfo plan = parsePlan(signedPurchaseData);
					if (plan == null) {
						result = 1;
					} else {
						String rpcUser = AccountManager2.getCurrentUserLabel();
						if (addPlanIfMissing(plan, rpcUser)) {
							TagLogger.debug("RP-PurchaseFlow", "Account status before refresh: " + AccountManager2.getAccountType());
							long t = System.currentTimeMillis();
							// The refresh is blocking and its duration is logged; the cast assumes
							// the device returned for flag 8 is a CloudDevice.
							CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
							cloudDevice.refreshAccountType();
							TagLogger.debug("RP-PurchaseFlow", "Account status after refresh: " + AccountManager2.getAccountType());
							t = System.currentTimeMillis() - t;
							TagLogger.debug("RP-PurchaseFlow", "Account refresh done in " + t + " ms");
							result = 0;
						} else {
							result = 1;
						}
					}
				}

				return result;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if (result == 0) {
					notifyResult(0);
				} else {
					notifyResult(3);
				}
			}
		}.execute(data);
		
	}

	/**
	 * Scans owned in-app items for the first one whose product id matches the offer and returns
	 * its purchase token. Any exception, including a null billingService, yields null, which
	 * executeOneTimePurchase reads as nothing owned.
	 */
	@Override
	protected String findOwnedPurchaseToken(Offer offer) {
		String purchaseToken = null;
		try {
			Bundle ownedItems = billingService.a(3,  AppContext.getInstance().getPackageName(), Offer.IN_APP_TYPE, (String) null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; i < items.size(); i++) {
					String item = items.get(i);
					String productId = extractProductId(item);
					// extractProductId returns null for unreadable entries; calling equals on the
					// offer's id keeps a null from throwing.
					if (offer.getProductId().equals(productId)) {
						purchaseToken = extractPurchaseToken(item);
						break;
					}
				}
			}
		} catch (Exception e) {
			purchaseToken = null;
		} 
		
		return purchaseToken;
	}
	

	@Override
	protected boolean consumePurchase(String purchaseToken) {
		boolean consumed = false;
		try {
			int responseCode = billingService.b(3,  AppContext.getInstance().getPackageName(), purchaseToken);
			if (responseCode == 0) {
				TagLogger.debug("RP-PurchaseFlow", "One time purchase consumed");
				consumed = true;
			} else {
				TagLogger.error("RP-PurchaseFlow", "Failed to consume purchase - result: " + responseCode);
			}
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Failed to consume purchase", e);
		}
		
		return consumed;
	}

	/**
	 * The cloud consume runs only after the record succeeded; each step gets one retry.
	 */
	private void grantConsumable(TransactionRequest consumable)
	{
		boolean success = addConsumableToCloud2(consumable, 1);
		if (success) {
			consumeConsumableOnCloud2(1);
		}		
	}

	/**
	 * RequestFailedException is retried once; TransactionConflictException is not retried and
	 * returns false.
	 */
	private boolean addConsumableToCloud2(TransactionRequest consumable, int retries) {
		boolean success = false;
		try {
			TagLogger.debug("RP-PurchaseFlow", "Entering addConsumableToCloud()");
			api.recordConsumable(consumable);
			success = true;
		} catch (RequestFailedException e) {
			TagLogger.error("RP-PurchaseFlow", "addConsumableToCloud() - failing", e);
			if (retries > 0) {
				return addConsumableToCloud2(consumable, retries - 1);
			} 
		} catch (TransactionConflictException e) {
			TagLogger.error("RP-PurchaseFlow", "addConsumableToCloud() - failing", e);
		}
		
		return success;
	}
	
	/**
	 * The cloud consumable id is the fixed string rt_premium. Only RequestFailedException is
	 * retried; NoAvailableConsumableException is logged and ends the attempt.
	 */
	private void consumeConsumableOnCloud2(int retries) {
		try {
			TagLogger.debug("RP-PurchaseFlow", "Entering consumeConsumableOnCloud()");
			api.consumeConsumable("rt_premium");
		} catch (RequestFailedException e) {
			TagLogger.error("RP-PurchaseFlow", "consumeConsumableOnCloud() - failing", e);
			if (retries > 0) {
				consumeConsumableOnCloud2(retries - 1);
			} 
		} catch (NoAvailableConsumableException e) {
			TagLogger.error("RP-PurchaseFlow", "consumeConsumableOnCloud() - failing", e);
		}
	}
	
	/**
	 * Returns null if the data is not JSON or lacks productId.
	 */
	private String extractProductId(String purchaseData) {
		String productId;
		try {
			JSONObject json = new JSONObject(purchaseData);
			productId = json.getString("productId");
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Unable to extact productId", e);
			productId = null;
		}
		
		return productId;
	}
	
	/**
	 * Returns null if the data is not JSON or lacks purchaseToken.
	 */
	private String extractPurchaseToken(String purchaseData) {
		String token;
		try {
			JSONObject json = new JSONObject(purchaseData);
			token = json.getString("purchaseToken");
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Unable to extact token", e);
			token = null;
		}
		
		return token;
	}
	
	/**
	 * productId, purchaseTime and purchaseToken are required, so a missing one throws and the
	 * method returns null. A product id not in the catalog gives a null offer, billingPeriodName
	 * then throws, and the result is also null; an offer that is neither MONTHLY nor YEARLY does
	 * the same.
	 */
	private PurchaseInfo parsePlan(String purchaseData) {
		
		try {
			JSONObject json = new JSONObject(purchaseData);
			String productId = json.getString("productId");
			long purchaseTime = json.getLong("purchaseTime");
			String rpcUser = json.has("developerPayload") ? json.getString("developerPayload") : null;
			String purchaseToken = json.getString("purchaseToken");
			// Without an orderId in the data, a synthetic id is built from the user and purchase
			// time.
			String orderId = json.has("orderId") ? json.getString("orderId") : buildOrderId(rpcUser, purchaseTime);
			PurchaseInfo plan = new PurchaseInfo();
			plan.setPlanId(productId);
			plan.setTransactionId(orderId);
			plan.setTransactionReceipt(purchaseToken);
			plan.setEffectiveDate(purchaseTime);
			plan.setCreateDate(purchaseTime);
			// Tax and currency are fixed, and the amounts come from the catalog price, not from
			// what the store charged.
			plan.setCurrentBillingTax(0.0);
			plan.setBillingCurrency("usd");
			plan.setTransactionType("googleplay");
			Offer offer = offersByProductId.get(productId);
			String billingFreq = billingPeriodName(offer);
			plan.setBillingFrequency(billingFreq);
			double price = getOfferPrice(offer);
			plan.setCurrentBillingAmount(price);
			plan.setRecurringBillingAmount(price);
			// The payment amount field receives the offer's label, which is the store's localized
			// price string once loadPrices has run.
			plan.setPaymentAmount(getOfferLabel(offer));
			plan.setDescription(rpcUser);
			
			return plan;
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Unable to extact plan", e);
			
			return null;
		}
	}
	
	/**
	 * Same JSON rules as parsePlan, but no catalog lookup, so unknown product ids still parse.
	 */
	private TransactionRequest parseConsumable(String purchaseData) {
		
		try {
			JSONObject json = new JSONObject(purchaseData);
			String productId = json.getString("productId");
			
			long purchaseTime = json.getLong("purchaseTime");
			String rpcUser = json.has("developerPayload") ? json.getString("developerPayload") : null;
			String purchaseToken = json.getString("purchaseToken");
			String orderId = json.has("orderId") ? json.getString("orderId") : buildOrderId(rpcUser, purchaseTime);
			
			TransactionRequest consumable = new TransactionRequest();
			consumable.setConsumableId(productId);
			consumable.setTransactionId(orderId);
			consumable.setTransactionReceipt(purchaseToken);
			consumable.setCreateDate(purchaseTime);
			consumable.setCurrentBillingAmount(getOfferPrice(pendingOffer));
			consumable.setCurrentBillingTax(0.0);
			consumable.setBillingCurrency("usd");
			consumable.setTransactionType("googleplay");
			return consumable;
		} catch (Exception e) {
			TagLogger.error("RP-PurchaseFlow", "Unable to extact plan", e);
			return null;
		}
	}

	/**
	 * Falls back to the current user label when the purchase had no payload. Example: user label
	 * u1 and time 42 give u1-42.
	 */
	private String buildOrderId(String rpcUser, long purchaseTime) {
		if (rpcUser == null) {
			rpcUser = AccountManager2.getCurrentUserLabel();
		}
		
		return rpcUser + "-" + purchaseTime;
	}
	
	/**
	 * Only MONTHLY and YEARLY are accepted; any other recurrence throws, which parsePlan turns
	 * into a null plan.
	 */
	private String billingPeriodName(Offer offer) {
		String period;
		switch (offer.getRecurrence()) {
		case MONTHLY:
			period = "monthly";
			break;
		case YEARLY:
			period = "annually";
			break;
		default:
			throw new IllegalArgumentException("Unknown billing recurrence");
		}
		
		return period;
	}
	
	private double getOfferPrice(Offer offer) {
		return offer.getPrice();
	}
	private String getOfferLabel(Offer offer) {
		return offer.getSku();
	}
	
	/**
	 * Runs on its own thread and holds priceLock for the whole load, so overlapping connections
	 * wait, and a later one returns at once once prices are loaded. The catalog is split by type
	 * because the store is queried separately for in-app items and for subscriptions.
	 */
	private void loadPrices() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(priceLock) {
					try {
						if (pricesLoaded) {
							return;
						}
			
						List<String> subscriptionOfferIds = new ArrayList<String>();
						List<String> purchaseOfferIds = new ArrayList<String>();
						for (Offer offer : offersByProductId.values()) {
							if (offer.getType() == Offer.IN_APP_TYPE) {
								purchaseOfferIds.add(offer.getProductId());
							} else {
								subscriptionOfferIds.add(offer.getProductId());
							}
						}
			
						List<String> details = new ArrayList<String>();
						
						Bundle query = new Bundle();
						// The casts are valid because both lists were created as ArrayList.
						query.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) purchaseOfferIds);
						Bundle skuDetails = billingService.a(3,  AppContext.getInstance().getPackageName(), Offer.IN_APP_TYPE, query);
						int response = skuDetails.getInt("RESPONSE_CODE");
						// A failed query only drops that type's details; pricesLoaded still
						// becomes true if nothing throws.
						if (response == 0) {
							details.addAll(skuDetails.getStringArrayList("DETAILS_LIST"));
						}
			
						query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) subscriptionOfferIds);
						skuDetails = billingService.a(3,  AppContext.getInstance().getPackageName(), Offer.SUBSCRIPTION_TYPE, query);
						response = skuDetails.getInt("RESPONSE_CODE");
						if (response == 0) {
							details.addAll(skuDetails.getStringArrayList("DETAILS_LIST"));
						}
			
						for (String detail : details) {
							JSONObject skuObject = new JSONObject(detail);
							String productId = skuObject.getString("productId");
							String price = skuObject.getString("price");
							// Details for ids outside the catalog are ignored.
							if (offersByProductId.containsKey(productId)) {
								Offer offer = offersByProductId.get(productId);
								// Replaces the offer's label with the store's localized price
								// string, which getOfferLabel later copies into a plan's payment
								// amount.
								offer.setSku(price);
							}
						}
			
						pricesLoaded = true;
					} catch (Exception e) {
						TagLogger.error("RP-PurchaseFlow", "Unable to obtain price description", e);
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Reports the catalog price, always in USD, and discards any exception so analytics cannot
	 * interrupt provisioning.
	 */
	private void reportRevenue(Offer offer) {
		try {
			double revenue = offer.getPrice();
			String currency = "USD";
			AnalyticsTracker.getInstance().trackPurchase(revenue, currency);
		} catch (Exception e) {
		}
	}

	@Override
	public void handleNotification(String notification, Object sender, Object data) {
		// A sign-in triggers a new sync. Together with the call from onServiceConnected, the sync
		// runs whichever event happens last, subject to the 10-second throttle.
		if ("cloud.user.did.sign.in".equals(notification)) {
			checkUnfulfilledSubscriptions();
		}
	}
	
	/**
	 * The getters return the shared Offer objects themselves, so label changes made by loadPrices
	 * are visible through them.
	 */
	public Offer getPremiumMonthlyOffer() {
		return premiumMonthlyOffer;
	}
	
	public Offer getStoriesPremiumMonthlyOffer() {
		return storiesPremiumMonthlyOffer;
	}
	
	public Offer getStoriesPremiumAnnualOffer() {
		return storiesPremiumAnnualOffer;
	}
	
	public Offer getPremiumAnnualOffer() {
		return premiumAnnualOffer;
	}
	
	public Offer getUnlimitedMonthlyOffer() {
		return unlimitedMonthlyOffer;
	}
	
	public Offer getUnlimitedAnnualOffer() {
		return unlimitedAnnualOffer;
	}
	
	public Offer getStoriesSingleOffer() {
		return storiesSingleOffer;
	}

	public Offer getVerizonUnlimitedOffer() {
		return verizonUnlimitedOffer;
	}

}
