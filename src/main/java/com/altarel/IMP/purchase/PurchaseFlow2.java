/*
 * Runs an upgrade prompt for one trigger code and turns the purchase outcome into alerts, event
 * tracking and a single finish code for the listener. The constructor picks a
 * PurchaseViewController for the trigger up front, so an unknown trigger fails at construction.
 * present() either starts the configuration's purchase offer at once (when no cloud user is logged
 * in) or shows an upgrade alert guarded by a static flag. From that alert, button 1 leads to an
 * update dialog or to the purchase offer, whose result code handleResult() maps. The listener
 * receives 1 only after a success and its congrats alert, and 2 on every other path.
 */
package com.altarel.IMP.purchase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.DurationPlansView;
import com.altarel.IMP.ui.viewcontroller.purchase.EffectsPlansView;
import com.altarel.IMP.ui.viewcontroller.purchase.GoUnlimitedCopyView;
import com.altarel.IMP.ui.viewcontroller.purchase.GoUnlimitedView;
import com.altarel.IMP.ui.viewcontroller.purchase.MusicPlansView;
import com.altarel.IMP.ui.viewcontroller.purchase.OutOfSpacePurchaseFlow;
import com.altarel.IMP.ui.viewcontroller.purchase.PremiumAndUnlimitedView;
import com.altarel.IMP.ui.viewcontroller.purchase.PremiumPurchaseFlow;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.UnlimitedOnlyView;
import com.altarel.IMP.ui.viewcontroller.purchase.WatermarkPlansView;
import com.altarel.RealTimesSDK.R;

import java.util.HashMap;
import java.util.Map;

public class PurchaseFlow2 {
	
	/**
	 * Static, so it is shared by every instance: while one upgrade alert is open, present() on any
	 * other flow finishes at once with 2 instead of stacking a second alert. It is cleared when
	 * that alert's completion handler runs.
	 */
	private static boolean presenting = false;
	
	private int trigger;
	private PurchaseViewController.PurchaseViewListener listener;
	private PurchaseViewController presenter;
	
	public PurchaseFlow2(int purchaseTrigger, PurchaseViewController.PurchaseViewListener listener) {
		this.trigger = purchaseTrigger;
		this.listener = listener;
		// Built eagerly from the trigger; createPresenter throws IllegalArgumentException for any
		// trigger outside 1 to 9, so such a flow cannot be constructed at all.
		this.presenter = createPresenter();
	}
	
	public PurchaseViewController getPresenter() {
		return presenter;
	}
	
	public void present() {
		// Without a logged-in cloud user, the alert and the presenting guard are skipped and the
		// purchase offer starts directly; its result still goes through handleResult, like the
		// alert path.
		if(!AccountManager2.isCloudUserLoggedIn()) {
			ConfigManager2.getConfig().applyPurchaseOffer(new PurchaseFlow.PurchaseListener() {
				@Override
				public void onPurchaseFinished(int purchaseState) {
					handleResult(purchaseState);
				}
			});
		}
		else if(presenting) {
			// Another flow's alert is still open, so this call finishes as not purchased rather
			// than showing a second alert.
			if(listener != null) {
				listener.purchaseViewDidFinish(2);
			}
		}
		else {
			// Set before the alert is shown and cleared first thing in its completion handler,
			// whichever button was pressed.
			presenting = true;
			AlertDialogController.showListAlertMixed(getPremiumTriggerStringId(), getAlertText(), 
					getUpgradeStringId(), getNotNowStringId(), null, new ViewController.PresentationCompletionHandler() {				
						@Override
						public void viewControllerDidFinishPresentation(
								ViewController controller, int buttonIndex) {
							presenting = false;
							// Only button index 1 continues. When the configuration asks for an
							// update prompt, the update dialog is shown instead of the purchase
							// offer; any other index finishes with 2.
							if(buttonIndex == 1 && ConfigManager2.getConfig().showsUpdatePromptOnPremiumTrigger()) {
								showUpdateDialog();
							}
							else if(buttonIndex == 1) {
								ConfigManager2.getConfig().applyPurchaseOffer(new PurchaseFlow.PurchaseListener() {									
									@Override
									public void onPurchaseFinished(int purchaseState) {
										handleResult(purchaseState);
									}
								});
							}
							else if(listener != null) {
								listener.purchaseViewDidFinish(2);
							}
						}
					});
		}
	}

