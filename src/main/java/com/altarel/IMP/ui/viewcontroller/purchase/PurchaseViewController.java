/*
 * Runs a modal purchase screen whose subclasses supply a channel, colors, a background and plan
 * tabs. This class builds the tab bar, routes clicks, and turns channel results into dialogs,
 * tracking events and a listener callback. The constructor fetches the channel and default tab
 * through overridable methods. Then onCreateContentView inflates the layout and calls
 * populateTabs, where each allowed addPlanSection adds one tab. Tab buttons, tab frames and bullet
 * arrays are kept as parallel lists indexed by tab number. The listener receives 0 or 1 by offer
 * type when an offer is bought or already owned, and 2 on cancel, back, an already-paid account or
 * the update prompt.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays in-app purchase offers, grouped in tabs.
 */
public abstract class PurchaseViewController<Channel extends PurchaseFlow> extends ViewController implements View.OnClickListener {

	/**
	 * Receives the result of the purchase view.
	 */
	public static interface PurchaseViewListener {
		/**
		 * @param purchaseResult
		 *            The result code of the purchase view.
		 */
		public void purchaseViewDidFinish(int purchaseResult);
	}

	/**
	 * Subclasses that extend the raw type see this as a PurchaseFlow, which is why they cast it to
	 * their concrete channel.
	 */
	protected Channel channel;
	/**
	 * Sent with every tracking call in this class; entries added by putTrackingParam only affect
	 * events tracked afterwards.
	 */
	private Map<String, String> trackingParams;

	private PurchaseViewListener purchaseListener;
	private ViewGroup tabButtons;
	private ViewGroup tabFrame;
	private View cancelButton;
	private View plansButton;
	private ColorStateList tabTextColors;
	private FadingViel veil;
	private FadingProgressBar progressBar;
	
	/**
	 * Count of tabs actually added; addPlanSection may skip a section, so this can be lower than
	 * the number of calls.
	 */
	private int tabCount = 0;
	/**
	 * Index into the tab lists; starts as getDefaultTabIndex and is not reset by
	 * onCreateContentView, so a rebuilt screen selects the tab chosen last.
	 */
	private int selectedTab = 0;
	/**
	 * Plan ids per tab in add order, handed to PlansDialog for the selected tab.
	 */
	private List<int[]> tabBullets;
	
	/**
	 * Subclasses override this; an index past the last added tab falls back to 0 in selectTab.
	 */
	protected int getDefaultTabIndex() {
	    return 0;
	}
	
	public PurchaseViewController() {
	    super();
	    // Runs before any subclass constructor body or field initializer, so createChannel and
	    // getDefaultTabIndex must not rely on subclass fields.
	    this.channel = createChannel();
	    trackingParams = new HashMap<String, String>();
        // OneTimePurchaseView reads its stored flag here, so the default tab is fixed when the
        // controller is constructed, not when it is shown.
        selectedTab = getDefaultTabIndex();
	    tabBullets = new ArrayList<int[]>();
	}

    protected abstract Channel createChannel();

    protected abstract int getBackgroundImage();
    protected abstract int getAccentColor();
    protected abstract int getOfferColor();    

	@SuppressLint("InflateParams")
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built before populateTabs because addTab applies it to each new tab button.
		tabTextColors = createTabTextColors(getAccentColor());

		View view = inflater.inflate(R.layout.purchase_view, null);
		
		veil = (FadingViel) view.findViewById(R.id.veil);	
		
		progressBar = (FadingProgressBar) view.findViewById(R.id.progress_bar);
		if (progressBar != null) {
		    progressBar.setShowAnimationDuration(1000); // 1 second
		    progressBar.setHideAnimationDuration(200); // 200 milliseconds
        }		
		
		ImageView iv = (ImageView) view.findViewById(R.id.background);
		iv.setImageResource(getBackgroundImage());
		
		cancelButton = view.findViewById(R.id.cancel_button);
		// Cancel, plans and offer buttons all share this controller's onClick, which tells them
		// apart by identity or type.
		cancelButton.setOnClickListener(this);
		
