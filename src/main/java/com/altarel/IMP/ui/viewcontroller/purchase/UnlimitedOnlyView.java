/*
 * Shows a single Unlimited tab with the monthly and annual Google Play subscriptions, using the
 * config's basic feature ids as bullets.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

/**
 * Purchase view displaying Unlimited in-app subscriptions.
 * 
 */
public class UnlimitedOnlyView extends PurchaseViewController {
    
    @Override
    protected PurchaseFlow createChannel() {
        return getChannel();
    }

    /**
     * Returns the purchase channel.
     */
    protected GooglePlayPurchaseFlow getChannel() {
        return GooglePlayPurchaseFlow.getInstance();
    }

    @Override
    protected void populateTabs() {
        Offer[] offers = {((GooglePlayPurchaseFlow) channel).getUnlimitedMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getUnlimitedAnnualOffer()};
        // Feature ids from the config become the tab's bullets.
        int[] userFeatures = ConfigManager2.getConfig().getBasicFeatureIds();
        // Plan ids 2 and 3 are handed to the plans dialog when its button is pressed.
        int[] tabBulletIds = {2, 3};
        // With only one tab, onCreateContentView hides the tab bar but still selects and shows
        // this frame. If the config disallows the offers, no tab exists and nothing is selected.
        addPlanSection(R.string.purchase_flow_unlimited, 
                R.string.purchase_flow_unlimited_title, 
                userFeatures, 
                offers,
                tabBulletIds
            );
        
    }

    @Override
    protected int getBackgroundImage() {
       return R.drawable.img_bkg_offer_blue;
    }

    @Override
    protected int getAccentColor() {
        return 0xffffc03f;
    }

    @Override
    protected int getOfferColor() {
        return 0xfff28d21;
    }


}