	/**
	 * Maps a purchase result code to alerts and tracking, then reports to the listener. Example:
	 * result 0 sets returnValue to 1, tracks a successful purchase, shows the congrats alert and
	 * reports 1 once it closes; result 3 shows the cannot-deliver alert without tracking and
	 * reports 2.
	 */
	public void handleResult(int result) {
		// Stays 2 for every code but 0, including codes with no case, such as 4 or 12, which
		// report 2 with no alert or tracking.
		int returnValue = 2;

        Map<String, String> extraAttributes = new HashMap<String, String>();
        extraAttributes.put("Origination", "Player_Banner");
		// Every tracked event is recorded against the premium monthly offer from
		// GooglePlayPurchaseFlow and tagged with Origination set to Player_Banner.
		Offer purchaseOffer = GooglePlayPurchaseFlow.getInstance().getStoriesPremiumMonthlyOffer();

		switch(result) {
			case 0:
				returnValue = 1;
				EventTracker.getInstance().trackSuccessfulPurchase(purchaseOffer, extraAttributes);
				break;
			case 1:
				EventTracker.getInstance().trackCancelPurchase(purchaseOffer, extraAttributes);
				break;
			// Codes 2, 6, 7 and 11 behave the same way: an incomplete-purchase alert plus an
			// unsuccessful-purchase event.
			case 2:
				AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
				EventTracker.getInstance().trackUnsuccessfulPurchase(purchaseOffer, extraAttributes);
				break;
			case 3:
				AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_deliver_purchase, R.string.ok, null);
				break;
			// Codes 5 and 8 finish silently with 2: no alert and no tracking.
			case 5:
				break;
			case 6:
				AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
				EventTracker.getInstance().trackUnsuccessfulPurchase(purchaseOffer, extraAttributes);
				break;
			case 7:
				AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
				EventTracker.getInstance().trackUnsuccessfulPurchase(purchaseOffer, extraAttributes);
				break;
			case 8:
				break;
			// Codes 9 and 10 show already-purchased alerts but are not tracked and still report 2.
			case 9:
					AlertDialogController.showConfirmAlertNoMessage(R.string.verizon_billing_already_purchased, 
							R.string.verizon_billing_this_story_is_already_purchased, null);
				break;
			case 10:
					AlertDialogController.showConfirmAlertRes(R.string.verizon_billing_your_account_is_already_paid, 
							R.string.verizon_billing_you_already_have_paid_account, R.string.ok, null);
				break;
			case 11:
				AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
				EventTracker.getInstance().trackUnsuccessfulPurchase(purchaseOffer, extraAttributes);
				break;
		}