		plansButton = view.findViewById(R.id.plans_button);
		plansButton.setOnClickListener(this);
		
		tabButtons = (ViewGroup) view.findViewById(R.id.tab_buttons);
		tabFrame = (ViewGroup) view.findViewById(R.id.tab_frame);
		
		// Reset so a rebuild counts from zero into the freshly inflated containers.
		tabCount = 0;
		populateTabs();
		// No allowed offers means no tab: the bar is hidden and no frame becomes visible.
		if (tabCount == 0) {
			tabButtons.setVisibility(View.GONE);
		} else if (tabCount == 1) {
			tabButtons.setVisibility(View.GONE);
			selectTab(selectedTab);
		} else {
			tabButtons.setVisibility(View.VISIBLE);
			selectTab(selectedTab);
		}
		
		return view;
	}

	/*
	 * Adds a tab to the view. It consists of a tab button and a corresponding 
	 * content frame that brings up the specified view (which must not be null) 
	 * in the tab content area. 
	 */
	@SuppressWarnings("deprecation")
	private void addTab(int textId, View view, int[] bullets) {
		Button tabButton = new Button(getActivity());
		if (textId != 0) {
			tabButton.setText(textId);
		}
		// getDimension already returns pixels, hence the pixel unit.
		tabButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_title));
		tabButton.setTextColor(tabTextColors);
		tabButton.setBackgroundResource(R.drawable.bkg_purchase_view_tab_button);
		// Equal weight gives each button the same share of the bar.
		tabButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Captured before tabCount is incremented, so this button selects the index it is added
		// at. Each call appends exactly one entry to the bar, the frame and tabBullets, keeping
		// their indices aligned.
		final int tabIndex = tabCount;
		tabButton.setOnClickListener(new View.OnClickListener() {
		    
			@Override
			public void onClick(View v) {
				selectTab(tabIndex);
			}
		});
		// Starts unselected, so its text uses white until selectTab marks it.
		tabButton.setSelected(false);
		tabButtons.addView(tabButton);
		
		// Every frame starts hidden; only selectTab makes one visible.
		view.setVisibility(View.GONE);
		tabFrame.addView(view);
		
		tabBullets.add(bullets);
		
		tabCount++;
	}
	
	/**
	 * To be implemented by subclasses, creating the tabs with available plans. This method is invoked
	 * during the view initialization and should invoke {@link #addPlanSection(int, int, int[], Offer[], int[])}
	 * for each tab.
	 */
	protected abstract void populateTabs();

	/**
	 * Adds a plan section (tab) with the specified tab label, section title, 
	 * bullets, and an array of offers available within the tab.
	 */
    protected void addPlanSection(int tabTextId, int titleId, int[] bulletIds, Offer[] offers, int[] tabBulletIds) {
        
        // skip if the offers are not allowed
        if (!ConfigManager2.getConfig().isOfferAllowed(offers)) {
            // Nothing is added, so later sections shift down one index.
            return;
        }
    
        FragmentActivity activity = getActivity();
        
        // One frame per tab: title, feature bullets, then one OfferButton per offer in array
        // order.
        PurchaseFrame purchaseFrame = new PurchaseFrame(activity);
        purchaseFrame.setTitle(titleId);
        purchaseFrame.setBullets(bulletIds);
        
        for (Offer offer : offers) {
            OfferButton offerButton = new OfferButton(activity, offer, getOfferColor());
            offerButton.setOnClickListener(this);
            purchaseFrame.addOfferButton(offerButton);
        }
        
        addTab(tabTextId, purchaseFrame, tabBulletIds);
    }
	
	/*
	 * Selects the tab with the specified index.
	 */
	private void selectTab(int index) {
	    if (tabCount == 0) {
	        return;
	    }
	    
	    int count = tabCount;
	    // Out-of-range indices fall back to the first tab; for example, a default of 1 with only
	    // one tab added selects tab 0.
	    if (index < 0 || index >= count) {
	        index = 0;
	    }
	    
		// deselect current tab button and hide the tab frame
		if (selectedTab >= 0 && selectedTab < count) {
			// On the call from onCreateContentView, selectedTab equals the index passed in, so
			// this hides the same tab that is shown again just below.
			tabButtons.getChildAt(selectedTab).setSelected(false);
			tabFrame.getChildAt(selectedTab).setVisibility(View.GONE);
		}
		
		// select new tab button and show corresponding tab frame
		tabButtons.getChildAt(index).setSelected(true);
		tabFrame.getChildAt(index).setVisibility(View.VISIBLE);
		
		// Read by showPlanDetails to pick the bullets.
		selectedTab = index;
	}
	
	/**
	 * Puts a tracking parameter with the specified name and value. The parameter
	 * and value will be added as fields to the purchase events being tracked.
	 *
	 * @param name name
	 * @param value value
	 */
	public void putTrackingParam(String name, String value) {
	    // A repeated name replaces the earlier value.
	    trackingParams.put(name, value);
	}
	
	/**
	 * Sets the purchase listener.
	 * 
	 * @param listener The listener.
	 */
	public void setPurchaseListener(PurchaseViewListener listener) {
		this.purchaseListener = listener;
	}
	
	/*
	 * Purchase handling.
	 */
	@Override
    public void onClick(View view) {
	    // Offer buttons are matched by type because there can be any number of them; cancel and
	    // plans buttons are matched by identity.
	    if (view instanceof OfferButton) {
	        // Shown before the channel starts; every code handled below hides it again.
	        showLoading();
        	final Offer offer = ((OfferButton) view).getOffer();
    		// Recorded before the channel runs, so it precedes any finish, failure or cancel event
    		// for this offer.
    		EventTracker.getInstance().trackStartPurchase(offer, trackingParams);
            channel.startPurchase(offer, new PurchaseFlow.PurchaseListener() {
                
                @Override
                public void onPurchaseFinished(int result) {
                    // result codes reported by the purchase channel
        		    switch (result) {
        		        // Code 0 goes through completePurchase and dismisses the view at once.
        		        // When the congratulation dialog is shown, the listener is only called
        		        // after that dialog closes.
        		        case 0:
        		            hideLoading();
        		            completePurchase(offer);
        		            dismiss();
        		            break;
        		            
        		        // Code 1 keeps the screen open and records a cancel event through
        		        // handlePurchasePending.
        		        case 1:
        		            hideLoading();
        		            handlePurchasePending(offer);
        		            break;
        		            
        		        // Codes 2, 6, 7 and 11 all show the same failure dialog and track an
        		        // unsuccessful purchase, keeping the screen open.
        		        case 2:
        		            hideLoading();
        		            showPurchaseFailedDialog(offer);
        		            break;
        		            
        		        case 3:
        		            hideLoading();
        		            showDeliveryFailedDialog(offer);
        		            break;
        		            
        		        case 4:
        		            hideLoading();
        		            showOfferExpiredDialog();
        		            break;
        		            
        		        case 6:
        		            hideLoading();
        		            showPurchaseFailedDialog(offer);
        		            break;
        		            
        		        case 7:
        		            hideLoading();
        		            showPurchaseFailedDialog(offer);
        		            break;
        		            
        		        // Code 8 only removes the loading overlay, with no dialog or event.
        		        case 8:
        		            hideLoading();
        		            break;
        		            
        		        // Codes 9 and 10 both close the screen after their dialog. Code 9 reports
        		        // 0 or 1 to the listener by offer type; code 10 reports 2.
        		        case 9:
        		            hideLoading();
        		            showAlreadyPurchasedDialog(offer);
        		            dismiss();
        		            break;
        		            
        		        case 10:
        		            hideLoading();
        		            showAlreadyPaidDialog();
        		            dismiss();
        		            break;
        		            
        		        case 11:
        		            hideLoading();
        		            showPurchaseFailedDialog(offer);
        		            break;
        		            
        		        // Any other code, 5 included, changes nothing here, so the loading overlay
        		        // stays up.
        		        default:
        		            break;
        		    }
                }
            });
        } else if (view == cancelButton) {
            // only handle cancel if the channel isn't currently making a purchase attempt
            if (!channel.isPurchaseInProgress()) {
            	// Cancel is ignored while the channel reports a purchase in progress; otherwise
            	// the view closes and the listener gets 2.
            	dismiss();
            	if (purchaseListener != null) {
            	    purchaseListener.purchaseViewDidFinish(2);
            	}
            }
        } else if (view == plansButton) {
            // Uses the bullets of the currently selected tab.
            showPlanDetails();
        }
	    
    }
	
	@Override
	public void showModal(PresentationCompletionHandler completionHandler) {
	    // When the version name ends in au, the purchase view is never shown. The update prompt
	    // appears instead and calls the completion handler itself.
	    if (isAustralianRegion()) {
	        showUpdateDialog(completionHandler);
	    } else {
	       super.showModal(completionHandler);
	    }
	}
	
	@Override
	public boolean onBackKeyPressed() {
        // only process the back key if the channel isn't currently making a
        // purchase attempt
        if (!channel.isPurchaseInProgress()) {
           	// Reports 2, then lets the base class handle the key.
           	if (purchaseListener != null) {
        	    purchaseListener.purchaseViewDidFinish(2);
        	}
        	return super.onBackKeyPressed();
        }
	    // Consumes the key so the screen stays while the channel is busy.
	    return true;
	}
		
    private boolean isAustralianRegion() {
        String versionName = AppEnvironment.getVersionName();
        // Plain case-sensitive suffix match on the version name.
        return versionName.endsWith("au");
    }

    /*
     * Helper methods for setting up the view.
     */
    private ColorStateList createTabTextColors(int selectedTextColor) {
        // Entries are checked in order: the selected state maps to the accent color, and the empty
        // state set matches everything else, giving white. Swapping the two rows would make every
        // tab white.
        return new ColorStateList(
                                  new int[][] { 
                                               new int[] { android.R.attr.state_selected },
                                               new int[0],
                                              }, 
                                              new int[] { 
                                                          selectedTextColor, 
                                                          Color.WHITE,
                                                         });
    }

    private void completePurchase(final Offer offer) {
        // For the partner unlimited offers, show a congratulatory message
        // before finishing the purchase.
        if (offer == GooglePlayPurchaseFlow.getInstance().getVerizonUnlimitedOffer() ||
            offer == new VerizonPartnerBilling().getSubscriptionOffer()) {
            // Matching offers get a congratulation dialog first, and finishPurchase runs from its
            // completion handler; any other offer finishes at once.
            showCongratsDialog(new PresentationCompletionHandler() {
                
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    finishPurchase(offer);
                }       
            });
        } else {
            finishPurchase(offer);
        }
    }
    
    private void showCongratsDialog(PresentationCompletionHandler completionHandler) {
        AlertDialogController.showConfirmAlert("", AppContext.getInstance().getString(R.string.verizon_billing_congrats_you_now_have_unlimited_stories), AppContext.getInstance().getString(R.string.close), completionHandler);
    }
    
    private void handlePurchasePending(final Offer offer) {
        // Only a cancel event is tracked; the listener is not called and the screen stays open.
        EventTracker.getInstance().trackCancelPurchase(offer, trackingParams);
    }
    
    private void finishPurchase(Offer offer) {
        String type = offer.getType();
        // The listener gets 0 for an in-app offer and 1 for any other type; with no listener, only
        // the flag and tracking below happen.
        if (purchaseListener != null) {
            if (type == Offer.IN_APP_TYPE) {
                purchaseListener.purchaseViewDidFinish(0);                
            } else {
                purchaseListener.purchaseViewDidFinish(1);
            }
        }
        if (type == Offer.IN_APP_TYPE) {
            // OneTimePurchaseView reads this flag for its default tab, and its subclasses read it
            // for their paid section titles.
            AppConfig.putBoolean("one_time_purchase_executed", true);
        }
        EventTracker.getInstance().trackSuccessfulPurchase(offer, trackingParams);
    }
    
    private void showPurchaseFailedDialog(final Offer offer) {
        // Both failure dialogs pass no completion handler, so closing them does nothing more.
        AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
        EventTracker.getInstance().trackUnsuccessfulPurchase(offer, trackingParams);
    }
    
    private void showDeliveryFailedDialog(final Offer offer) {
        AlertDialogController.showSingleButtonAlertRes(R.string.purchase_incomplete, R.string.cannot_deliver_purchase, R.string.ok, null);
        EventTracker.getInstance().trackUnfulfilledPurchase(offer, trackingParams);
    }
    
    private void showOfferExpiredDialog() {
        AlertDialogController.showListAlertRes(R.string.offer_expired, R.string.offer_not_available, R.string.update,
                R.string.cancel_uppercase, null, new PresentationCompletionHandler() {
                    @Override
                       public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                           // Result 1 opens the store; any other result only closes the dialog.
                           if (result == 1) {
                               openStore();
                       }
                   }        
                });
    }
    
    private void showUpdateDialog(final PresentationCompletionHandler completionHandler) {
        AlertDialogController.showListAlertRes(R.string.purchase_flow_update_needed, R.string.purchase_flow_to_upgrade_your_account, R.string.update,
                R.string.cancel_uppercase, null, new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result == 1) {
                            openStore();
                        }
                        // Runs for either button, so the caller always gets 2 and the completion
                        // handler gets 0, reported against this controller even though it was
                        // never shown.
                        if (purchaseListener != null) {
                            purchaseListener.purchaseViewDidFinish(2);
                        }
                        if (completionHandler != null) {
                            completionHandler.viewControllerDidFinishPresentation(PurchaseViewController.this, 0);
                        }
                    }       
                });
    }
    
    private void openStore() {
        // Tries the market URI first; when no activity handles it, the web URI is opened instead,
        // and a failure there propagates.
        Intent intent = new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_MARKET_URI);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_WEB_URI);
            startActivity(intent);
        }
    }
    
    private void showAlreadyPurchasedDialog(final Offer offer) {
        String type = offer.getType();
        // Reports like finishPurchase, but neither sets the one-time flag nor tracks an event.
        if (purchaseListener != null) {
            if (type == Offer.IN_APP_TYPE) {
                purchaseListener.purchaseViewDidFinish(0);
            } else {
                purchaseListener.purchaseViewDidFinish(1);
            }
        }
        AlertDialogController.showConfirmAlertNoMessage(R.string.verizon_billing_already_purchased, R.string.verizon_billing_this_story_is_already_purchased, null);
    }
    
    private void showAlreadyPaidDialog() {
        // Reported as 2, like a cancel.
        if (purchaseListener != null) {
            purchaseListener.purchaseViewDidFinish(2);
        }
        AlertDialogController.showConfirmAlertRes(R.string.verizon_billing_your_account_is_already_paid, R.string.verizon_billing_you_already_have_paid_account, R.string.ok, null);
    }
    
    private void showPlanDetails() {
        PlansDialog dialog = new PlansDialog();
        // Indexes tabBullets by the selected tab, which lines up with the other tab lists because
        // addTab appends to all of them together.
        dialog.setPlanIds(tabBullets.get(selectedTab));
        dialog.showModal(null);
    }
    
    private void showLoading() {
        // The progress bar fades in over the one-second duration set in onCreateContentView.
        veil.show();
        progressBar.show();
    }
    
    private void hideLoading() {
        veil.hide();
        progressBar.hide();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Recreate the UI for the new configuration.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();
        // Old children are removed before the new content is added, so the container holds a
        // single copy of the screen.
        container.removeAllViewsInLayout();
        container.addView(initUI(inflater, container, null));
    }
}