		// The listener is told only after the congrats alert is dismissed, so callers see success
		// after the user closes it.
		if(returnValue == 1) {
			showCongratsAlert(new ViewController.PresentationCompletionHandler() {				
				@Override
				public void viewControllerDidFinishPresentation(ViewController controller, int buttonIndex) {
					if(listener != null) {
						listener.purchaseViewDidFinish(1);
					}
				}
			});
		}
		else if(listener != null) {
			listener.purchaseViewDidFinish(2);
		}
	}
	
	/** 
     * creates and displays the 'congrats success' alert
     */
    private void showCongratsAlert(ViewController.PresentationCompletionHandler handler) {		
		AlertDialogController.showConfirmAlert("", AppContext.getInstance().getString(R.string.verizon_billing_congrats_you_now_have_unlimited_stories), 
				AppContext.getInstance().getString(R.string.close), handler);
    }
    
    private void showUpdateDialog() {
    	AlertDialogController.showListAlertRes(R.string.vzw_update_realtimes_title, R.string.vzw_update_realtimes_text, 
    			R.string.vzw_update_realtimes_button, 
    			R.string.cancel, 
    			null, new ViewController.PresentationCompletionHandler() {
			
			@Override
			public void viewControllerDidFinishPresentation(ViewController controller, int buttonIndex) {
				if(buttonIndex == 1) {
		            // Opens this app's own store page. getPackageInfo throws when the Play Store
		            // package is not installed, so the market scheme is used only when that
		            // package is present, and the web store address otherwise.
		            final Activity activity = AppContext.getInstance().getActivity();    
		            final String appPackageName = activity.getPackageName();
		            String baseUrl = "";
		            try {
		                activity.getPackageManager().getPackageInfo("com.android.vending", 0);
		                baseUrl = "market://details?id=";
		            } catch (Exception e) {
		                baseUrl = "https://play.google.com/store/apps/details?id=";
		            }		        

		            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + appPackageName)));
				}
				// The listener gets 2 whether or not the store was opened, since no purchase
				// happened on this path.
				if(listener != null) {
					listener.purchaseViewDidFinish(2);
				}
			}
		});
    }
	
	/**
	 * Secondary button label: triggers 1 to 8 use not_now and 9 uses cancel. Any other trigger
	 * throws, though the constructor has already rejected those.
	 */
	private int getNotNowStringId() {
		int stringId = 0;
		switch(trigger) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			stringId = R.string.not_now;
			break;
        case 9:
            stringId = R.string.cancel;
            break;
		default:
			throw new IllegalArgumentException("Unknown trigger: " + trigger);
		}
		
		return stringId;
	}
	
	/**
	 * Every supported trigger maps to the same upgrade label; the switch only serves to reject
	 * unknown triggers.
	 */
	private int getUpgradeStringId() {
		int stringId = 0;
		boolean verizon = ConfigManager2.getConfig() instanceof VerizonConfiguration || 
				ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration;
		switch(trigger) {
		case 7:
		case 8:
			stringId = R.string.upgrade;
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 1:
        case 9:
			stringId = R.string.upgrade;
			break;
		case 3:
			stringId = R.string.upgrade;
			break;
		default:
			throw new IllegalArgumentException("Unknown trigger: " + trigger);
		}
		
		return stringId;
	}
	
	private String getAlertText() {
		// Read from the current activity's resources, so an activity must be attached when
		// present() runs.
		return AppContext.getInstance().getActivity().getResources().getString(R.string.purchase_flow_alert_text);
	}
	
	/**
	 * Alert title per trigger; for triggers 2 to 6 and 8, either Verizon configuration picks a
	 * _verizon variant. Example: trigger 3 under VerizonConfiguration gives
	 * premium_trigger_duration_verizon, and under any other configuration
	 * premium_trigger_duration.
	 */
	private int getPremiumTriggerStringId() {
		int stringId = 0;
		boolean verizon = ConfigManager2.getConfig() instanceof VerizonConfiguration || 
				ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration;
		switch(trigger) {
		case 1:
			stringId = R.string.premium_trigger_out_of_space;
			break;
		case 2:
		case 3:
			stringId = verizon ? R.string.premium_trigger_duration_verizon : R.string.premium_trigger_duration;
			break;
		case 4:
		case 8:
			stringId = verizon ? R.string.premium_trigger_music_verizon : R.string.premium_trigger_music;
			break;
		case 7:
			stringId = R.string.premium_trigger_chromecast;
			break;
		case 5:
			stringId = verizon ? R.string.premium_trigger_effects_verizon : R.string.premium_trigger_effects;
			break;
		case 6:
			stringId = verizon ? R.string.premium_trigger_watermark_verizon : R.string.premium_trigger_watermark;
			break;
        case 9:
            stringId = R.string.premium_trigger_out_of_space_albums;
            break;
		default:
			throw new IllegalArgumentException("Unknown trigger: " + trigger);
		}
		
		return stringId;
	}

	/**
	 * Chooses the purchase screen exposed by getPresenter. Under either Verizon configuration it
	 * is GoUnlimitedView or GoUnlimitedCopyView, otherwise a trigger-specific view; triggers 1 and
	 * 9 share a screen.
	 */
	private PurchaseViewController createPresenter() {
		boolean verizon = ConfigManager2.getConfig() instanceof VerizonConfiguration || 
				ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration;
		PurchaseViewController presenter = null;
		switch(trigger) {
		case 1:
        case 9:
			presenter = verizon ? new GoUnlimitedView() : new OutOfSpacePurchaseFlow();
			break;
		case 2:
			presenter = verizon ? new GoUnlimitedCopyView() : new DurationPlansView();
			break;
		case 3:
			presenter = verizon ? new GoUnlimitedView() : new UnlimitedOnlyView();
			break;
		case 4:
			presenter = verizon ? new GoUnlimitedCopyView() : new MusicPlansView();
			break;
		case 7:
			presenter = verizon ? new GoUnlimitedView() : new PremiumPurchaseFlow();
			break;
		case 5:
			presenter = verizon ? new GoUnlimitedCopyView() : new EffectsPlansView();
			break;
		case 6:
			presenter = verizon ? new GoUnlimitedCopyView() : new WatermarkPlansView();
			break;
		case 8:
			presenter = verizon ? new GoUnlimitedView() : new PremiumAndUnlimitedView();
			break;
		default:
			throw new IllegalArgumentException("Unknown trigger: " + trigger);
		}
		
		return presenter;
	}
}
